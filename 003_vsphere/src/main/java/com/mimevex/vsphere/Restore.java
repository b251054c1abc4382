/*
 * Restores virtual machines, or single disks, from backup files to a vSphere host or vCenter, and
 * returns every outcome as XML built from a _restore object. A full restore unzips the config
 * archive, rewrites the vmx, uploads the config files over HTTP PUT and registers the VM. It then
 * swaps the registered VM's disks for new empty ones on the chosen datastores and ends with a
 * snapshot, or marks the VM as a template. The instant-recovery path mounts an NFS datastore,
 * registers a VM whose disks point at files on it, and can power it on for a boot check. Helpers
 * report failure by returning false or null after setting errorMsg, detailedErrorMsg and
 * errorCode, which the entry points copy into the result. The controller key lists and counters
 * come from GetControllorDetails and must be filled before any disk-adding method reads them.
 */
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
 * Every entry point sets restore_xml to a fresh object before it starts, but the other fields keep
 * their values from earlier calls on the same instance.
 */
public class Restore {
	private ServiceInstance connection = null;
	private String serverName = null;
	private Logger vLogger = null;
	/**
	 * Failure text set by whichever helper failed last; the entry points pass it to
	 * restore_xml.setException together with detailedErrorMsg and errorCode.
	 */
	private String errorMsg;
	private String detailedErrorMsg;
	/**
	 * Result of the current operation, filled step by step and serialized by XmlUtils.ObjToXML as
	 * the return value of each public entry point.
	 */
	private _restore restore_xml = null;
	/**
	 * Starts as the version reported by the connected endpoint. findTargetResourcepool overwrites
	 * it with the chosen host's product version, and that value then decides the hardware version
	 * written to the vmx.
	 */
	private String targetHostVersion = "";
	/**
	 * One entry per restored disk. It pairs the source device key and name with the name and
	 * device key the disk ends up with; created by fillMappingDetails, renamed while disks are
	 * re-added, and rekeyed after the final disk listing.
	 */
	private ArrayList<DiskMapper> dmapper = null;
	/**
	 * Raw OS type handed to VmxBuilder when the vmx is generated from a directory instead of taken
	 * from a zip.
	 */
	private String bmrRawOsType;
	/**
	 * Disk list used by the directory-based restore and by both addVmDisks overloads; set through
	 * setBmrDiskInfo, or by reconfigureVirtualMachine during a disk restore.
	 */
	private ArrayList<VmDiskListing> bmrDiskInfo_xml = null;

	/**
	 * Chooses the element type produced by TokenizeDelimiterSeperatedString; NONE falls through to
	 * the string branch.
	 */
	private enum returnType {
		INTEGER, STRING, NONE;

	}

	/**
	 * Filtering mode for RemoveDisksUnSelectedForRestore; NONE makes it return null.
	 */
	private enum filterList {
		KEEP, REMOVE, NONE;

	}

	/**
	 * Keys of the SCSI, IDE and SATA controllers on the target VM. GetControllorDetails rebuilds
	 * these lists, and the add-controller code paths append to them.
	 */
	private ArrayList<Integer> scsiKeyArr = null;
	private ArrayList<Integer> ideKeyArr = null;
	private ArrayList<Integer> sataKeyArr = null;
	/**
	 * Disk file names already taken in the target folder, used to pick names that do not collide.
	 */
	private ArrayList<String> existingDisks = null;
	/**
	 * Disks counted per bus type. addVmDisks uses them to choose a controller index, at 15 disks
	 * per SCSI controller and 29 per SATA controller.
	 */
	private int scsiDisk = 0;
	private int ideDisk = 0;
	private int sataDisk = 0;
	/**
	 * True once the VM is known to have a SCSI controller. It is set by GetControllorDetails or
	 * after a controller is added, and it gates whether another one is created.
	 */
	private boolean scsiCtrlrAvail = false;
	private ErrorCodes errorCode = ErrorCodes.VM_NO_ERROR;
	private boolean sataCtrlrAvail = false;
	/**
	 * When true, a restored VM is marked as a template instead of receiving the sg-QVM-snap
	 * snapshot; set through SetTemplateVmStatus.
	 */
	private boolean isSourceTemplateVm = false;
	/**
	 * When non-empty, the config files are uploaded to this datastore and the VM is registered
	 * from it, while the disks still go to the datastores the caller named.
	 */
	private String targetVmConfigDatastoreName = null;
	SphereUtils sphereutil = new SphereUtils();
	/**
	 * The local variable controllerKey in removeAndReAddVMDisks and addVmDisks shadows this
	 * constant.
	 */
	public static final int controllerKey = 100;
	/**
	 * Written as the VM notes on the VM registered by instant recovery.
	 */
	private String vmAnnotation = "VM created by Sample Recovery Tool";

	/**
	 * Stores the connection and logger used by every method. The version is read from whichever
	 * endpoint is connected, which may be a vCenter, so it is replaced later once a target host is
	 * chosen.
	 */
	public Restore(ServiceInstance connection, Logger vLogger) {
		this.connection = connection;
		this.vLogger = vLogger;
		targetHostVersion = connection.getAboutInfo().version;
	}

	/**
	 * Entry point for a full VM restore. Several parameters hold lists joined by "@!@",
	 * index-aligned with the restored disks, such as datastore names, provisioning modes and
	 * controller details. The result is always an XML string: on failure it carries the error
	 * fields set by the failing step, and the downloaded backup files are removed either way.
	 */
	public String restoreVmFiles(String vmName, String directory,
			String unzipDirectory, int incrNum, String datacenterName,
			String dataStoreName, String diskProvisioning, String logId,
			boolean fromDirectory, String selectedDiskKeys, String vmHwVersion,
			String ramSize, String numCpuSockets, String coresPerSocket,
			String networkName, int restoreType, String controllerTypes,
			String controllerNumbers, String controllerLocations,
			String hostName) throws InterruptedException {
		vLogger.debug("========================================================================================================");
		restore_xml = new _restore();
		vLogger.debug("jvSphere Restore - Entry");
		vLogger.debug("juniquelogId - " + logId);
		vLogger.debug(
				"vmName - {} , directory - {} , incrNum - {} , datacenterName - {} , dataStoreName - {} , logId - {}",
				new String[] { vmName, directory, String.valueOf(incrNum),
						datacenterName, dataStoreName, logId });

		serverName = connection.getServerConnection().getUrl().toString();
		serverName = serverName.replace("/sdk", "");
		// A trailing separator is needed because file names such as config_full.zip are appended
		// directly to the directory.
		if (!directory.endsWith(File.separator))
			directory = directory + File.separator;
		// Any false return means errorMsg, detailedErrorMsg and errorCode were already set by the
		// step that failed.
		if (!createVmFromVmconfigInfo(vmName, directory, unzipDirectory,
				incrNum, datacenterName, dataStoreName, diskProvisioning, logId,
				fromDirectory, selectedDiskKeys, vmHwVersion, ramSize,
				numCpuSockets, coresPerSocket, networkName, restoreType,
				controllerTypes, controllerNumbers, controllerLocations,
				hostName))
			restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
		// Cleanup runs whether the restore succeeded or not, so the backup files downloaded for
		// this run never stay behind.
		cleanupFiles(directory);

		vLogger.debug("juniquelogId - " + logId);
		vLogger.debug("jvSphere Restore - Exit");
		vLogger.debug("========================================================================================================");

		return XmlUtils.ObjToXML(restore_xml);
	}

	@SuppressWarnings("unchecked")
	private <E> ArrayList<E> TokenizeDelimiterSeperatedString(String inputStr,
			returnType val) {

		switch (val) {
		case INTEGER:
			ArrayList<Integer> arrList = new ArrayList<>();
			String[] items = inputStr.split("@!@");
			for (String namStr : Arrays.asList(items)) {
				int num = Integer.parseInt(namStr);
				arrList.add(num);
			}
			return (ArrayList<E>) (ArrayList<?>) arrList;
		case STRING:
		default:
			ArrayList<String> array_List = new ArrayList<>();
			array_List.addAll(Arrays.asList(inputStr.split("@!@")));
			return (ArrayList<E>) (ArrayList<?>) array_List;
		}

	}

	/**
	 * Performs the full restore in a fixed order, because each step needs the one before. It
	 * resolves datastores and datacenter, creates the VM folder, finds and rewrites the vmx, finds
	 * a resource pool, checks space, uploads config files and registers the VM. After that it
	 * replaces the disks, then snapshots the VM or marks it as a template. Failures after folder
	 * creation delete that folder, and failures after disks are touched destroy the VM, before
	 * returning false.
	 */
	@SuppressWarnings("unchecked")
	private boolean createVmFromVmconfigInfo(String vmName, String directory,
			String unzipDirectory, int incrNum, String datacenterName,
			String dataStoreName, String diskProvisioning, String logId,
			boolean fromDirectory, String selectedDiskKeys, String vmHwVersion,
			String ramSize, String numCpuSockets, String coresPerSocket,
			String networkName, int restoreType, String controllerTypes,
			String controllerNumbers, String controllerLocations,
			String hostName) throws InterruptedException {

		// All later lookups, folder creation and the vmx displayName use the sanitized name, not
		// the caller's raw vmName.
		String targetVmName = SphereUtils.RemoveSpecilCharectersInVMName(vmName);
		ArrayList<Integer> selectedKeys = null;
		ArrayList<String> diskControllerTypeList = null;

		ArrayList<Integer> diskControllerNumberList = null;
		ArrayList<Integer> diskControllerLocList = null;
		ArrayList<String> dataStoreNames = null;

		// A blank key list leaves selectedKeys null, and then every disk in the backup's disk info
		// is restored.
		if (selectedDiskKeys.trim().length() > 0
				&& selectedDiskKeys.compareTo("") != 0) {

			selectedKeys = TokenizeDelimiterSeperatedString(selectedDiskKeys,
					returnType.INTEGER);
		}
		// One datastore name per disk, in disk order; the duplicates are collapsed just below to
		// create one folder per datastore.
		if (dataStoreName.trim().length() > 0) {
			dataStoreNames = TokenizeDelimiterSeperatedString(dataStoreName,
					returnType.STRING);
		}
		if (controllerTypes.trim().length() > 0) {
			diskControllerTypeList = TokenizeDelimiterSeperatedString(
					controllerTypes, returnType.STRING);
		}
		if (controllerNumbers.trim().length() > 0) {
			diskControllerNumberList = TokenizeDelimiterSeperatedString(
					controllerNumbers, returnType.INTEGER);
		}
		if (controllerLocations.trim().length() > 0) {
			diskControllerLocList = TokenizeDelimiterSeperatedString(
					controllerLocations, returnType.INTEGER);
		}

		// The HashSet pass drops duplicate names, so ["ds1","ds1","ds2"] becomes two entries, in
		// HashSet order rather than input order. The loop leaves dataStore, dataCenter,
		// targetVmFolder and the reassigned dataStoreName set to the last datastore it visited,
		// and the rest of the method uses those values.
		ArrayList<String> uniqueDatastoreNames = new ArrayList<>(dataStoreNames);
		HashSet<String> hashSet = new HashSet<>();
		hashSet.addAll(uniqueDatastoreNames);
		uniqueDatastoreNames.clear();
		uniqueDatastoreNames.addAll(hashSet);

		Datastore dataStore = null;
		Datacenter dataCenter = null;
		String targetVmFolder = "";
		_IsVmExists _isvmExist = new _IsVmExists();
		for (int dsIndex = 0; dsIndex < uniqueDatastoreNames.size(); dsIndex++) {
			dataStoreName = uniqueDatastoreNames.get(dsIndex);
			dataStore = (Datastore) SphereUtils.getEntityByName(connection,
					"Datastore", dataStoreName);

			if (dataStore == null) {
				errorMsg = "Datastore : " + dataStoreName + " not found";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Datastore : " + dataStoreName + " not found");
				errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
				return false;
			}

			DatastoreInfo datastoreInfo = dataStore.getInfo();
			// Only VMFS datastores report a block size, so for NFS and other types
			// datastoreBlocksize stays unset in the result.
			if (datastoreInfo instanceof VmfsDatastoreInfo) {
				HostVmfsVolume vmfsVol = ((VmfsDatastoreInfo) datastoreInfo)
						.getVmfs();
				restore_xml.datastoreBlocksize = String
						.valueOf(vmfsVol.blockSizeMb);
			}

			// Returns null with the error fields already set when the datastore does not belong to
			// the datacenter.
			dataCenter = validateDatacenterAndDatastore(datacenterName,
					dataStoreName, dataStore);

			if (dataCenter == null)
				return false;
			_isvmExist.targetVmName = targetVmName;
			HostSystem selEsxiHost = null;
			try {
				// A host that mounts the datastore narrows the name-clash search to that host;
				// when none is found, the whole datacenter is searched instead.
				selEsxiHost = getSelEsxiHostName(dataCenter, dataStore);
				if (selEsxiHost != null) {
					vLogger.debug("Going to check the VM availability in the target host ::");
					InventoryNavigator navigator = new InventoryNavigator(
							selEsxiHost);
					VirtualMachine vm = (VirtualMachine) navigator
							.searchManagedEntity("VirtualMachine", targetVmName);

					// A VM with the target name already exists. checkVmAlreadyExists then picks a
					// free suffixed name for restoreType 1, or checks the clash for other types,
					// and may stop the restore.
					if (vm != null) {
						vLogger.debug("Found the VM with the name ");
						String existingUUID = vm.getConfig().instanceUuid;
						existingUUID = convertUuidToVmxFormat(existingUUID);
						vLogger.debug("Found the VM with the UUID :"
								+ existingUUID);
						_isvmExist = checkVmAlreadyExists(_isvmExist,
								restoreType, selEsxiHost, vm, dataCenter,
								dataStore, directory);
						if (_isvmExist.result == false)
							return false;
					}
				} else {
					vLogger.debug("P2 Going to check the VM availability in the target host ::");

					InventoryNavigator navigator = new InventoryNavigator(
							dataCenter);
					VirtualMachine vm = (VirtualMachine) navigator
							.searchManagedEntity("VirtualMachine", targetVmName);
					if (vm != null) {
						vLogger.debug("P2 Found the VM with the name ");
						String existingUUID = vm.getConfig().instanceUuid;
						existingUUID = convertUuidToVmxFormat(existingUUID);
						vLogger.debug("P2 Found the VM with the UUID :"
								+ existingUUID);
						_isvmExist = checkVmAlreadyExists(_isvmExist,
								restoreType, selEsxiHost, vm, dataCenter,
								dataStore, directory);
						if (_isvmExist.result == false)
							return false;
					}
				}

			} catch (RemoteException e) {
				vLogger.debug("createVmFromVmconfigInfo : Exception - {}", e);

			} catch (Exception excep) {
				vLogger.debug("createVmFromVmconfigInfo : Exception - {}",
						excep);
			}

			vLogger.debug("createFolderForVmRestore :" + targetVmName);

			// The folder created can differ from the VM name, because a clash adds a suffix such
			// as "Restored" or "ResVm"; every later path uses the returned folder name.
			targetVmFolder = createFolderForVmRestore(_isvmExist.targetVmName,
					dataCenter, dataStore, uniqueDatastoreNames.get(dsIndex));

			vLogger.debug("Done created FolderForVmRestore :" + targetVmName);

			if (targetVmFolder == null) {
				return false;
			}
			vLogger.debug(
					"Original VmFolderName - {} , Modified VmFolderName - {}",
					_isvmExist.targetVmName, targetVmFolder);
		}
		Map<String, String> configFiles = null;
		if (fromDirectory == false) {
			String fileName = null;
			// The config archive is chosen by increment number, e.g. incrNum 0 gives
			// "config_full.zip" and incrNum 3 gives "config_incr3.zip".
			if (incrNum == 0)
				fileName = "config_full.zip";
			else
				fileName = "config_incr" + incrNum + ".zip";
			// A missing directory is only logged; the unzip below then fails and reports the
			// error.
			if (!FileUtils.isFilePresent(directory)) {
				vLogger.debug("No config file available in location : "
						+ directory + fileName);
			}
			try {
				configFiles = FileUtils.unzipFiles(directory + fileName,
						unzipDirectory, false);
			} catch (Exception exep) {
				// Running out of space gets its own message naming the backup directory, so the
				// caller can tell a full disk from a damaged archive.
				if (exep.getMessage().contains("not enough space")) {
					errorMsg = "Unable to process backup information : Error : Not enough space in the following location :"
							+ directory;
					detailedErrorMsg = errorMsg;
				} else {
					errorMsg = "Uncompress zip file failed :: "
							+ exep.getMessage();
					detailedErrorMsg = errorMsg;
				}
				vLogger.debug("Uncompress zip file failed",
						exep);
				errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
				return false;
			}
			// A null map from the unzip helper is also a failure, and the datastore folder created
			// above is removed before returning.
			if (configFiles == null) {
				errorMsg = "Uncompress zip file failed";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Uncompress zip file failed");
				errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
				deleteDatastoreFolder(dataCenter, dataStore, targetVmFolder);
				return false;
			}
		}

		String vmxFileName = null;
		String vmxFileLocation = null;

		// The map goes from archive entry name to local extracted path. The first entry ending in
		// .vmx or .vmtx is taken as the VM configuration.
		if (configFiles != null) {
			Iterator<Map.Entry<String, String>> it = configFiles.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = (Map.Entry<String, String>) it
						.next();
				boolean IsVmConfPresent = (((String) pair.getKey())
						.endsWith(".vmx") || ((String) pair.getKey())
						.endsWith(".vmtx") ? true : false);
				vLogger.debug(
						"IsVM Conf present :: "
								+ IsVmConfPresent);
				if (IsVmConfPresent) {
					vmxFileName = (String) pair.getKey();
					vmxFileLocation = (String) pair.getValue();
					break;
				}
			}
		}

		// In directory mode the folder is scanned for .vmx files, and the loop keeps overwriting
		// confFilePath, so the last file listed is the one used.
		if (fromDirectory) {
			vLogger.debug("backupDirectory :" + directory);
			String backUpDir = directory + "/";
			String confFilePath = "";
			try {
				String[] filesList = FileUtils
						.filterFilesInFolder_Extension(backUpDir,
								".vmx");
				System.out.println("files size :: " + filesList.length);
				for (String file : filesList) {
					System.out.println(" file going to be read :"
							+ file);
					confFilePath = backUpDir + file;
				}

			} catch (Exception e) {
				vLogger.debug("Error while fetching QVR Conf files");
			}

			vmxFileName = confFilePath;
			vmxFileLocation = confFilePath;
		}
		if (vmxFileLocation == null) {
			errorMsg = "Vmx file not found in backup zip";
			detailedErrorMsg = errorMsg;
			vLogger.debug("Vmx file not found in backup zip");
			errorCode = ErrorCodes.VMX_MISSING_IN_BKP;
			deleteDatastoreFolder(dataCenter, dataStore, targetVmFolder);
			return false;
		}

		// Values read from the vmx keep their surrounding quotes, which is why the hardware
		// version, UUID and network values are stripped of '"' below.
		Map<String, String> propertiesMap = FileUtils
				.readPropFileAsMap(vmxFileLocation);

		String toVmHwVersion = (String) propertiesMap.get("virtualHW.version");
		// vmHWversion, with a capital W, is the version the target host supports for the source
		// version. It feeds VmxBuilder, and for alternate-host restores it also fills in a blank
		// caller value.
		String vmHWversion = SphereUtils.getTargetVmHwVersionAccordingToHost(
				targetHostVersion, (String) propertiesMap
						.get("virtualHW.version"));
		vLogger.debug("Restore Type :: " + restoreType
				+ " :: [ 1-Restore To Source , 2 -Alternate Host ]");
		// Restoring to the source keeps the backup's own hardware version, e.g. "\"13\"" becomes
		// "13". Otherwise the caller's version is used, or the host-derived one when the caller
		// gave none.
		if (restoreType == 1) {
			toVmHwVersion = toVmHwVersion.replaceAll("\"", "");
			vmHwVersion = toVmHwVersion;
		} else if (vmHwVersion.length() <= 0) {
			vLogger.debug("vmHwVersion is empty. Going to assign target vmHWVersion");
			vmHwVersion = vmHWversion;
		}
		vLogger.debug("vmHwVersion :: " + vmHwVersion);
		System.out.println("Src H/W Version :: Target Host Version :: Target H/W Version"
				+ ((String) propertiesMap.get("virtualHW.version")).trim()
				+ "::" + targetHostVersion + "::" + vmHWversion);

		String valUUID = (String) propertiesMap.get("vc.uuid");
		String srcRam = (String) propertiesMap.get("memSize");
		String srcNetwork = (String) propertiesMap.get("ethernet0.networkName");
		String srcNumCPU = (String) propertiesMap.get("numvcpus");
		String srcCoresPerSocket = (String) propertiesMap
				.get("cpuid.coresPerSocket");
		vLogger.debug("/t/tDESTINATION VM H/W VERSION :: " + toVmHwVersion);
		vLogger.debug("/t/tDESTINATION VM RAM :: " + srcRam);
		vLogger.debug("/t/tDESTINATION VM NO OF CPU SOCKETS :: " + srcNumCPU);
		vLogger.debug("/t/tDESTINATION VM CORES PER SOCKET :: "
				+ srcCoresPerSocket);
		vLogger.debug("/t/tDESTINATION VM NETWORK :: " + srcNetwork);
		String srcVMUUID = "";
		String srcNetworkName = "";

		if (valUUID != null) {
			srcVMUUID = valUUID.replace("\"", "");
		}
		if (srcNetwork != null) {
			srcNetworkName = srcNetwork.replace("\"", "");
		}
		// Restoring to the source reuses the network from the backup's vmx and ignores the
		// networkName argument.
		if (restoreType == 1) {
			networkName = srcNetworkName;
		}
		// If a VM carrying the source UUID is still registered, a random UUID is drawn and checked
		// against the server until no VM uses it. Otherwise the source UUID is reused as is.
		VirtualMachine oldVM = (VirtualMachine) SphereUtils.getVmByUUID(
				connection, srcVMUUID);

