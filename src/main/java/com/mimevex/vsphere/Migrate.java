/*
 * Restores and migrates vSphere virtual machines by moving their files through datastore HTTP
 * folder URLs, then registering and reconfiguring them. restoreVmFiles drives a restore: it unzips
 * a backup's config, creates a datastore folder and uploads the vmx and nvram. It then registers
 * the VM, swaps its disks for new ones described by the backup's disk info XML, snapshots it and
 * returns the result as XML. downloadVMFilesFromServer copies a source VM's files into a local QVM
 * staging folder, rewrites names through the disk mapping and uploads them into a target VM's
 * folder. Failing steps leave their cause in errorMsg, detailedErrorMsg and errorCode, while
 * restore_xml, dmapper and the controller lists carry state between steps.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VimFault;
import com.vmware.vim25.VirtualAHCIController;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VmDiskFileQuery;
import com.vmware.vim25.VmDiskFileQueryFilter;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Migrate {

	/**
	 * All diagnostics go to this logger at debug level, apart from the console prints.
	 */
	private Logger vLogger;

	/**
	 * Datastore lookups, folder creation and deletion, and VM lookups by UUID in the restore flow
	 * go through this connection.
	 */
	private ServiceInstance sourceconn;
	/**
	 * Uploads, resource pool and host lookups, and target VM lookups go through this connection.
	 */
	private ServiceInstance tarconn;

	/**
	 * Overwritten by each failing step before it returns false; restoreVmFiles copies both
	 * messages and errorCode into restore_xml.
	 */
	private String errorMsg = "";
	private String detailedErrorMsg = "";

	/**
	 * Created afresh by restoreVmFiles and serialized at its end; validateDatacenterAndDatastore
	 * and AddScsiController write into it, so it has to exist before they run.
	 */
	private _restore restore_xml = null;

	private String replicaServerName = null; // replica server url
	private _replica replica_xml = null; // replica result xml

	/**
	 * Written by findTargetResourcepool from the host or server version and read by
	 * createVmFromVmconfigInfo to pick a hardware version; that read happens before the call in
	 * the same method, so it holds whatever an earlier call left.
	 */
	private String targetHostVersion = "";

	/**
	 * One entry per restored disk, tying its original device key and name to the renamed disk and
	 * its new device key; filled by fillMappingDetails, renamed in removeAndReAddVMDisks and
	 * rekeyed at the end of createVmFromVmconfigInfo.
	 */
	private ArrayList<DiskMapper> dmapper = null;

	/**
	 * Disk file names already attached to the VM, rebuilt by GetControllorDetails;
	 * AddExistingVmDisksFromVmFolder appends to it and needs it created first.
	 */
	private ArrayList<String> existingDisks = null;

	private String serverName = null;

	private static String filesToBeDownloaded[] = { "%2evmx?", "%2envram?", "%2evmxf?", ".vmx?", ".nvram?", ".vmxf?", ".vmdk?" };

	/**
	 * Maps each local path written by getHtmlFile to its server file name; the download flow
	 * clears it and passes it on to SphereUtils.
	 */
	private Map<String, String> savedFileList = new HashMap<String, String>();

	private ArrayList<String> eliminatedFilesFromZipDeletion = new ArrayList<String>();

	/**
	 * Device keys of the VM's SCSI, IDE and SATA controllers, rebuilt by GetControllorDetails and
	 * used to count disks per controller type; AddSataController appends newly found SATA keys.
	 */
	private ArrayList<Integer> scsiKeyArr = null;
	private ArrayList<Integer> ideKeyArr = null;
	private ArrayList<Integer> sataKeyArr = null;

	/**
	 * Disks counted per controller type by GetControllorDetails; CD-ROM drives count toward
	 * ideDisk.
	 */
	private int scsiDisk, ideDisk, sataDisk = 0;

	/**
	 * True once the VM is known to have that kind of controller; removeAndReAddVMDisks adds a
	 * controller while it is false and then sets it.
	 */
	private boolean scsiCtrlrAvail = false;
	private boolean sataCtrlrAvail = false;

	/**
	 * Starts as VM_NO_ERROR and keeps the code of the latest failure on this instance.
	 */
	private ErrorCodes errorCode = ErrorCodes.VM_NO_ERROR;

	/**
	 * An incremental number equal to this selects config_full.zip and Disks_full.info; any other
	 * number n selects config_incr<n>.zip and Disks_incr<n>.info.
	 */
	public static final int FULL_REPLICATION = 0;

	/**
	 * Chooses the element type of TokenizeDelimiterSeperatedString: INTEGER parses each token,
	 * while STRING and NONE keep the tokens as text.
	 */
	private enum returnType {
		INTEGER, STRING, NONE
	}

	/**
	 * Mode of RemoveDisksUnSelectedForRestore: KEEP builds a list of the listed disk keys, REMOVE
	 * deletes listed disks in place, NONE yields null.
	 */
	private enum filterList {
		KEEP, REMOVE, NONE
	}

	private Map<String, Long> diskCBTSizeArray = new HashMap<String, Long>();

	/**
	 * Replaced by every call of CheckingQvmCompatiblity and returned from it.
	 */
	private _VmsHardwareInfoList vmConfigList = null;

	/**
	 * Its GetTaskStatus result is checked everywhere in this class, and a status of 1 is treated
	 * as success.
	 */
	SphereUtils sphereutil = new SphereUtils();

	/**
	 * Keeps both connections and the logger as given; nothing is contacted until a public method
	 * runs.
	 */
	public Migrate(ServiceInstance sourceconn,ServiceInstance tarconn, Logger vLogger) {
		this.sourceconn = sourceconn;
		this.tarconn = tarconn;
		this.vLogger = vLogger;
	}

	/**
	 * Splits a datastore path such as "[ds1] vm1/" into the datastore name and folder, here
	 * {"ds1", "vm1"} once removeTailingSlash has run. The path must start with '[' and contain
	 * ']', or substring throws; the folder starts two characters after ']' to skip the bracket and
	 * the following space.
	 */
	private static String[] parseDatastoreAndFoldername(final String dsPath) {
		int indexOfRightBracket = dsPath.indexOf(']');
		String[] tokens = new String[2];
		tokens[0] = dsPath.substring(1, indexOfRightBracket);
		// A path that ends at ']' names the datastore root, so the folder is null.
		if (indexOfRightBracket == dsPath.length() - 1) {
			tokens[1] = null;
		} else {
			tokens[1] = dsPath.substring(indexOfRightBracket + 2);
			// handle case of trailing "/"
			tokens[1] = SphereUtils.removeTailingSlash(tokens[1]);
		}
		return tokens;
	}

	private String generateServerUrl(String dsTokens, String serverName, String dataCenterName, ServerConnection vsSphereConnection) {
		String serverDirectoryName = null;
		String[] dsTok = null;
		if (dsTokens.endsWith(".vmx")) {
			dsTok = parseDatastoreAndFolderAndFilename(dsTokens);
		} else {
			dsTok = parseDatastoreAndFoldername(dsTokens);
		}
		String dataStoreName = dsTok[0];
		String vmFolderName = dsTok[1];

		try {
			// try the site specific folder URL first; the URL is built below when it is
			// not available
			String vmFolderUrl = SphereUtils.GetVMFolderURL(vsSphereConnection, serverName, dataCenterName, dataStoreName, vmFolderName, vLogger);

			if (vmFolderUrl != null) {
				vLogger.debug("Constructed VM folder to get configurations : " + vmFolderUrl);
				return vmFolderUrl;
			} else {
				vLogger.debug("Failed to get VM replica source folder : " + vmFolderUrl);
			}

		} catch (Exception e) {
			// Ignorable exception
			vLogger.debug("Failed to get VM replica source folder Exception (Ignorable) : ", e);
		}

		serverDirectoryName = vmFolderName;

		// Double encoding is decided from all three names together but applied only to the
		// datacenter and datastore; the folder is always encoded once.
		String combiName = vmFolderName + dataCenterName + dataStoreName;
		Boolean doubleEncoding = SphereUtils.DoubleEncoding(SphereUtils.problematicChars, combiName);
		vLogger.debug("twoTimeEncoding :" + doubleEncoding);
		serverDirectoryName = urlEncodeTheString(vmFolderName, "UTF-8", false);
		dataCenterName = urlEncodeTheString(dataCenterName, "UTF-8", doubleEncoding);
		dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", doubleEncoding);
		vLogger.debug("serverDirectoryName :" + serverDirectoryName + ":: dataCenterName ::" + dataCenterName + ":: dataStoreName ::" + dataStoreName);
		String serverUrlStr = null;
		if (serverDirectoryName == null) {
			// vmFolder Attribute to be excluded when the folder is root folder
			serverUrlStr = serverName + "/folder?dcPath=" + dataCenterName + "&dsName=" + dataStoreName;
		} else {
			serverUrlStr = serverName + "/folder/" + serverDirectoryName + "?dcPath=" + dataCenterName + "&dsName=" + dataStoreName;
		}
		return serverUrlStr;
	}

	/**
	 * Opens a read connection to a datastore folder URL, carrying the session cookie of the given
	 * vSphere connection so the request runs under that login. connect() is called here, so the
	 * caller can read the response at once and must disconnect it.
	 */
	private static HttpURLConnection getSourceHTTPConnection(ServerConnection serverConnection, String serverUrl) throws Exception {
		String cookie = serverConnection.getVimService().getWsc().getCookie();
		HttpURLConnection vmFolderConn = null;
		vmFolderConn = (HttpURLConnection) new URL(serverUrl).openConnection();
		vmFolderConn.setDoInput(true);
		vmFolderConn.setDoOutput(true);
		vmFolderConn.setAllowUserInteraction(true);
		vmFolderConn.setRequestProperty("Cookie", cookie);
		vmFolderConn.connect();
		return vmFolderConn;

	}

	/**
	 * Fetches a folder listing page and returns its lines joined without line breaks, so the href
	 * pattern later runs over one string; any failure, including an HTTP error status, is logged
	 * and gives null.
	 */
	private String getHtmlContent(ServerConnection vsSphereConnection, String serverUrlStr) {
		try {
			HttpURLConnection conn = getSourceHTTPConnection(vsSphereConnection, serverUrlStr);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				StringBuffer buff = new StringBuffer();
				String temp = null;
				while ((temp = br.readLine()) != null) {
					buff.append(temp);
				}
				return buff.toString();
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			vLogger.debug("getHtmlContent : Exception - {}", e);
			return null;
		}

	}

	/**
	 * Collects, in page order, the value of every href that directly follows "<a " in the page;
	 * the lazy group stops at the first closing quote. For <a
	 * href="/folder/vm1/vm1.vmx?dcPath=dc&amp;dsName=ds1"> the value keeps its "&amp;" entity,
	 * which getHtmlFile later turns back into "&". Anchors with another attribute before href are
	 * not matched.
	 */
	private static ArrayList<String> getHrefContent(String HTML) {
		ArrayList<String> al = new ArrayList<String>();
		Pattern p = Pattern.compile("<a\\s+href=\"(.+?)\"", Pattern.MULTILINE);
		Matcher m = p.matcher(HTML);
		while (m.find()) {
			al.add(m.group(1));
		}
		return al;
	}

	/**
	 * Downloads one file from a folder URL into a local folder, naming it after the URL-decoded
	 * segment between the last '/' and the '?': ".../vm%201.vmx?dcPath=dc" gives "vm 1.vmx". The
	 * local file is created before the request, so a failed download leaves it empty or partial
	 * and the exception propagates. Only a complete copy is recorded in savedFileList, and a call
	 * that returns always returns true.
	 */
	private boolean getHtmlFile(ServerConnection vsSphereConnection, String URL, String vmFolderName) throws Exception {
		// The URL must have a '?' after its last '/', or substring throws.
		String srcfilename = URLDecoder.decode(URL.substring(URL.lastIndexOf("/") + 1, URL.indexOf("?")), "UTF-8");
		InputStream in = null;
		FileOutputStream fos = null;

		String localFilePath;
		if (vmFolderName.endsWith(File.separator)) {
			localFilePath = vmFolderName + srcfilename;
		} else {
			localFilePath = vmFolderName + File.separator + srcfilename;
		}
		fos = new FileOutputStream(localFilePath);
		// Convert '&amp;' to '&' if not HTML URL with Href tags will not be
		// accepted by Server
		URL = URL.replaceAll("&amp;", "&");
		HttpURLConnection vmFolderConn = null;
		try {
			vmFolderConn = getSourceHTTPConnection(vsSphereConnection, URL);
			in = vmFolderConn.getInputStream();

			int n = -1;
			// Copies in 100 KB chunks until read reports the end of the stream.
			byte[] buffer = new byte[100 * 1024];
			while ((n = in.read(buffer)) != -1) {
				fos.write(buffer, 0, n);
			}
		} finally {
			fos.close();
			if (in != null) {
				in.close();
			}
			if (vmFolderConn != null) {
				vmFolderConn.disconnect();
			}
		}
		savedFileList.put(localFilePath, srcfilename);
		return true;
	}

	/**
	 * Copies a source VM's snapshot-directory files into a local QVM staging folder, rewrites
	 * their names through the disk mapping and uploads each into the target VM's folder on the
	 * target connection. downloadFileList holds substrings separated by "@@". When it contains
	 * "vmsn", the target VM is also unregistered, given new uuid values and registered again, then
	 * powered on when the instant-boot VM was on and stripped of snapshots. Returns false when
	 * either VM is missing or an aborting step fails; single upload failures are only logged.
	 */
	public boolean downloadVMFilesFromServer(String vmName, String targetDrPath, String tarVmName, String tarDataStoreName, String downloadFileList, String hostvalue, boolean flag) {
		// The trailing slash lets "QVM/" be appended to form the staging folder path.
		if (!targetDrPath.endsWith("/")) {
			targetDrPath = targetDrPath + "/";
		}
		// getVmAndDatacenter returns a map with the VM under "VM" and its datacenter under "DC",
		// or an empty map when no VM has that name.
		Map nameMap = SphereUtils.getVmAndDatacenter(sourceconn, vmName);
		Map tarnameMap = SphereUtils.getVmAndDatacenter(tarconn, tarVmName);

		if (nameMap.isEmpty()) {
			this.errorMsg = "Vm not found";
			this.detailedErrorMsg = "Vm not found";
			vLogger.debug("Vm not found - {}", vmName);
			this.errorCode = ErrorCodes.VM_NOT_FOUND;
			return false;
		}

		VirtualMachine vm = (VirtualMachine) nameMap.get("VM");
		Datacenter dc = (Datacenter) nameMap.get("DC");
		System.out.println("vm :" + vm);
		vLogger.debug("VM:" + vm.getName() + ", DC:" + dc.getName());

		if (tarnameMap.isEmpty()) {
			this.errorMsg = "Target Vm not found";
			this.detailedErrorMsg = "Target Vm not found";
			vLogger.debug(" Target Vm not found - {}", tarVmName);
			this.errorCode = ErrorCodes.VM_NOT_FOUND;
			return false;
		}
		VirtualMachine tarvm = (VirtualMachine) tarnameMap.get("VM");
		Datacenter tardc = (Datacenter) tarnameMap.get("DC");
		// Looked up by name on the target connection; it is only used later in the vmsn branch.
		Datastore tardataStore = (Datastore) SphereUtils.getEntityByName(tarconn, "Datastore", tarDataStoreName);

		System.out.println("vm :" + tarvm);
		vLogger.debug("target VM:" + tarvm.getName() + ",  target DC:" + tardc.getName());

		String tarQvmFolderName = "QVM";
		String locaFolderName = targetDrPath + tarQvmFolderName + "/";

		System.out.println("targetDr :: " + targetDrPath);
		System.out.println("qvmFileDir  :: " + locaFolderName);

		// Downloading the VMX Config file directly from TargetVM

		String targetpath = tarvm.getConfig().getFiles().snapshotDirectory;
		vLogger.debug("target VM:" + tarvm.getName() + ",  tarVmFolerPath :" + targetpath);

		// Uploads go to the folder part of the target VM's vmx path: "[ds2] tvm/tvm.vmx" gives
		// "tvm".
		String targetpathTokens[] = parseDatastoreAndFolderAndFilename(tarvm.getConfig().getFiles().vmPathName);
		String tarVmFolerPath = targetpathTokens[1];
		vLogger.debug("target VM:" + tarvm.getName() + ",  tarVmFolerPath from parseDatastoreAndFolderAndFilename :" + tarVmFolerPath);

		// Cleared so the list only reflects files staged by this call.
		savedFileList.clear();

		SphereUtils sphereUtils = new SphereUtils();
		sphereUtils.filesToDownload(new String[] { "%2evmdk?", "%2evmx?", "%2envram?", ".vmx?", ".nvram?", ".vmdk?" });
		// A failed backup of the target's files sets the error code but does not stop the method.
		if (!SphereUtils.downloadBackupFilesFromTarget(tarconn, tarvm, tardc.getName(), locaFolderName, vLogger, savedFileList).Status) {
			this.errorMsg = "Backing up config files failed";
			this.detailedErrorMsg = "Backing up config files failed";
			vLogger.debug("Backing up config files failed");
			this.errorCode = ErrorCodes.VM_BACKING_UP_CONFIG_FILES_FAILED;

		}

		System.out.println("targetDr :: " + targetDrPath);
		System.out.println("qvmFileDir  :: " + locaFolderName);

		// read the disk info file and map the disk keys to the disk names
		Map<String, String> diskUuidReadFromInfoFile = new HashMap<String, String>();
		try {
			String diskInfo_Ext = ".info";
			// Every .info file in the staging folder is read, but each read replaces the previous
			// text, so only the last one is parsed.
			String[] diskInfoFileName = FileUtils.filterFilesInFolder_Extension(locaFolderName, diskInfo_Ext);
			System.out.println("files size :: " + diskInfoFileName.length);
			String xml_diskListing = "";

			for (String file : diskInfoFileName) {
				System.out.println(" file going to be read :" + file);
				xml_diskListing = FileUtils.readFileAsString(locaFolderName + file);
			}

			System.out.println("diskListing XML " + xml_diskListing);

			Map<String, Class> xmlListnerClasses = new HashMap<String, Class>();
			xmlListnerClasses.put("VmDisk", VmDiskListing.class);

			// Each VmDisk element becomes a VmDiskListing. fillMappingDetails appends them to
			// dmapper, which is not reset here, so the loop below also sees entries left by an
			// earlier restore on this instance.
			ArrayList<VmDiskListing> diskInfoSrc = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(xml_diskListing, xmlListnerClasses);
			fillMappingDetails(diskInfoSrc);
			System.out.println("diskListing XML " + diskInfoSrc);

			for (DiskMapper diskMapper : dmapper) {
				System.out.println("diskMapper.VDiskKey :: " + diskMapper.VDiskKey + " diskMapper.diskName :: " + diskMapper.diskName);
				// with the flag the disk name is mapped to itself, otherwise the VDiskKey is
				// mapped to the disk name
				if (flag) {
					// For "a.b.vmdk" with VDiskKey 2000, the flag gives "a" -> "a" (cut at the
					// first dot), while the other branch gives "2000" -> "a.b" (cut at the last
					// dot).
					diskUuidReadFromInfoFile.put(diskMapper.diskName.substring(0, diskMapper.diskName.indexOf(".")), diskMapper.diskName.substring(0, diskMapper.diskName.indexOf(".")));
				} else {
					diskUuidReadFromInfoFile.put(Integer.toString(diskMapper.VDiskKey), diskMapper.diskName.substring(0, diskMapper.diskName.lastIndexOf(".")));
				}
			}
		} catch (Exception e) {
			// A missing or unreadable info file is only logged; the map keeps whatever entries
			// were added before the failure.
			vLogger.debug("Error while readinf diskinfo file ", e.toString());
		}

		// file extensions to download, separated by @@
		String vmResources[] = downloadFileList.split("@@");
		String sourceServerUrl = vm.getServerConnection().getUrl().toString().replace("/sdk", "");

		ArrayList<String> hrefDownloadedFiles = new ArrayList<String>();

		try {
			VirtualMachineConfigInfo vmcInfo = vm.getConfig();
			VirtualMachineFileInfo vmconfigInfo = vmcInfo.getFiles();

			// Only the VM's snapshot directory is listed.
			String vmfolders[] = { vmconfigInfo.snapshotDirectory };

			for (String vmFolder : vmfolders) {

				System.out.println("vmFolder :: " + vmFolder);

				String serverUrl = generateServerUrl(vmFolder, sourceServerUrl, dc.getName(), vm.getServerConnection());
				System.out.println("serverUrl :: " + serverUrl);

				String html = getHtmlContent(vm.getServerConnection(), serverUrl);
				if (html == null) {
					vLogger.debug("Html Content is empty for URL : " + serverUrl);
				}

				// Parse All Href Contents
				ArrayList<String> al = getHrefContent(html);
				if (al.isEmpty()) {
					vLogger.debug("No Hrefs found in HTML content : " + serverUrl);
					// A listing with no links skips this folder without an error.
					continue;
				}

				for (String s : al) {

					System.out.println("href :: " + s);

					String href = sourceServerUrl + s;
					String urlFileName = URLDecoder.decode(href.substring(href.lastIndexOf("/") + 1, href.indexOf("?")), "UTF-8");
					for (String fileExtention : vmResources) {
						System.out.println("fileExtention :: " + fileExtention);
						// Matching is by substring, so with "vmx@@vmsd" a file "x.vmxf" also
						// matches "vmx"; a href that matches two entries is downloaded twice and
						// listed twice.
						if (s.contains(fileExtention)) {
							try {
								if (getHtmlFile(vm.getServerConnection(), sourceServerUrl + s, locaFolderName)) {
									String modifiedFileName = "";
									String path = locaFolderName + urlFileName;
									hrefDownloadedFiles.add(urlFileName);
									vLogger.debug("File Downloaded :: " + "urlFileName :: " + urlFileName + " :: Path :: " + path);
								}

							} catch (Exception e) {
								vLogger.debug("downloadBackupFiles : Exception - {}", e);
								vLogger.debug("File backup failed : " + s);
							}

						}
					}
					System.out.println(" end of fileExtention loop ");
				}
				System.out.println(" end of hrefs loop ");

				// This is the same list object, not a copy.
				ArrayList<String> resultHrefList = hrefDownloadedFiles;

				for (String s : resultHrefList) {
					String path = locaFolderName + s;
					// A .vmsd file is updated through the disk map and renamed after the target
					// VM; path and s then follow the new name.
					if (FileUtils.GetExtensionOfFile(s).equals(".vmsd")) {
						FileUtils.updateVMSDFile(path, diskUuidReadFromInfoFile);
						// close the vmsd here and rename to tarvmName.vmsd
						path = FileUtils.renameFile(path, locaFolderName + tarvm.getName() + ".vmsd");
						s = path.substring(path.lastIndexOf('/') + 1, path.length());
					}

					if (FileUtils.GetExtensionOfFile(s).equals(".vmx")) {
						// The downloaded vmx is merged into the target's own vmx at <target>.vmx
						// in the staging folder, and that file is uploaded instead.
						FileUtils.ModifyTargetVmxWithSourceValues(path, locaFolderName + tarvm.getName() + ".vmx", diskUuidReadFromInfoFile);
						// renaming the vmx to targetvmname.vmx.
						path = locaFolderName + tarvm.getName() + ".vmx";
						s = path.substring(path.lastIndexOf('/') + 1, path.length());
					}

					if (s.contains(".vmdk")) {

						// Disk files are renamed through the disk map before upload.
						path = FileUtils.renameVMDKFile(path, diskUuidReadFromInfoFile);
						vLogger.debug("vmdk File after renamed :: " + "urlFileName :: " + s + " :: Path :: " + path);

						// When the extension of the name before renaming matches a character, five
						// digits, a nonzero digit and .vmdk, such as "-000001.vmdk", its
						// descriptor is rewritten as well; a non-empty result replaces the path to
						// upload.
						if (FileUtils.GetExtensionOfFile(s).matches(".[0-9]{5}[1-9]\\.vmdk")) {
							String descriptionFileName = FileUtils.updateVMDKDescriptFiles(path, diskUuidReadFromInfoFile);
							if (!descriptionFileName.equals("")) {
								path = descriptionFileName;
							}
						}

						s = path.substring(path.lastIndexOf('/') + 1, path.length());
					}

					// A path containing "vmsn" points the target VM's checkpoint.vmState option at
					// the file name; this reconfigure runs before the file itself is uploaded
					// below.
					if (path.contains("vmsn")) {
						// setting the configuration value for checkpoint
						List<OptionValue> configs = new ArrayList<OptionValue>();

						OptionValue option = new OptionValue();
						option.setKey("checkpoint.vmState");
						option.setValue(s);
						configs.add(option);

						VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();

						config.setExtraConfig(configs.toArray(new OptionValue[configs.size()]));

						try {
							if (tarvm.reconfigVM_Task(config).waitForTask() == "success") {
								vLogger.debug(" reconfig QVM VM success ");
							}
						} catch (RemoteException e) {
							System.out.println("Error " + e);
						}
					}

					vLogger.debug("vmdk File going to be uploaded :: " + "urlFileName :: " + s + " :: Path :: " + path);
					vLogger.debug("tarVmFolerPath :: " + tarVmFolerPath + " fileName :: " + path);

					// A failed upload is only logged, and the loop moves on to the next file.
					if (!uploadFileToDatastore(s, tarVmFolerPath, path, tardc.getName(), tarDataStoreName, tarvm, hostvalue)) {
						vLogger.debug("Upload failed for file " + s);
					}

				}
			}

		} catch (Exception e) {
			// Any exception in the listing, rewrite or upload steps removes the staging folder and
			// aborts with VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED.
			FileUtils.deleteFolder(new File(locaFolderName));
			this.errorCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
			vLogger.debug("downloadBackupFiles : Exception2 - {}", e);
			return false;
		}

		// Unregister the target VM, update its vmx and register it again

		if (downloadFileList.contains("vmsn")) {
			String vmName_source = vm.getName();
			String destination = tarvm.getName();
			String cpuSockets = "";

			ResourcePool targetResourcepool = null;
			try {
				// The pool is found on the target connection, with hostvalue naming the host when
				// that connection is vCenter.
				targetResourcepool = findTargetResourcepool(tardc, tardataStore, tarDataStoreName, hostvalue);
			} catch (RemoteException e) {
				vLogger.debug("createVmFromVmconfigInfo:findTargetResporcepool : Exception - {}", e);
			}

			if (targetResourcepool == null) {
				this.errorMsg = "Target Resource Pool matching not found";
				this.detailedErrorMsg = "Target Resource Pool matching not found";
				vLogger.debug("Target Resource Pool matching error in createVmFromVmconfigInfo");
				this.errorCode = ErrorCodes.VM_TARGET_RESOURCE_POOL_NOT_FOUND;
				deleteDatastoreFolder(tardc, tardataStore, tarVmFolerPath);
				return false;
			}

			vLogger.debug("Target Resourcepool Name : " + targetResourcepool.getName());
			if (this.replicaServerName == null) {
				// replicaServerName is later passed as registerVM's host name; if no host has that
				// name, registerVM logs the failed lookup and registers without a host.
				replicaServerName = tarconn.getServerConnection().getUrl().toString();
				replicaServerName = replicaServerName.replace("/sdk", "");
			}

			try {
				vLogger.debug(" Unregistering Migarted VM ");
				// The VM is unregistered before its vmx is rewritten and uploaded, and registered
				// again afterwards from that file; an exception here returns false and leaves the
				// staging folder in place.
				tarvm.unregisterVM();
			} catch (InvalidPowerState e) {
				e.printStackTrace();
				return false;
			} catch (RuntimeFault e) {
				e.printStackTrace();
				return false;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}

			String uuid = "";
			do {
				// A random UUID is taken when no VM on the target connection already uses it.
				String matchUuid = UUID.randomUUID().toString();
				VirtualMachine vm_match = (VirtualMachine) SphereUtils.getVmByUUID(tarconn, matchUuid);
				if (vm_match == null) {
					uuid = matchUuid;
				}
			} while (uuid == null);

			String instanceUuidFinal = convertUuidToVmxFormat(uuid);
			vLogger.debug("Generated target instanceUuid : " + instanceUuidFinal);

			if (instanceUuidFinal.startsWith("\"")) {
				instanceUuidFinal = instanceUuidFinal.substring(1);
			}
			if (instanceUuidFinal.endsWith("\"")) {
				instanceUuidFinal.substring(0, instanceUuidFinal.length() - 1);
			}

			// override the uuid entries in the target vmx file
			Map<String, String> map = new HashMap<String, String>();
			// uuid.bios receives the same string reversed character by character, so "12 34" would
			// become "43 21".
			map.put("vc.uuid", instanceUuidFinal);
			map.put("uuid.bios", new StringBuffer(instanceUuidFinal).reverse().toString());

			Map<String, String> finalMap = FileUtils.readPropFileAsMap(locaFolderName + destination + ".vmx");

			for (Map.Entry<String, String> entry : finalMap.entrySet()) {
				for (Map.Entry<String, String> entry1 : map.entrySet()) {
					// Keys match by substring, so any vmx key containing "vc.uuid" or "uuid.bios"
					// gets the new value wrapped in quotes.
					if (entry.getKey().contains(entry1.getKey())) {
						finalMap.put(entry.getKey(), "\"" + entry1.getValue() + "\"");
					}
				}
			}

			// The rewritten vmx replaces the staged copy and is uploaded again below, overwriting
			// the version sent in the loop.
			FileUtils.writePropFile(locaFolderName + destination + ".vmx", finalMap);

			// uploading back the file to server
			if (uploadFileToDatastore(destination + ".vmx", tarVmFolerPath, locaFolderName + destination + ".vmx", tardc.getName(), tarDataStoreName, tarvm, hostvalue) == false) {
				vLogger.debug("Upload failed for file " + destination + ".vmx");
			}

			try {
				vLogger.debug(" Re-registering Migarted VM ");
				// Registration reuses the target VM's name and the <name>.vmx uploaded above; on
				// failure the target VM folder is deleted.
				if (!registerVM(tardc, targetResourcepool, tardataStore, tarDataStoreName, tarVmFolerPath, destination, destination + ".vmx", cpuSockets, replicaServerName)) {
					vLogger.debug("Vm Register failed, so exiting...");
					this.errorCode = ErrorCodes.VM_REGISTER_FAILED;
					deleteDatastoreFolder(tardc, tardataStore, tarVmFolerPath);
					return false;
				}
			} catch (InvalidProperty e) {
				// Other registration exceptions are printed, and the flow goes on to power and
				// snapshot handling.
				e.printStackTrace();
			} catch (RuntimeFault e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// After a two second pause, the VM is looked up by the name it was registered
				// under.
				Thread.sleep(2000);
				VirtualMachine newVM = (VirtualMachine) SphereUtils.getVmByName(tarconn, destination);
				String vmPowerstate = newVM.getSummary().runtime.powerState.toString();
				vLogger.debug("VM machine state of Migrated vm : " + vmPowerstate);
				vLogger.debug("VM machine state of InstantBoot vm : " + SphereManager.instantBootVmPowerState);

				// The migrated VM is powered on only when SphereManager recorded the instant-boot
				// VM as poweredOn.
				if (SphereManager.instantBootVmPowerState == "poweredOn") {
					vLogger.debug("Going to powering ON the vm");
					Task task = newVM.powerOnVM_Task(null);
					try {
						if (task.waitForTask() == "success") {
							vLogger.debug(" Powered on the QVM VM " + vmName_source);
						}
					} catch (InterruptedException e) {
						vLogger.debug("QVM VM Powering ON failed " + vmName_source);
						e.printStackTrace();
					}

				}
				vLogger.debug(" going to delete all the snapshots of QVR VM ");
				SnapshotManager snapshotManger = new SnapshotManager(newVM, vLogger);
				// All snapshots of the migrated VM are removed through SnapshotManager; failures
				// here are logged and do not change the result.
				snapshotManger.snapshotTaskDetail(SnapshotManager.TaskType.DELETE_ALL_SNAP, "sg-QVR-snap");

			} catch (InvalidName e) {
				e.printStackTrace();
			} catch (DuplicateName e) {
				e.printStackTrace();
			} catch (RuntimeFault e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				vLogger.debug("Error while doing TargetVM Tasks ::" + e.toString());
			}

			// The staging folder is removed only on this vmsn path; otherwise it stays on disk
			// after a successful return.
			FileUtils.deleteFolder(new File(locaFolderName));

			vLogger.debug("deleted the QVM folder since all the operations are over ");
		}

		return true;
	}

	/**
	 * Tells whether a folder with the given name exists on the datastore. It searches every
	 * subfolder from the datastore root and compares each result's folder path, minus its "[ds] "
	 * prefix, case-insensitively. "[ds1] VM1" matches "vm1", and a nested folder is compared by
	 * its full relative path such as "a/b". A failed task or a RemoteException gives false.
	 */
	private boolean isFolderExistInDatastore(Datastore datastore, String vmFolderName) throws InterruptedException {
		HostDatastoreBrowser datastoreBrowser = datastore.getBrowser();
		VmDiskFileQueryFilter vmdisk = new VmDiskFileQueryFilter();
		vmdisk.setControllerType(new String[] { "VirtualIDEController", "VirtualSCSIController" });
		VmDiskFileQuery query = new VmDiskFileQuery();
		query.setFilter(vmdisk);
		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
		searchSpec.setQuery(new FileQuery[] { query });
		try {
			Task task = datastoreBrowser.searchDatastoreSubFolders_Task("[" + datastore.getName() + "]", searchSpec);
			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to found folder existance in datastore.");
			if (taskinfo.status == 1) {
				ArrayOfHostDatastoreBrowserSearchResults arrayOfSearchResults = (ArrayOfHostDatastoreBrowserSearchResults) task.getTaskInfo().getResult();
				HostDatastoreBrowserSearchResults[] result = arrayOfSearchResults.getHostDatastoreBrowserSearchResults();
				for (HostDatastoreBrowserSearchResults searchResult : result) {
					String dsPath = searchResult.getFolderPath();
					dsPath = dsPath.substring(dsPath.indexOf("] ") + 2);
					if (dsPath.equalsIgnoreCase(vmFolderName)) {
						return true;
					}
				}
			} else {
				System.out.println(taskinfo.runTimeError);
			}
		} catch (RemoteException e) {
			vLogger.debug("isFolderFoundInDatastore : Exception - {}", e);
		}
		return false;
	}

	/**
	 * Finds a free folder name for the restored VM and creates the folder on the datastore,
	 * returning the name used, or null with the error fields set. "Restored" is appended while the
	 * name exists, so "vm1" becomes "vm1Restored" or "vm1RestoredRestored". Special characters are
	 * removed only afterwards, so the cleaned name can still collide; the FileAlreadyExists branch
	 * handles that by appending "ResVm" until the name is free and retrying.
	 */
	private String createFolderForVmRestore(String vmFolderName, Datacenter dc, Datastore datastore, String dataStoreName) throws InterruptedException {
		boolean isVmFolderExist = isFolderExistInDatastore(datastore, vmFolderName);
		while (isVmFolderExist) {
			vmFolderName = vmFolderName + "Restored";
			isVmFolderExist = isFolderExistInDatastore(datastore, vmFolderName);
		}

		vmFolderName = SphereUtils.RemoveSpecilCharectersInVMFolderName(vmFolderName);
		boolean isFolderExists;
		do {
			isFolderExists = false;
			FileManager fileManager = sourceconn.getFileManager();
			String newFolderName = "[" + dataStoreName + "] " + vmFolderName;
			try {
				// Parent directories are not created, so the folder path has to be creatable
				// directly.
				fileManager.makeDirectory(newFolderName, dc, false);
			} catch (NoPermission e) {
				this.detailedErrorMsg = this.errorMsg = "Creating Folder failed : " + e.getMessage();
				vLogger.debug(this.errorMsg);
				this.errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
				return null;
			} catch (RestrictedVersion e) {
				vLogger.debug("RestrictedVersion Exception");
				this.errorMsg = "VMware Restore is not supported for free version of ESX(i) Server.";
				this.detailedErrorMsg = "VMware Restore is not supported for free version of ESX(i) Server.";
				this.errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
				return null;
			} catch (RemoteException e) {
				vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}", newFolderName, dc.getName(), dataStoreName);
				vLogger.debug("Ds Folder Creation : Exception - {}", e);
				// An existing folder is recognised from the exception's text; the outer loop then
				// retries with the new name.
				if (e.toString().contains("com.vmware.vim25.FileAlreadyExists")) {
					isFolderExists = true;
					do {
						vmFolderName = vmFolderName + "ResVm";
					} while (isFolderExistInDatastore(datastore, vmFolderName));
				} else {
					this.detailedErrorMsg = this.errorMsg = "Folder creation failed in Datastore " + dataStoreName;
					vLogger.debug("Creating folder " + vmFolderName + " in datastore " + dataStoreName + "failed");
					this.errorCode = ErrorCodes.VM_UNABLE_TO_CREATE_VM_FOLDER;
					return null;
				}
			}
		} while (isFolderExists);
		return vmFolderName;
	}

	/**
	 * Resolves a name clash with an existing VM. With selectedHost 1 it finds the first free
	 * "<name>_<i>" on the host, e.g. "vm1_1", then "vm1_2", and stores it in vmExists. Otherwise
	 * it passes the existing VM's vmx-format instance UUID and the backup folder to
	 * SphereUtils.CheckforExistenceOfTheVm. A false result fails with VM_NAME_ALEREDY_EXIST, and a
	 * true one deletes the existing VM's datastore folder and keeps the name. Both calls in
	 * createVmFromVmconfigInfo pass 0.
	 */
	private _IsVmExists checkVmAlreadyExists(_IsVmExists vmExists, int selectedHost, HostSystem target_EsxiHost, VirtualMachine vm, Datacenter tdc, Datastore tds, String backupFolderPath) {
		boolean flag = true;
		int i = 1;
		String tmpName = vmExists.targetVmName;
		while (flag) {
			if (selectedHost == 1) {
				tmpName = vmExists.targetVmName + "_" + i;
				try {
					vm = (VirtualMachine) new InventoryNavigator(target_EsxiHost).searchManagedEntity("VirtualMachine", tmpName);
				} catch (InvalidProperty e) {
					e.printStackTrace();
				} catch (RuntimeFault e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (vm != null) {
					i++;
					continue;
				}
				vmExists.targetVmName = tmpName;
				break;
			} else {
				String vmDirectoryName = convertUuidToVmxFormat(vm.getConfig().instanceUuid);

				boolean exist = false;
				try {
					exist = SphereUtils.CheckforExistenceOfTheVm(sourceconn, backupFolderPath, vmDirectoryName, vLogger);
					if (!exist) {
						this.errorMsg = "Vm Name Already Exists";
						this.detailedErrorMsg = "Vm Name Already Exists";
						this.errorCode = ErrorCodes.VM_NAME_ALEREDY_EXIST;
						vLogger.debug("Vm Name Already Exists - " + vmExists.targetVmName);
						vmExists.result = false;
						return vmExists;
					}
				} catch (VimFault e) {
					e.printStackTrace();
				} catch (RuntimeFault e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Removing the folder of the existing VM
				String vmFolderFullPath = vm.getConfig().files.snapshotDirectory;
				// The folder comes from the snapshot directory after "] ", so "[ds1] vm1/" gives
				// "vm1/".
				deleteDatastoreFolder(tdc, tds, vmFolderFullPath.substring(vmFolderFullPath.indexOf("] ") + 2));
				return vmExists;
			}
		}
		return vmExists;
	}

	private <E> ArrayList<E> TokenizeDelimiterSeperatedString(String inputDelimiterSeperatedString, returnType type) {
		switch (type) {
		case INTEGER:
			ArrayList<Integer> al_int = new ArrayList<Integer>();
			Iterator<String> it = Arrays.asList(inputDelimiterSeperatedString.split("\\@!@")).iterator();
			while (it.hasNext()) {
				String token = (String) it.next();
				al_int.add(Integer.parseInt(token));
			}
			return (ArrayList<E>) al_int;
		default:
			ArrayList<String> al_str = new ArrayList<String>();
			al_str.addAll(Arrays.asList(inputDelimiterSeperatedString.split("\\@!@")));
			return (ArrayList<E>) al_str;
		}

	}

	/**
	 * Deletes a folder given relative to the datastore root, e.g. "vm1" as "[ds1] vm1", through
	 * the source connection's FileManager and waits for the task; failures are only logged, so
	 * callers carry on whether or not it worked.
	 */
	private void deleteDatastoreFolder(Datacenter dc, Datastore datastore, String vmFolderName) {
		FileManager fileManager = sourceconn.getFileManager();
		try {
			vmFolderName = "[" + datastore.getName() + "] " + vmFolderName;
			Task task = fileManager.deleteDatastoreFile_Task(vmFolderName, dc);
			String taskResult = task.waitForTask();
			vLogger.debug("deleteDatastoreFolder: " + vmFolderName + ", Task:" + taskResult);
		} catch (RemoteException | InterruptedException e) {
			vLogger.debug("deleteDatastoreFolder : Exception - {}", e);
		}
	}

	/**
	 * Turns a dashed UUID into the vmx style: dashes removed, hex pairs joined by spaces, with a
	 * dash after the eighth pair. "12345678-9abc-def0-1234-56789abcdef0" becomes "12 34 56 78 9a
	 * bc de f0-12 34 56 78 9a bc de f0", with the trailing space trimmed. An odd number of
	 * characters after the dashes are removed makes subSequence throw.
	 */
	private String convertUuidToVmxFormat(String vmUUID) {
		String uuid = vmUUID.replace("-", "");
		StringBuilder convertedUUID = new StringBuilder();
		for (int i = 0; i < uuid.length(); i = i + 2) {
			convertedUUID.append(uuid.subSequence(i, i + 2));
			// i is 14 at the start of the eighth pair.
			if (i == 14) {
				convertedUUID.append("-");
			} else {
				convertedUUID.append(" ");
			}
		}
		return convertedUUID.toString().trim();
	}

	/**
	 * Returns the first host of the datacenter, on the source connection, that mounts a datastore
	 * with the same name as ds, or null when none does; matching is by name only.
	 */
	public HostSystem getSelEsxiHostName(Datacenter dc, Datastore ds) {
		ArrayList<ManagedEntity> al = SphereUtils.getEntityList(sourceconn, dc, "HostSystem");
		HostSystem esxiHost = null;
		for (ManagedEntity me : al) {
			HostSystem host = (HostSystem) me;
			vLogger.debug(host.getName());
			Datastore[] dsArray = null;
			try {
				dsArray = host.getDatastores();
			} catch (InvalidProperty e) {
				e.printStackTrace();
			} catch (RuntimeFault e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			for (Datastore dss : dsArray) {
				if (dss.getName().equals(ds.getName())) {
					return host;
				}
			}
		}
		return esxiHost;
	}

	/**
	 * Confirms the target datastore belongs to a datacenter and returns that datacenter, or null
	 * with VM_DATA_CENTER_NOT_FOUND or VM_DATA_STORE_NOT_FOUND set. With a datacenter name,
	 * honoured only on vCenter, the datastore is matched by the dataStore name, or by
	 * targetDatastore's name when dataStore is empty. Otherwise every datacenter is scanned for a
	 * datastore matching targetDatastore by both managed object id and name. On success the names
	 * are recorded in restore_xml, which must already exist.
	 */
	private Datacenter validateDatacenterAndDatastore(String selectedDatacenter, String dataStore, Datastore targetDatastore) {
		boolean isDCContainDataStore = false;
		Datacenter dc = null;
		boolean specificDatastore = false;
		// By default user connected directly to host
		if (!SphereUtils.isVcenter(sourceconn)) {
			// A direct host connection ignores the requested datacenter and takes the scan below.
			selectedDatacenter = null;
		}

		/*
		 * //Datacenter is selected and Datastore matches than given datastore name
		 * (Given datastore is the original backup target Datastore)
		 */
		if (selectedDatacenter != null && selectedDatacenter.trim().length() > 0) {
			dc = (Datacenter) SphereUtils.getEntityByName(sourceconn, "Datacenter", selectedDatacenter);
			if (dc == null) {
				this.detailedErrorMsg = this.errorMsg = "Datacenter : " + selectedDatacenter + " not found";
				vLogger.debug("Datacenter : " + selectedDatacenter + " not found");
				this.errorCode = ErrorCodes.VM_DATA_CENTER_NOT_FOUND;
				return null;
			}
			if (dataStore.length() > 0 && dataStore != null) {
				specificDatastore = true;
			}
			for (ManagedEntity me : SphereUtils.getEntityList(sourceconn, dc, "Datastore")) {
				Datastore ds = (Datastore) me;
				if (!specificDatastore) {
					if (ds.getName().equals(targetDatastore.getName())) {
						isDCContainDataStore = true;
						break;
					}
				} else {
					if (ds.getName().equals(dataStore)) {
						isDCContainDataStore = true;
						break;
					}
				}
			}

		}

		/*
		 * WHEN DATACENTER IS NOT SELECTED Direct esxi connected or Vcenter connected
		 * and not to specific datacenter
		 */
		else {
			boolean flag = false;
			for (ManagedEntity me : SphereUtils.getEntityList(sourceconn, "Datacenter")) {
				dc = (Datacenter) me;
				ArrayList<ManagedEntity> dsList = SphereUtils.getEntityList(sourceconn, dc, "Datastore");
				if (dsList.size() > 0) {
					for (ManagedEntity m1 : dsList) {
						Datastore ds = (Datastore) m1;
						if (ds.getMOR().val.equals(targetDatastore.getMOR().val) && ds.getName().equals(targetDatastore.getName())) {
							isDCContainDataStore = true;
							flag = true;
							break;
						}
					}
				}
				// Stops at the first datacenter holding the datastore; if none does, dc is left at
				// the last one scanned, but the check below still fails.
				if (flag) {
					break;
				}

			}
		}

		// Validating if dataCenter contains given Datastore
		/*
		 * validating whether datacenter and datastore is same if they are different
		 * throwing datastore not found error
		 */
		if (isDCContainDataStore == false) {
			this.detailedErrorMsg = this.errorMsg = "Datastore : " + dataStore + " not found in Datacenter : " + selectedDatacenter;
			vLogger.debug("Datastore : " + dataStore + " not found in Datacenter : " + selectedDatacenter);
			this.errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
			return null;

		}

		vLogger.debug("Datacenter Name - " + dc.getName());
		// datacenterName keeps the requested name, which is null on a direct host connection.
		restore_xml.datacenterName = selectedDatacenter;
		restore_xml.datastoreName = dataStore;
		return dc;
	}

	/**
	 * Deletes from the backup directory the files that FileUtils.filterFilesInFolder_Startwith
	 * selects; restoreVmFiles calls it after both successful and failed restores.
	 */
	private void cleanupFiles(String backupDiretoryPath) {
		vLogger.debug("Cleaning up restored files");
		vLogger.debug("backupDirectory::" + backupDiretoryPath);
		String[] fileNameList = FileUtils.filterFilesInFolder_Startwith(backupDiretoryPath);

		FileUtils.deleteFile(fileNameList, backupDiretoryPath);

	}

	/**
	 * Entry point of a restore. It starts a fresh restore_xml and runs createVmFromVmconfigInfo,
	 * copying the error fields into restore_xml when that fails. It then cleans the backup
	 * directory and returns restore_xml as XML. The directory gets a trailing separator because
	 * the zip and info file names are appended to it directly; list parameters use the "@!@"
	 * delimiter.
	 */
	public String restoreVmFiles(String targetvmname, String backupDirectory, String unzipFolder, int incremental, String selectedDatacenter, String dataStore, String vmDiskTypes, String juniquelogId,
			boolean selectedESXi, String vmDisksToRestore, String instantBootVmHwVersion, String instantBootVmRam, String instantBootVmCPU, String instantBootVmCPUCores,
			String instantBootVmNetworkLabel, int readdvm, String diskControllerTypes, String diskControllerNumbers, String diskControllerLocations) throws InterruptedException {
		vLogger.debug("========================================================================================================");
		restore_xml = new _restore();
		vLogger.debug("jvSphere Restore - Entry");
		vLogger.debug("juniquelogId - " + juniquelogId);
		vLogger.debug("vmName - {} , directory - {} , incrNum - {} , datacenterName - {} , dataStoreName - {} , logId - {}", targetvmname, backupDirectory, String.valueOf(incremental), selectedDatacenter,
				dataStore, juniquelogId);

		this.serverName = this.sourceconn.getServerConnection().getUrl().toString();
		this.serverName = this.serverName.replace("/sdk", "");
		if (!backupDirectory.endsWith(File.separator)) {
			backupDirectory = backupDirectory + File.separator;
		}
		if (!createVmFromVmconfigInfo(targetvmname, backupDirectory, unzipFolder, incremental, selectedDatacenter, dataStore, vmDiskTypes, juniquelogId, vmDisksToRestore, instantBootVmHwVersion,
				instantBootVmRam, instantBootVmCPU, instantBootVmCPUCores, instantBootVmNetworkLabel, diskControllerTypes, diskControllerNumbers, diskControllerLocations)) {
			restore_xml.setException(this.errorMsg, this.detailedErrorMsg, this.errorCode);
		}

		// Clean up unzipped files
		cleanupFiles(backupDirectory);

		vLogger.debug("juniquelogId - " + juniquelogId);
		vLogger.debug("jvSphere Restore - Exit");
		vLogger.debug("========================================================================================================");
		return XmlUtils.ObjToXML(this.restore_xml);
	}

	/**
	 * Restores a VM from a config backup. For each distinct datastore it validates the datacenter,
	 * resolves a clash with an existing VM and creates a folder. It then unzips the config,
	 * rewrites the vmx with new uuid and requested hardware values, finds a resource pool, checks
	 * free space, uploads the vmx and nvram and registers the VM. Last, it replaces the VM's disks
	 * per the disk info XML and takes the sg-QVM-snap snapshot. Most failures after the folder
	 * exists delete it, and failures after the disk swap starts also destroy the VM.
	 */
	private boolean createVmFromVmconfigInfo(String targetVmName, String backupDirectory, String vmFolder_VmxFileLocation, int incremental, String datacenterName, String dataStoreName, String vmDiskTypes,
			String vmlistgging, String vmdisksToRestore, String instantbootVmHwVersion1, String instantbootVmRam1, String instantbootVmCPU1, String instantbootVmCPUCores1,
			String instantbootVmNetworkLabel1, String diskControllerTypes, String diskControllerNumbers, String diskControllerLocations) throws InterruptedException {
		ArrayList<Integer> vmdisksToRestoreList = null;
		ArrayList<String> diskControllerTypeList = null;
		ArrayList<Integer> diskControllerNumberList = null;
		ArrayList<Integer> diskControllerLocList = null;
		ArrayList<String> vmDiskTypesList = null;
		ArrayList<String> dataStoreNameSelectList = null;

		// Each list parameter is split on "@!@" only when non-blank; the others stay null, and
		// later steps test for null.
		if (vmdisksToRestore.trim().length() > 0) {
			vmdisksToRestoreList = TokenizeDelimiterSeperatedString(vmdisksToRestore, returnType.INTEGER);
		}
		if (dataStoreName.trim().length() > 0) {
			dataStoreNameSelectList = TokenizeDelimiterSeperatedString(dataStoreName, returnType.STRING);
		}
		if (diskControllerTypes.trim().length() > 0) {
			diskControllerTypeList = TokenizeDelimiterSeperatedString(diskControllerTypes, returnType.STRING);
		}
		if (diskControllerNumbers.trim().length() > 0) {
			diskControllerNumberList = TokenizeDelimiterSeperatedString(diskControllerNumbers, returnType.INTEGER);
		}
		if (diskControllerLocations.trim().length() > 0) {
			diskControllerLocList = TokenizeDelimiterSeperatedString(diskControllerLocations, returnType.INTEGER);
		}

		if (dataStoreNameSelectList == null) {
			this.detailedErrorMsg = this.errorMsg = "Datastore : " + dataStoreName + " not found";
			vLogger.debug("Datastore : " + dataStoreName + " not found");
			this.errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
			return false;
		}
		// Duplicates are dropped through a HashSet, which also loses the caller's order:
		// "ds1@!@ds1@!@ds2" leaves ds1 and ds2 in hash order.
		ArrayList<String> list = new ArrayList<String>(dataStoreNameSelectList);
		HashSet<String> hs = new HashSet<>();
		hs.addAll(list);
		list.clear();
		list.addAll(hs);

		Datastore targetDatastore = null;
		Datacenter dc = null;
		String targetVmFolderName = "";
		_IsVmExists vmExists = new _IsVmExists();
		int selectedHost = 0;
		int i = 0;
		// After this loop, dc, targetDatastore, dataStoreName and targetVmFolderName refer to the
		// last datastore processed, and later steps use them; new disks still go to the first
		// datastore of the original list.
		for (i = 0; i < list.size(); i++) {
			// Step 1 - getting the target Datastore
			dataStoreName = list.get(i);
			targetDatastore = (Datastore) SphereUtils.getEntityByName(sourceconn, "Datastore", dataStoreName);
			if (targetDatastore == null) {
				this.detailedErrorMsg = this.errorMsg = "Datastore : " + dataStoreName + " not found";
				vLogger.debug("Datastore : " + dataStoreName + " not found");
				this.errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
				return false;
			}

			DatastoreInfo dsInfo = targetDatastore.getInfo();
			// The block size is recorded only for VMFS datastores.
			if (dsInfo instanceof VmfsDatastoreInfo) {
				HostVmfsVolume volume = ((VmfsDatastoreInfo) dsInfo).getVmfs();
				restore_xml.datastoreBlocksize = String.valueOf(volume.blockSizeMb);
			}

			// Step 2 - Validating the datacenter and Datastore details
			dc = validateDatacenterAndDatastore(datacenterName, dataStoreName, targetDatastore);
			if (dc == null) {
				return false;
			}

			vmExists.targetVmName = targetVmName;
			// selectedHost stays 0, so checkVmAlreadyExists takes its UUID-check branch.
			selectedHost = 0;

			// VM Existance Checks
			try {
				// The clash check searches under a host that mounts the datastore when one exists,
				// otherwise under the whole datacenter; lookup exceptions are only logged.
				HostSystem target_EsxiHost = getSelEsxiHostName(dc, targetDatastore);
				if (target_EsxiHost != null) {
					VirtualMachine vm = (VirtualMachine) new InventoryNavigator(target_EsxiHost).searchManagedEntity("VirtualMachine", targetVmName);
					if (vm != null) {
						vmExists = checkVmAlreadyExists(vmExists, selectedHost, target_EsxiHost, vm, dc, targetDatastore, backupDirectory);
						if (!vmExists.result) {
							return false;
						}
					}
				} else {
					VirtualMachine vm = (VirtualMachine) new InventoryNavigator(dc).searchManagedEntity("VirtualMachine", targetVmName);
					if (vm != null) {
						vmExists = checkVmAlreadyExists(vmExists, selectedHost, target_EsxiHost, vm, dc, targetDatastore, backupDirectory);
						if (!vmExists.result) {
							return false;
						}
					}
				}
			} catch (RemoteException e) {
				vLogger.debug("createVmFromVmconfigInfo : Exception - {}", e);
			} catch (Exception e) {
				vLogger.debug("createVmFromVmconfigInfo : Exception - {}", e);
			}
			// Step 3 - Creating Folder for RestoreVm
			targetVmFolderName = createFolderForVmRestore(vmExists.targetVmName, dc, targetDatastore, list.get(i));

			if (targetVmFolderName == null) {
				return false;
			}
			// A folder is created on each datastore in the list, under the possibly suffixed name.
			vLogger.debug("Original VmFolderName - {} , Modified VmFolderName - {}", vmExists.targetVmName, targetVmFolderName);

		}

		// Step 4 - Extracting the config backup files
		String filesToDownload[] = null;
		Task fileDownLoadTask = null;

		String zipfileName = null;
		if (incremental == Migrate.FULL_REPLICATION) {
			zipfileName = "config_full.zip";
		} else {
			// incremental 3 gives "config_incr3.zip".
			zipfileName = "config_incr" + incremental + ".zip";
		}

		// A missing directory is only logged, and the method goes on to the unzip.
		if (!FileUtils.isFilePresent(backupDirectory)) {
			vLogger.debug("No config file available in location : " + backupDirectory + zipfileName);
		}

		Map<String, String> fileList = null;

		try {
			// The result maps each extracted file name to its local path, as the lookups below use
			// it.
			fileList = FileUtils.unzipFiles(backupDirectory + zipfileName, vmFolder_VmxFileLocation, false);
		} catch (Exception e) {
			// A message containing "not enough space" is replaced by one naming the backup
			// directory.
			if (e.getMessage().contains("not enough space")) {
				this.detailedErrorMsg = this.errorMsg = "Unable to process backup information : Error : Not enough space in the following location :" + backupDirectory;
			} else {
				this.detailedErrorMsg = this.errorMsg = "Uncompress zip file failed :: " + e.getMessage();
			}
			vLogger.debug("Uncompress zip file failed", e);
			this.errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
			return false;

		}
		if (fileList == null) {
			this.errorMsg = "Uncompress zip file failed";
			this.detailedErrorMsg = "Uncompress zip file failed";
			vLogger.debug("Uncompress zip file failed");
			this.errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
			deleteDatastoreFolder(dc, targetDatastore, targetVmFolderName);
			return false;
		}
		String sourceVmxFilePath = null;
		String sourceVmxfileName = null;
		// The first entry ending in .vmx, in map iteration order, is taken as the VM's config.
		for (Map.Entry<String, String> entry : fileList.entrySet()) {
			if (entry.getKey().endsWith(".vmx")) {
				sourceVmxfileName = entry.getKey();
				sourceVmxFilePath = entry.getValue();
				break;
			}
		}
		if (sourceVmxFilePath == null) {
			this.errorMsg = "Vmx file not found in backup zip";
			this.detailedErrorMsg = "Vmx file not found in backup zip";
			vLogger.debug("Vmx file not found in backup zip");
			this.errorCode = ErrorCodes.VMX_MISSING_IN_BKP;
			deleteDatastoreFolder(dc, targetDatastore, targetVmFolderName);
			return false;
		}
		Map<String, String> sourceVmxInfo = FileUtils.readPropFileAsMap(sourceVmxFilePath);

		// The hardware version picked here is only printed; the vmx receives
		// instantbootVmHwVersion1 when it is given.
		String targetVmHwVersion_tmp = SphereUtils.getTargetVmHwVersionAccordingToHost(targetHostVersion, sourceVmxInfo.get("virtualHW.version"));
		System.out.println("Src H/W Version :: Target Host Version :: Target H/W Version" + sourceVmxInfo.get("virtualHW.version").trim() + "::" + targetHostVersion + "::" + targetVmHwVersion_tmp);

		String vcUuid = sourceVmxInfo.get("vc.uuid");

		// These values from the backup's vmx are only logged; the overrides come from the
		// parameters ending in 1.
		String instantbootVmHwVersion = sourceVmxInfo.get("virtualHW.version");
		String instantbootVmRam = sourceVmxInfo.get("memSize");
		String instantbootVmNetworkLabel = sourceVmxInfo.get("ethernet0.networkName");
		String instantbootVmCPUCores = sourceVmxInfo.get("cpuid.coresPerSocket");
		String instantbootVmCPU = sourceVmxInfo.get("numvcpus");

		vLogger.debug("/t/tDESTINATION VM H/W VERSION :: " + instantbootVmHwVersion);
		vLogger.debug("/t/tDESTINATION VM RAM :: " + instantbootVmRam);
		vLogger.debug("/t/tDESTINATION VM NO OF CPU SOCKETS :: " + instantbootVmCPU);
		vLogger.debug("/t/tDESTINATION VM CORES PER SOCKET :: " + instantbootVmCPUCores);
		vLogger.debug("/t/tDESTINATION VM NETWORK :: " + instantbootVmNetworkLabel);
		vLogger.debug("/t/t DESTINATION DISK TYPE :: " + vmDiskTypes);

		VirtualMachine malikSourceVm = null;
		// vmx values keep their quotes, which are stripped before the UUID lookup.
		vcUuid = vcUuid.replace("\"", "");

		malikSourceVm = (VirtualMachine) SphereUtils.getVmByUUID(sourceconn, vcUuid);

		System.out.println("Src Display NAME of VM ::" + sourceVmxInfo.get("displayName").trim());
		System.out.println("Target Display NAME of VM ::" + vmExists.targetVmName + " :: targetVmFolderName ::" + targetVmFolderName);

		String instanceUuidFinal = null;
		String uuid = null;
		// If no VM on the source connection uses the backup's vc.uuid, it is reused as is;
		// otherwise a random UUID not in use is generated and converted to vmx form.
		if (malikSourceVm == null) {
			vLogger.debug("Creating TargetVM with Source UUID details : " + vcUuid);
			instanceUuidFinal = vcUuid;
		} else {
			while (true) {
				String matchUuid = UUID.randomUUID().toString();
				VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(sourceconn, matchUuid);
				if (vm == null) {
					uuid = matchUuid;
					break;
				}
			}
			instanceUuidFinal = convertUuidToVmxFormat(uuid);
			vLogger.debug("Generated instanceUuid : " + instanceUuidFinal);
		}

		// Added to update the values in .vmx file
		TreeMap<String, String> testMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// Keys are case-insensitive so each override matches one entry regardless of case, e.g.
		// "memsize" and "memSize".
		testMap.put("vc.uuid", "\"" + instanceUuidFinal + "\"");
		if (instantbootVmHwVersion1.length() > 0) {
			testMap.put("virtualHW.version", "\"" + instantbootVmHwVersion1 + "\"");
		}
		testMap.put("uuid.bios", "\"" + new StringBuffer(instanceUuidFinal).reverse() + "\"");
		testMap.put("displayName", "\"" + vmExists.targetVmName + "\"");
		if (instantbootVmNetworkLabel1.length() > 0) {
			testMap.put("ethernet0.networkName", "\"" + instantbootVmNetworkLabel1 + "\"");
		}
		if (instantbootVmRam1.length() > 0) {
			testMap.put("memSize", "\"" + instantbootVmRam1 + "\"");
		}
		// Sockets and cores must both be given: 2 sockets and 4 cores give numvcpus "8" and
		// cpuid.coresPerSocket "4"; non-numeric input throws NumberFormatException out of the
		// restore.
		if (instantbootVmCPU1.length() > 0 && instantbootVmCPUCores1.length() > 0) {
			Integer total = Integer.parseInt(instantbootVmCPU1) * Integer.parseInt(instantbootVmCPUCores1);
			testMap.put("numvcpus", "\"" + total.toString() + "\"");
			testMap.put("cpuid.coresPerSocket", "\"" + instantbootVmCPUCores1 + "\"");
		}

		// These keys are removed from the vmx instead of being set.
		ArrayList<String> listExec = new ArrayList<String>();
		listExec.add("uuid.location");
		listExec.add("encryption.keySafe");

		FileUtils.modifyRemoveValuesAndSavePropFile(sourceVmxFilePath, testMap, listExec);

		// Step 5 - Finding the Target Resource Pool
		ResourcePool tarResourcePool = null;
		try {
			// With no host name, a vCenter connection picks the first host mounting the datastore;
			// this call also sets targetHostVersion.
			tarResourcePool = findTargetResourcepool(dc, targetDatastore, dataStoreName, null);
		} catch (RemoteException e) {
			vLogger.debug("createVmFromVmconfigInfo:findTargetResporcepool : Exception - {}", e);
		}

		if (tarResourcePool != null) {
			vLogger.debug("Target Resourcepool Name : " + tarResourcePool.getName());
		} else {
			this.errorMsg = "Target Resource Pool matching not found";
			this.detailedErrorMsg = "Target Resource Pool matching not found";
			vLogger.debug("Target Resource Pool matching error in createVmFromVmconfigInfo");
			this.errorCode = ErrorCodes.VM_TARGET_RESOURCE_POOL_NOT_FOUND;
			deleteDatastoreFolder(dc, targetDatastore, targetVmFolderName);
			return false;
		}

		String diskinfoName = "";

		// the disk info file lists the disks of the backup
		if (incremental == Migrate.FULL_REPLICATION) {
			diskinfoName = "Disks_full.info";
		} else {
			diskinfoName = "Disks_incr" + incremental + ".info";
		}

		// create the folder here
		String qvmFileDir = backupDirectory + "QVM/";
		// The disk info file is also copied into a QVM subfolder, the same folder name the
		// download flow reads .info files from.
		File file = new File(qvmFileDir);
		file.mkdir();

		try {
			if (FileUtils.copyFile(backupDirectory + diskinfoName, qvmFileDir + diskinfoName)) {
				vLogger.debug("copying disk info to QVM folder is success");
			} else {
				vLogger.debug("copying disk info to QVM folder is  failed");
			}
		} catch (IOException e) {
			vLogger.debug("Error while copying diskinfo file :: ", e.toString());
			e.printStackTrace();
		}

		// The info file is read from the unzipped files, so it has to be inside the zip.
		String xml_diskListing = FileUtils.readFileAsString(fileList.get(diskinfoName));

		Map<String, Class> xmlListnerClasses = new HashMap<String, Class>();
		xmlListnerClasses.put("VmDisk", VmDiskListing.class);

		ArrayList<VmDiskListing> diskInfo = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(xml_diskListing, xmlListnerClasses);
		ArrayList<VmDiskListing> diskSelectedForRestore = null;
		// dmapper is reset so only this restore's disks are mapped.
		dmapper = new ArrayList<DiskMapper>();

		if (vmdisksToRestoreList != null) {
			// Only disks whose device keys were requested are kept, in the requested order;
			// unknown keys are skipped.
			diskSelectedForRestore = RemoveDisksUnSelectedForRestore(vmdisksToRestoreList, diskInfo, filterList.KEEP);
		} else {
			diskSelectedForRestore = diskInfo;
		}

		if (vmDiskTypes.compareTo("") == 0) {
			vLogger.debug(" VMDisk Type is empty, so preferring default Disk Provisions ");
		} else {
			if (vmDiskTypes.trim().length() > 0) {
				vmDiskTypesList = TokenizeDelimiterSeperatedString(vmDiskTypes, returnType.STRING);
			}
			try {
				// Disk types apply by position: "0" means thin, "1" thick with eager scrub,
				// anything else thick without it, so "0@!@1" makes the first disk thin and the
				// second eager. More types than disks throws IndexOutOfBoundsException, which is
				// logged after the earlier disks were already set.
				for (int j = 0; j <= vmDiskTypesList.size() - 1; j++) {
					VmDiskListing disk = (VmDiskListing) diskSelectedForRestore.get(j);
					String diskType = (String) vmDiskTypesList.get(j);
					if (diskType.equals("0")) {
						disk.isThinProvisioned = true;
						disk.isEagerlyScrub = false;
					} else if (diskType.equals("1")) {
						disk.isThinProvisioned = false;
						disk.isEagerlyScrub = true;
					} else {
						disk.isThinProvisioned = false;
						disk.isEagerlyScrub = false;
					}
				}
			} catch (Exception e) {
				System.out.println("VmdiskTypes not found" + e);
				vLogger.debug("virtual machine disk types not found - {} ", e);
			}
		}
		// 1) Calculating if space is available in the datastore to reconfigure
		// VM with all thick disks
		if (!isSpaceAvailableInDs(targetDatastore, diskSelectedForRestore)) {
			deleteDatastoreFolder(dc, targetDatastore, targetVmFolderName);
			return false;
		}

		// 2) Upload the vmx file to server with updated details
		String dataCenterName = dc.getName();
		if (SphereUtils.isVcenter(sourceconn)) {
			// On vCenter, the datacenter's full folder path is used in upload URLs when it can be
			// built.
			String fullPathDC = SphereUtils.ConstructFolderPathForDC(sourceconn, dc);
			if (fullPathDC != null) {
				dataCenterName = fullPathDC;
			}
		}

		VirtualMachine vm = null;

		try {
			vm = (VirtualMachine) new InventoryNavigator(dc).searchManagedEntity("VirtualMachine", vmExists.targetVmName);

		} catch (InvalidProperty e) {
			e.printStackTrace();
		} catch (RuntimeFault e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Only the vmx and nvram are uploaded, both renamed after the folder.
		if (!uploadVmFilesToServer(fileList, targetVmFolderName, dataCenterName, dataStoreName, vm, "")) {
			this.errorMsg = "Uploading config files to server failed";
			this.detailedErrorMsg = "Uploading config files to server failed";
			vLogger.debug("Uploading config files to server failed");
			this.errorCode = ErrorCodes.VM_UPLOADING_CONFIG_FILE_FAILED;
			deleteDatastoreFolder(dc, targetDatastore, targetVmFolderName);
			return false;
		}

		// 3) Registering the Vm so as to get the VM reference
		try {
			String vmxPath = "";
			if (sourceVmxfileName.endsWith(".vmx")) {
				// Matches the name uploadVmFilesToServer gave the vmx, "<folder>.vmx".
				vmxPath = targetVmFolderName + ".vmx";
			}

			if (!registerVM(dc, tarResourcePool, targetDatastore, dataStoreName, targetVmFolderName, vmExists.targetVmName, vmxPath, sourceVmxFilePath, null)) {
				vLogger.debug("Vm Register failed, so exiting...");
				this.errorCode = ErrorCodes.VM_REGISTER_FAILED;
				deleteDatastoreFolder(dc, targetDatastore, targetVmFolderName);
				return false;
			}

			// The registered VM is found again by name to get its handle.
			vm = (VirtualMachine) new InventoryNavigator(dc).searchManagedEntity("VirtualMachine", vmExists.targetVmName);

			if (vm == null) {
				this.errorMsg = "Restored VM handle not found";
				this.detailedErrorMsg = "Restored VM handle not found";
				vLogger.debug("Restored VM handle not found");
				this.errorCode = ErrorCodes.VM_HANDLE_NOT_FOUND;
				return false;
			}
			// Custom controller placement applies only when controller numbers were given;
			// GetControllorDetails then rebuilds the controller keys and flags that
			// removeAndReAddVMDisks relies on.
			if (diskControllerNumberList != null) {
				diskSelectedForRestore = SetCustomDiskLevelSelection(diskSelectedForRestore, diskControllerTypeList, diskControllerNumberList, diskControllerLocList);
				GetControllorDetails(vm);

			}

			// The mapping is built before removeAndReAddVMDisks, which renames its entries.
			fillMappingDetails(diskSelectedForRestore);

			// Writing Unique uuid to vmd file
			FileUtils.writeStringAsFile(instanceUuidFinal, SphereUtils.ContructPathForVmdFile(backupDirectory, instanceUuidFinal, vLogger));

		} catch (NoPermission e) {
			// NoPermission is caught ahead of the general handler to report ERROR_USER_NO_ACCESS.
			this.detailedErrorMsg = this.errorMsg = "Creating VM failed : " + e.getMessage();
			vLogger.debug(this.errorMsg);
			this.errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
			return false;
		} catch (Exception e) {
			vLogger.debug("createVmFromVmconfigInfo (2) : Exception - {}", e);
			return false;
		}

		restore_xml.vmName = vm.getName();
		restore_xml.vmMor = vm.getMOR().val;
		restore_xml.vmuuid = vm.getConfig().instanceUuid;

		// If the disks can't be swapped, the VM is destroyed and its folder deleted.
		if (!removeAndReAddVMDisks(vm, dataStoreNameSelectList, targetVmFolderName, diskSelectedForRestore, diskControllerTypeList, diskControllerNumberList, diskControllerLocList)) {
			this.errorMsg = "Unable to add new virtual disk in the target VM";
			this.detailedErrorMsg = "Unable to add new virtual disk in the target VM";
			vLogger.debug("Unable to add new virtual disk in the target VM");
			this.errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED;
			cleaningOrphanedVm(vm, dc, targetDatastore, targetVmFolderName);
			return false;
		}

		// Step - Create snapshot for write
		vLogger.debug("Creating snapshot for disks writes");
		String snapshotName = "sg-QVM-snap";
		SnapshotManager snapshotManger = new SnapshotManager(vm, vLogger);
		VirtualMachineSnapshot vmSnapshot = snapshotManger.createSnapshot(snapshotName);
		// The snapshot name is recorded before the outcome is known.
		restore_xml.snapShotName = snapshotName;
		if (vmSnapshot == null) {
			// SnapshotManager's own message is used when it has one.
			if (snapshotManger.getErrorMessage().isEmpty()) {
				this.errorMsg = "Snapshot(sg-snap) Creation failed";
				this.detailedErrorMsg = "Snapshot(sg-snap) Creation failed";
				vLogger.debug("sg-snap - Snapshot Creation failed");
				this.errorCode = ErrorCodes.SNAP_CREATE_FAILED;
			} else {
				this.errorMsg = snapshotManger.getErrorMessage();
				this.detailedErrorMsg = snapshotManger.getErrorMessage();
				this.errorCode = ErrorCodes.SNAP_CREATE_FAILED;
			}
			cleaningOrphanedVm(vm, dc, targetDatastore, targetVmFolderName);

			return false;

		}

		restore_xml.snapMor = vmSnapshot.getMOR().val;

		// re-read the disks of the restored VM to map the modified disk names to
		// their new device keys
		vLogger.debug("Listing Disks");
		// The VM's current disks are read back, and each mapping takes the new device key of the
		// disk whose name equals its modifiedDiskName, ignoring case.
		ArrayList<VmDiskListing> diskListing_new = SphereUtils.getHarddiskListing(vm.getConfig().hardware.device, sourceconn.getServerConnection(), false);
		for (VmDiskListing disk : diskListing_new) {
			for (DiskMapper tmp : dmapper) {
				if (tmp.modifiedDiskName.equalsIgnoreCase(disk.vmDiskName)) {
					tmp.modifiedDiskKey = disk.deviceKey;
				}
			}
		}
		restore_xml.mapper = dmapper;
		restore_xml.diskInfo = diskListing_new;
		return true;
	}

	/**
	 * Lists the *.vmdk files in a VM folder on the named datastore and appends their paths to
	 * existingDisks, which GetControllorDetails must have created. A failed task is logged, and
	 * any exception, including one from a null result, is logged and swallowed.
	 */
	private void AddExistingVmDisksFromVmFolder(String vmFolderPath, String dataStoreName) {
		try {
			vmFolderPath = "[" + dataStoreName + "] " + vmFolderPath;
			Datastore ds = (Datastore) SphereUtils.getEntityByName(sourceconn, "Datastore", dataStoreName);

			HostDatastoreBrowser datastoreBrowser = ds.getBrowser();

			HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
			searchSpec.setMatchPattern(new String[] { "*.vmdk" });

			Task task = datastoreBrowser.searchDatastore_Task(vmFolderPath, searchSpec);
			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to add existing vm disks from vm folder.");

			if (taskinfo.status == 1) {
				HostDatastoreBrowserSearchResults result = (HostDatastoreBrowserSearchResults) task.getTaskInfo().getResult();

				for (FileInfo fileInfo : result.file) {
					existingDisks.add(fileInfo.path);
				}
			} else {
				vLogger.debug("Listing vmdk files failed :: " + taskinfo.runTimeError);
			}

		} catch (Exception e) {
			vLogger.debug("Exception Occurred -{}", e);
		}

	}

	/**
	 * Checks that the thick disks fit in the datastore's free space; thin disks are ignored. Two
	 * thick disks of 10,485,760 KB need 21,474,836,480 bytes, which is compared with the summary's
	 * freeSpace. On a shortage, the error message shows both sizes in readable form and
	 * INSUFFICIENT_SPACE_IN_DATASTORE is set.
	 */
	private boolean isSpaceAvailableInDs(Datastore ds, ArrayList<VmDiskListing> diskListSelected) {
		long totalDiskSize = 0;
		for (VmDiskListing disk : diskListSelected) {
			if (!disk.isThinProvisioned) {
				// 1024L makes the product a long, so large disks don't overflow int arithmetic.
				totalDiskSize = totalDiskSize + disk.CapacityInKB * 1024L;
			}
		}
		DatastoreSummary dsSummary = ds.getSummary();
		if (totalDiskSize > dsSummary.freeSpace) {
			String neededDiskSpace = SphereUtils.ConvertFromBytesToHumanReadable(totalDiskSize);
			String freeDiskSpace = SphereUtils.ConvertFromBytesToHumanReadable(dsSummary.freeSpace);
			this.detailedErrorMsg = this.errorMsg = "Insufficient disk space on datastore: " + ds.getName() + ", Space Needed: " + neededDiskSpace + ", Available Space: " + freeDiskSpace + ".";
			this.errorCode = ErrorCodes.INSUFFICIENT_SPACE_IN_DATASTORE;
			vLogger.debug(this.errorMsg);
			return false;
		}

		return true;
	}

	/**
	 * Uploads only the .vmx and .nvram entries of the unzipped file map, renaming them after the
	 * folder: for folder "vm1Restored", "src.vmx" goes up as "vm1Restored.vmx". Other files are
	 * skipped, and the first failed upload returns false.
	 */
	private boolean uploadVmFilesToServer(Map<String, String> fileList, String vmFolderName, String datacenterName, String dataStoreName, com.vmware.vim25.mo.VirtualMachine tarMo, String hostvalue) {

		String serverFileName = "";

		for (Map.Entry<String, String> entry : fileList.entrySet()) {
			String fileNamekey = entry.getKey();
			String fileNameValue = entry.getValue();

			serverFileName = "";

			if (!fileNamekey.endsWith(".vmx") && !fileNamekey.endsWith(".nvram")) {
				continue;
			}

			serverFileName = vmFolderName;

			if (fileNamekey.endsWith(".vmx")) {
				serverFileName = serverFileName + ".vmx";
			} else {
				serverFileName = serverFileName + ".nvram";
			}

			if (!uploadFileToDatastore(serverFileName, vmFolderName, fileNameValue, datacenterName, dataStoreName, tarMo, hostvalue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uploads one local file into a datastore folder by HTTP PUT on the target connection. When
	 * that connection is vCenter and its API version is not below 6.7.3, it first tries a direct
	 * URL on hostvalue with datacenter "ha-datacenter". Only an exception there falls back; a
	 * non-2xx response returns false. The fallback builds the folder URL through GetVMFolderURL,
	 * or by hand from replicaServerName, and returns true for any 2xx response.
	 */
	private boolean uploadFileToDatastore(String serverFileName, String vmFolderName, String filePath, String datacenterName, String dataStoreName, com.vmware.vim25.mo.VirtualMachine tarMo,
			String hostvalue) {
		ArrayList<String> dsList = new ArrayList<String>();
		String hostVersion = SphereUtils.GetHostAPIVersion(tarconn);
		String hostName = tarconn.getAboutInfo().name;

		int result = StringUtil.compareVersion("6.7.3", hostVersion);

		vLogger.debug("hostVersion :: " + hostVersion);
		if (SphereUtils.isVcenter(tarconn) && result != StringUtil.FIRST_VERSION_IS_HIGHER)
		{
			vLogger.debug("Uploading Files using one time call");
			vLogger.debug("For Uploading VMX. Skipping nvram");
			try {
				String sdatacenterName = "ha-datacenter";
				String combiName = sdatacenterName + dataStoreName;
				Boolean doubleEncoding = SphereUtils.DoubleEncoding(SphereUtils.problematicChars, combiName);
				vLogger.debug("twoTimeEncoding :" + doubleEncoding);
				sdatacenterName = urlEncodeTheString(sdatacenterName, "UTF-8", doubleEncoding);
				// The datastore is always encoded twice here, and the datacenter only when the
				// names contain problematic characters.
				String sdataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", true);
				String svmFolderName = urlEncodeTheString(vmFolderName, "UTF-8", false);
				String sserverFileName = urlEncodeTheString(serverFileName, "UTF-8", false);
				vLogger.debug("serverDirectoryName :" + sserverFileName + ":: dataCenterName ::" + sdatacenterName + ":: dataStoreName ::" + sdataStoreName + "::VMFolderName::" + svmFolderName);

				String urlStr = "https://" + hostvalue + "/folder/" + svmFolderName + "/" + sserverFileName + "?dcPath=" + sdatacenterName + "&dsName=" + sdataStoreName;
				vLogger.debug("Configuration file URL : " + urlStr);

				vLogger.debug(" filePath :: " + filePath);

				// This connection uses a cookie obtained for this upload URL rather than the
				// session cookie.
				HttpURLConnection urlConnection = SphereUtils.getInputHTTPConnectionForUpload(SphereUtils.GetCGIFileDownloadCookieForUpload(tarconn, urlStr, vLogger), urlStr);

				// send the file's data (byte stream) to the server
				urlConnection.setFixedLengthStreamingMode(new File(filePath).length());

				// The file size was fixed as the request length above, so exactly that many bytes
				// are streamed.
				try (OutputStream outstr = urlConnection.getOutputStream(); FileInputStream fstr = new FileInputStream(new File(filePath))) {
					int length;
					int byteRead = 0;
					byte[] bytes = new byte[1024];
					while ((length = fstr.read(bytes)) > 0) {
						byteRead += length;
						outstr.write(bytes, 0, length);
					}
				}

				int responseCode = urlConnection.getResponseCode();

				urlConnection.disconnect();
				// Any status outside 200 to 299 is a failure.
				if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
					vLogger.debug("File uploading failed with response code : " + responseCode);
					return false;
				}
				return true;
			} catch (Exception e) {
				vLogger.debug("Uploading files : Exception - {}", e);
				vLogger.debug("File uploading failed");
				vLogger.debug("Uploading files using one time call is not worked. Fallbacking to folder server call");
			}
		}

		String serverUrlStr = null;

		if (this.replicaServerName == null) {
			replicaServerName = tarconn.getServerConnection().getUrl().toString();
			replicaServerName = replicaServerName.replace("/sdk", "");
		}

		String folderUrlStr = SphereUtils.GetVMFolderURL(tarconn.getServerConnection(), replicaServerName, datacenterName, dataStoreName, vmFolderName, vLogger);
		if (folderUrlStr != null) {
			int index = folderUrlStr.indexOf("?");
			if (index > -1) {
				String url = folderUrlStr.substring(0, index) + "/" + (SphereUtils.urlEncodeTheString(serverFileName, "UTF-8", false)) + folderUrlStr.substring(index);
				serverUrlStr = url;
			} else {
				vLogger.debug("Folder location browsed to upload VM configuration file :: " + serverUrlStr);
			}
		} else {
			vLogger.debug("Failed to get VM replication target folder : " + folderUrlStr);
		}

		// The URL is built by hand when no folder URL came back or it had no query; double
		// encoding applies to the datacenter and datastore only.
		if (serverUrlStr == null) {
			String combiName = datacenterName + dataStoreName;
			Boolean doubleEncoding = SphereUtils.DoubleEncoding(SphereUtils.problematicChars, combiName);
			vLogger.debug("twoTimeEncoding :" + doubleEncoding);
			serverFileName = urlEncodeTheString(serverFileName, "UTF-8", false);
			vmFolderName = urlEncodeTheString(vmFolderName, "UTF-8", false);
			datacenterName = urlEncodeTheString(datacenterName, "UTF-8", doubleEncoding);
			dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", doubleEncoding);
			vLogger.debug(":fileName: - {} , :folderName: - {} , :localFilePath: - {} , datacenterName - {}, dataStoreName - {}", serverFileName, vmFolderName, filePath, datacenterName, dataStoreName);

			serverUrlStr = this.replicaServerName + "/folder/" + vmFolderName + "/" + serverFileName + "?dcPath=" + datacenterName + "&dsName=" + dataStoreName;
			vLogger.debug("Folder Location constructed to Upload VM configuration file :: " + serverUrlStr);
		}

		try {
			HttpURLConnection vmFolderConn = getHTTPConnection(tarconn.getServerConnection(), serverUrlStr);

			// send file
			long filSize = new File(filePath).length();
			System.out.println("uploading file size " + filSize);

			// This replaces the placeholder length set in getHTTPConnection.
			vmFolderConn.setRequestProperty("Content-Length", Long.toString(filSize));
			vmFolderConn.setChunkedStreamingMode(4 * 1024);

			OutputStream out = vmFolderConn.getOutputStream();
			FileInputStream in = new FileInputStream(new File(filePath));
			int b = -1;
			// send the file's data (byte byteRead) to the server
			int byteRead = 0;
			byte[] bytes = new byte[100 * 1024];
			while ((b = in.read(bytes)) > 0) {
				byteRead += b;
				out.write(bytes, 0, b);
			}
			// Closing the output finishes the request body before the response code is read.
			in.close();
			out.close();
			int responseCode = vmFolderConn.getResponseCode();
			vmFolderConn.disconnect();
			return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;

		} catch (Exception e) {
			vLogger.debug("uploadFileToDatastore (2) : Exception - {}", e);
			return false;
		}
	}

	/**
	 * Registers a vmx at "[dataStoreName] vmFolderName/filePath", e.g. "[ds1] vm1/vm1.vmx", as a
	 * VM rather than a template, in the datacenter's VM folder and the given pool. On vCenter, a
	 * non-null hostname is looked up as a host; if that lookup fails, it is logged and the VM is
	 * registered without a host. Returns whether the task status is 1, and sets VM_REGISTER_FAILED
	 * otherwise.
	 */
	private boolean registerVM(Datacenter dc, ResourcePool targetResourcepool, Datastore targetStore, String dataStoreName, String vmFolderName, String vmNamez, String filePath, String vmcInfo,
			String hostname) throws InvalidProperty, RuntimeFault, RemoteException, InterruptedException {
		vLogger.debug("Registering The Virtual Machine");

		Folder vmFolder = dc.getVmFolder();

		filePath = "[" + dataStoreName + "] " + vmFolderName + "/" + filePath;
		vLogger.debug("Registering the vm with vmx - " + filePath);

		HostSystem host = null;
		try {
			vLogger.debug("HostName - " + hostname);
			if (hostname != null && SphereUtils.isVcenter(tarconn)) {
				vLogger.debug("Current connection is Vcenter");
				host = (HostSystem) SphereUtils.getEntityByName(tarconn, "HostSystem", hostname);
				vLogger.debug("Given host is VCenter : Goining to register VM in the host : " + host.getName());
			}
		} catch (Exception e) {
			vLogger.debug("Exception while getting hostname = ", e);
		}

		Task task = vmFolder.registerVM_Task(filePath, vmNamez, false, targetResourcepool, host);
		vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to register vm.");
		if (taskinfo.status == 1) {
			vLogger.debug("Vm Registered Succesfully");
			return true;
		} else {
			vLogger.debug("Registering Failed :: " + taskinfo.runTimeError);
			this.errorMsg = "Failed to register new VM machine";
			this.detailedErrorMsg = "Failed to register new VM machine";
			vLogger.debug("Failed to register new VM machine");
			this.errorCode = ErrorCodes.VM_REGISTER_FAILED;
			return false;
		}

	}

	/**
	 * Copies controller type, controller number and unit location onto each disk by position; the
	 * three lists need at least as many entries as there are disks, or get throws.
	 */
	private ArrayList<VmDiskListing> SetCustomDiskLevelSelection(ArrayList<VmDiskListing> diskSelectedForRestore, ArrayList<String> diskControllerTypeList, ArrayList<Integer> diskControllerNumberList,
			ArrayList<Integer> diskControllerLocList) {
		int i = 0;
		for (VmDiskListing vmdisk : diskSelectedForRestore) {
			vLogger.debug("diskControllerTypeList :" + diskControllerTypeList.get(i) + ":: diskControllerNumberList ::" + diskControllerNumberList.get(i) + ":: diskControllerLocList ::"
					+ diskControllerLocList.get(i));
			vmdisk.diskController = diskControllerTypeList.get(i);
			vmdisk.controllerNum = diskControllerNumberList.get(i).intValue();
			vmdisk.controllerLoc = diskControllerLocList.get(i).intValue();
			i++;
		}
		return diskSelectedForRestore;
	}

	/**
	 * Rebuilds the controller key lists, disk counts, availability flags and existingDisks from
	 * the VM's current devices. A disk is counted under a controller type only if its controller
	 * appeared earlier in the device array. A file-backed disk contributes the part after the
	 * first '/' of its parent file, e.g. "[ds1] vm1/vm1.vmdk" gives "vm1.vmdk". CD-ROMs count as
	 * IDE devices, and the method always returns true.
	 */
	private boolean GetControllorDetails(VirtualMachine vm) {
		scsiKeyArr = new ArrayList<Integer>();
		ideKeyArr = new ArrayList<Integer>();
		sataKeyArr = new ArrayList<Integer>();

		existingDisks = new ArrayList<String>();
		scsiDisk = ideDisk = sataDisk = 0;
		scsiCtrlrAvail = sataCtrlrAvail = false;

		for (VirtualDevice vd : vm.getConfig().getHardware().device) {
			if (vd instanceof VirtualSCSIController) {
				scsiKeyArr.add(vd.key);
				scsiCtrlrAvail = true;
			} else if (vd instanceof VirtualIDEController) {
				ideKeyArr.add(vd.key);
			} else if (vd instanceof VirtualSATAController) {
				sataKeyArr.add(vd.key);
				sataCtrlrAvail = true;
			} else if (vd instanceof VirtualDisk) {
				VirtualDeviceBackingInfo backing = ((VirtualDisk) vd).getBacking();
				if (backing instanceof VirtualDeviceFileBackingInfo) {
					VirtualDeviceFileBackingInfo fileBacking = SphereUtils.getParentDeviceFile((VirtualDeviceFileBackingInfo) backing);
					String fileName = fileBacking.getFileName();
					fileName = fileName.substring(fileName.indexOf("/") + 1);
					existingDisks.add(fileName);
				}
				if (scsiKeyArr.contains(vd.controllerKey)) {
					scsiDisk++;
				} else if (ideKeyArr.contains(vd.controllerKey)) {
					ideDisk++;
				} else if (sataKeyArr.contains(vd.controllerKey)) {
					sataDisk++;
				}
			} else if (vd instanceof VirtualCdrom) {
				ideDisk++;
			}
		}
		return true;
	}

	/**
	 * Appends one DiskMapper per disk, with the modified key and name starting equal to the
	 * originals; dmapper is created first if it is null.
	 */
	private void fillMappingDetails(ArrayList<VmDiskListing> diskListing_new) {
		if (dmapper == null) {
			dmapper = new ArrayList<DiskMapper>();
		}
		for (VmDiskListing disk : diskListing_new) {
			DiskMapper diskMapper = new DiskMapper();

			diskMapper.diskKey = diskMapper.modifiedDiskKey = disk.deviceKey;
			diskMapper.diskName = diskMapper.modifiedDiskName = disk.vmDiskName;
			diskMapper.VDiskKey = disk.VDiskKey;
			System.out.println(" VDiskKey :: " + disk.VDiskKey);
			System.out.println(" diskName :: " + disk.vmDiskName);
			dmapper.add(diskMapper);
		}
	}

	/**
	 * URL-encodes a string once, or twice when flag is true: "a b" becomes "a+b", and encoded
	 * twice "a%2Bb"; "%" becomes "%25" and then "%2525". An unsupported encoding is logged, and
	 * the string is returned as far as it got.
	 */
	public String urlEncodeTheString(String inputStr, String encoding, Boolean flag) {

		try {
			if (flag) {
				inputStr = URLEncoder.encode(inputStr, encoding);
				inputStr = URLEncoder.encode(inputStr, encoding);
			} else {
				inputStr = URLEncoder.encode(inputStr, encoding);
			}
		} catch (UnsupportedEncodingException e) {
			vLogger.debug("urlEncodeTheString : Encode Fails for string - {}", inputStr);
			vLogger.debug("urlEncodeTheString : Exception - {}", e);
			e.printStackTrace();
		}
		return inputStr;
	}

	/**
	 * Prepares, without connecting, a PUT that carries the session cookie, a binary content type
	 * and Expect: 100-continue. The Content-Length of 1024 is a placeholder that
	 * uploadFileToDatastore overwrites with the file size.
	 */
	private static HttpURLConnection getHTTPConnection(ServerConnection serverConnection, String serverUrl) throws Exception {
		String cookie = serverConnection.getVimService().getWsc().getCookie();
		HttpURLConnection vmFolderConn = null;
		vmFolderConn = (HttpURLConnection) new URL(serverUrl).openConnection();
		vmFolderConn.setDoOutput(true);
		vmFolderConn.setRequestProperty("Cookie", cookie);
		vmFolderConn.setRequestProperty("Content-Type", "application/octet-stream");
		vmFolderConn.setRequestProperty("Expect", "100-continue");
		vmFolderConn.setRequestProperty("Content-Length", "1024");
		vmFolderConn.setRequestMethod("PUT");
		return vmFolderConn;

	}

	/**
	 * Builds an add spec that also creates the disk file "[datastore] vmFolderName/vmDiskName"
	 * with the listed capacity, at the listed unit number on controllerKey. The key -1 is a
	 * temporary negative key for a new device. Disk mode is the listing's deviceType, or
	 * "persistent" when that is null, and eager scrub is set only for thick disks.
	 */
	private static VirtualDeviceConfigSpec createDiskSpec(VmDiskListing vmDiskListing, Integer controllerKey, String datastore, String vmFolderName) {
		VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
		diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
		diskSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
		VirtualDisk disk = new VirtualDisk();
		disk.setCapacityInKB(vmDiskListing.CapacityInKB);
		disk.setUnitNumber(vmDiskListing.controllerLoc);
		disk.setKey(-1);
		disk.setControllerKey(controllerKey);

		VirtualDiskFlatVer2BackingInfo diskFileBacking = new VirtualDiskFlatVer2BackingInfo();
		String fileName = "[" + datastore + "] " + vmFolderName + "/" + vmDiskListing.vmDiskName;
		diskFileBacking.setFileName(fileName);
		if (!(vmDiskListing.deviceType == null) && !(vmDiskListing.deviceType == "")) {

			diskFileBacking.setDiskMode(vmDiskListing.deviceType);

		} else {
			diskFileBacking.setDiskMode("persistent");
		}
		diskFileBacking.setThinProvisioned(vmDiskListing.isThinProvisioned);

		if (vmDiskListing.isThinProvisioned == false) {
			diskFileBacking.setEagerlyScrub(vmDiskListing.isEagerlyScrub);
		}
		disk.setBacking(diskFileBacking);

		diskSpec.setDevice(disk);
		return diskSpec;
	}

	/**
	 * Detaches every disk of the VM and adds a newly created disk for each selected disk whose
	 * device key matches a current one. Names are cleaned of special characters and made unique,
	 * and dmapper takes the new names. The controller key comes from the type and number, and a
	 * SCSI or SATA controller is added when needed. All removals go in one reconfigure; each
	 * addition runs as its own reconfigure, and the first failure stops with
	 * VM_REMOVE_AND_READD_VM_FAILED2.
	 */
	private boolean removeAndReAddVMDisks(VirtualMachine malikVM, ArrayList<String> dataStoreNameSelectList, String vmFolderName, ArrayList<VmDiskListing> diskSelectedForRestore,
			ArrayList<String> diskControllerTypeList, ArrayList<Integer> diskControllerNumberList, ArrayList<Integer> diskControllerLocList) {
		int diskNo = 0;
		List<VirtualDeviceConfigSpec> deviceSpecList = new ArrayList<VirtualDeviceConfigSpec>();// to remove Disks
		List<VirtualDeviceConfigSpec> deviceSpecList1 = new ArrayList<VirtualDeviceConfigSpec>();// to Add Disks
		ArrayList<String> changeNames = new ArrayList<String>();

		for (VirtualDevice vd : malikVM.getConfig().getHardware().device) {
			if (vd instanceof VirtualDisk) {
				VirtualDisk disk = (VirtualDisk) vd;
				// Delete existing disks
				VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
				// No file operation is set, so the disk is detached from the VM without deleting
				// its file.
				deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
				deviceSpec.setDevice(disk);
				deviceSpecList.add(deviceSpec);

				Iterator<VmDiskListing> itr = diskSelectedForRestore.iterator();
				while (itr.hasNext()) {
					VmDiskListing selectedDisk = itr.next();
					if (selectedDisk.deviceKey == disk.key) {

						String diskName = SphereUtils.RemoveSpecilCharectersInVMDiskName(selectedDisk.vmDiskName);

						// generate unique name if name conflicts with other disk file
						while (changeNames.contains(selectedDisk.vmDiskName)) {
							// On a clash, "resDisk" is appended to the part before the first dot:
							// "data.vmdk" becomes "dataresDisk.vmdk".
							String tmpDisk = selectedDisk.vmDiskName;
							String[] tmp = tmpDisk.split("\\.");
							String diskNameTmp = tmp[0] + "resDisk." + tmp[1];
							diskNameTmp = SphereUtils.RemoveSpecilCharectersInVMDiskName(diskNameTmp);
							selectedDisk.vmDiskName = diskNameTmp;
							diskName = diskNameTmp;

						}

						for (DiskMapper tmp : dmapper) {
							if (tmp.diskKey == selectedDisk.deviceKey) {
								tmp.diskName = selectedDisk.vmDiskName;
								tmp.modifiedDiskName = diskName;
								break;
							}
						}

						changeNames.add(diskName);
						String controllerKey = "";
						// explicitly we need to handle the case for scsi and SATA controller
						vLogger.debug("scsiCtrlrAvail :" + scsiCtrlrAvail + ":: sataCtrlrAvail ::" + sataCtrlrAvail + ":: Disk Controller ::" + selectedDisk.diskController
								+ ":: Disk Controller Number ::" + selectedDisk.controllerNum);
						// The key is built as text: "100"+n for SCSI, "20"+n for IDE, "1500"+n for
						// SATA, so n = 1 gives 1001, 201 and 15001.
						if (selectedDisk.diskController.contains("scsi")) {
							controllerKey = "100" + selectedDisk.controllerNum;
							// A controller is added when none exists yet or a number above 1 is
							// requested.
							if (!scsiCtrlrAvail || selectedDisk.controllerNum > 1) {
								try {
									AddScsiController(malikVM);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								scsiCtrlrAvail = true;
							}
						} else if (selectedDisk.diskController.contains("ide")) {
							controllerKey = "20" + selectedDisk.controllerNum;
						} else if (selectedDisk.diskController.contains("sata")) {
							controllerKey = "1500" + selectedDisk.controllerNum;
							if (!sataCtrlrAvail || selectedDisk.controllerNum > 1) {
								try {
									// If SATA can't be added, the disk goes on a SCSI controller
									// instead.
									if (!AddSataController(malikVM)) {
										vLogger.debug("Failed to add Sata controller, so adding SCSI controller instead");
										if (!scsiCtrlrAvail || selectedDisk.controllerNum > 1) {
											AddScsiController(malikVM);
											scsiCtrlrAvail = true;
										}
										controllerKey = "100" + selectedDisk.controllerNum;
									} else {
										sataCtrlrAvail = true;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						int ctrlKey = Integer.parseInt(controllerKey);
						// Every disk goes to the first datastore of the list.
						selectedDisk.dataStoreName = dataStoreNameSelectList.get(0);
						vLogger.debug("Disk Controller Location :" + selectedDisk.controllerLoc + ":: Disk Controller Key ::" + ctrlKey);

						deviceSpecList1.add(createDiskSpec(selectedDisk, ctrlKey, dataStoreNameSelectList.get(0), vmFolderName));
						diskNo++;
						break;
					}
				}
			}
		}

		VirtualMachineConfigSpec configSpecToRemoveDisks = null;
		VirtualMachineConfigSpec configSpecToAddNewVMDisk = new VirtualMachineConfigSpec();

		try {

			// Process of removing the disks
			configSpecToRemoveDisks = new VirtualMachineConfigSpec();
			configSpecToRemoveDisks.setDeviceChange(deviceSpecList.toArray(new VirtualDeviceConfigSpec[deviceSpecList.size()]));
			Task task = malikVM.reconfigVM_Task(configSpecToRemoveDisks);

			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to remove disks.");
			if (taskinfo.status == 1) {
				vLogger.debug("Disk(s) removed.");
				Iterator<VirtualDeviceConfigSpec> itr = deviceSpecList1.iterator();
				while (itr.hasNext()) {
					VirtualDeviceConfigSpec vd = itr.next();
					configSpecToAddNewVMDisk.setDeviceChange(new VirtualDeviceConfigSpec[] { vd });
					Task task1 = malikVM.reconfigVM_Task(configSpecToAddNewVMDisk);
					vTaskinfo taskinfo1 = sphereutil.GetTaskStatus(task1, "Unable to add disks.");
					if (taskinfo1.status == 1) {
						vLogger.debug("Disk(s) added.");
					} else {
						System.out.println(taskinfo1.runTimeError);
						this.errorMsg = "Error while adding disk";
						this.detailedErrorMsg = "Error while adding disk";
						vLogger.debug("Error while adding disk - Task Failed");
						this.errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;

						return false;
					}
				}

			} else {
				System.out.println(taskinfo.runTimeError);
				this.errorMsg = "Error while removing disk";
				this.detailedErrorMsg = "Error while removing disk";
				vLogger.debug("Error while removing disk - Task Failed");
				this.errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;

				return false;
			}

		} catch (RemoteException e) {
			vLogger.debug("removeAndReAddVMDisks : Exception - {}", e);
			return false;
		}
		return true;
	}

	/**
	 * Adds an LSI Logic SCSI controller without bus sharing on the VM's PCI controller, at the
	 * lowest free bus number: with buses 0 and 1 in use it takes bus 2. Without a PCI controller
	 * it writes a message into restore_xml, which must exist, and returns false; a RemoteException
	 * is printed and also gives false. The new controller's key is not added to scsiKeyArr.
	 */
	protected boolean AddScsiController(VirtualMachine vm) throws InterruptedException {
		VirtualMachineConfigInfo vmci = vm.getConfig();

		// Find PCI bus
		VirtualPCIController pci = null;
		VirtualDevice[] devices = vmci.getHardware().getDevice();
		Set<Integer> scsiCtrls = new HashSet<Integer>();
		for (VirtualDevice device : devices) {
			if (device instanceof VirtualPCIController) {
				pci = (VirtualPCIController) device;
			} else if (device instanceof VirtualSCSIController) {
				VirtualSCSIController ctrl = (VirtualSCSIController) device;
				scsiCtrls.add(ctrl.getBusNumber());
			}
		}

		if (pci == null) {

			this.restore_xml.vException.message = "No PCI controller found";

			this.restore_xml.vException.message = "No PCI controller found for Adding SCSI controller";
			return false;
		}

		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
		scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

		VirtualLsiLogicController scsiCtrl = new VirtualLsiLogicController();
		scsiCtrl.setKey(-1);
		scsiCtrl.setControllerKey(pci.getKey());
		scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);
		/**
		 * Find the lowest unused bus number.
		 */
		for (int i = 0;; i++) {
			if (!scsiCtrls.contains(i)) {
				scsiCtrl.setBusNumber(i);
				break;
			}
		}

		scsiSpec.setDevice(scsiCtrl);
		spec.setDeviceChange(new VirtualDeviceConfigSpec[] { scsiSpec });
		Task task;
		try {
			task = vm.reconfigVM_Task(spec);

			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to add devices");
			if (taskinfo.status == 1) {
				vLogger.debug("Device(s) added.");
				return true;
			} else {
				vLogger.debug(taskinfo.runTimeError);
				this.errorMsg = "Error while Scsi controller";
				this.detailedErrorMsg = "Error while Scsi controller";
				vLogger.debug("Error while adding SCSI controller  - Task Failed");
				this.errorCode = ErrorCodes.ERROR_ADDING_SCSI_CONTROLLER;

				return false;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Adds an AHCI SATA controller on the PCI controller at the lowest free SATA bus, only for
	 * hardware version 10 or later. On success it re-reads the devices and appends every SATA
	 * controller key to sataKeyArr, which GetControllorDetails must have created; keys already
	 * present are appended again.
	 */
	protected boolean AddSataController(VirtualMachine vm) throws InterruptedException {

		String vmversion = vm.getConfig().version;
		// The version is read from its last two characters: "vmx-13" gives 13, and "vmx-9" gives
		// "-9", that is -9, so it is rejected.
		int vmHWVerison = Integer.parseInt(vmversion.substring(vmversion.length() - 2));

		if (vmHWVerison < 10) {

			vLogger.debug("virtualmachine hardware version lower than 10 is not compatible");

			return false;
		}

		VirtualMachineConfigInfo vmci = vm.getConfig();

		// Find PCI bus
		VirtualPCIController pci = null;
		VirtualDevice[] devices = vmci.getHardware().getDevice();
		Set<Integer> ataCtrls = new HashSet<Integer>();
		for (VirtualDevice device : devices) {
			if (device instanceof VirtualPCIController) {
				pci = (VirtualPCIController) device;
			} else if (device instanceof VirtualSATAController) {
				VirtualSATAController ctrl = (VirtualSATAController) device;
				ataCtrls.add(ctrl.getBusNumber());
			}
		}

		if (pci == null) {

			vLogger.debug("No PCI controller found for adding SATA controller");
			return false;
		}

		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
		scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

		VirtualAHCIController ahciCtrl = new VirtualAHCIController();
		ahciCtrl.setKey(-1);
		ahciCtrl.setControllerKey(pci.getKey());
		/**
		 * Find the lowest unused bus number.
		 */
		for (int i = 0;; i++) {
			if (!ataCtrls.contains(i)) {
				ahciCtrl.setBusNumber(i);
				break;
			}
		}

		scsiSpec.setDevice(ahciCtrl);
		spec.setDeviceChange(new VirtualDeviceConfigSpec[] { scsiSpec });
		Task task;
		try {
			task = vm.reconfigVM_Task(spec);
			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to add SATAController");
			if (taskinfo.status == 1) {
				vLogger.debug("SATAController added.");
			} else {
				vLogger.debug("Error while adding sata controller  - Task Failed");
				return false;
			}

		} catch (RemoteException e) {
			vLogger.debug("Controller adding failed {} -", e);
			return false;
		}

		VirtualDevice[] vd_list = vm.getConfig().getHardware().getDevice();
		for (VirtualDevice vd : vd_list) {
			if (vd instanceof VirtualSATAController) {
				sataKeyArr.add(vd.key);
				sataCtrlrAvail = true;
			}
		}

		return true;
	}

	/**
	 * Splits "[ds1] vm1/vm1.vmx" into {"ds1", "vm1", "vm1.vmx"}; "[ds1] vm1.vmx" gives {"ds1",
	 * null, "vm1.vmx"}, and "[ds1] a/b/c.vmx" keeps the nested folder "a/b". The path must begin
	 * with '[' and contain ']'.
	 */
	private static String[] parseDatastoreAndFolderAndFilename(final String dsPath) {
		int indexOfRightBracket = dsPath.indexOf(']');
		int indexOfSlash = dsPath.lastIndexOf('/');
		String[] tokens = new String[3];
		tokens[0] = dsPath.substring(1, indexOfRightBracket);
		if (indexOfSlash == -1) { // no folder: [datastore name] file
			tokens[1] = null;
			tokens[2] = dsPath.substring(indexOfRightBracket + 2);
		} else {
			tokens[1] = dsPath.substring(indexOfRightBracket + 2, indexOfSlash);
			// handle case of trailing "/"
			tokens[1] = SphereUtils.removeTailingSlash(tokens[1]);
			tokens[2] = dsPath.substring(indexOfSlash + 1);
		}
		return tokens;
	}

	/**
	 * Filters disk listings. REMOVE expects VmDiskListing items and deletes from actualArray, in
	 * place, every disk whose vmDiskUUID appears among them. KEEP expects Integer device keys and
	 * returns a new list holding, for each key in order, the first disk with that key, so keys
	 * [2001, 2000] give the disks in that order and unknown keys add nothing. NONE returns null.
	 */
	private <E> ArrayList<VmDiskListing> RemoveDisksUnSelectedForRestore(ArrayList<E> inputDelimiterArrayList, ArrayList<VmDiskListing> actualArray, filterList processType) {
		System.out.println(" Case :: " + processType.toString());
		switch (processType) {
		case REMOVE:
			ListIterator<VmDiskListing> itrLi2 = (ListIterator<VmDiskListing>) actualArray.listIterator();
			while (itrLi2.hasNext()) {
				VmDiskListing outData = (VmDiskListing) itrLi2.next();
				ListIterator<VmDiskListing> itrLi3 = (ListIterator<VmDiskListing>) inputDelimiterArrayList.listIterator();
				while (itrLi3.hasNext()) {
					VmDiskListing inData = (VmDiskListing) itrLi3.next();

					if (inData.vmDiskUUID.equals(outData.vmDiskUUID)) {
						itrLi2.remove();
						break;
					}
				}
			}
			return actualArray;
		case KEEP:
			ArrayList<VmDiskListing> al_diskKey = new ArrayList<VmDiskListing>();
			ListIterator<E> removal = inputDelimiterArrayList.listIterator();
			while (removal.hasNext()) {
				int diskKey = (Integer) removal.next();
				ListIterator<VmDiskListing> diskHash = (ListIterator<VmDiskListing>) actualArray.listIterator();
				while (diskHash.hasNext()) {
					VmDiskListing tmp = (VmDiskListing) diskHash.next();
					System.out.println(" Itrr ::" + diskKey + " : : " + tmp.deviceKey);
					if (diskKey == tmp.deviceKey) {
						al_diskKey.add(tmp);
						break;
					}
				}
			}
			return al_diskKey;
		}
		return null;
	}

	/**
	 * Finds the resource pool for a datastore and records the target version. On a direct host
	 * connection it takes the pool whose managed object id is "ha-root-pool". On vCenter it picks
	 * the host named hostName, falling back to a name search in the datacenter; without a name it
	 * takes the first host mounting a datastore named dataStoreName. No host sets
	 * HOST_NOT_FOUND_IN_DATASTORE and returns null. A clustered host gives the cluster's
	 * "Resources" pool, and a standalone one its compute resource's pool.
	 */
	private ResourcePool findTargetResourcepool(Datacenter dc, Datastore datastore, String dataStoreName, String hostName) throws InvalidProperty, RuntimeFault, RemoteException {

		ResourcePool targetResourcepool = null;
		ManagedEntity[] managedEntity = null;

		if (!SphereUtils.isVcenter(tarconn)) {
			managedEntity = new InventoryNavigator(dc).searchManagedEntities("ResourcePool");

			for (ManagedEntity host : managedEntity) {
				if (host.getMOR().getVal().equals("ha-root-pool")) {
					targetResourcepool = (ResourcePool) host;
					break;
				}
			}
			targetHostVersion = tarconn.getAboutInfo().getVersion().trim();
			return targetResourcepool;

		} else {
			managedEntity = null;
			HostSystem matchingHost = null;

			if (hostName == null) {
				managedEntity = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
				for (ManagedEntity host : managedEntity) {
					HostSystem hostSystem = (HostSystem) host;
					vLogger.debug("Matching host : " + hostSystem.getName());
					Datastore[] allDatastore = hostSystem.getDatastores();
					for (Datastore entity : allDatastore) {
						if (entity.getName().equals(dataStoreName)) {
							matchingHost = hostSystem;
							break;
						}
					}
					if (matchingHost != null) {
						break;
					}

				}

			} else {
				matchingHost = (HostSystem) SphereUtils.getEntityByName(tarconn, "HostSystem", hostName);
				if (matchingHost == null) {
					vLogger.debug("Host is not found : " + hostName);

					managedEntity = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
					for (ManagedEntity host : managedEntity) {
						HostSystem hostSystem = (HostSystem) host;
						if (hostSystem.getName().equals(hostName)) {
							matchingHost = hostSystem;
							vLogger.debug("Matching host : " + hostSystem.getName());
							break;
						}
					}
				}

			}

			if (matchingHost == null) {
				this.detailedErrorMsg = this.errorMsg = "No matching host found for Datastore : " + dataStoreName;
				vLogger.debug("No matching host found for Datastore : " + dataStoreName);
				this.errorCode = ErrorCodes.HOST_NOT_FOUND_IN_DATASTORE;
				return null;
			}

			targetHostVersion = matchingHost.getConfig().getProduct().getVersion().trim();

			if (matchingHost.getParent().getMOR().type.equals("ClusterComputeResource")) {
				String computerResource = matchingHost.getParent().getMOR().val;
				managedEntity = new InventoryNavigator(dc).searchManagedEntities("ResourcePool");
				// The loop does not stop on a match, so the last pool named "Resources" under this
				// cluster is kept.
				for (ManagedEntity me : managedEntity) {
					if (me.getName().equals("Resources")) {
						if (me.getParent().getMOR().val.equals(computerResource)) {
							targetResourcepool = (ResourcePool) me;
						}
					}
				}
			} else if (matchingHost.getParent().getMOR().type.equals("ComputeResource")) {
				ComputeResource cr = (ComputeResource) matchingHost.getParent();
				targetResourcepool = cr.getResourcePool();
			}

		}
		// A parent of any other type leaves the pool null without setting an error.
		return targetResourcepool;
	}

	/**
	 * Starts destroying the VM, then deletes its folder without waiting for the destroy task; any
	 * exception is only logged.
	 */
	private void cleaningOrphanedVm(VirtualMachine vm, Datacenter dc, Datastore datastore, String targetVmFolderName) {
		try {
			vm.destroy_Task();
			deleteDatastoreFolder(dc, datastore, targetVmFolderName);
		} catch (Exception e) {
			vLogger.debug("removing vm failed", e);
		}
	}

	/**
	 * Checks one instant-boot VM, found by UUID on srcconn, against the target. With
	 * vmCheckPowerState true it reports the VM's power state and whether masterVMName already
	 * exists on the target; otherwise it reports whether the VM's hardware version fits the
	 * target's maximum. A suspended VM returns at once with that error. On vCenter only hosts
	 * named targetHostIP that are not disconnected are examined, and each such host appends the
	 * same entry objects again. Any exception is recorded as VM_MODULAR_ERROR.
	 */
	public _VmsHardwareInfoList CheckingQvmCompatiblity(ServiceInstance srcconn, ServiceInstance tarconn, String instantBootVmUuid, boolean vmCheckPowerState, String targetHostIP,
			String masterVMName) {

		vmConfigList = new _VmsHardwareInfoList();

		vmConfigList.VmsHardwareInfo = new ArrayList<_VmsHardwareInfo>();

		_VmsHardwareInfo vmsHardwareInfo = new _VmsHardwareInfo();
		vmsHardwareInfo.VirtualMachine = new ArrayList<_VirtualMachine>();

		VirtualMachine sourceVM = (VirtualMachine) SphereUtils.getVmByUUID(srcconn, instantBootVmUuid);
		_VirtualMachine virtualMachine = new _VirtualMachine();
		virtualMachine.uuid = instantBootVmUuid;
		virtualMachine.isCompatible = false;

		try {

			// Checking ESXIHost is alive or not (host connected or not) ...Because if host
			// connection is not there then
			// unable to read config files from server

			if (srcconn == null || tarconn == null) {
				String tmpErrorMsg = "EsxiHost Not Connected";
				vLogger.debug(tmpErrorMsg);
				vmConfigList.setException(tmpErrorMsg, "", ErrorCodes.VMWARE_SERVER_COMMUNICATION_ERROR);
				return vmConfigList;
			}

			if (!SphereUtils.isVcenter(tarconn)) {
				vmConfigList.isvcenter = false;
				vmsHardwareInfo.HostName = tarconn.getAboutInfo().name;

				if (sourceVM != null) {
					virtualMachine.vmName = sourceVM.getName();
					if (vmCheckPowerState) {
						virtualMachine.powerState = sourceVM.getSummary().runtime.powerState.toString();
						vLogger.debug("VM machine state of InstantBoot vm : " + virtualMachine.powerState);
						if (virtualMachine.powerState.equals("suspended")) {
							vLogger.debug("VM machine is in suspended state" + sourceVM.getName());
							virtualMachine.setException(ErrorCodes.INSTANTBOOT_VM_IN_SUSPENDED_STATE.getErrorMsg(), ErrorCodes.INSTANTBOOT_VM_IN_SUSPENDED_STATE);
							vmsHardwareInfo.VirtualMachine.add(virtualMachine);
							vmConfigList.VmsHardwareInfo.add(vmsHardwareInfo);
							return vmConfigList;
						}

						// A direct host connection searches the whole target for masterVMName; the
						// vCenter branch below searches only the chosen host.
						VirtualMachine targetVM = (VirtualMachine) SphereUtils.getVmByName(tarconn, masterVMName);
						if (targetVM != null) {
							virtualMachine.isVMPresent = true;
							vLogger.debug("VMName already present in the Target host");
							virtualMachine.setException(ErrorCodes.INSTANTBOOT_LIVE_MIGRATION_VMNAME_ALREADY_PRESENT.getErrorMsg(),
									ErrorCodes.INSTANTBOOT_LIVE_MIGRATION_VMNAME_ALREADY_PRESENT);
						} else {
							vLogger.debug("VMName not present in the Target host");
							virtualMachine.isVMPresent = false;
						}
					} else {
						// The hardware version comes from the last two characters of the config
						// version, so "vmx-14" against a maximum of 13 is incompatible.
						Integer maxhwVerison = Integer.parseInt(SphereUtils.getMaxSupportedVmHwVersion(tarconn.getAboutInfo().apiVersion));
						vLogger.debug("MaxSupportHwVersion : " + maxhwVerison);
						String version = sourceVM.getConfig().version;
						vLogger.debug("SourcevmHwVersion : " + version);

						if (version != null) {
							Integer vmHwVersion = Integer.valueOf(Integer.parseInt(version.substring(version.length() - 2)));
							if (vmHwVersion > maxhwVerison) {
								vLogger.debug("ESXIHost not compatible");
								virtualMachine.setException(ErrorCodes.INSTANTBOOT_VM_NOT_COMPATIBLE_WITH_TARGET_ESXI_SERVER.getErrorMsg(),
										ErrorCodes.INSTANTBOOT_VM_NOT_COMPATIBLE_WITH_TARGET_ESXI_SERVER);
							} else {
								vLogger.debug("ESXIHost compatible");
								virtualMachine.isCompatible = true;
							}
						}
					}
				} else {
					virtualMachine.setException(ErrorCodes.INSTANTBOOT_VM_NOT_FOUND.getErrorMsg(), ErrorCodes.INSTANTBOOT_VM_NOT_FOUND);
				}
				vmsHardwareInfo.VirtualMachine.add(virtualMachine);
				vmConfigList.VmsHardwareInfo.add(vmsHardwareInfo);
			} else {
				vmConfigList.isvcenter = true;
				// Data center extraction
				HostSystem targetEsxiHost = null;

				ArrayList<ManagedEntity> dataCenterList = SphereUtils.getEntityList(tarconn, "Datacenter");
				for (ManagedEntity managedEntity : dataCenterList) {
					Datacenter dataCenter = (Datacenter) managedEntity;

					ArrayList<ManagedEntity> hostList = SphereUtils.getEntityList(tarconn, dataCenter, "HostSystem");
					for (ManagedEntity managedHostEntity : hostList) {
						HostSystem hostSystem = (HostSystem) managedHostEntity;
						if (targetHostIP.equals(hostSystem.getName())) {
							if (hostSystem.getRuntime().connectionState == HostSystemConnectionState.disconnected) {
								vLogger.debug("Host was disconnected from vcenter" + hostSystem.getName());
								continue;
							}
							// Taking Host for configuration
							targetEsxiHost = hostSystem;
							vmsHardwareInfo.HostName = targetEsxiHost.getName();

							if (sourceVM != null) {
								virtualMachine.vmName = sourceVM.getName();
								if (vmCheckPowerState) {
									virtualMachine.powerState = sourceVM.getSummary().runtime.powerState.toString();
									vLogger.debug("VM machine state of InstantBoot vm : " + virtualMachine.powerState);
									if (virtualMachine.powerState.equals("suspended")) {
										vLogger.debug("VM machine is in suspended state" + sourceVM.getName());
										virtualMachine.setException(ErrorCodes.INSTANTBOOT_VM_IN_SUSPENDED_STATE.getErrorMsg(),
												ErrorCodes.INSTANTBOOT_VM_IN_SUSPENDED_STATE);
										vmsHardwareInfo.VirtualMachine.add(virtualMachine);
										vmConfigList.VmsHardwareInfo.add(vmsHardwareInfo);
										return vmConfigList;
									}

									InventoryNavigator inventoryNavigator = new InventoryNavigator(targetEsxiHost);
									ManagedEntity[] managedEntities = inventoryNavigator.searchManagedEntities("VirtualMachine");

									for (int i = 0; i < managedEntities.length; i++) {

										VirtualMachine vm = (VirtualMachine) managedEntities[i];
										if (vm.getName().equals(masterVMName)) {
											virtualMachine.isVMPresent = true;
											vLogger.debug("VMName already present in the Target host");
											virtualMachine.setException(ErrorCodes.INSTANTBOOT_LIVE_MIGRATION_VMNAME_ALREADY_PRESENT.getErrorMsg(),
													ErrorCodes.INSTANTBOOT_LIVE_MIGRATION_VMNAME_ALREADY_PRESENT);
										}
									}
								} else {
									Integer maxhwVerison = Integer.parseInt(SphereUtils.getMaxSupportedVmHwVersion(targetEsxiHost.getConfig().getProduct().apiVersion));
									vLogger.debug("MaxSupportHwVersion : " + maxhwVerison);
									String version = sourceVM.getConfig().version;
									vLogger.debug("SourceVMHwVersion ::" + version);
									if (version != null) {
										Integer vmHwVersion = Integer.valueOf(Integer.parseInt(version.substring(version.length() - 2)));

										if (vmHwVersion > maxhwVerison) {
											vLogger.debug("SEL_ESXIHost not compatible");
											virtualMachine.setException(ErrorCodes.INSTANTBOOT_VM_NOT_COMPATIBLE_WITH_TARGET_ESXI_SERVER.getErrorMsg(),
													ErrorCodes.INSTANTBOOT_VM_NOT_COMPATIBLE_WITH_TARGET_ESXI_SERVER);
										} else {
											vLogger.debug("SEL_ESXIHost compatible");
											virtualMachine.isCompatible = true;
										}
									}

								}
							} else {
								virtualMachine.setException(ErrorCodes.INSTANTBOOT_VM_NOT_FOUND.getErrorMsg(), ErrorCodes.INSTANTBOOT_VM_NOT_FOUND);
							}
							vmsHardwareInfo.VirtualMachine.add(virtualMachine);
							vmConfigList.VmsHardwareInfo.add(vmsHardwareInfo);
						}
					}
				}
			}

		} catch (Exception e) {
			String tmpErrorMsg = "Exception Occured :" + e.toString();
			vLogger.debug(tmpErrorMsg, e);
			vmConfigList.setException(tmpErrorMsg, "", ErrorCodes.VM_MODULAR_ERROR);
		}
		return vmConfigList;
	}

}
