package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.FolderFileInfo;
import com.vmware.vim25.FolderFileQuery;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.ResourceInUse;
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
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All per-restore state (result object, error fields, controller counters, disk mapping) lives in
 * instance fields that each entry method overwrites, so calls on one instance have to run one
 * after another.
 */
public class Restore {
	/**
	 * Session used for every inventory lookup and FileManager call, and as the source of the
	 * cookie sent with HTTP uploads.
	 */
	private ServiceInstance connection = null;
	/**
	 * Base server URL, set at the start of restoreVmFiles and instantRecoveryofVMonESXI;
	 * uploadFileToDatastore builds its fallback upload URL from it.
	 */
	private String serverName = null;
	private Logger vLogger = null;

	/**
	 * Last failure text set by whichever helper failed; entry methods pass it, together with
	 * detailedErrorMsg and errorCode, to restore_xml.setException.
	 */
	private String errorMsg;
	private String detailedErrorMsg;

	/**
	 * Result object, replaced at the start of each entry method and serialized by
	 * XmlUtils.ObjToXML on every exit.
	 */
	private _restore restore_xml = null;

	/**
	 * Starts as the version reported by the connection; findTargetResourcepool overwrites it with
	 * the chosen host's version, and the vmx hardware version is derived from whatever value it
	 * holds at that moment.
	 */
	private String targetHostVersion = "";
	/**
	 * One entry per restored disk with original key and name plus modified key and name; renamed
	 * by the disk-adding methods and given the new device keys once the disks exist.
	 */
	private ArrayList<DiskMapper> dmapper = null;

	/**
	 * OS type handed to VmxBuilder when restoreVmFiles builds the vmx for the location-based path.
	 */
	private String bmrRawOsType;
	/**
	 * Disk list read by the location-based path of restoreVmFiles and by both addVmDisks methods;
	 * set through setBmrDiskInfo.
	 */
	private ArrayList<VmDiskListing> bmrDiskInfo_xml = null;
	
	/**
	 * Selects the element type TokenizeDelimiterSeperatedString returns; NONE behaves like STRING.
	 */
	private enum returnType {
		INTEGER, STRING, NONE
	}
	
	/**
	 * Mode for RemoveDisksUnSelectedForRestore: KEEP selects disks by device key, REMOVE drops
	 * disks by UUID, NONE returns null.
	 */
	private enum filterList {
		KEEP, REMOVE, NONE 
	}

	/**
	 * Device keys of the VM's SCSI, IDE and SATA controllers, filled by GetControllorDetails and
	 * appended to when controllers are added; they are dereferenced without null checks, so
	 * GetControllorDetails has to run first.
	 */
	private ArrayList<Integer> scsiKeyArr = null;
	private ArrayList<Integer> ideKeyArr = null;
	private ArrayList<Integer> sataKeyArr = null;
	/**
	 * Disk file names already used in the target folder, so new disks can be renamed instead of
	 * colliding.
	 */
	private ArrayList<String> existingDisks = null; /* Existing disks in the TargetVm Folder */
	/**
	 * Number of disks per controller type; addVmDisks uses them to pick the controller index (15
	 * disks per SCSI key, 29 per SATA key) and the IDE limit of four, with CD-ROMs counted as IDE.
	 */
	private int scsiDisk = 0;
	private int ideDisk = 0;
	private int sataDisk = 0;
	/**
	 * True once the VM has at least one SCSI controller; read before a disk is placed to decide
	 * whether a controller has to be added.
	 */
	private boolean scsiCtrlrAvail = false;

	/**
	 * Stays VM_NO_ERROR unless a step sets a specific code; some failures change only the message
	 * fields.
	 */
	private ErrorCodes errorCode = ErrorCodes.VM_NO_ERROR;
	private boolean sataCtrlrAvail = false;
	

	/**
	 * Task helper; throughout the class a GetTaskStatus status of 1 is treated as success and
	 * anything else as failure, with runTimeError logged.
	 */
	SphereUtils sphereutil = new SphereUtils();

	/**
	 * Public constant; inside this class the SCSI key prefix is written as the literal "100", and
	 * removeAndReAddVMDisks declares a local of the same name that hides it.
	 */
	public static final int controllerKey = 100;

	/**
	 * Reads the server version once at construction, so the connection has to be live;
	 * findTargetResourcepool may later replace it with the target host's version.
	 */
	public Restore(ServiceInstance connection, Logger vLogger) {
		this.connection = connection;
		this.vLogger = vLogger;
		targetHostVersion = connection.getAboutInfo().version;
	}

	/*=============================================================================
	 * METHOD NAME	 :	restoreVMFiles
	 * INPUT		 : 	Only file related inputs  
	 * OUTPUT		 :  String :xml - Status and some more data
	 * =============================================================================*/
	public String restoreVmFiles(String vmName, String backupDirectory, String unzipDir, int incrNum,
			String DataCenterName, String DatastoreName, String diskProvisionTypes, String juniquelogId,
			boolean location, String diskIndexes, String hardwareVersion, String momorySize, String numSockets, String coreSockets, String networkName,
			int vmExistProcessType, String diskControllerTypes, String diskControllerNumbers, String diskControllerLoc, String hostName) throws InterruptedException {
		// Entry point for building a new VM from a backup's vmx and disk-info files. List-valued
		// parameters (datastores, disk indexes, provisioning types, controller types, numbers and
		// slots) arrive as single strings joined by "@!@". The return value is always the
		// serialized restore_xml: on failure it carries the error fields left by
		// createVmFromVmconfigInfo, on success the VM, snapshot and disk-mapping details that
		// method filled in.
		vLogger.debug("========================================================================================================");
		restore_xml = new _restore();
		vLogger.debug("jvSphere Restore - Entry");
		vLogger.debug("juniquelogId - " + juniquelogId);
		vLogger.debug("vmName - {} , directory - {} , incrNum - {} , datacenterName - {} , dataStoreName - {} , logId - {}",
								new String[] { vmName, backupDirectory, String.valueOf(incrNum), DataCenterName,
												DatastoreName, juniquelogId });

		// The URL of the SDK endpoint loses its "/sdk" suffix, leaving the base that the fallback
		// upload URL appends "/folder/..." to.
		serverName = connection.getServerConnection().getUrl().toString();
 		serverName = serverName.replace("/sdk", "");

		// A trailing separator lets file names be appended directly, e.g. backupDirectory +
		// "config_full.zip".
		if (!backupDirectory.endsWith(File.separator)) {
			backupDirectory += File.separator;
		}
		if (!createVmFromVmconfigInfo(vmName, backupDirectory, unzipDir, incrNum, DataCenterName, DatastoreName, diskProvisionTypes, 
							juniquelogId, location, diskIndexes, hardwareVersion, momorySize, numSockets, coreSockets, networkName,
							vmExistProcessType, diskControllerTypes, diskControllerNumbers, diskControllerLoc, hostName)) {
			// Only the failure path copies the error fields into the result; a successful run
			// leaves the exception part of restore_xml untouched.
			restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
		}
		// Extracted backup files are removed after both success and failure.
		cleanupFiles(backupDirectory);
		vLogger.debug("juniquelogId - " + juniquelogId);
		vLogger.debug("jvSphere Restore - Exit");
		vLogger.debug("========================================================================================================");
		return XmlUtils.ObjToXML(restore_xml);
	}

	private <E> ArrayList<E> TokenizeDelimiterSeperatedString(String str, returnType typeList) {
		switch (typeList) { 
		case STRING:
			ArrayList<String> Strlist1 = new ArrayList<String> ();
			Strlist1.addAll(Arrays.asList(str.split("@!@")));
			return (ArrayList<E>)Strlist1;		
		case INTEGER:
			ArrayList<Integer> ilist1 = new ArrayList<Integer> ();
			List<String> Strlist =  Arrays.asList(str.split("@!@"));
			for (String s1 : Strlist) {
				ilist1.add(Integer.parseInt(s1));
			}
			return (ArrayList<E>)ilist1; 
		default:
			ArrayList<String> list1 = new ArrayList<String> ();
			list1.addAll(Arrays.asList(str.split("@!@")));
			return (ArrayList<E>)list1;	 
		}
	}