		System.out.println("Src Display NAME of VM ::"
				+ ((String) propertiesMap.get("displayName")).trim());
		System.out.println("Target Display NAME of VM ::"
				+ _isvmExist.targetVmName + " :: targetVmFolderName ::"
				+ targetVmFolder);

		String newTargetVmName = _isvmExist.targetVmName;
		String newInstanceUUID;
		String newVMUUID = null;
		if (oldVM == null) {
			newVMUUID = srcVMUUID;
			newInstanceUUID = newVMUUID;
			vLogger.debug("Creating TargetVM with Source UUID details : "
					+ srcVMUUID);
		} else {
			do {
				String VmUUID = UUID.randomUUID().toString();
				VirtualMachine existVM = (VirtualMachine) SphereUtils
						.getVmByUUID(connection, VmUUID);
				if (existVM == null) {
					newVMUUID = VmUUID;
				}

			} while (newVMUUID == null);
			// Random UUIDs come in dashed form and are turned into the spaced vmx layout that
			// vc.uuid expects; the reused source UUID is already in that layout.
			newInstanceUUID = convertUuidToVmxFormat(newVMUUID);
			vLogger.debug("Generated instanceUuid : " + newInstanceUUID);
		}

		// VmxBuilder returns a two-element array: "Failed" in slot 0 means slot 1 holds the
		// message, and otherwise slot 1 is the generated vmx path. That path is added under
		// name.vmx so the upload step finds it.
		if (fromDirectory) {
			VmxBuilder vmxFile = new VmxBuilder(vLogger);
			String[] vmxBuilder = vmxFile.buildVmFile(targetHostVersion,
					vmHWversion, targetVmFolder, this.bmrRawOsType,
					newInstanceUUID, directory);
			if (vmxBuilder[0].equals("Failed")) {
				errorMsg = vmxBuilder[1];
				detailedErrorMsg = errorMsg;
				return false;
			} else {
				if (configFiles == null) {
					configFiles = new HashMap<String, String>();
				}
				configFiles.put(newTargetVmName + ".vmx", vmxBuilder[1]);
			}

		} else {
			// The map is case-insensitive so that these overrides replace vmx keys whatever their
			// case in the source file.
			Map<String, String> keyVals = new TreeMap<String, String>(
					String.CASE_INSENSITIVE_ORDER);

			keyVals.put("vc.uuid", "\"" + newInstanceUUID + "\"");
			keyVals.put("virtualHW.version", "\"" + vmHwVersion + "\"");

			// bios.uuid is the instance UUID with its characters reversed, e.g. "56 4d 12" becomes
			// "21 d4 65".
			StringBuffer buf = new StringBuffer(newInstanceUUID);

			keyVals.put("bios.uuid", "\"" + buf.reverse() + "\"");
			keyVals.put("displayName", "\"" + newTargetVmName + "\"");
			keyVals.put("ethernet0.networkName", "\"" + networkName + "\"");
			// An empty ramSize keeps the source memory size; "0" is replaced with 1024.
			if (ramSize.length() > 0) {
				if (ramSize.compareTo("0") == 0) {
					ramSize = "1024";
					vLogger.debug(" RAM SIZE Modified :: " + ramSize);
				}
				keyVals.put("memSize", "\"" + ramSize + "\"");
			}
			
			// numvcpus is sockets times cores, e.g. 2 and 4 give "8" with cpuid.coresPerSocket
			// "4". A product of 0 keeps the source values, and either value not being a number
			// throws NumberFormatException.
			if (numCpuSockets.length() > 0 && coresPerSocket.length() > 0) {
				Integer totalCpu = Integer.parseInt(numCpuSockets)
						*Integer.parseInt(coresPerSocket);
				if (totalCpu != 0){
					keyVals.put("numvcpus", "\"" + totalCpu.toString() + "\"");
					keyVals.put("cpuid.coresPerSocket", "\"" + coresPerSocket
							+ "\"");
				}
			}

			// These keys are removed from the vmx so the registered VM does not carry over the
			// source's location marker or key safe entry.
			ArrayList<String> portsToRemove = new ArrayList<String>();
			portsToRemove.add("uuid.location");
			portsToRemove.add("encryption.keySafe");
			FileUtils.modifyRemoveValuesAndSavePropFile(vmxFileLocation,
					keyVals, portsToRemove);
		}


		// On a standalone host this finds the root pool; on vCenter it finds the pool of the first
		// host that mounts dataStoreName, which here is the last datastore from the folder loop.
		ResourcePool rs = null;
		try {
			rs = findTargetResourcepool(dataCenter, dataStore, dataStoreName,
					null);
		} catch (RemoteException e) {
			vLogger.debug(
					"createVmFromVmconfigInfo:findTargetResporcepool : Exception - {}",
					e);
		}

		if (rs != null) {
			vLogger.debug("Target Resourcepool Name : " + rs.getName());
		} else {
			errorMsg = "Target Resource Pool matching not found";
			detailedErrorMsg = errorMsg;
			vLogger.debug("Target Resource Pool matching error in createVmFromVmconfigInfo");
			errorCode = ErrorCodes.VM_TARGET_RESOURCE_POOL_NOT_FOUND;
			deleteDatastoreFolder(dataCenter, dataStore, targetVmFolder);
			return false;

		}

		String fileName = null;
		String fileContent = null;

		ArrayList<VmDiskListing> diskList_xml = null;
		ArrayList<VmDiskListing> diskInfo;
		
		if ( fromDirectory == false) {
			String diskInfoFileName = null;
			// The disk-info file name follows the same increment rule as the config archive, e.g.
			// incrNum 2 gives "Disks_incr2.info".
			if (incrNum == 0)
				diskInfoFileName = "Disks_full.info";
			else
				diskInfoFileName = "Disks_incr" + incrNum + ".info";
			// A copy of the disk info goes into a QVM subfolder of the backup directory; a failed
			// copy is only logged and the restore continues.
			String destPath = directory + "QVM/";
			File file = new File(destPath);
			file.mkdir();
			try {
				boolean Iscopied = FileUtils.copyFile(directory
						+ diskInfoFileName, destPath + diskInfoFileName);
				if (Iscopied)
					 vLogger.debug("copying disk info to QVM folder is success");
				else
					 vLogger.debug("copying disk info to QVM folder is  failed");
			} catch (IOException e) {
				vLogger.debug("Error while copying diskinfo file :: ",
						e.toString());
				e.printStackTrace();
			}

			fileName = diskInfoFileName;
			// Reads the extracted disk-info file and turns it into VmDiskListing objects; the
			// alias map ties the "VmDisk" element name to that class.
			fileContent = FileUtils.readFileAsString((String) configFiles
					.get(fileName));
			java.util.Map<String, Class<?>> xstreamAliasMap = new HashMap<String, Class<?>>();
			xstreamAliasMap.put("VmDisk", VmDiskListing.class);
			diskList_xml = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(
					fileContent, xstreamAliasMap);
			dmapper = new ArrayList<DiskMapper>();
			if (fromDirectory)
				diskInfo = bmrDiskInfo_xml;
			else {
				// KEEP returns only the selected disks, in the order of the selected keys.
				if (selectedKeys != null) {
					diskInfo = RemoveDisksUnSelectedForRestore(selectedKeys,
							diskList_xml, filterList.KEEP);
				} else {
					diskInfo = diskList_xml;
				}
			}
		
			// Provisioning tokens are applied by position, so the first token sets the first disk
			// in diskInfo.
			AssignDiskProvisioning(diskInfo,diskProvisioning);
			// Only thick disks count toward the space check, and the whole total is compared
			// against this one datastore's free space.
			if (!isSpaceAvailableInDs(dataStore, diskInfo)) {
				deleteDatastoreFolder(dataCenter, dataStore, targetVmFolder);
				return false;
			}
		}else{
			String diskInfoFileName = null;
			if (incrNum == 0)
				diskInfoFileName = "Disks_full.info";
			else
				diskInfoFileName = "Disks_incr" + incrNum + ".info";
			String destPath = directory + "/QVM/";
			File file = new File(destPath);
			file.mkdir();
			boolean Iscopied;
			try {
				Iscopied = FileUtils.copyFile(directory+ "/"
						+ diskInfoFileName, destPath + diskInfoFileName);
				if (Iscopied)
					 vLogger.debug("copying disk info to QVM folder is success");
				else
					 vLogger.debug("copying disk info to QVM folder is  failed");
			} catch (IOException e) {
				vLogger.debug("Error while copying diskinfo file :: ",
						e.toString());
				e.printStackTrace();
			}
			
			// Directory mode takes its disk list from setBmrDiskInfo instead of parsing the copied
			// info file.
			diskInfo = this.bmrDiskInfo_xml;
			AssignDiskProvisioning(diskInfo,diskProvisioning);
			if (!isSpaceAvailableInDs(dataStore, diskInfo)){
				deleteDatastoreFolder(dataCenter, dataStore, targetVmFolder);
				return false;
			}
		}

		// On vCenter the datacenter may sit inside folders, so its full folder path is used as the
		// dcPath of the upload URL when it can be built.
		String dataCenterPath = dataCenter.getName();
		if (SphereUtils.isVcenter(connection)) {
			String dcPath = SphereUtils.ConstructFolderPathForDC(connection,
					dataCenter);
			if (dcPath != null)
				dataCenterPath = dcPath;
		}
		String targetDatastoreName = dataStoreName;
		// A separate config datastore, when set, replaces the disk datastore for the upload and
		// for the datastore object used by later cleanup.
		if (targetVmConfigDatastoreName != null
				&& !targetVmConfigDatastoreName.isEmpty()) {
			targetDatastoreName = targetVmConfigDatastoreName;
			dataStore = (Datastore) SphereUtils.getEntityByName(connection,
					"Datastore", targetDatastoreName);
		}

		// Only the vmx (or vmtx) and nvram files are uploaded, renamed after the target folder.
		boolean isuploaded = uploadVmFilesToServer(configFiles, targetVmFolder,
				dataCenterPath, targetDatastoreName);
		
		if (!isuploaded) {
			errorMsg = "Uploading config files to server failed";
			detailedErrorMsg = errorMsg;
			vLogger.debug("Uploading config files to server failed");
			errorCode = ErrorCodes.VM_UPLOADING_CONFIG_FILE_FAILED;
			deleteDatastoreFolder(dataCenter, dataStore, targetVmFolder);
			return false;
		}

		VirtualMachine vmInstance = null;
		try {

			String newVmxFileName = "";

			vLogger.debug("VMX FileName original ::" + vmxFileName);

			// The uploaded config is always named after the folder with a .vmx extension, e.g.
			// folder "webRestored" gives "webRestored.vmx", so registration must use that name.
			boolean isVmxFile = vmxFileName.endsWith(".vmx")
					|| vmxFileName.endsWith(".vmtx") ? true : false;
			if (isVmxFile) {
				newVmxFileName = targetVmFolder + ".vmx";
			}

			vLogger.debug("VMX FileName targetVmxName ::" + newVmxFileName);

			// The datastore used for the config files is worked out again here, because this block
			// sets targetDatastoreName back to the disk datastore before registering.
			targetDatastoreName = dataStoreName;
			if (targetVmConfigDatastoreName != null
					&& !targetVmConfigDatastoreName.isEmpty()) {
				targetDatastoreName = targetVmConfigDatastoreName;
				dataStore = (Datastore) SphereUtils.getEntityByName(connection,
						"Datastore", targetDatastoreName);
			}

			boolean isVMRegistered = registerVM(dataCenter, rs, dataStore,
					targetDatastoreName, targetVmFolder, newTargetVmName,
					newVmxFileName, vmxFileLocation, hostName);
			if (!isVMRegistered) {
				vLogger.debug("Vm Register failed, so exiting...");
				errorCode = ErrorCodes.VM_REGISTER_FAILED;
				deleteDatastoreFolder(dataCenter, dataStore, targetVmFolder);
				return false;
			}

			// The VM is found again by display name so that later steps work on the live inventory
			// object.
			InventoryNavigator navigator = new InventoryNavigator(dataCenter);
			vmInstance = (VirtualMachine) navigator.searchManagedEntity(
					"VirtualMachine",newTargetVmName);

			if (vmInstance == null) {
				errorMsg = "Restored VM handle not found";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Restored VM handle not found");
				errorCode = ErrorCodes.VM_HANDLE_NOT_FOUND;
				return false;
			}

			// Caller-supplied controller placements replace the backup's values by position; all
			// three lists must have at least as many entries as there are disks.
			if (diskControllerNumberList != null) {
				diskInfo = SetCustomDiskLevelSelection(diskInfo,
						diskControllerTypeList, diskControllerNumberList,
						diskControllerLocList);
			}
			
			// Mappings are created before the disks are replaced so that renames made while
			// re-adding disks can be written into them.
			fillMappingDetails(diskInfo);
			
			// Controller keys and disk counts are captured here because the disk-adding code
			// relies on them.
			GetControllorDetails(vmInstance);

			// Records the new instance UUID in a file under the backup directory, at a path built
			// by SphereUtils.
			FileUtils.writeStringAsFile(newInstanceUUID,
					SphereUtils.ContructPathForVmdFile(directory,
							newInstanceUUID, vLogger));			
		} catch (NoPermission perm) {
			errorMsg = "Creating VM failed : " + perm.getMessage();
			detailedErrorMsg = errorMsg;
			vLogger.debug(errorMsg);
			errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
			return false;
		} catch (Exception e) {
			vLogger.debug("createVmFromVmconfigInfo (2) : Exception - {}", e);
			return false;
		}

		restore_xml.vmName = vmInstance.getName();
		restore_xml.vmMor = vmInstance.getMOR().val;
		restore_xml.vmuuid = vmInstance.getConfig().instanceUuid;

		// Zip restores swap each registered disk for a new one. Directory restores only add disks
		// from bmrDiskInfo_xml to the single datastore left in dataStoreName.
		if (fromDirectory == false) {
			if (!removeAndReAddVMDisks(vmInstance, dataStoreNames,
					targetVmFolder, diskInfo, diskControllerTypeList, diskControllerNumberList, diskControllerLocList)) {
				errorMsg = "Unable to add new virtual disk in the target VM";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Unable to add new virtual disk in the target VM");
				errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED;
				cleaningOrphanedVm(vmInstance, dataCenter, dataStore,
						targetVmFolder);
				return false;
			}
		} else {
			boolean isAddedvmdisk = addVmDisks(vmInstance, dataStoreName,
					targetVmFolder, true);
			if (!isAddedvmdisk) {
				errorMsg = "Adding VM Disks failed";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Adding VM Disks failed");
				errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
				return false;
			}
		}

		vLogger.debug("IsSourceTemplateVm :: " + isSourceTemplateVm);
		// A template cannot hold a snapshot, so a source template is only marked as a template,
		// and a failure there is merely logged.
		if (!isSourceTemplateVm) {
			vLogger.debug("Creating snapshot for disks writes");
			String snapshotName = "sg-QVM-snap";
			SnapshotManager snapshotMng = new SnapshotManager(vmInstance,
					vLogger);
			VirtualMachineSnapshot snap = snapshotMng
					.createSnapshot(snapshotName);
			restore_xml.snapShotName = snapshotName;
			if (snap == null) {
				if (snapshotMng.getErrorMessage().isEmpty()) {
					errorMsg = "Snapshot(sg-snap) Creation failed";
					detailedErrorMsg = errorMsg;
					vLogger.debug("sg-snap - Snapshot Creation failed");
					errorCode = ErrorCodes.SNAP_CREATE_FAILED;
				} else {
					errorMsg = snapshotMng.getErrorMessage();
					detailedErrorMsg = errorMsg;
					errorCode = ErrorCodes.SNAP_CREATE_FAILED;
				}
				cleaningOrphanedVm(vmInstance, dataCenter, dataStore,
						targetVmFolder);
				return false;
			}
			restore_xml.snapMor = snap.getMOR().val;
		}else{
			try{
				vLogger.debug("Going to mark Vm as template since source vm is template");
				vmInstance.markAsTemplate();
				vLogger.debug("Marked Vm as template Successfully");
			}catch(Exception e){
				vLogger.debug("Unable to mark vm as template :: " + e.toString());
			}
		}
		
		// Reads the disk list again so each mapping can pick up the device key the server gave the
		// disk with the matching modified name, e.g. a disk renamed "dataresDisk.vmdk" gets that
		// disk's new key.
		vLogger.debug("Listing Disks");
		ArrayList<VmDiskListing> diskListInfo = SphereUtils
				.getHarddiskListing(vmInstance.getConfig().hardware.device,
						connection.getServerConnection(), false);
		System.out.println(" diskListing size " + diskListInfo.size());

		for (VmDiskListing diskInst : diskListInfo) {
			if (dmapper == null) {
				System.out.println(" dmapper is NULL");
				continue;
			}
			System.out.println(" dmapper size " + dmapper.size());
			for (DiskMapper diskmap : dmapper) {
				if (diskmap.modifiedDiskName.equalsIgnoreCase(diskInst.vmDiskName)) {
					diskmap.modifiedDiskKey = diskInst.deviceKey;
				}
			}
		}

		restore_xml.mapper = dmapper;

