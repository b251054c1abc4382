/*
 * Holds standalone helpers that exercise a vSphere connection or local files, each printing its
 * findings to standard output. main logs in through SphereManager, prints an entity listing and
 * logs out. The other static methods share no state and take a ServiceInstance, VirtualMachine or
 * file path from their caller. Among them they rewrite a version prefix inside a quoted file name,
 * list 512 KB block numbers from an XML-serialized DiskChangeInfo, read string values from a
 * Windows guest registry, print datacenters, datastores and licenses, and dump a file's text.
 */
package com.mimevex.vsphere;

import com.google.common.primitives.Bytes;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.GuestAuthentication;
import com.vmware.vim25.GuestRegKeyNameSpec;
import com.vmware.vim25.GuestRegValueDataSpec;
import com.vmware.vim25.GuestRegValueSpec;
import com.vmware.vim25.GuestRegValueStringSpec;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.GuestWindowsRegistryManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.w3c.dom.Element;

public class SphereTester {

	static Element parentMemberList;
	static Element childMemberList;

    /**
     * The short example of how the product calls the library:
     * SphereTester <host> <port> <user> <password>
     */
    public static void main(String args[]) throws FileNotFoundException, IOException {
        SphereManager manager = new SphereManager("SphereTester");
        // The command line gives host, port, user, password, but login receives host, user,
        // password, then the parsed port. A non-numeric port makes parseInt throw before any
        // connection is tried.
        System.out.println(manager.login(args[0], args[2], args[3], Integer.parseInt(args[1]), true));
        System.out.println(manager.listVsphereEntities(0));
        try {
            // A logout failure is printed instead of propagating, so main still ends normally
            // after the listing has been shown.
            manager.logout();
        } catch (Exception e) {
            System.out.println("Logout failed: " + e);
        }
    }

	/**
	 * Treats the text between the first double quote and the next '-' as the old version name and
	 * swaps in newVersionName. Example: [disk "abc-000001.vmdk"] with newVersionName "xyz" gives
	 * oldVersionName "abc" and returns [disk "xyz-000001.vmdk"].
	 */
	public static String UpdateRawFileName(String RawFileName,String newVersionName) throws FileNotFoundException, IOException
	{
		System.out.println(RawFileName);


		// The input must contain a '"' followed later by a '-'. Without the quote, indexOf returns
		// -1 and substring throws StringIndexOutOfBoundsException; without the dash, substring(1,
		// -1) throws the same.
		String tmpStr = RawFileName.substring(RawFileName.indexOf('"'), RawFileName.length());
		String oldVersionName = tmpStr.substring(1, tmpStr.indexOf('-'));

		System.out.println(oldVersionName);

		// String.replace swaps every occurrence of the old name in the whole string, including any
		// before the quote.
		String resultStr = RawFileName.replace(oldVersionName, newVersionName);

		System.out.println(resultStr);

		return resultStr;
	}
	public static void PrintBlockNumbers(String XmlFileName) throws IOException
	{

		// The bytes are decoded with the platform default charset, so non-ASCII XML content
		// depends on the JVM's locale settings.
		byte[] encoded = Files.readAllBytes(Paths.get(XmlFileName));
		String xml = new String(encoded, Charset.defaultCharset());

		XStream xstream = new XStream(new DomDriver());

		// NONE first clears every permission, and the lines after it whitelist nulls, primitives,
		// arrays and the three listed classes. XStream then refuses to build any other type found
		// in the XML.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { DiskChangeInfo.class, DiskChangeExtent.class, String.class });

		xstream.autodetectAnnotations(true);

		// The root element must map to DiskChangeInfo; any other whitelisted root type would make
		// this cast throw ClassCastException.
		DiskChangeInfo d = (DiskChangeInfo) xstream.fromXML(xml);

		long cowfileSize = 0;

		for( DiskChangeExtent ext : d.changedArea )
		{

			cowfileSize += ext.length;
			// block numbers are in units of 512 KB
			long start = ext.start/ 524288; 
			// end is the block holding the extent's last byte, so a partial block at either edge
			// is still listed. Example: start 1048576, length 600000 gives start block 2 and end
			// (1648575)/524288 = 3, so 2 and 3 are printed.
			long end = (ext.start + ext.length - 1)/524288;


			for(long blockNum = start; blockNum <= end ; blockNum++ )
				System.out.println(blockNum);
		}


	}