	/**
	 * Drives the whole restore of a new VM and returns false with the error fields set on failure.
	 * Order: parse list arguments, then per distinct datastore validate it, resolve VM-name
	 * clashes and create the folder; then load and rewrite the vmx, find a resource pool, load the
	 * disk list and check space, upload vmx and nvram, register the VM, recreate the disks,
	 * snapshot, and map the new disk keys. Most failures after the folder exists delete it again,
	 * and failures after registration also destroy the VM.
	 */
	private boolean createVmFromVmconfigInfo(String vmName, String backupDirectory, String unzipDir, int incrNum,
			String DataCenterName, String DatastoreName, String diskProvisionTypes, String juniquelogId, boolean location, String diskIndexes,
				String hardwareVersion, String momorySize, String numSockets, String coreSockets, String networkName, int vmExistProcessType,
					String diskControllerTypes, String diskControllerNumbers, String diskControllerLoc, String hostName) throws InterruptedException {

		// Strip characters that are not allowed in VM names
		vmName = SphereUtils.RemoveSpecilCharectersInVMName(vmName);
		ArrayList<Integer> diskKeyList = null;
		ArrayList<Integer> diskControllerNumberList = null;
		ArrayList<Integer> diskControllerLocList =  null;
		ArrayList<String> diskControllerTypeList = null;
		ArrayList<String> DatastoreNames = null;
		// An empty or blank index string leaves diskKeyList null, which later means every disk in
		// the backup's disk info is restored rather than a KEEP-filtered subset.
		if (diskIndexes.trim().length() > 0 && diskIndexes.compareTo("") != 0) {
			diskKeyList = TokenizeDelimiterSeperatedString(diskIndexes, returnType.INTEGER);
		}
		if (DatastoreName.trim().length() > 0) {
			DatastoreNames = TokenizeDelimiterSeperatedString(DatastoreName, returnType.STRING);
		}
		if (diskControllerTypes.trim().length() > 0) {
			diskControllerTypeList = TokenizeDelimiterSeperatedString(diskControllerTypes, returnType.STRING);
		}
		if (diskControllerNumbers.trim().length() > 0) {
			diskControllerNumberList = TokenizeDelimiterSeperatedString(diskControllerNumbers, returnType.INTEGER);
		}
		if (diskControllerLoc.trim().length() > 0) {
			diskControllerLocList = TokenizeDelimiterSeperatedString(diskControllerLoc, returnType.INTEGER);
		}
		// Needs a non-blank DatastoreName. Duplicates are removed through a HashSet, so the loop
		// visits each datastore once but in hash order. After the loop, DatastoreName, dataStore,
		// restoreDataCenter and vmFolderName hold the last datastore's values, and those are used
		// for upload, registration and cleanup; the original DatastoreNames list, with its order
		// and duplicates, is what places each disk in removeAndReAddVMDisks.
		ArrayList<String> dataStorenames = new ArrayList<String>(DatastoreNames);
		HashSet<String> dataStoreHashSet = new HashSet<String>();
		dataStoreHashSet.addAll(dataStorenames);
		dataStorenames.clear();
		dataStorenames.addAll(dataStoreHashSet);
		Datastore dataStore = null;
		Datacenter restoreDataCenter = null;
		String vmFolderName = "";
		
		_IsVmExists vms = new _IsVmExists();
		// Per datastore: resolve it by name, record its block size, find its datacenter, resolve a
		// name clash with an existing VM, and create the restore folder; any failure returns false
		// with the error fields set.
		for (int i = 0; i < dataStorenames.size(); i++) {
			DatastoreName = dataStorenames.get(i);
			dataStore = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", DatastoreName);
			if (dataStore == null) {
				detailedErrorMsg = errorMsg = "Datastore : " + DatastoreName + " not found";
				vLogger.debug("Datastore : " + DatastoreName + " not found");
				errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
				return false;
			}
			//Datastore blocksize
			DatastoreInfo dataStoreInfo =  dataStore.getInfo();
			// Only VMFS datastores report a block size; for others datastoreBlocksize keeps its
			// previous value.
			if(dataStoreInfo instanceof VmfsDatastoreInfo) {
				HostVmfsVolume hostVmfsVolume = ((VmfsDatastoreInfo)dataStoreInfo).getVmfs();
				restore_xml.datastoreBlocksize = String.valueOf(hostVmfsVolume.blockSizeMb);
			}
			
			restoreDataCenter = validateDatacenterAndDatastore(DataCenterName, DatastoreName, dataStore);
			if (restoreDataCenter == null) {
				return false;
			}
			
			// targetVmName starts as the sanitized name on every pass; checkVmAlreadyExists may
			// replace it with a suffixed name such as "web_1".
			vms.targetVmName = vmName;
			try {
				// The name-clash check is scoped to the first host in the datacenter that mounts
				// this datastore, or to the whole datacenter when no such host is found.
				HostSystem hostsystem = getSelEsxiHostName(restoreDataCenter, dataStore);
				if( hostsystem != null){
					vLogger.debug("Going to check the VM availability in the target host ::");
					VirtualMachine vms2 = (VirtualMachine) new InventoryNavigator(hostsystem).searchManagedEntity("VirtualMachine", vmName );
					if(vms2 != null){
						vLogger.debug("Found the VM with the name ");
						String instanceUuids = convertUuidToVmxFormat(vms2.getConfig().instanceUuid);
						vLogger.debug("Found the VM with the UUID :"+instanceUuids);
						vms = checkVmAlreadyExists(vms, vmExistProcessType, hostsystem, vms2, restoreDataCenter, dataStore, backupDirectory);
						if (!vms.result) {
							return false;
						}
					}
				}
				else{
				 	vLogger.debug("P2 Going to check the VM availability in the target host ::");
					VirtualMachine vms2 = (VirtualMachine) new InventoryNavigator(restoreDataCenter).searchManagedEntity("VirtualMachine", vmName );
					if(vms2 != null){
						vLogger.debug("P2 Found the VM with the name ");
						String instanceUuids = convertUuidToVmxFormat(vms2.getConfig().instanceUuid);
						vLogger.debug("P2 Found the VM with the UUID :"+instanceUuids);
						vms = checkVmAlreadyExists(vms, vmExistProcessType, hostsystem, vms2, restoreDataCenter, dataStore, backupDirectory);
						if (!vms.result) {
							return false;
						}
					}					
				}
			} catch (RemoteException invalidProperty) {
				vLogger.debug("createVmFromVmconfigInfo : Exception - {}", invalidProperty);
			} catch (Exception e) {
				vLogger.debug("createVmFromVmconfigInfo : Exception - {}", e);
			}
			vLogger.debug("createFolderForVmRestore :"+vmName);
			// The folder name can differ from targetVmName: createFolderForVmRestore appends
			// suffixes until the name is unused and strips disallowed characters. The vmx and
			// nvram are later uploaded under this folder name.
			vmFolderName = createFolderForVmRestore(vms.targetVmName, restoreDataCenter, dataStore, dataStorenames.get(i));
			vLogger.debug("Done created FolderForVmRestore :"+vmName);
			if (vmFolderName == null) {
				return false;
			}
			vLogger.debug("Original VmFolderName - {} , Modified VmFolderName - {}", vms.targetVmName, vmFolderName);
		}

		// Get the config file name
		String confFileName = null;
		Map<String, String> zipFiles = null;
		// location false reads the config archive for incremental number incrNum, unzipped into
		// unzipDir; location true skips the archive and finds the vmx directly in backupDirectory
		// further down.
		if (!location) {
			// Archive name by backup number, e.g. incrNum 0 gives "config_full.zip" and incrNum 3
			// gives "config_incr3.zip".
			if (incrNum == 0) {
				confFileName = "config_full.zip";
			} else {
				confFileName = "config_incr" + incrNum + ".zip";
			}
			// Only logged; the unzip below runs regardless and reports its own error.
			if (!FileUtils.isFilePresent(backupDirectory)) {
				vLogger.debug("No config file available in location : " + backupDirectory + confFileName);
			}
			try {
				zipFiles = FileUtils.unzipFiles(backupDirectory + confFileName, unzipDir, false);
			} catch (Exception e) {
				// An exception message mentioning "not enough space" gets a space-specific message
				// naming backupDirectory; any other exception's message is passed through.
				if (e.getMessage().contains("not enough space")) {
					detailedErrorMsg  = errorMsg = "Unable to process backup information : Error : Not enough space in the following location :"
							+ backupDirectory;
				} else {
					detailedErrorMsg = errorMsg = "Uncompress zip file failed :: "
							+ e.getMessage();
				}
				vLogger.debug("Uncompress zip file failed", e);
				errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
				return false;
			}
			// A null map from unzipFiles is also a failure; the datastore folder created above is
			// removed before returning.
			if (zipFiles == null) {
				errorMsg = "Uncompress zip file failed";
				detailedErrorMsg = "Uncompress zip file failed";
				vLogger.debug("Uncompress zip file failed");
				errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
				deleteDatastoreFolder(restoreDataCenter, dataStore, vmFolderName);
				return false;
			}
		}
		// Locate the vmx file among the unzipped files
		String vmxFilePath = null;
		String newVmxFName = null;
		if (zipFiles != null) {
			// The first unzipped entry whose name ends in ".vmx" is used: its key is the archive
			// entry name and its value the extracted local path.
			for (Map.Entry<String, String> file : zipFiles.entrySet()) {
				if (file.getKey().endsWith(".vmx")) {
					newVmxFName = file.getKey();
					vmxFilePath = file.getValue();
					break;
				}
			}
		}

		/* For Quick VM Recovery */
		if (location == true) {
			vLogger.debug("backupDirectory :" + backupDirectory);
			String temp = backupDirectory + "/";
			String newqvrvmx = "";
			try {
				// Every ".vmx" file in backupDirectory is listed and the last one listed wins. If
				// none is found, newVmxFName and vmxFilePath become empty strings rather than
				// null.
				String[] newFiles = FileUtils.filterFilesInFolder_Extension(temp, ".vmx");
				System.out.println("files size :: " + newFiles.length);
				for (String string1 : newFiles) {
					System.out.println(" file going to be read :" + string1);
					newqvrvmx = temp + string1;
				}
			} catch (Exception e) {
				vLogger.debug("Error while fetching QVR Conf files");
			}
			newVmxFName = newqvrvmx;
			vmxFilePath = newqvrvmx;
		}

		if (vmxFilePath == null) {
			errorMsg = "Vmx file not found in backup zip";
			detailedErrorMsg = "Vmx file not found in backup zip";
			vLogger.debug("Vmx file not found in backup zip");
			errorCode = ErrorCodes.VMX_MISSING_IN_BKP;
			deleteDatastoreFolder(restoreDataCenter, dataStore, vmFolderName);
			return false;
		}

		// The vmx is read as key/value pairs whose values keep their double quotes.
		// virtualHW.version, vc.uuid, ethernet0.networkName and displayName are dereferenced
		// below, so the vmx has to contain them.
		Map<String, String> targetVmInfo = FileUtils.readPropFileAsMap(vmxFilePath);
		// At this point targetHostVersion still holds the version read in the constructor;
		// findTargetResourcepool updates it only later in this method.
		String modifiedGuestVersion = SphereUtils.getTargetVmHwVersionAccordingToHost(targetHostVersion, targetVmInfo.get("virtualHW.version"));
		System.out.println("Src H/W Version :: Target Host Version :: Target H/W Version" + targetVmInfo.get("virtualHW.version").trim() +"::" + targetHostVersion +"::"+ modifiedGuestVersion);

		String vcUuid = targetVmInfo.get("vc.uuid");
		String hw_version = targetVmInfo.get("virtualHW.version");
		 
		String Ram = targetVmInfo.get("memSize");
		String networkNamez = targetVmInfo.get("ethernet0.networkName");
		String numVcpu = targetVmInfo.get("numvcpus");
		String coresPerSocket = targetVmInfo.get("cpuid.coresPerSocket");
		vLogger.debug("/t/tDESTINATION VM H/W VERSION :: "+hw_version);
		vLogger.debug("/t/tDESTINATION VM RAM :: "+Ram);
		vLogger.debug("/t/tDESTINATION VM NO OF CPU SOCKETS :: "+numVcpu);
		vLogger.debug("/t/tDESTINATION VM CORES PER SOCKET :: "+coresPerSocket);
		vLogger.debug("/t/tDESTINATION VM NETWORK :: "+networkNamez);


		// vmx values are quoted, e.g. "\"LAN1\"" becomes LAN1, so quotes are stripped before the
		// UUID lookup and before the network name is reused.
		String vmUuid = vcUuid.replace("\"", "");
		/* Strip the double quotes from the network name */
		String networkInfo = networkNamez.replace("\"", "");
		// With vmExistProcessType 1 the network from the backup's vmx replaces the networkName
		// argument; other values keep the argument.
		if(vmExistProcessType == 1){
			networkName = networkInfo;
		}
		// If no VM already uses the source UUID, the new VM keeps it in the vmx form read from the
		// file; otherwise random UUIDs are drawn until one is unused, and that one is converted by
		// convertUuidToVmxFormat.
		VirtualMachine vm2 = (VirtualMachine) SphereUtils.getVmByUUID(connection, vmUuid);
		// Modify disk info in source VM and create the new VMX file
		Map<String, String> replaceMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		String ovfdisplayname = targetVmInfo.get("displayName");
		System.out.println("Src Display NAME of VM ::"+ovfdisplayname.trim());
		System.out.println("Target Display NAME of VM ::"+ vms.targetVmName+" :: targetVmFolderName ::"+ vmFolderName);
		String instanceUuid = null;
		if (vm2 == null) {
			instanceUuid = vmUuid;
			vLogger.debug("Creating TargetVM with Source UUID details : " + vmUuid);
		 } else {
		 	  // Ends only once getVmByUUID returns null for a fresh random UUID.
		 	  while (true) {
		 		 String newUuid = UUID.randomUUID().toString();
		 		 vm2 = (VirtualMachine) SphereUtils.getVmByUUID(connection, newUuid);
		 		 if (vm2 == null ) {
		 			 instanceUuid = newUuid;
		 			 break;
		 		 }
		 	 }
		 	instanceUuid = convertUuidToVmxFormat(instanceUuid);
		 	vLogger.debug("Generated instanceUuid : " +instanceUuid);
		 }
		// location true: VmxBuilder writes a new vmx and returns {status, path-or-message};
		// "Failed" in the first slot aborts with the second slot as the message. The path is added
		// to zipFiles under the target VM name, and uploadVmFilesToServer renames any ".vmx" entry
		// to the folder name.
		if(location == true)
		{
			String[] vmx_return = new VmxBuilder(vLogger).buildVmFile(targetHostVersion, modifiedGuestVersion,vmFolderName,bmrRawOsType, instanceUuid, backupDirectory);
			if (vmx_return[0].equals("Failed")) {
				errorMsg = vmx_return[1];
				detailedErrorMsg = errorMsg;
				return false;
			} else {
				if (zipFiles == null) {
					zipFiles = new HashMap<String, String>();
				}
				zipFiles.put(vms.targetVmName + ".vmx", vmx_return[1]);
			}
		}
		else
		{
			// replaceMap keys are case-insensitive and every value is wrapped in double quotes to
			// match vmx syntax. uuid.bios gets the instanceUuid string reversed character by
			// character, e.g. "12 34-56" becomes "65-43 21".
			replaceMap.put("vc.uuid", "\"" + instanceUuid + "\"");
			// virtual machine hardware version
			if(hardwareVersion.length() > 0){
				replaceMap.put("virtualHW.version", "\"" + hardwareVersion + "\"");
			}
			// reverese the uuid
			replaceMap.put("uuid.bios", "\"" + new StringBuffer(instanceUuid).reverse() + "\"");
			// update the vm name
			replaceMap.put("displayName", "\"" + vms.targetVmName + "\"");
			
			// Only the first network adapter's network name is rewritten.
			replaceMap.put("ethernet0.networkName", "\""+networkName+"\"");
			// An empty memory argument keeps the backup's memSize; "0" is replaced by 1024 MB
			// before being written.
			if(momorySize.length() > 0){
				/* If 0 MB RAM size is given, assigning default 1024 MB */
				if(momorySize.compareTo("0") == 0){
					momorySize="1024";
					vLogger.debug(" RAM SIZE Modified :: "+momorySize);
				}
				// Memory Size
				replaceMap.put("memSize", "\"" + momorySize + "\"");
			}
			Integer cpusockets = 0;
			// Both socket and core counts have to be given. numvcpus is their product, e.g.
			// numSockets "2" and coreSockets "4" write numvcpus "8" and cpuid.coresPerSocket "4".
			// A product of 0 keeps the backup's values, and non-numeric input throws
			// NumberFormatException out of this method.
			if(numSockets.length() > 0 && coreSockets.length() > 0){
				// number of virtual CPUs.(number of CPU sockets)
				cpusockets =  Integer.parseInt(numSockets) * Integer.parseInt(coreSockets);
				if(cpusockets != 0){
					replaceMap.put("numvcpus", "\"" + cpusockets.toString()+ "\"");
					replaceMap.put("cpuid.coresPerSocket", "\"" + coreSockets + "\"");
				}
			}
			// The above variables are custom changing variable while creation
			// of new VM from the source VM.
			ArrayList<String> removeXtraProp = new ArrayList<String>();
			// uuid.location and encryption.keySafe are dropped, then the vmx at vmxFilePath is
			// rewritten in place with replaceMap applied before it is uploaded.
			removeXtraProp.add("uuid.location");
			removeXtraProp.add("encryption.keySafe");
	
			// Remove Multi-extended attribute and add the new vmx file
			FileUtils.modifyRemoveValuesAndSavePropFile(vmxFilePath, replaceMap, removeXtraProp);
		}
		
		// Find the resource pool to register the VM in
		ResourcePool resPool = null;
		// hostName is passed as null, so on vCenter the pool comes from the first datacenter host
		// mounting DatastoreName. A RemoteException leaves resPool null, which the check below
		// reports.
		try {
			resPool = findTargetResourcepool(restoreDataCenter, dataStore, DatastoreName, null);
		} catch (RemoteException invalidProperty) {
			vLogger.debug("createVmFromVmconfigInfo:findTargetResporcepool : Exception - {}", invalidProperty);
		}
		if (resPool == null) {
			errorMsg = "Target Resource Pool matching not found";
			detailedErrorMsg = "Target Resource Pool matching not found";
			vLogger.debug("Target Resource Pool matching error in createVmFromVmconfigInfo");
			errorCode = ErrorCodes.VM_TARGET_RESOURCE_POOL_NOT_FOUND;
			deleteDatastoreFolder(restoreDataCenter, dataStore, vmFolderName);
			return false;
		}
		vLogger.debug("Target Resourcepool Name : " + resPool.getName());
		// parse vmdk information
		ArrayList<VmDiskListing> listofVMdisks = null;

		String juniqueLocationDir = null;
		// The disk-info file follows the archive naming, e.g. "Disks_incr3.info". A copy goes into
		// backupDirectory/QVM/; mkdir and copy failures are only logged and do not stop the
		// restore.
		if (!location) {
			if (incrNum == 0) {
				juniqueLocationDir = "Disks_full.info";
			} else {
				juniqueLocationDir = "Disks_incr" + incrNum + ".info";
			}
			/* Copy Disk info to QVM folder */
			String newVmFolPath = backupDirectory + "QVM/";
			File refDir = new File(newVmFolPath);
			refDir.mkdir();
			try {
				if (FileUtils.copyFile(backupDirectory + juniqueLocationDir, newVmFolPath + juniqueLocationDir)) {
					vLogger.debug("copying disk info to QVM folder is success");
				} else {
					vLogger.debug("copying disk info to QVM folder is  failed");
				}
			} catch (IOException e) {
				vLogger.debug("Error while copying diskinfo file :: ", e.toString());
				e.printStackTrace();
			}
			
			// The disk info is read from its extracted path in zipFiles and parsed into
			// VmDiskListing objects; dmapper is reset to an empty list for this restore.
			String vmdiskinfoxml = FileUtils.readFileAsString(zipFiles.get(juniqueLocationDir));
			Map<String, Class> tagNameSpace = new HashMap<String, Class>();
			tagNameSpace.put("VmDisk", VmDiskListing.class);
			ArrayList<VmDiskListing> vmDisks = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(vmdiskinfoxml, tagNameSpace);
			dmapper = new ArrayList<DiskMapper>();
			if (location) {
				listofVMdisks = this.bmrDiskInfo_xml;
			}
			else {
				// With selected indexes, only disks whose deviceKey matches are kept, in the order
				// of the index list; otherwise all backed-up disks are restored.
				if(diskKeyList != null){
					listofVMdisks = RemoveDisksUnSelectedForRestore(diskKeyList,vmDisks,filterList.KEEP);
				}else{
					listofVMdisks = vmDisks;
				}
			}
			// Provisioning codes are applied by position before the space check, so disks turned
			// thin drop out of the required space.
			AssignDiskProvisioning(listofVMdisks, diskProvisionTypes);
			// Space is checked only on the last datastore visited above; on failure its folder is
			// removed.
			if (!isSpaceAvailableInDs(dataStore, listofVMdisks)) {
				deleteDatastoreFolder(restoreDataCenter, dataStore, vmFolderName);
				return false;
			}
		} else { /* Quick Virtual machine Recovery */
			// Quick recovery takes its disk list from setBmrDiskInfo instead of the archive; paths
			// in this branch are joined with an explicit "/".
			if (incrNum == 0) {
				juniqueLocationDir = "Disks_full.info";
			} else {
				juniqueLocationDir = "Disks_incr" + incrNum + ".info";
			}
			
			/* Copy Disk info to QVM folder */
			String newVmFolPath = backupDirectory +"/" +"QVM/";
			File refDir = new File(newVmFolPath);
			refDir.mkdir();
			try {
				if (FileUtils.copyFile(backupDirectory + "/" + juniqueLocationDir, newVmFolPath + juniqueLocationDir)) {
					vLogger.debug("copying disk info to QVM folder is success");
				} else {
					vLogger.debug("copying disk info to QVM folder is  failed");
				}
			} catch (IOException e) {
				vLogger.debug("Error while copying diskinfo file :: ", e.toString());
				e.printStackTrace();
			}

			listofVMdisks = this.bmrDiskInfo_xml;
			AssignDiskProvisioning(listofVMdisks, diskProvisionTypes);
			if (!isSpaceAvailableInDs(dataStore, this.bmrDiskInfo_xml)) {
				deleteDatastoreFolder(restoreDataCenter, dataStore, vmFolderName);
				return false;
			}
		}
		// Resolve the datacenter path used for the upload
		String restoreDcname = restoreDataCenter.getName(); 
		// On vCenter the dcPath for the upload URL is the datacenter's folder path when
		// ConstructFolderPathForDC returns one; on a host, or when it returns null, the plain
		// datacenter name is used.
		if (SphereUtils.isVcenter(connection)) {
			String restoreDcValue = SphereUtils.ConstructFolderPathForDC(connection, restoreDataCenter);
			if (restoreDcValue != null) {
				restoreDcname = restoreDcValue;
			}
		}
		// Only the .vmx and .nvram entries are uploaded; disks are created later through
		// reconfiguration, not copied.
		if (!uploadVmFilesToServer(zipFiles, vmFolderName, restoreDcname, DatastoreName)) {
			errorMsg = "Uploading config files to server failed";
			detailedErrorMsg = "Uploading config files to server failed";
			vLogger.debug("Uploading config files to server failed");
			errorCode = ErrorCodes.VM_UPLOADING_CONFIG_FILE_FAILED;
			deleteDatastoreFolder(restoreDataCenter, dataStore, vmFolderName);
			return false;
		}
		// Registering vm
		VirtualMachine rVmMachine = null;
		try {
			String vmxFile= "";
			// The vmx is registered under the folder name, matching the file name
			// uploadVmFilesToServer gave it; a name not ending in ".vmx" leaves vmxFile empty.
			if(newVmxFName.endsWith(".vmx")){
				vmxFile = vmFolderName + ".vmx";
			}
			if (!registerVM(restoreDataCenter, resPool, dataStore, DatastoreName, vmFolderName, vms.targetVmName, vmxFile, vmxFilePath, hostName)) {
				vLogger.debug("Vm Register failed, so exiting...");
				errorCode = ErrorCodes.VM_REGISTER_FAILED;
				deleteDatastoreFolder(restoreDataCenter, dataStore, vmFolderName);
				return false;
			}
			// The registered VM is found again by its display name within the datacenter.
			rVmMachine = (VirtualMachine) new InventoryNavigator(restoreDataCenter).searchManagedEntity("VirtualMachine",
					vms.targetVmName);
			if (rVmMachine == null) {
				errorMsg = "Restored VM handle not found";
				detailedErrorMsg = "Restored VM handle not found";
				vLogger.debug("Restored VM handle not found");
				errorCode = ErrorCodes.VM_HANDLE_NOT_FOUND;
				return false;
			}

			// this code is to attach disk to the ctrl types, numbers and
			// locations
			if (diskControllerNumberList != null) {
				// Custom controller placement overwrites each disk's controller type, number and
				// slot by position in the three lists.
				listofVMdisks = SetCustomDiskLevelSelection(listofVMdisks, diskControllerTypeList,
						diskControllerNumberList, diskControllerLocList);
			}
			//Fill the DiskMapper Detail
			fillMappingDetails(listofVMdisks);
			GetControllorDetails(rVmMachine);
			/* Rename the Disk info file to Unzipped folder */
			FileUtils.writeStringAsFile(instanceUuid,
					SphereUtils.ContructPathForVmdFile(backupDirectory, instanceUuid, vLogger));
		} catch (NoPermission e) {
			detailedErrorMsg = errorMsg = "Creating VM failed : " + e.getMessage();
			vLogger.debug(errorMsg);
			errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
			return false;
		} catch (Exception ioe) {
			vLogger.debug("createVmFromVmconfigInfo (2) : Exception - {}", ioe);
			return false;
		}
		// VM identity is recorded before the disks change, so the result carries it even when a
		// later step fails.
		restore_xml.vmName = rVmMachine.getName();
		restore_xml.vmMor = rVmMachine.getMOR().val;
		restore_xml.vmuuid = rVmMachine.getConfig().instanceUuid;
		// Normal restore replaces every disk registered from the vmx with a newly created one per
		// listing entry; on failure the VM is destroyed and its folder removed. Quick recovery
		// only adds the disks from bmrDiskInfo_xml.
		if (!location) {
			if (!removeAndReAddVMDisks(rVmMachine, DatastoreNames, vmFolderName, listofVMdisks, 
									diskControllerTypeList, diskControllerNumberList, diskControllerLocList)){
				errorMsg = "Unable to add new virtual disk in the target VM";
				detailedErrorMsg = "Unable to add new virtual disk in the target VM";
				vLogger.debug("Unable to add new virtual disk in the target VM");
				errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED;
				cleaningOrphanedVm(rVmMachine, restoreDataCenter, dataStore, vmFolderName);
				return false;
			}
		} else {
			if(!addVmDisks(rVmMachine, DatastoreName, vmFolderName, true)) {
				errorMsg = "Adding VM Disks failed";
				detailedErrorMsg = "Adding VM Disks failed";
				vLogger.debug("Adding VM Disks failed");
				errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
				return false;
			}
		}
		vLogger.debug("Creating snapshot for disks writes");
		// The snapshot is taken after the disks are in place; a SnapshotManager message, when
		// present, becomes the error text, and on failure the VM and folder are removed.
		String snapShotName = "sg-QVM-snap";
 		SnapshotManager snapshotmgr = new SnapshotManager(rVmMachine, vLogger);
 		VirtualMachineSnapshot snapMor = snapshotmgr.createSnapshot(snapShotName);
 		restore_xml.snapShotName = snapShotName;
		if(snapMor == null)
		{
			if(snapshotmgr.getErrorMessage().isEmpty()){
				errorMsg = "Snapshot(sg-snap) Creation failed";
				detailedErrorMsg = "Snapshot(sg-snap) Creation failed";
				vLogger.debug("sg-snap - Snapshot Creation failed");
				errorCode = ErrorCodes.SNAP_CREATE_FAILED;
			}else{
				detailedErrorMsg = errorMsg = snapshotmgr.getErrorMessage();
				errorCode = ErrorCodes.SNAP_CREATE_FAILED;
			}
			cleaningOrphanedVm(rVmMachine, restoreDataCenter, dataStore, vmFolderName);
			return false;
		}
		restore_xml.snapMor = snapMor.getMOR().val;
		//List Disks
		vLogger.debug("Listing Disks");
		// Device keys change when disks are recreated, so each mapper whose modifiedDiskName
		// matches a current disk name (ignoring case) gets that disk's new key; mappers without a
		// match keep the key copied from the backup.
		ArrayList<VmDiskListing> vmdisks = SphereUtils.getHarddiskListing(rVmMachine.getConfig().hardware.device, connection.getServerConnection(), false);
		System.out.println(" diskListing size "+vmdisks.size());
		for(VmDiskListing disks: vmdisks){			
			if(dmapper == null)
			{
				System.out.println(" dmapper is NULL");
			}else
			{
				System.out.println(" dmapper size "+dmapper.size());
				for(DiskMapper dMapper : dmapper){
					if(dMapper.modifiedDiskName.equalsIgnoreCase(disks.vmDiskName))
					{
						dMapper.modifiedDiskKey = disks.deviceKey;
					}
				}
			}
		}	
		restore_xml.mapper = dmapper;
		restore_xml.diskInfo = vmdisks;
		return true;
	}

	//Fill the DiskMapper details
	private void fillMappingDetails(
			ArrayList<VmDiskListing> listofVMdisks) {
		// Appends one mapper per disk with original and modified key and name set equal; later
		// steps overwrite the modified fields after renaming or recreating. A null list does
		// nothing, and an existing dmapper is extended, not replaced.
		if( listofVMdisks != null)
		{
			System.out.println("diskList XML Size :: "+listofVMdisks.size());
			if(dmapper == null)
			{
				dmapper = new ArrayList<DiskMapper>();
			}
			for(VmDiskListing vmdisks : listofVMdisks)
			{
				DiskMapper diskMaper = new DiskMapper();
				System.out.println(" DiskKEy ::" + vmdisks.deviceKey);
				System.out.println(" DiskNam :: " +vmdisks.vmDiskName);
				diskMaper.diskKey = diskMaper.modifiedDiskKey = vmdisks.deviceKey;
				diskMaper.diskName = diskMaper.modifiedDiskName = vmdisks.vmDiskName;
				//Add to the list
				dmapper.add(diskMaper);
			}
		}
	}
	
	/**
	 * Filters vmDisks by the entries of diskKeyList1, whose element type depends on the mode.
	 * REMOVE treats them as VmDiskListing and deletes from vmDisks itself each disk whose
	 * vmDiskUUID equals one of theirs, returning the same list. KEEP treats them as Integer device
	 * keys and returns a new list holding, for each key in order, the first disk with that key,
	 * e.g. keys [2001, 2000] give disk 2001 then disk 2000; unknown keys are skipped and a
	 * repeated key adds its disk twice.
	 */
	private<E> ArrayList<VmDiskListing> RemoveDisksUnSelectedForRestore(ArrayList<E> diskKeyList1,
				ArrayList<VmDiskListing> vmDisks, filterList listProcessCase) {
		System.out.println(" Case :: " + listProcessCase.toString());
		
		switch (listProcessCase) {
			case REMOVE: {
				ListIterator<VmDiskListing> iterator = vmDisks.listIterator();
				while(iterator.hasNext())
				{
					VmDiskListing vmDiskListingXml1 = iterator.next(); 
					ListIterator<E> iterator2 = (ListIterator<E>) diskKeyList1.listIterator();
					while (iterator2.hasNext()) {
						VmDiskListing vNewDiskListingXml1 = (VmDiskListing) iterator2.next();
						if( vNewDiskListingXml1.vmDiskUUID.equals(vmDiskListingXml1.vmDiskUUID)) 
						{ 
							// Removing through the iterator keeps the outer loop valid while
							// vmDisks shrinks.
							iterator.remove(); 
							break;
						} 
					}
				}
				return vmDisks;
			}
			case KEEP: {
				ArrayList<VmDiskListing> newDiskListing = new ArrayList<VmDiskListing>();
				ListIterator<E> iterator1 = (ListIterator<E>) diskKeyList1.listIterator();
				while (iterator1.hasNext()) 
				{
				    // A non-Integer element throws ClassCastException here.
				    int lTemp = (Integer) iterator1.next();
				    ListIterator<VmDiskListing> iterator = vmDisks.listIterator();
				    while(iterator.hasNext())
				    {
				    	VmDiskListing vDiskListingXmlT1 = iterator.next();
				    	System.out.println(" Itrr ::" + lTemp + " : : "  +vDiskListingXmlT1.deviceKey);
				    	if( lTemp == vDiskListingXmlT1.deviceKey ) {
				    		newDiskListing.add(vDiskListingXmlT1);
				    		break;
				    		}
				    	} 
				}
				return newDiskListing;
			}
			default:
				break;
		}
		return null;
	}

