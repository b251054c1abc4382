/*
 * Static helpers for poking at a vSphere connection and at local files, each one standing alone.
 * Against a ServiceInstance they print datacenters with their datastores, and print licenses.
 * Against a VirtualMachine they read string values from a Windows guest registry key. On local
 * files they turn an XML-serialized DiskChangeInfo into 512 KB block numbers, rewrite the disk
 * name inside a quoted file name, and copy and print raw file bytes. No method calls another one
 * here, and none of them reads the two static Element fields.
 */
package com.mimevex.vsphere;

import com.google.common.primitives.Bytes;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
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
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.GuestWindowsRegistryManager;
import com.vmware.vim25.mo.LicenseManager;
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

    public static void main(String[] args) throws FileNotFoundException, IOException {
   	}

    public static String UpdateRawFileName(String fileName, String actName) throws FileNotFoundException, IOException{

		System.out.println(fileName);
		// Keeps everything from the first double quote to the end, quote included; with no quote,
		// indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
		String rawDisk = fileName.substring(fileName.indexOf('\"'), fileName.length());
		// Takes the text between the quote and the first '-' after it, e.g. "disk" from
		// "disk-flat.vmdk"; with actName "new", RW 100 VMFS "disk-flat.vmdk" becomes RW 100 VMFS
		// "new-flat.vmdk".
		String replStr = rawDisk.substring(1, rawDisk.indexOf('-'));
        System.out.println(replStr);
        // String.replace swaps every occurrence in the whole name, not only the one inside the
        // quotes.
        fileName = fileName.replace(replStr, actName);

        System.out.println(fileName);
		return fileName;
    }
    
    public static void PrintBlockNumbers(String blockInfoFile) throws IOException
    {
    	byte[] encoded = Files.readAllBytes(Paths.get(blockInfoFile));
		String content =  new String(encoded, Charset.defaultCharset());
		XStream xStream = new XStream(new DomDriver());
        // Default security plus the allow-list means only DiskChangeInfo and DiskChangeExtent are
        // accepted from the XML; other types make fromXML throw.
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypes(new Class[] { DiskChangeInfo.class, DiskChangeExtent.class });
        xStream.autodetectAnnotations(true);
        DiskChangeInfo diskInfo = (DiskChangeInfo)xStream.fromXML(content);
        long lenght = 0;
        for(DiskChangeExtent changedArea : diskInfo.changedArea)
        {
        	lenght += changedArea.length;
        	// block numbers in units of 512 KB
        	long start = changedArea.start/524288L;
        	// Index of the block holding the extent's last byte, so a partially covered block is
        	// still listed: start 524288 with length 1 gives blocks 1 to 1, and start 0 with
        	// length 1048576 gives 0 to 1.
        	long range = (changedArea.start + changedArea.length - 1)/524288L;
        	for(long i=start; i<=range; i++)
        	{
        		System.out.println(i);
        	}
        }    	
    }

	public static HashMap<String, String> CheckRegistryValues(VirtualMachine vm, String usr ,String pwd, String regPath) {
		HashMap<String, String> retValues = new HashMap<String, String>();
    	try {
    		GuestWindowsRegistryManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getGuestWindowsRegistryManager();
    		GuestRegKeyNameSpec regKey = new GuestRegKeyNameSpec();
    		regKey.setRegistryPath(regPath);
    		// Asks for the guest's native registry view rather than a 32-bit or 64-bit redirected
    		// one.
    		regKey.setWowBitness("WOWNative");
    		GuestAuthentication npa = SphereUtils.GetGuestNamePassWordAuth(vm, usr,pwd);
    		GuestRegValueSpec[] result = gstMgr.listRegistryValuesInGuest(vm, npa, regKey, false);
    		for (GuestRegValueSpec record : result) {
    			GuestRegValueDataSpec data = record.getData();
    			// Only string-typed values are kept; values of any other data type are left out of
    			// the map.
    			if(data instanceof GuestRegValueStringSpec) {
    				GuestRegValueStringSpec regString = (GuestRegValueStringSpec) data;
    				retValues.put(record.getName().getName(), regString.getValue());
    			}
    		}
    	}
    	catch(Exception e) {
    		// Any failure, including a bad login or path, ends the listing, and the caller gets
    		// the values gathered so far, possibly none.
    		e.printStackTrace();
    	}
    	return retValues;
    }
	public static void printDatacentersAndDatastores(ServiceInstance si)
	{
		try {
		Folder rootFolder = si.getRootFolder();
		ManagedEntity[] dcEntites = rootFolder.getChildEntity(); 
		// Only direct children of the root folder are checked, so datacenters inside nested
		// folders are not visited.
		for(ManagedEntity me : dcEntites) {
			if(me instanceof Datacenter) {
				Datacenter dc = (Datacenter)me;
				Datastore[] dss = dc.getDatastores();
				for(Datastore ds : dss) {
					System.out.println("DS Name : "+ds.getName());
				}
				// Each datacenter's name is printed after its datastore names.
				System.out.println("DC Name : "+dc.getName());
			}
		}
		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static String convert(byte[] data) { 
	     StringBuilder sb = new StringBuilder(data.length); 
	     for (int i = 0; i < data.length; i++) { 
	         sb.append((char)data[i]); 
	     } 
	     return sb.toString(); 
	 } 
	
	public static void WriteBufferData(String input, String output) {
		File file = new File(input);
        FileInputStream fin = null;
        FileOutputStream fos = null;
 
        try {  
            // create FileInputStream object
            fin = new FileInputStream(file);
 
            // The buffer is sized to the whole file, cast to int.
            byte[] fileContent = new byte[(int)file.length()];
             
            // Reads up to certain bytes of data from this input stream into an array of bytes.
            fin.read(fileContent);
            fos = new FileOutputStream(new File(output));
 
            String s = new String(fileContent);
            // Byte offset of the first ".encoding" in the raw content, or -1 when absent.
            int index = Bytes.indexOf(fileContent, ".encoding".toString().getBytes());
            System.out.println(index);
            
            // Copies only the first 120 bytes; an input shorter than that makes write throw
            // IndexOutOfBoundsException, which neither catch block handles.
            fos.write(fileContent, 0, 120);
            // The text is decoded with the platform default charset before being split and printed
            // line by line.
            String[] strarr = s.split("\n");
            for(int i=0; i<strarr.length; i++)
            {    
            	System.out.println(strarr[i]);
            } 
        }
        catch (FileNotFoundException e) {
            System.out.println("File not found" + e);
        }
        catch (IOException ioe) {
            System.out.println("Exception while reading file " + ioe);
        }
        finally {
            // close the streams using close method
            try {
                if (fin != null) {
                	fin.close();
                    // fos is created only after fin, so it can be non-null only when fin is, which
                    // is why its close sits inside fin's check.
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
            catch (IOException ioe) {
                System.out.println("Error while closing stream: " + ioe);
            }
 
        }
	}

	public static void printLicense(ServiceInstance connection) {
		try {
			LicenseManager lm = connection.getLicenseManager();
			LicenseManagerLicenseInfo[] lmlis = lm.getLicenses();
			for(LicenseManagerLicenseInfo lmli : lmlis) {
				System.out.println("Name : " + lmli.getName());
				// This second line prints the edition key, under the same label as the name.
				System.out.println("Name : " + lmli.getEditionKey());
				lmli.getProperties();
				System.out.println("\n.............................................\n");
			}
		} catch(Exception e) {
			e.printStackTrace();
			}
		
		
	}
}