	public static HashMap<String, String> CheckRegistryValues(VirtualMachine vm, String userName, String password, String regPath)
	{
		// Maps each registry value name to its string data; it stays empty if the lookup fails.
		HashMap<String, String> regValuesNdDataMap = new HashMap<String, String>();
		try
		{
			GuestWindowsRegistryManager guestRegistryHandler =  vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getGuestWindowsRegistryManager();
			GuestRegKeyNameSpec regKey = new GuestRegKeyNameSpec();
			regKey.setRegistryPath(regPath);
			// Reads the key through the guest's native registry view instead of a 32-bit
			// redirected view.
			regKey.setWowBitness("WOWNative");
			GuestAuthentication guestAuth = SphereUtils.GetGuestNamePassWordAuth(vm, userName, password);
			GuestRegValueSpec[] guestValueSpec = guestRegistryHandler.listRegistryValuesInGuest(vm, guestAuth, regKey, false);
			for(GuestRegValueSpec guestSpec:guestValueSpec){
				GuestRegValueDataSpec data = guestSpec.getData();
				// Only string-typed values are kept; numeric, binary and other value types are
				// skipped.
				if(data instanceof GuestRegValueStringSpec){
					GuestRegValueStringSpec spec = (GuestRegValueStringSpec) data;
					// Value names are map keys, so a repeated name keeps only the last data seen.
					regValuesNdDataMap.put(guestSpec.getName().getName(),spec.getValue());

				}
			}

		}
		catch(Exception e)
		{
			// Any failure, from authentication to the guest call, is printed and swallowed. The
			// caller then gets whatever entries were collected before it, possibly none.
			e.printStackTrace();
		}


		return regValuesNdDataMap;
	}

	public static void printDatacentersAndDatastores(ServiceInstance connection) {
		try {
			// Only direct children of the root folder are checked, so datacenters nested inside
			// subfolders are not visited.
			ManagedEntity[] entities = connection.getRootFolder().getChildEntity();
			for (final ManagedEntity managedEntity : entities) {
				if (managedEntity instanceof Datacenter) {
					Datacenter dcenter = (Datacenter) managedEntity;
					Datastore[] datastores = dcenter.getDatastores();
					for (final Datastore store : datastores) {
						System.out.println("DS Name : "+store.getName());
					}
					// Each datacenter's name is printed after its datastores, so a name line
					// closes the group above it.
					System.out.println("DC Name : "+dcenter.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String convert(byte[] barray)
	{
		final StringBuilder builder = new StringBuilder(barray.length);
		for(byte b: barray)
		{
			builder.append((char)b);
		}
		return builder.toString();
	}


	public static void WriteBufferData(String inputFilePath, String outFilePath)
	{
		File f = new File(inputFilePath);
		FileInputStream  is = null;
		FileOutputStream   os = null;
		try {
			is = new FileInputStream(f);
			// The buffer is sized from the file length cast to int, so the whole file is read into
			// memory at once.
			byte[] bytes = new byte[(int) f.length()];
			is.read(bytes);
			os = new FileOutputStream(new File(outFilePath));


			String  val = new String(bytes);
			// Prints the byte offset of the first ".encoding" in the file, or -1 when it is
			// absent.
			System.out.println(Bytes.indexOf(bytes, ".encoding".toString().getBytes()));
			// Copies only the first 120 bytes to the output file. An input shorter than 120 bytes
			// makes write throw IndexOutOfBoundsException, which neither catch below handles.
			os.write(bytes, 0, 120);
			String [] arr = val.split("\n");
			for(int i =0; i<arr.length; i++)
				System.out.println(arr[i]);

		} catch (FileNotFoundException e) {
			System.out.println("File not found" + e);
		} catch (IOException ioe) {
			System.out.println("Exception while reading file " + ioe);
		} finally {
			// close the streams using close method
			try {
				// Each stream is closed only if it was opened, because the output stream is never
				// created when opening or reading the input fails.
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException ioe) {
				System.out.println("Error while closing stream: " + ioe);
			}

		}

	}


	public static void printLicense(ServiceInstance connection) {
		try {
			LicenseManagerLicenseInfo[] license = connection.getLicenseManager().getLicenses();
			for (final LicenseManagerLicenseInfo licenseManagerLicenseInfo : license) {
				System.out.println("Name : "+licenseManagerLicenseInfo.getName());
				// Prints the edition key, although the line reuses the "Name" label.
				System.out.println("Name : "+licenseManagerLicenseInfo.getEditionKey());
				licenseManagerLicenseInfo.getProperties();
				System.out.println("\n.............................................\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