	/**
	 * Returns the datacenter that holds dataStore, or null with the error fields set. Direct host
	 * connections ignore DataCenterName and search every datacenter for a datastore with the same
	 * managed-object value and name; vCenter connections with a name look up that datacenter and
	 * compare its datastores by name. On success restore_xml records DataCenterName (null on a
	 * host connection) and DatastoreName.
	 */
	private Datacenter validateDatacenterAndDatastore(String DataCenterName, String DatastoreName, Datastore dataStore) {
		Datacenter dc = null;
		boolean dataCenterHit = false;
		boolean getParentDc = false;

		if (!SphereUtils.isVcenter(connection)) {
			DataCenterName = null;
		}
		if (DataCenterName != null && DataCenterName.trim().length() > 0) {
			dc = (Datacenter) SphereUtils.getEntityByName(connection, "Datacenter", DataCenterName);
			if (dc == null) {
				detailedErrorMsg = errorMsg = "Datacenter : " + DataCenterName + " not found";
				vLogger.debug("Datacenter : " + DataCenterName + " not found");
				errorCode = ErrorCodes.VM_DATA_CENTER_NOT_FOUND;
				return null;
			}
			// With an empty DatastoreName the datastore object's own name is compared instead.
			if (!(DatastoreName.length() > 0 && DatastoreName != null)) {
				getParentDc = true;
			}
			ArrayList<ManagedEntity> dataStores =  SphereUtils.getEntityList(connection, dc, "Datastore");
			for (ManagedEntity dataStoreMr : dataStores) {
				Datastore dataStoreLocal = (Datastore) dataStoreMr;
				if (getParentDc == true) {
					if (dataStoreLocal.getName().equals(dataStore.getName())) {
						dataCenterHit = true;
						break;
					}
				} else {
					if (dataStoreLocal.getName().equals(DatastoreName)) {
						dataCenterHit = true;
						break;
					}
				}
			}
		} else {
			/**
			 * Search the datastore from data centers
			 */
			ArrayList<ManagedEntity> dataCenters =  SphereUtils.getEntityList(connection, "Datacenter");
			for (ManagedEntity entity : dataCenters) {
				dc = (Datacenter) entity;
				/* Validate DataStore exist on dataCenter */
				ArrayList<ManagedEntity> dataStores =  SphereUtils.getEntityList(connection, dc, "Datastore");
				boolean datastoreAprroved = false;
				if (dataStores.size() > 0) {
					for (ManagedEntity dataStore2 : dataStores) {
						Datastore dataStoreLocal = (Datastore) dataStore2;
						// Managed-object value and name both have to match; the first datacenter
						// containing the datastore is returned.
						if (dataStoreLocal.getMOR().val.equals(dataStore.getMOR().val)
								&& dataStoreLocal.getName().equals(dataStore.getName())) {
							datastoreAprroved = true;
							break;
						}
					}
				}
				if (datastoreAprroved == true) {
					dataCenterHit = true;
					break;
				}
			}
		}
		// No matching datastore is reported with the same code as a missing datastore.
		if (dataCenterHit == false) {
			detailedErrorMsg = errorMsg = "Datastore : " + DatastoreName + " not found in Datacenter : " + DataCenterName;
			vLogger.debug("Datastore : " + DatastoreName + " not found in Datacenter : " + DataCenterName);
			errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
			return null;
		}
		vLogger.debug("Datacenter Name - " + dc.getName());
		restore_xml.datacenterName = DataCenterName;
		restore_xml.datastoreName = DatastoreName;
		return dc;
	}