		restore_xml.diskInfo = diskListInfo;
		return true;
	}

	/**
	 * Appends one mapping per disk and never clears earlier entries. Both the original and the
	 * modified key and name start equal to the source values until a rename changes them. A null
	 * list does nothing.
	 */
	private void fillMappingDetails(ArrayList<VmDiskListing> disklist_xml) {
	
		if(disklist_xml != null){
			System.out.println("diskList XML Size :: " + disklist_xml.size());
			if (this.dmapper == null)
				this.dmapper = new ArrayList<DiskMapper>();
			for (VmDiskListing disk_xml : disklist_xml) {
				DiskMapper diskmapper = new DiskMapper();
				System.out.println(" DiskKEy ::" + disk_xml.deviceKey);
				System.out.println(" DiskNam :: " + disk_xml.vmDiskName);
				diskmapper.diskKey = diskmapper.modifiedDiskKey = disk_xml.deviceKey;
				diskmapper.diskName = diskmapper.modifiedDiskName = disk_xml.vmDiskName;
				this.dmapper.add(diskmapper);
			}
		}
	}

	/**
	 * Two filtering modes with different element types in selectedkeys. REMOVE expects
	 * VmDiskListing objects and deletes, in place, every disk in disklist_xml whose vmDiskUUID
	 * matches one of them. KEEP expects Integer device keys and builds a new list in key order,
	 * e.g. keys [2001, 2000] over disks 2000, 2001 and 2002 give [2001, 2000]. Keys with no
	 * matching disk are skipped, and a repeated key adds the same disk twice.
	 */
	private <E> ArrayList<VmDiskListing> RemoveDisksUnSelectedForRestore(
			ArrayList<E> selectedkeys,
			ArrayList<VmDiskListing> disklist_xml, filterList Filter) {

		ArrayList<VmDiskListing> inputlist;
		System.out.println(" Case :: " + Filter.toString());
		switch (Filter) {
		case REMOVE:
			ListIterator<VmDiskListing> diskListItem = disklist_xml
					.listIterator();

			while (diskListItem.hasNext()) {
				VmDiskListing disk_xml = diskListItem.next();
				ListIterator<E> selectedKeyItem = selectedkeys.listIterator();
				while (selectedKeyItem.hasNext()) {
					VmDiskListing disk_xml1 = (VmDiskListing) selectedKeyItem
							.next();
					if (disk_xml1.vmDiskUUID.equals(disk_xml.vmDiskUUID)) {
						diskListItem.remove();
						break;
					}
				}
			}

			inputlist = disklist_xml;
			return inputlist;

		case KEEP:
			ArrayList<VmDiskListing> newList = new ArrayList<VmDiskListing>();
			ListIterator<E> keyitem = selectedkeys.listIterator();
			while (keyitem.hasNext()) {
				int key = (Integer) keyitem.next();
				ListIterator<VmDiskListing> diskItem = disklist_xml
						.listIterator();
				while (diskItem.hasNext()) {
					VmDiskListing disk_xml = diskItem.next();
					System.out.println(" Itrr ::" + key + " : : "
							+ disk_xml.deviceKey);
					if (key == disk_xml.deviceKey) {
						newList.add(disk_xml);
						break;
					}
				}
			}

			inputlist = newList;
			return inputlist;

		case NONE:
		default:
			return null;
		}
	}

	private Datacenter validateDatacenterAndDatastore(String dataCenterName,
			String dataStoreName, Datastore dataStore) {
		Datacenter dataCenter = null;
		boolean datastoreIsFound = false;
		boolean dsFindingByDsName = false;

		// A standalone host has no datacenters to choose from, so any name given is ignored and
		// the search below runs instead.
		if (!SphereUtils.isVcenter(connection))
			dataCenterName = null;

		// Without a datacenter name, the first datacenter whose datastores include one with the
		// same managed object id and name is taken.
		if (dataCenterName == null || dataCenterName.trim().length() <= 0) {
			List<ManagedEntity> dcList = SphereUtils.getEntityList(connection,
					"Datacenter");

			outerLoop: for (ManagedEntity me : dcList) {
				dataCenter = (Datacenter) me;
				List<ManagedEntity> dsList = SphereUtils.getEntityList(
						connection, dataCenter, "Datastore");
				if (dsList.size() > 0) {
					for (ManagedEntity me1 : dsList) {
						Datastore ds = (Datastore) me1;
						if (ds.getMOR().val.equals(dataStore.getMOR().val)
								&& ds.getName().equals(dataStore.getName())) {
							datastoreIsFound = true;
							break outerLoop;
						}
					}
				}
			}
		} else {
			dataCenter = (Datacenter) SphereUtils.getEntityByName(connection,
					"Datacenter", dataCenterName);
			if (dataCenter == null) {
				errorMsg = "Datacenter : " + dataCenterName + " not found";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Datacenter : " + dataCenterName + " not found");
				errorCode = ErrorCodes.VM_DATA_CENTER_NOT_FOUND;
				return null;
			}
			// When a datastore name is given it must match exactly; otherwise the passed
			// Datastore's own name is used for the match.
			if (dataStoreName.length() > 0 && dataStoreName != null)
				dsFindingByDsName = true;
			List<ManagedEntity> dsList = SphereUtils.getEntityList(connection,
					dataCenter, "Datastore");
			for (ManagedEntity me1 : dsList) {
				Datastore ds = (Datastore) me1;

				if (dsFindingByDsName == false
						&& ds.getName().equals(dataStore.getName())) {
					datastoreIsFound = true;
					break;
				}

				if (dsFindingByDsName && ds.getName().equals(dataStoreName)) {
					datastoreIsFound = true;
					break;
				}
			}
		}

		if (!datastoreIsFound) {
			errorMsg = "Datastore : " + dataStoreName
					+ " not found in Datacenter : " + dataCenterName;
			detailedErrorMsg = errorMsg;
			vLogger.debug("Datastore : " + dataStoreName
					+ " not found in Datacenter : " + dataCenterName);
			errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
			return null;
		}
		vLogger.debug("Datacenter Name - " + dataCenter.getName());
		// The names recorded are the caller's, so datacenterName is null here when the search path
		// above was taken.
		restore_xml.datacenterName = dataCenterName;
		restore_xml.datastoreName = dataStoreName;
		return dataCenter;
	}

	/**
	 * Adds up CapacityInKB times 1024 for every thick disk and compares the total in bytes with
	 * the datastore's free space. For example, two thick disks of 10485760 KB need 21474836480
	 * bytes; thin disks add nothing. On failure the message shows both figures in readable units.
	 */
	private boolean isSpaceAvailableInDs(Datastore dataStore,
			ArrayList<VmDiskListing> diskList) {
		long totalSize = 0;

		for (VmDiskListing disk : diskList) {
			if (disk.isThinProvisioned == false) {
				long fsize = disk.CapacityInKB * 1024L;
				totalSize = totalSize + fsize;
			}
		}

		DatastoreSummary dataStoreSummary = dataStore.getSummary();
		if (totalSize > dataStoreSummary.freeSpace) {
			String neededSpace = SphereUtils
					.ConvertFromBytesToHumanReadable(totalSize);
			String availableSpace = SphereUtils
					.ConvertFromBytesToHumanReadable(dataStoreSummary.freeSpace);
			errorMsg = "Insufficient disk space on datastore: "
					+ dataStore.getName() + ", Space Needed: " + neededSpace
					+ ", Available Space: " + availableSpace + ".";
			detailedErrorMsg = errorMsg;
			errorCode = ErrorCodes.INSUFFICIENT_SPACE_IN_DATASTORE;
			vLogger.debug(errorMsg);
			return false;
		}
		return true;
	}

	/**
	 * Chooses and creates a unique folder. While a folder with the name exists, "Restored" is
	 * appended, so "web" becomes "webRestored" and then "webRestoredRestored". The name is
	 * sanitized and created with makeDirectory. If the server still reports FileAlreadyExists,
	 * "ResVm" is appended until the name is free and creation is retried. Returns the final name,
	 * or null with the error fields set.
	 */
	private String createFolderForVmRestore(String targetVmFolder,
			Datacenter dataCenter, Datastore dataStore, String dataStoreName)
			throws InterruptedException {

		vLogger.debug("Target Folder Name check :: " + targetVmFolder);
		while (isFolderExistInDatastore(dataStore, targetVmFolder))
			targetVmFolder = targetVmFolder + "Restored";
		vLogger.debug("Target Folder Name check completed :: " + targetVmFolder);

		targetVmFolder = SphereUtils.RemoveSpecilCharectersInVMFolderName(targetVmFolder);
		boolean flag = false;

		do {

			vLogger.debug("Target Folder Name Creation  :: " + targetVmFolder);
			FileManager fileMgr = connection.getFileManager();
			String folderPath = "[" + dataStoreName + "] " + targetVmFolder;
			vLogger.debug("Target Folder Name Creation  :: " + folderPath
					+ " isNewVmName :: " + flag);
			try {
				fileMgr.makeDirectory(folderPath, dataCenter, false);
				flag = false;
			} catch (NoPermission perm) {
				errorMsg = "Creating Folder failed : " + perm.getMessage();
				detailedErrorMsg = errorMsg;
				vLogger.debug(errorMsg);
				errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
				return null;
			} catch (RestrictedVersion ures) {
				vLogger.debug("RestrictedVersion Exception");
				errorMsg = "VMware Restore is not supported for free version of ESX(i) Server.";
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
				return null;
			} catch (RemoteException rex) {

				vLogger.debug(
						"Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}",
						new String[] { folderPath, dataCenter.getName(),
								dataStoreName });
				vLogger.debug("Ds Folder Creation : Exception - {}", rex);
				// The clash is recognised by the class name inside the exception text, not by the
				// exception's type.
				if (rex.toString().contains(
						"com.vmware.vim25.FileAlreadyExists")) {
					do {
						targetVmFolder = targetVmFolder + "ResVm";
						flag = true;
					} while (isFolderExistInDatastore(dataStore, targetVmFolder));
				} else {
					errorMsg = "Folder creation failed in Datastore "
							+ dataStoreName;
					detailedErrorMsg = errorMsg;
					vLogger.debug("Creating folder " + targetVmFolder
							+ " in datastore " + dataStoreName + "failed");
					errorCode = ErrorCodes.VM_UNABLE_TO_CREATE_VM_FOLDER;
					return null;
				}
			}
		} while (flag == true);

		vLogger.debug("Completed Creating folder :" + targetVmFolder);
		return targetVmFolder;
	}

	/**
	 * The destroy task is started but not waited for before the folder deletion is requested;
	 * errors from either step are only logged.
	 */
	private void cleaningOrphanedVm(VirtualMachine vm, Datacenter dataCenter,
			Datastore dataStore, String targetVmFolder) {
		try {
			vm.destroy_Task();
			deleteDatastoreFolder(dataCenter, dataStore, targetVmFolder);
		} catch (Exception e) {
			vLogger.debug("removing vm failed", e);
		}
	}

	/**
	 * Deletes the whole "[datastore] folder" path and waits for the task; failures are logged and
	 * never passed on to the caller.
	 */
	private void deleteDatastoreFolder(Datacenter dataCenter,
			Datastore dataStore, String targetVmFolder) {

		FileManager fileMgr = connection.getFileManager();
		try {
			targetVmFolder = "[" + dataStore.getName() + "] " + targetVmFolder;
			Task task = fileMgr.deleteDatastoreFile_Task(targetVmFolder,
					dataCenter);
			String status = task.waitForTask();
			vLogger.debug("deleteDatastoreFolder: " + targetVmFolder
					+ ", Task:" + status);
		} catch (RemoteException | InterruptedException r) {
			vLogger.debug("deleteDatastoreFolder : Exception - {}", r);
		}
	}

	/**
	 * Deletes, inside the backup directory, the files that FileUtils.filterFilesInFolder_Startwith
	 * returns for it.
	 */
	private void cleanupFiles(String directory) {

		vLogger.debug("Cleaning up restored files");
		vLogger.debug("backupDirectory::" + directory);
		ArrayList<String> filesList = FileUtils
				.filterFilesInFolder_Startwith(directory);

		FileUtils.deleteFile(filesList, directory);

	}

	/**
	 * Searches the datastore's subfolders with the name as the match pattern and compares the
	 * folder part of each result path after "] ", ignoring case, e.g. "[ds1] web" gives "web". A
	 * failed task or a remote error counts as not found.
	 */
	private boolean isFolderExistInDatastore(Datastore datastore, String vmName)
			throws InterruptedException {

		HostDatastoreBrowser hostBrowser = datastore.getBrowser();
		VmDiskFileQueryFilter vmSearchSpec = new VmDiskFileQueryFilter();
		vmSearchSpec.setControllerType(new String[] { "VirtualIDEController",
				"VirtualSCSIController" });

		VmDiskFileQuery fileQuery = new VmDiskFileQuery();
		fileQuery.setFilter(vmSearchSpec);

		HostDatastoreBrowserSearchSpec browserSpec = new HostDatastoreBrowserSearchSpec();
		FileQuery[] diskFileQuery = { fileQuery };
		String[] matchPattern = { vmName };
		browserSpec.setQuery(diskFileQuery);
		browserSpec.setMatchPattern(matchPattern);

		vLogger.debug("Search Datastore Sub Folders Task - Start ");
		try {
			String datastorePath = "[" + datastore.getName() + "]";
			Task task = hostBrowser.searchDatastoreSubFolders_Task(datastorePath,
					browserSpec);
			vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,
					"Unable to found folder existance in datastore.");
			if (taskInfo.status == 1) {
				ArrayOfHostDatastoreBrowserSearchResults results = (ArrayOfHostDatastoreBrowserSearchResults) task
						.getTaskInfo().getResult();
				HostDatastoreBrowserSearchResults[] hostDataStores = results
						.getHostDatastoreBrowserSearchResults();
				for (HostDatastoreBrowserSearchResults searchResult : hostDataStores) {
					String filePath = searchResult.getFolderPath();
					String vmFolderName = filePath.substring(filePath
							.indexOf("] ") + 2);
					if (vmFolderName.equalsIgnoreCase(vmName)) {
						vLogger.debug("Search Datastore Sub Folders Task - Done : Same VM Folder Exists..");
						return true;
					}
				}
			} else {
				System.out.println(taskInfo.runTimeError);
				return false;
			}
		} catch (RemoteException re) {
			vLogger.debug("isFolderFoundInDatastore : Exception - {}", re);
		}

		vLogger.debug("Search Datastore Sub Folders Task - Done  : Same VM Folder Doesnot Exist..");
		return false;
	}

	/**
	 * Searches only the datastore root for folders, case-insensitively, and returns true as soon
	 * as an entry's path equals vmName exactly. A failed task, a result of another type or a
	 * remote error all give false.
	 */
	private boolean foledrExistanceCheckInDatastore(Datastore datastore,
			String vmName) throws InterruptedException {

		HostDatastoreBrowserSearchSpec browserSpec = new HostDatastoreBrowserSearchSpec();

		FileQueryFlags fqFlags = new FileQueryFlags();
		fqFlags.setFileSize(false);
		fqFlags.setModification(false);
		fqFlags.setFileOwner(false);
		fqFlags.setFileType(true);

		FolderFileQuery folderQuery = new FolderFileQuery();

		FileQuery[] diskFileQuery = { folderQuery };
		browserSpec.setQuery(diskFileQuery);
		browserSpec.setDetails(fqFlags);
		browserSpec.setSortFoldersFirst(true);
		browserSpec.setSearchCaseInsensitive(true);

		try {
			HostDatastoreBrowser browser = datastore.getBrowser();
			String path = "[" + datastore.getName() + "]";
			Task task = browser.searchDatastore_Task(path, browserSpec);
			vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,
					"Unable to check folder exists in datastore..");
			if (taskInfo.status == 1) {
				Object result = task.getTaskInfo().getResult();
				if (result instanceof HostDatastoreBrowserSearchResults) {
					HostDatastoreBrowserSearchResults fileResult = (HostDatastoreBrowserSearchResults) result;
					FileInfo[] fileInfo = fileResult.getFile();
					for (int i = 0; fileInfo != null && i < fileInfo.length; i++) {
						boolean isFolder = false;
						if (fileInfo[i] instanceof FolderFileInfo) {
							isFolder = true;
						}
						if (fileInfo[i].getPath().equals(vmName)) {
							vLogger.debug(vmName
									+ " Folder is Exist in Datastore");
							System.out.println("Folder is Exist in Datastore");
							return true;
						}
					}
				} else {
					return false;
				}
			} else {
				System.out.println(taskInfo.runTimeError);
			}

		} catch (RemoteException re) {
			vLogger.debug("isFolderFoundInDatastore : Exception - {}", re);
		}

		return false;
	}

	/**
	 * Removes every virtual disk from the registered VM in one reconfigure, then adds a new empty
	 * disk for each one whose device key appears in diskList_xml, one reconfigure per disk. Disks
	 * with no listing are removed and not replaced. The first failed add stops the method and
	 * returns false. Controllers are added on the way when a disk needs one.
	 */
	private boolean removeAndReAddVMDisks(VirtualMachine vmInstance,
			ArrayList<String> dataStoreNames, String targetVmFolder,
			ArrayList<VmDiskListing> diskList_xml,
			ArrayList<String> diskControllerTypeList, ArrayList<Integer> diskControllerNumberList, ArrayList<Integer> diskControllerLocList) {

		List<VirtualDeviceConfigSpec> removeDisks = new ArrayList<VirtualDeviceConfigSpec>();
		List<VirtualDeviceConfigSpec> reAddDisks = new ArrayList<VirtualDeviceConfigSpec>();
		ArrayList<String> usedDisks = new ArrayList<String>();
		int dsIndex = 0;

		for (VirtualDevice vmdisk : vmInstance.getConfig().getHardware().device) {

			if (vmdisk instanceof VirtualDisk) {
				VirtualDisk disk = (VirtualDisk) vmdisk;
				// A remove operation without a file operation only detaches the device; the file
				// it pointed to is left as it is.
				VirtualDeviceConfigSpec removeRecord = new VirtualDeviceConfigSpec();
				removeRecord
						.setOperation(VirtualDeviceConfigSpecOperation.remove);
				removeRecord.setDevice(disk);
				removeDisks.add(removeRecord);

				for (VmDiskListing disk_xml : diskList_xml) {
					if (disk_xml.deviceKey == disk.key) {
						String originalDiskName = disk_xml.vmDiskName;
						String modifiedDiskName = SphereUtils
								.RemoveSpecilCharectersInVMDiskName(disk_xml.vmDiskName);
						// A name already used in this VM gets "resDisk" before the extension, e.g.
						// "data.vmdk" becomes "dataresDisk.vmdk". The split assumes exactly one
						// dot in the name.
						while (usedDisks.contains(disk_xml.vmDiskName)) {
							String[] bits = disk_xml.vmDiskName.split("\\.");
							modifiedDiskName = bits[0] + "resDisk." + bits[1];
							modifiedDiskName = SphereUtils
									.RemoveSpecilCharectersInVMDiskName(modifiedDiskName);
							disk_xml.vmDiskName = modifiedDiskName;
						}
						// Records the rename so that the later listing can match the new disk back
						// to its source key.
						for (DiskMapper mapper : dmapper) {
							if (mapper.diskKey == disk_xml.deviceKey) {
								mapper.diskName = originalDiskName;
								mapper.modifiedDiskName = modifiedDiskName;
								break;
							}
						}
						usedDisks.add(modifiedDiskName);
						
						String controllerKey = "";
						int cKey = -1;

						vLogger.debug("scsiCtrlrAvail :"+scsiCtrlrAvail+":: sataCtrlrAvail ::"+sataCtrlrAvail+":: Disk Controller ::"+disk_xml.diskController+":: Disk Controller Number ::"+disk_xml.controllerNum);

						// Controller keys are built by joining a prefix and the controller number
						// as text, e.g. scsi number 0 gives 1000 and number 1 gives 1001, ide
						// gives 200 or 201, sata gives 15000 and NVME gives 31000.
						if (disk_xml.diskController.contains("scsi")) {
							controllerKey = "100" + disk_xml.controllerNum;
							// The 100 passed here lands in the new controller's own controllerKey,
							// its parent device key, and the controller number becomes its bus
							// number, because of the argument order in
							// SetVirtualLsiLogicSASControllerDetails.
							int sharingBusNum = 100;
							
							// A SCSI controller is added when none exists yet, or whenever the
							// disk sits on a controller number above 0.
							if (!scsiCtrlrAvail || disk_xml.controllerNum > 0) {
								try {
									AddScsiController(vmInstance,
											Integer.parseInt(controllerKey),
											sharingBusNum, disk_xml.controllerNum);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								scsiCtrlrAvail = true;
							}
						} else if (disk_xml.diskController.contains("ide")) {
							controllerKey = "20" + disk_xml.controllerNum;
						} else if (disk_xml.diskController.contains("sata")) {
							controllerKey = "1500" + disk_xml.controllerNum;
							if (!sataCtrlrAvail || disk_xml.controllerNum > 0) {
								try {
									// AddSataController returns false for hardware versions below
									// 10, when no PCI controller exists or when the task fails,
									// and the disk is then put on a SCSI controller with the
									// matching 100-prefixed key.
									if (!AddSataController(vmInstance,Integer.parseInt(controllerKey), 100, disk_xml.controllerNum)){
										vLogger.debug("Failed to add Sata controller, so adding SCSI controller instead");
										controllerKey = "100" + disk_xml.controllerNum;
										int sharingBusNum_ = 100;

										int cKey_ = Integer.parseInt(controllerKey);
										if (!scsiCtrlrAvail || disk_xml.controllerNum > 0) {
											AddScsiController(vmInstance, cKey_, sharingBusNum_, disk_xml.controllerNum);
											scsiCtrlrAvail = true;
										}
									}else{
										sataCtrlrAvail = true;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else if (disk_xml.diskController
								.equalsIgnoreCase("NVME")) {
							controllerKey = "3100" + disk_xml.controllerNum;
						}
						cKey = Integer.parseInt(controllerKey);
						// With several datastore names, the nth matched disk, counted in the VM's
						// device order, goes to the nth name; with one name, every disk goes
						// there.
						if (dataStoreNames.size() > 1) {
							disk_xml.dataStoreName = dataStoreNames.get(dsIndex);
							dsIndex++;
						} else {
							disk_xml.dataStoreName = dataStoreNames.get(0);
						}
						vLogger.debug("Disk Controller Location :"+disk_xml.controllerLoc+":: Disk Controller Key ::"+cKey);
						reAddDisks.add(createDiskSpec(disk_xml, cKey, disk_xml.dataStoreName,
								targetVmFolder));
						break;
					}
				}
			}
		}

		VirtualDeviceConfigSpec[] arrRemoveDisks = new VirtualDeviceConfigSpec[removeDisks
				.size()];
		removeDisks.toArray(arrRemoveDisks);

		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		vmConfigSpec.setDeviceChange(arrRemoveDisks);

		VirtualMachineConfigSpec ReaddVmConfigSpec = new VirtualMachineConfigSpec();

		try {

			Task task = vmInstance.reconfigVM_Task(vmConfigSpec);
			vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,
					"Unable to remove disks.");
			if (taskInfo.status == 1) {
				vLogger.debug("Disk(s) removed.");

				for (VirtualDeviceConfigSpec objdisk : reAddDisks) {
					ReaddVmConfigSpec
							.setDeviceChange(new VirtualDeviceConfigSpec[] { objdisk });
					Task addTask = vmInstance
							.reconfigVM_Task(ReaddVmConfigSpec);
					vTaskinfo taskInfo1 = SphereUtils.GetTaskStatus(addTask,
							"Unable to add disks.");
					if (taskInfo1.status == 1) {
						vLogger.debug("Disk(s) added.");
					} else {
						System.out.println(taskInfo1.runTimeError);
						errorMsg = "Error while adding disk";
						detailedErrorMsg = errorMsg;
						vLogger.debug("Error while adding disk - Task Failed");
						errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
						return false;
					}
				}
				return true;
			} else {
				System.out.println(taskInfo.runTimeError);
				errorMsg = "Error while removing disk";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Error while removing disk - Task Failed");
				errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
				return false;
			}
		} catch (RemoteException rtex) {
			vLogger.debug("removeAndReAddVMDisks : Exception - {}", rtex);
			return false;
		}
	}

	/**
	 * Builds an add-and-create spec for a new empty disk. Its file is "[datastore] folder/name"
	 * and its capacity, unit number and controller come from the listing. Key -1 is a placeholder
	 * for the new device. The disk mode defaults to persistent, and the eager-scrub flag is set
	 * only for thick disks.
	 */
	private static VirtualDeviceConfigSpec createDiskSpec(VmDiskListing vmd,
			Integer cKey, String dataStoreName, String vmFolder) {

		VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
		diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
		diskSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);

		System.out.println(" disk_xml.CapacityInKB :: " + vmd.CapacityInKB
				+ " disk_xml.controllerLoc :: " + vmd.controllerLoc + " ckey :: "
				+ cKey + " disk_xml.vmDiskName :: " + vmd.vmDiskName);

		VirtualDisk vd = new VirtualDisk();
		vd.setCapacityInKB(vmd.CapacityInKB);
		vd.setUnitNumber(vmd.controllerLoc);
		vd.setKey(-1);
		vd.setControllerKey(cKey);

		VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();
		String fileName = "[" + dataStoreName + "] " + vmFolder + "/"
				+ vmd.vmDiskName;
		System.out.println(" fullFileName " + fileName);
		diskfileBacking.setFileName(fileName);
		if (vmd.deviceType != null && !vmd.deviceType.isEmpty())
			diskfileBacking.setDiskMode(vmd.deviceType);
		else
			diskfileBacking.setDiskMode("persistent");

		diskfileBacking.setThinProvisioned(vmd.isThinProvisioned);
		if (vmd.isThinProvisioned == false) {
			diskfileBacking.setEagerlyScrub(vmd.isEagerlyScrub);
		}

		vd.setBacking(diskfileBacking);
		diskSpec.setDevice(vd);
		return diskSpec;
	}

	/**
	 * Uploads only the configuration and nvram entries, renamed after the target folder, e.g.
	 * folder "web" gives "web.vmx" and "web.nvram"; a .vmtx entry is uploaded as .vmx. Every other
	 * entry is skipped, and the first failed upload returns false.
	 */
	private boolean uploadVmFilesToServer(Map<String, String> fileList,
			String targetVmFolder, String dataCenterName, String dataStoreName) {

		Iterator<Map.Entry<String, String>> it = fileList.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> pair = (Map.Entry<String, String>) it
					.next();
			String fileName = (String) pair.getKey();

			String remoteFileName = "";
			boolean IsVmConfPresent = (fileName.endsWith(".vmx")
					|| fileName.endsWith(".vmtx") ? true : false);

			if ((IsVmConfPresent || fileName.endsWith(".nvram"))) {
				remoteFileName = targetVmFolder;
				if (IsVmConfPresent)
					remoteFileName = remoteFileName + ".vmx";
				else
					remoteFileName = remoteFileName + ".nvram";

				if (uploadFileToDatastore(remoteFileName, targetVmFolder,
						(String) pair.getValue(), dataCenterName, dataStoreName)) {
					continue;
				}

				else
					return false;
			}
		}

		return true;
	}

	/**
	 * Uploads one local file with an HTTP PUT. The URL comes from SphereUtils.GetVMFolderURL when
	 * it has a query part, with the encoded file name put before the '?'. Otherwise it is built
	 * from serverName, with the datacenter and datastore names encoded twice when
	 * SphereUtils.DoubleEncoding says so. Only a 2xx response counts as success, and the
	 * connection is always closed.
	 */
	private boolean uploadFileToDatastore(String remoteFileName,
			String targetVmFolder, String localLoc, String dataCenterName,
			String dataStoreName) {
	
		String urlLoc = null;

		String folderURL = SphereUtils.GetVMFolderURL(
				connection.getServerConnection(), serverName, dataCenterName,
				dataStoreName, targetVmFolder, vLogger);
		if (folderURL != null) {
			// For example ".../folder/web?dcPath=dc1&dsName=ds1" with "web.vmx" becomes
			// ".../folder/web/web.vmx?dcPath=dc1&dsName=ds1".
			int idx = folderURL.indexOf("?");
			if (idx > -1) {
				String path = folderURL.substring(0, idx);
				String encodedPath = urlEncodeTheString(remoteFileName,
						"UTF-8", false);
				path = path + "/" + encodedPath;
				urlLoc = path + folderURL.substring(idx);
			}
			vLogger.debug(
					"Folder location browsed to upload VM configuration file :: "
							+ urlLoc);
		} else {
			vLogger.debug("Failed to get VM target folder : " + folderURL);
		}

		if (urlLoc == null) {
			String temp = dataCenterName + dataStoreName;

			Boolean twoTimeEncoding = SphereUtils.DoubleEncoding(
					SphereUtils.problematicChars, temp);
			vLogger.debug("twoTimeEncoding :" + twoTimeEncoding);

			remoteFileName = urlEncodeTheString(remoteFileName, "UTF-8", false);
			targetVmFolder = urlEncodeTheString(targetVmFolder, "UTF-8",
					false);
			dataCenterName = urlEncodeTheString(dataCenterName, "UTF-8",
					twoTimeEncoding);

			dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8",
					twoTimeEncoding);
			vLogger.debug("fileName :" + remoteFileName + ":: vmFolderName ::"
					+ targetVmFolder + ":: datacenterName ::" + dataCenterName
					+ ":: dataStoreName ::" + dataStoreName
					+ "LocalFilePath::" + localLoc);
			urlLoc = (serverName + "/folder/" + targetVmFolder + "/"
					+ remoteFileName + "?dcPath=" + dataCenterName + "&dsName=" + dataStoreName);
			vLogger.debug(
					"Folder location constructed to upload VM configuration file :: "
							+ urlLoc);

		}

		try {
			HttpURLConnection con = getHTTPConnection(
					connection.getServerConnection(), urlLoc);
			try {
				// The request body length is fixed to the file size, so the request is streamed
				// rather than buffered in memory.
				con.setFixedLengthStreamingMode((int) new File(localLoc).length());
				try (OutputStream output = con.getOutputStream();
						FileInputStream inputStream = new FileInputStream(new File(localLoc))) {
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						output.write(buffer, 0, bufferLength);
					}
				}
				int responseCode = con.getResponseCode();
				if (responseCode < 200 || responseCode >= 300) {
					vLogger.debug("uploadFileToDatastore : HTTP response code - " + responseCode);
					return false;
				}
			} finally {
				con.disconnect();
			}

			return true;
		} catch (Exception e1) {
			vLogger.debug("uploadFileToDatastore (2) : Exception - {}", e1);
			return false;
		}
	}

	/**
	 * Registers the vmx at "[datastore] folder/file" into the datacenter's VM folder and resource
	 * pool, not as a template. A host is passed only on vCenter with a host name; any exception
	 * during that lookup leaves host null, so registration goes ahead without one. Returns false
	 * with the error fields set when the task fails.
	 */
	private boolean registerVM(Datacenter dataCenter, ResourcePool rs_,
			Datastore dataStore, String dataStoreName, String targetVmFolder,
			String vmDisplayName, String vmxFileName, String newVmxFilePath,
			String hostName) throws InvalidProperty, RuntimeFault,
			RemoteException, InterruptedException {

		vLogger.debug("Registering The Virtual Machine");

		Folder vmFolder = dataCenter.getVmFolder();
		String vmxPath = "[" + dataStoreName + "] " + targetVmFolder + "/"
				+ vmxFileName;
		vLogger.debug("Registering the vm with vmx - " + vmxPath);

		HostSystem host = null;
		try {
			vLogger.debug("HostName - " + hostName);
			if (hostName != null) {
				if (SphereUtils.isVcenter(connection)) {
					vLogger.debug("Current connection is Vcenter");
					host = (HostSystem) SphereUtils.getEntityByName(connection,
							"HostSystem", hostName);
					vLogger.debug("Given host is VCenter : Goining to register VM in the host : "
							+ host.getName());
				}
			}
		} catch (Exception e) {
			vLogger.debug("Exception while getting hostname = ", e);
		}

		Task task = vmFolder.registerVM_Task(vmxPath, vmDisplayName, false,
				rs_, host);

		vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,
				"Unable to register vm.");
		if (taskInfo.status == 1) {
			vLogger.debug("Vm Registered Succesfully");
			return true;
		} else {
			String status = taskInfo.runTimeError;
			vLogger.debug("Registering Failed :: " + status);
			errorMsg = "Failed to register new VM machine";
			detailedErrorMsg = errorMsg;
			vLogger.debug("Failed to register new VM machine");
			errorCode = ErrorCodes.VM_REGISTER_FAILED;
			return false;
		}

	}

	/**
	 * Finds the pool that will own the VM and refreshes targetHostVersion along the way. On a
	 * standalone host this is the pool whose managed object id is "ha-root-pool". On vCenter the
	 * host is either the first one mounting dataStoreName or the one named. A cluster parent then
	 * gives the cluster's pool named "Resources", where the last match wins, and a standalone
	 * compute resource gives its root pool. Returns null when no host is found or the parent is of
	 * another type.
	 */
	private ResourcePool findTargetResourcepool(Datacenter dataCenter,
			Datastore dataStore, String dataStoreName,
			String targetHostName_xml) throws InvalidProperty, RuntimeFault,
			RemoteException {

		ResourcePool rs = null;

		if (!SphereUtils.isVcenter(connection)) {
			InventoryNavigator nav__ = new InventoryNavigator(dataCenter);
			ManagedEntity[] me_ = nav__.searchManagedEntities("ResourcePool");
			for (ManagedEntity mes : me_) {
				String rsmor = mes.getMOR().getVal();
				if (rsmor.equals("ha-root-pool")) {
					rs = (ResourcePool) mes;
					break;
				}
			}
			targetHostVersion = connection.getAboutInfo().getVersion().trim();
		} else {

			HostSystem targetHost = null;
			// With no host name, the first host in the datacenter that mounts a datastore of this
			// name is chosen.
			if (targetHostName_xml == null) {
				InventoryNavigator nav_ = new InventoryNavigator(dataCenter);
				ManagedEntity[] me_hos = nav_
						.searchManagedEntities("HostSystem");
				for (ManagedEntity mes1 : me_hos) {
					HostSystem hs = (HostSystem) mes1;
					Datastore[] dss = hs.getDatastores();
					for (Datastore datas : dss) {
						if (datas.getName().equals(dataStoreName)) {
							targetHost = hs;
							break;
						}
					}
					if (targetHost != null)
						break;
				}
			} else {
				vLogger.debug("Host Name is not null : " + targetHostName_xml);
				targetHost = (HostSystem) SphereUtils.getEntityByName(
						connection, "HostSystem", targetHostName_xml);
				// If the global name lookup misses, the host is searched again by exact name
				// inside this datacenter.
				if (targetHost == null) {
					vLogger.debug("Host is not found : " + targetHostName_xml);
					InventoryNavigator nav_2 = new InventoryNavigator(
							dataCenter);
					ManagedEntity[] me_hos2 = nav_2
							.searchManagedEntities("HostSystem");
					for (ManagedEntity mes_host : me_hos2) {
						HostSystem hs = (HostSystem) mes_host;
						if (hs.getName().equals(targetHostName_xml)) {
							targetHost = hs;

							vLogger.debug("Matching host : " + hs.getName());
							break;
						}
					}
				}
			}
			if (targetHost == null) {
				errorMsg = "No matching host found for Datastore : "
						+ dataStoreName;
				detailedErrorMsg = errorMsg;
				vLogger.debug("No matching host found for Datastore : "
						+ dataStoreName);
				errorCode = ErrorCodes.HOST_NOT_FOUND_IN_DATASTORE;
				return null;
			}
			targetHostVersion = targetHost.getConfig().getProduct()
					.getVersion().trim();
			vLogger.debug("targetHostVersion :" + targetHostVersion);
			vLogger.debug("Host Parent type :" + targetHost.getParent().getMOR().type);
			if (targetHost.getParent().getMOR().type
					.equals("ClusterComputeResource")) {
				String clusterMor = targetHost.getParent().getMOR().val;
				
				InventoryNavigator nav = new InventoryNavigator(dataCenter);
				ManagedEntity[] me = nav.searchManagedEntities("ResourcePool");

				for (ManagedEntity mes : me) {
					
					if (mes.getName().equals("Resources")
							&& mes.getParent().getMOR().val.equals(clusterMor)) {
						
						rs = (ResourcePool) mes;

					}
				}
				vLogger.debug("Resource Pool Name traversing from : " + rs.getName());

			} else if (targetHost.getParent().getMOR().type
					.equals("ComputeResource")) {

				rs = ((ComputeResource) targetHost.getParent())
						.getResourcePool();
				vLogger.debug("Resource Pool Name : " + rs.getName()+ "rsp mor :" + rs.getMOR().get_value() + ":: rsp getVal ::" + rs.getMOR().getVal() + ":: tsp get type ::" + rs.getMOR().getType());
			}
		}

		return rs;
	}

	/**
	 * Adds one new disk per entry of bmrDiskInfo_xml to a single datastore and folder, one
	 * reconfigure each, and stops at the first failure. controllerType 1 gives "20"+number, 2
	 * gives "100"+number, and any other value uses 200.
	 */
	private boolean addVmDisks(VirtualMachine vmInstance, String dataStoreName,
			String targetVmFolder, boolean addOldDisks)
			throws InterruptedException {

		List<VirtualDeviceConfigSpec> reAddDisks = new ArrayList<VirtualDeviceConfigSpec>();

		for (VmDiskListing disk_xml : bmrDiskInfo_xml) {
			String controllerKey = "200";
			if (disk_xml.controllerType == 1)
				controllerKey = "20" + disk_xml.controllerNum;
			else if (disk_xml.controllerType == 2)
				controllerKey = "100" + disk_xml.controllerNum;
			int cKey = Integer.parseInt(controllerKey);
			System.out.println("controller key :: " + cKey
					+ " dataStoreName :: " + dataStoreName
					+ " targetVmFolder :: " + targetVmFolder);
			reAddDisks.add(createDiskSpec(disk_xml, cKey, dataStoreName,
					targetVmFolder));
		}

		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		try {
			for (VirtualDeviceConfigSpec diskSpec : reAddDisks) {
				vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { diskSpec });
				Task task = vmInstance.reconfigVM_Task(vmConfigSpec);
				vTaskinfo taskinfo = SphereUtils.GetTaskStatus(task,"Unable to add disks.");
				if (taskinfo.status == 1) {
					vLogger.debug("Disk(s) added.");
				} else {
					vLogger.debug(taskinfo.runTimeError);
					errorMsg = "Error while adding disk";
					detailedErrorMsg = errorMsg;
					vLogger.debug("Error while adding disk - Task Failed");
					errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
					return false;
				}
			}
		} catch (RemoteException excep) {
			vLogger.debug("AddVMDisks : Exception - {}",excep);
			return false;
		}
		return true;
	}

	/**
	 * Adds an AHCI (SATA) controller. The version string's last two characters decide eligibility,
	 * e.g. "vmx-13" gives 13, while "vmx-09" gives 9 and returns false. The last PCI controller in
	 * the device list becomes the parent, and the bus numbers already used by SATA controllers are
	 * avoided. On success the key of every SATA controller now present is appended to sataKeyArr,
	 * which GetControllorDetails must already have created.
	 */
	protected boolean AddSataController(VirtualMachine vmInstance, int cKey,
			int sharingBusNum, int controllerNumber)
			throws InterruptedException {

		String versionStr = vmInstance.getConfig().version;
		if (Integer.parseInt(versionStr.substring(
				(versionStr.length() - 2), versionStr.length())) < 10) {
			vLogger.debug("virtualmachine hardware version lower than 10 is not compatible");
			return false;
		}

		VirtualMachineConfigInfo vmConfig = vmInstance.getConfig();

		VirtualPCIController scsi = null;
		Set<Integer> busNumbers = new HashSet<Integer>();

		for (VirtualDevice dev : vmConfig.getHardware().getDevice()) {
			if (dev instanceof VirtualPCIController)
				scsi = (VirtualPCIController) dev;
			else if (dev instanceof VirtualSATAController)
				busNumbers.add(((VirtualSATAController) dev).getBusNumber());
		}
		if(scsi == null) {
			vLogger.debug("No PCI controller found for adding SATA controller");
			return false;

		}
		
		VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();

		VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
		scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
		scsiSpec.setDevice(SetVirtualAHCIControllerDetails(cKey, sharingBusNum,
				controllerNumber, busNumbers, scsi));
		vmSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { scsiSpec });

		try {
			Task task = vmInstance.reconfigVM_Task(vmSpec);
			vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,
					"Unable to add SATAController");
			if (taskInfo.status == 1) {
				vLogger.debug("SATAController added.");
			} else {
				vLogger.debug("Error while adding sata controller  - Task Failed");
				return false;
			}

		} catch (RemoteException e) {

			vLogger.debug("Controller adding failed {} -", e);
			return false;
		}

		VirtualDevice[] ctrler = vmInstance.getConfig().getHardware()
				.getDevice();
		for (VirtualDevice cont : ctrler) {
			if (cont instanceof VirtualSATAController) {
				sataKeyArr.add(cont.key);
				sataCtrlrAvail = true;
			}
		}
		
		return true;
	}

	/**
	 * Adds an LSI Logic SAS controller in the same way, under the last PCI controller found and
	 * avoiding bus numbers used by SCSI controllers. Unlike the SATA version, it does not update
	 * scsiKeyArr, so callers that need the new key read the devices again.
	 */
	protected boolean AddScsiController(VirtualMachine vmInstance, int cKey,
			int sharingBusNum, int controllerNumber)
			throws InterruptedException {

		VirtualMachineConfigInfo vmConfig = vmInstance.getConfig();

		VirtualPCIController scsi = null;
		Set<Integer> busNumbers = new HashSet<Integer>();

		for (VirtualDevice dev : vmConfig.getHardware().getDevice()) {
			if (dev instanceof VirtualPCIController)
				scsi = (VirtualPCIController) dev;
			else if (dev instanceof VirtualSCSIController)
				busNumbers.add(((VirtualSCSIController) dev).getBusNumber());
		}
		if (scsi == null) {
			restore_xml.vException.message = "No PCI controller found";
			restore_xml.vException.message = "No PCI controller found for Adding SCSI controller";
			return false;
		}

		VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();

		VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
		scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
		scsiSpec.setDevice(SetVirtualLsiLogicSASControllerDetails(cKey,
				sharingBusNum, controllerNumber, busNumbers, scsi));
		vmSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { scsiSpec });

		try {
			Task task = vmInstance.reconfigVM_Task(vmSpec);
			vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,
					"Unable to add devices");
			if (taskInfo.status == 1) {
				vLogger.debug("Device(s) added.");
			} else {
				vLogger.debug(taskInfo.runTimeError);
				errorMsg = "Error while Scsi controller";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Error while adding SCSI controller  - Task Failed");
				errorCode = ErrorCodes.ERROR_ADDING_SCSI_CONTROLLER;
				return false;
			}

		} catch (RemoteException e) {

			e.printStackTrace();
			errorMsg = "Error while Scsi controller";
			detailedErrorMsg = errorMsg;
			errorCode = ErrorCodes.ERROR_ADDING_SCSI_CONTROLLER;
			return false;
		}

		return true;
	}

	/**
	 * Resets and refills the controller key lists, the existing-disk names and the per-bus disk
	 * counts from the VM's devices. A disk is counted only against controllers that come before it
	 * in the device array. Every CD-ROM is counted toward ideDisk, whatever its controller.
	 * Existing disk names are the base backing file's name after the first '/', e.g. "[ds1]
	 * web/web.vmdk" gives "web.vmdk".
	 */
	private boolean GetControllorDetails(VirtualMachine vmInstance) {
		scsiKeyArr = new ArrayList<>();
		ideKeyArr = new ArrayList<>();
		sataKeyArr = new ArrayList<>();
		existingDisks = new ArrayList<String>();
		sataDisk = 0;
		ideDisk = 0;
		scsiDisk = 0;
		scsiCtrlrAvail = false;
		sataCtrlrAvail = false;

		for (VirtualDevice vmdisk : vmInstance.getConfig().getHardware()
				.getDevice()) {
			if (vmdisk instanceof VirtualSCSIController) {
				scsiKeyArr.add(vmdisk.key);
				scsiCtrlrAvail = true;

			} else if (vmdisk instanceof VirtualIDEController) {
				ideKeyArr.add(vmdisk.key);
			} else if (vmdisk instanceof VirtualSATAController) {
				sataKeyArr.add(vmdisk.key);
				sataCtrlrAvail = true;

			} else if (vmdisk instanceof VirtualDisk) {
				VirtualDeviceBackingInfo ref = ((VirtualDisk) vmdisk).backing;

				if (ref instanceof VirtualDeviceFileBackingInfo) {
					VirtualDeviceFileBackingInfo tref = (VirtualDeviceFileBackingInfo) ref;
					VirtualDeviceFileBackingInfo parent = SphereUtils
							.getParentDeviceFile(tref);
					String filename = parent.getFileName();
					existingDisks.add(filename.substring(filename.indexOf("/") + 1));
				}

				if (scsiKeyArr.contains(vmdisk.controllerKey))
					scsiDisk++;
				else if (ideKeyArr.contains(vmdisk.controllerKey))
					ideDisk++;
				else if (sataKeyArr.contains(vmdisk.controllerKey))
					sataDisk++;

			} else if (vmdisk instanceof VirtualCdrom) {
				ideDisk++;
			}
		}
		return true;
	}

	/**
	 * Creates "[datastore] folder" for a disk restore. A folder that already exists counts as
	 * success, and any other remote error is reported as lack of space or an invalid datastore.
	 */
	private boolean createFolderForDiskRestore(String targetVmFolder,
			Datacenter dataCenter, Datastore dataStore, String dataStoreName) {

		FileManager fileMgr = connection.getFileManager();
		targetVmFolder = "[" + dataStoreName + "] " + targetVmFolder;
		try {
			fileMgr.makeDirectory(targetVmFolder, dataCenter, false);
		} catch (NoPermission perm) {
			errorMsg = "Creating Folder failed : " + perm.getMessage();
			detailedErrorMsg = errorMsg;
			vLogger.debug(errorMsg);
			errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
			return false;
		} catch (RestrictedVersion ures) {
			vLogger.debug("RestrictedVersion Exception");
			errorMsg = "VMware Disk Restore is not supported for free version of ESX(i) Server.";
			detailedErrorMsg = errorMsg;
			errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
			return false;
		} catch (RemoteException rex) {
			
			vLogger.debug(
					"Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}",
					new String[] { targetVmFolder, dataCenter.getName(),
							dataStoreName });
			vLogger.debug("Ds Folder Creation : Exception - {}", rex);
			if (rex.toString().contains("com.vmware.vim25.FileAlreadyExists")) {
				return true;
			} else {
				vLogger.debug("No space available in dataCetner:"
						+ dataCenter.getName() + " :: datastore : "
						+ dataStore.getName());
				errorMsg = "No space available in dataCetner / Invalid datastore";
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.VM_NO_SPACE_AVILABLE_IN_DATASTORE;
				return false;
			}
		}
		return true;
	}

	/**
	 * Works by position: the i-th datastore name receives the disk whose device key is the i-th
	 * selected key. Capacities are summed in KB per datastore, thin or thick alike, and each total
	 * times 1024 is compared with that datastore's free bytes. For example, keys [2000, 2001] both
	 * on ds1 with 1048576 KB and 2097152 KB need 3221225472 bytes on ds1.
	 */
	private boolean isSpaceAvailableForDisksInDataStore(
			ArrayList<VmDiskListing> diskList, ArrayList<String> dataStoreNames,
			ArrayList<Integer> selectedKeys) {
		HashMap<String, Double> dataStoreDiskSize = new HashMap<String, Double>();

		for (int index = 0; index < dataStoreNames.size(); index++) {
			int entityKey = selectedKeys.get(index);
			String dataStorename = dataStoreNames.get(index);

			for (VmDiskListing disk_xml : diskList) {
				if (entityKey == disk_xml.deviceKey) {
					if (!dataStoreDiskSize.containsKey(dataStorename)) {
						if (disk_xml.deviceKey == entityKey) {
							dataStoreDiskSize.put(dataStorename,
									(double) (disk_xml.CapacityInKB));
						}
					} else {
						dataStoreDiskSize.put(dataStorename, dataStoreDiskSize
								.get(dataStorename) + disk_xml.CapacityInKB);
					}
				}
			}
		}

		for (Map.Entry<String, Double> entry : dataStoreDiskSize.entrySet()) {
			String dataStoreName = entry.getKey();

			Datastore dataStore = (Datastore) SphereUtils.getEntityByName(
					connection, "Datastore", dataStoreName);
			if (dataStore == null) {
				errorMsg = "Datastore : " + dataStoreName + " not found";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Datastore : " + dataStoreName + " not found");
				errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
				return false;
			}
			// sizes are collected in KB, free space is reported in bytes
			Double diskSize = entry.getValue();

			DatastoreSummary dataStoreSummary = dataStore.getSummary();
			if (diskSize * 1024 > dataStoreSummary.freeSpace) {
				String neededSpace = SphereUtils
						.ConvertFromBytesToHumanReadable(diskSize * 1024);
				String availableSpace = SphereUtils
						.ConvertFromBytesToHumanReadable(dataStoreSummary.freeSpace);
				errorMsg = "Insufficient disk space on datastore: "
						+ dataStore.getName() + ", Space Needed: "
						+ neededSpace + ", Available Space: " + availableSpace
						+ ".";
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.VM_NO_SPACE_AVILABLE_IN_DATASTORE;
				vLogger.debug(errorMsg);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first host in the datacenter that mounts a datastore of the same name, or null
	 * when none does.
	 */
	public HostSystem getSelEsxiHostName(Datacenter datacenter,
			Datastore dataStore) {

		HostSystem targetHost = null;
		List<ManagedEntity> dcObjList = SphereUtils.getEntityList(connection,
				datacenter, "HostSystem");

		for (ManagedEntity me3 : dcObjList) {
			targetHost = (HostSystem) me3;
			vLogger.debug(targetHost.getName());
			Datastore[] datastores = null;
			try {
				datastores = targetHost.getDatastores();
			} catch (InvalidProperty e) {
				e.printStackTrace();
			} catch (RuntimeFault e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			for (Datastore ds : datastores) {
				if (ds.getName().equals(dataStore.getName())) {
					vLogger.debug("Found the host to restore :: "
							+ targetHost.getName());
					return targetHost;
				}
			}
		}
		return null;
	}

	/**
	 * Deletes the copied vmx and, when an extraction folder is given and exists, its files and
	 * then the folder itself.
	 */
	private void deleteUnzippedFiles(String targetVmxFileLocation,
			String unzipLocation) {

		ArrayList<String> filesList = new ArrayList<String>();

		if (FileUtils.isFilePresent(targetVmxFileLocation)) {
			FileUtils.deleteFile(targetVmxFileLocation);
		}

		if (unzipLocation != null && FileUtils.isFilePresent(unzipLocation)) {
			filesList = FileUtils.FilesList(unzipLocation);
			FileUtils.deleteFile(filesList, unzipLocation + "/");
			FileUtils.deleteFile(unzipLocation);
		}
	}

	/**
	 * URL-encodes once, or twice when flag is true, e.g. "a b" gives "a+b" and then "a%2Bb". An
	 * unsupported encoding name leaves the string unencoded.
	 */
	public String urlEncodeTheString(String data, String encoderType,
			Boolean flag) {

		try {
			if (flag) {
				data = URLEncoder.encode(data, encoderType);
				data = URLEncoder.encode(data, encoderType);
			} else {
				data = URLEncoder.encode(data, encoderType);
			}
		} catch (UnsupportedEncodingException e) {
			vLogger.debug(
					"urlEncodeTheString : Encode Fails for string - {}", data);
			vLogger.debug("urlEncodeTheString : Exception - {}", e);
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Prepares a PUT carrying the SOAP session cookie, so the datastore file service accepts the
	 * upload under the same login as the API calls.
	 */
	private static HttpURLConnection getHTTPConnection(
			ServerConnection serverConnection, String urlLoc) throws Exception {

		HttpURLConnection HTTPconn = null;

		String cookie = serverConnection.getVimService().getWsc().getCookie();
		URL uri = new java.net.URL(urlLoc);
		HTTPconn = (HttpURLConnection) uri.openConnection();
		HTTPconn.setDoOutput(true);
		HTTPconn.setRequestProperty("Cookie", cookie);
		HTTPconn.setRequestProperty("Content-Type", "application/octet-stream");
		HTTPconn.setRequestProperty("Expect", "100-continue");
		HTTPconn.setRequestProperty("Content-Length", 1024 + "");
		HTTPconn.setRequestMethod("PUT");

		return HTTPconn;
	}

	/**
	 * Reads NFS server addresses from XML, taking the address attribute of each IP element when an
	 * NFSServerIP element is present; DOCTYPE declarations are refused. Each address is tried in
	 * turn on the named host, or on every host when hostFinding is false. The method returns at
	 * the first address whose attempt ends in success, and an existing datastore counts as
	 * success. A parse failure leaves no addresses, so the result is false with detailedErrorMsg
	 * set.
	 */
	private boolean CreateNASDatastore(ServiceInstance instance,
			String remotePath, String NFSServerIP, String localPath,
			String hostName, boolean hostFinding) {
		boolean isNASDatastoreCreateSuc = false;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
		InputSource inputForNASIP = new InputSource();
		List<String> NASIPAdd = new ArrayList<String>();

		try {
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			inputForNASIP.setCharacterStream(new StringReader(NFSServerIP));
			doc = docBuilder.parse(inputForNASIP);

			if (doc.getElementsByTagName("NFSServerIP").getLength() != 0) {
				NodeList vmdkProp = doc.getElementsByTagName("IP");

				for (int i = 0; i < vmdkProp.getLength(); i++) {
					Element element = (Element) vmdkProp.item(i);
					NASIPAdd.add(element.getAttribute("address"));
				}
			}
		} catch (ParserConfigurationException pe) {
			detailedErrorMsg = pe.toString();
			vLogger.debug("Error in Parsing XML for NFSIP::PARSE::" + pe.toString());
			System.out.println("Error in Parsing NFSIP XML::" + pe.toString());
		} catch (SAXException se) {
			detailedErrorMsg = se.toString();
			vLogger.debug("Error in Parsing XML for NFSIP::SAX::" + se.toString());
			System.out.println("Error in Parsing VMDK XML::" + se.toString());
		} catch (IOException ioe) {
			detailedErrorMsg = ioe.toString();
			vLogger.debug("Error in Parsing XML for NFSIP::IO::" + ioe.toString());
			System.out.println("Error in Parsing VMDK XML::" + ioe.toString());
		}

		ManagedEntity[] mes_ = null;

		try {
			mes_ = new InventoryNavigator(instance.getRootFolder())
					.searchManagedEntities("HostSystem");

		} catch (RemoteException re) {
			detailedErrorMsg = re.toString();
			System.out.println(re.toString());
			vLogger.debug("CreateNASDatastore::HostSystem Error::"
					+ re.toString());
			isNASDatastoreCreateSuc = false;
			return isNASDatastoreCreateSuc;
		}

		// With several hosts, the flag reflects the last host tried for this address, because
		// every attempt overwrites it.
		for (String NASIP : NASIPAdd) {
			System.out.println("IP for NFS::" + NASIP);
			isNASDatastoreCreateSuc = true;

			HostNasVolumeSpec hnspec2 = new HostNasVolumeSpec();
			hnspec2.remoteHost = NASIP;
			hnspec2.remotePath = remotePath;
			hnspec2.accessMode = "readWrite";
			hnspec2.localPath = localPath;
			hnspec2.type = "NFS";

			for (ManagedEntity mes : mes_) {
				HostSystem hs_ = (HostSystem) mes;

				try {
					if (hostFinding) {
						if (hs_.getName().equals(hostName)) {
							System.out
									.println("Going to create NAS Datastore in the Host:"
											+ hs_.getName());

							hs_.getHostDatastoreSystem()
									.createNasDatastore(hnspec2);
							break;
						}
					} else
						hs_.getHostDatastoreSystem().createNasDatastore(hnspec2);
				} catch (HostConfigFault hcf) {
					detailedErrorMsg = hcf.toString();
					System.out
							.println("CreateNASDatastore::HostConfigFault::"
									+ hcf.toString());
					vLogger.debug("HostConfigFault Creation of NAS datastore Fail::"
							+ hcf.toString());
					isNASDatastoreCreateSuc = false;
				} catch (DuplicateName dn) {
					detailedErrorMsg = dn.toString();
					System.out.println("CreateNASDatastore::DuplicateName::"
							+ dn.toString());
					vLogger.debug("DuplicateName Creation of NAS datastore Fail::"
							+ dn.toString());
					isNASDatastoreCreateSuc = false;
				} catch (AlreadyExists ae) {
					detailedErrorMsg = ae.toString();
					System.out.println("CreateNASDatastore::AlreadyExists::"
							+ ae.toString());
					vLogger.debug("NAS datastore AlreadyExists::"
							+ ae.toString());
					isNASDatastoreCreateSuc = true;

				} catch (RuntimeFault rf) {
					detailedErrorMsg = rf.toString();
					System.out.println("CreateNASDatastore::RuntimeFault::"
							+ rf.toString());
					vLogger.debug("RuntimeFault Creation of NAS datastore Fail::"
							+ rf.toString());
					isNASDatastoreCreateSuc = false;
				} catch (RemoteException re) {
					detailedErrorMsg = re.toString();
					System.out.println("CreateNASDatastore::RemoteException::"
							+ re.toString());
					vLogger.debug("RemoteException Creation of NAS datastore Fail::"
							+ re.toString());
					isNASDatastoreCreateSuc = false;
				}
				System.out
						.println("isNASDatastoreCreateSuc::Inside Function"
								+ isNASDatastoreCreateSuc);
			}

			if (isNASDatastoreCreateSuc)
				return isNASDatastoreCreateSuc;

		}
		return isNASDatastoreCreateSuc;
	}

	/**
	 * Removes the first datastore with the given name whose summary type is NFS, then returns. It
	 * looks on the named host, or on every host when isHostToRestore is false. All errors are
	 * printed and swallowed.
	 */
	private void RemoveNfsDatastore(String dsName, boolean isHostToRestore,
			String hostName, Datastore datastore, ServiceInstance instance) {
		ManagedEntity[] me = null;
		HostSystem hs_ = null;
		Datastore[] ds_list = null;
		try {
			me = new InventoryNavigator(instance.getRootFolder())
					.searchManagedEntities("HostSystem");
		} catch (InvalidProperty e2) {
			e2.printStackTrace();
		} catch (RuntimeFault e) {
			e.printStackTrace();
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
		for (ManagedEntity mes : me) {
			hs_ = (HostSystem) mes;

			if (isHostToRestore) {
				if (hs_.getName().equals(hostName)) {
					try {
						ds_list = hs_.getDatastores();
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				try {
					ds_list = hs_.getDatastores();
				} catch (InvalidProperty e) {
					e.printStackTrace();
				} catch (RuntimeFault e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			if (ds_list != null) {
				vLogger.info("ds_list is not null");
				if (ds_list.length > 0) {
					vLogger.info("Datastore list length is " + ds_list.length);
					for (Datastore ds : ds_list) {
						String dsName_ = ds.getName();
						vLogger.info("current datastore:" + ds.getName());
						if (dsName_.equals(dsName)) {
							if (ds.getSummary().type.equals("NFS")) {
								try {
									hs_.getHostDatastoreSystem()
											.removeDatastore(ds);
									return;
								} catch (HostConfigFault e) {
									e.printStackTrace();
								} catch (ResourceInUse e) {
									e.printStackTrace();
								} catch (InvalidProperty e) {
									e.printStackTrace();
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Instant recovery: serves the VM from an NFS datastore instead of copying disks. It ensures
	 * the NFS datastore is mounted and accessible, rewrites the vmx to point at it, uploads the
	 * vmx into its own folder on dataStoreName and registers the VM. It then re-points the disks
	 * at the NFS files, and can snapshot, power on and boot-check the VM. backupType 12 reads the
	 * config and disk info from a zip; 14 and 16 treat sourcePath as the vmx itself. Every outcome
	 * is returned as XML.
	 */
	@SuppressWarnings("unchecked")
	protected String instantRecoveryofVMonESXI(ServiceInstance instance,
			String dataCenterName, String dataStoreName, String tempVMName,
			String VMName, String NFSServerIP, String remotePath,
			String NASDataStoreName, String confDirectory, String sourcePath,
			String DisksXML, int powerOn, int incrVersion, String targetHost,
			int isTargetHost, int backupType, int createSnapshot,
			String destPath, boolean isReuseName, int deleteAfterBoot,
			int bootCheckTimeout, String bootScreenShotPath, String BootCheckVMRam)
			throws IOException, InterruptedException {

		boolean isNASDatastorePresent = false;
		boolean isNASDataStoreAccessible = false;
		String tempNASDatastoreName = NASDataStoreName;
		String targetDataStoreURL = "";
		String separator = "/";
		boolean isNASDataStoreCreateSuc = false;
		Datastore NASFoundDatastore = null;
		Datacenter dataCenter = null;
		ResourcePool rs = null;

		Map<String, String> vmxHash = new HashMap<String, String>();
		SphereUtils esxiutility = new SphereUtils();
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = null;
		Document doc = null;
		InputSource inputsource = new InputSource();
		ArrayList<String> disks = new ArrayList<>();
		ArrayList<String> keysTobeRemoved = new ArrayList<String>();
		keysTobeRemoved.add("uuid.location");
		
		ArrayList<Integer> diskDeviceKey = new ArrayList<Integer>();
		Map<Integer, String> fileNamewithentitykey = new HashMap<Integer, String>();

		restore_xml = new _restore();

		serverName = connection.getServerConnection().getUrl().toString();
		serverName = serverName.replace("/sdk", "");

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm");
		Calendar cal = Calendar.getInstance();
		String DateAndTime = dateFormat.format(cal.getTime());
				
		String targetVmFolder = "";
		
		// Without name reuse the folder and display name get a time suffix in the pattern
		// dd_MM_yyyy_HH_mm, so repeated recoveries do not clash.
		if (isReuseName)
			targetVmFolder = VMName;
		else
			targetVmFolder = VMName + "_" + DateAndTime;
		boolean hostFinding = false;
		if (isTargetHost > 0)
			hostFinding = true;

		Datastore dataStore = (Datastore) SphereUtils.getEntityByName(
				connection, "Datastore", dataStoreName);

		if (dataStore == null) {
			errorMsg = "Datastore : " + dataStoreName + " not found";
			detailedErrorMsg = errorMsg;
			System.out
					.println("The Datastore is not found in the Host::"
							+ dataStoreName);
			vLogger.debug("The Datastore is not found in the Host::"
					+ dataStoreName);
			restore_xml.setException(errorMsg, detailedErrorMsg,
					ErrorCodes.VM_DATA_STORE_NOT_FOUND);
			return XmlUtils.ObjToXML(restore_xml);

		} else {
			dataCenter = validateDatacenterAndDatastore(dataCenterName,
					dataStoreName, dataStore);
		}

		if (dataCenter == null) {
			System.out.println("Unable to get datacenter fail::");
			errorMsg = "datacenter : " + dataCenterName + " not found";
			detailedErrorMsg = errorMsg;
			vLogger.debug("datacenter : " + dataCenterName + " not found");

			restore_xml.setException(errorMsg, detailedErrorMsg,
					ErrorCodes.VM_DATA_CENTER_NOT_FOUND);
			return XmlUtils.ObjToXML(restore_xml);
		}
		ManagedEntity[] mes = new InventoryNavigator(instance.getRootFolder())
				.searchManagedEntities("HostSystem");
		Datastore[] ds;
		ds = null;
		// Without a target host, only the first host returned is examined. With one, hosts are
		// skipped until the named host is reached.
		for (ManagedEntity mes_ : mes) {
			HostSystem hs = (HostSystem) mes_;

			if (hostFinding) {
				if (hs.getName().equals(targetHost))
					ds = hs.getDatastores();
			} else
				ds = hs.getDatastores();

			if (ds == null)
				continue;

			if (ds.length > 0) {
				for (Datastore ds_ : ds) {

					if (ds_.getName().equals(tempNASDatastoreName)) {
						if (ds_.getSummary().type.equals("NFS")) {
							isNASDatastorePresent = true;

							if (ds_.getSummary().isAccessible())
								isNASDataStoreAccessible = true;
							else
								NASFoundDatastore = ds_;
						}
					}
				}
			}
			break;
		}

		// A missing NFS datastore is created. One that exists but is inaccessible has its VMs
		// powered off and unregistered, and is then removed and created again.
		if (isNASDatastorePresent == false) {
			isNASDataStoreCreateSuc = CreateNASDatastore(instance, remotePath,
					NFSServerIP, tempNASDatastoreName, targetHost, hostFinding);
		} else {
			isNASDataStoreCreateSuc = true;
			if (isNASDataStoreAccessible == false) {
				vLogger.info("NAS Datastore is in inaccessible State:::");
				try {
					VirtualMachine vms[] = NASFoundDatastore.getVms();
					if (vms != null) {
						for (VirtualMachine vm : vms) {
							if (vm != null) {
								vLogger.info(" removing VM :: "
										+ vm.getName());
								try {
									 SphereUtils.powerOffVmTask(vm);
								} catch (Exception e) {
									errorMsg = e.getMessage();
									detailedErrorMsg = errorMsg;
									errorCode = ErrorCodes.VM_UNABLE_TO_POWEROFF;
									restore_xml
											.setException(
													"Unable to delete inaccessible NFS Datastore ",
													detailedErrorMsg, errorCode);
									return XmlUtils.ObjToXML(restore_xml);
								}
								vm.unregisterVM();
							}
						}
					}

					vLogger.info("Going to Destory DataStore "
							+ NASFoundDatastore.getName());
					RemoveNfsDatastore(tempNASDatastoreName, hostFinding,
							targetHost, NASFoundDatastore, instance);
					vLogger.info("Destoryed DataStore ");
					isNASDataStoreCreateSuc = CreateNASDatastore(instance,
							remotePath, NFSServerIP, tempNASDatastoreName,
							targetHost, hostFinding);

				} catch (ResourceInUse e) {
					System.out.println(e.toString());
					vLogger.debug("Unable to delete inaccessible NAS Datastore::"
							+ e.toString());
					restore_xml
							.setException(
									"Unable to delete inaccessible NFS Datastore.",
									e.toString(),
									ErrorCodes.UNABLE_TO_DELETE_NFS_DATASTORE);
					return XmlUtils.ObjToXML(restore_xml);
				} catch (RuntimeFault e) {
					System.out.println(e.toString());
					vLogger.debug("Prblem in NAS Destory or Creation:::"
							+ e.toString());
					restore_xml
							.setException(
									"Unable to Delete/ReCreate inaccessible NFS Datastore.",
									e.toString(),
									ErrorCodes.UNABLE_TO_DELETE_NFS_DATASTORE);
					return XmlUtils.ObjToXML(restore_xml);
				}
			}
		}
		
		vLogger.info("nasDatastoreCreStatus:::" + isNASDataStoreCreateSuc);
		if (isNASDataStoreCreateSuc == false) {
			String errMsg = detailedErrorMsg;
			// Without deleteAfterBoot the detailed reason is left out of the result.
			if (deleteAfterBoot == 0)
				errMsg = "";

			restore_xml.setException("Unable to Create NASDataStore.", errMsg,
					ErrorCodes.UNABLE_TO_CREATE_NAS_DATASTORE);
			return XmlUtils.ObjToXML(restore_xml);
		}

		if (isNASDataStoreCreateSuc) {
			ManagedEntity[] mes1 = new InventoryNavigator(
					instance.getRootFolder()).searchManagedEntities("HostSystem");
			vLogger.info("Created NAS datastore Name::" + tempNASDatastoreName);
			System.out.println("Vcenter Restore::Going to get Uuid of datastore::");
			for (ManagedEntity mes_ : mes1) {
				HostSystem hs = (HostSystem) mes_;
				Datastore[] ds1 = null;

				if (hostFinding) {
					if (hs.getName().equals(targetHost))
						ds1 = hs.getDatastores();
				} else
					ds1 = hs.getDatastores();

				if (ds1 == null)
					continue;

				if (ds1.length > 0) {
					for (Datastore ds_ : ds1) {
						if (ds_.getName().equals(tempNASDatastoreName)) {
							targetDataStoreURL = ds_.getInfo().getUrl();
							if (hostFinding) {
								targetDataStoreURL = targetDataStoreURL.replace("ds://", "");
							}
							vLogger.info(ds_.getName() + "::"
									+ targetDataStoreURL);
						}
					}
				}
				break;
			}

			// Each disk's backing path on the NFS datastore is "[nas name] name" with backslashes
			// turned into '/', keyed by its DeviceKey for re-attachment.
			String destinationPath = "[" + tempNASDatastoreName + "] ";
			
			try {
				docBuilderFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl", true);
				docBuilder = docBuilderFactory.newDocumentBuilder();
				inputsource.setCharacterStream(new StringReader(DisksXML));
				doc = docBuilder.parse(inputsource);

				// Expects VMDK elements under a VmDKFiles element, with Controller, DeviceKey and
				// Name attributes, plus controllerNumber and controllerLocation for the non-12
				// backup types.
				if (doc.getElementsByTagName("VmDKFiles").getLength() != 0) {
					NodeList vmdkProp = doc.getElementsByTagName("VMDK");

					for (int i = 0; i < vmdkProp.getLength(); i++) {
						Element element = (Element) vmdkProp.item(i);
						String diskController = element
								.getAttribute("Controller");
						String diskfileName = element.getAttribute("Controller")
								+ ".fileName";
						String entityKey = element.getAttribute("DeviceKey");
						String diskname = element.getAttribute("Name").replace('\\','/');

						fileNamewithentitykey
								.put(Integer.parseInt(entityKey), destinationPath
										+ diskname);
						
						if (!targetDataStoreURL.endsWith(separator)) {
							diskname = targetDataStoreURL + separator + diskname;
						} else {
							diskname = targetDataStoreURL + diskname;
						}

						diskDeviceKey.add(Integer.parseInt(entityKey));

						// Controller names such as "scsi0:0" are kept as key prefixes; every vmx
						// key starting with one, like "scsi0:0.fileName", is dropped later so the
						// old disks are not registered.
						if (diskController.isEmpty() || diskController == null
								|| diskController.equals(""))
							vLogger.info("Invalid Controller Type");
						else
							disks.add(diskController);
					}
				}
				vLogger.info("Restored Time Stamp::" + DateAndTime);
			} catch (ParserConfigurationException pe) {
				vLogger.debug("Error in Parsing XML::" + pe.toString());
				System.out.println("Error in Parsing VMDK XML::" + pe.toString());
			} catch (SAXException se) {
				vLogger.debug("Error in Parsing XML::" + se.toString());
				System.out.println("Error in Parsing VMDK XML::" + se.toString());
			}	
			String newVMUUID = null;
			do {
				String VmUUID = UUID.randomUUID().toString();
				VirtualMachine existVM = (VirtualMachine) SphereUtils
						.getVmByUUID(connection, VmUUID);
				if (existVM == null) {
					newVMUUID = VmUUID;
				}

			} while (newVMUUID == null);

			String newInstanceUUID = convertUuidToVmxFormat(newVMUUID);
			vLogger.debug("Generated instanceUuid : " + newInstanceUUID);
			// Strips quotes if present so that the value is quoted exactly once when written into
			// the vmx below.
			if (newInstanceUUID.startsWith("\"")) {
				newInstanceUUID = newInstanceUUID.substring(1);
			}

			if (newInstanceUUID.endsWith("\"")) {
				newInstanceUUID = newInstanceUUID.substring(0,
						newInstanceUUID.length() - 1);
			}

			// These values replace every vmx key that contains their key, and are wrapped in
			// quotes, e.g. "displayName" becomes "\"web\"".
			vmxHash.put("vc.uuid", newInstanceUUID);
			vmxHash.put("uuid.bios", ((StringBuffer) new StringBuffer(
					newInstanceUUID).reverse()).toString());
			vmxHash.put("displayName", VMName);
			String targetNVRAM = "";
			
			String sourcePathVMX = sourcePath;

			// For a zip source the extraction folder is the zip's path without its extension, e.g.
			// "/bk/web/config_full.zip" gives "/bk/web/config_full".
			File targetPath = new File(sourcePathVMX);
			String directoryPath = targetPath.getParent();
			String vmxfile = targetPath.getName();
			int dotIndex = vmxfile.lastIndexOf('.');

			String targetVMX = "";
			if (dotIndex > 0) {
				targetVMX = vmxfile.substring(0, dotIndex);
			}

			String vmxfilepath = "";
			vLogger.info("Source VMX file Name::" + sourcePathVMX);

			if (!directoryPath.endsWith(separator)) {
				if (!directoryPath.endsWith(".vmx")) {
					vmxfilepath = directoryPath + separator + targetVMX;
				}
			} else {
				vmxfilepath = directoryPath + targetVMX;
			}

			Map<String, String> configFiles = null;
			String vConfZip = null;
			if (sourcePathVMX.contains(".zip")) {

				try {
					configFiles = FileUtils.unzipFiles(sourcePathVMX,
							vmxfilepath, true);

				} catch (Exception exep) {
					if (exep.getMessage().contains("not enough space")) {
						errorMsg = "Unable to process backup information : Error : Not enough space in the following location :"
								+ vmxfilepath;
						detailedErrorMsg = errorMsg;
					} else {
						errorMsg = "Uncompress zip file failed :: "
								+ exep.getMessage();
						detailedErrorMsg = errorMsg;
					}
					vLogger.debug("Uncompress zip file failed",
							exep);
					errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
					restore_xml.setException(errorMsg, detailedErrorMsg,
							errorCode);
					return XmlUtils.ObjToXML(restore_xml);
				}
				if (configFiles == null) {
					errorMsg = "VMX Uncompress zip file failed";
					detailedErrorMsg = errorMsg;
					vLogger.debug("Uncompress zip file failed");

					restore_xml
							.setException(
									errorMsg,
									detailedErrorMsg,
									ErrorCodes.UNCOMPRESS_VMX_ZIP_FILE_FAILED);
					return XmlUtils.ObjToXML(restore_xml);
				}
			}

			if (configFiles != null) {
				for (Map.Entry<String, String> pair : configFiles.entrySet()) {
					if (((String) pair.getKey()).endsWith(".vmx")
							|| ((String) pair.getKey()).endsWith(".vmtx")) {
						vConfZip = (String) pair.getKey();
						break;
					}
				}
			}

			// For these types sourcePath is the vmx file itself, not an archive.
			if (backupType == 16 || backupType == 14)
				vmxfilepath = sourcePathVMX;
			
			String vmxFileName = "";
			if (backupType == 12) {
				if (!vmxfilepath.endsWith(separator))
					vmxFileName = vmxfilepath + separator + vConfZip;
				else
					vmxFileName = vmxfilepath + vConfZip;
			} else {
				vmxFileName = vmxfilepath;
			}
			File sourcePathFolder = new File(vmxFileName);

			Map<String, String> propMap = null;
			if (sourcePathFolder.exists() == false) {

				String errMsg = "No config file available in location :"
						+ vmxFileName;
				vLogger.debug(errMsg);
				errorMsg = errMsg;
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.CONF_FILES_NOT_FOUND;

				restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
				return XmlUtils.ObjToXML(restore_xml);
			}
			propMap = FileUtils.readPropFileAsMap(vmxFileName);
			String hwversion = SphereUtils
					.getTargetVmHwVersionAccordingToHost(
							targetHostVersion,
							(String) propMap.get("virtualHW.version"));
			
			targetNVRAM = VMName + ".nvram";
			vmxHash.put("virtualHW.version", hwversion);
			vmxHash.put("nvram", targetNVRAM);
			disks.add("sched.swap.derivedName");
			// Per vmx entry: ISO backings are replaced with "emptyBackingString" and change
			// tracking is turned off. For a boot check the memory is set to BootCheckVMRam. Keys
			// starting with a listed prefix are collected for removal, and the identity overrides
			// are applied.
			for (Map.Entry<String, String> pair : propMap.entrySet()) {
				if (((String) pair.getValue()).endsWith(".iso\"")) {
					pair.setValue("\"emptyBackingString\"");
					propMap.put(pair.getKey(), pair.getValue());
				}
				if (((String) pair.getKey()).contains("ctkEnabled")){
					String value="\"FALSE\"";
					propMap.put(pair.getKey(), value);
				}
					
				if(deleteAfterBoot != 0){
					if(((String)pair.getKey()).contains("memSize")){
						String srcRAM = "\"" +BootCheckVMRam + "\"";
						pair.setValue(srcRAM);
						propMap.put(pair.getKey(), pair.getValue());
					}
				}
				
				for (String key : disks) {
					vLogger.info(" Key to remove :: " + key);
					if (((String) pair.getKey()).startsWith(key)) {
						keysTobeRemoved.add((String) pair.getKey());

						vLogger.info(" Key added to remove :: " + (String) pair.getKey());
					}

				}

				for (Map.Entry<String, String> vmpair : vmxHash.entrySet()) {
					if (((String) pair.getKey()).contains(vmpair.getKey())) {
						String value = "\"" + vmpair.getValue() + "\"";
						pair.setValue(value);
						propMap.put(pair.getKey(), pair.getValue());
					}
				}

			}

			// Keys are removed after the loop so the entry set is not changed while it is being
			// iterated.
			for (String key : keysTobeRemoved) {
				vLogger.info(" key removed from VMX " + key);
				propMap.remove(key);
			}
			
			// A non-empty destPath becomes the working directory, which moves where snapshot and
			// redo files are written.
			if (!destPath.isEmpty()) {
				propMap.put("workingDir", "\"" + destPath + "\"");
				vLogger.debug("Changing snapshot location to  :: " + destPath);
			}
			propMap.put("snapshot.redoNotWithParent", "\"True\"");

			ArrayList<VmDiskListing> diskList_xml = null;
			
			String vmdkFileName = null; 
			
			if (backupType == 12) {
				if (incrVersion == 0)
					vmdkFileName = "Disks_full.info";
				else
					vmdkFileName = "Disks_incr" + incrVersion + ".info";
			} else {
				vmdkFileName = "BackupdiskInfoXml_full.xml";
			}

			String fileContent = "";
			
			if (backupType == 12)
				fileContent = FileUtils.readFileAsString((String) configFiles
						.get(vmdkFileName));
			else if (backupType == 16) {
				String disksziplocation = vmxFileName;
				int len = Integer.valueOf(disksziplocation.lastIndexOf('/'));
				disksziplocation = disksziplocation
						.substring(0, len);
				len = Integer.valueOf(disksziplocation.lastIndexOf("/"));
				disksziplocation = disksziplocation.substring(0, len);
				String vmdkdiskInfo = disksziplocation + "/" + vmdkFileName;
				fileContent = FileUtils.readFileAsString(vmdkdiskInfo);
			}
			ArrayList<VmDiskListing> diskList_xm = new ArrayList<VmDiskListing>();
			java.util.Map<String, Class<?>> xstreamAliasMap = new HashMap<String, Class<?>>();
			xstreamAliasMap.put("VmDisk", VmDiskListing.class);
			

			if (backupType == 12) {
				diskList_xml = (ArrayList<VmDiskListing>) XmlUtils
						.XMLtoObj(fileContent, xstreamAliasMap);
				ArrayList<VmDiskListing> selectedList = null;
				dmapper = new ArrayList<DiskMapper>();
				// Keeps only the disks named in DisksXML, in their DeviceKey order, and creates
				// their mappings.
				if (diskDeviceKey != null) {
					selectedList = RemoveDisksUnSelectedForRestore(
							diskDeviceKey, diskList_xml, filterList.KEEP);
					fillMappingDetails(selectedList);
					diskList_xm = selectedList;
				}
			} else {
				// Non-zip types build placeholder listings from DisksXML: thin, persistent and
				// 10485760 KB each (10 × 1024 × 1024). Only the controller placement and device
				// key come from the XML.
				String finalString = "<list>";
				try {
					docBuilder = docBuilderFactory.newDocumentBuilder();
				} catch (ParserConfigurationException e2) {
					e2.printStackTrace();
				}
				inputsource.setCharacterStream(new StringReader(DisksXML));
				try {
					doc = docBuilder.parse(inputsource);
				} catch (SAXException e2) {
					e2.printStackTrace();
					errorMsg = "Error in Parsing VMDK XML";
					detailedErrorMsg = e2.toString();
					restore_xml.setException(errorMsg, detailedErrorMsg,
							ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED);
					return XmlUtils.ObjToXML(restore_xml);
				}
				ArrayList<VmDiskListing> list = new ArrayList<VmDiskListing>();

				if (doc.getElementsByTagName("VmDKFiles").getLength() != 0) {
					NodeList vmdkProp = doc.getElementsByTagName("VMDK");

					for (int i = 0; i < vmdkProp.getLength(); i++) {
						VmDiskListing disk = new VmDiskListing();
						Element element = (Element) vmdkProp.item(i);

						disk.diskController = element.getAttribute("Controller");
						disk.deviceKey = Integer.parseInt(element.getAttribute("DeviceKey"));
						disk.controllerNum = Integer.parseInt(element.getAttribute("controllerNumber"));
						disk.controllerLoc = Integer.parseInt(element.getAttribute("controllerLocation"));
						disk.diskUnitNum = 1;
						disk.CapacityInKB = 10L * 1024L * 1024L;
						disk.deviceType = "persistent";
						disk.isThinProvisioned = true;
						disk.isEagerlyScrub = false;
						disk.isExcluded = false;
						list.add(disk);
					}
				}

				diskList_xm = list;
			}
			
			// The edited properties are written back over the local vmx before it is copied and
			// uploaded.
			FileUtils.writePropFile(vmxFileName, propMap);

			String targetConf = "";
			if (backupType == 12){
				// A template configuration is copied and uploaded as a .vmx so it registers as a
				// normal VM.
				if (vConfZip.contains(".vmtx")) {
					vConfZip = vConfZip.replace(".vmtx", ".vmx");
				}
				if (!confDirectory.endsWith(separator)) {
					targetConf = confDirectory + separator + "conf" + separator + vConfZip;
				} else {
					targetConf = confDirectory + "conf" + File.separator + vConfZip;
				}				
			}else{
				String sourceLocation = sourcePathVMX;
				int lastindex = sourceLocation.lastIndexOf("/");
				sourceLocation = sourceLocation.substring(lastindex + 1, sourceLocation.length());

				if (!confDirectory.endsWith(separator)) {
					targetConf = confDirectory + separator + "conf" + separator + sourceLocation;
				} else {
					targetConf = confDirectory + "conf" + File.separator + sourceLocation;
				}
				// Nothing was unzipped here, so the later cleanup removes only the copied vmx.
				vmxfilepath = null;
			}
			
			boolean isCopied = FileUtils.copyFile(vmxFileName, targetConf);
			if(!isCopied){
				System.out.println("Coping VMX File to the Conf Folder is Failed::");
				errorMsg = "Copy VMX File Failed.";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Copy VMX File Failed:");
				restore_xml.setException(errorMsg, detailedErrorMsg,
						ErrorCodes.COPY_VMX_FILE_FAILED);
				deleteUnzippedFiles(targetConf,vmxfilepath);
				return XmlUtils.ObjToXML(restore_xml);
			}

			// The shared top-level folder is created once per datastore, then a subfolder per
			// recovered VM inside it.
			boolean isRestoretoSourceHost = foledrExistanceCheckInDatastore(
					dataStore, "VEMBUBDRIR");
			if (isRestoretoSourceHost == false) {
				vLogger.info("VEMBUBDRIR Folder Does not Exist in the target Datstore Going to Create New Folder::");
				esxiutility.createFolderInDatastore(instance, "VEMBUBDRIR",
						dataCenter, dataStoreName);
			}

			esxiutility.createFolderInDatastore(instance, "VEMBUBDRIR/"
					+ targetVmFolder, dataCenter, dataStoreName);

			String dataCenterPath = dataCenter.getName();
			if (SphereUtils.isVcenter(connection)) {
				String dcPath = SphereUtils.ConstructFolderPathForDC(
						connection, dataCenter);
				if (dcPath != null)
					dataCenterPath = dcPath;
			}

			// The local copy is uploaded as VMName.vmx into that subfolder, and registration below
			// must use the same file name.
			boolean dacedUploaded = uploadFileToDatastore(VMName + ".vmx",
					"VEMBUBDRIR/" + targetVmFolder, targetConf, dataCenterPath,
					dataStoreName);
			if (!dacedUploaded) {
				System.out.println("VMX File Upload get Failed.");
				errorMsg = "VMX File Upload get Failed.";
				detailedErrorMsg = errorMsg;
				vLogger.debug("VMX File Upload get Failed.");
				restore_xml.setException(errorMsg, detailedErrorMsg,
						ErrorCodes.UPLOAD_VMX_FILE_FAILED);
				deleteUnzippedFiles(targetConf,vmxfilepath);
				return XmlUtils.ObjToXML(restore_xml);
			}
			try {
				rs = findTargetResourcepool(dataCenter, dataStore,
						dataStoreName, targetHost);
			} catch (RemoteException e) {
				vLogger.debug(
						"InstantRecovery:findTargetResporcepool : Exception - {}",
						e);
			}

			if (rs == null) {
				errorMsg = "Target Resource Pool matching not found";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Target Resource Pool matching error in InstantRecovery.");
				restore_xml.setException(errorMsg, detailedErrorMsg,
						ErrorCodes.VM_TARGET_RESOURCE_POOL_NOT_FOUND);
				deleteUnzippedFiles(targetConf,vmxfilepath);
				return XmlUtils.ObjToXML(restore_xml);
			}

			vLogger.debug("Target Resourcepool Name : " + rs.getName());
			VirtualMachine tempVM = null;
			try {
				// The VM is registered under the folder name as its display name, so the lookup
				// just below searches for targetVmFolder.
				boolean isVMRegistered = registerVM(dataCenter, rs, dataStore,
						dataStoreName, "VEMBUBDRIR/" + targetVmFolder,
						targetVmFolder, VMName + ".vmx", VMName, targetHost);

				if (!isVMRegistered) {
					vLogger.debug("Vm Register failed.");
					restore_xml.setException(errorMsg, detailedErrorMsg,
							ErrorCodes.VM_REGISTER_FAILED);
					deleteUnzippedFiles(targetConf,vmxfilepath);
					return XmlUtils.ObjToXML(restore_xml);
				}

				InventoryNavigator navigator = new InventoryNavigator(
						dataCenter);
				tempVM = (VirtualMachine) navigator.searchManagedEntity(
						"VirtualMachine", targetVmFolder);
				
				if (tempVM != null) {
					VirtualMachineConfigSpec vObjSrvMc = new VirtualMachineConfigSpec();
					vObjSrvMc.annotation = vmAnnotation;
					Task task = tempVM.reconfigVM_Task(vObjSrvMc);
					vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,"Unable to add vm annotations");
					if (taskInfo.status == 1) {
						vLogger.debug("Notes for Vm Added Successfully");
					} else {
						vLogger.debug("Adding Notes for Vm Failed :: " + taskInfo.runTimeError);
					}
				}

				if (tempVM == null) {
					errorMsg = "Restored VM handle not found";
					detailedErrorMsg = errorMsg;
					vLogger.debug("Restored VM handle not found");

					restore_xml.setException(errorMsg, detailedErrorMsg,
							ErrorCodes.VM_HANDLE_NOT_FOUND);
					deleteUnzippedFiles(targetConf,vmxfilepath);
					return XmlUtils.ObjToXML(restore_xml);
				}

			} catch (NoPermission perm) {
				errorMsg = "Creating VM failed : " + perm.getMessage();
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
				vLogger.debug(errorMsg);
				restore_xml.setException(errorMsg,detailedErrorMsg, errorCode);
				if (deleteAfterBoot != 0)
					DeleteVm(tempVM, dataCenter, dataStore, vLogger);
				deleteUnzippedFiles(targetConf,vmxfilepath);
				return XmlUtils.ObjToXML(restore_xml);
			}

			catch (Exception e) {
				vLogger.debug(
						"createVmFromVmconfigInfo (2) : Exception - {}",
						e);
				errorMsg = e.getMessage();
				detailedErrorMsg = errorMsg;
				restore_xml.setException(errorMsg, detailedErrorMsg,
						ErrorCodes.VM_REGISTER_FAILED);
				if (deleteAfterBoot != 0)
					DeleteVm(tempVM, dataCenter, dataStore, vLogger);
				deleteUnzippedFiles(targetConf,vmxfilepath);
				return XmlUtils.ObjToXML(restore_xml);
			}

			// The placeholder disks are replaced with disks backed by the existing files on the
			// NFS datastore, so no disk data is copied.
			boolean attachDisksStatus = removeAndReAddVMDisksInstantRecovery(
					tempVM, diskList_xm, fileNamewithentitykey);
			if (!attachDisksStatus) {
				errorMsg = "Unable to add new virtual disk in the target VM";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Unable to add new virtual disk in the target VM");
				restore_xml.setException(errorMsg, detailedErrorMsg,
						ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED);
				if (deleteAfterBoot != 0)
					DeleteVm(tempVM, dataCenter, dataStore, vLogger);
				deleteUnzippedFiles(targetConf,vmxfilepath);
				return XmlUtils.ObjToXML(restore_xml);
			}

			// VM identity fields are written to the result only when a snapshot is requested.
			if (createSnapshot != 0) {
				vLogger.debug("Creating snapshot for disks writes in Quick VM Recovery ");
				SnapshotManager snapshotMng = new SnapshotManager(tempVM,vLogger);
				String snapShotName = "sg-QVR-snap";
				VirtualMachineSnapshot snap = snapshotMng.createSnapshot(snapShotName);
				if (snap == null) {

					if (snapshotMng.getErrorMessage().isEmpty()) {
						errorMsg = "Snapshot Creation Failed for - sg-QVR-snap ";
						detailedErrorMsg = errorMsg;
					} else {
						errorMsg = snapshotMng.getErrorMessage();
						detailedErrorMsg = errorMsg;
					}
					vLogger.debug(errorMsg);
					restore_xml.setException(errorMsg, errorMsg,
							ErrorCodes.SNAP_CREATE_FAILED);
					if (deleteAfterBoot != 0)
						DeleteVm(tempVM, dataCenter, dataStore, vLogger);
					deleteUnzippedFiles(targetConf,vmxfilepath);
					return XmlUtils.ObjToXML(restore_xml);
				}

				restore_xml.vmName = tempVM.getName();
				restore_xml.vmMor = tempVM.getMOR().val;
				restore_xml.vmuuid = tempVM.getConfig().instanceUuid;
				restore_xml.snapMor = snap.getMOR().val;
				restore_xml.snapShotName = snapShotName;
			}

			try {
				// A failed power-on is reported as an error only during a boot check; otherwise
				// the result still ends as Success.
				if (powerOn != 0) {
					boolean powerOnTask = SphereUtils.powerOnVmTask(tempVM);
					if (powerOnTask == false) {
						errorMsg = "Error while Powering on VM";
						detailedErrorMsg = errorMsg;
						vLogger.debug(errorMsg);
						if (deleteAfterBoot != 0)
							restore_xml.setException(errorMsg,
									detailedErrorMsg,
									ErrorCodes.VM_UNABLE_TO_POWERON);
					} else {
						vLogger.debug("Vm Powered on Completed Successfully");
						restore_xml.vmPowerState = true;
						if (deleteAfterBoot != 0) {
							vLogger.debug("Screenshot path ::" + bootScreenShotPath);
							File screenShotFile = new File(bootScreenShotPath);
							String ssLoc = screenShotFile.getParent();
							vLogger.debug("Screenshot parent path ::" + ssLoc);
							File localDirectory = new File(ssLoc);
							if (!localDirectory.exists()) {
								vLogger.debug("localDirectory Not Exists");
								boolean isDirCreated = localDirectory.mkdirs();
								vLogger.debug(" localDirectory created :: " + isDirCreated);
							}
							vLogger.debug("BootCheckTimeout Value ::" + bootCheckTimeout);
							// The timeout argument is given in seconds and converted to
							// milliseconds. isBooted is set only after a heartbeat is seen, a
							// screenshot is taken and downloaded, and the file exists at
							// bootScreenShotPath.
							if (SphereUtils.WaitAndCheckVmGuestHeartBeatStatus(tempVM,
									backupType, bootCheckTimeout * 1000)) {

								String remoteScreenShotPath = SphereUtils.TakeScreenShot(tempVM);

								if (remoteScreenShotPath != null) {
									vLogger.debug("Success : Screenshot taken has done");
									vLogger.debug("Success : dc.getName() ::" + dataCenter.getName());
									boolean isDownLoaded = SphereUtils.downloadFile(instance, tempVM,
											remoteScreenShotPath, dataCenter.getName(),
											bootScreenShotPath, vLogger, targetHost);

									if (isDownLoaded) {
										vLogger.debug("Success : download successfully :: Restore.java side");
										if (screenShotFile.exists()) {
											restore_xml.isBooted = "Success";
											vLogger.debug("BootCheck is done successfully");
										}
									} else {
										vLogger.debug("Failed : Screenshot download failed");
									}
								} else {
									vLogger.debug("Failed : Unable to Take Screenshot");
								}
							}
						}
					}
				}
			} catch (Exception e) {
				vLogger.debug(e.getMessage());

			}
			
			// A boot-check VM is removed once the check ends, whatever its outcome.
			if (deleteAfterBoot != 0)
				DeleteVm(tempVM, dataCenter, dataStore, vLogger);

			if (backupType == 12)
				deleteUnzippedFiles(targetConf,vmxfilepath);
		}
	
		restore_xml.responseStatus = "Success";
		return XmlUtils.ObjToXML(restore_xml);
	}

	/**
	 * Powers off the VM, then unregisters it and deletes its folder, taken from vmPathName as
	 * "[ds] folder/file.vmx". Nothing is removed if power-off reports failure, and every error is
	 * only logged.
	 */
	private void DeleteVm(VirtualMachine tempVM, Datacenter dataCenter,
			Datastore dataStore, Logger vLogger) {
		try {
			if (tempVM != null) {
				String vmPathName = tempVM.getConfig().getFiles().vmPathName;
				String folderName = null;

				String[] arrStr = parseDatastoreAndFolderAndFilename(vmPathName);
				folderName = arrStr[1];

				if (SphereUtils.powerOffVmTask(tempVM)) {
					SphereUtils.DoUnregisterVm(tempVM, vLogger);
					deleteDatastoreFolder(dataCenter, dataStore, folderName);
				}
			} else {
				vLogger.debug("Unable to delete VM :: VM Not Found ");
			}
		} catch (Exception e) {
			vLogger.debug("Exception occurred in deleting VM during Integrity Boot Check:: Error ::" + e.getMessage());
		}
	}

	/**
	 * Entry point for restoring selected disks into an existing VM found by name. The selected
	 * keys, datastore names, provisioning modes and datacenter names are "@!@"-joined lists
	 * aligned by position. Always returns XML, and cleans the backup directory when the VM was
	 * found.
	 */
	protected String restoreVMDisk(ServiceInstance instance, String vmName,
			String directory, String selectedDisks, int incrNum,
			String dataStoreName, String dataCenter, String diskProvisioning)
			throws InterruptedException {
		restore_xml = new _restore();
		ArrayList<Integer> selectedKeys = null;
		ArrayList<String> dataStoreNames = null;
		ArrayList<String> dataCenters = null;
		ArrayList<String> diskProvision = null;
		VirtualMachine vm = null;

		if (selectedDisks.trim().length() > 0) {

			selectedKeys = TokenizeDelimiterSeperatedString(selectedDisks,
					returnType.INTEGER);
		}
		if (dataStoreName.trim().length() > 0) {
			dataStoreNames = TokenizeDelimiterSeperatedString(dataStoreName,
					returnType.STRING);
		}
		if (diskProvisioning.trim().length() > 0) {

			diskProvision = TokenizeDelimiterSeperatedString(diskProvisioning,
					returnType.STRING);

		}
		if (dataCenter.trim().length() > 0) {
			if (dataCenter == "") {
				dataCenters = null;
			} else {
				dataCenters = TokenizeDelimiterSeperatedString(dataCenter,
						returnType.STRING);
			}
		}

		vm = (VirtualMachine) SphereUtils.getEntityByName(instance,
				"VirtualMachine", vmName);

		if (vm == null) {
			restore_xml.setException("Virtual Machine Not Found",
					"Virtual Machine Not Found", ErrorCodes.VM_NOT_FOUND);
		} else {

			if (!reconfigureAndAddDisks(instance, vm, directory, selectedKeys,
					incrNum, dataStoreNames, dataCenters, diskProvision)) {
				restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
			}
			cleanupFiles(directory);
		}

		return XmlUtils.ObjToXML(restore_xml);
	}

	/**
	 * Restores disks into an existing VM in this order: prepare, take the sg-protective-snap
	 * snapshot, add disks, take the sg-snap snapshot and report. A failure after the protective
	 * snapshot asks SphereUtils to revert and delete it, and reads responseStatus from the Restore
	 * element of its XML reply.
	 */
	private boolean reconfigureAndAddDisks(ServiceInstance instance,
			VirtualMachine vm, String directory, ArrayList<Integer> selectedKeys,
			int incrNum, ArrayList<String> dataStoreNames,
			ArrayList<String> dataCenterNameList, ArrayList<String> provisionType)
			throws InterruptedException {

		if (vm == null) {
			errorMsg = "Virtual Machine not Found";
			detailedErrorMsg = errorMsg;
			vLogger.debug("Virtual Machine not Found");
			restore_xml.setException("Virtual Machine not Found ",
					"Virtual Machine not Found ", ErrorCodes.VM_NOT_FOUND);
			return false;
		}

		String vmPathName = vm.getConfig().getFiles().vmPathName;

		String[] parsedString = parseDatastoreAndFolderAndFilename(vmPathName);
		System.out.println(parsedString.length);

		boolean isReconfigurationDone = reconfigureVirtualMachine(vm,
				directory, selectedKeys, incrNum, dataStoreNames,
				dataCenterNameList, provisionType, parsedString);
		if (!isReconfigurationDone)
			return false;

		vLogger.debug("Listing Disks");

		// This listing is taken before any disk is added, so removing these disks from the later
		// listing leaves only the newly added ones.
		ArrayList<VmDiskListing> diskListInfo = SphereUtils
				.getHarddiskListing(vm.getConfig().hardware.device,
						instance.getServerConnection(), false);
		vLogger.debug("Creating snapshot for disks writes");
		SnapshotManager snapshotMng = new SnapshotManager(vm, vLogger);
		VirtualMachineSnapshot snap = snapshotMng
				.createSnapshot("sg-protective-snap");
		if (snap == null) {

			if (snapshotMng.getErrorMessage().isEmpty()) {
				errorMsg = "Snapshot Creation Failed for - sg-protective-snap ";
				detailedErrorMsg = errorMsg;
			} else {
				errorMsg = snapshotMng.getErrorMessage();
				detailedErrorMsg = errorMsg;
			}
			vLogger.debug(errorMsg);
			restore_xml.setException(errorMsg, errorMsg,
					ErrorCodes.SNAP_CREATE_FAILED);
			return false;
		}

		if (parsedString.length == 3) {
			boolean attachDisksStatus = addVmDisks(vm, parsedString[0],parsedString[1], dataStoreNames);
			if (!attachDisksStatus) {
				errorMsg = "addVmDisks Failed ";
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.ADD_VM_DISKS_FAILED;
				String output = SphereUtils.revertAndDeleteSnapshot(vm
						.getConfig().instanceUuid,
						"sg-protective-snap", vm.getName(), vm.getMOR().val,
						vLogger, instance);
				boolean result = false;
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = null;
				try {
					builder = factory.newDocumentBuilder();
				} catch (ParserConfigurationException e2) {
					e2.printStackTrace();
				}
				InputSource inputsource = new InputSource();
				inputsource.setCharacterStream(new StringReader(output));
				Document doc = null;
				try {
					doc = builder.parse(inputsource);
				} catch (SAXException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				NodeList nodes = doc.getElementsByTagName("Restore");
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						String restoreStatus = element
								.getAttribute("responseStatus");
						vLogger.debug("Revert and Delete Snapshot  is  " + restoreStatus);
						if (restoreStatus.equals("Success")) {
							result = true;
						} else {
							vLogger.debug("Revert and Delete Snapshot is  " + restoreStatus);
						}
					}
				}
				if (!result) {
					errorMsg = "Revert and delete Protective SnapShot Failed ";
					detailedErrorMsg = errorMsg;
					errorCode = ErrorCodes.SNAP_REVERT_AND_DELETE_FAILED;
				}
				return false;
			}
		}

		vLogger.debug("Creating snapshot for disks writes");
		// The second snapshot holds the disk writes that follow, while the protective snapshot
		// keeps the state from before the restore.
		VirtualMachineSnapshot snapz = snapshotMng.createSnapshot("sg-snap");
		if (snapz == null) {
			if (snapshotMng.getErrorMessage().isEmpty()) {
				errorMsg = "Snapshot Creation Failed for - sg-snap ";
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.SNAP_CREATE_FAILED;
			} else {
				errorMsg = snapshotMng.getErrorMessage();
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.SNAP_CREATE_FAILED;
			}
			vLogger.debug(errorMsg);
			String output = SphereUtils.revertAndDeleteSnapshot(vm
					.getConfig().instanceUuid,
					"sg-protective-snap", vm.getName(), vm.getMOR().val,
					vLogger, instance);
			boolean result = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e2) {
				e2.printStackTrace();
			}
			InputSource inputsource = new InputSource();
			inputsource.setCharacterStream(new StringReader(output));
			Document doc = null;
			try {
				doc = builder.parse(inputsource);
			} catch (SAXException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			NodeList nodes = doc.getElementsByTagName("Restore");

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String restoreStatus = element
							.getAttribute("responseStatus");
					vLogger.debug("Revert and Delete Snapshot  is  " + restoreStatus);
					if (restoreStatus.equals("Success")) {
						result = true;
					} else {
						vLogger.debug("Revert and Delete Snapshot is  " + restoreStatus);
					}
				}
			}
			if (!result) {
				errorMsg = "Revert and delete Protective SnapShot Failed ";
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.SNAP_REVERT_AND_DELETE_FAILED;
			}
			return false;
		}

		restore_xml.snapMor = snapz.getMOR().val;
		ArrayList<VmDiskListing> diskListInfo_new = SphereUtils
				.getHarddiskListing(vm.getConfig().hardware.device,
						instance.getServerConnection(), false);
		// Gives each mapping the device key the server assigned to the disk with its modified
		// name.
		for (VmDiskListing diskInst : diskListInfo_new) {
			for (DiskMapper diskmap : dmapper) {
				if (diskmap.modifiedDiskName
						.equalsIgnoreCase(diskInst.vmDiskName)) {
					diskmap.modifiedDiskKey = diskInst.deviceKey;
				}
			}
		}

		// REMOVE matches by vmDiskUUID, so the disks listed before the add are dropped and only
		// the new ones go into the result.
		ArrayList<VmDiskListing> selectedList = RemoveDisksUnSelectedForRestore(
				diskListInfo, diskListInfo_new, filterList.REMOVE);
		Datastore dataStore = (Datastore) SphereUtils.getEntityByName(
				connection, "Datastore", parsedString[0]);
		if (dataStore == null) {
			errorMsg = "Datastore : " + parsedString[0] + " not found";
			detailedErrorMsg = errorMsg;
			vLogger.debug("Datastore : " + parsedString[0] + " not found");
			errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
		}
			
		Datacenter dataCenter = validateDatacenterAndDatastore(null,parsedString[0], dataStore);
		if (dataCenter != null)
			restore_xml.datacenterName = dataCenter.getName();
		
		restore_xml.diskInfo = selectedList;
		restore_xml.datastoreName = parsedString[0];
		restore_xml.mapper = dmapper;
		return true;
	}

	/**
	 * Prepares a disk restore. It unzips the config archive into the backup directory and loads
	 * the disk list, filtered to the selected keys. It applies one provisioning mode per disk by
	 * position and checks space per datastore. It then creates the VM's folder on each datastore,
	 * sets up the mappings and controller state, and powers the VM off if it is running.
	 */
	@SuppressWarnings("unchecked")
	private boolean reconfigureVirtualMachine(VirtualMachine vm,
			String directory,
			ArrayList<Integer> selectedKeys, int incrNum,
			ArrayList<String> dataStoreNames,
			ArrayList<String> dataCenterNameList,
			ArrayList<String> provisionType, String[] parsedString) {
		if (!directory.endsWith(File.separator))
			directory = directory + File.separator;

		Map<String, String> configFiles = null;
		String fileName = null;
		if (incrNum == 0)
			fileName = "config_full.zip";
		else
			fileName = "config_incr" + incrNum + ".zip";

		if (!FileUtils.isFilePresent(directory)) {
			vLogger.debug("No config file available in location : "
					+ directory + fileName);
		}
		try {
			configFiles = FileUtils.unzipFiles(directory + fileName,
					directory, false);
		} catch (Exception exep) {
			if (exep.getMessage().contains("not enough space")) {
				errorMsg = "Unable to process backup information : Error : Not enough space in the following location :"
						+ directory;
				detailedErrorMsg = errorMsg;
			} else {
				errorMsg = "Uncompress zip file failed :: " + exep.getMessage();
				detailedErrorMsg = errorMsg;
			}
			vLogger.debug("Uncompress zip file failed",
					exep);
			errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
			return false;
		}

		if (configFiles == null) {
			errorMsg = "Uncompress zip file failed";
			detailedErrorMsg = errorMsg;
			vLogger.debug("Uncompress zip file failed");
			restore_xml.setException("Configutation files not found ",
					"Configutation files not found ",
					ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED);
			return false;
		}

		String vmdkFileName = null;
		if (incrNum == 0)
			vmdkFileName = "Disks_full.info";
		else
			vmdkFileName = "Disks_incr" + incrNum + ".info";

		String fileContent = FileUtils.readFileAsString((String) configFiles
				.get(vmdkFileName));

		restore_xml.vmName = vm.getName();
		restore_xml.vmMor = vm.getMOR().val;

		restore_xml.vmuuid = vm.getConfig().instanceUuid;

		java.util.Map<String, Class<?>> xstreamAliasMap = new HashMap<String, Class<?>>();
		xstreamAliasMap.put("VmDisk", VmDiskListing.class);


		ArrayList<VmDiskListing> diskInfo = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(fileContent, xstreamAliasMap);

		if (selectedKeys != null) {
			diskInfo = RemoveDisksUnSelectedForRestore(selectedKeys,
					diskInfo, filterList.KEEP);
		} 
		
		// "0" means thin, "1" thick and eagerly scrubbed, and anything else thick and lazily
		// zeroed. A missing or short provisioning list throws, and the throw is caught, so the
		// remaining disks keep the values from the backup.
		try {
			for (int i = 0; i < diskInfo.size(); i++) {
				VmDiskListing disk_xml = (VmDiskListing) diskInfo.get(i);
				String diskProvisionMode = provisionType.get(i);
				if (diskProvisionMode.equals("0")) {
					disk_xml.isThinProvisioned = true;
					disk_xml.isEagerlyScrub = false;

				} else if (diskProvisionMode.equals("1")) {
					disk_xml.isThinProvisioned = false;
					disk_xml.isEagerlyScrub = true;
				} else {
					disk_xml.isThinProvisioned = false;
					disk_xml.isEagerlyScrub = false;
				}

			}
		} catch (Exception e) {
			System.out.println("Vmdisktypes not found"+e);
			vLogger.debug("Virtual machine disk types not found - {}",e);
		}
		
		boolean isSpaceAvailable = isSpaceAvailableForDisksInDataStore(
				diskInfo, dataStoreNames, selectedKeys);
		if (!isSpaceAvailable) {
			restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
			return false;
		}

		ArrayList<String> uniqueDatastoreNames = new ArrayList<>(dataStoreNames);
		HashSet<String> hashSet = new HashSet<>();
		hashSet.addAll(uniqueDatastoreNames);
		uniqueDatastoreNames.clear();
		uniqueDatastoreNames.addAll(hashSet);
		for (int dsIndex = 0; dsIndex < uniqueDatastoreNames.size(); dsIndex++) {

			String dataStoreName = "";
			dataStoreName = uniqueDatastoreNames.get(dsIndex);
			Datastore dataStore = null;
			dataStore = (Datastore) SphereUtils.getEntityByName(connection,
					"Datastore", dataStoreName);
			if (dataStore == null) {
				errorMsg = "Datastore : " + dataStoreName + " not found";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Datastore : " + dataStoreName + " not found");
				errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
				return false;
			}

			Datacenter dataCenter = null;

			// dataCenterNameList is read at the first index of the datastore name in dataStoreNames.
			if (dataCenterNameList == null)
				dataCenter = validateDatacenterAndDatastore(null,
						uniqueDatastoreNames.get(dsIndex), dataStore);
			else
				dataCenter = validateDatacenterAndDatastore(
						dataCenterNameList.get(dataStoreNames.indexOf(dataStoreName)),
						uniqueDatastoreNames.get(dsIndex), dataStore);

			// This second check compares every thick disk in the restore against each datastore's
			// free space on its own.
			boolean IsSpaceAvailable = isSpaceAvailableInDs(dataStore, diskInfo);
			if (!IsSpaceAvailable) {
				vLogger.debug("No space available in datastore : "
						+ dataStore.getName());
				return false;
			}

			// Disks go into the folder holding the VM's vmx, or into a folder named after the VM
			// when the vmx has no folder.
			String dstFolder = "";
			if (parsedString.length == 3)
				dstFolder = parsedString[1];
			else
				dstFolder = vm.getName();

			boolean isDstFolderCreated = createFolderForDiskRestore(dstFolder,
					dataCenter, dataStore, uniqueDatastoreNames.get(dsIndex));
			if (!isDstFolderCreated)
				return false;
		}
		
		fillMappingDetails(diskInfo);		
		// setBmrDiskInfo shares the filtered list with addVmDisks, which reads the field rather
		// than a parameter.
		setBmrDiskInfo(diskInfo);
		GetControllorDetails(vm);
				
		// Disks are added while the VM is off. vmPowerState records that it was running.
		String powerState = vm.getSummary().runtime.powerState.toString();
		restore_xml.vmPowerState = false;
		if (powerState.equalsIgnoreCase("poweredOn")) {
			restore_xml.vmPowerState = true;
			try {
				SphereUtils.powerOffVmTask(vm);
			} catch (Exception e) {
				errorMsg = e.getMessage();
				detailedErrorMsg = errorMsg;
				errorCode = ErrorCodes.VM_UNABLE_TO_POWEROFF;
				restore_xml.setException(errorMsg, detailedErrorMsg, errorCode);
				return false;
			}
		}		
		return true;
	}

	/**
	 * Decides whether the guest must be shut down before the selected disks can be attached. Disks
	 * with no controller are set to "scsi" in place. For SCSI the capacity is 15 disks per
	 * controller, e.g. one controller with 14 existing disks plus 2 selected gives 15 < 16, so
	 * true.
	 */
	private boolean isGuestShutDownRequired(ArrayList<Integer> Selected_Keys,
			ArrayList<VmDiskListing> Selected_diskInfo_xml) {
		boolean isGuestShutDownRequired = false;
		int ideCount = 0, scsicount = 0;
		for (VmDiskListing Selected_disk_xml : Selected_diskInfo_xml) {
			Selected_disk_xml.diskController = (Selected_disk_xml.diskController == null ? "scsi"
					: Selected_disk_xml.diskController);
			if (Selected_disk_xml.diskController.equalsIgnoreCase("ide"))
				ideCount++;
			else
				scsicount++;
		}
		if (ideDisk + ideCount > 4
				&& scsiKeyArr.size() * 15 < 4 - (ideDisk + ideCount))
			isGuestShutDownRequired = true;

		if (scsiKeyArr.size() * 15 < scsicount + scsiDisk)
			isGuestShutDownRequired = true;
		return isGuestShutDownRequired;
	}

	/**
	 * Splits a datastore path into datastore, folder and file, e.g. "[ds1] web/web.vmx" gives
	 * ["ds1", "web", "web.vmx"], and "[ds1] a/b/web.vmx" gives folder "a/b". Without a slash the
	 * folder is null. One space after ']' is assumed.
	 */
	private static String[] parseDatastoreAndFolderAndFilename(
			String vmPathName) {
		int rightBracketIndex = vmPathName.indexOf(']');
		int rightSlashIndex = vmPathName.lastIndexOf('/');
		String[] parsedString = new String[3];

		parsedString[0] = vmPathName.substring(1, rightBracketIndex);

		if (rightSlashIndex == -1) {
			parsedString[1] = null;
			parsedString[2] = vmPathName.substring(rightBracketIndex + 2);
		} else {
			parsedString[1] = vmPathName.substring(rightBracketIndex + 2,
					rightSlashIndex);
			parsedString[1] = SphereUtils.removeTailingSlash(parsedString[1]);
			parsedString[2] = vmPathName.substring(rightSlashIndex + 1);
		}
		return parsedString;
	}

	/**
	 * Adds the names of the *.vmdk files already in the VM folder to existingDisks, so new disks
	 * avoid those names. existingDisks must already exist, and every error is only logged.
	 */
	private void AddExistingVmDisksFromVmFolder(String targetVmFolder,
			String dataStoreName) {
		try {
			String datastoreName = "[" + dataStoreName + "] " + targetVmFolder;
			Datastore dataStore = (Datastore) SphereUtils.getEntityByName(
					connection, "Datastore", dataStoreName);
			HostDatastoreBrowser hostBrowser = dataStore.getBrowser();
			HostDatastoreBrowserSearchSpec browserSpec = new HostDatastoreBrowserSearchSpec();
			String[] matchPattern = { "*.vmdk" };
			browserSpec.matchPattern = matchPattern;
			Task task = hostBrowser.searchDatastore_Task(datastoreName,
					browserSpec);
			vTaskinfo taskInfo = SphereUtils
					.GetTaskStatus(task,
							"Unable to add existing vm disks from vm folder.");
			if (taskInfo.status == 1) {
				for (FileInfo files : ((HostDatastoreBrowserSearchResults) task
						.getTaskInfo().result).file)
					existingDisks.add(files.path);

			} else
				vLogger.debug("Listing vmdk files failed :: "
						+ taskInfo.runTimeError);
		} catch (Exception e) {
			vLogger.debug("Exception Occurred -{}", e);
		}

	}

	/**
	 * Adds each disk from bmrDiskInfo_xml, choosing a free name, a controller and the datastore at
	 * the same position in dataStoreNames, with one reconfigure per disk. Any exception, or a
	 * failed task, returns false, and the disks added before it stay on the VM.
	 */
	private boolean addVmDisks(VirtualMachine vmInstance, String dataStoreName,
			String targetVmFolder, ArrayList<String> dataStoreNames)
			throws InterruptedException {

		vLogger.debug(dataStoreName + " :: " + targetVmFolder);
		int index = -1;

		AddExistingVmDisksFromVmFolder(targetVmFolder, dataStoreName);

		try {
			for (VmDiskListing disk_xml : bmrDiskInfo_xml) {

				int cKey = -1;
				int suffix = 1;
				System.out.println(disk_xml.diskController);
				String tmpmodifiedDiskName = disk_xml.vmDiskName;
				// A clash adds "_n" before ".vmdk" and then checks again, e.g. "web.vmdk" gives
				// "web_1.vmdk" and then "web_1_2.vmdk". The loop gives up once suffix reaches 64.
				while (existingDisks.contains(disk_xml.vmDiskName)) {
					disk_xml.vmDiskName = tmpmodifiedDiskName = tmpmodifiedDiskName.substring(0,
							disk_xml.vmDiskName.lastIndexOf(".")).concat("_")
							.concat(String.valueOf(suffix)).concat(".vmdk");
					suffix++;
					if (suffix == 64)
						break;
				}
				existingDisks.add(tmpmodifiedDiskName);
				for (DiskMapper mapper : dmapper) {
					if (mapper.diskKey == disk_xml.deviceKey) {
						mapper.modifiedDiskName = tmpmodifiedDiskName;
					}
				}
				System.out.print(disk_xml.diskController);
				disk_xml.diskController = (disk_xml.diskController == null ? "scsi"
						: disk_xml.diskController);
				System.out.println(": After :" + disk_xml.diskController);
				// A SCSI controller is made ready first when the disk is SCSI, or when existing
				// IDE devices plus all restored disks exceed 4.
				if (ideDisk + bmrDiskInfo_xml.size() > 4
						|| disk_xml.diskController.equalsIgnoreCase("scsi")) {
					vLogger.debug("disk_xml.diskController :: " + disk_xml.diskController);
					vLogger.debug("Restore Disk count in Disk info xml :: " + bmrDiskInfo_xml.size());
					vLogger.debug("scsi controller availability status :: " + scsiCtrlrAvail);
					if (!scsiCtrlrAvail) {
						vLogger.debug("Need to add scsi controller");
						AddScsiController(vmInstance, -1, -1, -1);
						VirtualDevice[] ctrler = vmInstance.getConfig()
								.getHardware().getDevice();
						for (VirtualDevice cont : ctrler) {
							if (cont instanceof VirtualSCSIController) {
								scsiKeyArr.add(cont.key);
								scsiCtrlrAvail = true;
							}
						}
					}
				}

				// An IDE disk goes on the first IDE controller with no devices or fewer than two,
				// while the IDE count is below 4.
				if (disk_xml.diskController.equalsIgnoreCase("ide")
						&& ideDisk < 4) {

					VirtualDevice[] ctrler = vmInstance.getConfig()
							.getHardware().getDevice();
					for (VirtualDevice cont : ctrler) {
						if (cont instanceof VirtualIDEController) {
							if (((VirtualIDEController) cont).getDevice() == null) {
								vLogger.debug("Adding Disk to IDE device.key ::" + cont.key);
								cKey = cont.key;
								break;
							} else {
								if (((VirtualIDEController) cont).device.length < 2) {
									vLogger.debug(" Adding Disk to IDE device.key ::" + cont.key);
									cKey = cont.key;
									break;
								}
							}
						}
					}

					vLogger.debug("num of ideDisk :"
							+ ideDisk + ":: cKey ::"+ cKey);

					ideDisk++;
				} else if (disk_xml.diskController.equalsIgnoreCase("sata")) {

					if (!sataCtrlrAvail
							&& !AddSataController(vmInstance, -1, -1, -1)) {

						if (!scsiCtrlrAvail || scsiKeyArr.size() == 0) {

							AddScsiController(vmInstance, -1, -1, -1);
							VirtualDevice[] ctrler = vmInstance.getConfig()
									.getHardware().getDevice();
							for (VirtualDevice cont : ctrler) {
								if (cont instanceof VirtualSCSIController) {
									scsiKeyArr.add(cont.key);
									scsiCtrlrAvail = true;
								}
							}

						}

						vLogger.debug("scsiKeyArr.size() :: "+ scsiKeyArr.size());
						// Integer division picks the controller before Math.ceil is applied, so
						// disks 0 to 14 use the first SCSI key and disk 16 the second; SATA uses
						// blocks of 29.
						cKey = scsiKeyArr.get((int) Math.ceil((scsiDisk / 15)));
						scsiDisk++;

					} else {
						cKey = sataKeyArr.get((int) Math.ceil((sataDisk / 29)));
						sataDisk++;
					}
				} else {
					if (scsiCtrlrAvail) {
						vLogger.debug("scsiKeyArr.size() :: "+ scsiKeyArr.size());
						if (scsiKeyArr.size() != 0) {
							cKey = scsiKeyArr.get((int) Math
									.ceil((scsiDisk / 15)));
							scsiDisk++;
						}
					}
				}
			
				vLogger.debug("Number of Scsi disks : "+ scsiDisk + ": number of Ide Disks :"+ ideDisk + ": number of Sata Disks :" + sataDisk);
				vLogger.debug("Controller Type Being Added is :: " + disk_xml.diskController + " :: ControllerKey is :: "+ cKey );
				// The source unit number is not kept; every disk is created with unit -1.
				disk_xml.controllerLoc = -1;

				vLogger.debug("disk_xml.controllerLoc." + disk_xml.controllerLoc);
				VirtualDeviceConfigSpec diskSpec = createDiskSpec(disk_xml,
						cKey, dataStoreNames.get(index + 1), targetVmFolder);
				VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

				vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { diskSpec });
				Task task = vmInstance.reconfigVM_Task(vmConfigSpec);
				vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,"Unable to add disks.");
				if (taskInfo.status == 1) {
					vLogger.debug("Disk(s) added.");
				} else {
					vLogger.debug("Reconfiguring Failed :: "+ taskInfo.runTimeError);
					errorMsg = "Error while adding disk";
					detailedErrorMsg = errorMsg;
					vLogger.debug("Error while adding disk - Task Failed");
					errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
					return false;
				}

				index++;
			}
		} catch (Exception excep) {
			vLogger.debug("AddVMDisks : Exception while getting Controller Key to add Disks  - {}",excep);
			return false;
		}
		return true;
	}

	public void setBmrDiskInfo(ArrayList<VmDiskListing> diskInfo) {
		bmrDiskInfo_xml = diskInfo;
	}

	public void setBmrRawOsType(String rawOSType) {
		bmrRawOsType = rawOSType;
	}

	/**
	 * Converts a dashed UUID to the vmx layout: dashes are removed, pairs of characters are
	 * separated by spaces, and a dash follows the eighth pair. For example
	 * "00112233-4455-6677-8899-aabbccddeeff" gives "00 11 22 33 44 55 66 77-88 99 aa bb cc dd ee
	 * ff". An odd number of characters throws.
	 */
	private String convertUuidToVmxFormat(String vmuuid) {
		vmuuid = vmuuid.replace("-", "");
		StringBuilder uuid = new StringBuilder();
		for (int i = 0; i < vmuuid.length(); i = i + 2) {
			uuid.append(vmuuid.subSequence(i, i + 2));
			if (i == 14)
				uuid.append("-");
			else
				uuid.append(" ");
		}
		return uuid.toString().trim();
	}

	/**
	 * Detaches every disk from the VM in one reconfigure, then attaches each selected disk to its
	 * existing NFS file, one reconfigure per disk. No file operation is set, so the backing files
	 * are used as they are. Controller keys follow the same prefix scheme as
	 * removeAndReAddVMDisks, and an unrecognised controller falls back to 200.
	 */
	private boolean removeAndReAddVMDisksInstantRecovery(
			VirtualMachine vmInstance,
			ArrayList<VmDiskListing> selectedDiskList,
			Map<Integer, String> fileNamewithentitykey) throws InterruptedException {

		List<VirtualDeviceConfigSpec> removeDisks = new ArrayList<VirtualDeviceConfigSpec>();
		List<VirtualDeviceConfigSpec> reAddDisks = new ArrayList<VirtualDeviceConfigSpec>();

		System.out.println(" diskList_xml :: " + selectedDiskList + "   size :: "+ selectedDiskList.size());

		for (VirtualDevice vmdisk : vmInstance.getConfig().getHardware().device) {
			if (vmdisk instanceof VirtualDisk) {
				VirtualDisk disk = (VirtualDisk) vmdisk;
				VirtualDeviceConfigSpec removeRecord = new VirtualDeviceConfigSpec();
				removeRecord.setOperation(VirtualDeviceConfigSpecOperation.remove);
				removeRecord.setDevice(disk);
				removeDisks.add(removeRecord);
				vLogger.debug("disk to remove::" + disk.getKey());
			}
		}
		int cKey = 200;
		
		for (VmDiskListing disk_xml : selectedDiskList) {
			String diskxml = XmlUtils.ObjToXML(disk_xml);
			vLogger.debug(" disk_xml :: " + diskxml );
			
			VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
			diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

			VirtualDisk vd = new VirtualDisk();
			vd.setCapacityInKB(disk_xml.CapacityInKB);
			vd.setUnitNumber(disk_xml.controllerLoc);
			vd.setKey(-1);
			String controllerKey = "200";
			if (disk_xml.diskController.toString().startsWith("ide"))
				controllerKey = "20" + disk_xml.controllerNum;
			else if (disk_xml.diskController.toString().startsWith("scsi"))
				controllerKey = "100" + disk_xml.controllerNum;
			else if (disk_xml.diskController.toString().startsWith("sata"))
				controllerKey = "1500" + disk_xml.controllerNum;
			else if (disk_xml.diskController.toString().equalsIgnoreCase("NVME"))
				controllerKey = "3100" + disk_xml.controllerNum;

			cKey = Integer.parseInt(controllerKey);
			vd.setControllerKey(cKey);

			VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();
			diskfileBacking.setFileName(fileNamewithentitykey.get(disk_xml.deviceKey));
			if (disk_xml.deviceType != null && !disk_xml.deviceType.isEmpty())
				diskfileBacking.setDiskMode(disk_xml.deviceType);
			else
				diskfileBacking.setDiskMode("persistent");

			diskfileBacking.setThinProvisioned(disk_xml.isThinProvisioned);
			if (disk_xml.isThinProvisioned == false) {
				diskfileBacking.setEagerlyScrub(disk_xml.isEagerlyScrub);
			}
			vd.setBacking(diskfileBacking);
			diskSpec.setDevice(vd);

			reAddDisks.add(diskSpec);
			
		}

		VirtualDeviceConfigSpec[] arrRemoveDisks = new VirtualDeviceConfigSpec[removeDisks .size()];
		removeDisks.toArray(arrRemoveDisks);

		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		vmConfigSpec.setDeviceChange(arrRemoveDisks);
		VirtualMachineConfigSpec ReaddVmConfigSpec = new VirtualMachineConfigSpec();

		try {

			Task task = vmInstance.reconfigVM_Task(vmConfigSpec);
			vTaskinfo taskInfo = SphereUtils.GetTaskStatus(task,"Unable to remove disks");
			if (taskInfo.status == 1) {
				vLogger.debug("Disk(s) removed.");
				for (VirtualDeviceConfigSpec objdisk : reAddDisks) {
					ReaddVmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { objdisk });
					Task addTask = vmInstance.reconfigVM_Task(ReaddVmConfigSpec);
					vTaskinfo taskInfo1 = SphereUtils.GetTaskStatus(addTask,"Unable to add disks");
					if (taskInfo1.status == 1) {
						vLogger.debug("Disk(s) added.");
					} else {
						errorMsg = "Error while adding disk";
						detailedErrorMsg = errorMsg;
						vLogger.debug("Error while adding disk - Task Failed");
						errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
						return false;
					}
				}
				return true;
			} else {
				errorMsg = "Error while removing disk";
				detailedErrorMsg = errorMsg;
				vLogger.debug("Error while removing disk - Task Failed");
				errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
				return false;
			}
		} catch (RemoteException rtex) {
			vLogger.debug("removeAndReAddVMDisks : Exception - {}", rtex);
			return false;
		}
	}

	/**
	 * For restoreType 1, tries name_1, name_2 and so on on the host until no VM has the name, e.g.
	 * "web" with "web_1" taken gives "web_2". For other types, the existing VM is checked through
	 * SphereUtils.CheckforExistenceOfTheVm, and a false answer marks the result as failed. A
	 * folder derived from the existing VM's snapshot directory is then deleted, and the method
	 * returns.
	 */
	@SuppressWarnings("unused")
	private _IsVmExists checkVmAlreadyExists(_IsVmExists _isvmExist,
			int restoreType, HostSystem selEsxiHost, VirtualMachine vm,
			Datacenter dataCenter, Datastore dataStore, String targetVmFolder) {

		String originalTargetVmFolder = _isvmExist.targetVmName;
		boolean flag = true;

		// Checking whether Vm exists in esx
		int endIndex = 1;

		do {

			if (restoreType == 1) {
				String modifiedVmname = _isvmExist.targetVmName + "_"+ endIndex;
				try {
					InventoryNavigator invnav = new InventoryNavigator(selEsxiHost);
					vm = (VirtualMachine) invnav.searchManagedEntity("VirtualMachine",modifiedVmname);
				} catch (InvalidProperty e) {
					e.printStackTrace();
				} catch (RuntimeFault e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (vm != null) {
					endIndex++;
					continue;
				} else {
					flag = false;
					_isvmExist.targetVmName = modifiedVmname;
					break;
				}

			} else {
				String existingVMUUID = vm.getConfig().instanceUuid;
				existingVMUUID = convertUuidToVmxFormat(existingVMUUID);
				try {
					if (!SphereUtils.CheckforExistenceOfTheVm(connection,
							targetVmFolder, existingVMUUID, vLogger)) {
						errorMsg = "Vm Name Already Exists";
						detailedErrorMsg = errorMsg;
						errorCode = ErrorCodes.VM_NAME_ALEREDY_EXIST;
						vLogger.debug("Vm Name Already Exists - " + _isvmExist.targetVmName);
						_isvmExist.result = false;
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

				String snapDirPath = vm.getConfig().files.snapshotDirectory;
				String snapFolder = snapDirPath.substring(snapDirPath.lastIndexOf("[") + 2);
				deleteDatastoreFolder(dataCenter, dataStore, snapFolder);
				return _isvmExist;
			}
		} while (flag == true);

		return _isvmExist;
	}

	/**
	 * Overwrites each disk's controller type, number and location with the entries at the same
	 * index, in disk order; the three lists must be at least as long as the disk list.
	 */
	private ArrayList<VmDiskListing> SetCustomDiskLevelSelection(
			ArrayList<VmDiskListing> disk_info_xm,
			ArrayList<String> diskControllerTypeList,
			ArrayList<Integer> diskControllerNumberList,
			ArrayList<Integer> diskControllerLocList) {
		int i = 0;

		for (VmDiskListing disk_xml : disk_info_xm) {
			vLogger.debug("diskControllerTypeList :" + diskControllerTypeList.get(i) + ":: diskControllerNumberList ::" + diskControllerNumberList.get(i) + ":: diskControllerLocList ::" + diskControllerLocList.get(i));
			disk_xml.diskController = diskControllerTypeList.get(i);
			disk_xml.controllerNum = diskControllerNumberList.get(i);
			disk_xml.controllerLoc = diskControllerLocList.get(i);
			i++;
		}
		return disk_info_xm;
	}

	/**
	 * Applies "@!@"-joined provisioning tokens to the disks by position: "0" thin, "1" thick eager
	 * scrubbed, anything else thick lazy. An empty string keeps the backup's settings. More tokens
	 * than disks throws part-way, the throw is caught, and the disks already set keep their new
	 * values.
	 */
	public void AssignDiskProvisioning(ArrayList<VmDiskListing> diskInfo,String dsProvisionType) {

		ArrayList<String> listOfString = null;
		vLogger.debug("vmDiskType :"+dsProvisionType);
		
		if (dsProvisionType.compareTo("") == 0) {
			vLogger.debug(" VMDisk Type is empty, so preferring default Disk Provisions ");
		} else {
			if (dsProvisionType.trim().length() > 0) {
				listOfString = TokenizeDelimiterSeperatedString(dsProvisionType,returnType.STRING);
			}

			try {

				for (int i = 0; i < listOfString.size(); i++) {
					VmDiskListing disk_xml = (VmDiskListing) diskInfo.get(i);
					String diskProvisionMode = listOfString.get(i);

					if (diskProvisionMode.equals("0")) {
						disk_xml.isThinProvisioned = true;
						disk_xml.isEagerlyScrub = false;

					} else if (diskProvisionMode.equals("1")) {
						disk_xml.isThinProvisioned = false;
						disk_xml.isEagerlyScrub = true;
					} else {
						disk_xml.isThinProvisioned = false;
						disk_xml.isEagerlyScrub = false;
					}

				}
			} catch (Exception e) {
				vLogger.debug("virtual machine disk types not found - {} ", e);
			}
		}
	}

	/**
	 * Builds an LSI Logic SAS controller without bus sharing. cKey is its own key, controllerKey
	 * its parent's key, and -1 means the PCI controller's key. A sharingBusNum of -1 picks the
	 * lowest bus not in busNumbers, e.g. {0, 1, 3} gives 2.
	 */
	public VirtualLsiLogicSASController SetVirtualLsiLogicSASControllerDetails(
			int cKey, int controllerKey, int sharingBusNum,
			Set<Integer> busNumbers, VirtualPCIController scsi) {
		VirtualLsiLogicSASController scsiController = new VirtualLsiLogicSASController();
		vLogger.debug("key :" + cKey + ":: contrllerKey ::" + controllerKey + ":: busNumber ::" + sharingBusNum);
		if (cKey != -1)
			scsiController.setKey(cKey);
		else
			scsiController.setKey(-1);
		if (controllerKey != -1)
			scsiController.setControllerKey(controllerKey);
		else
			scsiController.setControllerKey(scsi.getKey());
		scsiController.setSharedBus(VirtualSCSISharing.noSharing);
		if (sharingBusNum == -1) {
			int freeBusNumber = 0;
			while (true) {
				if (!busNumbers.contains(freeBusNumber)) {
					scsiController.setBusNumber(freeBusNumber);
					break;
				}
				freeBusNumber++;
			}

		} else
			scsiController.setBusNumber(sharingBusNum);
		return scsiController;
	}

	/**
	 * Builds an AHCI controller with the same key, parent and bus-number rules, without a sharing
	 * setting.
	 */
	public VirtualAHCIController SetVirtualAHCIControllerDetails(int cKey,
			int controllerKey, int sharingBusNum, Set<Integer> busNumbers,
			VirtualPCIController scsi) {
		VirtualAHCIController ahciController = new VirtualAHCIController();
		vLogger.debug("key :" + cKey + ":: contrllerKey ::" + controllerKey + ":: busNumber ::" + sharingBusNum);
		if (cKey != -1)
			ahciController.setKey(cKey);
		else
			ahciController.setKey(-1);
		if (controllerKey != -1)
			ahciController.setControllerKey(controllerKey);
		else
			ahciController.setControllerKey(scsi.getKey());

		if (sharingBusNum == -1) {
			int freeBusNumber = 0;
			while (true) {
				if (!busNumbers.contains(freeBusNumber)) {
					ahciController.setBusNumber(freeBusNumber);
					break;
				}
				freeBusNumber++;
			}

		} else
			ahciController.setBusNumber(sharingBusNum);
		return ahciController;
	}

	public void SetTemplateVmStatus(boolean srcTemplate) {
		isSourceTemplateVm = srcTemplate;
	}
	
	/**
	 * An empty name is ignored, so any earlier non-empty value set on this instance stays in
	 * effect.
	 */
	public void SetTargetVmConfigDataStoreName(String vmConfigDatastoreName){
		if(vmConfigDatastoreName.isEmpty()){
			vLogger.debug("Target VM Configuration DatastoreName is Empty/Blank");
		}else{
			targetVmConfigDatastoreName = vmConfigDatastoreName;
			vLogger.debug("Target VM Configuration DatastoreName :: " + targetVmConfigDatastoreName);
		}
	}
}