	/**
	 * isSpaceAvailableInDs - check for space available or not
	 * 
	 * @param dataStore
	 * @param list
	 * @return
	 */
	private boolean isSpaceAvailableInDs(Datastore dataStore, ArrayList<VmDiskListing> list) {
		// Required bytes are the sum of CapacityInKB × 1024 over thick disks only; thin disks
		// count as zero. E.g. two thick disks of 1,048,576 KB need 2,147,483,648 bytes, compared
		// against the summary's freeSpace, and the message shows both in human-readable form.
		long freeSpaceneeded = 0L;
		for (VmDiskListing vmDisk_bmrxml : list) {
			if (vmDisk_bmrxml.isThinProvisioned == false) {
				freeSpaceneeded += (vmDisk_bmrxml.CapacityInKB * 1024L);
			}
		}
		DatastoreSummary dataStoreSummary = dataStore.getSummary();
		// Checking space available or not
		if (freeSpaceneeded > dataStoreSummary.freeSpace) {
			String neededfreeSpace = SphereUtils.ConvertFromBytesToHumanReadable(freeSpaceneeded);
			String availablefreeSpace = SphereUtils.ConvertFromBytesToHumanReadable(dataStoreSummary.freeSpace);
			detailedErrorMsg = errorMsg = "Insufficient disk space on datastore: " + dataStore.getName()
					+ ", Space Needed: " + neededfreeSpace + ", Available Space: " + availablefreeSpace + ".";
			errorCode = ErrorCodes.INSUFFICIENT_SPACE_IN_DATASTORE;
			vLogger.debug(errorMsg);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Creates a uniquely named folder for the restored VM in the target datastore
	 * @param vmName
	 * @param dc
	 * @param datastore
	 * @param DatastoreName
	 * @return the created folder name, or null on failure
	 * @throws InterruptedException
	 */
	private String createFolderForVmRestore(String vmName, Datacenter dc, Datastore datastore, String DatastoreName) throws InterruptedException {
		// First makes the name unique against VM folders found by isFolderExistInDatastore by
		// appending "Restored", e.g. "web" becomes "webRestored", then "webRestoredRestored". The
		// result is then stripped of disallowed characters, so makeDirectory below is the final
		// check.
		vLogger.debug("Target Folder Name check :: "+vmName);
		while (true) {
			if (!isFolderExistInDatastore(datastore, vmName)) {
				break;
			} 
			vmName += "Restored";
		}
		vLogger.debug("Target Folder Name check completed :: "+vmName);
		// Strip characters that are not allowed in VM folder names
		vmName = SphereUtils.RemoveSpecilCharectersInVMFolderName(vmName);		

		String vmFolderName = vmName;
		boolean isNewVmName = false;
		// Creates "[datastore] folder" with makeDirectory. On FileAlreadyExists, "ResVm" is
		// appended until isFolderExistInDatastore no longer finds the name and creation is
		// retried; any other failure returns null with the error fields set. Returns the name that
		// was created.
		while (true) {
			vLogger.debug("Target Folder Name Creation  :: "+vmFolderName);
			FileManager fileMgr = connection.getFileManager();
			String dsFolderName = "[" + DatastoreName + "] " + vmFolderName;
			vLogger.debug("Target Folder Name Creation  :: "+dsFolderName + " isNewVmName :: " + isNewVmName);
			try {
				// false: parent directories are not created; the folder sits directly under the
				// datastore root.
				fileMgr.makeDirectory(dsFolderName, dc, false);
				isNewVmName = false;
			} catch (NoPermission e) {
				detailedErrorMsg = errorMsg = "Creating Folder failed : " + e.getMessage();
				vLogger.debug(errorMsg);
				errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
				return null;
			} catch (RestrictedVersion e) {
				vLogger.debug("RestrictedVersion Exception");
				errorMsg = "VMware Restore is not supported for free version of ESX(i) Server.";
				detailedErrorMsg = "VMware Restore is not supported for free version of ESX(i) Server.";
				errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
				return null;
			} catch (RemoteException e) {
				vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}", new String[] { dsFolderName, dc.getName(), DatastoreName });
				vLogger.debug("Ds Folder Creation : Exception - {}", e);
				// The existing-folder case is recognized by the fault class name in the exception
				// text.
				if (!e.toString().contains("com.vmware.vim25.FileAlreadyExists")) {
					detailedErrorMsg = errorMsg = "Folder creation failed in Datastore " + DatastoreName;
					vLogger.debug("Creating folder " + vmFolderName + " in datastore " + DatastoreName + "failed");
					errorCode = ErrorCodes.VM_UNABLE_TO_CREATE_VM_FOLDER;
					return null;
				}
				while (true) {
					vmFolderName += "ResVm";
					isNewVmName = true;
					if (!isFolderExistInDatastore(datastore, vmFolderName)) {
						break;
					}
				}
			}
			// isNewVmName is reset after a successful makeDirectory, ending the loop; after a
			// rename it is true and creation is tried again.
			if (!isNewVmName) {
				break;
			}
		}
		
		vLogger.debug("Completed Creating folder :" + vmFolderName);
		return vmFolderName;
	}

	/**
	 * 
	 * @param vmMr
	 * @param dcMr
	 * @param datastore
	 * @param vmFolderName
	 */
	private void cleaningOrphanedVm(VirtualMachine vmMr, Datacenter dcMr, Datastore datastore, String vmFolderName) {
		// Starts the destroy task for the VM, then deletes its datastore folder; any exception is
		// logged and not passed on.
		try {
			vmMr.destroy_Task();
			deleteDatastoreFolder(dcMr, datastore, vmFolderName);
		} catch (Exception ex) {
			vLogger.debug("removing vm failed", ex);
		}
	}

	private void deleteDatastoreFolder(Datacenter dcmr, Datastore datastore, String vmFolderName) {
		// Deletes "[datastore] folder" through the FileManager and waits for the task; failures
		// and interruption are only logged, so callers go on to report their own error.
		FileManager fileMgr = connection.getFileManager();
		try {
			String dsFolderName = "[" + datastore.getName() + "] " + vmFolderName;
			Task t = fileMgr.deleteDatastoreFile_Task(dsFolderName, dcmr);
			String result = t.waitForTask();
			vLogger.debug("deleteDatastoreFolder: " + dsFolderName + ", Task:" + result);
		} catch (RemoteException e) {
			vLogger.debug("deleteDatastoreFolder : Exception - {}", e);
		} catch (InterruptedException e) {
			vLogger.debug("deleteDatastoreFolder : Exception - {}", e);
		}
	}

	/**
	 * 
	 * @param dir
	 */
	private void cleanupFiles(String dir) {
		// Deletes from dir the files that FileUtils.filterFilesInFolder_Startwith selects there.
		vLogger.debug("Cleaning up restored files");
		vLogger.debug("backupDirectory::" + dir);
		FileUtils.deleteFile(FileUtils.filterFilesInFolder_Startwith(dir), dir);
	}

	/**
	 * Method to check if folder exist in target datastore
	 * @param dataStore
	 * @param vmName
	 * @return
	 * @throws InterruptedException
	 */
	private boolean isFolderExistInDatastore(Datastore dataStore, String vmName) throws InterruptedException {
		// Searches the datastore's subfolders for entries matching vmName with a disk-file query
		// limited to IDE and SCSI controllers. Returns true when a result folder, with its
		// "[datastore] " prefix removed, equals vmName ignoring case. A failed task or
		// RemoteException returns false, so the name counts as free.
		HostDatastoreBrowser browser = dataStore.getBrowser();
		VmDiskFileQueryFilter filter = new VmDiskFileQueryFilter();
		filter.setControllerType(new String[] { "VirtualIDEController", "VirtualSCSIController" });

		VmDiskFileQuery vmdisk_query = new VmDiskFileQuery();
		vmdisk_query.setFilter(filter);

		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
		searchSpec.setQuery(new FileQuery[] { vmdisk_query });
		searchSpec.setMatchPattern(new String[] { vmName });

		vLogger.debug("Search Datastore Sub Folders Task - Start ");
		try {
			Task task = browser.searchDatastoreSubFolders_Task("[" + dataStore.getName() + "]", searchSpec);
			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to found folder existance in datastore.");
			if (taskinfo.status == 1) {
				ArrayOfHostDatastoreBrowserSearchResults result = (ArrayOfHostDatastoreBrowserSearchResults) task
						.getTaskInfo().getResult();
				HostDatastoreBrowserSearchResults[] folders = result.getHostDatastoreBrowserSearchResults();
				for (HostDatastoreBrowserSearchResults folder : folders) {
					String folPath = folder.getFolderPath();
					// Keeps the text after the first "] ", e.g. "[ds1] web" becomes "web".
					folPath = folPath.substring(folPath.indexOf("] ") + 2);
					if (folPath.equalsIgnoreCase(vmName)) {
						vLogger.debug("Search Datastore Sub Folders Task - Done : Same VM Folder Exists..");
						return true;
					}
				}
			} else {
				System.out.println(taskinfo.runTimeError);
				return false;
			}
		} catch (RemoteException e) {
			vLogger.debug("isFolderFoundInDatastore : Exception - {}", e);
		}
		vLogger.debug("Search Datastore Sub Folders Task - Done  : Same VM Folder Doesnot Exist..");
		return false;
	}
	
	/**
	 * Lists the datastore root with a folder query (case-insensitive search, file types requested)
	 * and returns true when an entry's path equals vmName exactly, case included. Task failure or
	 * RemoteException returns false.
	 */
	private boolean foledrExistanceCheckInDatastore(Datastore dataStore, String vmName) throws InterruptedException {
				
		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
		FileQueryFlags queryflags = new FileQueryFlags();
		queryflags.setFileSize(false);
		queryflags.setModification(false);
		queryflags.setFileOwner(false);
		queryflags.setFileType(true);
		
		FolderFileQuery foldflq = new FolderFileQuery();
		FileQuery[] matchpatstring = {foldflq};
		
		searchSpec.setQuery(matchpatstring);
		searchSpec.setDetails(queryflags);
		searchSpec.setSortFoldersFirst(true);
		searchSpec.setSearchCaseInsensitive(true);
		try {
			Task task = dataStore.getBrowser().searchDatastore_Task("["+dataStore.getName()+"]", searchSpec);
			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to check folder exists in datastore..");
			if(taskinfo.status == 1) {
			Object resultArr = task.getTaskInfo().getResult();
			
			// Only a single HostDatastoreBrowserSearchResults result is inspected; any other
			// result type gives false.
			if (resultArr instanceof HostDatastoreBrowserSearchResults) {
				FileInfo[] fileArr = ((HostDatastoreBrowserSearchResults) resultArr).getFile();

				for (int i = 0; fileArr != null && i < fileArr.length; i++) {
					boolean isFolder = fileArr[i] instanceof FolderFileInfo;
					if (fileArr[i].getPath().equals(vmName)) {
						vLogger.debug(vmName + " Folder is Exist in Datastore");
						System.out.println("Folder is Exist in Datastore");
						return true;
					}
				}
			}
			}
			else {
				System.out.println(taskinfo.runTimeError);
				return false;
			}
		} catch (RemoteException e1) {
			vLogger.debug("isFolderFoundInDatastore : Exception - {}", e1);
		}
		return false;
	}
	/**
	 * 
	 * @param vmMr
	 * @param datastorenames
	 * @param vmFolderName
	 * @param vmdisks
	 * @param diskControllerTypeList 
	 * @param diskControllerNumberList 
	 * @param diskControllerLocList 
	 * @return
	 */
	private boolean removeAndReAddVMDisks(VirtualMachine vmMr, ArrayList<String> datastorenames, String vmFolderName,
			ArrayList<VmDiskListing> vmdisks, ArrayList<String> diskControllerTypeList,
			ArrayList<Integer> diskControllerNumberList, ArrayList<Integer> diskControllerLocList) {
		// Replaces the disks of a VM registered from a backup vmx with newly created disks
		// described by vmdisks. Each VM disk gets a remove spec, and the listing entry with the
		// same device key supplies name, controller, slot, size and provisioning for an add spec.
		// All removals run in one reconfigure task, then each add runs as its own task, stopping
		// at the first failure. VM disks with no matching listing entry are removed and not
		// re-added.
		List<VirtualDeviceConfigSpec> diskSpecReadd = new ArrayList<VirtualDeviceConfigSpec>();
		List<VirtualDeviceConfigSpec> diskSpecRemove = new ArrayList<VirtualDeviceConfigSpec>();

		// ctr indexes datastorenames when several names were given, advancing once per re-added
		// disk.
		int ctr = 0;
		// Disk names already used by the restored VM
		ArrayList<String> alreadyusedDisklist = new ArrayList<String>();
		for (VirtualDevice vd : vmMr.getConfig().getHardware().device) {
			if (vd instanceof VirtualDisk) {
				VirtualDisk vdisk = ((VirtualDisk) vd);
				// Remove it
				VirtualDeviceConfigSpec vdiskConfigSpec = new VirtualDeviceConfigSpec();
				vdiskConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
				vdiskConfigSpec.setDevice(vdisk);
				diskSpecRemove.add(vdiskConfigSpec);

				Iterator<VmDiskListing> diksitr = vmdisks.iterator();
				while (diksitr.hasNext()) {
					VmDiskListing disk = diksitr.next();

					if (disk.deviceKey == vdisk.key) {
						String removeSpecialChars = SphereUtils.RemoveSpecilCharectersInVMDiskName(disk.vmDiskName);
						// Clashing names get "resDisk" inserted before the extension, e.g.
						// "web.vmdk" becomes "webresDisk.vmdk", and the result is sanitized again.
						while(alreadyusedDisklist.contains(disk.vmDiskName))
						{
							String[] diskNameSplit = disk.vmDiskName.split("\\.");
							removeSpecialChars = diskNameSplit[0]+ "resDisk"+"."+diskNameSplit[1];

							removeSpecialChars = SphereUtils.RemoveSpecilCharectersInVMDiskName(removeSpecialChars);
							disk.vmDiskName = removeSpecialChars;
						}
						// The mapper for this disk records the name the new disk will have; the
						// caller later matches it against the VM's disk list to learn the new
						// device key.
						for(DiskMapper dMapper : dmapper){
							if( dMapper.diskKey == disk.deviceKey)
							{
								dMapper.diskName  = disk.vmDiskName;
								dMapper.modifiedDiskName = removeSpecialChars;
								break;
							}
						}
						alreadyusedDisklist.add(removeSpecialChars);

						int controllerKey = -1;
						String create_controllerKey = "";
						int controller_Key = -1;
						vLogger.debug("scsiCtrlrAvail :" + scsiCtrlrAvail + ":: sataCtrlrAvail ::" + sataCtrlrAvail +":: Disk Controller ::" + disk.diskController + ":: Disk Controller Number ::" + disk.controllerNum);
						// Controller keys are built by string concatenation: SCSI "100"+number
						// (bus 0 gives 1000, bus 1 gives 1001), IDE "20"+number (200, 201), SATA
						// "1500"+number (15000). A SCSI controller with that key is added when
						// none exists yet or when the disk asks for a bus number above 0.
						if(disk.diskController.contains("scsi")){	
							create_controllerKey = "100" + disk.controllerNum;
							controller_Key = 100;						
							if (scsiCtrlrAvail == false || disk.controllerNum > 0) {
								try {
									AddScsiController(vmMr, Integer.parseInt(create_controllerKey), controller_Key, disk.controllerNum);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								scsiCtrlrAvail = true;
							}
						} else if(disk.diskController.contains("ide")){
							create_controllerKey = "20" + disk.controllerNum;
						} else if(disk.diskController.contains("sata")){
							create_controllerKey = "1500" + disk.controllerNum;
							try {
								if (sataCtrlrAvail == false || disk.controllerNum > 0) {
									// SATA needs virtual hardware 10 or later (checked in
									// AddSataController); if adding the SATA controller fails, the
									// disk goes to a SCSI controller with key "100"+number.
									boolean success = AddSataController(vmMr, Integer.parseInt(create_controllerKey), 100, disk.controllerNum);
									if(!success)
									{
										vLogger.debug("Failed to add Sata controller, so adding SCSI controller instead");
										create_controllerKey = "100" + disk.controllerNum;
										controller_Key = 100;
										int scsiControllerKey = Integer.parseInt(create_controllerKey);
										if (scsiCtrlrAvail == false || disk.controllerNum > 0) {
											AddScsiController(vmMr, scsiControllerKey, controller_Key, disk.controllerNum);
											scsiCtrlrAvail = true;
										}
									}
									else
									{
										sataCtrlrAvail = true;
									}
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// The controller type has to contain "scsi", "ide" or "sata"; otherwise
						// the key string stays empty and parseInt throws.
						controllerKey = Integer.parseInt(create_controllerKey);
						
						// With several datastore names, disks take them in order from the caller's
						// original list, so there has to be one name per re-added disk; a single
						// name holds every disk.
						if (datastorenames.size() > 1) {
							disk.dataStoreName = datastorenames.get(ctr);
							ctr++;
						} else {
							disk.dataStoreName = datastorenames.get(0);
						}
						vLogger.debug("Disk Controller Location :" + disk.controllerLoc + ":: Disk Controller Key ::" + controllerKey);
						VirtualDeviceConfigSpec vdiskSpecReadd = createDiskSpec(disk, controllerKey, disk.dataStoreName,
								vmFolderName);

						diskSpecReadd.add(vdiskSpecReadd);
						break;
					}
				}
			}

		}
		// Removing all old disks in one task first frees the controller slots the new disks take
		// through their unit numbers.
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		vmConfigSpec.setDeviceChange(diskSpecRemove.toArray(new VirtualDeviceConfigSpec[diskSpecRemove.size()]));
		VirtualMachineConfigSpec vmConfigSpec2 = new VirtualMachineConfigSpec();

		try {
			Task task = vmMr.reconfigVM_Task(vmConfigSpec);
			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to remove disks.");
			if(taskinfo.status == 1){
				vLogger.debug("Disk(s) removed.");
			} else{
				System.out.println(taskinfo.runTimeError);
				errorMsg = "Error while removing disk";
				detailedErrorMsg = "Error while removing disk";
				vLogger.debug("Error while removing disk - Task Failed");
				errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
				return false;
			}
			// vmConfigSpec2 is reused with one add per task; disks added before a failure stay on
			// the VM.
			for (VirtualDeviceConfigSpec vdiskSpecReadd : diskSpecReadd) {
				vmConfigSpec2.setDeviceChange(new VirtualDeviceConfigSpec[] { vdiskSpecReadd });
				Task task2 = vmMr.reconfigVM_Task(vmConfigSpec2);
				vTaskinfo taskinfo2= sphereutil.GetTaskStatus(task2, "Unable to add disks.");
				if(taskinfo2.status == 1){
					vLogger.debug("Disk(s) added.");
				} else{
					System.out.println(taskinfo2.runTimeError);
					errorMsg = "Error while adding disk";
					detailedErrorMsg = "Error while adding disk";
					vLogger.debug("Error while adding disk - Task Failed");
					errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
					return false;
				}
			}
		} catch (RemoteException e) {
			vLogger.debug("removeAndReAddVMDisks : Exception - {}", e);
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param disk_xml
	 * @param controllerKey
	 * @param dataStoreName
	 * @param targetVmFolderName
	 * @return
	 */
	private static VirtualDeviceConfigSpec createDiskSpec(VmDiskListing disk_xml, Integer controllerKey, String dataStoreName,
			String targetVmFolderName) {
		// Builds an add spec that creates a new disk file: capacity from CapacityInKB, unit number
		// from controllerLoc (addVmDisks passes -1), and key -1 for a new device. The backing file
		// is "[datastore] folder/name", e.g. "[ds1] web/web.vmdk". Disk mode defaults to
		// "persistent" when deviceType is empty, and eager scrubbing is set only for thick disks.
		VirtualDeviceConfigSpec diskSpecReadd = new VirtualDeviceConfigSpec();
		diskSpecReadd.setOperation(VirtualDeviceConfigSpecOperation.add);
		diskSpecReadd.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);

		System.out.println(" disk_xml.CapacityInKB :: "+disk_xml.CapacityInKB+" disk_xml.controllerLoc :: "+disk_xml.controllerLoc+" ckey :: "+controllerKey+" disk_xml.vmDiskName :: "+disk_xml.vmDiskName);
		
		VirtualDisk newdisk = new VirtualDisk();
		newdisk.setCapacityInKB(disk_xml.CapacityInKB);
		newdisk.setUnitNumber(disk_xml.controllerLoc);
		newdisk.setKey(-1);
		newdisk.setControllerKey(controllerKey);

		VirtualDiskFlatVer2BackingInfo ndiskbacking = new VirtualDiskFlatVer2BackingInfo();
		String newFdiskmode = "[" + dataStoreName + "] " + targetVmFolderName + "/" + disk_xml.vmDiskName;
		
		System.out.println(" fullFileName "+ newFdiskmode);
		
		ndiskbacking.setFileName(newFdiskmode);
		if (disk_xml.deviceType != null && !disk_xml.deviceType.isEmpty()) {
			ndiskbacking.setDiskMode(disk_xml.deviceType);
		} else {
			ndiskbacking.setDiskMode("persistent");
		}
		ndiskbacking.setThinProvisioned(disk_xml.isThinProvisioned);
		if (disk_xml.isThinProvisioned != true) {
			ndiskbacking.setEagerlyScrub(disk_xml.isEagerlyScrub);
		}
		newdisk.setBacking(ndiskbacking);
		diskSpecReadd.setDevice(newdisk);
		return diskSpecReadd;
	}

	/**
	 * 
	 * @param zipFiles
	 * @param vmFolderName
	 * @param datacenterName
	 * @param dataStoreName
	 * @return
	 */
	private boolean uploadVmFilesToServer(Map<String, String> zipFiles, String vmFolderName, String datacenterName,
			String dataStoreName) {
		// Uploads only .vmx and .nvram entries, each renamed after the folder, e.g. entry
		// "app.vmx" with folder "appRestored" is stored as "appRestored.vmx"; other files are
		// skipped. Returns false at the first failed upload.
		for (Map.Entry<String, String> file : zipFiles.entrySet()) {
			String fileName = file.getKey();
			String localFilePath = "";
			if (fileName.endsWith(".vmx") || fileName.endsWith(".nvram")) {
				String modifiedVmFolderName = vmFolderName;
				if (fileName.endsWith(".vmx")) {
					fileName = modifiedVmFolderName + ".vmx";
				} else if (fileName.endsWith(".nvram")) {
					fileName = modifiedVmFolderName + ".nvram";
				}

				localFilePath = file.getValue();
				if (!uploadFileToDatastore(fileName, vmFolderName, localFilePath, datacenterName, dataStoreName)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 
	 * @param fileName
	 * @param vmFolderName
	 * @param localFilePath
	 * @param datacenterName
	 * @param dataStoreName
	 * @return
	 */
	private boolean uploadFileToDatastore(String fileName, String vmFolderName, String localFilePath, String datacenterName, String dataStoreName) {
		// Uploads one local file into a datastore folder with an HTTP PUT that carries the session
		// cookie. The URL comes from SphereUtils.GetVMFolderURL when possible, with the encoded
		// file name inserted before its query; otherwise it is built from serverName, folder,
		// file, datacenter path and datastore name. Returns true only for a 2xx response.
		String url = null;
		// Try with the browsing the datastore mor
		String browsedVmFolderURL = null;
		browsedVmFolderURL =  SphereUtils.GetVMFolderURL(connection.getServerConnection(), serverName,
				datacenterName, dataStoreName, vmFolderName, vLogger);	
		if(null != browsedVmFolderURL)
		{
			// E.g. a browsed URL ending "/folder/web?dcPath=dc1&dsName=ds1" with file "web.vmx"
			// becomes ".../folder/web/web.vmx?dcPath=dc1&dsName=ds1". Without a "?" url stays null
			// and the fallback below is used.
			int index = browsedVmFolderURL.indexOf("?");
			if(index > -1)
			{
				url = browsedVmFolderURL.substring(0, index);
				url +="/";
				url +=urlEncodeTheString(fileName, "UTF-8", false);
				url += browsedVmFolderURL.substring(index);
			}
			vLogger.debug("Folder location browsed to upload VM configuration file :: " + url);
		}else
		{
			vLogger.debug("Failed to get VM target folder : " + browsedVmFolderURL); 
		}
		
		/**
		*If the URL browsed half way, assign build in logic
		*/
		if(null == url){
			// Build the folder URL from its parts
			String app = datacenterName + dataStoreName;
			// Datacenter and datastore names are encoded twice when SphereUtils.DoubleEncoding
			// finds characters from its problem list in their concatenation; file and folder names
			// are encoded once. URLEncoder writes spaces as "+", e.g. "my vm" becomes "my+vm".
			Boolean doDoubleEncoding = SphereUtils.DoubleEncoding(SphereUtils.problematicChars, app);
			vLogger.debug("twoTimeEncoding :" + doDoubleEncoding);
			fileName = urlEncodeTheString(fileName, "UTF-8", false);
			vmFolderName = urlEncodeTheString(vmFolderName, "UTF-8", false);
			datacenterName = urlEncodeTheString(datacenterName, "UTF-8", doDoubleEncoding);
			dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", doDoubleEncoding);
			vLogger.debug("fileName :" + fileName + ":: vmFolderName ::" + vmFolderName + ":: datacenterName ::"
					+ datacenterName + ":: dataStoreName ::" + dataStoreName + "LocalFilePath::" + localFilePath);
			url = serverName + "/folder/" + vmFolderName + "/" + fileName + "?dcPath=" + datacenterName + "&dsName="
					+ dataStoreName;
			
			vLogger.debug("Folder location constructed to upload VM configuration file :: " + url);
		}
		HttpURLConnection httpConnection = null;
		OutputStream out = null;
		FileInputStream fin = null;
		try {
			httpConnection = getHTTPConnection(connection.getServerConnection(), url);
			File localFile = new File(localFilePath);

			// Fixed-length mode sends the body as it is written, with the length taken from the
			// local file.
			httpConnection.setFixedLengthStreamingMode((int) localFile.length());

			out = httpConnection.getOutputStream();
			fin = new FileInputStream(new File(localFilePath));

			byte[] buf = new byte[1024];
			int len;
			while ((len = fin.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// Streams are closed before the response code is read; the finally block repeats close
			// and disconnect for the exception path.
			fin.close();
			out.close();
			int code = httpConnection.getResponseCode();
			httpConnection.disconnect();
			if (code < 200 || code >= 300) {
				vLogger.debug("uploadFileToDatastore : HTTP status - {}", code);
				return false;
			}

		} catch (Exception e) {
			vLogger.debug("uploadFileToDatastore (2) : Exception - {}", e);
			return false;
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		return true;
	}

	/**
	 * 
	 * @param dcMr
	 * @param resPool
	 * @param datastore
	 * @param DatastoreName
	 * @param vmFolderName
	 * @param targetVmName
	 * @param newVmxFName
	 * @param vmxFilePath
	 * @param hostName
	 * @return
	 * @throws InvalidProperty
	 * @throws RuntimeFault
	 * @throws RemoteException
	 * @throws InterruptedException
	 */
	private boolean registerVM(Datacenter dcMr, ResourcePool resPool, Datastore datastore, String DatastoreName,
			String vmFolderName, String targetVmName, String newVmxFName, String vmxFilePath, String hostName)
			throws InvalidProperty, RuntimeFault, RemoteException, InterruptedException {
		// Registers "[datastore] folder/file" as a VM, not a template, in the datacenter's VM
		// folder and the given pool. On vCenter with a hostName the named host is passed as
		// target; if that lookup fails, host stays null and registration goes ahead without it.
		// Task status 1 returns true; otherwise the error fields are set and false returned.
		vLogger.debug("Registering The Virtual Machine");
		Folder vmFolder = (Folder) dcMr.getVmFolder();
		newVmxFName = "[" + DatastoreName + "] " + vmFolderName + "/" + newVmxFName;
		vLogger.debug("Registering the vm with vmx - " + newVmxFName);
		Task task = null;
		HostSystem hostToStart = null;
		try {
			vLogger.debug("HostName - "+hostName);
			if(hostName != null && SphereUtils.isVcenter(connection))
			{
				vLogger.debug("Current connection is Vcenter");
				hostToStart = (HostSystem) SphereUtils.getEntityByName(connection, "HostSystem", hostName);
				vLogger.debug("Given host is VCenter : Goining to register VM in the host : "+hostToStart.getName());
			}
		} catch (Exception e) {
			vLogger.debug("Exception while getting hostname = ",e);
		}	
		task = vmFolder.registerVM_Task(newVmxFName, targetVmName, false, resPool, hostToStart);
		vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to register vm.");
		if (taskinfo.status == 1) {
			vLogger.debug("Vm Registered Succesfully");
			return true;
		}else{
			vLogger.debug("Registering Failed :: "+ taskinfo.runTimeError);
			errorMsg = "Failed to register new VM machine";
			detailedErrorMsg = "Failed to register new VM machine";
			vLogger.debug("Failed to register new VM machine");
			errorCode = ErrorCodes.VM_REGISTER_FAILED;
			return false;
		}
	}

	/**
	 * 
	 * @param dcMr
	 * @param datastore
	 * @param DatastoreName
	 * @param hostName
	 * @return
	 * @throws InvalidProperty
	 * @throws RuntimeFault
	 * @throws RemoteException
	 */
	private ResourcePool findTargetResourcepool(Datacenter dcMr, Datastore datastore, String DatastoreName, String hostName) 
			throws InvalidProperty,	RuntimeFault, RemoteException {
		// Picks the pool to register into. A direct host connection uses the pool whose
		// managed-object value is "ha-root-pool" and refreshes targetHostVersion from the
		// connection. On vCenter the host is the first datacenter host mounting DatastoreName
		// (hostName null) or the named host; a cluster parent then gives the "Resources" pool
		// under that cluster and a standalone ComputeResource its root pool. Returns null with
		// error fields set when no host is found.
		ResourcePool resPool = null;
		HostSystem host = null;
		if (!SphereUtils.isVcenter(connection)) {
			for (ManagedEntity result : new InventoryNavigator(dcMr).searchManagedEntities("ResourcePool")) {
				ResourcePool resPoolTemp = (ResourcePool) result;
				String locResPoolName = resPoolTemp.getMOR().getVal();
				if (locResPoolName.equals("ha-root-pool")) {
					resPool = resPoolTemp;
					break;
				}
			}
			targetHostVersion = connection.getAboutInfo().getVersion().trim();
			return resPool;
		}
		if (hostName == null) {
				/**
				 * In this case, As we dint find any such host Lets get the respool from hosts
				 */
			ManagedEntity[] hosts = new InventoryNavigator(dcMr).searchManagedEntities("HostSystem");
			int no_of_hosts = hosts.length;
			HostSystem hostToStart1;
			for (int i1 = 0; i1 < no_of_hosts; i1++) {
				hostToStart1 = (HostSystem) hosts[i1];
				Datastore[] locDsList = hostToStart1.getDatastores();
				for (Datastore DatastoreMors : locDsList) {
					if ((DatastoreMors.getName()).equals(DatastoreName)) {
						host = hostToStart1;
						break;
					}
				}
				if (host != null) {
					break;
				}
			}
		} else {
			vLogger.debug("Host Name is not null : "+hostName);
			host = (HostSystem) SphereUtils.getEntityByName(connection, "HostSystem", hostName);
			// The name is looked up across the whole inventory first, then among this datacenter's
			// hosts by exact name.
			if (host == null) {	
				vLogger.debug("Host is not found : "+hostName);
				/*
				 * Here We can check the host with hostname specified.
				 */
				ManagedEntity[] hosts = new InventoryNavigator(dcMr).searchManagedEntities("HostSystem");
				int no_of_hosts = hosts.length;
				HostSystem hostToStart1;
				for (int i1 = 0; i1 < no_of_hosts; i1++) {
					hostToStart1 = (HostSystem) hosts[i1];
					if (hostToStart1.getName().equals(hostName)) {
							host = hostToStart1;
							vLogger.debug("Matching host : "+hostToStart1.getName());
							break;
					}
				}
			}	
		}
		if (host == null) {
			detailedErrorMsg = errorMsg = "No matching host found for Datastore : " + DatastoreName;
			vLogger.debug("No matching host found for Datastore : " + DatastoreName);
			errorCode = ErrorCodes.HOST_NOT_FOUND_IN_DATASTORE;
			return null;
		}
		// Version of the chosen host, read by later hardware-version decisions.
		targetHostVersion = host.getConfig().getProduct().getVersion().trim();
		vLogger.debug("targetHostVersion :" + targetHostVersion);
		vLogger.debug("Host Parent type :" + host.getParent().getMOR().type);
		if (host.getParent().getMOR().type.equals("ClusterComputeResource")) {
			/**
			 * Incase, If the host parent is not stand alone, traverse to cluster
			 * resource pool
			 */
			String clusterName = host.getParent().getMOR().val;
			for (ManagedEntity result : new InventoryNavigator(dcMr).searchManagedEntities("ResourcePool")) {
				ResourcePool resPoolTemp = (ResourcePool) result;
				// Every matching pool overwrites resPool, so the last match in search order wins.
				if (resPoolTemp.getName().equals("Resources") && resPoolTemp.getParent().getMOR().val.equals(clusterName)) {
					resPool = resPoolTemp;
				}
			}
			vLogger.debug("Resource Pool Name traversing from : " + resPool.getName());
		} else if (host.getParent().getMOR().type.equals("ComputeResource")) {
			/**
			 * From host, traverse through hosts root resource pool
			 */
			ComputeResource shr = (ComputeResource) host.getParent();
			resPool = shr.getResourcePool();
			vLogger.debug("Resource Pool Name : " + resPool.getName() + "rsp mor :" + resPool.getMOR().get_value()
					+ ":: rsp getVal ::" + resPool.getMOR().getVal() + ":: tsp get type ::"
					+ resPool.getMOR().getType());
		}
		return resPool;
	}
	
	/**
	 * Adds the BMR disks to the VM using the controller type stored for each disk
	 * @param vmMr
	 * @param DatastoreName
	 * @param vmFolderName
	 * @param keepState
	 * @return
	 * @throws InterruptedException
	 */
	private boolean addVmDisks(VirtualMachine vmMr, String DatastoreName, String vmFolderName, boolean keepState) throws InterruptedException {
		// Adds each disk from bmrDiskInfo_xml with a newly created file, all on DatastoreName
		// under vmFolderName. Controller key: type 1 gives "20"+number (e.g. 201), type 2 gives
		// "100"+number (e.g. 1000), anything else 200. Each disk is its own reconfigure task and
		// the first failure returns false; keepState does not affect the result.
		List<VirtualDeviceConfigSpec> diskSpecReadd = new ArrayList<VirtualDeviceConfigSpec>();
		for (VmDiskListing vmDisk_bmrxml : bmrDiskInfo_xml) {
			String create_controllerKey = "200";
			if (vmDisk_bmrxml.controllerType == 1) {
				create_controllerKey = "20" + vmDisk_bmrxml.controllerNum;
			} else if (vmDisk_bmrxml.controllerType == 2) {
				create_controllerKey = "100" + vmDisk_bmrxml.controllerNum;
			}
			int controllerKey = Integer.parseInt(create_controllerKey);
			System.out.println("controller key :: " + controllerKey + " dataStoreName :: " + DatastoreName + " targetVmFolder :: " + vmFolderName);
			diskSpecReadd.add(createDiskSpec(vmDisk_bmrxml, controllerKey, DatastoreName, vmFolderName));
		}
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		try {
			for (VirtualDeviceConfigSpec vdiskSpecReadd : diskSpecReadd) {
				vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { vdiskSpecReadd });
				Task task = vmMr.reconfigVM_Task(vmConfigSpec);
				vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to add disks.");
				if (taskinfo.status == 1) {
					vLogger.debug("Disk(s) added.");
				} else {
					vLogger.debug(taskinfo.runTimeError);
					errorMsg = "Error while adding disk";
					detailedErrorMsg = "Error while adding disk";
					vLogger.debug("Error while adding disk - Task Failed");
					errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
					return false;
				}
			}
			return true;
		} catch (RemoteException e) {
			vLogger.debug("AddVMDisks : Exception - {}", e);
			return false;
		}
	}

	/**
	 * Stores the list reference used by the location-based restore and both addVmDisks methods.
	 */
	public void setBmrDiskInfo(ArrayList<VmDiskListing> bmrDiskInfo_xml) {
		this.bmrDiskInfo_xml = bmrDiskInfo_xml;
	}

	/**
	 * OS type passed to VmxBuilder when the location-based path builds a vmx.
	 */
	public void setBmrRawOsType(String bmrRawOsType) {
		this.bmrRawOsType = bmrRawOsType;
	}

	/**
	 * Converts a UUID to the vmx form: hex byte pairs separated by spaces,
	 * with a dash after the eighth byte.
	 */
	private String convertUuidToVmxFormat(String uuid) {
		// Needs an even-length hex string once dashes are removed. E.g.
		// "42a1b2c3-d4e5-f607-1829-3a4b5c6d7e8f" becomes "42 a1 b2 c3 d4 e5 f6 07-18 29 3a 4b 5c
		// 6d 7e 8f": the dash follows the pair starting at index 14, and trim drops the trailing
		// space.
		String hexString = uuid.replace("-", "");
		StringBuilder vmxUuid = new StringBuilder();
		for (int i = 0; i < hexString.length(); i += 2) {
			vmxUuid.append(hexString.subSequence(i, i + 2));
			if (i == 14) {
				vmxUuid.append("-");
			} else {
				vmxUuid.append(" ");
			}
		}
		return vmxUuid.toString().trim();
	}

	/**
	 * Opens a PUT connection to urlStr that reuses the SOAP session's cookie, so the upload runs
	 * under the same login as the API calls; sends binary content and asks for 100-continue before
	 * the body.
	 */
	private static HttpURLConnection getHTTPConnection(ServerConnection serverConnection, String urlStr) throws Exception {
		String cookie = serverConnection.getVimService().getWsc().getCookie();
		HttpURLConnection httpConnection = (HttpURLConnection) new URL(urlStr).openConnection();
		httpConnection.setDoOutput(true);
		httpConnection.setRequestProperty("Cookie", cookie);
		httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
		httpConnection.setRequestProperty("Expect", "100-continue");
		httpConnection.setRequestProperty("Content-Length", "1024");
		httpConnection.setRequestMethod("PUT");
		return httpConnection;
	}

	/**
	 * Creates an NFS datastore for each server IP listed in the given xml,
	 * on the given host or on all hosts.
	 */
	private boolean CreateNASDatastore(ServiceInstance serviceInstance, String remotePath, String nfsServerXml, String localPath,
			String hostName, boolean isHostSpecified) {
		// Parses nfsServerXml with DOCTYPE declarations refused and, only when an NFSServerIP
		// element exists, takes the address attribute of every IP element. For each address it
		// mounts remotePath read-write as NFS datastore localPath on the named host or on every
		// host. Within one address the flag starts true, each fault sets it false and
		// AlreadyExists sets it true, so it reflects the last host that raised a fault. The first
		// address whose flag is true returns true; no addresses or no success gives false.
		boolean isNASDatastoreCreateSuc = false;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		InputSource source = new InputSource();
		List<String> nfsServerIps = new ArrayList<String>();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			source.setCharacterStream(new StringReader(nfsServerXml));
			Document document = builder.parse(source);
			if (document.getElementsByTagName("NFSServerIP").getLength() != 0) {
				NodeList ipNodes = document.getElementsByTagName("IP");
				for (int i = 0; i < ipNodes.getLength(); i++) {
					nfsServerIps.add(((Element) ipNodes.item(i)).getAttribute("address"));
				}
			}
		} catch (ParserConfigurationException e) {
			vLogger.debug("Error in Parsing XML for NFSIP::PARSE::" + e.toString());
			System.out.println("Error in Parsing NFSIP XML::" + e.toString());
		} catch (SAXException e) {
			vLogger.debug("Error in Parsing XML for NFSIP::SAX::" + e.toString());
			System.out.println("Error in Parsing VMDK XML::" + e.toString());
		} catch (IOException e) {
			vLogger.debug("Error in Parsing XML for NFSIP::IO::" + e.toString());
			System.out.println("Error in Parsing VMDK XML::" + e.toString());
		}
		ManagedEntity[] hosts;
		try {
			hosts = new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntities("HostSystem");
		} catch (RemoteException e) {
			System.out.println(e.toString());
			vLogger.debug("CreateNASDatastore::HostSystem Error::" + e.toString());
			return false;
		}
		for (String nfsServerIp : nfsServerIps) {
			System.out.println("IP for NFS::" + nfsServerIp);
			isNASDatastoreCreateSuc = true;
			HostNasVolumeSpec nasSpec = new HostNasVolumeSpec();
			nasSpec.remoteHost = nfsServerIp;
			nasSpec.remotePath = remotePath;
			nasSpec.accessMode = "readWrite";
			nasSpec.localPath = localPath;
			nasSpec.type = "NFS";
			for (int i = 0; i < hosts.length; i++) {
				HostSystem host = (HostSystem) hosts[i];
				try {
					// With a host named, only that host gets the datastore and the host loop stops
					// there; other hosts are left alone.
					if (isHostSpecified) {
						if (host.getName().equals(hostName)) {
							System.out.println("Going to create NAS Datastore in the Host:" + host.getName());
							host.getHostDatastoreSystem().createNasDatastore(nasSpec);
							break;
						}
					} else {
						host.getHostDatastoreSystem().createNasDatastore(nasSpec);
					}
				} catch (HostConfigFault e) {
					System.out.println("CreateNASDatastore::HostConfigFault::" + e.toString());
					vLogger.debug("HostConfigFault Creation of NAS datastore Fail::" + e.toString());
					isNASDatastoreCreateSuc = false;
				} catch (DuplicateName e) {
					System.out.println("CreateNASDatastore::DuplicateName::" + e.toString());
					vLogger.debug("DuplicateName Creation of NAS datastore Fail::" + e.toString());
					isNASDatastoreCreateSuc = false;
				} catch (AlreadyExists e) {
					System.out.println("CreateNASDatastore::AlreadyExists::" + e.toString());
					vLogger.debug("NAS datastore AlreadyExists::" + e.toString());
					isNASDatastoreCreateSuc = true;
				} catch (RuntimeFault e) {
					System.out.println("CreateNASDatastore::RuntimeFault::" + e.toString());
					vLogger.debug("RuntimeFault Creation of NAS datastore Fail::" + e.toString());
					isNASDatastoreCreateSuc = false;
				} catch (RemoteException e) {
					System.out.println("CreateNASDatastore::RemoteException::" + e.toString());
					vLogger.debug("RemoteException Creation of NAS datastore Fail::" + e.toString());
					isNASDatastoreCreateSuc = false;
				}
				System.out.println("isNASDatastoreCreateSuc::Inside Function" + isNASDatastoreCreateSuc);
			}
			if (isNASDatastoreCreateSuc) {
				return isNASDatastoreCreateSuc;
			}
		}
		return isNASDatastoreCreateSuc;
	}

	/*=============================================================================
	 * METHOD NAME	 :	instantRecoveryofVMonESXI
	 * INPUT		 : 	NFS share, backup vmx and disk details
	 * OUTPUT		 :  String :xml - Status of the recovery
	 * =============================================================================*/
	protected String instantRecoveryofVMonESXI(ServiceInstance serviceInstance, String DataCenterName, String DatastoreName,
			String vmIdentifier, String vmName, String nfsServerXml, String nfsRemotePath, String nasDatastoreName,
			String backupLocation, String sourceVmxPath, String vmdkXml, int powerOn, int incrNum, String hostName,
			int hostSpecified, int backupType, int createSnapshot, String snapshotDir) throws IOException, InterruptedException {
		// Quick recovery from an NFS share: finds or creates NFS datastore nasDatastoreName,
		// rewrites the backup's vmx, uploads it into a new timestamped folder on DatastoreName,
		// registers it, swaps its disks for the backup disk files listed in vmdkXml, and
		// optionally snapshots it and powers it on. backupType 12 reads the vmx from a zip at
		// sourceVmxPath; 14 and 16 use sourceVmxPath as the vmx itself. Every exit returns
		// restore_xml as XML, and only the last one sets responseStatus "Success".
		boolean nasDatastoreFound = false;
		boolean nasDatastoreAccessible = false;
		String localDatastoreName = nasDatastoreName;
		String datastoreUrl = "";
		String pathSeparator = "/";
		String newUuid = null;
		restore_xml = new _restore();
		Datastore inaccessibleDatastore = null;
		ResourcePool resPool = null;
		Map<String, String> replaceMap = new HashMap<String, String>();
		SphereUtils utils = new SphereUtils();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document document = null;
		InputSource source = new InputSource();
		ArrayList<String> controllerPrefixes = new ArrayList<String>();
		ArrayList<String> keysToRemove = new ArrayList<String>();
		keysToRemove.add("uuid.location");
		ArrayList<Integer> diskKeyList = new ArrayList<Integer>();
		Map<Integer, String> diskKeyToFileName = new HashMap<Integer, String>();
		serverName = connection.getServerConnection().getUrl().toString();
		serverName = serverName.replace("/sdk", "");
		// Folder and VM names get this suffix, e.g. vmName "web" registers as "web_" followed by
		// day_month_year_hour_minute.
		String timeStamp = new SimpleDateFormat("dd_MM_yyyy_HH_mm").format(Calendar.getInstance().getTime());
		boolean isHostSpecified;
		if (hostSpecified > 0) {
			isHostSpecified = true;
		} else {
			isHostSpecified = false;
		}
		// DatastoreName receives the vmx; the NFS datastore holds only the disk files.
		Datastore dataStore = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", DatastoreName);
		if (dataStore == null) {
			detailedErrorMsg = errorMsg = "Datastore : " + DatastoreName + " not found";
			System.out.println("The Datastore is not found in the Host::" + DatastoreName);
			vLogger.debug("The Datastore is not found in the Host::" + DatastoreName);
			restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.VM_DATA_STORE_NOT_FOUND);
			return XmlUtils.ObjToXML(restore_xml);
		}
		Datacenter restoreDataCenter = validateDatacenterAndDatastore(DataCenterName, DatastoreName, dataStore);
		if (restoreDataCenter == null) {
			System.out.println("Unable to get datacenter fail::");
			detailedErrorMsg = errorMsg = "datacenter : " + DataCenterName + " not found";
			vLogger.debug("datacenter : " + DataCenterName + " not found");
			restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.VM_DATA_CENTER_NOT_FOUND);
			return XmlUtils.ObjToXML(restore_xml);
		}
		// Look for an existing NFS datastore with the requested name
		ManagedEntity[] hosts = new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntities("HostSystem");
		Datastore[] hostDatastores = null;
		int hostIndex = 0;
		// Scans for an NFS datastore named nasDatastoreName but stops at the first host whose
		// datastores were read: the named host when one is given, else the first host. Records
		// whether one was found and whether it is accessible.
		while (hostIndex < hosts.length) {
			HostSystem host = (HostSystem) hosts[hostIndex];
			if (isHostSpecified) {
				if (host.getName().equals(hostName)) {
					hostDatastores = host.getDatastores();
				}
			} else {
				hostDatastores = host.getDatastores();
			}
			if (hostDatastores == null) {
				hostIndex++;
				continue;
			}
			if (hostDatastores.length > 0) {
				for (Datastore hostDatastore : hostDatastores) {
					if (hostDatastore.getName().equals(localDatastoreName) && hostDatastore.getSummary().type.equals("NFS")) {
						nasDatastoreFound = true;
						if (hostDatastore.getSummary().isAccessible()) {
							nasDatastoreAccessible = true;
						} else {
							inaccessibleDatastore = hostDatastore;
						}
					}
				}
			}
			break;
		}
		boolean nasDatastoreCreated;
		// Missing: create it. Found but inaccessible: power off and unregister its VMs, destroy it
		// and create it again; a power-off failure returns at once.
		if (!nasDatastoreFound) {
			nasDatastoreCreated = CreateNASDatastore(serviceInstance, nfsRemotePath, nfsServerXml, localDatastoreName, hostName, isHostSpecified);
		} else {
			nasDatastoreCreated = true;
			if (!nasDatastoreAccessible) {
				vLogger.info("NAS Datastore is in inaccessible State:::");
				try {
					VirtualMachine[] datastoreVms = inaccessibleDatastore.getVms();
					if (datastoreVms != null) {
						for (VirtualMachine datastoreVm : datastoreVms) {
							if (datastoreVm != null) {
								vLogger.info(" removing VM :: " + datastoreVm.getName());
								try {
									SphereUtils.powerOffVmTask(datastoreVm);
								} catch (Exception e) {
									errorMsg = detailedErrorMsg = e.getMessage();
									errorCode = ErrorCodes.VM_UNABLE_TO_POWEROFF;
									restore_xml.setException("Unable to delete inaccessible NFS Datastore ",
											detailedErrorMsg, errorCode);
									return XmlUtils.ObjToXML(restore_xml);
								}
								datastoreVm.unregisterVM();
							}
						}
					}
					vLogger.info("Going to Destory DataStore " + inaccessibleDatastore.getName());
					inaccessibleDatastore.destroyDatastore();
					vLogger.info("Destoryed DataStore ");
					nasDatastoreCreated = CreateNASDatastore(serviceInstance, nfsRemotePath, nfsServerXml, localDatastoreName, hostName, isHostSpecified);
				} catch (ResourceInUse e) {
					System.out.println(e.toString());
					vLogger.debug("Unable to delete inaccessible NAS Datastore::" + e.toString());
					restore_xml.setException("Unable to delete inaccessible NFS Datastore.", e.toString(),
							ErrorCodes.UNABLE_TO_DELETE_NFS_DATASTORE);
					return XmlUtils.ObjToXML(restore_xml);
				} catch (RuntimeFault e) {
					System.out.println(e.toString());
					vLogger.debug("Prblem in NAS Destory or Creation:::" + e.toString());
					restore_xml.setException("Unable to Delete/ReCreate inaccessible NFS Datastore.", e.toString(),
							ErrorCodes.UNABLE_TO_DELETE_NFS_DATASTORE);
					return XmlUtils.ObjToXML(restore_xml);
				}
			}
		}
		vLogger.info("nasDatastoreCreStatus:::" + nasDatastoreCreated);
		// A false result covers both a failed first creation and a failed re-creation.
		if (!nasDatastoreCreated) {
			restore_xml.setException("Unable to Create NASDataStore.", "", ErrorCodes.UNABLE_TO_CREATE_NAS_DATASTORE);
			return XmlUtils.ObjToXML(restore_xml);
		}
		if (nasDatastoreCreated) {
			ManagedEntity[] refreshedHosts = new InventoryNavigator(serviceInstance.getRootFolder())
					.searchManagedEntities("HostSystem");
			vLogger.info("Created NAS datastore Name::" + localDatastoreName);
			System.out.println("Vcenter Restore::Going to get Uuid of datastore::");
			int refreshedIndex = 0;
			while (refreshedIndex < refreshedHosts.length) {
				HostSystem host = (HostSystem) refreshedHosts[refreshedIndex];
				Datastore[] refreshedDatastores = null;
				if (isHostSpecified) {
					if (host.getName().equals(hostName)) {
						refreshedDatastores = host.getDatastores();
					}
				} else {
					refreshedDatastores = host.getDatastores();
				}
				if (refreshedDatastores == null) {
					refreshedIndex++;
					continue;
				}
				if (refreshedDatastores.length > 0) {
					for (Datastore hostDatastore : refreshedDatastores) {
						if (hostDatastore.getName().equals(localDatastoreName)) {
							datastoreUrl = hostDatastore.getInfo().getUrl();
							if (isHostSpecified) {
								datastoreUrl = datastoreUrl.replace("ds://", "");
							}
							vLogger.info(hostDatastore.getName() + "::" + datastoreUrl);
						}
					}
				}
				break;
			}
			// Disk paths on the NFS datastore are written as "[nas] name" with backslashes turned
			// into slashes and keyed by DeviceKey, e.g. Name "web\web.vmdk" becomes "[nas]
			// web/web.vmdk". Each Controller attribute becomes a vmx key prefix to delete, and
			// each key joins diskKeyList for the later KEEP filter. Parse errors are only logged
			// and leave these collections empty.
			String datastorePrefix = "[" + localDatastoreName + "]" + " ";
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				builder = factory.newDocumentBuilder();
				source.setCharacterStream(new StringReader(vmdkXml));
				document = builder.parse(source);
				if (document.getElementsByTagName("VmDKFiles").getLength() != 0) {
					NodeList vmdkNodes = document.getElementsByTagName("VMDK");
					for (int index = 0; index < vmdkNodes.getLength(); index++) {
						Element vmdkElement = (Element) vmdkNodes.item(index);
						String controller = vmdkElement.getAttribute("Controller");
						String deviceKey = vmdkElement.getAttribute("DeviceKey");
						String vmdkName = vmdkElement.getAttribute("Name").replace('\\', '/');
						diskKeyToFileName.put(Integer.parseInt(deviceKey), datastorePrefix + vmdkName);
						diskKeyList.add(Integer.parseInt(deviceKey));
						controllerPrefixes.add(controller);
					}
				}
				vLogger.info("Restored Time Stamp::" + timeStamp);
			} catch (ParserConfigurationException e) {
				vLogger.debug("Error in Parsing XML::" + e.toString());
				System.out.println("Error in Parsing VMDK XML::" + e.toString());
			} catch (SAXException e) {
				vLogger.debug("Error in Parsing XML::" + e.toString());
				System.out.println("Error in Parsing VMDK XML::" + e.toString());
			}
			// Draws random UUIDs until getVmByUUID finds no VM using one.
			do {
				String candidateUuid = UUID.randomUUID().toString();
				if (SphereUtils.getVmByUUID(connection, candidateUuid) == null) {
					newUuid = candidateUuid;
				}
			} while (newUuid == null);
			String instanceUuid = convertUuidToVmxFormat(newUuid);
			vLogger.debug("Generated instanceUuid : " + instanceUuid);
			if (instanceUuid.startsWith("\"")) {
				instanceUuid = instanceUuid.substring(1);
			}
			if (instanceUuid.endsWith("\"")) {
				instanceUuid = instanceUuid.substring(0, instanceUuid.length() - 1);
			}
			// Values are stored unquoted here and quoted when applied below; uuid.bios is the
			// vmx-form UUID reversed character by character.
			replaceMap.put("vc.uuid", instanceUuid);
			replaceMap.put("uuid.bios", new StringBuffer(instanceUuid).reverse().toString());
			replaceMap.put("displayName", vmName);
			String sourceVmx = sourceVmxPath;
			File sourceVmxFile = new File(sourceVmx);
			String parent = sourceVmxFile.getParent();
			String sourceFileName = sourceVmxFile.getName();
			// unzipDir is the archive's folder plus its base name, e.g. "/b/conf/web.zip" gives
			// "/b/conf/web"; a file name without an extension leaves the base empty.
			int extensionIndex = sourceFileName.lastIndexOf('.');
			String baseName = "";
			if (extensionIndex > 0) {
				baseName = sourceFileName.substring(0, extensionIndex);
			}
			vLogger.info("Source VMX file Name::" + sourceVmx);
			String unzipDir = "";
			if (!parent.endsWith(pathSeparator)) {
				if (!parent.endsWith(".vmx")) {
					unzipDir = parent + pathSeparator + baseName;
				}
			} else {
				unzipDir = parent + baseName;
			}
			String vmxFileName = null;
			Map<String, String> zipFiles = null;
			// Only a path containing ".zip" is unzipped; the first extracted ".vmx" entry names
			// the vmx.
			if (sourceVmx.contains(".zip")) {
				try {
					zipFiles = FileUtils.unzipFiles(sourceVmx, unzipDir, true);
				} catch (Exception e) {
					if (e.getMessage().contains("not enough space")) {
						detailedErrorMsg = errorMsg = "Unable to process backup information : Error : Not enough space in the following location :"
								+ unzipDir;
					} else {
						detailedErrorMsg = errorMsg = "Uncompress zip file failed :: " + e.getMessage();
					}
					vLogger.debug("Uncompress zip file failed", e);
					errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
					restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
					return XmlUtils.ObjToXML(restore_xml);
				}
				if (zipFiles == null) {
					errorMsg = "VMX Uncompress zip file failed";
					detailedErrorMsg = "VMX Uncompress zip file failed";
					vLogger.debug("Uncompress zip file failed");
					restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.UNCOMPRESS_VMX_ZIP_FILE_FAILED);
					return XmlUtils.ObjToXML(restore_xml);
				}
			}
			if (zipFiles != null) {
				for (Map.Entry<String, String> file : zipFiles.entrySet()) {
					if (file.getKey().endsWith(".vmx")) {
						vmxFileName = file.getKey();
						break;
					}
				}
			}
			// For backupType 14 and 16 the vmx path is sourceVmxPath itself; for 12 it is the
			// extracted vmx inside unzipDir.
			if (backupType == 16 || backupType == 14) {
				unzipDir = sourceVmx;
			}
			String vmxPath;
			if (backupType == 12) {
				if (!unzipDir.endsWith(pathSeparator)) {
					vmxPath = unzipDir + pathSeparator + vmxFileName;
				} else {
					vmxPath = unzipDir + vmxFileName;
				}
			} else {
				vmxPath = unzipDir;
			}
			File vmxFile = new File(vmxPath);
			if (!vmxFile.exists()) {
				String message = "No config file available in location :" + vmxPath;
				vLogger.debug(message);
				errorMsg = message;
				detailedErrorMsg = message;
				errorCode = ErrorCodes.CONF_FILES_NOT_FOUND;
				restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
				return XmlUtils.ObjToXML(restore_xml);
			}
			// The hardware version is chosen from targetHostVersion as it stands here, before
			// findTargetResourcepool runs for this restore.
			Map<String, String> vmxProperties = FileUtils.readPropFileAsMap(vmxPath);
			String modifiedGuestVersion = SphereUtils.getTargetVmHwVersionAccordingToHost(targetHostVersion,
					vmxProperties.get("virtualHW.version"));
			String nvramName = vmName + ".nvram";
			replaceMap.put("virtualHW.version", modifiedGuestVersion);
			replaceMap.put("nvram", nvramName);
			// Every vmx key that starts with one of these prefixes is removed below.
			controllerPrefixes.add("sched.swap.derivedName");
			for (Map.Entry<String, String> entry : vmxProperties.entrySet()) {
				// ISO-backed entries lose their image (values ending in ".iso\"" become
				// "emptyBackingString") and any key containing ctkEnabled is set to FALSE.
				if (entry.getValue().endsWith(".iso\"")) {
					vmxProperties.put(entry.getKey(), "\"emptyBackingString\"");
				}
				if (entry.getKey().contains("ctkEnabled")) {
					vmxProperties.put(entry.getKey(), "\"FALSE\"");
				}
				for (String prefix : controllerPrefixes) {
					vLogger.info(" Key to remove :: " + prefix);
					if (entry.getKey().startsWith(prefix)) {
						keysToRemove.add(entry.getKey());
						vLogger.info(" Key added to remove :: " + entry.getKey());
					}
				}
				// A replacement applies to every vmx key that contains its key as a substring,
				// case-sensitively, e.g. "nvram" rewrites any key with "nvram" in it.
				for (Map.Entry<String, String> replaceEntry : replaceMap.entrySet()) {
					if (entry.getKey().contains(replaceEntry.getKey())) {
						vmxProperties.put(entry.getKey(), "\"" + replaceEntry.getValue() + "\"");
					}
				}
			}
			for (String key : keysToRemove) {
				vLogger.info(" key removed from VMX " + key);
				vmxProperties.remove(key);
			}
			// A non-empty snapshotDir becomes the VM's workingDir; snapshot.redoNotWithParent is
			// set to True in every case.
			if (!snapshotDir.isEmpty()) {
				vmxProperties.put("workingDir", "\"" + snapshotDir + "\"");
				vLogger.debug("Changing snapshot location to  :: " + snapshotDir);
			}
			vmxProperties.put("snapshot.redoNotWithParent", "\"True\"");
			ArrayList<VmDiskListing> listofVMdisks = null;
			String diskInfoFileName;
			// backupType 12 reads the disk info from the zip and keeps only disks whose keys
			// appear in vmdkXml; other types build their listings from vmdkXml alone.
			if (backupType == 12) {
				if (incrNum == 0) {
					diskInfoFileName = "Disks_full.info";
				} else {
					diskInfoFileName = "Disks_incr" + incrNum + ".info";
				}
			} else {
				diskInfoFileName = "BackupdiskInfoXml_full.xml";
			}
			String vmdiskinfoxml = "";
			if (backupType == 12) {
				vmdiskinfoxml = FileUtils.readFileAsString(zipFiles.get(diskInfoFileName));
			} else if (backupType == 16) {
				String vmxDir = vmxPath.substring(0, vmxPath.lastIndexOf('/'));
				String backupDir = vmxDir.substring(0, vmxDir.lastIndexOf("/"));
				vmdiskinfoxml = FileUtils.readFileAsString(backupDir + "/" + diskInfoFileName);
			}
			Map<String, Class> tagNameSpace = new HashMap<String, Class>();
			tagNameSpace.put("VmDisk", VmDiskListing.class);
			if (backupType == 12) {
				ArrayList<VmDiskListing> vmDisks = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(vmdiskinfoxml, tagNameSpace);
				dmapper = new ArrayList<DiskMapper>();
				if (diskKeyList != null) {
					ArrayList<VmDiskListing> selectedDisks = RemoveDisksUnSelectedForRestore(diskKeyList, vmDisks, filterList.KEEP);
					fillMappingDetails(selectedDisks);
					listofVMdisks = selectedDisks;
				}
			} else {
				try {
					builder = factory.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				source.setCharacterStream(new StringReader(vmdkXml));
				try {
					document = builder.parse(source);
				} catch (SAXException e) {
					e.printStackTrace();
					errorMsg = "Error in Parsing VMDK XML";
					detailedErrorMsg = e.toString();
					restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED);
					return XmlUtils.ObjToXML(restore_xml);
				}
				ArrayList<VmDiskListing> vmDisks = new ArrayList<VmDiskListing>();
				if (document.getElementsByTagName("VmDKFiles").getLength() != 0) {
					NodeList vmdkNodes = document.getElementsByTagName("VMDK");
					for (int index = 0; index < vmdkNodes.getLength(); index++) {
						// Listings built here have fixed values: 10,485,760 KB (10 GiB), thin,
						// persistent, not eagerly scrubbed; only controller, key, number and slot
						// come from vmdkXml.
						VmDiskListing disk = new VmDiskListing();
						Element vmdkElement = (Element) vmdkNodes.item(index);
						disk.diskController = vmdkElement.getAttribute("Controller");
						disk.deviceKey = Integer.parseInt(vmdkElement.getAttribute("DeviceKey"));
						disk.controllerNum = Integer.parseInt(vmdkElement.getAttribute("controllerNumber"));
						disk.controllerLoc = Integer.parseInt(vmdkElement.getAttribute("controllerLocation"));
						disk.diskUnitNum = 1;
						disk.CapacityInKB = 10485760L;
						disk.deviceType = "persistent";
						disk.isThinProvisioned = true;
						disk.isEagerlyScrub = false;
						disk.isExcluded = false;
						vmDisks.add(disk);
					}
				}
				listofVMdisks = vmDisks;
			}
			// The vmx is rewritten in place, then copied under backupLocation/conf/ with its own
			// name, and that copy is uploaded.
			FileUtils.writePropFile(vmxPath, vmxProperties);
			String confVmxPath;
			if (backupType == 12) {
				if (!backupLocation.endsWith(pathSeparator)) {
					confVmxPath = backupLocation + pathSeparator + "conf" + pathSeparator + vmxFileName;
				} else {
					confVmxPath = backupLocation + "conf" + File.separator + vmxFileName;
				}
			} else {
				String sourceVmxName = sourceVmxPath.substring(sourceVmxPath.lastIndexOf("/") + 1, sourceVmxPath.length());
				if (!backupLocation.endsWith(pathSeparator)) {
					confVmxPath = backupLocation + pathSeparator + "conf" + pathSeparator + sourceVmxName;
				} else {
					confVmxPath = backupLocation + "conf" + File.separator + sourceVmxName;
				}
				// The source folder is not owned here, so the cleanup removes only the conf
				// copy.
				unzipDir = "";
			}
			if (!FileUtils.copyFile(vmxPath, confVmxPath)) {
				System.out.println("Coping VMX File to the Conf Folder is Failed::");
				errorMsg = "Copy VMX File Failed.";
				detailedErrorMsg = "Copy VMX File Failed.";
				vLogger.debug("Copy VMX File Failed:");
				restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.COPY_VMX_FILE_FAILED);
				deleteUnzippedFiles(confVmxPath, unzipDir);
				return XmlUtils.ObjToXML(restore_xml);
			}
			// A fixed top-level folder is created on the datastore if absent, then a per-restore
			// subfolder named vmName_timestamp inside it.
			if (!foledrExistanceCheckInDatastore(dataStore, "VEMBUBDRIR")) {
				vLogger.info("VEMBUBDRIR Folder Does not Exist in the target Datstore Going to Create New Folder::");
				utils.createFolderInDatastore(serviceInstance, "VEMBUBDRIR", restoreDataCenter, DatastoreName);
			}
			utils.createFolderInDatastore(serviceInstance, "VEMBUBDRIR/" + vmName + "_" + timeStamp, restoreDataCenter, DatastoreName);
			String restoreDcname = restoreDataCenter.getName();
			if (SphereUtils.isVcenter(connection)) {
				String restoreDcValue = SphereUtils.ConstructFolderPathForDC(connection, restoreDataCenter);
				if (restoreDcValue != null) {
					restoreDcname = restoreDcValue;
				}
			}
			// Uploaded as vmName.vmx into the new subfolder from the conf copy.
			if (!uploadFileToDatastore(vmName + ".vmx", "VEMBUBDRIR/" + vmName + "_" + timeStamp, confVmxPath, restoreDcname, DatastoreName)) {
				System.out.println("VMX File Upload get Failed.");
				errorMsg = "VMX File Upload get Failed.";
				detailedErrorMsg = "VMX File Upload get Failed.";
				vLogger.debug("VMX File Upload get Failed.");
				restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.UPLOAD_VMX_FILE_FAILED);
				deleteUnzippedFiles(confVmxPath, unzipDir);
				return XmlUtils.ObjToXML(restore_xml);
			}
			try {
				// hostName is passed here, so on vCenter the named host's pool is used when that
				// host exists.
				resPool = findTargetResourcepool(restoreDataCenter, dataStore, DatastoreName, hostName);
			} catch (RemoteException e) {
				vLogger.debug("InstantRecovery:findTargetResporcepool : Exception - {}", e);
			}
			if (resPool == null) {
				errorMsg = "Target Resource Pool matching not found";
				detailedErrorMsg = "Target Resource Pool matching not found";
				vLogger.debug("Target Resource Pool matching error in InstantRecovery.");
				restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.VM_TARGET_RESOURCE_POOL_NOT_FOUND);
				deleteUnzippedFiles(confVmxPath, unzipDir);
				return XmlUtils.ObjToXML(restore_xml);
			}
			vLogger.debug("Target Resourcepool Name : " + resPool.getName());
			VirtualMachine rVmMachine;
			try {
				// Registered from the vmName.vmx in the timestamped subfolder under the display
				// name vmName_timestamp, which is how it is found again below.
				if (!registerVM(restoreDataCenter, resPool, dataStore, DatastoreName, "VEMBUBDRIR/" + vmName + "_" + timeStamp,
						vmName + "_" + timeStamp, vmName + ".vmx", vmName, hostName)) {
					vLogger.debug("Vm Register failed.");
					restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.VM_REGISTER_FAILED);
					deleteUnzippedFiles(confVmxPath, unzipDir);
					return XmlUtils.ObjToXML(restore_xml);
				}
				rVmMachine = (VirtualMachine) new InventoryNavigator(restoreDataCenter)
						.searchManagedEntity("VirtualMachine", vmName + "_" + timeStamp);
				if (rVmMachine == null) {
					errorMsg = "Restored VM handle not found";
					detailedErrorMsg = "Restored VM handle not found";
					vLogger.debug("Restored VM handle not found");
					restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.VM_HANDLE_NOT_FOUND);
					deleteUnzippedFiles(confVmxPath, unzipDir);
					return XmlUtils.ObjToXML(restore_xml);
				}
			} catch (NoPermission e) {
				detailedErrorMsg = errorMsg = "Creating VM failed : " + e.getMessage();
				errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
				vLogger.debug(errorMsg);
				restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
				deleteUnzippedFiles(confVmxPath, unzipDir);
				return XmlUtils.ObjToXML(restore_xml);
			} catch (Exception e) {
				vLogger.debug("createVmFromVmconfigInfo (2) : Exception - {}", e);
				detailedErrorMsg = errorMsg = e.getMessage();
				restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.VM_REGISTER_FAILED);
				deleteUnzippedFiles(confVmxPath, unzipDir);
				return XmlUtils.ObjToXML(restore_xml);
			}
			// Disks from the vmx are replaced by disks attached to the files on the NFS datastore.
			if (!removeAndReAddVMDisksInstantRecovery(rVmMachine, listofVMdisks, diskKeyToFileName)) {
				errorMsg = "Unable to add new virtual disk in the target VM";
				detailedErrorMsg = "Unable to add new virtual disk in the target VM";
				vLogger.debug("Unable to add new virtual disk in the target VM");
				restore_xml.setException(errorMsg, detailedErrorMsg, ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED);
				deleteUnzippedFiles(confVmxPath, unzipDir);
				return XmlUtils.ObjToXML(restore_xml);
			}
			// VM identity and snapshot details are written to the result only when a snapshot is
			// requested.
			if (createSnapshot != 0) {
				vLogger.debug("Creating snapshot for disks writes in Quick VM Recovery ");
				SnapshotManager snapshotmgr = new SnapshotManager(rVmMachine, vLogger);
				String snapShotName = "sg-QVR-snap";
				VirtualMachineSnapshot snapMor = snapshotmgr.createSnapshot(snapShotName);
				if (snapMor == null) {
					if (snapshotmgr.getErrorMessage().isEmpty()) {
						errorMsg = "Snapshot Creation Failed for - sg-QVR-snap ";
						detailedErrorMsg = "Snapshot Creation Failed for - sg-QVR-snap ";
					} else {
						detailedErrorMsg = errorMsg = snapshotmgr.getErrorMessage();
					}
					vLogger.debug(errorMsg);
					restore_xml.setException(errorMsg, errorMsg, ErrorCodes.SNAP_CREATE_FAILED);
					deleteUnzippedFiles(confVmxPath, unzipDir);
					return XmlUtils.ObjToXML(restore_xml);
				}
				restore_xml.vmName = rVmMachine.getName();
				restore_xml.vmMor = rVmMachine.getMOR().val;
				restore_xml.vmuuid = rVmMachine.getConfig().instanceUuid;
				restore_xml.snapMor = snapMor.getMOR().val;
				restore_xml.snapShotName = snapShotName;
			}
			try {
				// A power-on failure sets errorMsg but does not change the Success response.
				if (powerOn != 0 && !SphereUtils.powerOnVmTask(rVmMachine)) {
					errorMsg = "Error while Powering on VM";
					detailedErrorMsg = "Error while Powering on VM";
					vLogger.debug(errorMsg);
				}
			} catch (Exception e) {
				vLogger.debug(e.getMessage());
			}
			// Only zip-based restores clean up here; for other types the conf copy stays.
			if (backupType == 12) {
				deleteUnzippedFiles(confVmxPath, unzipDir);
			}
		}
		restore_xml.responseStatus = "Success";
		return XmlUtils.ObjToXML(restore_xml);
	}

	/*=============================================================================
	 * METHOD NAME	 :	restoreVMDisk
	 * INPUT		 : 	Target VM, backup location and disk selection
	 * OUTPUT		 :  String :xml - Status and some more data
	 * =============================================================================*/
	protected String restoreVMDisk(ServiceInstance serviceInstance, String vmName, String backupDirectory, String diskIndexes,
			int incrNum, String DatastoreName, String DataCenterName, String diskProvisionTypes) throws InterruptedException {
		// Adds backed-up disks to an existing VM found by name. Indexes, datastores, provisioning
		// codes and datacenters arrive joined by "@!@"; a blank datacenter string leaves
		// DataCenterNames null, which makes each datastore's datacenter be searched for. Extracted
		// files are cleaned up whenever the VM was found.
		restore_xml = new _restore();
		ArrayList<Integer> diskKeyList = null;
		ArrayList<String> DatastoreNames = null;
		ArrayList<String> DataCenterNames = null;
		ArrayList<String> diskTypeList = null;
		if (diskIndexes.trim().length() > 0) {
			diskKeyList = TokenizeDelimiterSeperatedString(diskIndexes, returnType.INTEGER);
		}
		if (DatastoreName.trim().length() > 0) {
			DatastoreNames = TokenizeDelimiterSeperatedString(DatastoreName, returnType.STRING);
		}
		if (diskProvisionTypes.trim().length() > 0) {
			diskTypeList = TokenizeDelimiterSeperatedString(diskProvisionTypes, returnType.STRING);
		}
		if (DataCenterName.trim().length() > 0) {
			if (DataCenterName == "") {
				DataCenterNames = null;
			} else {
				DataCenterNames = TokenizeDelimiterSeperatedString(DataCenterName, returnType.STRING);
			}
		}
		VirtualMachine vmMr = (VirtualMachine) SphereUtils.getEntityByName(serviceInstance, "VirtualMachine", vmName);
		if (vmMr == null) {
			restore_xml.setException("Virtual Machine Not Found", "Virtual Machine Not Found", ErrorCodes.VM_NOT_FOUND);
		} else {
			if (!reconfigureAndAddDisks(serviceInstance, vmMr, backupDirectory, diskKeyList, incrNum, DatastoreNames, DataCenterNames, diskTypeList)) {
				restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
			}
			cleanupFiles(backupDirectory);
		}
		return XmlUtils.ObjToXML(restore_xml);
	}

	private boolean reconfigureAndAddDisks(ServiceInstance serviceInstance, VirtualMachine vmMr, String backupDirectory,
			ArrayList<Integer> diskKeyList, int incrNum, ArrayList<String> DatastoreNames, ArrayList<String> DataCenterNames,
			ArrayList<String> diskTypeList) throws InterruptedException {
		// Steps in order: prepare the VM and disk data, list its current disks, take a protective
		// snapshot, add the disks, take a second snapshot, then record which disks are new. A
		// failure after the protective snapshot reverts to it and deletes it.
		if (vmMr == null) {
			errorMsg = "Virtual Machine not Found";
			detailedErrorMsg = "Virtual Machine not Found";
			vLogger.debug("Virtual Machine not Found");
			restore_xml.setException("Virtual Machine not Found ", "Virtual Machine not Found ",
					ErrorCodes.VM_NOT_FOUND);
			return false;
		}
		// The VM's vmx path gives datastore, folder and file; new disks go into that datastore and
		// folder.
		String[] vmPathParts = parseDatastoreAndFolderAndFilename(vmMr.getConfig().getFiles().vmPathName);
		System.out.println(vmPathParts.length);
		if (!reconfigureVirtualMachine(vmMr, backupDirectory, diskKeyList, incrNum, DatastoreNames, DataCenterNames, diskTypeList, vmPathParts)) {
			return false;
		}
		vLogger.debug("Listing Disks");
		// Disks present before the restore, used at the end to find the ones added.
		ArrayList<VmDiskListing> existingVmDisks = SphereUtils.getHarddiskListing(vmMr.getConfig().hardware.device,
				serviceInstance.getServerConnection(), false);
		vLogger.debug("Creating snapshot for disks writes");
		SnapshotManager snapshotmgr = new SnapshotManager(vmMr, vLogger);
		if (snapshotmgr.createSnapshot("sg-protective-snap") == null) {
			if (snapshotmgr.getErrorMessage().isEmpty()) {
				errorMsg = "Snapshot Creation Failed for - sg-protective-snap ";
				detailedErrorMsg = "Snapshot Creation Failed for - sg-protective-snap ";
			} else {
				detailedErrorMsg = errorMsg = snapshotmgr.getErrorMessage();
			}
			vLogger.debug(errorMsg);
			restore_xml.setException(errorMsg, errorMsg, ErrorCodes.SNAP_CREATE_FAILED);
			return false;
		}
		// parseDatastoreAndFolderAndFilename returns three slots, so this depends only on
		// addVmDisks; a VM at the datastore root uses its name as folder.
		if (vmPathParts.length == 3 && !addVmDisks(vmMr, vmPathParts[0], vmPathParts[1] != null ? vmPathParts[1] : vmMr.getName(), DatastoreNames)) {
			errorMsg = "addVmDisks Failed ";
			detailedErrorMsg = "addVmDisks Failed ";
			errorCode = ErrorCodes.ADD_VM_DISKS_FAILED;
			String revertResult = SphereUtils.revertAndDeleteSnapshot(vmMr.getConfig().instanceUuid, "sg-protective-snap",
					vmMr.getName(), vmMr.getMOR().val, vLogger, serviceInstance);
			// revertAndDeleteSnapshot answers with XML; the revert counts as done when any Restore
			// element has responseStatus "Success".
			boolean revertSucceeded = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(revertResult));
			Document document = null;
			try {
				document = builder.parse(source);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			NodeList restoreNodes = document.getElementsByTagName("Restore");
			for (int index = 0; index < restoreNodes.getLength(); index++) {
				Node node = restoreNodes.item(index);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String responseStatus = ((Element) node).getAttribute("responseStatus");
					vLogger.debug("Revert and Delete Snapshot  is  " + responseStatus);
					if (responseStatus.equals("Success")) {
						revertSucceeded = true;
					} else {
						vLogger.debug("Revert and Delete Snapshot is  " + responseStatus);
					}
				}
			}
			if (!revertSucceeded) {
				errorMsg = "Revert and delete Protective SnapShot Failed ";
				detailedErrorMsg = "Revert and delete Protective SnapShot Failed ";
				errorCode = ErrorCodes.SNAP_REVERT_AND_DELETE_FAILED;
			}
			return false;
		}
		vLogger.debug("Creating snapshot for disks writes");
		// Second snapshot, taken after the disks are added; on success the protective snapshot is
		// kept.
		VirtualMachineSnapshot snapMor = snapshotmgr.createSnapshot("sg-snap");
		if (snapMor == null) {
			if (snapshotmgr.getErrorMessage().isEmpty()) {
				errorMsg = "Snapshot Creation Failed for - sg-snap ";
				detailedErrorMsg = "Snapshot Creation Failed for - sg-snap ";
				errorCode = ErrorCodes.SNAP_CREATE_FAILED;
			} else {
				detailedErrorMsg = errorMsg = snapshotmgr.getErrorMessage();
				errorCode = ErrorCodes.SNAP_CREATE_FAILED;
			}
			vLogger.debug(errorMsg);
			String revertResult = SphereUtils.revertAndDeleteSnapshot(vmMr.getConfig().instanceUuid, "sg-protective-snap",
					vmMr.getName(), vmMr.getMOR().val, vLogger, serviceInstance);
			boolean revertSucceeded = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(revertResult));
			Document document = null;
			try {
				document = builder.parse(source);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			NodeList restoreNodes = document.getElementsByTagName("Restore");
			for (int index = 0; index < restoreNodes.getLength(); index++) {
				Node node = restoreNodes.item(index);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String responseStatus = ((Element) node).getAttribute("responseStatus");
					vLogger.debug("Revert and Delete Snapshot  is  " + responseStatus);
					if (responseStatus.equals("Success")) {
						revertSucceeded = true;
					} else {
						vLogger.debug("Revert and Delete Snapshot is  " + responseStatus);
					}
				}
			}
			if (!revertSucceeded) {
				errorMsg = "Revert and delete Protective SnapShot Failed ";
				detailedErrorMsg = "Revert and delete Protective SnapShot Failed ";
				errorCode = ErrorCodes.SNAP_REVERT_AND_DELETE_FAILED;
			}
			return false;
		}
		// New device keys are copied into the mappers by matching disk names, as in
		// restoreVmFiles.
		restore_xml.snapMor = snapMor.getMOR().val;
		ArrayList<VmDiskListing> currentVmDisks = SphereUtils.getHarddiskListing(vmMr.getConfig().hardware.device,
				serviceInstance.getServerConnection(), false);
		for (VmDiskListing disks : currentVmDisks) {
			for (DiskMapper dMapper : dmapper) {
				if (dMapper.modifiedDiskName.equalsIgnoreCase(disks.vmDiskName)) {
					dMapper.modifiedDiskKey = disks.deviceKey;
				}
			}
		}
		// Keep only the disks added by this restore
		ArrayList<VmDiskListing> addedDisks = RemoveDisksUnSelectedForRestore(existingVmDisks, currentVmDisks, filterList.REMOVE);
		Datastore dataStore = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", vmPathParts[0]);
		if (dataStore == null) {
			detailedErrorMsg = errorMsg = "Datastore : " + vmPathParts[0] + " not found";
			vLogger.debug("Datastore : " + vmPathParts[0] + " not found");
			errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
		}
		// A null datacenter name makes validateDatacenterAndDatastore search the datacenters for
		// this datastore.
		Datacenter dc = validateDatacenterAndDatastore(null, vmPathParts[0], dataStore);
		if (dc != null) {
			restore_xml.datacenterName = dc.getName();
		}
		restore_xml.diskInfo = addedDisks;
		restore_xml.datastoreName = vmPathParts[0];
		restore_xml.mapper = dmapper;
		return true;
	}

	private boolean reconfigureVirtualMachine(VirtualMachine vmMr, String backupDirectory, ArrayList<Integer> diskKeyList, int incrNum,
			ArrayList<String> DatastoreNames, ArrayList<String> DataCenterNames, ArrayList<String> diskTypeList, String[] vmPathParts) {
		// Unzips the config archive into backupDirectory itself and reads the disk info from it,
		// e.g. incrNum 2 uses "config_incr2.zip" and "Disks_incr2.info".
		if (!backupDirectory.endsWith(File.separator)) {
			backupDirectory += File.separator;
		}
		String confFileName;
		if (incrNum == 0) {
			confFileName = "config_full.zip";
		} else {
			confFileName = "config_incr" + incrNum + ".zip";
		}
		if (!FileUtils.isFilePresent(backupDirectory)) {
			vLogger.debug("No config file available in location : " + backupDirectory + confFileName);
		}
		Map<String, String> zipFiles;
		try {
			zipFiles = FileUtils.unzipFiles(backupDirectory + confFileName, backupDirectory, false);
		} catch (Exception e) {
			if (e.getMessage().contains("not enough space")) {
				detailedErrorMsg = errorMsg = "Unable to process backup information : Error : Not enough space in the following location :"
						+ backupDirectory;
			} else {
				detailedErrorMsg = errorMsg = "Uncompress zip file failed :: " + e.getMessage();
			}
			vLogger.debug("Uncompress zip file failed", e);
			errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
			return false;
		}
		if (zipFiles == null) {
			errorMsg = "Uncompress zip file failed";
			detailedErrorMsg = "Uncompress zip file failed";
			vLogger.debug("Uncompress zip file failed");
			restore_xml.setException("Configutation files not found ", "Configutation files not found ",
					ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED);
			return false;
		}
		String diskInfoFileName;
		if (incrNum == 0) {
			diskInfoFileName = "Disks_full.info";
		} else {
			diskInfoFileName = "Disks_incr" + incrNum + ".info";
		}
		String vmdiskinfoxml = FileUtils.readFileAsString(zipFiles.get(diskInfoFileName));
		restore_xml.vmName = vmMr.getName();
		restore_xml.vmMor = vmMr.getMOR().val;
		restore_xml.vmuuid = vmMr.getConfig().instanceUuid;
		Map<String, Class> tagNameSpace = new HashMap<String, Class>();
		tagNameSpace.put("VmDisk", VmDiskListing.class);
		ArrayList<VmDiskListing> vmDisks = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(vmdiskinfoxml, tagNameSpace);
		if (diskKeyList != null) {
			vmDisks = RemoveDisksUnSelectedForRestore(diskKeyList, vmDisks, filterList.KEEP);
		}
		// Provisioning codes apply by position: "0" thin, "1" thick and eagerly scrubbed, anything
		// else thick without scrubbing. A missing or short code list throws, is caught and logged,
		// and leaves the remaining disks as read from the backup.
		try {
			for (int index = 0; index < vmDisks.size(); index++) {
				VmDiskListing disk_xml = vmDisks.get(index);
				String vmDiskType = diskTypeList.get(index);
				if (vmDiskType.equals("0")) {
					disk_xml.isThinProvisioned = true;
					disk_xml.isEagerlyScrub = false;
				} else if (vmDiskType.equals("1")) {
					disk_xml.isThinProvisioned = false;
					disk_xml.isEagerlyScrub = true;
				} else {
					disk_xml.isThinProvisioned = false;
					disk_xml.isEagerlyScrub = false;
				}
			}
		} catch (Exception e) {
			System.out.println("Vmdisktypes not found" + e);
			vLogger.debug("Virtual machine disk types not found - {}", e);
		}
		// Per-datastore totals are checked first, with thin and thick disks counted alike.
		if (!isSpaceAvailableForDisksInDataStore(vmDisks, DatastoreNames, diskKeyList)) {
			restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
			return false;
		}
		// Distinct datastores in hash order; each gets a datacenter check, a space check over all
		// selected thick disks, and a folder named after the VM's own folder.
		ArrayList<String> dataStorenames = new ArrayList<String>(DatastoreNames);
		HashSet<String> dataStoreHashSet = new HashSet<String>();
		dataStoreHashSet.addAll(dataStorenames);
		dataStorenames.clear();
		dataStorenames.addAll(dataStoreHashSet);
		for (int index = 0; index < dataStorenames.size(); index++) {
			Datastore dataStore = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", dataStorenames.get(index));
			if (dataStore == null) {
				detailedErrorMsg = errorMsg = "Datastore : " + dataStorenames.get(index) + " not found";
				vLogger.debug("Datastore : " + dataStorenames.get(index) + " not found");
				errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
				return false;
			}
			Datacenter dc;
			if (DataCenterNames == null) {
				dc = validateDatacenterAndDatastore(null, dataStorenames.get(index), dataStore);
			} else {
				// DataCenterNames runs parallel to DatastoreNames; indexOf takes the first
				// position of the name, e.g. [ds1, ds2, ds1] with [dcA, dcB, dcA] gives ds1 the
				// datacenter dcA.
				dc = validateDatacenterAndDatastore(DataCenterNames.get(DatastoreNames.indexOf(dataStorenames.get(index))), dataStorenames.get(index), dataStore);
			}
			if (!isSpaceAvailableInDs(dataStore, vmDisks)) {
				vLogger.debug("No space available in datastore : " + dataStore.getName());
				return false;
			}
			String restoreFolderName;
			if (vmPathParts[1] != null) {
				restoreFolderName = vmPathParts[1];
			} else {
				restoreFolderName = vmMr.getName();
			}
			if (!createFolderForDiskRestore(restoreFolderName, dc, dataStore, dataStorenames.get(index))) {
				return false;
			}
		}
		// State for addVmDisks: a fresh mapping, this disk list as bmrDiskInfo_xml, and controller
		// counters from the VM's current devices.
		dmapper = new ArrayList<DiskMapper>();
		fillMappingDetails(vmDisks);
		setBmrDiskInfo(vmDisks);
		GetControllorDetails(vmMr);
		String powerState = vmMr.getSummary().runtime.powerState.toString();
		restore_xml.vmPowerState = false;
		// A powered-on VM is powered off first, and vmPowerState records that it was on.
		if (powerState.equalsIgnoreCase("poweredOn")) {
			restore_xml.vmPowerState = true;
			try {
				SphereUtils.powerOffVmTask(vmMr);
			} catch (Exception e) {
				errorMsg = detailedErrorMsg = e.getMessage();
				errorCode = ErrorCodes.VM_UNABLE_TO_POWEROFF;
				restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts IDE and other disks in the list (null types become "scsi" in place) and reports
	 * whether the non-IDE disks plus scsiDisk exceed 15 per existing SCSI controller, e.g. one
	 * controller with 10 disks plus 6 more gives 15 < 16, so true. Reads scsiKeyArr, which
	 * GetControllorDetails fills.
	 */
	private boolean isGuestShutDownRequired(ArrayList<Integer> diskKeyList, ArrayList<VmDiskListing> vmdisks_bmrxml) {
		boolean shutDownRequired = false;
		int ideCount = 0;
		int scsiCount = 0;
		for (VmDiskListing vmDisk_bmrxml : vmdisks_bmrxml) {
			vmDisk_bmrxml.diskController = vmDisk_bmrxml.diskController == null ? "scsi" : vmDisk_bmrxml.diskController;
			if (vmDisk_bmrxml.diskController.equalsIgnoreCase("ide")) {
				ideCount++;
				continue;
			}
			scsiCount++;
		}
		if (ideDisk + ideCount > 4 && scsiKeyArr.size() * 15 < 4 - (ideDisk + ideCount)) {
			shutDownRequired = true;
		}
		if (scsiKeyArr.size() * 15 < scsiCount + scsiDisk) {
			shutDownRequired = true;
		}
		return shutDownRequired;
	}

	/**
	 * Splits a "[datastore] folder/file" path into datastore, folder and file name
	 */
	private static String[] parseDatastoreAndFolderAndFilename(String vmPathName) {
		// Splits "[ds] folder/file" at the first "]" and last "/": "[ds1] web/web.vmx" gives
		// {"ds1", "web", "web.vmx"}, "[ds1] a/b/c.vmx" gives folder "a/b", and "[ds1] web.vmx"
		// gives a null folder. Expects one space after "]".
		int datastoreEnd = vmPathName.indexOf(']');
		int lastSlash = vmPathName.lastIndexOf('/');
		String[] parts = new String[3];
		parts[0] = vmPathName.substring(1, datastoreEnd);
		if (lastSlash == -1) {
			parts[1] = null;
			parts[2] = vmPathName.substring(datastoreEnd + 2);
		} else {
			parts[1] = vmPathName.substring(datastoreEnd + 2, lastSlash);
			parts[1] = SphereUtils.removeTailingSlash(parts[1]);
			parts[2] = vmPathName.substring(lastSlash + 1);
		}
		return parts;
	}

	private void AddExistingVmDisksFromVmFolder(String vmFolderName, String DatastoreName) {
		// Adds the names of all .vmdk files in "[datastore] folder" to existingDisks, which
		// GetControllorDetails creates; failures are logged and leave the list as it was.
		try {
			String dsFolderName = "[" + DatastoreName + "] " + vmFolderName;
			HostDatastoreBrowser browser = ((Datastore) SphereUtils.getEntityByName(connection, "Datastore",
					DatastoreName)).getBrowser();
			HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
			searchSpec.matchPattern = new String[] { "*.vmdk" };
			Task task = browser.searchDatastore_Task(dsFolderName, searchSpec);
			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to add existing vm disks from vm folder.");
			if (taskinfo.status == 1) {
				for (FileInfo fileInfo : ((HostDatastoreBrowserSearchResults) task.getTaskInfo().result).file) {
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
	 * Adds the BMR disks to the VM, picking a free controller for each disk
	 * @param vmMr
	 * @param DatastoreName
	 * @param vmFolderName
	 * @param datastoreNames
	 * @return
	 * @throws InterruptedException
	 */
	private boolean addVmDisks(VirtualMachine vmMr, String DatastoreName, String vmFolderName, ArrayList<String> datastoreNames) throws InterruptedException {
		// Adds each disk in bmrDiskInfo_xml to the VM as a new file in vmFolderName, one
		// reconfigure task per disk. Names are made unique against existingDisks, controller keys
		// come from the counters GetControllorDetails filled, and the nth disk goes to the nth
		// entry of datastoreNames. Any exception or failed task returns false, and disks already
		// added stay.
		int deviceKey = -1;
		int ctr=0;
		vLogger.debug(DatastoreName + " :: " + vmFolderName);
		AddExistingVmDisksFromVmFolder(vmFolderName, DatastoreName);
		/*Controller key logic*/
		try {
			for (VmDiskListing vmDisk_bmrxml : bmrDiskInfo_xml) {
				int deviceKeyTemp = deviceKey;
				/* Get the controller key*/
				System.out.println(vmDisk_bmrxml.diskController);
				int iterCount=1;
				String name = vmDisk_bmrxml.vmDiskName;
				// Each clash appends "_n" before the last dot of the current name, so "web.vmdk"
				// becomes "web_1.vmdk", then "web_1_2.vmdk"; at most 63 renames are tried.
				while(existingDisks.contains(vmDisk_bmrxml.vmDiskName)) {
					name = name.substring(0, vmDisk_bmrxml.vmDiskName.lastIndexOf(".")).concat("_").concat(String.valueOf(iterCount)).concat(".vmdk");
					vmDisk_bmrxml.vmDiskName = name;
					iterCount++;
					if (iterCount==64) break;
				}
				
				existingDisks.add(name);
				
				for(DiskMapper dMapper : dmapper){
					if( dMapper.diskKey == vmDisk_bmrxml.deviceKey)
					{
						dMapper.modifiedDiskName  = name;
					}
				}
				System.out.print(vmDisk_bmrxml.diskController);
				vmDisk_bmrxml.diskController = vmDisk_bmrxml.diskController == null ? "scsi" : vmDisk_bmrxml.diskController;
				System.out.println(": After :"+vmDisk_bmrxml.diskController);
				// A SCSI controller is ensured when the disk is SCSI or when counted IDE devices
				// plus the new disks pass four; the new controller keys are appended to
				// scsiKeyArr.
				if ((ideDisk + bmrDiskInfo_xml.size()) > 4 || vmDisk_bmrxml.diskController.equalsIgnoreCase("scsi")) {
					vLogger.debug("disk_xml.diskController :: "+ vmDisk_bmrxml.diskController);
					vLogger.debug("Restore Disk count in Disk info xml :: "+bmrDiskInfo_xml.size());
					vLogger.debug("scsi controller availability status :: "+ scsiCtrlrAvail);
					if (!scsiCtrlrAvail) {
						vLogger.debug("Need to add scsi controller");
						AddScsiController(vmMr, -1, -1, -1);
						/** Fetch devices key after added the device */
						for (VirtualDevice vd : vmMr.getConfig().getHardware().device) {
							if (vd instanceof VirtualSCSIController) {
								scsiKeyArr.add(vd.key);
								scsiCtrlrAvail = true;
							}
						}
					}
				}
				// IDE disk while fewer than four IDE devices are counted: the first IDE controller
				// with no devices or fewer than two takes it. If none qualifies, deviceKeyTemp
				// stays -1.
				if (vmDisk_bmrxml.diskController.equalsIgnoreCase("ide") && ideDisk < 4) {
					for (VirtualDevice vd2 : vmMr.getConfig().getHardware().device) {
						if (vd2 instanceof VirtualIDEController) {
							if (((VirtualIDEController) vd2).getDevice() == null) {
								vLogger.debug("Adding Disk to IDE device.key ::"+vd2.key );
								deviceKeyTemp = vd2.key;
								break;
							} else if (((VirtualIDEController)vd2).device.length < 2) {
								vLogger.debug(" Adding Disk to IDE device.key ::"+vd2.key );
								deviceKeyTemp = vd2.key;
								break;
							}
						}
					}
					vLogger.debug("num of ideDisk :"+ideDisk+":: cKey ::"+deviceKeyTemp);
					ideDisk += 1;
				} else if(vmDisk_bmrxml.diskController.equalsIgnoreCase("sata")){
					// SATA: a SATA controller is added if none exists; if that fails the disk goes
					// to a SCSI controller instead, adding one if needed.
					if (!sataCtrlrAvail && !AddSataController(vmMr, -1, -1, -1)) {
						if (!scsiCtrlrAvail || scsiKeyArr.size() == 0) {
							AddScsiController(vmMr, -1, -1, -1);
							/** Fetch devices key after added the device */
							for (VirtualDevice vd : vmMr.getConfig().getHardware().device) {
								if (vd instanceof VirtualSCSIController) {
									scsiKeyArr.add(vd.key);
									scsiCtrlrAvail = true;
								}
							}
							
						}
						vLogger.debug("scsiKeyArr.size() :: "+scsiKeyArr.size());
						// scsiDisk / 15 is integer division before ceil, so disks 0–14 map to the
						// first SCSI key and 15–29 to the second; SATA uses 29 per key the same
						// way.
						deviceKeyTemp = scsiKeyArr.get((int) Math.ceil(scsiDisk / 15));
						scsiDisk += 1;
					} else {
						deviceKeyTemp = sataKeyArr.get((int) Math.ceil(sataDisk / 29));
						sataDisk += 1;
					}
				} else {
					// Every other case (SCSI, or IDE once four IDE devices are counted) takes a
					// SCSI key if any exists; otherwise -1 is kept.
					if (scsiCtrlrAvail) {
						vLogger.debug("scsiKeyArr.size() :: "+scsiKeyArr.size());
						if (scsiKeyArr.size() != 0) {
							deviceKeyTemp = scsiKeyArr.get((int) Math.ceil(scsiDisk / 15));
							scsiDisk += 1;
						}
					}
				}
				vLogger.debug("Number of Scsi disks : " + scsiDisk + ": number of Ide Disks :" + ideDisk + ": number of Sata Disks :" + sataDisk); 
				vLogger.debug("Controller Type Being Added is :: " + vmDisk_bmrxml.diskController + " :: ControllerKey is :: " + deviceKeyTemp);
				vmDisk_bmrxml.controllerLoc = -1;			
				vLogger.debug("disk_xml.controllerLoc."+vmDisk_bmrxml.controllerLoc);
				//We doing the ctrlLoc as -1, so it autoAdjust Bus/Ctrl slot for the disk being attached.

				VirtualDeviceConfigSpec vdiskSpecReadd = createDiskSpec(vmDisk_bmrxml, deviceKeyTemp, datastoreNames.get(ctr), vmFolderName);
				// datastoreNames needs one entry per disk; ctr advances only after a successful
				// add.
				VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
				vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { vdiskSpecReadd});
				Task task = vmMr.reconfigVM_Task(vmConfigSpec);
				vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to add disks.");
				if (taskinfo.status != 1) {
					vLogger.debug("Reconfiguring Failed :: "+ taskinfo.runTimeError);
					errorMsg = "Error while adding disk";
					detailedErrorMsg = "Error while adding disk";
					vLogger.debug("Error while adding disk - Task Failed");
					errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
					return false;
				} else {
					vLogger.debug("Disk(s) added.");
					ctr++;
				}
			}
		} catch (Exception e) {
			vLogger.debug("AddVMDisks : Exception while getting Controller Key to add Disks  - {}", e);
			return false;
		}
		return true;
	}
	
	/*=============================================================================
	 * METHOD NAME		: AddSataController
	 * INPUT			: VmMOR,Key
	 * OUTPUT			: boolean val True or False based on result
	 * =============================================================================*/
	protected boolean AddSataController(VirtualMachine vmMORef,int key,int contrllerKey, int busNumber) throws InterruptedException {
		// Needs hardware version 10 or later, read from the last two characters of the version
		// string: "vmx-13" gives 13, while "vmx-9" parses "-9" and is rejected. Adds an AHCI
		// controller under the PCI controller on the bus chosen by
		// SetVirtualAHCIControllerDetails, then appends the keys of all SATA controllers now on
		// the VM to sataKeyArr.
		String vmVersion = vmMORef.getConfig().version;
		int version = Integer.parseInt(vmVersion.substring(vmVersion.length()-2));
			
		if(version < 10){
			vLogger.debug("virtualmachine hardware version lower than 10 is not compatible");
			return false;
		}
		
		VirtualMachineConfigInfo vmci = vmMORef.getConfig();
        VirtualPCIController pci = null;
        Set<Integer> restrictedBus = new HashSet<Integer>();
        for (VirtualDevice v : vmci.getHardware().getDevice()) {
            if (v instanceof VirtualPCIController) {
                pci = (VirtualPCIController) v;
            } else if (v instanceof VirtualSATAController) {
            	restrictedBus.add(((VirtualSATAController) v).getBusNumber());
            }
        }

        if (pci == null) {
            vLogger.debug("No PCI controller found for adding SATA controller");
            return false;
        }
        VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
        /*============================================================
         * Adding new SATA Controller with unique bus number
        =============================================================*/   
        VirtualDeviceConfigSpec sataConfigSpec = new VirtualDeviceConfigSpec();
        sataConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.add);       
        VirtualAHCIController satacontroller = SetVirtualAHCIControllerDetails(key, contrllerKey, busNumber, restrictedBus, pci);
        sataConfigSpec.setDevice(satacontroller);       
        vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { sataConfigSpec });
        try{
            Task task = vmMORef.reconfigVM_Task(vmConfigSpec);
            vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to add SATAController");
            if (taskinfo.status != 1) {               
            	vLogger.debug("Error while adding sata controller  - Task Failed");
                return false;
            } else {
            	vLogger.debug("SATAController added.");
            }
        } catch(RemoteException e){
        	vLogger.debug("Controller adding failed {} -", e);
            return false;
        }
		/* Fetch devices key after added the device */
		for (VirtualDevice vd : vmMORef.getConfig().getHardware().device) {
			if (vd instanceof VirtualSATAController) {
				sataKeyArr.add(vd.key);			
				sataCtrlrAvail=true;
			}
		}
		return true;
	}
	
	/*=============================================================================
	 * METHOD NAME		: addSCSIController
	 * INPUT			: VmMOR, key, controller key, bus number
	 * OUTPUT			: boolean val True or False based on result
	 * =============================================================================*/
	protected boolean AddScsiController(VirtualMachine vmMORef,int key,int contrllerKey, int busNumber) throws InterruptedException{
		// Adds an LSI Logic SAS controller under the VM's PCI controller, with existing SCSI bus
		// numbers excluded from automatic bus choice. Without a PCI controller it returns false
		// with a message in restore_xml.vException and errorCode unchanged; a failed task sets the
		// error fields.
		VirtualMachineConfigInfo vmci = vmMORef.getConfig();
		VirtualPCIController pci = null;
	    Set<Integer> restrictedBus = new HashSet<Integer>();
	    for (VirtualDevice v : vmci.getHardware().getDevice()) {
	        if (v instanceof VirtualPCIController) {
	            pci = (VirtualPCIController) v;
	        } else if (v instanceof VirtualSCSIController) {
	        	restrictedBus.add(((VirtualSCSIController) v).getBusNumber());
	        }
	    }
	
	    if (pci == null) {
	    	restore_xml.vException.message = "No PCI controller found";
	    	restore_xml.vException.message = "No PCI controller found for Adding SCSI controller";
	        return false;
	    }
	
	    /*==============================================================
	     * Adding new SCSI Controller with unique bus number 
	    ==============================================================*/ 
	    VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
	               
	    VirtualDeviceConfigSpec scsiConfigSpec = new VirtualDeviceConfigSpec();
	    scsiConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
	       
	    VirtualLsiLogicSASController scsiCtrlr = SetVirtualLsiLogicSASControllerDetails(key, contrllerKey, busNumber, restrictedBus, pci);
	       
	    scsiConfigSpec.setDevice(scsiCtrlr);
	       
	    vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { scsiConfigSpec });
	    try{
	    	Task task = vmMORef.reconfigVM_Task(vmConfigSpec);
	    	vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to add devices");
	    	if (taskinfo.status == 1) {
	    		vLogger.debug("Device(s) added.");
	    		return true;
	    	}
	    	else{
	    		vLogger.debug(taskinfo.runTimeError);
				errorMsg = "Error while Scsi controller";
				detailedErrorMsg = "Error while Scsi controller";
				vLogger.debug("Error while adding SCSI controller  - Task Failed");
				errorCode = ErrorCodes.ERROR_ADDING_SCSI_CONTROLLER;
	    		return false;
	    	}
	    } catch(RemoteException e){
	    	e.printStackTrace();
	    	errorMsg = "Error while Scsi controller";
	    	detailedErrorMsg = errorMsg;
	    	errorCode = ErrorCodes.ERROR_ADDING_SCSI_CONTROLLER;
	    	return false;
	    }
	}

	/*=============================================================================
	* METHOD NAME	 :	GetControllorDetails
	* INPUT			 : 	VM and controller key least value   
	* OUTPUT	     :  Calculate Sata, IDE, and SCSI controller slots 
	* ============================================================================*/
	private boolean GetControllorDetails(VirtualMachine vmMORef) {
		// Resets every controller counter and key list, then reads the VM's devices once:
		// controller keys go into the three lists, each disk's file name into existingDisks, and
		// each disk is counted against the controller list its controllerKey appears in. CD-ROMs
		// count as IDE devices.
		scsiKeyArr = new ArrayList<Integer>();
		ideKeyArr = new ArrayList<Integer>();
		sataKeyArr = new ArrayList<Integer>();
		existingDisks = new ArrayList<String>();
		sataDisk = 0;
		ideDisk = 0;
		scsiDisk = 0;
		scsiCtrlrAvail = false;
		sataCtrlrAvail = false;
		for (VirtualDevice vd : vmMORef.getConfig().getHardware().device) {
			if (vd instanceof VirtualSCSIController) {
				scsiKeyArr.add(vd.key);
				scsiCtrlrAvail = true;
			} else if (vd instanceof VirtualIDEController) {
				ideKeyArr.add(vd.key);
			} else if (vd instanceof VirtualSATAController) {
				sataKeyArr.add(vd.key);
				sataCtrlrAvail = true;
			} else if (vd instanceof VirtualDisk) {
				VirtualDeviceBackingInfo vdb = ((VirtualDisk) vd).getBacking(); 
	    		if (vdb instanceof VirtualDeviceFileBackingInfo) {
					VirtualDeviceFileBackingInfo vfb = (VirtualDeviceFileBackingInfo) vdb;
					String fileName1 = SphereUtils.getParentDeviceFile(vfb).getFileName();
					// Keeps the text after the first "/", e.g. "[ds1] web/web.vmdk" gives
					// "web.vmdk".
					existingDisks.add(fileName1.substring(fileName1.indexOf("/")+1)); 					
	    		}
				if (scsiKeyArr.contains(vd.controllerKey)) {
					scsiDisk += 1;
				} else if (ideKeyArr.contains(vd.controllerKey)) {
					ideDisk += 1;
				} else if (sataKeyArr.contains(vd.controllerKey)) {
					sataDisk += 1;
				}
			} else if (vd instanceof VirtualCdrom) {
				ideDisk += 1;
			}
		}
		return true;
	}
	/**
	 * createFolderForDiskRestore - crating a folder in the target Datastore
	 * if not currently exists.
	 * @param restoreFolderName
	 * @param dc
	 * @param datastore
	 * @param DatastoreName
	 * @return
	 */
	private boolean createFolderForDiskRestore(String restoreFolderName, Datacenter dc, Datastore datastore, String DatastoreName) {
		// Creates "[datastore] folder"; an existing folder counts as success, and any other remote
		// fault is reported as a space or datastore error.
		FileManager fileMgr = connection.getFileManager();
		String dsFolderName = "[" + DatastoreName + "] " + restoreFolderName;
			try {
				fileMgr.makeDirectory(dsFolderName, dc, false);
			} catch (NoPermission e) {
				detailedErrorMsg = errorMsg = "Creating Folder failed : " + e.getMessage();
				vLogger.debug(errorMsg);
				errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
				return false;
			} catch (RestrictedVersion e) {
				vLogger.debug("RestrictedVersion Exception");
				errorMsg = "VMware Disk Restore is not supported for free version of ESX(i) Server.";
				detailedErrorMsg = "VMware Disk Restore is not supported for free version of ESX(i) Server.";
				errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
				return false;
			} catch (RemoteException e) {
				vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}", new String[] { dsFolderName, dc.getName(), DatastoreName });
				vLogger.debug("Ds Folder Creation : Exception - {}", e);
				if (e.toString().contains("com.vmware.vim25.FileAlreadyExists")) {
					return true;		
				}else {
					vLogger.debug("No space available in dataCetner:"+dc.getName()+" :: datastore : "+datastore.getName());
					errorMsg = "No space available in dataCetner / Invalid datastore";
					detailedErrorMsg = "No space available in dataCetner / Invalid datastore";
					errorCode = ErrorCodes.VM_NO_SPACE_AVILABLE_IN_DATASTORE;
					return false;
				}
			}

		return true;
	}
	/**
	 * isSpaceAvailableForDisksInDataStore - check for space available in each target datastore
	 * @param vmdisks_bmrxml
	 * @param datastoreNames
	 * @param diskKeyListArray
	 * @return
	 */
	private boolean isSpaceAvailableForDisksInDataStore(ArrayList<VmDiskListing> vmdisks_bmrxml, ArrayList<String> datastoreNames, ArrayList<Integer> diskKeyListArray){
		// Pairs datastoreNames[i] with diskKeyListArray[i], so the key list has to be at least as
		// long. Sums CapacityInKB of matching disks per datastore, thin or not, and compares KB ×
		// 1024 with free bytes. E.g. keys 2000 and 2001 both on ds1 at 10,485,760 KB each need
		// 21,474,836,480 bytes on ds1.
		HashMap<String, Double> spaceInStore = new HashMap<String, Double>();
		for(int index =0; index < datastoreNames.size();index++){
			int deviceKey = diskKeyListArray.get(index);
			String datastore = datastoreNames.get(index);
			for (VmDiskListing vmDisk_bmrxml1 : vmdisks_bmrxml) {
				if( (deviceKey == vmDisk_bmrxml1.deviceKey)){
					if(spaceInStore.containsKey(datastore)){
						spaceInStore.put(datastore, spaceInStore.get(datastore)+vmDisk_bmrxml1.CapacityInKB);
					} else {
						if(vmDisk_bmrxml1.deviceKey == deviceKey){	
							spaceInStore.put(datastore, 0.0+vmDisk_bmrxml1.CapacityInKB);
						}
					}
				}				
			}	
		}
		Double free;
		Set<Map.Entry<String, Double>> entrySet = spaceInStore.entrySet();
        for(Map.Entry<String, Double> entry:entrySet){
        	String key = entry.getKey();
        	Datastore dataStore = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", key);
        	
        	if (dataStore == null) {
				detailedErrorMsg = errorMsg = "Datastore : " + key + " not found";
				vLogger.debug("Datastore : " + key + " not found");
				errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
				return false;
			}
        	free = entry.getValue();
        	DatastoreSummary dataStoreSummary = dataStore.getSummary();
        	// Needed space is in KB, free space is in bytes
        	if (free * 1024 > dataStoreSummary.freeSpace) {
	        	String neededfreeSpace = SphereUtils.ConvertFromBytesToHumanReadable(free*1024);
				String availablefreeSpace = SphereUtils.ConvertFromBytesToHumanReadable(dataStoreSummary.freeSpace);
				detailedErrorMsg = errorMsg = "Insufficient disk space on datastore: " + dataStore.getName()
						+ ", Space Needed: " + neededfreeSpace + ", Available Space: " + availablefreeSpace + ".";
				errorCode = ErrorCodes.VM_NO_SPACE_AVILABLE_IN_DATASTORE;
				vLogger.debug(errorMsg);
				return false;
        	}
        }
		return true;
	}
	/**
	 * First host in the datacenter whose mounted datastores include one with the same name as
	 * datastore; null when none does.
	 */
	public HostSystem getSelEsxiHostName(Datacenter dc, Datastore datastore){
		ArrayList<ManagedEntity> hostSystemList = SphereUtils.getEntityList(connection, dc, "HostSystem");
		for(ManagedEntity  ent : hostSystemList){
			HostSystem hostSy = (HostSystem)ent;
			vLogger.debug(hostSy.getName());
			Datastore[] hostDsList = null;
			try {
				hostDsList = hostSy.getDatastores();
			} catch (InvalidProperty e) {
				e.printStackTrace();
			} catch (RuntimeFault e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			for(Datastore dsStore : hostDsList)
			{
				if(dsStore.getName().equals(datastore.getName()))
				{
					vLogger.debug("Found the host to restore :: " + hostSy.getName()) ;
					return hostSy;
				}
			}
		}
		return null;
	}
	/**
	 * Removes the conf copy, then, if vmxPath exists, the files listed in it and the path itself.
	 */
	private void deleteUnzippedFiles(String confVmxPath,String vmxPath) 
	{
		List<String> unzipfiles = new ArrayList<String>();
		
		if (FileUtils.isFilePresent(confVmxPath)) {
			FileUtils.deleteFile(confVmxPath);
	}
		if (FileUtils.isFilePresent(vmxPath)) {
			unzipfiles = FileUtils.FilesList(vmxPath);
			FileUtils.deleteFile(unzipfiles , vmxPath+"/");
			FileUtils.deleteFile(vmxPath);
		}
		
	}

	/**
	 * URL-encodes with the given charset once or twice; twice turns "a b" into "a+b" and then
	 * "a%2Bb". An unsupported charset returns the input unchanged.
	 */
	public String urlEncodeTheString(String string, String characterName, Boolean twoTimeEncoding) {
		try {
			if(twoTimeEncoding)
			{
				string = URLEncoder.encode(string, characterName);
				string = URLEncoder.encode(string, characterName);
			}else
			{
				string = URLEncoder.encode(string, characterName);
			}
		} catch (UnsupportedEncodingException e) {
			vLogger.debug("urlEncodeTheString : Encode Fails for string - {}", string);
			vLogger.debug("urlEncodeTheString : Exception - {}", e);
			e.printStackTrace();
		}
		return string;
	}


	private boolean removeAndReAddVMDisksInstantRecovery(VirtualMachine vmMr, ArrayList<VmDiskListing> vmdisks,
			Map<Integer, String> diskKeyToFileName) throws InterruptedException {
		// Removes every disk of the newly registered VM in one task, then adds each listed disk in
		// its own task. The add specs carry no file operation and name the NFS file mapped to the
		// disk's key, so the backup disk files are attached instead of new files being created.
		List<VirtualDeviceConfigSpec> diskSpecReadd = new ArrayList<VirtualDeviceConfigSpec>();
		List<VirtualDeviceConfigSpec> diskSpecRemove = new ArrayList<VirtualDeviceConfigSpec>();
		System.out.println(" diskList_xml :: "+vmdisks + "   size :: " + vmdisks.size());
		for (VirtualDevice vd : vmMr.getConfig().getHardware().device) {
			if (vd instanceof VirtualDisk) {
				VirtualDisk vdisk = ((VirtualDisk) vd);
				//Remove it
				VirtualDeviceConfigSpec vdiskConfigSpec = new VirtualDeviceConfigSpec();
				vdiskConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
				vdiskConfigSpec.setDevice(vdisk);
				diskSpecRemove.add(vdiskConfigSpec);
				vLogger.debug("disk to remove::" + vdisk.getKey());
			}
		}
		int ctr = 200;
		for (VmDiskListing disk : vmdisks) {
			//now fill the create spec
			String CURRENT_STATE_xml = XmlUtils.ObjToXML(disk);
				vLogger.debug(" disk_xml :: "+CURRENT_STATE_xml);
				VirtualDeviceConfigSpec vdiskSpecAdd = new VirtualDeviceConfigSpec();
				vdiskSpecAdd.setOperation(VirtualDeviceConfigSpecOperation.add);
				VirtualDisk newdisk = new VirtualDisk();
				newdisk.setCapacityInKB(disk.CapacityInKB);
				newdisk.setUnitNumber(disk.controllerLoc);
				newdisk.setKey(-1);
				// The type prefix decides the key: "ide" gives "20"+number, "scsi" gives
				// "100"+number, "sata" gives "1500"+number, anything else 200.
				int controllerKey = 200; //ide                                                                                           
				String create_controllerKey = "200";
				if(disk.diskController.toString().startsWith("ide")){
					create_controllerKey = "20" + disk.controllerNum;
				}
				else if(disk.diskController.toString().startsWith("scsi")){
					create_controllerKey = "100" + disk.controllerNum;
				} else if(disk.diskController.toString().startsWith("sata")){
					create_controllerKey = "1500" + disk.controllerNum;
				}
				controllerKey = Integer.parseInt(create_controllerKey);
				newdisk.setControllerKey(controllerKey);

				VirtualDiskFlatVer2BackingInfo ndiskbacking = new VirtualDiskFlatVer2BackingInfo();
				ndiskbacking.setFileName(diskKeyToFileName.get(disk.deviceKey)); //mapped filename which needs to be assigned to this disk being added
				if (disk.deviceType != null && !disk.deviceType.isEmpty()) {
					ndiskbacking.setDiskMode(disk.deviceType);
				} else {
					ndiskbacking.setDiskMode("persistent");
				}
				ndiskbacking.setThinProvisioned(disk.isThinProvisioned);
				if (disk.isThinProvisioned != true) {
					ndiskbacking.setEagerlyScrub(disk.isEagerlyScrub);
				}
				newdisk.setBacking(ndiskbacking);
				vdiskSpecAdd.setDevice(newdisk);
				diskSpecReadd.add(vdiskSpecAdd);
		}
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		vmConfigSpec.setDeviceChange(diskSpecRemove.toArray(new VirtualDeviceConfigSpec[diskSpecRemove.size()]));
		VirtualMachineConfigSpec vmConfigSpec2 = new VirtualMachineConfigSpec();

		try {
			Task task = vmMr.reconfigVM_Task(vmConfigSpec);
			vTaskinfo taskinfo = sphereutil.GetTaskStatus(task, "Unable to remove disks");
			if (taskinfo.status == 1) {
				vLogger.debug("Disk(s) removed.");
			} else {
				errorMsg = "Error while removing disk";
				detailedErrorMsg = "Error while removing disk";
				vLogger.debug("Error while removing disk - Task Failed");
				errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
				return false;
			}
			for (VirtualDeviceConfigSpec vdiskSpecRead : diskSpecReadd) {
				vmConfigSpec2.setDeviceChange(new VirtualDeviceConfigSpec[] { vdiskSpecRead });
				Task task2 = vmMr.reconfigVM_Task(vmConfigSpec2);
				vTaskinfo taskinfo2 = sphereutil.GetTaskStatus(task2, "Unable to add disks");
				if (taskinfo2.status == 1) {
					vLogger.debug("Disk(s) added.");
				} else {
					errorMsg = "Error while adding disk";
					detailedErrorMsg = "Error while adding disk";
					vLogger.debug("Error while adding disk - Task Failed");
					errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
					return false;
				}
			}
		} catch (RemoteException e) {
			vLogger.debug("removeAndReAddVMDisks : Exception - {}", e);
			return false;
		}

		return true;
	}

	private _IsVmExists checkVmAlreadyExists(_IsVmExists vms, int vmExistProcessType, HostSystem hostsystem, VirtualMachine vms2,
			Datacenter dc, Datastore datastore, String backupDirectory) {

		// Resolves a name clash with an existing VM. Mode 1 tries name_1, name_2 and so on, on the
		// given host, until no VM has the name, and takes that name. Other modes keep the name:
		// CheckforExistenceOfTheVm is asked about the existing VM's vmx-form UUID and
		// backupDirectory, and a false answer fails with VM_NAME_ALEREDY_EXIST; otherwise the
		// folder named in the existing VM's snapshotDirectory is deleted from the target
		// datastore.
		int iterCount = 1;
		String newVMName = vms.targetVmName;
		while (true) {
			if (vmExistProcessType == 1) /* If vmEximsts, Need to restore with name_1 name_2 name_3....name_n */{
				newVMName = vms.targetVmName + "_" + iterCount;
				try {
					vms2 = (VirtualMachine) new InventoryNavigator(hostsystem).searchManagedEntity("VirtualMachine", newVMName);
				} catch (InvalidProperty e) {
					e.printStackTrace();
				} catch (RuntimeFault e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (vms2 != null) {
					iterCount++;
					continue;
				} else {
					vms.targetVmName = newVMName;
					break;
				}
			} else { /* If vmExist With same uuid... then find the user response for the dialog chosen */
				String instanceUuidForVmx = convertUuidToVmxFormat(vms2.getConfig().instanceUuid);
				try {
					if (!SphereUtils.CheckforExistenceOfTheVm(connection, backupDirectory, instanceUuidForVmx, vLogger)) {
						errorMsg = "Vm Name Already Exists";
						detailedErrorMsg = "Vm Name Already Exists";
						errorCode = ErrorCodes.VM_NAME_ALEREDY_EXIST;
						vLogger.debug("Vm Name Already Exists - " + vms.targetVmName);
						vms.result = false;
						break;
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
				// snapshotDirectory reads "[ds] folder"; the part after "] " is the folder that
				// gets deleted.
				String SnapPath = vms2.getConfig().files.snapshotDirectory;
				SnapPath = SnapPath.substring(SnapPath.indexOf("] ") + 2);
				deleteDatastoreFolder(dc, datastore, SnapPath);
				break;
			}
		}
		return vms;
	}

	/*
	 * METHOD NAME	 :	SetCustomDiskLevelSelection
	 * INPUT		 : 	Controller Type , Number and Locations and diskListing
	 * OUTPUT		 :  Sets the Values for the controller
	 * */
	private ArrayList<VmDiskListing> SetCustomDiskLevelSelection(
			ArrayList<VmDiskListing> listofVMdisks,
			ArrayList<String> diskControllerTypeList,
			ArrayList<Integer> diskControllerNumberList,
			ArrayList<Integer> diskControllerLocList) {
		// Overwrites each disk's controller type, number and slot from the three lists by
		// position, so each list needs an entry per disk; the same list object is returned.
		int ctrlNo = 0;
		for (VmDiskListing disks : listofVMdisks) {
			vLogger.debug("diskControllerTypeList :"+ diskControllerTypeList.get(ctrlNo)+ ":: diskControllerNumberList ::"
					+ diskControllerNumberList.get(ctrlNo)+":: diskControllerLocList ::"+diskControllerLocList.get(ctrlNo));
			disks.diskController = diskControllerTypeList.get(ctrlNo);
			disks.controllerNum = diskControllerNumberList.get(ctrlNo);
			disks.controllerLoc = diskControllerLocList.get(ctrlNo);
			ctrlNo += 1;
		}
		return listofVMdisks;
	}

	public void AssignDiskProvisioning(ArrayList<VmDiskListing> vmdisks_bmrxml,String vmDiskType) {
		ArrayList<String> vmDiskTypeLst = null;
		vLogger.debug("vmDiskType :"+vmDiskType);
		if(vmDiskType.compareTo("") == 0){
			vLogger.debug(" VMDisk Type is empty, so preferring default Disk Provisions ");
		}
		else{
			if (vmDiskType.trim().length() > 0) {
				vmDiskTypeLst = TokenizeDelimiterSeperatedString(vmDiskType, returnType.STRING);
			}
			try{
				for (int i=0;i<vmDiskTypeLst.size();i++) {
					VmDiskListing disk_xml = vmdisks_bmrxml.get(i);
					String vmDiskType1 = vmDiskTypeLst.get(i);
					if(vmDiskType1.equals("0")){
						disk_xml.isThinProvisioned = true;
						disk_xml.isEagerlyScrub = false;
					}else if(vmDiskType1.equals("1")){
						disk_xml.isThinProvisioned = false;
						disk_xml.isEagerlyScrub = true;
					}else{
						disk_xml.isThinProvisioned = false;
						disk_xml.isEagerlyScrub = false;
					}
				}
			}catch(Exception e){
				vLogger.debug("virtual machine disk types not found - {} ",e);
			}
		}
	}
	
	public VirtualLsiLogicSASController SetVirtualLsiLogicSASControllerDetails(int key,int contrllerKey, int busNumber, Set<Integer> restrictedBus, VirtualPCIController pci )
	{
		// Key -1 stays -1 for a new device, a parent key of -1 becomes the PCI controller's key,
		// and bus -1 becomes the lowest number not in restrictedBus, e.g. {0, 1, 3} gives 2. Bus
		// sharing is turned off.
		VirtualLsiLogicSASController scsiCtrlr=new VirtualLsiLogicSASController();

		vLogger.debug("key :"+key+":: contrllerKey ::"+contrllerKey+":: busNumber ::"+busNumber);
		if (key != -1) {
			scsiCtrlr.setKey(key);
		} else {
			scsiCtrlr.setKey(-1);
		}
		if (contrllerKey != -1) {
			scsiCtrlr.setControllerKey(contrllerKey);
		} else {
			scsiCtrlr.setControllerKey(pci.getKey());
		}
		
		scsiCtrlr.setSharedBus(VirtualSCSISharing.noSharing);
		if (busNumber == -1) {
			// Use the lowest bus number not taken by another controller
			int fbn = 0;
			while (restrictedBus.contains(fbn)) {
				fbn++;
			}
			scsiCtrlr.setBusNumber(fbn);
		} else {
			scsiCtrlr.setBusNumber(busNumber);
		}
		return scsiCtrlr;
	}
	
	public VirtualAHCIController SetVirtualAHCIControllerDetails(int key, int contrllerKey, int busNumber, Set<Integer> restrictedBus, VirtualPCIController pci)
	{
		
		// Same rules as the SAS builder for key, parent key and bus, with no sharing mode set.
		VirtualAHCIController scsiCtrlr=new VirtualAHCIController();

		vLogger.debug("key :"+key+":: contrllerKey ::"+contrllerKey+":: busNumber ::"+busNumber);

		if (key != -1) {
			scsiCtrlr.setKey(key);
		} else {
			scsiCtrlr.setKey(-1);
		}
		if (contrllerKey != -1) {
			scsiCtrlr.setControllerKey(contrllerKey);
		} else {
			scsiCtrlr.setControllerKey(pci.getKey());
		}

		if (busNumber == -1) {
			// Use the lowest bus number not taken by another controller
			int fbn = 0;
			while (restrictedBus.contains(fbn)) {
				fbn++;
			}
			scsiCtrlr.setBusNumber(fbn);
		} else {
			scsiCtrlr.setBusNumber(busNumber);
		}
		return scsiCtrlr;
	}

}
