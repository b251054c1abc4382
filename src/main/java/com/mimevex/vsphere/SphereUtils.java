/*
 * Static helpers over the vim25 API: they look up inventory entities by name, UUID or reference,
 * list virtual disks from their backing chains, report host hardware and network details, and run
 * VM power, reconfigure and snapshot tasks. Guest operations start a program inside a VM through
 * the process manager, poll the guest process list for its exit code, and move files through
 * transfer URLs whose '*' host is replaced by the connected server. Datastore files travel over
 * the server's /folder HTTP pages, authenticated by the session cookie or a generic service
 * ticket, with datacenter and datastore names URL-encoded once or twice. The static fields
 * errorMessage, errCode and oracleExist are overwritten by guest and download calls and read
 * afterwards. vLogger must be assigned before any logging path runs, and filesToBeDownloaded
 * decides which folder links are fetched. Most failures become null, false, an empty list or an
 * error code inside the returned XML rather than an exception.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.GuestOperationsFault;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostIpRouteEntry;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.Task;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import java.math.BigInteger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.vmware.vim25.FileNotFound;
import com.vmware.vim25.GuestPosixFileAttributes;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestWindowsFileAttributes;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.FileAlreadyExists;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VmDiskFileQuery;
import com.vmware.vim25.VmDiskFileQueryFilter;
import java.io.BufferedOutputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.VimFault;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ResourcePool;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.xml.sax.InputSource;
import com.vmware.vim25.SessionManagerGenericServiceTicket;
import com.vmware.vim25.SessionManagerHttpServiceRequestSpec;
import com.vmware.vim25.mo.SessionManager;
import java.net.URLConnection;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/*
 * Constants, shared fields and lookup helpers for vSphere inventory entities,
 * virtual machines, datacenters and virtual disk backing information.
 */
public class SphereUtils {
	/**
	 * Depth values for GetComponentUrl. GetVMFolderURL passes 1 for the datacenter listing, 2 for
	 * the datastore listing and 3 for the VM folder listing, and only level 3 trims a trailing
	 * slash from link text before comparing.
	 */
	public static final int DC_LEVEL 			= 1;
	public static final int DS_LEVEL 			= 2;
	public static final int VM_LEVEL 			= 3;
	public static final int ORACLE_LOG_TRUNCATION = 1;
	public static final int ORACLE_DB_CONSISTENT = 0;
	public static final int TRUNCATE_LOG_ENABLED = 1;
	public static final int ORACLE_LOG_TRUNCATION_BASED_ON_TIME = 1;
	/**
	 * The value 2 is the TruncateFlag for which RunOracleClientInGuestMachine and
	 * RunProgramInsideGuestLinux turn the size from gigabytes into bytes, provided ShadowCopyFlag
	 * is 1.
	 */
	public static final int ORACLE_LOG_TRUNCATION_BASED_ON_SIZE = 2;
	public static final int BEFORE_SNAPSHOT = 0;
	public static final int AFTER_SNAPSHOT = 1;
	/**
	 * CONSISTENT_SUCCESS, NO_ORACLE_DATABASE, CONSISTENT_FAILURE and DB_ALREADY_IN_BACKUP_MODE
	 * carry the same numbers (1, -1, 0, 5) that RunOracleClientInGuestMachine compares, as
	 * literals, against the Status attributes of the downloaded consistency file.
	 */
	public static final int CONSISTENT_SUCCESS = 1;
	public static final int NO_ORACLE_DATABASE	= -1;
	public static final int CONSISTENT_FAILURE	= 0;
	public static final int DB_ALREADY_IN_BACKUP_MODE = 5;
	public static final int NOT_INSTALLED			= 0;
	public static final int INSTALLED				= 1;
	public static final int APPAWARE_DISABLED = 0;
	/**
	 * Both equal the literal 1 that the guest processing methods test on ignoreFailure and
	 * replication when they choose between the plain, IGNORE_FAILURE_ and _REPLICATION error
	 * codes.
	 */
	public static final int IGNORE_FAILURE = 1;
	public static final int VM_REPLICATION = 1;
	/**
	 * Locations relative to the guest's windir folder. Several methods build the same paths from
	 * string literals instead of these constants, so a changed location has to be changed there as
	 * well.
	 */
	protected static final String VSS_EXE_LOCATION = "\\AppAware\\VSSRequestor.exe";
	protected static final String GUEST_TOOL_INSTALLER = "\\AppAware\\AppawareVmwareGuestTool.exe";
	protected static final String MIMEVEX_ORACLE_CLIENT_INSTALLER = "\\AppAwareOracle\\MimevexOracleClient.exe";
	protected static final String WRITERS_STATUS = "\\AppAware\\WriterStatus.txt"; 
	protected static final String APPLICATION_XML = "\\AppAware\\ApplicationDetails.xml";
	protected static final String DRIVE_DETAILS_REQUESTOR_LOCATION = "\\DriveDetails\\ScriptToGetDriveDetails.bat";
	protected static final String DRIVE_DETAILS_FILE_LOCATION = "\\DriveDetails\\VMDriveDetails.txt";
	protected static final String CONSISTENT_STATUS = "\\AppAwareOracle\\OracleConsistentStatus.xml";
	/**
	 * Version the installed guest tool must report. CheckInstalledAppToolVersion compares the
	 * downloaded version file against the same literal, 5.0.0.
	 */
	private static final String VBDR_VERSION = "5.0.0";
	protected static final String APP_TOOL_VERSION_FILE_NAME = "GuestToolVersion.txt";
	
	/**
	 * Static map that the instance downloadBackupFiles empties at its start. The static download
	 * methods take the caller's own map as a parameter instead and record saved files there.
	 */
	protected static Map<String,String> savedFileList = new HashMap<String, String>();
	/**
	 * Logger for the methods that take no logger parameter. It is null until assigned from outside
	 * this class, and those methods need it set before they reach a logging line.
	 */
	protected static Logger vLogger = null;
	/**
	 * Set by RunProgramInsideGuestLinux to whether /etc/oratab listed any home.
	 * RunOracleClientInGuestMachine reads it after a failed run and clears errorMessage when no
	 * home was found.
	 */
	private static boolean oracleExist = false;
	/**
	 * One shared failure text. The guest methods clear or overwrite it on each call, and callers
	 * read it through getErrorMessage right after the call that set it.
	 */
	private static String errorMessage;
	/**
	 * Link fragments that filesToDownload fetches, checked in this order. The trailing ? pins the
	 * match to the end of the file name before the query string, so a link to vm1.vmxf does not
	 * match .vmx?. The %2e forms cover links where the dot is percent-encoded.
	 * filesToDownload(String[]) replaces this list for every later caller.
	 */
	private static String filesToBeDownloaded[] = {"%2evmx?", "%2envram?", ".vmx?", ".nvram?"};
	/**
	 * Last download error code. It starts as RUN_TIME_ERROR, the download methods set it on
	 * failure, and nothing in this class resets it after a success.
	 */
	private static ErrorCodes errCode = ErrorCodes.RUN_TIME_ERROR;
	/**
	 * Any of these characters in the datacenter plus datastore names makes DoubleEncoding return
	 * true, so those two names are URL-encoded twice.
	 */
	static final String problematicChars[] = {"#", "%", "&", "+"};

	/**
	 * The vmx fragments are what the download methods check in Extensions to decide that a
	 * configuration file was saved. The flat and sesparse fragments mark disk data links that
	 * filesToDownload refuses to fetch.
	 */
	static String evmxFile = "%2evmx?";
	static String vmxFile = ".vmx?";
	static String eflatFile = "%2dflat%2evmdk?";
	static String esesparseFile = "%2dsesparse%2evmdk?";
	static String flatFile = "flat.vmdk?";
	static String sesparseFile = "sesparse.vmdk?";
	
	  
	/**
	 * Logs in with the given credentials and logs out at once, so true means the server accepted
	 * them. Only RemoteException and MalformedURLException give false; other runtime exceptions
	 * reach the caller.
	 */
	public static boolean isValidLogin(String url, String username, String password) {
		try {
			new ServiceInstance(new URL(url), username, password, true).getServerConnection().logout();
			return true;
		} catch (RemoteException | MalformedURLException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * @return the errorMessage
	 */
	public static String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return the errCode
	 */
	public static ErrorCodes getErrorCode() {
		return errCode;
	}

	/**
	 * Reads apiType from the about info: HostAgent means a directly connected host (false) and
	 * VirtualCenter means vCenter (true). Any other value returns null, so callers that unbox the
	 * result need one of the two known values.
	 */
	public static Boolean isVcenter(ServiceInstance si) {
		if (si.getAboutInfo().getApiType().equals("HostAgent")) {
			return false;
		} else if (si.getAboutInfo().getApiType().equals("VirtualCenter")) {
			return true;
		}
		return null;
	}
	
	/**
	 * Looks only at the first license the license manager returns. An empty license array throws
	 * ArrayIndexOutOfBoundsException, and any edition key other than esxBasic.vram gives false.
	 */
	public static Boolean isFreeVersionEsxi(ServiceInstance si) {
		if(si.getLicenseManager().getLicenses()[0].editionKey.equals("esxBasic.vram"))	
			return true;
		return false;
	}
	
	public static ArrayList<ManagedEntity> getHostList(ServiceInstance si) {
		return getEntityList(si, "HostSystem");
	}

	/**
	 * Searches the whole inventory from the root folder for entities of a type name such as
	 * HostSystem or Datacenter and copies the array into a list. A RemoteException is printed and
	 * an empty list returned, so callers can't tell a failed search from no matches.
	 */
	public static ArrayList<ManagedEntity> getEntityList(ServiceInstance si, String entityType) {
		ManagedEntity entityList[] = null;
		ArrayList<ManagedEntity> al = new ArrayList<ManagedEntity>();
		try {
			entityList = new InventoryNavigator(si.getRootFolder()).searchManagedEntities(entityType);

		} catch (RemoteException e) {
			e.printStackTrace();
			return al;
		}
		for (ManagedEntity me : entityList) {
			al.add(me);
		}
		return al;
	}
	
	/**
	 * Same search as the two-argument overload but rooted at me, so only entities beneath that
	 * folder, datacenter or other container are found.
	 */
	public static ArrayList<ManagedEntity> getEntityList(ServiceInstance si, ManagedEntity me, String entityType) {
		ManagedEntity entityList[] = null;
		ArrayList<ManagedEntity> ArrayList = new ArrayList<ManagedEntity>();
		try {
			entityList = new InventoryNavigator(me).searchManagedEntities(entityType);

		} catch (RemoteException e) {
			e.printStackTrace();
			return ArrayList;
		}
		for (ManagedEntity me1 : entityList) {
			ArrayList.add(me1);
		}
		return ArrayList;
	}

	public static ManagedEntity getVmByName(ServiceInstance si, String dispName) {
		return getEntityByName(si, "VirtualMachine", dispName);
	}
	
	/**
	 * Asks the search index for a VM by instance UUID in every datacenter (null datacenter, VM
	 * search and instance UUID both true). When that finds nothing or throws, it falls back to a
	 * scan of all VMs comparing normalized instance UUIDs; a failure there is printed and the
	 * result stays null.
	 */
	public static ManagedEntity getVmByUUID(ServiceInstance si,
			String uuid) {
		ManagedEntity me = null;
		try {
			me = si.getSearchIndex().findByUuid(null, uuid, true, true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (me == null) {
			try {
				me = getVMByUUIDUsingEntityList(si, uuid);
			} catch (Exception e) {
				vLogger.debug("uuid:::"+uuid);
				e.printStackTrace();
			}
		}
		return me;
	}
	
	/**
	 * Compares config.instanceUuid with srcUUID after removing dashes and spaces from both, so 50
	 * 1a-2b and 501a2b match. Letter case is left alone, so hex letters must agree in case. VMs
	 * without a config are skipped, and the first match wins.
	 */
	private static ManagedEntity getVMByUUIDUsingEntityList(ServiceInstance si, String srcUUID) {
		ManagedEntity me = null;
		ArrayList<ManagedEntity> meList = getEntityList(si,"VirtualMachine");
		for (ManagedEntity ms : meList) {
			VirtualMachine vm = (VirtualMachine) ms;
			VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vm.getConfig();
			if(config != null) {
				String vmUUID = config.instanceUuid;
				if(vmUUID != null) {
					vmUUID = vmUUID.replace("-","");
					vmUUID = vmUUID.replace(" ","");
					srcUUID = srcUUID.replace(" ","");
					srcUUID = srcUUID.replace("-","");
					if(vmUUID.equals(srcUUID)) {
						me = ms;
						break;
					}
				}
			}
			
		}
		return me;
	}

	/**
	 * Datacenter-scoped form of getVmByUUID. Only when the index returns null is uuid normalized
	 * (dashes and spaces removed) and compared against each VM under dc; a RemoteException from
	 * the index is printed and null returned without the scan.
	 */
	public static ManagedEntity getVmByUUID(ServiceInstance si,
			Datacenter dc, String uuid) {
		ManagedEntity me = null;
		try {
			me = si.getSearchIndex().findByUuid(dc, uuid, true, true);
			if(me == null) {
				uuid = uuid.replace("-","");
				uuid = uuid.replace(" ","");
				ArrayList<ManagedEntity> meList = getEntityList(si, dc,"VirtualMachine");
				for (ManagedEntity ms : meList) {
					VirtualMachine vm = (VirtualMachine) ms;
					if(vm.getConfig() != null && vm.getConfig().instanceUuid != null) {
						String vmUUID = (String) vm.getConfig().instanceUuid;
						try {
							vmUUID = vmUUID.replace(" ","");
							vmUUID = vmUUID.replace("-","");
							if(vmUUID.equals(uuid)) {
								me = ms;
								break;
							}
						} catch (Exception e) {
							System.out.println("vm-Config instanceUuid Exception :: "+e.getMessage() + " : "+ vm.getName());
						}
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return me;
	}

	/**
	 * Resolves runtime.host, the reference of the host currently running the VM, into a HostSystem
	 * on the VM's own connection.
	 */
	public static HostSystem getVmHost(VirtualMachine srcVM) {
		ManagedEntity me = null;
		ManagedObjectReference mor = srcVM.getRuntime().getHost();
		me = MorUtil.createExactManagedEntity(srcVM.getServerConnection(),
				mor);
		return (HostSystem) me;
	}

	/**
	 * Returns the first datacenter whose scoped getVmByUUID finds the VM, or null. Each datacenter
	 * costs one index lookup and, on a miss, a full scan of its VMs.
	 */
	public static Datacenter getVmDatacenter(ServiceInstance si, String uuid) {
		Datacenter vmDc = null;
		ArrayList<ManagedEntity> dcList = getEntityList(si, "Datacenter");
		for (ManagedEntity me : dcList) {
			Datacenter dc = (Datacenter) me;
			ManagedEntity ent = getVmByUUID(si, dc, uuid);
			if (ent != null) {
				vmDc = dc;
				break;
			}
		}
		return vmDc;
	}
	
	/**
	 * Like getVmDatacenter but returns both: key VM holds the VirtualMachine and key DC its
	 * Datacenter. An empty map means no datacenter contained the UUID.
	 */
	public static Map<String, ManagedEntity> getVmAndDatacenter(
			ServiceInstance si, String uuid) {
		ManagedEntity vm = null;
		Map<String, ManagedEntity> vmAndDc = new HashMap<String, ManagedEntity>();
		ArrayList<ManagedEntity> dcList = getEntityList(si, "Datacenter");

		for (ManagedEntity me : dcList) {
			Datacenter tempDc = (Datacenter) me;
			System.out.println("DataCenter::" + tempDc.getName() + "::" + uuid
					+ "Connection::" + si.getAboutInfo().apiType);
			vm = getVmByUUID(si, tempDc, uuid);
			if (vm != null) {
				vmAndDc.put("VM", vm);
				vmAndDc.put("DC", tempDc);
				break;
			}
		}
		return vmAndDc;
	}

	/**
	* @param snapshotsList the list of snapshots of a virtual machine
	* @param isCBTEnabled whether CBT is enabled for the virtual machine
	* @return the check result; its status is false if the VM has snapshots while CBT is disabled.
	*/
	public static CheckSnapListAndDisabledCBT CheckSnapListAndCBT(List<String> snapshotsList,boolean isCBTEnabled){
		CheckSnapListAndDisabledCBT checkSnapListAndCBT = new CheckSnapListAndDisabledCBT() ;
		// An empty snapshot list passes whatever the CBT flag is, and a null list throws
		// NullPointerException.
		if(!snapshotsList.isEmpty() && !isCBTEnabled){
			checkSnapListAndCBT.status = false ;
			System.out.println("VM is having snapshots and CBT is disabled for the VM. Can't proceed with the Process");
			checkSnapListAndCBT.errorMsg = "VM is having snapshots and CBT is disabled for the VM. Can't proceed with the Process";
		}

		return checkSnapListAndCBT ;


	}

	/**
	 * Finds the first entity of the type with exactly this name anywhere under the root folder.
	 * RemoteException and NullPointerException are printed and give null, so null covers both a
	 * failure and not found.
	 */
	public static ManagedEntity getEntityByName(ServiceInstance si,
			String entityType, String entityName) {
		ManagedEntity me = null;
		try {
			me = new InventoryNavigator(si.getRootFolder()).searchManagedEntity(
					entityType, entityName);

		} catch (RemoteException  | NullPointerException e) {
			e.printStackTrace();
		}
		return me;
	}

	/**
	 * Scoped variant that searches below me; only RemoteException is caught here.
	 */
	public static ManagedEntity getEntityByName(ServiceInstance si,
			ManagedEntity me, String entityType, String entityName) {
		ManagedEntity me1 = null;
		try {
			me1 = new InventoryNavigator(me).searchManagedEntity(
					entityType, entityName);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return me1;
	}

	/**
	 * Builds a managed object reference from a type name and its value, such as VirtualMachine and
	 * vm-42, and wraps it as the matching ManagedEntity subclass on this connection.
	 */
	public static ManagedEntity getManagedEntityFromMOR(ServiceInstance si, String type, String val) {
		ManagedEntity me = null;
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.set_value(val);
		me = MorUtil.createExactManagedEntity(si.getServerConnection(), mor);
		return me;
	}
	
	

	/**
	 * Returns the socket count (numCpuPackages) of the host running the VM found by UUID, or 0
	 * when the VM is not found.
	 */
	public static int getCPUCountOfParentHost(ServiceInstance si, String uuid) {
		ManagedEntity vm = SphereUtils.getVmByUUID(si,uuid);
		ManagedEntity host = null;
		int cpuCount = 0;
		if(vm != null) {
			host = SphereUtils.getVmHost((VirtualMachine)vm);
			cpuCount = ((HostSystem)host).getHardware().cpuInfo.numCpuPackages;
		}
		return cpuCount;
	}
	
	/**
	 * Creates one folder at the datastore path [dsName] folderName; dsName ds1 and folderName vm1
	 * give [ds1] vm1. Parents are not created (third argument false), so a nested name needs its
	 * parent folders to exist.
	 */
	boolean createFolderInDatastore(ServiceInstance si, String folderName, Datacenter dc, String dsName) {
		FileManager fm = si.getFileManager();
		folderName = "["+dsName+"]"+" "+folderName;
		try {
			fm.makeDirectory(folderName, dc, false);
		} catch (RemoteException e) {
			e.printStackTrace();
			System.out.println("Ds Folder Creation Failed");
			return false;
		}
		System.out.println("Ds Folder Created : folder Name - "+folderName);
		return true;
	}
	
	public static String hardiskListFromUUID(ServiceInstance si, String uuid) {
		VirtualMachine vm = null;
		String hardiskListFromUUID = null;
		ManagedEntity me = getVmByUUID(si, uuid);
		if (me != null) {
			vm = (VirtualMachine) me;
			VirtualMachineConfigInfo vmcInfo = vm.getConfig();
			Boolean isFCD = new Boolean(false); 
			 ArrayList<VmDiskListing> disklistings = getHarddiskListing(
						vmcInfo.hardware.device, si.getServerConnection(),isFCD);
			  
			    for(VmDiskListing diskListing : disklistings){
			    	if(hardiskListFromUUID == null){
			    		hardiskListFromUUID = diskListing.vmDiskName.replace(".vmdk", "");
			    	}else{
			    		hardiskListFromUUID = hardiskListFromUUID+"@!@"+diskListing.vmDiskName.replace(".vmdk", "");
			    	}
			    }
		}
		return hardiskListFromUUID;
	}
	
	/**
	 * Only flat version 2, raw disk mapping and sparse version 2 backings are read for a UUID; any
	 * other backing gives null.
	 */
	public static String getDiskUuid(VirtualDeviceFileBackingInfo vdfbinfo) {
		String diskuuid=null;
		if ( vdfbinfo instanceof VirtualDiskFlatVer2BackingInfo) {
			diskuuid = ((VirtualDiskFlatVer2BackingInfo)vdfbinfo).getUuid();
		} else if ( vdfbinfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			diskuuid = ((VirtualDiskRawDiskMappingVer1BackingInfo)vdfbinfo).getUuid();
		} else if ( vdfbinfo instanceof VirtualDiskSparseVer2BackingInfo) {
			diskuuid = ((VirtualDiskSparseVer2BackingInfo)vdfbinfo).getUuid();
		}
		return diskuuid;
	}
	
	/**
	 * All five disk backing types carry a disk mode, and other backings give null.
	 * getHarddiskListing skips disks whose mode contains independent.
	 */
	public static String getDiskMode(VirtualDeviceFileBackingInfo vdfbinfo) {
		String diskMode=null;
		if ( vdfbinfo instanceof VirtualDiskFlatVer1BackingInfo) {
			diskMode = ((VirtualDiskFlatVer1BackingInfo)vdfbinfo).getDiskMode();
		} else if (vdfbinfo instanceof VirtualDiskFlatVer2BackingInfo) {
			diskMode = ((VirtualDiskFlatVer2BackingInfo)vdfbinfo).getDiskMode();
		} else if ( vdfbinfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			diskMode = ((VirtualDiskRawDiskMappingVer1BackingInfo)vdfbinfo).getDiskMode();
		} else if ( vdfbinfo instanceof VirtualDiskSparseVer1BackingInfo) {
			diskMode = ((VirtualDiskSparseVer1BackingInfo)vdfbinfo).getDiskMode();
		} else if ( vdfbinfo instanceof VirtualDiskSparseVer2BackingInfo) {
			diskMode = ((VirtualDiskSparseVer2BackingInfo)vdfbinfo).getDiskMode();
		}
		return diskMode;
	}
	
	/**
	 * Same three backing types as getDiskUuid; a null change ID is replaced by a placeholder in
	 * getHarddiskListing.
	 */
	public static String getDiskChangeId (VirtualDeviceFileBackingInfo vdfbinfo) {
		String diskChangeId=null;
		if ( vdfbinfo instanceof VirtualDiskFlatVer2BackingInfo) {
			diskChangeId = ((VirtualDiskFlatVer2BackingInfo)vdfbinfo).getChangeId();
		} else if ( vdfbinfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			diskChangeId = ((VirtualDiskRawDiskMappingVer1BackingInfo)vdfbinfo).getChangeId();
		} else if ( vdfbinfo instanceof VirtualDiskSparseVer2BackingInfo) {
			diskChangeId = ((VirtualDiskSparseVer2BackingInfo)vdfbinfo).getChangeId();
		}
		return diskChangeId;
	}
	

	/**
	 * Follows the parent chain of a snapshot delta to its base disk. For vm1-000002.vmdk with
	 * parent vm1-000001.vmdk with parent vm1.vmdk it returns the backing of vm1.vmdk; a disk
	 * without a parent returns itself, and non-disk backings give null. Each branch repeats the
	 * loop because parent is typed per backing class.
	 */
	public static VirtualDeviceFileBackingInfo getParentDeviceFile(VirtualDeviceFileBackingInfo vdfbinfo) {
		VirtualDeviceFileBackingInfo deviceFileBackingInfo = null;
		if ( vdfbinfo instanceof VirtualDiskFlatVer1BackingInfo) {
			VirtualDiskFlatVer1BackingInfo t = (VirtualDiskFlatVer1BackingInfo)vdfbinfo;
			while(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		} else if ( vdfbinfo instanceof VirtualDiskFlatVer2BackingInfo) {
			VirtualDiskFlatVer2BackingInfo t = (VirtualDiskFlatVer2BackingInfo)vdfbinfo;
			while(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		} else if ( vdfbinfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			VirtualDiskRawDiskMappingVer1BackingInfo t = (VirtualDiskRawDiskMappingVer1BackingInfo)vdfbinfo;
			while(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		} else if ( vdfbinfo instanceof VirtualDiskSparseVer1BackingInfo) {
			VirtualDiskSparseVer1BackingInfo t = (VirtualDiskSparseVer1BackingInfo)vdfbinfo;
			while(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		} else if ( vdfbinfo instanceof VirtualDiskSparseVer2BackingInfo) {
			VirtualDiskSparseVer2BackingInfo t = (VirtualDiskSparseVer2BackingInfo)vdfbinfo;
			while(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		}
		return deviceFileBackingInfo;
	}
	
	/**
	 * Moves at most one step up the chain: in the example above vm1-000002.vmdk gives
	 * vm1-000001.vmdk, and a disk without a parent gives itself.
	 */
	public static VirtualDeviceFileBackingInfo getImmediateParentDeviceFile(VirtualDeviceFileBackingInfo vdfbinfo) {
		VirtualDeviceFileBackingInfo deviceFileBackingInfo = null;
		if ( vdfbinfo instanceof VirtualDiskFlatVer1BackingInfo) {
			VirtualDiskFlatVer1BackingInfo t = (VirtualDiskFlatVer1BackingInfo)vdfbinfo;
			if(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		} else if ( vdfbinfo instanceof VirtualDiskFlatVer2BackingInfo) {
			VirtualDiskFlatVer2BackingInfo t = (VirtualDiskFlatVer2BackingInfo)vdfbinfo;
			if(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		} else if ( vdfbinfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			VirtualDiskRawDiskMappingVer1BackingInfo t = (VirtualDiskRawDiskMappingVer1BackingInfo)vdfbinfo;
			if(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		} else if ( vdfbinfo instanceof VirtualDiskSparseVer1BackingInfo) {
			VirtualDiskSparseVer1BackingInfo t = (VirtualDiskSparseVer1BackingInfo)vdfbinfo;
			if(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		} else if ( vdfbinfo instanceof VirtualDiskSparseVer2BackingInfo) {
			VirtualDiskSparseVer2BackingInfo t = (VirtualDiskSparseVer2BackingInfo)vdfbinfo;
			if(t.parent != null) {
				t = t.parent;
			}
			deviceFileBackingInfo = t;
		}
		return deviceFileBackingInfo;
	}

	/**
	 * Builds one VmDiskListing per file-backed, non-independent VirtualDisk in vds. A first pass
	 * collects controller keys so the second pass can label each disk's controller, and the
	 * datastore name and type come from a server lookup per disk.
	 */
	public static ArrayList<VmDiskListing> getHarddiskListing(VirtualDevice[] vds,ServerConnection sc,boolean isFcdDisk) {
		ArrayList<VmDiskListing> al = new ArrayList<VmDiskListing>();
		ArrayList<Integer> alvd = new ArrayList<Integer>();
		ArrayList<Integer> idealvd = new ArrayList<Integer>();
		try {

			// First pass over all devices, because a disk carries only the key of its controller,
			// not the controller's type.
			for (VirtualDevice vd : vds) {
				if (vd instanceof VirtualIDEController) {
					VirtualIDEController vic = (VirtualIDEController) vd;
					idealvd.add(vic.getKey());
				} else if (vd instanceof VirtualSCSIController) {
					VirtualSCSIController vsc = (VirtualSCSIController) vd;
					alvd.add(vsc.getKey());
				}
			}
			for (VirtualDevice vdt : vds) {
				VmDiskListing vdl = new VmDiskListing();
				if (vdt instanceof VirtualDisk) {
					VirtualDisk vd = (VirtualDisk) vdt;
					// Only the last decimal digit of the key is kept: controller key 1000 gives
					// controllerNum 0 and 1001 gives 1.
					vdl.controllerNum = vd.getControllerKey() % 10;
					vd.getUnitNumber().intValue();
					vdl.controllerLoc = vd.getUnitNumber();
					vdl.CapacityInKB = vd.getCapacityInKB();
					vdl.diskUnitNum = vd.getUnitNumber();
					VirtualDeviceBackingInfo vdbi = vd.getBacking();
					if (vdbi instanceof VirtualDeviceFileBackingInfo) {
						VirtualDeviceFileBackingInfo vdfbinfo = (VirtualDeviceFileBackingInfo) vdbi;
						String deviceType = getDiskMode(vdfbinfo);
						vdl.deviceType = deviceType;
						// Modes containing independent, such as independent_persistent and
						// independent_nonpersistent, leave the disk out of the listing entirely.
						if (deviceType != null && deviceType.indexOf("independent") != -1){
							System.out.println("Independent Disk..");
							continue;
						}
						vdl.deviceKey = vd.getKey();
						// A controller key that is neither a recorded SCSI key nor a recorded IDE
						// key is labelled sata.
						String controllerType = "";
						if (alvd.contains(vd.controllerKey)) {
							controllerType = "scsi";
						} else if (idealvd.contains(vd.controllerKey)) {
							controllerType = "ide";
						} else {
							controllerType = "sata";
						}
						vdl.diskController = controllerType;
						Datastore ds= (Datastore) MorUtil.createExactManagedEntity(sc, vdfbinfo.datastore);
						vdl.changeId = getDiskChangeId(vdfbinfo);
						// Backings without a change ID, or of a type that has none, get this
						// placeholder text rather than null.
						if(vdl.changeId == null) {
							vdl.changeId = "Nothing as of now";
						}
						vdl.dataStoreName = ds.getName();
						vdl.dataStoreType = ds.getSummary().getType();
						vdl.dataStoreUUID = vdfbinfo.datastore.val;
						// Thin and eager-scrub flags exist only on flat version 2 backings.
						// getEagerlyScrub returns a Boolean, so an unset value unboxes with
						// NullPointerException, which is caught and treated as false.
						if (vdfbinfo instanceof VirtualDiskFlatVer2BackingInfo) {
							vdl.isThinProvisioned = ((VirtualDiskFlatVer2BackingInfo)vdfbinfo).getThinProvisioned();
							if (!vdl.isThinProvisioned) {
								try {
									vdl.isEagerlyScrub = ((VirtualDiskFlatVer2BackingInfo)vdfbinfo).getEagerlyScrub();
								} catch (NullPointerException e) {
									e.printStackTrace();
									vdl.isEagerlyScrub = false;
								}
							}
						}
						vdl.vmDiskUUID = getDiskUuid(vdfbinfo);
						// Local name taken from the device key: key 2000 gives 2000.vmdk.
						vdl.vmDiskLocalName = vdl.deviceKey+".vmdk";
						// vmSnapShotDisk is the file the VM writes to now, at the top of the
						// chain; vmParentSnapDisk is its immediate parent and vmDiskPath the base
						// disk at the root. Without snapshots all three name the same file.
						vdl.vmSnapShotDisk = vdfbinfo.getFileName();
						VirtualDeviceFileBackingInfo parentInfo = getImmediateParentDeviceFile(vdfbinfo);
						VirtualDeviceFileBackingInfo rootInfo = getParentDeviceFile(vdfbinfo);
						vdl.vmParentSnapDisk = (parentInfo != null ? parentInfo : vdfbinfo).getFileName();
						vdl.vmDiskPath = (rootInfo != null ? rootInfo : vdfbinfo).getFileName();
						// The name is cut after the last slash, or after the last space when the
						// path has no folder: [ds1] vm1/vm1.vmdk and [ds1] vm1.vmdk both give
						// vm1.vmdk.
						int slashIndex = vdl.vmDiskPath.lastIndexOf("/"); 
						if (slashIndex == -1) {
							slashIndex = vdl.vmDiskPath.lastIndexOf(" ");
						}
						vdl.vmDiskName = vdl.vmDiskPath.substring(slashIndex+1);
						al.add(vdl);
					}
				}

			}

		} catch (Exception e) {
			// Any exception ends the listing, and disks already added are still returned, so the
			// caller can receive a partial list.
			System.out.println("getHarddiskListing : Exception - "+e.getMessage());
			vLogger.debug("getHarddiskListing : Exception - "+e);
		}
		return al;
	}

  

	/**
	 * Returns true at once when changeTrackingEnabled already equals enableCBT. An unset value
	 * unboxes with NullPointerException, and the method goes on to reconfigure. True is returned
	 * only when the reconfigure task succeeds.
	 */
	public static Boolean setCBTForVM(VirtualMachine vmInstance, boolean enableCBT)
	{
		try
		{
			if(vmInstance.getConfig().getChangeTrackingEnabled().booleanValue() == enableCBT)
				return true;
		}
		catch (NullPointerException e1)
		{
			System.out.println("NullPointerException from getChangeTrackingEnabled. Trying to set through VM config");
		}
		
		try
		{
			VirtualMachineConfigSpec vmcSpec = new VirtualMachineConfigSpec();
			vmcSpec.setChangeTrackingEnabled(enableCBT);
			// Only changeTrackingEnabled is set in the spec, so the reconfigure leaves the VM's
			// other settings as they are.
			Task task = vmInstance.reconfigVM_Task(vmcSpec);			
			vTaskinfo retValue = GetTaskStatus(task, "Unable to set the cbt");
			if(retValue.status == 1)
			{
				System.out.println("Success : Setting the CBT value to "+enableCBT);
				return true;
			}
			else
			{
				System.out.println(retValue.runTimeError);
				System.out.println("Failed : Setting the CBT value to "+enableCBT);
				return false;
			}
			
		}
		catch (RemoteException e)
		{
			System.out.println("Remote/Interrrupt exception while setting CBT to VM : " +vmInstance.getName());
		}
		return false;
	}
	
	/**
	 * An unset flag, a null Boolean, unboxes with NullPointerException and is reported as
	 * disabled.
	 */
	public static boolean isCBTEnabledForVM(VirtualMachine vmInstance)
	{
		try
		{
			return vmInstance.getConfig().getChangeTrackingEnabled();
		}
		catch (NullPointerException e1)
		{
			System.out.println("Change Block Tracking for the VM" + vmInstance.getName() + "not enabled");
			return false;
		}	
	}

	/**
	 * Serializes a UUID as XML: on a directly connected host the hardware system UUID of the first
	 * HostSystem found, on vCenter the vCenter's own instanceUuid. Errors are printed, and the
	 * object, possibly null or without hostUUID, is serialized anyway.
	 */
	public static String GetHostUUID(ServerConnection sc, String esxiIP)
	{
		_HostMachineInfo hostMachineInfo = null;
		try
		{
			ServiceInstance si = sc.getServiceInstance();
			 InventoryNavigator inv=new InventoryNavigator(si.getRootFolder());
			final ManagedEntity[] mns=inv.searchManagedEntities("HostSystem");
			
			HostSystem hs1 = (HostSystem)mns[0];
			
			hostMachineInfo = new _HostMachineInfo();
			
			if(!isVcenter(si))
				hostMachineInfo.hostUUID = hs1.getHardware().systemInfo.uuid;
			else
				hostMachineInfo.hostUUID = si.getAboutInfo().instanceUuid;
			
			System.out.println("HostUUID " + hostMachineInfo.hostUUID + " fetched successfully");
			;
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return XmlUtils.ObjToXML(hostMachineInfo);
		
	}
	/**
	 * Reports host hardware, datastore and network details as XML. With bAll every host is
	 * reported and its socket count saved to the cache file; otherwise a host is reported only
	 * when the cache has no entry for its name plus hostKey or the saved count differs from its
	 * numCpuPackages. Returns an empty string when nothing was gathered, and an error keeps the
	 * hosts gathered so far.
	 */
	public static String GetNetworkingInformationOfHost(ServerConnection sc, boolean bAll, String hostKey)
	{
		List<_HostMachineInfo> hostMachineInfoList = null;
		ArrayList<SGDataStore> dataStoreList = null;
		boolean bMatched = true;
		
		try
		{
			ServiceInstance si = sc.getServiceInstance();
			InventoryNavigator inv = new InventoryNavigator(si.getRootFolder());
			final ManagedEntity[] mns = inv.searchManagedEntities("HostSystem");
			
			// Read all Host information
			switch(bAll?1:0)
			{
				
				// Case 1 is bAll true: every host is reported and the cache file rewritten for
				// each one.
				case 1:
					for(ManagedEntity s : mns)// running in loop if there are multiple hosts
						{
						HostSystem hs1 = (HostSystem)s;
						_HostMachineInfo hostMachineInfo = new _HostMachineInfo();
						createHostSocketandHostNameMapper(hs1, hostKey);
						hostMachineInfo = GetEsxiHostInfo(hostMachineInfo, s);
						if(hostMachineInfoList == null)
							hostMachineInfoList = new ArrayList<_HostMachineInfo>();
						hostMachineInfoList.add(hostMachineInfo);
					}
				break;
				
				case 0:
					// Cache map from host name plus hostKey to socket count, read once before the
					// loop. A null map means no cache, so every host falls to the unmatched branch
					// and is reported.
					HashMap<String, Short> hostNameandHostCpuCount =LoadOldSocketInfo(); // to fetch the data stored in data\\conf file
					
					for(ManagedEntity s : mns)// running in loop if there are multiple hosts
						{
						HostSystem hs1 = (HostSystem)s;
						bMatched = true;
						if(hostNameandHostCpuCount == null) 
							bMatched = true;
						else{
							// Example: cache {esx1k=2} with host esx1 and hostKey k. A host with 2
							// sockets is skipped, and one with 4 is reported and its cache entry
							// rewritten to 4. A key match sets bMatched false either way, so the
							// unmatched branch below doesn't report the host again.
							for(HashMap.Entry<String,Short> b : hostNameandHostCpuCount.entrySet() )//Loop to invoke the Hash Map
							{
									if((hs1.getName().concat(hostKey)).equals(b.getKey())) 
									{
										if(!(b.getValue().shortValue() == hs1.getHardware().cpuInfo.numCpuPackages)) 
										{
											_HostMachineInfo hostMachineInfo = new _HostMachineInfo();
											hostMachineInfo = new _HostMachineInfo();
											hostMachineInfo = GetEsxiHostInfo(hostMachineInfo, s);
											
											createHostSocketandHostNameMapper(hs1,hostKey);
											
											if(hostMachineInfoList == null)
												hostMachineInfoList = new ArrayList<_HostMachineInfo>();
											hostMachineInfoList.add(hostMachineInfo);
										}
										bMatched= false;
									}
							}
						}
						// No cache entry for this host: report it and add it to the cache file.
						if(bMatched)
						{
							_HostMachineInfo hostMachineInfo = new _HostMachineInfo();
							hostMachineInfo = GetEsxiHostInfo(hostMachineInfo, s);
							
							createHostSocketandHostNameMapper(hs1,hostKey);
							
							if(hostMachineInfoList == null)
								hostMachineInfoList = new ArrayList<_HostMachineInfo>();
							hostMachineInfoList.add(hostMachineInfo);
						}				
					}
					
				break;
			}
			
			
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(hostMachineInfoList == null)
			return "";
		
		return XmlUtils.ObjToXML(hostMachineInfoList);
	}

	/**
	 * Reads data/hostMachineInfo.conf under the working directory and deserializes it as a HashMap
	 * of host key to socket count. Returns null when the read gives null or only whitespace.
	 */
	private static HashMap<String, Short> LoadOldSocketInfo()
	{
		String dataStorePath = System.getProperty("user.dir").concat(File.separator).concat("data").concat(File.separator).concat("hostMachineInfo.conf");
		String strhostMachineInfo = FileUtils.readFileAsString(dataStorePath);
			if(strhostMachineInfo != null)
			{
				if(!strhostMachineInfo.trim().isEmpty())
				{
					Map<String, Class<?>> map = new HashMap<String, Class<?>>(); 
					map.put("HashMap", HashMap.class);
					HashMap<String,Short> retHostMachineInfo = (HashMap<String,Short>)XmlUtils.XMLtoObj(strhostMachineInfo, map);
					return retHostMachineInfo;
	
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
	/**
	 * Rewrites the cache file with this host's current socket count under its name plus hostKey,
	 * loading the existing map first so other hosts' entries are kept. An existing entry is
	 * updated in place; when other keys are present, create is set and the put stores the same
	 * value again, so the entry always ends at the current count.
	 */
	private static void createHostSocketandHostNameMapper(HostSystem hs1, String hostKey) {
		boolean create = false;
			String filePath = System.getProperty("user.dir").concat(File.separator).concat("data").concat(File.separator).concat("hostMachineInfo.conf");
			HashMap<String,Short> hostNameandHostCpuCount =LoadOldSocketInfo();
			if(hostNameandHostCpuCount == null)
			{
				 hostNameandHostCpuCount = new HashMap<String,Short>();
				 hostNameandHostCpuCount.put((hs1.getName()).concat(hostKey),hs1.getHardware().cpuInfo.numCpuPackages);
			}
			else
			{
				for(HashMap.Entry<String,Short> b : hostNameandHostCpuCount.entrySet())
					if(b.getKey().equals((hs1.getName().concat(hostKey))))
						b.setValue(hs1.getHardware().cpuInfo.numCpuPackages);
					else
						create = true;
				if(create)
					hostNameandHostCpuCount.put((hs1.getName()).concat(hostKey),hs1.getHardware().cpuInfo.numCpuPackages);
			}
			
			String streHostMachineStore = XmlUtils.ObjToXML(hostNameandHostCpuCount);
			FileUtils.writeStringAsFile(streHostMachineStore, filePath);
					
	}

	/**
	 * Copies hardware, hyper-threading, datastore, virtual switch, physical and virtual NIC, DNS
	 * and route details from the host's config into hostMachineInfo. List fields are created on
	 * their first element, so a host with no switches, NICs or routes leaves them null in the XML.
	 */
	private static _HostMachineInfo GetEsxiHostInfo(_HostMachineInfo hostMachineInfo, ManagedEntity s)
	{
		HostSystem hs1 = (HostSystem)s;

		hostMachineInfo.hostName = hs1.getName();
		hostMachineInfo.cpuCount = Short.toString(hs1.getHardware().cpuInfo.numCpuPackages);
		hostMachineInfo.numCores = hs1.getHardware().cpuInfo.numCpuCores;
		hostMachineInfo.memory = hs1.getHardware().memorySize;
		hostMachineInfo.htAvailable = hs1.getConfig().hyperThread.available;
		hostMachineInfo.htEnabled = hs1.getConfig().hyperThread.active;
		hostMachineInfo.numVSwitch = hs1.getConfig().network.vswitch.length;
		hostMachineInfo.numPortGroups = hs1.getConfig().network.portgroup.length;
		hostMachineInfo.ipV6Enabled = hs1.getConfig().network.ipV6Enabled;
		
		// A failure to get the datastore browser is swallowed, and sgdstore stays null, so the
		// report can lack datastores without any error being logged.
		HostDatastoreBrowser dsBrowser = null;
		try
		{
			dsBrowser = hs1.getDatastoreBrowser();
		}
		catch(Exception x) {}
		if(dsBrowser != null)
		{
			hostMachineInfo.sgdstore = new ArrayList<SGDataStore>();
			for (Datastore ds : dsBrowser.getDatastores()) 
			{
			   SGDataStore dataStore = new SGDataStore();
			   dataStore.accessible = ds.getSummary().accessible;
			   dataStore.capacity = ds.getSummary().capacity;
			   dataStore.freeSpace = ds.getSummary().freeSpace;
			   dataStore.name = ds.getSummary().name;
			   dataStore.type = ds.getSummary().type;
			   dataStore.url = ds.getSummary().url;
			   hostMachineInfo.sgdstore.add(dataStore);
			}
		}

		for(HostVirtualSwitch switchobj :hs1.getConfig().network.vswitch)
		{
			if(hostMachineInfo.hnif == null)
				hostMachineInfo.hnif = new ArrayList<_HostNetworkInfo>();
			
			_HostNetworkInfo _hostNetworkInfoObj = new _HostNetworkInfo();
			_hostNetworkInfoObj.vswitchName = switchobj.name;
			_hostNetworkInfoObj.vswitchKey = switchobj.key;
			_hostNetworkInfoObj.vSwitchMTU = switchobj.mtu;
			_hostNetworkInfoObj.numPorts = switchobj.spec.numPorts;
			_hostNetworkInfoObj.MacChanges = switchobj.spec.policy.security.macChanges;
			_hostNetworkInfoObj.forgedTransmits = switchobj.spec.policy.security.forgedTransmits;
			_hostNetworkInfoObj.policy = switchobj.spec.policy.nicTeaming.policy;
			_hostNetworkInfoObj.reversepolicy = switchobj.spec.policy.nicTeaming.reversePolicy;
			_hostNetworkInfoObj.notifyswitches = switchobj.spec.policy.nicTeaming.notifySwitches;
			_hostNetworkInfoObj.rollingOrder = switchobj.spec.policy.nicTeaming.rollingOrder;
			_hostNetworkInfoObj.checkSpeed = switchobj.spec.policy.nicTeaming.failureCriteria.checkSpeed;
			_hostNetworkInfoObj.speed = switchobj.spec.policy.nicTeaming.failureCriteria.speed;
			_hostNetworkInfoObj.checkDuplex = switchobj.spec.policy.nicTeaming.failureCriteria.checkDuplex;
			_hostNetworkInfoObj.checkErrorPercent = switchobj.spec.policy.nicTeaming.failureCriteria.checkErrorPercent;
			_hostNetworkInfoObj.checkBeacon = switchobj.spec.policy.nicTeaming.failureCriteria.checkBeacon;
			_hostNetworkInfoObj.tcpSegmentation = switchobj.spec.policy.offloadPolicy.tcpSegmentation;
			_hostNetworkInfoObj.networkShapingEnabled = switchobj.spec.policy.shapingPolicy.enabled;
			hostMachineInfo.hnif.add(_hostNetworkInfoObj);
		}

		hostMachineInfo.numPNic = hs1.getConfig().network.pnic.length; 
		for(PhysicalNic pNic : hs1.getConfig().network.pnic)
		{

			if(hostMachineInfo.pnic == null)
				hostMachineInfo.pnic = new ArrayList<_Pnic>();

			_Pnic p = new _Pnic();
			p.device = pNic.device;
			p.driver = pNic.driver;
			p.key = pNic.key;
			// linkSpeed is null for a NIC without a link, and duplex and speed then stay unset.
			if(pNic.linkSpeed!=null)
			{
				p.linkDuplex = pNic.linkSpeed.duplex;
				p.SpeedMB = pNic.linkSpeed.speedMb;
			}

			p.macAddress = pNic.mac;
			p.pci = pNic.pci;

			for(PhysicalNicLinkInfo nicLinkInfo : pNic.validLinkSpecification)
			{
				if(p.pnicLinkInfo == null)
					p.pnicLinkInfo = new ArrayList<_PhysicalNicLinkInfo>();

				_PhysicalNicLinkInfo pnicLinkInfo = new _PhysicalNicLinkInfo();
				pnicLinkInfo.duplex = nicLinkInfo.duplex;
				pnicLinkInfo.speedMB = nicLinkInfo.speedMb;
				p.pnicLinkInfo.add(pnicLinkInfo);
			}

			hostMachineInfo.pnic.add(p);
		}
		
		hostMachineInfo.numVNic = hs1.getConfig().network.vnic.length;
		for(HostVirtualNic vNic : hs1.getConfig().network.vnic)
		{
			if(hostMachineInfo._hostVNIC == null)
				hostMachineInfo._hostVNIC = new ArrayList<_HostVirtualNic>();

			_HostVirtualNic _hostVNIC = new _HostVirtualNic();
			_hostVNIC.device = vNic.device;
			_hostVNIC.key = vNic.key;
			_hostVNIC.portgroup = vNic.portgroup;

			_hostVNIC.dhcp = vNic.spec.ip.dhcp;
			_hostVNIC.ipAddress = vNic.spec.ip.ipAddress;
			_hostVNIC.subnetMask = vNic.spec.ip.subnetMask;

			if(vNic.spec.ip.ipV6Config !=null)
			{
				_hostVNIC.autoConfigurationEnabled = vNic.spec.ip.ipV6Config.autoConfigurationEnabled;
				_hostVNIC.dhcpV6Enabled = vNic.spec.ip.ipV6Config.dhcpV6Enabled;
			}

			_hostVNIC.macaddress = vNic.spec.mac;
			_hostVNIC.pourtGroup = vNic.spec.portgroup;

			// IPv6 addresses are copied only when DHCPv6 is enabled on the vNIC; without it
			// ip6Address stays null.
			if(_hostVNIC.dhcpV6Enabled)
			{
				for(HostIpConfigIpV6Address HostIpConfigIpV6obj : vNic.spec.ip.ipV6Config.ipV6Address)
				{
					if(_hostVNIC.ip6Address == null)
						_hostVNIC.ip6Address = new ArrayList<_HostIpConfigIpV6Address>();

					_HostIpConfigIpV6Address _HostIpConfigIpV6obj = new _HostIpConfigIpV6Address();
					_HostIpConfigIpV6obj.datstate = HostIpConfigIpV6obj.dadState;
					_HostIpConfigIpV6obj.ipAddress = HostIpConfigIpV6obj.ipAddress;
					_HostIpConfigIpV6obj.operation = HostIpConfigIpV6obj.operation;
					_HostIpConfigIpV6obj.origin = HostIpConfigIpV6obj.origin;
					_HostIpConfigIpV6obj.prefixLength = HostIpConfigIpV6obj.prefixLength;
					_hostVNIC.ip6Address.add(_HostIpConfigIpV6obj);
				}
			}
			hostMachineInfo._hostVNIC.add(_hostVNIC);
		}

		if(hostMachineInfo._DnsConfigobj == null)
			hostMachineInfo._DnsConfigobj = new _DnsConfig();

		hostMachineInfo._DnsConfigobj.address = hs1.getConfig().network.dnsConfig.address;
		hostMachineInfo._DnsConfigobj.dhcp = hs1.getConfig().network.dnsConfig.dhcp;
		hostMachineInfo._DnsConfigobj.domainName= hs1.getConfig().network.dnsConfig.domainName;
		hostMachineInfo._DnsConfigobj.hostName = hs1.getConfig().network.dnsConfig.hostName;

		hostMachineInfo._DnsConfigobj.virtualNicDevice = hs1.getConfig().network.dnsConfig.virtualNicDevice;
		hostMachineInfo._defaultGateWay = hs1.getConfig().network.ipRouteConfig.defaultGateway;

		hostMachineInfo.routeInfo = new _RouteTableInfo();
		for(HostIpRouteEntry ipRoute : hs1.getConfig().network.routeTableInfo.ipRoute) 
		{
			if(hostMachineInfo.routeInfo.ipv4route == null)
				hostMachineInfo.routeInfo.ipv4route = new ArrayList<_Ipv4Route>();

			_Ipv4Route ipv4Route = new _Ipv4Route();
			ipv4Route.deviceName = ipRoute.deviceName;
			ipv4Route.gateway = ipRoute.gateway;
			ipv4Route.network = ipRoute.network;
			ipv4Route.prefixLength = ipRoute.prefixLength;

			hostMachineInfo.routeInfo.ipv4route.add(ipv4Route);
		}

		// The IPv6 route array is checked for null before the loop; the IPv4 route array is
		// iterated directly.
		if(hs1.getConfig().network.routeTableInfo.ipv6Route != null)
		{
			for(HostIpRouteEntry ipv6Route : hs1.getConfig().network.routeTableInfo.ipv6Route) 
				{
				if(hostMachineInfo.routeInfo.ipv6route == null)
					hostMachineInfo.routeInfo.ipv6route = new ArrayList<_Ipv6Route>();

				_Ipv6Route Ipv6Route = new _Ipv6Route();
				Ipv6Route.deviceName = ipv6Route.deviceName;
				Ipv6Route.gateway = ipv6Route.gateway;
				Ipv6Route.network = ipv6Route.network;
				Ipv6Route.prefixLength = ipv6Route.prefixLength;

				hostMachineInfo.routeInfo.ipv6route.add(Ipv6Route);
			}
		}

		return hostMachineInfo;
	}
	
	/**
	 * Streams the body of a GET on prepareGetFile into fileName, deleting any existing file first
	 * so no old bytes remain. The stream, the file and the connection are closed in finally, also
	 * when the copy fails; an HTTP error status surfaces as IOException from getInputStream.
	 */
	static void downloadGuestFile(String prepareGetFile, String guestFilePath, String fileName) throws IOException
	{
		// download the content from the given URL into the local file fileName
		URL url = new URL(prepareGetFile);

		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Type", "application/octet-stream");
			httpConn.setRequestMethod("GET");

		InputStream in =  httpConn.getInputStream();
		OutputStream out = null;
		try {
		File f = new File(fileName);
		if(f.exists()){
			System.out.println("Going to delete previously created file");
			f.delete();
		}
		if(!f.exists())
		{
			f = new File(fileName);
			System.out.println("Inside file does not exist");
			f.createNewFile();
		}
		out = new FileOutputStream(f);

	    byte buf[] = new byte[1024 * 100];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	      out.write(buf, 0, len);
	    }

		} finally {
			in.close();
			if (out != null)
				out.close();
			httpConn.disconnect();
		}
		
	}
	
	/**
	 * PUTs the local file at path to syncurl with an exact Content-Length and a 100 KiB copy
	 * buffer. The response code is only printed, so true means the body was written; any exception
	 * is logged and gives false.
	 */
	static boolean uploadData(String syncurl, String path, ServerConnection sc, Logger logger) throws IOException
	{
		try {
			File f = new File(path);
			URL url;
			HttpURLConnection httpConn = null;
					
			url = new URL(syncurl);
			httpConn = (HttpURLConnection)url.openConnection();
					
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Type", "application/octet-stream");
			httpConn.setRequestMethod("PUT");
	
			httpConn.setRequestProperty("Content-Length", Long.toString(f.length()));
			
			OutputStream out = httpConn.getOutputStream();
			InputStream in = new FileInputStream(path);
					
			byte buf[] = new byte[1024 * 100];
			int len;
			while ((len = in.read(buf)) > 0) {
	
			    out.write(buf, 0, len);
			}
	
			in.close();
			out.close();
			System.out.println(httpConn.getResponseCode() + " " + httpConn.getResponseMessage());
			httpConn.disconnect();
			return true;
		} 
		catch (Exception e) 
		{
			logger.debug("uploadFileToDatastore (2) : Exception - {}",e);
			return false;
		}
	}
	
	/**
	 * Elapsed milliseconds as a decimal string: start 1000 ms and end 4500 ms give 3500. Wrapping
	 * the difference in a Date and reading it back leaves the number unchanged.
	 */
	static String CalculateTimeDiff(Date startTime, Date endTime)
	{
		Date resultTime = new Date(endTime.getTime() - startTime.getTime());
		return String.valueOf(resultTime.getTime());
	}
	
	/**
	 * Probes access to oracleHome by listing at most one entry (index 0, maxResults 1, empty
	 * pattern) with the guest credentials. Any guest fault or remote error gives false and is
	 * logged as an access problem.
	 */
	static boolean checkOracleHomePermission(Logger logger,NamePasswordAuthentication useridpwd,GuestFileManager GuestFileManagerObject,String oracleHome)
	{
		try
		{
			int index=0;
			int maxResults=1;
			String filePattern="";
			GuestFileManagerObject.listFilesInGuest(useridpwd, oracleHome, index, maxResults, filePattern);
			return true;
		}
		catch(GuestOperationsFault e) //handling the cases that user provides invalid credentials
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (InvalidState e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (TaskInProgress e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (FileFault e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (RuntimeFault e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (RemoteException e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		}
		
	}

	/**
	 * Downloads the guest's /etc/oratab into oratab under the working directory and collects the
	 * distinct home paths it lists. GetGuestNamePassWordAuth requires VMware Tools to be running.
	 * On a download or read error errorMessage is set and the homes read so far, often none, are
	 * returned.
	 */
	static List<String> getOracleHomePath(VirtualMachine vmSelected, String guestosusrename,String guestospassword,Logger logger) 
	{
		String oracleHome=null;
		String oratabfilepath="/etc/oratab";
		List<String> listOfOracleHome = new ArrayList<String>();
		try 
		{
			NamePasswordAuthentication useridpwd = GetGuestNamePassWordAuth(vmSelected, guestosusrename, guestospassword);
			String filePath = new StringBuilder(System.getProperty("user.dir")).toString().concat("\\oratab");
			if(!initiateGuestFileDownload(vmSelected,oratabfilepath,filePath,useridpwd,logger))
			{
				logger.debug("<SphereUtils><getOracleHomePath> ORACLE:::File Transfer Initiate failed.ORATAB");
				errorMessage="Oracle File Transfer initiate failed for ORATAB. Check for "+oratabfilepath;
				return listOfOracleHome;
			}
			BufferedReader brTest = new BufferedReader(new FileReader(filePath));
			  String text = null;
			  StringBuilder stringBuilder= new StringBuilder();
			  String filterstring= "";
			  while ((text = brTest.readLine()) != null) 
			    {
				  if(!text.isEmpty())
				  {
					  stringBuilder.append(text);
					  filterstring=stringBuilder.toString();
					  // Lines starting with # and lines with only one colon are skipped. A line
					  // with no colon is skipped too, because both indexOf and lastIndexOf return
					  // -1 and so are equal.
					  if(filterstring.charAt(0)=='#' || filterstring.indexOf(':') == filterstring.lastIndexOf(':'))//commented or malformed line must be skipped
					  {
						  filterstring="";
						  stringBuilder= new StringBuilder();
						  continue;
					  }
					  // The home is the text between the first and the last colon:
					  // orcl:/u01/app/db:N gives /u01/app/db, and a:b:c:d gives b:c.
					  oracleHome=filterstring.substring(filterstring.indexOf(':')+1,filterstring.lastIndexOf(':'));
					  if(!listOfOracleHome.contains(oracleHome))
						  listOfOracleHome.add(oracleHome);
					  oracleHome="";
					  filterstring="";
					  stringBuilder= new StringBuilder();
				  }
			    }
			brTest.close();
		}
		catch (GuestManagerException e) 
		{
			logger.debug("<SphereUtils><getOracleHomePath> Oracle:::Problem in getting oracle home path::"+e.toString());
			errorMessage="Oracle :: Problem in getting oracle home path::";
		} 
		catch (InterruptedException e) 
		{
			logger.debug("<SphereUtils><getOracleHomePath> Oracle:::Problem in getting oracle home path::"+e.toString());
			errorMessage="Oracle :: Problem in getting oracle home path::";
		} 
		catch (IOException e) 
		{
			logger.debug("<SphereUtils><getOracleHomePath> Oracle:::Problem in getting oracle home path::"+e.toString());
			errorMessage="Oracle :: Problem in getting oracle home path::";
		}
		
		logger.debug("<SphereUtils><getOracleHomePath> Total Oracle Home Path entry ::"+listOfOracleHome.size());
		return listOfOracleHome;
	}
	
	/**
	 * Runs the guest client through RunOracleClientInGuestMachine only when isTextCoded is 0; any
	 * other value returns Guestosxml serialized unchanged. Arguments bind by position: guestOSPath
	 * becomes DatabaseName, truncateType ServiceName, recoveryAreaSpace ShadowCopyFlag, cleanupDay
	 * TruncateFlag, transactionLogHours spaceToBeFreedInGb and appLadtPath Installpath.
	 */
	static String performOracleAppAwareLogTruncationInGuestOs(String vmUserName,String vmPwd,Logger logger,VirtualMachine vmSelected,int isTextCoded,String guestOSPath,String truncateType,int recoveryAreaSpace,int cleanupDay,int transactionLogHours,_guestosxml Guestosxml,String appLadtPath) throws IOException, InterruptedException 
	{
		logger.debug("<SphereUtils><performOracleAppAwareLogTruncationInGuestOs>performing log truncation for Oracle Appaware On VM ::");
		logger.debug("VALUE::processtype"+recoveryAreaSpace+"::optionType::"+cleanupDay+"optionValue::"+transactionLogHours);

		NamePasswordAuthentication useridpwd = null;
		String desc="";
		
		if(isTextCoded==0)
		{
				try 
				{
					useridpwd = new NamePasswordAuthentication();
					useridpwd.username=vmUserName;
					useridpwd.password=vmPwd;
					RunOracleClientInGuestMachine(logger,guestOSPath,truncateType,recoveryAreaSpace,cleanupDay,transactionLogHours,vmSelected,useridpwd,appLadtPath);

					 // The client's boolean result is not used here. A non-empty errorMessage,
					 // which the client clears at its start, is the only failure signal.
					 String Err =SphereUtils.getErrorMessage();
					 if(Err != null && Err.length() >0)
					 {
						 desc ="Error occured while running oracle client in guest machine.";
						 Guestosxml.setException(desc,"",ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL);
						 return XmlUtils.ObjToXML(Guestosxml);
					 }
				}
				catch (GuestManagerException e) 
				{
					e.printStackTrace();
					desc ="Error occured while running oracle client in guest machine.";
					 Guestosxml.setException(desc,"",ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL);
					 return XmlUtils.ObjToXML(Guestosxml);
				}
		}
	return XmlUtils.ObjToXML(Guestosxml);
}

	/**
	 * Example: backupPath D:\bk with level 0 gives D:\bk\ApplicationDetails_full.xml, and level 3
	 * gives D:\bk\ApplicationDetails_incr_3.xml. Negative levels also count as full.
	 */
	static String constructApplicationDetailsXmlFilePath(String backupPath, int backupLevel) 
	{
		String applicationDetailsXmlFilePath = "";
		applicationDetailsXmlFilePath += backupPath;
		applicationDetailsXmlFilePath += "\\ApplicationDetails_";
		if(backupLevel > 0)
		{
			applicationDetailsXmlFilePath += "incr_";
			applicationDetailsXmlFilePath += Integer.toString(backupLevel);
			applicationDetailsXmlFilePath += ".xml";
		}
		else
		{
			applicationDetailsXmlFilePath += "full.xml";
		}
		return applicationDetailsXmlFilePath;
	}



	/*
	 * Function to run the application-aware (VSS) processing in the guest OS
	 * Params :
	 *   String UserName,
	 *   String Password,
	 *	 boolean AppAware,
	 *	 Logger logger,VirtualMachine vm,
	 *	 String SuffixName,
	 *	 int shadowCopyInterval,
	 *	 int ignoreFailure,
	 *	 int replication,
	 *	 int vssExeFlag,
	 *	 _guestosxml guestosxml,
	 *	 String installationPath
	 */
	static String performAppAwareLogTruncationInGuestOs(String UserName, String Password, boolean AppAware, Logger logger,
			VirtualMachine vm, String SuffixName, int shadowCopyInterval, int ignoreFailure, int replication,
			int vssExeFlag, _guestosxml guestosxml, String installationPath) throws IOException, InterruptedException {

		// Flow: check that VMware Tools is running, resolve the install folder, run
		// VSSRequestor.exe and wait for it, then with vssExeFlag 1 download ApplicationDetails.xml
		// and WriterStatus.txt and return the writer status. Outcomes are returned as serialized
		// guestosxml with an error code rather than thrown, except IOException and
		// InterruptedException from downloading or reading the files.
		GuestOperationsManager gom;
		String statusMessage = "Success::AppAware - Process Completed";
		logger.debug("performing Application Aware On VM");

		try {
			NamePasswordAuthentication auth = GetGuestNamePassWordAuth(vm, UserName, Password);

			gom = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();

			GuestProgramSpec spec = new GuestProgramSpec();
			spec.arguments = "";

			GuestProcessManager guestProcMgr = gom.getProcessManager(vm);
			String winDir = "";
			// An empty installationPath falls back to the guest's windir value read by
			// getGuestMachineOSDrive, such as C:\Windows, under which the AppAware folder is
			// expected.
			if (installationPath.isEmpty()) {
				logger.debug("GuestProccesing Installation path is empty, so setting it to default path");
				winDir = getGuestMachineOSDrive(auth, vm);
			} else {
				/* Assign the installation dir already got from guestInfoDetails */
				winDir = installationPath;
			}
			logger.debug("winDir :: " + winDir);
			spec.programPath = winDir + "\\AppAware\\VSSRequestor.exe";
			String remoteFilePath = winDir + "\\AppAware\\WriterStatus.txt";
			String remoteAppDetailsPath = winDir + "\\AppAware\\ApplicationDetails.xml";
			logger.debug("spec.programPath......." + spec.programPath);
			spec.arguments += " " + "/DIR=" + winDir + "\\AppAware\\";
			
			logger.debug("GuestProgramSpecification arguments is " + spec.arguments); 

			// This six-argument overload sets spec.arguments itself from vssExeFlag (1 gives
			// CheckStatus, anything else DontCheck) and polls without a time limit. A false result
			// maps to one of four error codes.
			if (!RunProgramInsideGuest(logger, spec, guestProcMgr, auth, vm, vssExeFlag)) {
				logger.debug("performAppAwareLogTruncationInGuestOs:RunProgramInsideGuest:vss::" + guestosxml.toString());
				// Error code choice: replication 1 selects the _REPLICATION codes and
				// ignoreFailure 1 the IGNORE_FAILURE_ codes, giving four combinations. The same
				// pattern repeats for both downloads and the exception path below.
				if (replication == 1) {
					if (ignoreFailure != 1) {
						guestosxml.setException("Error occured while running VSSRequester.exe in guest machine.", "",
								ErrorCodes.UNABLE_TO_RUN_VSSREQ_REPLICATION);
					} else {
						guestosxml.setException("Error occured while running VSSRequester.exe in guest machine.", "",
								ErrorCodes.IGNORE_FAILURE_UNABLE_TO_RUN_VSSREQ_REPLICATION);
					}
				} else {
					if (ignoreFailure != 1) {
						guestosxml.setException("Error occured while running VSSRequester.exe in guest machine.", "",
								ErrorCodes.UNABLE_TO_RUN_VSSREQ);
					} else {
						guestosxml.setException("Error occured while running VSSRequester.exe in guest machine.", "",
								ErrorCodes.IGNORE_FAILURE_UNABLE_TO_RUN_VSSREQ);
					}
				}

				return XmlUtils.ObjToXML(guestosxml);
			}
			/* Reads status file */
			String currDirectory = new StringBuilder(System.getProperty("user.dir")).toString();
			logger.debug("currDirectory......." + currDirectory);
			// Only with vssExeFlag 1 are the result files fetched; any other value ends with the
			// success message.
			if (vssExeFlag == 1) {
				logger.debug("FILE OPERATION STARTS.......");
				logger.debug("g_statusFilePath.......  " + remoteFilePath);
				String localFile = currDirectory + "\\WriterStatus.txt";
				// ApplicationDetails.xml is saved straight into the backup path under the name
				// from constructApplicationDetailsXmlFilePath. A failure here returns before
				// WriterStatus.txt is fetched.
				if (!(initiateGuestFileDownload(vm, remoteAppDetailsPath,
						constructApplicationDetailsXmlFilePath(SuffixName, shadowCopyInterval), auth, logger))) {
					if (replication == 1) {
						if (ignoreFailure != 1) {
							guestosxml.setException(
									"Failed to download ApplicationDetails conf file from guest machine. Verify whether guest machine running and accessible using given credentials and try again",
									" ", ErrorCodes.FAILED_TO_DOWNLOAD_APPLICATION_DETAILS_CONF_FILE_REPLICATION);
						} else {
							guestosxml.setException(
									"Failed to download ApplicationDetails conf file from guest machine. Verify whether guest machine running and accessible using given credentials and try again",
									" ",
									ErrorCodes.IGNORE_FAILURE_FAILED_TO_DOWNLOAD_APPLICATION_DETAILS_CONF_FILE_REPLICATION);
						}
					} else {
						if (ignoreFailure != 1) {
							guestosxml.setException(
									"Failed to download ApplicationDetails conf file from guest machine. Verify whether guest machine running and accessible using given credentials and try again",
									" ", ErrorCodes.FAILED_TO_DOWNLOAD_APPLICATION_DETAILS_CONF_FILE);
						} else {
							guestosxml.setException(
									"Failed to download ApplicationDetails conf file from guest machine. Verify whether guest machine running and accessible using given credentials and try again",
									" ", ErrorCodes.IGNORE_FAILURE_FAILED_TO_DOWNLOAD_APPLICATION_DETAILS_CONF_FILE);
						}
					}
					return XmlUtils.ObjToXML(guestosxml);
				}

				if (!(initiateGuestFileDownload(vm, remoteFilePath, localFile, auth, logger))) {
					if (replication == 1) {
						if (ignoreFailure != 1) {
							guestosxml.setException(
									"Failed to download WriterStatusFile from guest machine. Verify whether guest machine running and accessible using given credentials and try again",
									" ", ErrorCodes.FAILED_TO_DOWNLOAD_WRITER_STATUS_REPLICATION);
						} else {
							guestosxml.setException(
									"Failed to download WriterStatusFile from guest machine. Verify whether guest machine running and accessible using given credentials and try again",
									" ", ErrorCodes.IGNORE_FAILURE_FAILED_TO_DOWNLOAD_WRITER_STATUS_REPLICATION);
						}
					} else {
						if (ignoreFailure != 1) {
							guestosxml.setException(
									"Failed to download WriterStatusFile from guest machine. Verify whether guest machine running and accessible using given credentials and try again",
									" ", ErrorCodes.FAILED_TO_DOWNLOAD_WRITER_STATUS);
						} else {
							guestosxml.setException(
									"Failed to download WriterStatusFile from guest machine. Verify whether guest machine running and accessible using given credentials and try again",
									" ", ErrorCodes.IGNORE_FAILURE_FAILED_TO_DOWNLOAD_WRITER_STATUS);
						}
					}

					return XmlUtils.ObjToXML(guestosxml);
				}
				String status = "";
				String FILENAME = localFile;
				logger.debug("Gonna Start reading from file in local location    " + FILENAME);
				BufferedReader br = new BufferedReader(new FileReader(FILENAME));
				StringBuilder sb = new StringBuilder();
				try {
					String line;
					// Lines are joined without separators, so status is the whole file as one
					// string and must equal STABLE, UNSTABLE or GUESTOS_XP exactly to be returned.
					// Any other content falls through to the success message.
					while ((line = br.readLine()) != null) {
						sb.append(line);
						status = sb.toString();

					}
				} finally {
					br.close();
				}
				if (status.equals("UNSTABLE")) {
					logger.debug("INSIDE UNSTABLE CONDITION");
					guestosxml.writerstatus = status;
					return XmlUtils.ObjToXML(guestosxml);

				} else if (status.equals("STABLE")) {
					logger.debug("INSIDE STABLE CONDITION");
					guestosxml.writerstatus = status;
					return XmlUtils.ObjToXML(guestosxml);

				} else if (status.equals("GUESTOS_XP")) {
					logger.debug("INSIDE OS_XP CONDITION");
					guestosxml.writerstatus = status;
					return XmlUtils.ObjToXML(guestosxml);

				}
			}

		} catch (GuestManagerException e) {
			// GuestManagerException, which includes VMware Tools not running, sets errorCode
			// directly without setException, again chosen by replication and ignoreFailure.
			logger.debug("Mgr AppAware Exp : Exception - {}", e);
			logger.debug("Mgr AppAware Exp : Process failed in VM - " + vm.getName());
			statusMessage = "Failed::AppAware - Unexpected Error, Appaware Process failed" + e.toString();
			if (replication == 1) {
				if (ignoreFailure != 1) {
					guestosxml.errorCode = ErrorCodes.VM_APPAWARE_INSTALLATION_PROCESS_FAIL_REPLICATION;
				} else {
					guestosxml.errorCode = ErrorCodes.IGNORE_FAILURE_VM_APPAWARE_INSTALLATION_PROCESS_FAIL_REPLICATION;
				}
			} else {
				if (ignoreFailure != 1) {
					guestosxml.errorCode = ErrorCodes.VM_APPAWARE_INSTALLATION_PROCESS_FAIL;
				} else {
					guestosxml.errorCode = ErrorCodes.IGNORE_FAILURE_VM_APPAWARE_INSTALLATION_PROCESS_FAIL;
				}
			}

			return XmlUtils.ObjToXML(guestosxml);

		}
		logger.debug("performing Appaware Process : Success");
		guestosxml.writerstatus = statusMessage;
		return XmlUtils.ObjToXML(guestosxml);

	}
	/*
	 * Function to get the drive details of the machine which is a Guest OS
	 * Params : 
	 * UserName,
	 * Password,       
	 * logger,
	 * vm,
	 * SuffixName,
	 * guestosxml,
	 * installationPath
	*/
	static String gettingDriveDetailsOfGuestOS(String UserName, String Password, Logger logger, VirtualMachine vm,
			String SuffixName, _guestosxml guestosxml, String installationPath)
			throws IOException, InterruptedException {

		// Same shape as the VSS flow: resolve the install folder, run the drive details script,
		// download its output file to the working directory, clean that copy and return the
		// content.
		GuestOperationsManager gom;
		String statusMessage = "Success:: Getting drive Details - Process Completed";
		logger.debug("Getting Drive Details On VM");

		try {
			NamePasswordAuthentication auth = GetGuestNamePassWordAuth(vm, UserName, Password);
			gom = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
			GuestProgramSpec spec = new GuestProgramSpec();
			spec.arguments = "";
			GuestProcessManager guestProcMgr = gom.getProcessManager(vm);
			String winDir = "";
			if (installationPath.isEmpty()) {
				logger.debug("GuestProccesing Installation path is empty, so setting it to default path");
				winDir = getGuestMachineOSDrive(auth, vm);
			} else {
				/* Assign the installation dir already got from guestInfoDetails */
				winDir = installationPath;
			}
			logger.debug("winDir :: " + winDir);
			// The script receives the output file path as its only argument. The four-argument
			// RunProgramInsideGuest waits for it at most five minutes and fails on exit code 1.
			spec.programPath = winDir + "\\DriveDetails\\ScriptToGetDriveDetails.bat";
			String remoteFilePath = winDir + "\\DriveDetails\\VMDriveDetails.txt";
			/* The script writes the drive details to this file */
			spec.arguments += winDir + "\\DriveDetails\\VMDriveDetails.txt";

			logger.debug("GuestProgramSpecification arguments is " + spec.arguments);
			System.out.println("spec.programPath......." + spec.programPath);
			boolean result_check = RunProgramInsideGuest(logger, spec, auth, vm);
			if (!result_check) {

				logger.debug("Inside VMDriveDetailsRequestor.exe ");
				guestosxml.setException("Error occured while running VMDriveDetailsRequestor.exe in guest machine.",
						"", ErrorCodes.VM_DRIVE_DETAILS_EXE_INSTALLATION_PROCESS_FAIL);
				logger.debug("gettingDriveDetailsOfGuestOS:RunProgramInsideGuest:vss::" + guestosxml.toString());
				return XmlUtils.ObjToXML(guestosxml);
			}
			// Always true at this point, because the false case returned above.
			if (result_check) {
				logger.debug("FILE OPERATION STARTS.......");

				logger.debug("g_statusFilePath.......  " + remoteFilePath);
				String currDirectory = new StringBuilder(System.getProperty("user.dir")).toString();
				String localFile = currDirectory + "\\VMDriveDetails.txt";
				logger.debug("currDirectory......." + localFile);

				// Copies the drive details file from the guest machine to the
				// local machine
				if (!(initiateGuestFileDownload(vm, remoteFilePath, localFile, auth, logger))) {
					logger.debug("Checking path location for drive details");
					guestosxml.setException("Failed to download DRIVE_DETAILS_FILE_LOCATION from guest machine.", " ",
							ErrorCodes.VM_DRIVE_DETAILS_EXE_INSTALLATION_PROCESS_FAIL);
					return XmlUtils.ObjToXML(guestosxml);
				}
				String FILENAME = localFile;
				logger.debug("Gonna Start reading from file in local location    " + FILENAME);
				BufferedReader br = new BufferedReader(new FileReader(FILENAME));
				StringBuilder sb = new StringBuilder();
				String status = "";
				try {
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
						status = sb.toString();
					}
				} finally {
					br.close();
				}
				String buffer = sb.toString();
				// If the buffer holds no '<', it is kept whole; otherwise everything before the
				// first '<' is dropped. NUL characters are removed, and the local file is
				// overwritten with the result.
				String stringMessage = buffer.substring(Math.max(buffer.indexOf("<"), 0));
				String message = stringMessage.replace("\0", "");
				FileUtils.writeStringAsFile(message, FILENAME);

				// When the file had content, the joined raw text in status, taken before the
				// prefix and NUL cleanup, is serialized instead of guestosxml. An empty file falls
				// through to the success message in guestosxml.
				if (!status.isEmpty()) {
					logger.debug("status is not empty");
					guestosxml.writerstatus = status;
					return XmlUtils.ObjToXML(status);
				}
			}
		} catch (GuestManagerException e) {
			logger.debug("Mgr getting driveDetails Exp : Exception - {}", e);
			logger.debug("Mgr getting driveDetails Exp : Process failed in VM - " + vm.getName());
			statusMessage = "Failed::getting driveDetails - Unexpected Error, getting driveDetails Process failed"
					+ e.toString();
			guestosxml.setException("Unknown Error::" + e.toString(), "",
					ErrorCodes.VM_DRIVE_DETAILS_EXE_INSTALLATION_PROCESS_FAIL);
			return XmlUtils.ObjToXML(guestosxml);

		}
		logger.debug("getting driveDetails Process : Success");
		guestosxml.writerstatus = statusMessage;
		return XmlUtils.ObjToXML(guestosxml);

	}

	/*
	 * Function to run ORACLE Tool in the Guest Machine Params :
	 * Logger, String DatabaseName, String ServiceName, int ShadowCopyFlag, int
	 * TruncateFlag, int spaceToBeFreedInGb, VirtualMachine vm,
	 * NamePasswordAuthentication auth Installpath
	 */
	
	static Boolean RunOracleClientInGuestMachine(Logger logger, String DatabaseName, String ServiceName,
			int ShadowCopyFlag, int TruncateFlag, int spaceToBeFreedInGb, VirtualMachine vm,
			NamePasswordAuthentication auth, String Installpath) throws GuestManagerException {

		// Runs the client in the guest and, unless ShadowCopyFlag is 1, downloads
		// OracleConsistentStatus.xml to read the consistency result. false means the run or the
		// download failed or no database exists; true can still come with a non-empty errorMessage
		// naming inconsistent SIDs.
		boolean Oracle_Check = false;
		// Cleared first because callers read a non-empty errorMessage as failure; the no-database
		// paths below leave it empty.
		errorMessage = "";
		logger.debug("<Backup><RunOracleClientInGuestMachine> Going to run Oracle Client in Guest machine");
		GuestProgramSpec spec = new GuestProgramSpec();

		String guestFullName = vm.getGuest().guestFullName;
		GuestOperationsManager gom = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();

		GuestProcessManager guestProcMgr = gom.getProcessManager(vm);
		GuestFileManager fileManager = gom.getFileManager(vm);

		String winDir = "";

		String OracleStatusFilePath;

		// The OS family comes from guestFullName: a name containing windows runs the .exe under
		// windir, and anything else is handled as Linux under the user's home.
		if (guestFullName.toLowerCase().contains("windows")) {

			if (Installpath.isEmpty()) {
				logger.debug("GuestProccesing Installation path is empty, so setting it to default path");
				winDir = getGuestMachineOSDrive(auth, vm);
			} else {
				/* Assign the installation dir already got from guestInfoDetails */
				winDir = Installpath;
			}
			logger.debug("winDir :: " + winDir);
			spec.programPath = winDir + "\\AppAwareOracle\\MimevexOracleClient.exe";
			// With ShadowCopyFlag 1 and TruncateFlag 2 the size argument becomes the byte count
			// from ConversionUtils.ConvertGbToBytes; other combinations pass the number unchanged.
			if (ShadowCopyFlag == 1 && TruncateFlag == 2) // the space to free
															// is passed in
															// bytes
			{
				BigInteger spaceTobefreedinBytes = ConversionUtils.ConvertGbToBytes(spaceToBeFreedInGb);
				spec.arguments = ShadowCopyFlag + " " + DatabaseName + " " + ServiceName + " " + TruncateFlag + " "
						+ spaceTobefreedinBytes.toString();
			} else {
				spec.arguments = ShadowCopyFlag + " " + DatabaseName + " " + ServiceName + " " + TruncateFlag + " "
						+ spaceToBeFreedInGb;
			}
			// Argument order: ShadowCopyFlag, DatabaseName, ServiceName, TruncateFlag and size,
			// space separated, then /DIR= with the AppAwareOracle folder.
			spec.arguments += " " + "/DIR=" + winDir + "\\AppAwareOracle\\";
			logger.debug("<Backup><RunOracleClientInGuestMachine> ARGUEMENTS::" + spec.arguments);
			OracleStatusFilePath = winDir + "\\AppAwareOracle\\OracleConsistentStatus.xml";

			boolean result_check = RunProgramInsideGuest(logger, spec, auth, vm);
			if (!result_check)
				return false;
			else
				logger.debug("<Backup><RunOracleClientInGuestMachine> Finished RunProgramInsideGuest.....");
		} else {
			String username = auth.getUsername();
			if (Installpath.isEmpty()) {
				logger.debug("GuestProccesing Installation path is empty, so setting it to default path");
				// Default Linux folder: /home/<user> for a named user and /home for root.
				if (!username.equals("root")) {
					winDir = "/home/" + username;
				} else {
					winDir = "/home";
				}

			} else {
				/* Assign the installation dir already got from guestInfoDetails */
				winDir = Installpath;
			}

			spec.programPath = winDir + "/AppAwareOracle/MimevexOracleLinuxClient";
			logger.debug("<Backup><RunOracleClientInGuestMachine> ProgramPath :: " + spec.programPath);
			oracleExist = false;
			// RunProgramInsideGuestLinux builds its own arguments from DatabaseName, ServiceName
			// and the flags, and reads oratab with the user name and password passed as its eighth
			// and ninth arguments.
			Oracle_Check = RunProgramInsideGuestLinux(logger, spec, guestProcMgr, fileManager, auth, vm,
					auth.username, auth.password, DatabaseName, ServiceName, ShadowCopyFlag, TruncateFlag,
					spaceToBeFreedInGb);

			if (!Oracle_Check) {
				// When oratab listed no home, oracleExist is false and errorMessage is cleared, so
				// the caller sees no database rather than an error.
				if (!oracleExist) {
					errorMessage = "";
				}
				return false;
			}

			OracleStatusFilePath = winDir + "/AppAwareOracle/OracleConsistentStatus.xml";
			logger.debug("<Backup><RunOracleClientInGuestMachine> StatusFilePath:: " + OracleStatusFilePath);
		}

		// With ShadowCopyFlag 1 no status file is read, and a completed run counts as success.
		if (ShadowCopyFlag == 1) {

			return true;
		}

		/* Construct Status_File name */
		String currDirectory = new StringBuilder(System.getProperty("user.dir")).toString();
		String localFile = currDirectory + "\\OracleConsistentStatus.xml";

		try {
			if (!(initiateGuestFileDownload(vm, OracleStatusFilePath, localFile, auth, logger))) {
				logger.debug("<Backup><RunOracleClientInGuestMachine> Oracle:::Status File Download failed .");
				errorMessage = "Unable to perform application-aware processing : " + "Oracle Status File Download failed.";
				return false;
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return false;
		}

		String OracleConsistentStatusFile = localFile;

		System.out.println("Gonna Start reading from file in local location    " + OracleConsistentStatusFile);
		boolean databaseConsistent = false;
		File fXmlFile = new File(OracleConsistentStatusFile);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			// the status file comes from the guest machine, so no DTDs or external entities
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbFactory.setExpandEntityReferences(false);

			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			doc.getDocumentElement().normalize();
			// Each DatabaseConsistent element's Status decides: -1 means no database and returns
			// false with errorMessage empty, 1 marks the database consistent, and 0 examines the
			// child elements.
			NodeList nList = doc.getElementsByTagName("DatabaseConsistent");
			for (int index1 = 0; index1 < nList.getLength(); index1++) {
				Node n = nList.item(index1);
				Element el = (Element) n;
				int consistentFlag = Integer.parseInt(el.getAttribute("Status"));
				if (consistentFlag == -1) {
					logger.debug("<Backup><RunOracleClientInGuestMachine> NO ORACLE AVAILABLE");
					errorMessage = "";
					return false;
				} else if (consistentFlag == 1) {
					databaseConsistent = true;
					logger.debug("<Backup><RunOracleClientInGuestMachine> ORACLE::ConsistentStatus :: STABLE");
				} else if (consistentFlag == 0) {
					errorMessage = "";
					NodeList childList = n.getChildNodes();
					int child_error_status;
					for (int index2 = 0; index2 < childList.getLength(); index2++) {
						if (childList.item(index2).getNodeType() == Node.ELEMENT_NODE) {
							Element childElement = (Element) childList.item(index2);
							child_error_status = Integer.parseInt(childElement.getAttribute("Status"));
							logger.debug("<Backup><RunOracleClientInGuestMachine> ERROR :: Status -> " + child_error_status);
							// Child Status 1 is fine and 5, already in backup mode, is only
							// logged. Any other value appends the SID and its error: Name orcl
							// with Error x gives Unable to perform application-aware processing
							// for [SID:ORCL] - x.
							switch (child_error_status) {
							case 1:
								break;
							case 5:
								logger.debug(
										"<Backup> ORACLE::ConsistentStatus :: Oracle DB is already in backup mode ::"
												+ childElement.getAttribute("Error"));
								break;
							default:
								logger.debug("<Backup><> ORACLE::ConsistentStatus :: UNSTABLE for ORACLE SID ::"
										+ childElement.getAttribute("Name"));
								if (errorMessage.length() == 0)
									errorMessage = "Unable to perform application-aware processing ";
								errorMessage += "for [SID:" + childElement.getAttribute("Name").toUpperCase() + "] - "
										+ childElement.getAttribute("Error") + ".";
								break;
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException exception) {
			logger.debug("<Backup><RunOracleClientInGuestMachine> Oracle:::Status XML Parsing failed."
					+ exception.toString());
		} catch (SAXException exception) {
			logger.debug("<Backup><RunOracleClientInGuestMachine> Oracle:::Status XML Parsing failed."
					+ exception.toString());
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		// Parse errors are only logged and the method still returns true; for Status 0 the failure
		// is carried in errorMessage, not in the return value.
		return true;

	}






    /**
     * Starts the client in a non-Windows guest with an environment built from every database home
     * the user can list, then polls until the process exits. orastartup and lang go to
     * getOracleHomePath as user name and password; RunOracleClientInGuestMachine passes its
     * database and service names as logLevel and logDirectory and its flags as backuptype and
     * agentSport.
     */
    static boolean RunProgramInsideGuestLinux(Logger bootLogger, GuestProgramSpec spec, GuestProcessManager gpm, GuestFileManager gfm, NamePasswordAuthentication guestUserAuth, VirtualMachine vm, String orastartup, String lang, String logLevel, String logDirectory, int backuptype, int agentSport, int logSize)  {
        // Windows guests return true without running anything.
        if(vm.getGuest().guestFullName.toLowerCase().contains("windows"))
            return true;

        // Flags 1 and 2 turn logSize from gigabytes into bytes, as in the Windows path.
        if(backuptype == 1 && agentSport == 2) {
            BigInteger validLogSize = ConversionUtils.ConvertGbToBytes(logSize);
            spec.arguments = backuptype+" "+logLevel+" "+logDirectory+" "+agentSport+" "+validLogSize.toString();
        }
        else
            spec.arguments = backuptype+" "+logLevel+" "+logDirectory+" "+agentSport+" "+logSize;

        bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> ARGUMENTS:::"+spec.arguments);

        bootLogger.debug("**********************************************************************");
        long[] pids;
        List<String> listOraEnv = new ArrayList<String>();;
        List<Integer> pidList = new ArrayList<Integer>();
        List<String> oracleHome = getOracleHomePath(vm,orastartup,lang,bootLogger);

        // No home in oratab means no database: oracleExist is false and errorMessage is left as it
        // is.
        if (oracleHome.size() == 0) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> There is no Oracle entry in the ORATAB. Oracle does not exist.");
            oracleExist = false;
            return false;
        }
        oracleExist = true;

        for (int k=0; k< oracleHome.size(); k++ ) {
            // Each home the guest user can list adds four entries, so two accessible homes give
            // two ORACLE_HOME entries, two PATH entries and so on.
            if (checkOracleHomePermission(bootLogger,guestUserAuth,gfm, oracleHome.get(k))) {
                listOraEnv.add("LD_LIBRARY_PATH="+oracleHome.get(k)+"/lib");
                listOraEnv.add("ORACLE_HOME="+oracleHome.get(k));
                listOraEnv.add("PATH="+oracleHome.get(k)+"/bin");
                listOraEnv.add("TNS_ADMIN="+oracleHome.get(k)+"/network/admin");
            }
        }


        // Homes exist but none is listable, which is reported as a credential failure.
        if (listOraEnv.size() <= 0) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Oracle Home is not accessible. Invalid Username/Password.");
            errorMessage = "Unable to perform application-aware processing : Invalid Username/Password";
            return false;
        }

        String[] arrOraEnv = new String[listOraEnv.size()];
        listOraEnv.toArray(arrOraEnv);

        spec.envVariables = arrOraEnv;
        bootLogger.debug("**********************************************************************");

        try {
            boolean isCompleted = true;
            long pid;
            pid = gpm.startProgramInGuest(guestUserAuth, spec);

            pids = new long[1];
            pids[0] = pid;

            // isCompleted means "keep polling", so the loop ends once the guest reports an exit
            // code for our pid or no longer lists it. There is no delay or time limit between listings. Any exit
            // code other than 0 or 1 also ends the loop, and the method returns true.
            do {
                GuestProcessInfo[] pInfo = gpm.listProcessesInGuest(guestUserAuth, null);
                boolean pidListed = false;
                for (GuestProcessInfo info : pInfo) {
                    if(info.pid == pid) {
                        pidListed = true;
                        if (info.exitCode != null) {
                            isCompleted = false;
                            if(info.exitCode == 0) {
                                bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Oracle:::MimevexOracleClient Tool Installation finished successfully.");
                            }
                            // Exit code 1 sets errorMessage, but the method still returns true, so
                            // callers see that failure only through getErrorMessage.
                            if(info.exitCode == 1) {
                                bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Oracle:::MimevexOracleClient tool installation fail.");
                                errorMessage = "Unable to perform application-aware processing : MimevexOracleClient tool installation failed.";
                            }
                        }
                    }
                }
                if (!pidListed)
                    isCompleted = false;
            } while (isCompleted);
        } catch (GuestOperationsFault e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (InvalidState e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (TaskInProgress e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (FileFault e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (RuntimeFault e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        } catch (RemoteException e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuestLinux> Running Oracle executable inside linux VM  Failed:"+e.toString());
            errorMessage = "Unable to perform application-aware processing : Running Oracle executable inside linux VM  Failed";
            return false;
        }
        System.out.println("Oracle:::Guest Process Finished.");
        return true;
    }

    /**
     * Starts spec in the guest and polls the process list every ten seconds until the process
     * reports exit code 0 or 1, disappears, or five minutes pass. Returns false when the start
     * fails, the exit code is 1, the process had to be terminated, or a fault occurs, setting
     * errorMessage in most of those cases.
     */
    static boolean RunProgramInsideGuest(Logger bootLogger,GuestProgramSpec spec,
            NamePasswordAuthentication guestUserAuth,VirtualMachine vm)  throws GuestManagerException {

        long[] pids = null;
        GuestProcessManager gpm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getProcessManager(vm);
        boolean isCompleted = false;
        boolean programFailed = false;
        try{
            bootLogger.debug("<SphereUtils><RunProgramInsideGuest> Guest ProgramPath::: " + spec.programPath);
            bootLogger.debug("Start prog in guest !!");
            long pid = gpm.startProgramInGuest(guestUserAuth, spec);
            bootLogger.debug("pid: "+pid);
            pids = new long[1];
            pids[0] = pid;
            // A pid of 0 is treated as a failed start.
            if(pid == 0) {
                bootLogger.debug("<SphereUtils><RunProgramInsideGuest>  " +
                        "AppAware : Process failed in VM - "+vm.getName()+", Program - "+spec.programPath);
                errorMessage = "Unable to perform application-aware processing in VM - "+vm.getName()+", Program - "+spec.programPath;
                return false;
            }
            Date starttime = new Date();
            long starttime1 = System.nanoTime();
            System.out.println("Going to Install Appaware exe: "+starttime.toString());
            double duration = 0;
            // Poll every 10 seconds until the process exits or 5 minutes have passed
            while (true){
                GuestProcessInfo[] pInfo = gpm.listProcessesInGuest(guestUserAuth, null);
                // isCompleted is reset for every listed process and set only for this pid before
                // break, so when the pid is absent the last reset leaves it false and polling
                // ends.
                for (GuestProcessInfo info : pInfo) {
                    isCompleted = false;
                    if(info.pid == pid) {
                        isCompleted = true;
                        // An exit code other than 0 or 1 leaves isCompleted true, so polling
                        // continues to the five-minute limit; if the guest still lists the pid
                        // then, it is terminated and the result is false.
                        if (info.exitCode != null) {
                            if(info.exitCode == 0) {
                                bootLogger.debug("Appawrae Tool Installation finished successfully.");
                                isCompleted = false;
                            }   
                            if(info.exitCode == 1) {
                                bootLogger.debug("Appaware tool installation fail.");
                                errorMessage = "Unable to perform application-aware processing : Appaware tool installation fail.";
                                isCompleted = false;
                                programFailed = true;
                            }   
                        }
                        break;
                    }
                }
                long now2 = System.nanoTime();
                System.out.println("Start time::"+starttime1);
                System.out.println("endtime::"+now2);
                double timetaken = now2 - starttime1;
                System.out.println("timetaken::"+timetaken);
                // duration is in minutes, nanoseconds divided by 1e9 and then by 60: 312e9 ns
                // gives 5.2. The sleep comes after the check, so a finished process still costs
                // one more ten-second wait.
                duration = (double) (timetaken/1000000000)/60;
                System.out.println("process_exist::"+isCompleted+":::::"+"duration::::"+duration);

                Thread.sleep(10000);
                if(!isCompleted || duration >= 5)
                    break;
            }
            GuestProcessInfo[] pInfo1 = null;
            // The process is terminated only when the time limit was reached and the guest still
            // lists the pid. Exit code 1 records errorMessage; it or a terminated run makes the method return false.
            pInfo1 = gpm.listProcessesInGuest(guestUserAuth, pids);
            if(pInfo1 != null){
                for(GuestProcessInfo info : pInfo1) {
                    if(duration >= 5){
                        bootLogger.debug("processe pid::: " + info.pid);
                        bootLogger.debug("Going to terminate process:::"+pid);
                        gpm.terminateProcessInGuest(guestUserAuth, pid);
                        programFailed = true;
                    }
                }
            }
            bootLogger.debug("Finished insatllation of Appaware Tool exe: "+starttime.toString());
        } catch (InterruptedException e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuest> Error occurs while installation of appaware process::"+e);
            bootLogger.debug("Mgr AppAware InterruptedException : {} - ", e);
            errorMessage = "Unable to perform application-aware processing : Error occurs while installation of appaware process.";
            return false;
        } catch (FileNotFound e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuest>  " +
                    "AppAware Exp : FileNotFound - "+spec.programPath);
            bootLogger.debug("Mgr AppAware FileNotFound : {} - ", e);
            errorMessage = "Unable to perform application-aware processing : Error occurs while installation of appaware process.";
            return false;
        } catch (RemoteException e) {
            bootLogger.debug("<SphereUtils><RunProgramInsideGuest>  " +
                    "AppAware Exp :" + e.toString());
            errorMessage = "Unable to perform application-aware processing : Error occurs while installation of appaware process.";
            return false;
        }
        return !programFailed;
    }

    /**
     * Takes the process manager and replaces spec.arguments with CheckStatus when writerstatusfile
     * is 1, otherwise DontCheck, then polls with no delay and no time limit. Exit code 1 ends the
     * loop like 0 and still returns true; only a pid of 0 or a remote fault gives false.
     */
    static boolean RunProgramInsideGuest(Logger bootLogger,GuestProgramSpec spec, GuestProcessManager gpm ,
            NamePasswordAuthentication guestUserAuth,VirtualMachine vm, int writerstatusfile)  throws GuestManagerException {

        long []pids;
        boolean isCompleted = false;
        bootLogger.debug("Guest ProgramPath::: " + spec.programPath);
        try {
            if(writerstatusfile == 1)
                spec.arguments = "CheckStatus";
            else
                spec.arguments = "DontCheck";

            bootLogger.debug("spec   "+spec.arguments);
            long pid = gpm.startProgramInGuest(guestUserAuth, spec);
            bootLogger.debug("pid: "+pid);
            pids = new long[1];
            pids[0] = pid;
            if(pid == 0){
                bootLogger.debug("Mgr AppAware : Process failed in VM - "+vm.getName()+", Program - "+spec.programPath);
                return false;
            }
            Date starttime = new Date();
            bootLogger.debug("Going to create Write Status File: "+starttime.toString());
            do {
                GuestProcessInfo[] pInfo = gpm.listProcessesInGuest(guestUserAuth, null);
                for (GuestProcessInfo info : pInfo) {
                    isCompleted = false;
                    if(info.pid == pid) {
                        isCompleted = true;
                        // An exit code other than 0 or 1 keeps isCompleted true, so the loop goes
                        // on until the guest stops listing the process.
                        if (info.exitCode != null) {
                            if(info.exitCode == 0) {
                                bootLogger.debug("Writer status file created successfully.");
                                isCompleted = false;
                            }
                            if(info.exitCode == 1) {
                                bootLogger.debug("Writer Status file creation fail.");
                                isCompleted = false;
                            }
                        }
                        break;
                    }
                }
            } while ( isCompleted );

            bootLogger.debug("Finished Creating Status writer Status File: "+starttime.toString());
        } catch (FileNotFound e) {
            bootLogger.debug("Mgr AppAware Exp : FileNotFound - "+spec.programPath);
            bootLogger.debug("Mgr AppAware Exp : FileNotFound - {} : ", e);
            return false;
        } catch (RemoteException e) {
            bootLogger.debug("Mgr AppAware Exp {} : ", e);
            return false;
        }
        return true;
    }

    /**
     * Asks the guest file manager for a transfer URL for filePath and downloads it to bkpPath on
     * this machine. Returns false when vm is null or an IOException occurs; guest faults are
     * RemoteExceptions and therefore IOExceptions here.
     */
    static boolean initiateGuestFileDownload(VirtualMachine vm,String filePath,
            String bkpPath,NamePasswordAuthentication npauth, Logger bootLogger) throws GuestManagerException, InterruptedException {

        bootLogger.debug("initiateGuestFileDownload:::: " +filePath);

        if(vm == null) {
            bootLogger.debug("<SphereUtils><initiateGuestFileDownload> ::VM Not Found::");
            return false;
        }
        GuestFileManager gfm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getFileManager(vm);
        try {
            String url = gfm.initiateFileTransferFromGuest(npauth, filePath).getUrl();
            String host = vm.getServerConnection().getUrl().getHost().toString();
            Integer port = vm.getServerConnection().getUrl().getPort();
            // The returned URL uses "*" as host placeholder; substitute the connected server's host and port
            if(port.equals(443) || !url.contains("*:443"))
                url = url.replace("*", host);
            else
                url = url.replace("*:443", host+":"+port);
            downloadGuestFile(url,filePath,bkpPath);
            return true;
        } catch (IOException e) {
            bootLogger.debug("<SphereUtils><initiateGuestFileDownload> " +
                    "Failed to download the files regarding Appaware : Exception : "+e.toString());
            bootLogger.debug("IOException Failed to download Appaware files {} - ", e);
            return false;
        }
    }

    /**
     * Uploads localPath to guestPath through a guest transfer URL, overwriting an existing file.
     * Non-Windows guests get POSIX permissions 511, which is octal 0777, and Windows guests
     * default attributes. The host substitution matches initiateGuestFileDownload but uses
     * replaceAll with an escaped * pattern.
     */
    static boolean UploadFileToGuestMachine(String guestPath, String localPath, VirtualMachine vm,
            Logger bootLogger,NamePasswordAuthentication npauth, ServerConnection sc) throws GuestManagerException {
        bootLogger.debug("UploadFileToGuestMachine GUEST:: " +guestPath+ " :: LOCAL :: " + localPath);
        GuestFileManager gfm;
        try {
            gfm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getFileManager(vm);
            String url="";
            if(!vm.getGuest().guestFullName.toLowerCase().contains("windows")){
                GuestPosixFileAttributes atrib = new GuestPosixFileAttributes();
                atrib.permissions = 511L;
                url = gfm.initiateFileTransferToGuest(npauth, guestPath,atrib,new File(localPath).length(),true);
            }
            else{
                GuestWindowsFileAttributes atrib = new GuestWindowsFileAttributes();
                url = gfm.initiateFileTransferToGuest(npauth, guestPath,atrib,new File(localPath).length(),true);
            }
            String host = vm.getServerConnection().getUrl().getHost().toString();
            Integer port = vm.getServerConnection().getUrl().getPort();
            if(port.equals(443) || !url.contains("*:443"))
                url = url.replaceAll("\\*", host);
            else
                url = url.replaceAll("\\*:443", host+":"+port);

            bootLogger.info("Guest File url is "+url);
            if(!uploadData(url,localPath,sc,bootLogger)){
                return false;
            }
            bootLogger.debug("Upload File Completed Successfully ");
            return true;
        } catch (IOException e) {
            bootLogger.debug("Error in uploading the File to the  GuestMachine : {} - ", e);
            return false;
        }
    }

    /**
     * Deletes one guest file; any remote fault, including a missing file, is rethrown as
     * GuestManagerException with the VM name.
     */
    static boolean DeleteFileInsideGuestMachine(String guestPath, VirtualMachine vm, NamePasswordAuthentication authVM) throws GuestManagerException {

        GuestFileManager gfm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getFileManager(vm);
        try {
            gfm.deleteFileInGuest(authVM, guestPath);
            return true;
        } catch (IOException e) {
            throw new GuestManagerException("Could not delete File in Guest OS on VM : " + vm.getName() + " : Error : " + e.toString());
        }
    }

    /**
     * Installs the guest tool (plugins/AppawareVmwareGuestTool.exe of the product's folder) into
     * <windir>\AppAware\ unless that folder already reports version 5.0.0, as backup's guest
     * processing does. The tool brings the guest helper that file restore to source runs.
     */
    static boolean InstallAppawareToolIntoGuest(VirtualMachine vm, NamePasswordAuthentication auth, Logger logger) throws GuestManagerException {
        String winDir = getGuestMachineOSDrive(auth, vm);
        if (CheckInstalledAppToolVersion(auth, vm, logger, winDir + "\\AppAware\\GuestToolVersion.txt")) {
            return true;
        }
        createFolderInsideGuest(logger, auth, vm, winDir + "\\AppAware\\");
        String toolPath = System.getProperty("user.dir") + File.separator + "plugins" + File.separator + "AppawareVmwareGuestTool.exe";
        if (!UploadFileToGuestMachine(winDir + GUEST_TOOL_INSTALLER, toolPath, vm, logger, auth, vm.getServerConnection())) {
            return false;
        }
        GuestProgramSpec spec = new GuestProgramSpec();
        spec.programPath = winDir + GUEST_TOOL_INSTALLER;
        // /VERYSILENT and /DIR= go to the installer, placing the tool in windir\AppAware. The run
        // is waited on with the five-minute limit of the four-argument RunProgramInsideGuest.
        spec.arguments = "/VERYSILENT /DIR=" + winDir + "\\AppAware\\";
        return RunProgramInsideGuest(logger, spec, auth, vm);
    }

    /** Creates the folder (and its parents) in the guest; an existing folder counts as success. */
    static boolean CheckAndCreateFolderInGuest(Logger logger, NamePasswordAuthentication auth, VirtualMachine vm, String folderPath, int restoreType) throws GuestManagerException {
        return createFolderInsideGuest(logger, auth, vm, folderPath);
    }

    /** Creates an empty file of fileLength bytes in the guest unless the file is there already. */
    static boolean CheckAndCreateFilesInGuest(Logger logger, NamePasswordAuthentication auth, VirtualMachine vm, String filePath, int restoreType, int fileLength) throws GuestManagerException {
        if (checkFileExists(auth, vm, filePath)) {
            return true;
        }
        // The file is filled with fileLength zero bytes through a temporary local file; a negative
        // fileLength throws NegativeArraySizeException.
        return UploadFileToGuestMachineUsingByteArray(filePath, new byte[fileLength], fileLength, vm, logger, auth, vm.getServerConnection());
    }

    /**
     * A new folder in the guest's temp folder for one file restore, ending with a separator; the
     * caller deletes it when done.
     */
    static String GetTempFolderInGuest(Logger logger, NamePasswordAuthentication auth, VirtualMachine vm, ServerConnection sc) throws GuestManagerException {
        GuestFileManager gfm = sc.getServiceInstance().getGuestOperationsManager().getFileManager(vm);
        try {
            // Prefix flr, an empty suffix and a null directory path let the guest create the
            // folder in its default temp location. A returned path starting with / is taken as
            // POSIX, anything else as Windows.
            String folder = gfm.createTemporaryDirectoryInGuest(auth, "flr", "", null);
            return folder + (folder.startsWith("/") ? "/" : "\\");
        } catch (IOException e) {
            throw new GuestManagerException(e.toString());
        }
    }

    /** Uploads the given bytes as a file into the guest. */
    static boolean UploadFileToGuestMachineUsingByteArray(String guestPath, byte[] data, long dataLength, VirtualMachine vm, Logger logger, NamePasswordAuthentication auth, ServerConnection sc) throws GuestManagerException {
        File local = null;
        try {
            local = File.createTempFile("guestUpload", ".dat");
            FileOutputStream out = new FileOutputStream(local);
            // Only the first dataLength bytes of data are written, so data must be at least that
            // long. The local temp file is deleted in finally whether or not the upload worked.
            out.write(data, 0, (int) dataLength);
            out.close();
            return UploadFileToGuestMachine(guestPath, local.getPath(), vm, logger, auth, sc);
        } catch (IOException e) {
            logger.debug("UploadFileToGuestMachineUsingByteArray : Exception - {}", e);
            return false;
        } finally {
            if (local != null) {
                local.delete();
            }
        }
    }

    /**
     * Runs the guest helper that the guest tool installs (<windir>\AppAware\GuestHelper.exe)
     * with the request in args and, as its last argument, the result file
     * <temp folder><timestamp>_Result.xml, then reads the bytes written from the BytesWritten
     * attribute of that file's root element.
     */
    static boolean ReadDataFileUsingGuestHelper(NamePasswordAuthentication auth, Logger logger, VirtualMachine vm, String args, FlrToSourceRestore result) throws GuestManagerException, InterruptedException {
        // The guest temp folder is created once per result object and reused by later calls with
        // the same result.
        if (result.vmTempFolder == null) {
            result.vmTempFolder = GetTempFolderInGuest(logger, auth, vm, vm.getServerConnection());
        }
        String resultPath = result.vmTempFolder + result.timeStampForTempFile + "_Result.xml";
        Element root = runGuestHelper(auth, logger, vm, args, resultPath);
        if (root == null) {
            return false;
        }
        // A missing BytesWritten attribute reads as an empty string and makes parseInt throw
        // NumberFormatException; a negative count gives false.
        result.bytesWritten = Integer.parseInt(root.getAttribute("BytesWritten"));
        return result.bytesWritten >= 0;
    }

    /** Volume serial numbers by drive, as the guest helper's GetVolumeDetails reports them. */
    static void getVolumeDetailsFromGuest(NamePasswordAuthentication auth, Logger logger, VirtualMachine vm, Map<String, String> volumeSerialDetails) throws GuestManagerException, InterruptedException {
        // Each call creates a new guest temp folder for the result file. A failed helper run
        // leaves the map unchanged, and a drive listed twice keeps its last serial.
        String resultPath = GetTempFolderInGuest(logger, auth, vm, vm.getServerConnection()) + "VolumeDetails_Result.xml";
        Element root = runGuestHelper(auth, logger, vm, "GetVolumeDetails", resultPath);
        NodeList volumes = root == null ? null : root.getElementsByTagName("Volume");
        for (int i = 0; volumes != null && i < volumes.getLength(); i++) {
            Element volume = (Element) volumes.item(i);
            volumeSerialDetails.put(volume.getAttribute("Drive"), volume.getAttribute("Serial"));
        }
    }

    static String GetVmMachineIpAddress(VirtualMachine vm) {
        return vm.getGuest().getIpAddress();
    }

    /**
     * Runs GuestHelper.exe from windir\AppAware with args plus the quoted result path, downloads
     * that result file to a local temp file and returns its parsed root element. null means the
     * run failed, the download failed or the XML could not be read; DOCTYPE declarations make the
     * parse fail.
     */
    private static Element runGuestHelper(NamePasswordAuthentication auth, Logger logger, VirtualMachine vm, String args, String resultPath) throws GuestManagerException, InterruptedException {
        GuestProgramSpec spec = new GuestProgramSpec();
        spec.programPath = getGuestMachineOSDrive(auth, vm) + "\\AppAware\\GuestHelper.exe";
        spec.arguments = args + " \"" + resultPath + "\"";
        if (!RunProgramInsideGuest(logger, spec, auth, vm)) {
            return null;
        }
        try {
            File local = File.createTempFile("guestHelper", ".xml");
            if (!initiateGuestFileDownload(vm, resultPath, local.getPath(), auth, logger)) {
                return null;
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = dbf.newDocumentBuilder().parse(local).getDocumentElement();
            // The local copy is deleted only after a successful parse; on the error paths it stays
            // in the temp folder.
            local.delete();
            return root;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            logger.debug("runGuestHelper : Exception - {}", e);
            return null;
        }
    }

    /**
     * Finds the VM by UUID, then by display name, then by reference value, reverts it to the
     * snapshot named vsName and, only if that worked, deletes that snapshot. The result is
     * serialized _restore XML starting with responseStatus Success; failures go through
     * setException with VM_NOT_FOUND, SNAP_REVERT_FAILED or SNAP_DELETE_FAILED.
     */
    public static String revertAndDeleteSnapshot(String vmuuid,String vsName,String vmname,String vmmor,Logger logger,ServiceInstance serviceInstance){
        logger.debug("Mgr <RevertandDeleteSnapshot> : VM Name : " + vmname + " :: VMUUID :: "+ vmuuid + " :: VMMor :: "+ vmmor);
        VirtualMachine vm = (VirtualMachine) getVmByUUID(serviceInstance, vmuuid);
        if (vm == null){
            logger.debug("<RevertandDeleteSnapshot> : VM not found using uuid : " + vmuuid + ". Checking VM with Name");
            vm = (VirtualMachine)getVmByName (serviceInstance, vmname);
            if (vm == null){
                logger.debug("<RevertandDeleteSnapshot> : VM not found using uuid : " + vmname + ". Checking VM with mor");
                vm = (VirtualMachine) getManagedEntityFromMOR (serviceInstance, "VirtualMachine",vmmor);
            }
        }
        _restore restore = new _restore();
        restore.responseStatus = "Success";
        if (vm==null) {
            logger.debug("Mgr revertandDeleteSnapshot : VM not found - " + vmname);
            restore.setException("VM not found", "VM not found "+ vmname + " during RevertAndDeleteSnapshot" , ErrorCodes.VM_NOT_FOUND);
            return XmlUtils.ObjToXML(restore);
        }
        logger.debug("<RevertandDeleteSnapshot> Restored VM Details"   );
        logger.debug("=================================================");
        logger.debug("Mor Searched VM Name : "+vm.getName());
        logger.debug("Mor Searched VM instanceUuid : "+vm.getConfig().getInstanceUuid());
        logger.debug("Mor Searched VM uuid : "+vm.getConfig().getUuid());
        logger.debug("Mor Searched VM getMOR : "+vm.getMOR().val);
        logger.debug("=================================================");

        SnapshotManager snpMgr = new SnapshotManager(vm,logger);
        if(!snpMgr.revertToSnapshot(vsName)){
            logger.debug("Mgr revertandDeleteSnapshot : snap revert failed - " + vsName);
            if(!snpMgr.getErrorMessage().isEmpty())
                logger.debug("revertAndDeleteSnapshot :: Revert Error : " + snpMgr.getErrorMessage());
            restore.setException("snap revert failed ", "snap revert failed for "+vsName+" "+ snpMgr.getErrorMessage(),ErrorCodes.SNAP_REVERT_FAILED);
            return XmlUtils.ObjToXML(restore);
        }
        else if(!snpMgr.deleteSnapshot(vsName)){
            logger.debug("Mgr revertandDeleteSnapshot : snap delete failed - " + vsName);
            if(!snpMgr.getErrorMessage().isEmpty())
                logger.debug("revertAndDeleteSnapshot :: Delete Error : " + snpMgr.getErrorMessage());
            restore.setException("snap delete failed ", "snap delete failed for "+vsName+" "+ snpMgr.getErrorMessage(), ErrorCodes.SNAP_DELETE_FAILED);
            return XmlUtils.ObjToXML(restore);
        }
        return XmlUtils.ObjToXML(restore);
    }

    /**
     * Blocks until the task finishes and maps it to status 1 for success or 0 otherwise.
     * runTimeError holds the task's localized error message when the task ended in error, else
     * errMsg. An exception while waiting is described in runTimeError and status is not assigned.
     */
    static vTaskinfo GetTaskStatus(Task task, String errMsg){
        vTaskinfo Result = new vTaskinfo();
        try {
            if (task.waitForTask() == task.SUCCESS) {
                Result.status = 1;
            }
            else {
                Result.status = 0;
                Result.runTimeError = errMsg;
                TaskInfo tInfo = task.getTaskInfo();
                if(TaskInfoState.error == tInfo.getState()) {
                    Result.runTimeError = tInfo.getError().getLocalizedMessage();
                    if(((Result.runTimeError) != null) && (!Result.runTimeError.isEmpty())) {
                        Result.status = 0;
                    }
                }
            }
        } catch (Exception e) {
            Result.runTimeError =  "Unable to perform Task. Failed with an exception " + e.getMessage();
        }
        return Result;
    }


    /**
     * Powers off only a VM whose state is poweredOn; any other state, including suspended, returns
     * true without a task. A failed task, or a remote or interrupted wait, is thrown as a plain
     * Exception with the reason in its message.
     */
    public static boolean powerOffVmTask(VirtualMachine vm) throws Exception {
        if (vm.getSummary().runtime.powerState.toString().equals("poweredOn"))
        {
            try
            {
                vTaskinfo vrt =  GetTaskStatus(vm.powerOffVM_Task(),"Unable to power off the vm.");
                if (vrt.status == 0) {
                    throw new Exception("VM power off failed :: " + vrt.runTimeError);
                }
                System.out.println("Vm power off completed");
            }
            catch (RemoteException | InterruptedException ex)
            {
                ex.printStackTrace();
                System.out.println("Vm power off Failure");
                String msg = " Failed to Power off the Virtual Machine "+ ex.getMessage() + " :: " + ex.getLocalizedMessage();
                throw new Exception(msg);
            }
        }
        return true;
    }

    /**
     * Powers on only from poweredOff, so a suspended VM is left alone, and passes no host.
     * Failures surface as Exception as in powerOffVmTask.
     */
    public static boolean powerOnVmTask(VirtualMachine vm) throws Exception {
        if (vm.getSummary().runtime.powerState.toString().equals("poweredOff"))
        {
            try
            {
                vTaskinfo vrt =  GetTaskStatus(vm.powerOnVM_Task(null),"Unable to power on the vm.");
                if (vrt.status == 0) {
                    throw new Exception("VM power on failed :: " + vrt.runTimeError);
                }

                System.out.println("Vm power on completed");
            }
            catch (RemoteException | InterruptedException ex)
            {
                ex.printStackTrace();
                System.out.println("Vm power on Failure");
                String msg = " Failed to Power on the Virtual Machine "+ ex.getMessage() + " :: " + ex.getLocalizedMessage();
                throw new Exception(msg);
            }
        }
        return true;
    }

    /**
     * Reads the windir environment variable in the guest and returns the text after the first =,
     * so windir=C:\Windows gives C:\Windows. Remote faults become GuestManagerException.
     */
    static String getGuestMachineOSDrive(NamePasswordAuthentication npauth,VirtualMachine vm) throws GuestManagerException {
        GuestProcessManager gpm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getProcessManager(vm);
        try {
            String Drives[] = gpm.readEnvironmentVariableInGuest(npauth, new String[]{"windir"});
            return Drives[0].split("=")[1];
        } catch (IOException e) {
            throw new GuestManagerException(e.toString());
        }
    }

    /**
     * Guards every guest operation: throws GuestManagerException unless toolsRunningStatus is
     * guestToolsRunning, then wraps the user name and password without checking them. Wrong
     * credentials surface only in the later guest call.
     */
    static NamePasswordAuthentication GetGuestNamePassWordAuth(VirtualMachine vm, String guestuname, String pwd) throws GuestManagerException {
        String vmname = vm.getConfig().guestFullName;
        if (vm.getGuest().toolsRunningStatus.equals("guestToolsRunning")) {
        } else {
            throw new GuestManagerException("Unable to perform application-aware processing : VMware Tools not running in Guest OS on VM " + vm.getName());
        }
        NamePasswordAuthentication authentication = new NamePasswordAuthentication();
        authentication.username = guestuname;
        authentication.password = pwd;
        return authentication;
    }

    /**
     * Reads the file as UTF-16 and returns 64 or 32 for the first line that trims to 64-bit or
     * 32-bit. No such line, or a read error, gives 0.
     */
    public static String ParseArchType(File file){
        try {
            List<String> lines = Files.readLines(file, Charsets.UTF_16);
            for (String arch : lines) {
                switch (arch.trim()) {
                    case ("64-bit") : return "64";
                    case ("32-bit") : return "32";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "0";
    }


	// characters which require the datacenter and datastore names to be
	// encoded twice in the url.

	/**
	 * Creates the appaware folder inside the guest machine. An already
	 * existing folder counts as success.
	 */
	static boolean createFolderInsideGuest(Logger logger, NamePasswordAuthentication guestAuth, VirtualMachine vmObj,
			String dirPath) throws GuestManagerException {

		logger.debug("createFolderInsideGuest:: " + dirPath);
		GuestFileManager gfm = vmObj.getServerConnection().getServiceInstance().getGuestOperationsManager()
				.getFileManager(vmObj);
		try {
			// The third argument true also creates missing parent folders.
			gfm.makeDirectoryInGuest(guestAuth, dirPath, true);
		} catch (FileAlreadyExists fae) {
			return true;
		} catch (RemoteException e) {
			logger.debug("Failed to create appaware folder inside guest machine::" + e.toString()
					+ " : Directory Path : " + dirPath);
			logger.debug("RemoteException:: Failed to create appaware folder {} - ", e);
			return false;
		}
		return true;
	}

	/**
	 * Deletes the appaware folder inside the guest machine.
	 * 
	 * @return 1 if deleted, 2 if the folder was not found
	 */
	static int deleteFolderInsideGuest(NamePasswordAuthentication guestAuth, VirtualMachine vmObj, String dirPath)
			throws GuestManagerException {
		System.out.println("deleteFolderInsideGuest");
		GuestFileManager gfm = vmObj.getServerConnection().getServiceInstance().getGuestOperationsManager()
				.getFileManager(vmObj);
		int flag = 0;
		try {
			// The second argument true removes the folder with all its contents; faults other than
			// FileNotFound become GuestManagerException.
			gfm.deleteDirectoryInGuest(guestAuth, dirPath, true);
			flag = 1;
		} catch (FileNotFound fnfe) {
			flag = 2;
		} catch (RemoteException e) {
			throw new GuestManagerException(" Exception - " + e.toString());
		}
		return flag;
	}

	/**
	 * Tests existence by requesting a download URL from the guest: success means present,
	 * FileNotFound means absent, and other faults such as bad credentials are rethrown. Nothing is
	 * downloaded.
	 */
	public static boolean checkFileExists(NamePasswordAuthentication auth, VirtualMachine vm, String guestfilename)
			throws GuestManagerException {
		System.out.println("check If file exists");
		GuestFileManager gfm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager()
				.getFileManager(vm);
		boolean fileExists = true;
		try {
			FileTransferInformation fileInfo = gfm.initiateFileTransferFromGuest(auth, guestfilename);
			System.out.println(fileInfo.getUrl());
		} catch (FileNotFound e) {
			fileExists = false;
		} catch (RemoteException e) {
			throw new GuestManagerException(" Exception - " + e.toString());
		}
		return fileExists;
	}

	/**
	 * Downloads the guest's version file to GuestToolVersion.txt in the working directory and
	 * compares its trimmed last line with 5.0.0. A failed download or any exception gives false,
	 * which makes InstallAppawareToolIntoGuest install the tool again.
	 */
	public static boolean CheckInstalledAppToolVersion(NamePasswordAuthentication nptemp, VirtualMachine vm,
			Logger logger, String guestFilePath) {
		logger.debug("Going to check already installed version details");
		String userDir = new StringBuilder(System.getProperty("user.dir")).toString();
		String versionFile = new StringBuilder().append(userDir).append("\\").append("GuestToolVersion.txt")
				.toString();
		boolean isInstalledVersionSame = false;
		try {
			if (SphereUtils.initiateGuestFileDownload(vm, guestFilePath, versionFile, nptemp, logger)) {
				BufferedReader br = new BufferedReader(new FileReader(versionFile));
				String installedVersion = "";
				try {
					String sCurrentLine = "";
					// the last line of the file holds the installed version
					while ((sCurrentLine = br.readLine()) != null) {
						installedVersion = sCurrentLine.trim();
					}
				} finally {
					br.close();
				}
				if (installedVersion.equals("5.0.0")) {
					logger.debug("Installed version is same as bdr version");
					isInstalledVersionSame = true;
				}
			}
		} catch (Exception e) {
			logger.debug("Exception occured while reading guest tool file version");
		}
		return isInstalledVersionSame;
	}

	/**
	 * Copies the URL's content to installDirectory\fileName with a 1 KiB buffer. true only when
	 * the whole stream was read; both streams are closed in finally, and a failed copy can leave a
	 * partial file.
	 */
	public static boolean DownloadFromUrl(String url, String fileName, String installDirectory) {
		OutputStream outStream = null;
		InputStream is = null;
		int ByteReadSize = 0;
		boolean status = false;
		int buffSizeAndThreshold = 1024;
		try {

			int totalbytes = 0;
			URL Url;
			byte[] buf;
			Url = new URL(url);
			outStream = new BufferedOutputStream(new FileOutputStream(installDirectory + "\\" + fileName));
			is = Url.openConnection().getInputStream();
			buf = new byte[buffSizeAndThreshold];
			while ((ByteReadSize = is.read(buf)) != -1) {
				outStream.write(buf, 0, ByteReadSize);
				totalbytes = totalbytes + ByteReadSize;
			}
			System.out.println("File name:\"" + fileName + "\"\n" + "No ofbytes :" + totalbytes);
			status = true;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Nfs Exe Download Failed Unexpectedly");
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("Exception While Closing the connection for Nfs Exe Download");
			}
		}
		return status;
	}

	/**
	 * Formats the bytes as upper case hex pairs separated by colons.
	 */
	public static String hexify(byte[] bytes) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {
			// Masking with 0xf0 before the shift keeps negative bytes in range: {0x0A, (byte)
			// 0xFF} formats as 0A:FF.
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
			if (i < bytes.length - 1) {
				buf.append(":");
			}

		}

		return buf.toString().toUpperCase();
	}

	/**
	 * Returns the vmx path and the snapshot, suspend and log directories of
	 * the VM.
	 */
	private static String[] getVmFolders(VirtualMachine fileName) {
		// The four entries can name the same folder, and callers list each entry, so a shared
		// folder is listed more than once.
		String Vmfiles[] = new String[4];
		VirtualMachineFileInfo vmFileInfo = fileName.getConfig().getFiles();
		Vmfiles[0] = vmFileInfo.vmPathName;
		Vmfiles[1] = vmFileInfo.snapshotDirectory;
		Vmfiles[2] = vmFileInfo.suspendDirectory;
		Vmfiles[3] = vmFileInfo.logDirectory;

		return Vmfiles;
	}

	/**
	 * Opens urlStr with the SOAP session cookie of sc, so the /folder request runs as the same
	 * logged-in session; the connection is already connected on return.
	 */
	private static HttpURLConnection getSourceHTTPConnection(ServerConnection sc, String urlStr) throws Exception {
		HttpURLConnection urlRequest = null;

		String cookie = sc.getVimService().getWsc().getCookie();

		URL url = new URL(urlStr);
		urlRequest = (HttpURLConnection) url.openConnection();
		urlRequest.setDoInput(true);
		urlRequest.setDoOutput(true);
		urlRequest.setAllowUserInteraction(true);
		urlRequest.setRequestProperty("Cookie", cookie);
		urlRequest.connect();

		return urlRequest;
	}

	/**
	 * @return the page content, or null on failure
	 */
	static String getHtmlContent(ServerConnection sc, String urlStr, Logger logger) {
		// Lines are concatenated without separators, which is enough for the href and anchor scans
		// that read the result.
		HttpURLConnection conn = null;
		String line;
		StringBuffer content;
		try {
			conn = getSourceHTTPConnection(sc, urlStr);
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			content = new StringBuffer();
			while ((line = br.readLine()) != null) {
				content.append(line);
			}
			br.close();
			conn.disconnect();
			return content.toString();
		} catch (Exception e) {
			logger.debug("getHtmlContent : Exception - {}", e);
			return null;
		}
	}

	private static ArrayList<String> parseHtmlForHref(String htmlstring) {
		ArrayList<String> result = new ArrayList<String>();

		// Captures the href value only when href is the first attribute after <a, up to the next
		// double quote; anchors with another attribute first are not matched.
		Pattern p = Pattern.compile("<a\\s+href=\"(.+?)\"", Pattern.MULTILINE);
		Matcher m = p.matcher(htmlstring);
		while (m.find()) {
			result.add(m.group(1));
		}
		return result;
	}

	/**
	 * Downloads the file at urlStr into pardir and records it in the
	 * savedFileList of df.
	 */
	private static _DownloadFiles getHtmlFile(ServerConnection sc, String urlStr, String pardir, _DownloadFiles df)
			throws Exception {
		// The file name is the URL-decoded part between the last / and the ?:
		// /folder/vm1/vm1%2evmx?dcPath=ha gives vm1.vmx. &amp; is turned back into & because the
		// link came from HTML.
		String fname = URLDecoder.decode(urlStr.substring(urlStr.lastIndexOf("/") + 1, urlStr.indexOf("?")), "UTF-8");
		String path = null;
		if (pardir.endsWith(File.separator)) {
			path = pardir + fname;
		} else {
			path = pardir + File.separator + fname;
		}
		OutputStream fos = new FileOutputStream(path);

		HttpURLConnection urlReq = getSourceHTTPConnection(sc, urlStr.replaceAll("&amp;", "&"));
		InputStream in = urlReq.getInputStream();
		int ByteReadSize = -1;
		byte[] buf = new byte[102400];
		while ((ByteReadSize = in.read(buf)) != -1) {
			fos.write(buf, 0, ByteReadSize);
		}
		fos.close();
		in.close();
		urlReq.disconnect();
		df.savedFileList.put(path, fname);
		return df;
	}

	/**
	 * Downloads the files of the VM folders whose links contain the VM name
	 * followed by "_00", and the vmx file, into pardir.
	 * 
	 * @return true only if the vmx file was downloaded
	 */
	protected boolean downloadBackupFiles(VirtualMachine vm, String dcName, String pardir) {
		String pathToEsxServer = vm.getServerConnection().getUrl().toString();
		String vmName = vm.getName();
		String vmSnapShotFiles = vmName + "_00";
		System.out.println("vmSnapShotFiles :: " + vmSnapShotFiles);
		String[] _Files = new String[] { vmSnapShotFiles, evmxFile, vmxFile };
		String urlStart = pathToEsxServer.replace("/sdk", "");
		String folderListURLsStr = "";
		savedFileList.clear();
		ArrayList<String> filesDownloaded = new ArrayList<String>();
		_DownloadFiles dload = null;
		String[] VmFolders = getVmFolders(vm);
		for (String folderPath : VmFolders) {

			String url = generateServerUrl(folderPath, urlStart, dcName);
			folderListURLsStr = url;
			String html = getHtmlContent(vm.getServerConnection(), folderListURLsStr, vLogger);
			if (html == null) {
				vLogger.debug("Html Content is empty for URL : " + folderListURLsStr);
				continue;
			}
			ArrayList<String> hrefs = parseHtmlForHref(html);
			if (!hrefs.isEmpty()) {
				for (String href : hrefs) {
					// A link that matches several patterns is downloaded once for each pattern it
					// matches.
					for (String dlfilename : _Files) {
						if (href.contains(dlfilename)) {
							try {
								dload = new _DownloadFiles();
								dload = getHtmlFile(vm.getServerConnection(), urlStart + href, pardir, dload);
								if (dload.Status) {
									filesDownloaded.add(dlfilename);
								}
							} catch (Exception e) {
								vLogger.debug("downloadBackupFiles : Exception - {}", e);
								vLogger.debug("File backup failed : " + href);
							}
						}
					}
					// The folder's remaining links are skipped once three successful downloads are
					// recorded, whichever patterns they matched; the next folder is still listed.
					if (filesDownloaded.size() == _Files.length) {
						break;
					}
				}
			} else {
				vLogger.debug("No Hrefs found in HTML content : " + folderListURLsStr);
			}
		}
		if (!(filesDownloaded.contains(evmxFile) || filesDownloaded.contains(vmxFile))) {
			vLogger.debug("VMX file not backuped");
			return false;
		}
		return true;
	}

	/**
	 * This method parses the datastore folder and file from FilePath of vmdk
	 * and vmx
	 * 
	 * @param FilePath
	 *            e.g. "[datastore1] Xen-Dom0/Xen-Dom0.vmdk"
	 * @return string array [datastore1,"Xen-Dom0","Xen-Dom0.vmdk"]
	 */
	protected static String[] parseDatastoreAndFolderAndFilename(String FilePath) {
		int datastoreIndex = FilePath.indexOf(']');
		int folderIndex = FilePath.lastIndexOf('/');
		String[] ret = new String[3];
		ret[0] = FilePath.substring(1, datastoreIndex);
		if (folderIndex == -1) {
			ret[1] = null;
			// Without a folder, as in [ds1] vm1.vmx, ret[1] is null and ret[2] is vm1.vmx. The + 2
			// skips the ] and the space after it.
			ret[2] = FilePath.substring(datastoreIndex + 2);
		} else {
			ret[1] = FilePath.substring(datastoreIndex + 2, folderIndex);
			ret[1] = removeTailingSlash(ret[1]);
			ret[2] = FilePath.substring(folderIndex + 1);
		}
		return ret;
	}

	/**
	 * This method parses only the datastore and folder fields of a datastore
	 * path.
	 */
	private static String[] parseDatastoreAndFoldername(String FilePath) {
		int datastoreIndex = FilePath.indexOf(']');
		String[] ret = new String[2];
		ret[0] = FilePath.substring(1, datastoreIndex);
		// Example: [ds1] gives ds1 and null, and [ds1] vm1/ gives ds1 and vm1 after
		// removeTailingSlash.
		if (datastoreIndex == FilePath.length() - 1) {
			ret[1] = null;
		} else {
			ret[1] = FilePath.substring(datastoreIndex + 2);
			ret[1] = removeTailingSlash(ret[1]);
		}
		return ret;
	}

	/**
	 * This method generates the folder url of the server from the folder
	 * path, url start and datacenter name.
	 */
	private String generateServerUrl(String folderpath, String urlStart, String datacenterName) {

		String[] ArrayElements = null;

		if (folderpath.endsWith(".vmx")) {
			ArrayElements = parseDatastoreAndFolderAndFilename(folderpath);
		} else {
			ArrayElements = parseDatastoreAndFoldername(folderpath);
		}

		String dataStoreName = null;
		String serverDirectoryName = null;

		dataStoreName = ArrayElements[0];
		serverDirectoryName = ArrayElements[1];
		String dataCenterName = null;

		String compositeString = datacenterName + dataStoreName;
		// Only the datacenter and datastore names are double-encoded when the pair contains # % &
		// or +; the folder is always encoded once. Datastore ds#1 becomes ds%231 after one pass
		// and ds%25231 after two, because the % is encoded again.
		Boolean twoTimeEncoding = DoubleEncoding(problematicChars, compositeString);
		vLogger.debug("twoTimeEncoding :" + twoTimeEncoding);

		serverDirectoryName = urlEncodeTheString(serverDirectoryName, "UTF-8", false);
		dataCenterName = urlEncodeTheString(datacenterName, "UTF-8", twoTimeEncoding);
		dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
		vLogger.debug("serverDirectoryName :" + serverDirectoryName + ":: dataCenterName ::" + dataCenterName
				+ ":: dataStoreName ::" + dataStoreName);

		String retUrl = "";
		// URL shapes: urlStart/folder?dcPath=...&dsName=... for the datastore root, and
		// urlStart/folder/<folder>?dcPath=...&dsName=... for a folder.
		if (serverDirectoryName == null) {
			retUrl = urlStart + "/folder?dcPath=" + dataCenterName + "&dsName=" + dataStoreName;
		} else {
			retUrl = urlStart + "/folder/" + serverDirectoryName + "?dcPath=" + dataCenterName + "&dsName="
					+ dataStoreName;
		}
		return retUrl;
	}

	/**
	 * Sums the changed areas, counting the gap to the previous area when it is
	 * smaller than a chunk, otherwise padding the area up to a whole chunk.
	 */
	long calculateChangeLength(DiskChangeInfo diskChanges) {

		// Example with 524288-byte chunks: areas [start 0, length 100000] and [start 200000,
		// length 50000]. The first adds 100000 plus padding 424288 for 524288; the second adds
		// 50000 and, since its gap from 100000 is 100000 bytes, under a chunk, adds that gap
		// instead of padding, for 674288 in all.
		long length = 0;
		long chunkSize = 512 * 1024;
		if (diskChanges.changedArea != null) {
			for (int i = 0; i < diskChanges.changedArea.length; i++) {
				length += diskChanges.changedArea[i].length;

				long remains = diskChanges.changedArea[i].length % chunkSize;
				if (i > 0) {
					long lastblockend = diskChanges.changedArea[i - 1].start + diskChanges.changedArea[i - 1].length;
					long startdiff = diskChanges.changedArea[i].start - lastblockend;
					if (startdiff < chunkSize) {
						length += (diskChanges.changedArea[i].start - lastblockend);
					} else {
						length += (remains > 0 ? (chunkSize - remains) : 0);
					}

				} else {
					length += (remains > 0 ? (chunkSize - remains) : 0);
				}
			}
		}
		return length;
	}

	/**
	 * Returns the datacenter holding dsobj, or null. On a directly connected host the name is
	 * ignored and every datacenter searched; with a name, only that datacenter is searched and
	 * datastores match by name, while the search of all datacenters needs both name and reference
	 * value to match.
	 */
	Datacenter validateDatacenterAndDatastore(String datacentername, String DatastoreName, Datastore dsobj,
			ServiceInstance si) {

		int found_ds = 0;
		Datacenter dcbj = null;
		ArrayList<ManagedEntity> dclist;
		ArrayList<ManagedEntity> dslist;
		Boolean result = isVcenter(si);
		if (result == false)
			datacentername = null;
		if (datacentername != null && datacentername.trim().length() > 0) {
			dcbj = (Datacenter) SphereUtils.getEntityByName(si, "Datacenter", datacentername);
			if (dcbj == null) {
				vLogger.debug("Datacenter : " + datacentername + " not found");
				return null;
			}
			dslist = SphereUtils.getEntityList(si, dcbj, "Datastore");
			for (ManagedEntity managedEntity : dslist) {
				Datastore ds = (Datastore) managedEntity;
				if (ds.getName().equals(dsobj.getName())) {
					found_ds = 1;
					break;
				}
			}
		} else {
			dclist = SphereUtils.getEntityList(si, "Datacenter");
			for (ManagedEntity managedEntity : dclist) {
				dcbj = (Datacenter) managedEntity;
				System.out.println(dcbj.getName());
				dslist = SphereUtils.getEntityList(si, dcbj, "Datastore");
				if (dslist.size() > 0) {
					for (ManagedEntity managedEntity2 : dslist) {
						Datastore ds = (Datastore) managedEntity2;
						if (ds.getMOR().val.equals(dsobj.getMOR().val) && ds.getName().equals(dsobj.getName())) {
							found_ds = 1;
							break;
						}
					}
				}
				if (found_ds == 1) {
					break;
				}
			}
		}
		if (found_ds == 0) {
			vLogger.debug("Datastore : " + DatastoreName + " not found in Datacenter : " + datacentername);
			return null;
		}
		vLogger.debug("Datacenter Name - " + dcbj.getName());

		return dcbj;
	}

	/**
	 * Picks a folder name not yet on the datastore by appending Restored (vm1 taken gives
	 * vm1Restored), strips the characters listed in RemoveSpecilCharectersInVMFolderName and
	 * creates [DatastoreName] name. If creation reports FileAlreadyExists, for instance because
	 * stripping made the name collide, ResVm is appended until unused and creation retried; other
	 * failures return null.
	 */
	String createFolderForVmRestore(String vmPrefix, Datacenter dc, Datastore ds, String DatastoreName,
			ServiceInstance si, String vmname) {
		boolean foldercreationFailed = false;
		boolean continueFlag = false;
		String generateFolderName = vmPrefix;

		while (isFolderExistInDatastore(ds, generateFolderName)) {
			generateFolderName = generateFolderName + "Restored";
		}
		generateFolderName = RemoveSpecilCharectersInVMFolderName(generateFolderName);
		do {
			FileManager fm = si.getFileManager();
			String folderName = "[" + DatastoreName + "] " + generateFolderName;
			try {
				fm.makeDirectory(folderName, dc, false);
				foldercreationFailed = false;
			} catch (NoPermission e) {
				String vmError = "Creating Folder failed : " + e.getMessage();
				vLogger.debug("Creating Folder failed : " + e.getMessage());
				return null;
			} catch (RemoteException e) {
				vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}", new String[] {
						folderName, dc.getName(), DatastoreName });
				vLogger.debug("Ds Folder Creation : Exception - {}", e);
				if (e.toString().contains("com.vmware.vim25.FileAlreadyExists")) {
					foldercreationFailed = true;
					generateFolderName = generateFolderName + "ResVm";
					continueFlag = true;
					while (isFolderExistInDatastore(ds, generateFolderName)) {
						generateFolderName = generateFolderName + "ResVm";
						continueFlag = true;
					}
				} else {
					String vmError = "Creating Folder failed : " + e.getMessage();
					vLogger.debug("Creating folder " + generateFolderName + " in datastore " + DatastoreName
							+ "failed");
					return null;
				}
			}
		} while (foldercreationFailed && continueFlag);
		return generateFolderName;
	}

	/**
	 * Searches the datastore's subfolders with a VM disk query and compares each result folder,
	 * taken after the ] and space, with the name ignoring case, so [ds1] VM1 matches vm1. A failed
	 * or erroring search gives false, which callers read as the name being free.
	 */
	private boolean isFolderExistInDatastore(Datastore ds, String generateFolderName) {
		HostDatastoreBrowser browser = ds.getBrowser();
		String datastorePath = "[" + ds.getName() + "]";
		VmDiskFileQueryFilter vqf = new VmDiskFileQueryFilter();
		vqf.setControllerType(new String[] { "VirtualIDEController", "VirtualSCSIController" });
		VmDiskFileQuery vmdiskFileQuery = new VmDiskFileQuery();
		vmdiskFileQuery.setFilter(vqf);
		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
		searchSpec.setQuery(new FileQuery[] { vmdiskFileQuery });
		try {
			Task task = browser.searchDatastoreSubFolders_Task(datastorePath, searchSpec);
			vTaskinfo vti = SphereUtils.GetTaskStatus(task, "Unable to found folder in datastore.");
			if (vti.status == 1) {
				ArrayOfHostDatastoreBrowserSearchResults ahdbrs = (ArrayOfHostDatastoreBrowserSearchResults) task
						.getTaskInfo().getResult();
				HostDatastoreBrowserSearchResults[] hdbsr = ahdbrs.getHostDatastoreBrowserSearchResults();
				for (HostDatastoreBrowserSearchResults hostDatastoreBrowserSearchResults : hdbsr) {
					String folderpath = hostDatastoreBrowserSearchResults.getFolderPath();
					String str = folderpath.substring(folderpath.indexOf("] ") + 2);
					if (str.equalsIgnoreCase(generateFolderName)) {
						return true;
					}
				}

			} else {
				System.out.println(vti.runTimeError);
				return false;
			}
		} catch (RemoteException e) {
			vLogger.debug("isFolderFoundInDatastore : Exception - {}", e);
			return false;
		}
		return false;
	}

	/**
	 * Maps a host version to the highest VM hardware version by prefix, checked in order: 6.7.2
	 * gives 15 and 7.0.3 gives 19. 8.0.2 matches none of the 8.0 cases and falls to the numeric
	 * test, giving 21 as 9.0 does. Versions before 5.0 keep 7, and a non-numeric first component
	 * makes parseInt throw NumberFormatException.
	 */
	static String getMaxSupportedVmHwVersion(String hostVersion) {
		String vmHwVersion = "7";
		if (hostVersion.startsWith("5.0")) {
			vmHwVersion = "8";
		} else if (hostVersion.startsWith("5.1")) {
			vmHwVersion = "9";
		} else if (hostVersion.startsWith("5.5")) {
			vmHwVersion = "10";
		} else if (hostVersion.startsWith("6.0")) {
			vmHwVersion = "11";
		} else if (hostVersion.startsWith("6.5")) {
			vmHwVersion = "13";
		} else if (hostVersion.equals("6.7") || hostVersion.startsWith("6.7.1")) {
			vmHwVersion = "14";
		} else if (hostVersion.startsWith("6.7.2") || hostVersion.startsWith("6.7.3")) {
			vmHwVersion = "15";
		} else if (hostVersion.startsWith("7.0.0")) {
			vmHwVersion = "17";
		} else if (hostVersion.startsWith("7.0.1")) {
			vmHwVersion = "18";
		} else if (hostVersion.startsWith("7.0.2") || hostVersion.startsWith("7.0.3")) {
			vmHwVersion = "19";
		} else if (hostVersion.equals("8.0") || hostVersion.startsWith("8.0.0") || hostVersion.startsWith("8.0.1")) {
			vmHwVersion = "20";
		} else if (Integer.parseInt(hostVersion.split("\\.")[0]) >= 8) {
			vmHwVersion = "21";
		}
		return vmHwVersion;
	}

	/**
	 * Caps the VM's hardware version at what the host supports and never raises it. Quotes are
	 * removed first, so a quoted "13" parses: host 6.5 with "13" gives 12, host 5.5 with 8 keeps
	 * 8, and unlisted hosts such as 8.0 keep the input.
	 */
	static String getTargetVmHwVersionAccordingToHost(String hostVersion, String vmHwVersion) {
		vmHwVersion = vmHwVersion.replaceAll("\"", "");
		String targetVmHwVersion = vmHwVersion;
		Integer currentIntVmHwVersion = Integer.parseInt(vmHwVersion);
		if (hostVersion.startsWith("4") && currentIntVmHwVersion > 7) {
			targetVmHwVersion = "7";
		} else if (hostVersion.startsWith("5.0") && currentIntVmHwVersion > 8) {
			targetVmHwVersion = "8";
		} else if (hostVersion.startsWith("5.1") && currentIntVmHwVersion > 9) {
			targetVmHwVersion = "9";
		} else if (hostVersion.startsWith("5.5") && currentIntVmHwVersion > 10) {
			targetVmHwVersion = "10";
		} else if (hostVersion.startsWith("6.0") && currentIntVmHwVersion > 11) {
			targetVmHwVersion = "11";
		} else if (hostVersion.startsWith("6.5") && currentIntVmHwVersion > 12) {
			targetVmHwVersion = "12";
		} else if ((hostVersion.equals("6.7") || hostVersion.startsWith("6.7.1")) && currentIntVmHwVersion > 14) {
			targetVmHwVersion = "14";
		} else if (hostVersion.startsWith("6.7.2") && currentIntVmHwVersion > 15) {
			targetVmHwVersion = "15";
		} else if (hostVersion.startsWith("7.0.0") && currentIntVmHwVersion > 17) {
			targetVmHwVersion = "17";
		} else if (hostVersion.startsWith("7.0.1") && currentIntVmHwVersion > 18) {
			targetVmHwVersion = "18";
		} else if ((hostVersion.startsWith("7.0.2") || hostVersion.startsWith("7.0.3"))
				&& currentIntVmHwVersion > 19) {
			targetVmHwVersion = "19";
		}
		return targetVmHwVersion;
	}

	/**
	 * Converts a uuid to space separated hex pairs with a dash after the
	 * eighth pair.
	 */
	String convertUuidToVmxFormat(String uuid) {
		String uniqueStr = uuid.replace("-", "");
		StringBuilder uuidLatest = new StringBuilder();
		// Example: 564d1234-5678-9abc-def0-123456789abc gives 56 4d 12 34 56 78 9a bc-de f0 12 34
		// 56 78 9a bc. i is 14 at the eighth pair, and trim drops the trailing space; the stripped
		// string needs an even length or subSequence throws.
		for (int i = 0; i < uniqueStr.length(); i += 2) {
			uuidLatest.append(uniqueStr.subSequence(i, i + 2));
			if (i == 14) {
				uuidLatest.append("-");
			} else {
				uuidLatest.append(" ");
			}
		}
		return uuidLatest.toString().trim();
	}




	/**
	 * On a directly connected host returns the pool whose reference value is ha-root-pool. On
	 * vCenter it takes the first host under the datacenter that mounts a datastore named
	 * datastoreSelectedInRequest: a clustered host gives the cluster's pool named Resources, a
	 * standalone host its compute resource's root pool, anything else null.
	 */
	ResourcePool findTargetResourcepool (Datacenter datacenter,
			Datastore datastore, String datastoreSelectedInRequest, ServiceInstance si)throws InvalidProperty, RuntimeFault, RemoteException {
		ResourcePool targetResourcepool = null ;
		if (!isVcenter(si)) {

			InventoryNavigator navigator = new InventoryNavigator(datacenter);

			ManagedEntity[] managedEntities = null;
			managedEntities = navigator.searchManagedEntities("ResourcePool");
			ResourcePool rp = null;
			for (ManagedEntity entity : managedEntities) {
				if (entity.getMOR().getVal().equals("ha-root-pool")) {
					rp = (ResourcePool) entity;
					break;
				}
			}
			return rp;
		}
		/*
		 * Find the host that has the selected datastore
		 */
		InventoryNavigator navigator = new InventoryNavigator(datacenter);

		ManagedEntity[] managedEntities = null;
		managedEntities = navigator.searchManagedEntities("HostSystem");

		HostSystem host = null;
		for (ManagedEntity entity : managedEntities) {

			HostSystem hs = (HostSystem) entity;
			Datastore[] datastores = hs.getDatastores();
			for (Datastore ds : datastores) {
				String dsName = ds.getName();
				if (dsName.equals(datastoreSelectedInRequest)) {
					host = hs;
					break;
				}
			}
			if (host != null) {
				break;
			}
		}
		if ( host == null ) {
			vLogger.debug("No matching host found for Datastore : " + datastoreSelectedInRequest);
			return null;
		}

		if ( host.getParent().getMOR().type.equals("ClusterComputeResource") ) {

			String clusterId = host.getParent().getMOR().val;

			managedEntities = navigator.searchManagedEntities(
					"ResourcePool");

			for (ManagedEntity entity : managedEntities) {
				if (entity.getName().equals("Resources")) {

					if (entity.getParent().getMOR().val.equals(clusterId)) {
						targetResourcepool = (ResourcePool) entity;
					}
				}
			}
		} else if (  host.getParent().getMOR().type.equals("ComputeResource")  ) {
			targetResourcepool = ((ComputeResource) host.getParent()).getResourcePool();
		}

		return targetResourcepool;
	}

	/**
	 * Counts only thick disks, CapacityInKB times 1024: two thick 10485760 KB disks need
	 * 21474836480 bytes of freeSpace. Thin disks add nothing to the total.
	 */
	boolean isSpaceAvailableInDs(Datastore datastore, ArrayList<VmDiskListing> diskList) {
		long vmDiskSpacePresent = 0l ;

		for(VmDiskListing disk : diskList){
			if ( !disk.isThinProvisioned ) {
				vmDiskSpacePresent += disk.CapacityInKB * 1024L ;
			}
		}

		if(vmDiskSpacePresent > datastore.getSummary().freeSpace){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Deletes [datastore] dsFilePath, folder or file, and waits for the task. The task result is
	 * only logged and exceptions are caught, so the caller gets no failure signal.
	 */
	void deleteDatastoreFolder(Datacenter dc, Datastore ds, String dsFilePath, ServiceInstance si) {

		FileManager fileManager = si.getFileManager();
		try {

			String dsFileName = "[" + ds.getName() + "] " + dsFilePath;
			Task task = fileManager.deleteDatastoreFile_Task(dsFileName, dc);
			String result = task.waitForTask();
			vLogger.debug("deleteDatastoreFolder: " + dsFileName + ", Task:"  + result);
		} catch (RemoteException | InterruptedException e) {
			vLogger.debug("deleteDatastoreFolder : Exception - {}", e);
		}
	}


	/**
	 * * vmFilesMap ---> Contains File Names Vs Path
	 * mode --->  0 - Upload VMX and NVRAM files
	 *            otherwise - Upload Only VMX
	 */
	boolean uploadVmFilesToServer(Map<String, String> vmFilesMap, String vmDirName, String dataCenter,
			String dataSotre,int mode, String serverName, ServiceInstance si) {

		// Entries are uploaded in map order and the first failure returns false; files already
		// uploaded stay on the datastore.
		for(Map.Entry<String,String> file : vmFilesMap.entrySet()){
			String fName = file.getKey();
			if(mode == 0){
				if(fName.endsWith(".vmx") || fName.endsWith(".nvram")){
					if( !this.uploadFileToDatastore(fName, vmDirName, file.getValue(),dataCenter,dataSotre, serverName,si)){
						return false;
					}
				}
			}else{
				/* Upload Only vmx file */
				if(fName.endsWith(".vmx")){
					if( !this.uploadFileToDatastore(fName, vmDirName, file.getValue(),dataCenter,dataSotre, serverName,si)){
						return false;
					}
				}
			}
		}
		return true;
	}

	boolean uploadFileToDatastore(final String fileName, String folderName, String localFilePath, String dataCenter
			, String dataSotre, String serverName, ServiceInstance si) {
		String finalDSName = dataCenter + dataSotre ;	
		Boolean isDoubleEncoding = DoubleEncoding(problematicChars,finalDSName);
		String fileName1 = null ,vmFolderName = null , datacenterName = null , dataStoreName= null ;

		vLogger.debug("twoTimeEncoding :"+isDoubleEncoding);

		fileName1 = urlEncodeTheString(fileName, "UTF-8",false);
		vmFolderName = urlEncodeTheString(folderName, "UTF-8",false);
		datacenterName = urlEncodeTheString(dataCenter, "UTF-8",isDoubleEncoding);
		dataStoreName = urlEncodeTheString(dataSotre, "UTF-8",isDoubleEncoding);

		vLogger.debug("fileName :"+fileName1+":: vmFolderName ::"+vmFolderName+":: datacenterName ::"+datacenterName+":: dataStoreName ::"+dataStoreName);
		vLogger.debug(":fileName: - {} , :folderName: - {} , :localFilePath: - {} , datacenterName - {}, dataStoreName - {}", fileName1, vmFolderName,
				localFilePath, datacenterName, dataStoreName);
		try {
			String uploadUrl = serverName + "/folder/"+ vmFolderName + "/" + fileName1+ "?dcPath=" + datacenterName + "&dsName=" + dataStoreName;
			HttpURLConnection conn = getHTTPConnection(si.getServerConnection(),uploadUrl);
			
			File file = new File(localFilePath);
			// Fixed-length streaming sends the body without buffering it in memory and with a
			// Content-Length equal to the file's length.
			int fileLength = (int) file.length();
			conn.setFixedLengthStreamingMode(fileLength);
			/*read the file and write it to the outputstream*/
			OutputStream out = conn.getOutputStream();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(localFilePath));
				byte[] buffer = new byte[1024];
				int bytesRead=0;
				while ((bytesRead=fis.read(buffer)) > 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				if (fis != null)
					fis.close();
				out.close();
			}

			// Reading the response code completes the request; an HTTP error status counts as
			// a failed upload.
			int responseCode = conn.getResponseCode();
			conn.disconnect();
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				vLogger.debug("uploadFileToDatastore : HTTP status - {}", responseCode);
				return false;
			}
			return true;

		}catch (Exception e) {
			vLogger.debug("uploadFileToDatastore (2) : Exception - {}", e);
		}
		return false;
	}

	/**
	 * Prepares, without connecting, a PUT with the session cookie, an octet-stream content type
	 * and Expect: 100-continue; the caller sets the real length and writes the body.
	 */
	static HttpURLConnection getHTTPConnection(ServerConnection serverConnection,String uri) throws Exception{

		String sessionCookie = serverConnection.getVimService().getWsc().getCookie();

		URL url = new URL(uri);

		HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		/*set the cookie*/
		conn.setRequestProperty("Cookie", sessionCookie);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestProperty("Expect", "100-continue");
		conn.setRequestProperty("Content-Length", "1024");
		conn.setRequestMethod("PUT");
		return conn;

	}

	/**
	 * Registers [dataStoreName] vmDirName/vmxFileName as vmName in the datacenter's VM folder, as
	 * a VM rather than a template, in pool rp with no host given. True only when the register task
	 * succeeds.
	 */
	boolean registerVM(Datacenter datacenter, ResourcePool rp, Datastore datastore,
			String dataStoreName, String vmDirName, String vmName,String vmxFileName, String vSpherehost, int port) throws InvalidProperty, RuntimeFault, RemoteException, InterruptedException{
		vLogger.debug("Registering The Virtual Machine");
		Folder vmFolder = datacenter.getVmFolder();
		String vmfPath = "[" + dataStoreName + "] " + vmDirName + "/" + vmxFileName ;
		vLogger.debug("Registering the vm with vmx - " + vmfPath);
		vTaskinfo newVmTaskinfo = GetTaskStatus(vmFolder.registerVM_Task(vmfPath, vmName, false, rp, null),"Unable to register the vm.");
		if(newVmTaskinfo.status == 1){
			vLogger.debug("Vm Registered Succesfully");
			return true;
		}else{
			vLogger.debug(newVmTaskinfo.runTimeError);
		}
		vLogger.debug("Failed to register new VM machine");
		//vm cannot be registered.
		return false;
	}

	/**
	 * Reloads the VM's properties, then renames it to vmRename through a reconfigure. Remote
	 * faults are printed and the result is true in every path.
	 */
	boolean reloadVMTask(VirtualMachine virtualMachine, Datacenter datacenter, ResourcePool rp, Datastore datastore,
			String dataCenter,String dataStoreName, String vmRename, String vmDirName,String vmxFileName, int vmCount) {
		try {
			((ManagedEntity) virtualMachine).reload();
			VirtualMachineConfigSpec vmConfigspec = new VirtualMachineConfigSpec();
			vmConfigspec.setName(vmRename);
			ReconfigureVmTask(virtualMachine, vmConfigspec);
		} catch (RuntimeFault e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Applies the spec through reconfigVM_Task and waits; true only when the task succeeds, and
	 * remote faults are logged and give false.
	 */
	boolean ReconfigureVmTask(VirtualMachine virtualMachine,VirtualMachineConfigSpec vmConfigspec){
		try {
			vTaskinfo newVmTaskinfo = GetTaskStatus(virtualMachine.reconfigVM_Task(vmConfigspec),
					"Unable to reconfig vm task");
			if(newVmTaskinfo.status == 1){
				vLogger.debug("Reconfiguration Succeded .");
				return true;
			}else{
				vLogger.debug(newVmTaskinfo.runTimeError);
			}
			vLogger.debug("Reconfiguration failed ");
			return false;
		} catch (RemoteException e) {
			vLogger.debug("AddVMDisks : Exception - {}", e);
		}

		return false;
	}
	/**
	 * Replaces the last path element with diskName plus .vmd: with separator \, C:\bk\vm1\ and
	 * disk d1 give C:\bk\d1.vmd. The trailing separator is removed first so the parent, not the
	 * folder itself, is kept.
	 */
	public static String ContructPathForVmdFile(String basePath,String diskName,Logger vLogger)
	{
		if(basePath.endsWith(File.separator))
		{
			basePath =  basePath.substring(0, basePath.length()-1);
		}
		String temp = basePath.substring(0,(basePath.lastIndexOf(File.separator) + 1));
		String filePathWithName = temp + diskName;
		String path = filePathWithName + ".vmd";
		vLogger.debug(path);
		return path;
	}
	/**
	 * When the .vmd file built from vmdFilePath and vmName exists locally, looks up a VM whose
	 * UUID is vmName, destroys it (Destroy_Task removes it from inventory and deletes its files)
	 * and deletes the .vmd file. True only after both; a missing file, a missing VM or a failed
	 * destroy gives false.
	 */
	public static boolean CheckforExistenceOfTheVm(ServiceInstance serviceInstance,String vmdFilePath, String vmName,Logger vLogger)
			throws VimFault, RuntimeFault, RemoteException, InterruptedException
			{

		String filePath = ContructPathForVmdFile(vmdFilePath,vmName,vLogger);
		if(FileUtils.isFilePresent(filePath)){
			ManagedEntity vm = null;
			vm = getVmByUUID(serviceInstance, vmName);
			if(vm != null)
			{			
				vTaskinfo newVmTaskinfo = GetTaskStatus(((VirtualMachine)vm).destroy_Task(),
						"Unable to found existance of vm.");
				if(newVmTaskinfo.status == 1){
					vLogger.debug("Delete Task operation of Existed VM successful");
					FileUtils.deleteFile(filePath);
					return true;
				}

				vLogger.debug(newVmTaskinfo.runTimeError);
				vLogger.debug("Vm Deletion not successfull ::");
				return false;
			}
			vLogger.debug("vm not found");
			return false;
		}else{
			vLogger.debug("File Not Found :: "+filePath);
		}
		return false;
	}



	/**
	 * Keeps dIFileName when that file exists in dIFilePath; otherwise FileUtils picks the latest
	 * .info file in the folder. dIFilePath needs a trailing separator, as the name is appended
	 * directly.
	 */
	String getLastDiskInfoFileName(String dIFilePath, String dIFileName) {
		boolean fileEvaluation = FileUtils.isFilePresent(dIFilePath + dIFileName);
		String latestFileName = dIFileName;
		if(!fileEvaluation)
		{
			String[] filterFilesInFolder = FileUtils.filterFilesInFolder_Extension(dIFilePath,".info");
			latestFileName = FileUtils.getLatestDiskInfoFile(filterFilesInFolder, dIFilePath);
		}

		return latestFileName;
	}

	Set<VirtualDevice> GetAllAvailableCDDrives(VirtualMachine vm) {
		Set<VirtualDevice> cdDrives = new HashSet<VirtualDevice>();
		// traverse devices to get all CD-ROM drives
		VirtualDevice[] devices = vm.getConfig().getHardware().getDevice();
		for (int j = 0; j < devices.length; j++) {
			if (devices[j] instanceof VirtualCdrom) {
				VirtualDevice device = devices[j];
				cdDrives.add(device);
			}
		}
		return cdDrives;
	}

	public static String ConstructUrl(String esXHost, Integer Port, String url, boolean isHttps)
	{
		String vSphereUrl= "";
		if(isHttps)
			vSphereUrl = "https://";
		else
			vSphereUrl = "http://";

		vSphereUrl = vSphereUrl+""+esXHost+":"+Port+""+url;
		return vSphereUrl;
	}

	/**
	 * Form-encodes with URLEncoder, so spaces become +; with twoTimeEncoding the result is encoded
	 * again, turning each % into %25. A null input throws NullPointerException, and an unsupported
	 * encoding returns the input as it was.
	 */
	public static String urlEncodeTheString(String inputStr,String encodingType,Boolean twoTimeEncoding){
		try {
			if(twoTimeEncoding){
				inputStr = URLEncoder.encode(inputStr, encodingType);
				inputStr = URLEncoder.encode(inputStr, encodingType);
			}else{
				inputStr = URLEncoder.encode(inputStr, encodingType);
			}
		} catch (UnsupportedEncodingException e) {
			vLogger.debug("urlEncodeTheString : Encode Fails for string - {}", inputStr);
			vLogger.debug("urlEncodeTheString : Exception - {}", e);
			e.printStackTrace();
		}

		return inputStr;
	}

	/**
	 * True when any listed character occurs in finalDisplayPath: DC1 plus ds&2 gives true, and DC1
	 * plus ds2 gives false.
	 */
	public static Boolean DoubleEncoding(String[] problematicChars, String finalDisplayPath){
		Boolean twoTimeEncoding = false;
		for(int i=0;i<problematicChars.length;i++){
			if(finalDisplayPath != "" && finalDisplayPath.indexOf(problematicChars[i]) >= 0){
				twoTimeEncoding = true ;
				break;
			}
		}
		return twoTimeEncoding ;
	}

	/**
	 * Divides by 1024 until the value is at most 1023 or TB is reached, then formats up to three
	 * decimals: 5000000 bytes are 4882.8 KB, one step more gives 4.768 MB. Sizes below 1024 bytes
	 * stay in KB (512 gives 0.5 KB), and anything over 1023 TB is still shown in TB.
	 */
	public static String ConvertFromBytesToHumanReadable(double size) {
		String stringph = null;		
		double d;
		double kilobytes = (size / 1024);
		int i;
		for (i = 1,d = kilobytes; d > 1023 && i< 4 ; i++, d = d/1024) { 
		}
		DecimalFormat decimalformat = new DecimalFormat("#####.###");
		stringph = decimalformat.format(d);
		if(i == 2){
			stringph += ( " " + "MB" );
		}else if ( i == 3 ){
			stringph += ( " " + "GB" );
		}else if ( i == 4 ){
			stringph += ( " " + "TB" );
		}else{
			stringph += ( " " + "KB" );
		}
		return stringph;
	}

	/**
	 * Example: a/b/c with / gives a/b; a string without the delimiter, or a null or empty string,
	 * gives null.
	 */
	public static String removeFromLastOccurence(String str, String delim) {
		String strPrefix = null;
		if (null != str && str.length() > 0) {
			int lastIndex = str.lastIndexOf(delim);
			if (lastIndex != -1) {
				strPrefix = str.substring(0, lastIndex);
			}
		}
		return strPrefix;
	}

	/**
	 * Walks the folder tree depth first, extending folderPath by each child folder's name, and
	 * stores folderPath/<name> in dcFolder when it meets a datacenter with the same name and
	 * reference value as dataCenter. Errors are printed and end the walk.
	 */
	public static void getAndSetFolderPathToDC(Folder folder, Datacenter dataCenter, String folderPath,_PathToDatcenter dcFolder)
	{
		try{
			for (ManagedEntity childEntity : folder.getChildEntity()) {
				if (childEntity instanceof Folder)
				{
					String prefixPath = "";
					prefixPath = prefixPath + childEntity.getName();
					String tempDataCenterPath = "";
					tempDataCenterPath = folderPath + "/" + prefixPath; 
					getAndSetFolderPathToDC((Folder)childEntity, dataCenter,tempDataCenterPath,dcFolder);
					// Restores folderPath after the recursion, vm/X back to vm, so the next
					// sibling is appended to the right parent.
					folderPath = removeFromLastOccurence(tempDataCenterPath, "/");

				}else  if (childEntity instanceof Datacenter){
					String dcName = dataCenter.getName();
					String dcMOR = dataCenter.getMOR().val;
					String tempdcName = childEntity.getName();
					String tempdcMOR = childEntity.getMOR().val;
					System.out.println("DCNames :: "+dcName+" = "+tempdcName);
					System.out.println("DC MOR Values :: "+dcMOR+" = "+tempdcMOR);
					if(tempdcName.equals(dcName) && tempdcMOR.equals(dcMOR))
					{
						String resultPath = folderPath +"/"+ childEntity.getName();
						dcFolder.dataCenterPath = resultPath;
						System.out.println("REsult Path :: "+resultPath);
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Searches only below folders that are direct children of the root folder and stops at the
	 * first that yields a path; a datacenter placed directly under the root gives null. Example:
	 * root child folder F1 holding datacenter DC1 gives F1/DC1.
	 */
	public static String ConstructFolderPathForDC(ServiceInstance serviceInstance, Datacenter dataCenter)
	{
		Folder rootFolder = serviceInstance.getRootFolder();
		String dataCenterPath = null;
		_PathToDatcenter dcFolder = new _PathToDatcenter();
		try{
			for (ManagedEntity childEntity : rootFolder.getChildEntity()) {
				if (childEntity instanceof Folder) {
					String prefixPath = childEntity.getName();
					getAndSetFolderPathToDC(((Folder) childEntity),dataCenter,prefixPath,dcFolder);
					if(dcFolder.dataCenterPath != null)
					{
						dataCenterPath = dcFolder.dataCenterPath;
						break;
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return dataCenterPath;
	}

	/*
	 * Removes a single trailing slash from the display path, if present.
	 */
	public static String removeTailingSlash(String displayPath) {
		if(displayPath != null){
			if(displayPath.endsWith("/")){
				displayPath = displayPath.substring(0, (displayPath.length()-1));
			}
		}
		return displayPath;
	}

	/**
	 * Drops double quotes, %, backslashes and slashes: my/vm%1 gives myvm1.
	 */
	static String RemoveSpecilCharectersInVMName(String vmName) {

		vmName = vmName.replace("\"","");

		vmName = vmName.replace("%","");

		vmName = vmName.replace("\\","");        

		vmName = vmName.replace("/",""); 

		return vmName;
	}
	/**
	 * Drops ? { } / \ and : from folder names, as createFolderForVmRestore uses it: a:b/c gives
	 * abc.
	 */
	static String RemoveSpecilCharectersInVMFolderName(String vmFolderName) {

		vmFolderName = vmFolderName.replace("?","");

		vmFolderName = vmFolderName.replace("{","");

		vmFolderName = vmFolderName.replace("}",""); 

		vmFolderName = vmFolderName.replace("/","");        

		vmFolderName = vmFolderName.replace("\\",""); 

		vmFolderName = vmFolderName.replace(":","");

		return vmFolderName;
	}
	static String RemoveSpecilCharectersInVMDiskName(String vmDiskName) {

		vmDiskName = vmDiskName.replace(":","");

		return vmDiskName;
	}

	/**
	 * Finds the VM folder link by browsing the /folder pages three levels deep: the root listing
	 * for the datacenter, that page for the datastore, that page for the folder. Each found href
	 * is server-relative and gets rootUrl prefixed. A miss at one level is warned, and since
	 * getHtmlContent and GetComponentUrl then return null, the final result is null.
	 */
	static String GetVMFolderURL(ServerConnection serverConnection, String rootElementUrl,String dataCenterName, String datastoreName, String folderName, Logger vLogger){
		String rootUrl = rootElementUrl;
		if(rootUrl.endsWith("/")){
			rootUrl = rootUrl.substring(0, (rootUrl.length() -1));
		}
		String datacenter_contentHtml = SphereUtils.getHtmlContent(serverConnection, rootUrl+"/folder", vLogger);
		String datacenterUrl = SphereUtils.GetComponentUrl(datacenter_contentHtml,dataCenterName,1, vLogger);
		if(datacenterUrl != null){
			datacenterUrl = rootUrl+datacenterUrl;
		}else{
			vLogger.warn("Error : Unable to browse datacenter element : "+dataCenterName);
		}
		String datastore_contentHtml = SphereUtils.getHtmlContent(serverConnection, datacenterUrl, vLogger);
		String datastoreUrl = SphereUtils.GetComponentUrl(datastore_contentHtml,datastoreName,2, vLogger);
		if(datastoreUrl != null){
			datastoreUrl = rootUrl+datastoreUrl;
		}else{
			vLogger.warn("Error : Unable to browse datacenter element : "+datastoreName+" in datacenter : "+dataCenterName);
		}
		String folder_contentHtml = SphereUtils.getHtmlContent(serverConnection, datastoreUrl, vLogger);
		String vmfolderUrl = SphereUtils.GetComponentUrl(folder_contentHtml,folderName,3, vLogger);
		if(vmfolderUrl != null){
			vmfolderUrl = rootUrl+vmfolderUrl;
		}else{
			vLogger.warn("Error : Unable to browse folder element : "+folderName+" in datastore : "+datastoreName+" in datacenter : "+dataCenterName);
		}
		return vmfolderUrl;
	}

	/**
	 * Cuts each <a ...>...</a> fragment out of htmlContent, parses it alone as XML and maps its
	 * text to its href; fragments that aren't well-formed XML are printed and skipped. Returns the
	 * href whose text equals nameToSearch, with a trailing / removed from the text at level 3, or
	 * null; repeated texts keep the last href.
	 */
	static String GetComponentUrl(String htmlContent, String nameToSearch, int level, Logger vLogger){
		try{
			int from = -1,to=-1;
			Map<String,String> elements = new HashMap<String,String>();
			while(true){
				from= htmlContent.indexOf("<a ", from);
				if(from < 0){
					break;
				}
				to = htmlContent.indexOf("</a>", from);
				if(to < from){
					break;
				}
				String xml = htmlContent.substring(from, to+4);
				try {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));
					doc.getDocumentElement().normalize();
					NodeList nList = doc.getElementsByTagName("a");
					for (int anchorTemp = 0; anchorTemp < nList.getLength(); anchorTemp++) {
						Node node = nList.item(anchorTemp);
						Element element = (Element)node;
						String textContent = element.getTextContent();
						String href = element.getAttribute("href");
						elements.put(textContent,href);
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The next search starts at the previous </a>, which can't match <a followed by a
				// space, so the scan moves forward each round.
				from = to;
			}
			for(Map.Entry<String,String> entry : elements.entrySet()){
				String key = entry.getKey();
				if(level == 3 && key.endsWith("/")){
					key = key.substring(0, (key.length()-1));
				}
				String value = entry.getValue();
				if(key.equals(nameToSearch)){
					return value;
				}
			}
		}catch(Exception e){
			vLogger.debug("GetComponentUrl : Exception :"+e);
		}
		return null;
	}

	/**
	 * True when earlier snapshots exist but change tracking reported nothing (length 0 or less and
	 * zero changed blocks), telling the caller to read the whole disk. Length 0, 0 blocks and one
	 * previous snapshot give true; a null or empty snapshot list gives false.
	 */
	public static boolean CheckCBTTrackingFailedCase(long mChangedLength, int mNumberOfChangedBlocks, List<String> mPreviousSnapshots, Logger vLogger){

		boolean setDisklength = false;
		if(mPreviousSnapshots != null && mChangedLength <= 0 && mNumberOfChangedBlocks == 0 && mPreviousSnapshots.size() > 0 ){
			vLogger.debug("Setting Disk Change Length to read entire disk when CBT tracking fails and if snapshot is present.");
			setDisklength = true;
		}
		return setDisklength;
	}

	/*
	1 - Start 
	2 - Stop
	3- suspend
	4- Resume / Start  
	 */
	public static boolean DoVMStateOperations(VirtualMachine taskVM, int action) throws Exception{

		// The task is started before the power state is read, and only if that state still equals
		// disputeState is the task waited on and its failure thrown. An unknown action starts no
		// task, and since no state equals the empty disputeState the method returns true. Action 4
		// starts power-on only from suspended.
		String operationFailureReason = "";
		String disputeState = "";
		String operation = "";
		try{
			Task operationTask = null;
			switch(action){
			case 1:
			{
				disputeState = "poweredOff";
				operation = "poweredOn";
				operationTask = taskVM.powerOnVM_Task(null);
				break;
			}
			case 2:
			{
				disputeState = "poweredOn";
				operation = "poweredOff";
				operationTask = taskVM.powerOffVM_Task();
				break;
			}
			case 3:
			{
				disputeState = "poweredOn";
				operation = "suspend";
				operationTask = taskVM.suspendVM_Task();
				break;
			}
			case 4:
			{
				disputeState = "suspended";
				operation = "poweredOn";
				if (taskVM.getSummary().runtime.powerState.toString().equals(disputeState))
					operationTask = taskVM.powerOnVM_Task(null);
				break;
			}
			default:
			{
				break;
			}
			}

			if(taskVM.getSummary().runtime.powerState.toString().equals(disputeState))
			{
				if(operationTask.waitForTask()=="success"){
					System.out.println("VM "+operation+" task completed");
				}else {
					String operationTaskResult = "";
					TaskInfo taskInfo = operationTask.getTaskInfo();
					if(taskInfo.getState() == TaskInfoState.error ) {
						operationTaskResult = taskInfo.getError().getLocalizedMessage();
						if(operationTaskResult != null && !operationTaskResult.isEmpty()){
							System.out.println("Vm "+operation+" task failed :: "+operationTaskResult);
							throw new Exception(operationTaskResult);
						}
					}
					System.out.println("Vm "+operation+" task failed");
					operationFailureReason = " Failed to "+operation+" the Virtual Machine";
					throw new Exception(operationFailureReason);
				}
			}

		}catch(RemoteException | InterruptedException e){
			e.printStackTrace();
			System.out.println("Vm "+operation+" Failure");
			operationFailureReason = " Failed to "+operation+" the Virtual Machine "+e.getMessage()+" :: "+e.getLocalizedMessage();
			throw new Exception(operationFailureReason);
		}
		return true;
	}

	/**
	 * Example: c:\data and c:/data give C:\; a path without a colon or without any slash gives an
	 * empty string.
	 */
	public static String GetDriveLetter(String path) {
		String s = "";
		if(path.contains(":") && (path.contains("\\") || path.contains("/")))
		{
			String[] st=path.split(":");
			s=st[0].toUpperCase()+":\\";
		}
		return s;
	}
	/**
	 * Copies the disk paths VMware Tools reports for the guest's file systems, such as C:\, into
	 * guestdrive in report order, with their count.
	 */
	public static _GuestDriveLetter GetDrivelettersFromGuestMachine(VirtualMachine vm,_GuestDriveLetter guestdrive, Logger vLogger)
	{
		GuestDiskInfo[] disk = vm.getGuest().getDisk();
		guestdrive.driveLetterCount = disk.length;
		vLogger.debug("disks count in GuestMachine is "+guestdrive.driveLetterCount);
		guestdrive.driveLetterInGuestMachine = new String[guestdrive.driveLetterCount];
		int index = 0;
		for(GuestDiskInfo disk1:disk){
			guestdrive.driveLetterInGuestMachine[index] = disk1.getDiskPath();
			vLogger.debug("Drive letter present in Guest Machine is "+guestdrive.driveLetterInGuestMachine[index]);
			index++;
		}
		return guestdrive;
	}
	/**
	 * Exact, case-sensitive match of Path against the reported disk paths, so C:\ matches but C:
	 * and c:\ don't; no reported drives gives false.
	 */
	public static boolean ValidatingDriveLetter(String Path, _GuestDriveLetter guestdrive, Logger vLogger)
	{
		boolean result = false;
		vLogger.debug("Going to check whether given drive letter present in guest machine...");
		if(guestdrive.driveLetterCount > 0)
			result = Arrays.asList(guestdrive.driveLetterInGuestMachine).contains(Path);
		vLogger.debug("Is given drive present in Guest Machine : "+result);
		return result;
	}

	/**
	 * Returns the hosts of the compute resource owning the VM's resource pool, so for a clustered
	 * VM every host in the cluster, not only the one running it. null when that list is empty or
	 * the lookup throws.
	 */
	public static HostSystem[] GetVMParentHost(ServiceInstance serviceInstance, VirtualMachine vm, Logger vLogger)
	{
		try{
			HostSystem[] hosts = vm.getResourcePool().getOwner().getHosts();
			if(hosts.length > 0)
				return hosts;
			else
				vLogger.debug("Host object not found for the VM : "+vm.getName());
		}catch (Exception e) {
			vLogger.debug("Error while getting VM parent : ", e);
		}
		return null;
	}



	/**
	 * Same request setup as getHTTPConnection but with a given cookie, such as the ticket from
	 * GetCGIFileDownloadCookieForUpload; it is returned unconnected.
	 */
	static HttpURLConnection getInputHTTPConnectionForUpload(String cookie, String url) throws Exception {
		URLConnection urlConn = new URL(url).openConnection();

		HttpURLConnection httpConn = (HttpURLConnection) urlConn;

		httpConn.setDoOutput(true);
		httpConn.setRequestProperty("Cookie", cookie);
		httpConn.setRequestProperty("Content-Type", "application/octet-stream");
		httpConn.setRequestProperty("Expect", "100-continue");
		httpConn.setRequestProperty("Content-Length", "1024");
		httpConn.setRequestMethod("PUT");

		return httpConn;
	}

	/**
	 * Opens and connects at once with the given cookie; callers read its input stream.
	 */
	static HttpURLConnection getInputHTTPConnection(String cookie, String url) throws Exception {
		URLConnection urlConn = new URL(url).openConnection();

		HttpURLConnection httpConn = (HttpURLConnection) urlConn;

		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setAllowUserInteraction(true);
		httpConn.setRequestProperty("Cookie", cookie);
		httpConn.connect();
		return httpConn;
	}

	/** Getting token for download */
	static String GetCGIFileDownloadCookie(ServiceInstance instance, String reqUrl, Logger logger) {
		String cookie = null;
		try {
			// The generic service ticket is requested for httpGet on exactly reqUrl, so each URL
			// needs its own cookie. Any failure is logged and null returned.
			SessionManagerHttpServiceRequestSpec httpServiceRequestSpec = new SessionManagerHttpServiceRequestSpec();
			httpServiceRequestSpec.setMethod("httpGet");
			httpServiceRequestSpec.setUrl(reqUrl);
			ManagedObjectReference sm = instance.getServiceContent().getSessionManager();
			SessionManager sessionManager = (SessionManager) MorUtil.createExactManagedObject(instance.getServerConnection(), sm);
			SessionManagerGenericServiceTicket ticket = sessionManager.acquireGenericServiceTicket(httpServiceRequestSpec);

			class TrustAllHostnameVerifier implements HostnameVerifier {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			}
			new TrustAllHostnameVerifier();

			// Cookie form vmware_cgi_ticket=<ticket id>, sent instead of the session cookie.
			cookie = "vmware_cgi_ticket=" + ticket.getId();
		} catch (Exception e) {
			logger.debug("Error while getting download tocken", e);
		}
		return cookie;
	}

	/** Getting token for upload */
	static String GetCGIFileDownloadCookieForUpload(ServiceInstance instance, String reqUrl, Logger logger) throws RuntimeFault, RemoteException {
		String cookie = null;

		SessionManagerHttpServiceRequestSpec httpServiceRequestSpec = new SessionManagerHttpServiceRequestSpec();
		// Same ticket request for httpPut; here faults propagate instead of giving null.
		httpServiceRequestSpec.setMethod("httpPut");
		httpServiceRequestSpec.setUrl(reqUrl);
		ManagedObjectReference sm = instance.getServiceContent().getSessionManager();
		SessionManager sessionManager = (SessionManager) MorUtil.createExactManagedObject(instance.getServerConnection(), sm);
		SessionManagerGenericServiceTicket ticket = sessionManager.acquireGenericServiceTicket(httpServiceRequestSpec);

		class TrustAllHostnameVerifier implements HostnameVerifier {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		}
		new TrustAllHostnameVerifier();
		cookie = "vmware_cgi_ticket=" + ticket.getId();
		return cookie;
	}

	/** Downloading the VM file into the backup folder */
	static boolean GetHTTPStreamAsFile(HttpURLConnection conn, String name) throws Exception {
		// The output file is created before the stream is read, so a failed request leaves an
		// empty or partial file; true comes only after the whole stream is copied.
		FileOutputStream output = new FileOutputStream(name);

		InputStream input = null;
		try {
			input = conn.getInputStream();
			int read;
			byte[] bytes = new byte[102400];
			while ((read = input.read(bytes)) != -1) {
				output.write(bytes, 0, read);
			}
		} finally {
			output.close();
			if (input != null)
				input.close();
		}
		return true;
	}

	/** Method to get the Host version */
	static String GetHostAPIVersion(ServiceInstance instance) {
		return instance.getAboutInfo().apiVersion;
	}

	/**
	 * Saves the VM's configuration files into downloadFolder and records them in the caller's
	 * savedFileList, which is cleared first. On vCenter, unless compareVersion reports 6.7.3 as
	 * the higher version, the .vmx alone is fetched straight from each host of the VM with a
	 * service ticket and the first success returns. Otherwise, or when every host fails, the
	 * folder listing path runs.
	 */
	static _DownloadFiles downloadBackupFiles(ServiceInstance serviceInstance, VirtualMachine machine, String dataCenter,
			String downloadFolder, Logger logger, Map<String, String> savedFileList) {
		_DownloadFiles downloadFiles = new _DownloadFiles();
		try {
			ArrayList<String> Extensions = new ArrayList<String>();
			savedFileList.clear();
			downloadFiles.savedFileList = savedFileList;
			String hversion1 = SphereUtils.GetHostAPIVersion(serviceInstance);
			int vresp = StringUtil.compareVersion("6.7.3", hversion1);
			logger.debug("HostVersion :: " + hversion1);
			if (SphereUtils.isVcenter(serviceInstance) && (vresp != StringUtil.FIRST_VERSION_IS_HIGHER)) {
				logger.debug("Downloading VMX using one time call");
				logger.debug("Downloading only VMX. Skipping nvram");
				try {
					// Direct host requests use ha-datacenter as dcPath, with the datastore name
					// cut from the vmx path between [ and ].
					String datacenter1 = "ha-datacenter";
					HostSystem[] hosts = SphereUtils.GetVMParentHost(serviceInstance, machine, logger);
					logger.debug("Count of hosts mounted to the VM : " + hosts.length);
					if (hosts != null) {
						for (HostSystem host : hosts) {
							try {
								logger.debug("Checking VMX in the host : " + host.getName());
								String serviceUrl = "https://" + host.getName();
								String vmpathname = machine.getConfig().getFiles().vmPathName;
								int datastoreends = vmpathname.indexOf(']');
								String[] arr = parseDatastoreAndFolderAndFilename(vmpathname);
								String dataStoreName = vmpathname.substring(1, datastoreends).trim();
								String CgiUploadCookie = null;
								String reqUrl = "";
								Boolean twoTimeEncoding = DoubleEncoding(problematicChars, datacenter1+ dataStoreName);
								logger.debug("twoTimeEncoding :" + twoTimeEncoding);
								String vmxNmae = arr[2];
								String vmFolderName = arr[1];
								vmxNmae = urlEncodeTheString(vmxNmae, "UTF-8", false);
								vmFolderName = urlEncodeTheString(vmFolderName, "UTF-8", false);
								
								datacenter1 = urlEncodeTheString(datacenter1, "UTF-8", twoTimeEncoding);
								dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
								logger.debug("serverDirectoryName :" + vmFolderName + ":: dataCenterName ::" + datacenter1
										+ ":: dataStoreName ::" + dataStoreName + ":: vmFolderName ::" + vmFolderName + ":: vmxNmae ::" + vmxNmae);
								reqUrl = serviceUrl + "/folder/" + vmFolderName + "/" + vmxNmae + "?dcPath=" + datacenter1
										+ "&dsName=" + dataStoreName;
								reqUrl = reqUrl.replaceAll("&amp;", "&");
								logger.debug("Configuration file URL : " + reqUrl);
								CgiUploadCookie = SphereUtils.GetCGIFileDownloadCookie(serviceInstance, reqUrl, logger);
								HttpURLConnection _get = SphereUtils.getInputHTTPConnection(CgiUploadCookie, reqUrl);
								// The saved name is the URL-decoded part between the last / and
								// the ?, such as vm1.vmx.
								String tempFileName22 = URLDecoder.decode(
										reqUrl.substring(reqUrl.lastIndexOf("/") + 1, reqUrl.indexOf("?")), "UTF-8");
								String destFile222 = "";

								if (downloadFolder.endsWith(File.separator))
									destFile222 = downloadFolder + tempFileName22;
								else
									destFile222 = downloadFolder + File.separator + tempFileName22;
								if (SphereUtils.GetHTTPStreamAsFile(_get, destFile222)) {
									Extensions.add("%2evmx?");
									logger.info("Downloaded File Extension : %2evmx?");
									downloadFiles.savedFileList.put(destFile222, tempFileName22);
									return downloadFiles;
								}
							} catch (Exception e) {
								logger.debug("Downloading VMX : Exception - {}", e);
								logger.debug("VMX File backup failed");
							}
						}
					}
				} catch (Exception e) {
					logger.debug("Downloading VMX : Exception - {}", e);
					logger.debug("VMX File backup failed");
				}
				logger.debug("Downloading VMX using one time call is not worked. Fallbacking to folder server call");
			}
			downloadFiles = SphereUtils.downloadBackupFilesOlderVersion(serviceInstance, machine, dataCenter,
					downloadFolder, downloadFiles, Extensions, logger);
			return downloadFiles;

		} catch (Exception e) {
			errCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
			logger.debug("downloadBackupFiles : Exception2 - {}", e);
			downloadFiles.Status = false;
			return downloadFiles;
		}
	}

	/**
	 * Prefers the folder URL found by browsing the /folder pages with GetVMFolderURL. When that
	 * gives null or throws, it builds the URL itself, double-encoding datacenter and datastore
	 * when # % & or + occur in the folder, datacenter or datastore name.
	 */
	private static String generateServerUrl(String cloneSrcFolder, String serviceUrl, String dataCenter,
			ServerConnection serverConnection, Logger logger) {
		String[] arr = null;
		if (cloneSrcFolder.endsWith(".vmx"))
			arr = parseDatastoreAndFolderAndFilename(cloneSrcFolder);
		else
			arr = parseDatastoreAndFoldername(cloneSrcFolder);

		String datastore = arr[0];
		String serverDirectoryName = arr[1];
		String reqURL = null;
		try {
			reqURL = GetVMFolderURL(serverConnection, serviceUrl, dataCenter, datastore, serverDirectoryName, logger);
			if (reqURL != null) {
				logger.debug("Constructed VM folder to get configurations : " + reqURL);
				return reqURL;
			}
			logger.debug("Failed to get VM replica source folder : " + reqURL);
		} catch (Exception logExp) {
			logger.debug("Failed to get VM replica source folder Exception (Ignorable) : ", logExp);
		}
		;
		Boolean twoTimeEncoding = DoubleEncoding(problematicChars, serverDirectoryName + dataCenter + datastore);
		logger.debug("twoTimeEncoding :" + twoTimeEncoding);
		serverDirectoryName = urlEncodeTheString(serverDirectoryName, "UTF-8", false);
		dataCenter = urlEncodeTheString(dataCenter, "UTF-8", twoTimeEncoding);
		datastore = urlEncodeTheString(datastore, "UTF-8", twoTimeEncoding);
		logger.debug("serverDirectoryName :" + serverDirectoryName + ":: dataCenterName ::" + dataCenter
				+ ":: dataStoreName ::" + datastore);
		if (serverDirectoryName == null) {
			reqURL = serviceUrl + "/folder?dcPath=" + dataCenter + "&dsName=" + datastore;
		} else {
			reqURL = serviceUrl + "/folder/" + serverDirectoryName + "?dcPath=" + dataCenter + "&dsName="
					+ datastore;
		}
		return reqURL;
	}

	/**
	 * Replaces the static pattern list that every later filesToDownload call uses, across all
	 * instances.
	 */
	public void filesToDownload(String[] fileNames) {
		SphereUtils.filesToBeDownloaded = fileNames;
	}

	/**
	 * Downloading the target backup files
	 */
	static _DownloadFiles downloadBackupFilesFromTarget(ServiceInstance serviceInstance, VirtualMachine machine,
			String dataCenter, String downloadFolder, Logger logger, Map<String, String> savedFileList) {
		_DownloadFiles downloadFiles = new _DownloadFiles();
		try {
			ArrayList<String> Extensions = new ArrayList<String>();
			savedFileList.clear();
			downloadFiles.savedFileList = savedFileList;
			String hversion1 = SphereUtils.GetHostAPIVersion(serviceInstance);
			int vresp = StringUtil.compareVersion("6.7.3", hversion1);

			logger.debug("HostVersion :: " + hversion1);

			// Same version test as downloadBackupFiles, but the direct path lists each host's VM
			// folder and downloads every matching file, not only the .vmx. An exception there
			// falls back to the folder listing path.
			if (SphereUtils.isVcenter(serviceInstance) && (vresp != StringUtil.FIRST_VERSION_IS_HIGHER)) {
				try {
					downloadFiles = downloadBackupFilesHigherVersion(serviceInstance, machine, dataCenter,
							downloadFolder, downloadFiles, Extensions, logger);
					return downloadFiles;
				} catch (Exception e) {
					logger.debug("Downloading files : Exception - {}", e);
					logger.debug("File backup failed");
				}
				logger.debug("Downloading files using one time call is not worked. Fallbacking to folder server call");
			}
			
			downloadFiles = downloadBackupFilesOlderVersion(serviceInstance, machine, dataCenter, downloadFolder,
					downloadFiles, Extensions, logger);
			return downloadFiles;

		} catch (Exception e) {
			errCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
			logger.debug("downloadBackupFiles : Exception2 - {}", e);
			downloadFiles.Status = false;
			return downloadFiles;
		}
	}

	/**
	 * Lists each VM folder (vmx folder, snapshot, suspend and log directories) through the
	 * connection's /folder pages and downloads the matching links. Status is set false, with
	 * errCode, when no vmx pattern was recorded in Extensions; otherwise Status is left as it was.
	 */
	static _DownloadFiles downloadBackupFilesOlderVersion(ServiceInstance serviceInstance, VirtualMachine machine,
			String dataCenter, String downloadFolder, _DownloadFiles downloadFiles, ArrayList<String> Extensions,
			Logger logger) {
		String serviceUrl = machine.getServerConnection().getUrl().toString().replace("/sdk", "");
		int SNo = 0;
		int fCount = 0;
		String[] cloneSrcFolders = getVmFolders(machine);
		String reqURL = null;
		for (String cloneSrcFolder : cloneSrcFolders) {
			reqURL = generateServerUrl(cloneSrcFolder, serviceUrl, dataCenter, machine.getServerConnection(), logger);
			String htmlContent = getHtmlContent(machine.getServerConnection(), reqURL, logger);
			if (htmlContent == null) {
				logger.debug("Html Content is empty for URL : " + reqURL);
			} else {
				ArrayList<String> hrefs = parseHtmlForHref(htmlContent);
				if (hrefs.isEmpty()) {
					logger.debug("No Hrefs found in HTML content : " + reqURL);
				} else {
					downloadFiles = filesToDownload(null, machine, serviceUrl, downloadFolder, hrefs, downloadFiles,
							Extensions, logger);
				}
			}
		}
		boolean vmxFile = Extensions.contains("%2evmx?")? true : false;
		boolean vmx = Extensions.contains(".vmx?")? true : false;

		if (!(vmxFile || vmx)) {
			errCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
			logger.debug("VMX file not backuped");
			downloadFiles.Status = false;
		}
		return downloadFiles;
	}

	// Downloading files for higher version of host

	static _DownloadFiles downloadBackupFilesHigherVersion(ServiceInstance serviceInstance, VirtualMachine machine,
			String dataCenter, String downloadFolder, _DownloadFiles downloadFiles, ArrayList<String> Extensions,
			Logger logger) {
		String datacenter1 = "ha-datacenter";
		HostSystem[] hosts = SphereUtils.GetVMParentHost(serviceInstance, machine, logger);
		logger.debug("Count of hosts mounted to the VM : " + hosts.length);
		int SNo = 0;
		int fCount = 0;
		if (hosts != null) {
			for (HostSystem host1 : hosts) {
				try {
					System.out.println("Checking VMX in the host : " + host1.getName());
					String serviceUrl = "https://" + host1.getName();
					String vmpathname = machine.getConfig().getFiles().vmPathName;
					int datastoreends = vmpathname.indexOf(']');
					String[] arr = parseDatastoreAndFolderAndFilename(vmpathname);
					String dataStoreName = vmpathname.substring(1, datastoreends).trim();
					Boolean twoTimeEncoding = DoubleEncoding(problematicChars, datacenter1+ dataStoreName);
					logger.debug("twoTimeEncoding :" + twoTimeEncoding);
					String vmFolderName = arr[1];
					vmFolderName = urlEncodeTheString(vmFolderName, "UTF-8", false);
					datacenter1 = urlEncodeTheString(datacenter1, "UTF-8", twoTimeEncoding);
					dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
					logger.debug("serverDirectoryName :" + vmFolderName + ":: dataCenterName ::" + datacenter1
							+ ":: dataStoreName ::" + dataStoreName + ":: vmFolderName ::" + vmFolderName);
					String serverUrl = serviceUrl + "/folder/" + vmFolderName + "?dcPath=" + datacenter1 + "&dsName="
							+ dataStoreName;
					logger.debug("serverUrl :" + serverUrl);
					ArrayList<String> hrefs = parseHtmlContentForHigherVersion(serviceInstance, serverUrl, logger);
					downloadFiles = filesToDownload(serviceInstance, null, serviceUrl, downloadFolder, hrefs,
							downloadFiles, Extensions, logger);
				} catch (Exception e) {
					logger.debug("Downloading files : Exception - {}", e);
					logger.debug("File backup failed");
				}
			}
			boolean encodedVmx = Extensions
					.contains(evmxFile)? true : false;
			boolean vmx = Extensions.contains(vmxFile)? true : false;

			if (!(encodedVmx || vmx)) {
				errCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
				logger.debug("VMX file not backuped");
				downloadFiles.Status = false;
			}
		}
		return downloadFiles;
	}

	/** Geteting the html file from the folder URL */
	static ArrayList<String> parseHtmlContentForHigherVersion(ServiceInstance serviceInstance, String reqUrl,
			Logger logger) throws Exception {
		// Fetches the folder page with a GET service ticket for exactly that URL and returns its
		// hrefs; network failures propagate as exceptions.
		String CgiDownloadCookie = SphereUtils.GetCGIFileDownloadCookie(serviceInstance, reqUrl, logger);
		HttpURLConnection connection = getInputHTTPConnection(CgiDownloadCookie, reqUrl);
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		StringBuffer stringBuffer = new StringBuffer();
		String line;
		while ((line = bufferReader.readLine()) != null) {
			stringBuffer.append(line);
		}
		bufferReader.close();
		connection.disconnect();
		String htmlContent = stringBuffer.toString();
		if (htmlContent == null) {
			logger.debug("Html Content is empty for URL : " + reqUrl);
		}
		ArrayList<String> hrefs = parseHtmlForHref(htmlContent);
		if (hrefs.isEmpty()) {
			logger.debug("No Hrefs found in HTML content : " + reqUrl);
		}
		return hrefs;
	}

	/**
	 * Downloads one link with its own GET ticket into downloadFolder under the decoded file name
	 * and records path to name in savedFileList; Status is not changed here.
	 */
	static _DownloadFiles getHtmlFileUsingServiceInstance(ServiceInstance instance, String reqUrl,
			String downloadFolder, _DownloadFiles downloadFiles) throws Exception {
		String tempFileName2 = URLDecoder.decode(reqUrl.substring(reqUrl.lastIndexOf("/") + 1, reqUrl.indexOf("?")),
				"UTF-8");
		String destFile2 = "";
		if (downloadFolder.endsWith(File.separator))
			destFile2 = downloadFolder + tempFileName2;
		else
			destFile2 = downloadFolder + File.separator + tempFileName2;
		reqUrl = reqUrl.replaceAll("&amp;", "&");
		HttpURLConnection _get = getInputHTTPConnection(GetCGIFileDownloadCookie(instance, reqUrl, vLogger), reqUrl);
		if (GetHTTPStreamAsFile(_get, destFile2)) {
			_get.disconnect();
			downloadFiles.savedFileList.put(destFile2, tempFileName2);
		}
		return downloadFiles;
	}

	/**
	 * Downloading the files based on given extension
	 */
	static _DownloadFiles filesToDownload(ServiceInstance serviceInstance, VirtualMachine machine, String serviceUrl,
			String downloadFolder, ArrayList<String> hrefs, _DownloadFiles downloadFiles,
			ArrayList<String> Extensions, Logger logger) {
		int SNo = 0;
		int fCount = 0;
		int i = 0;
		int extensionCount = 0;
		for (String href : hrefs) {
			// Each link is checked against the patterns in order and handled at most once: the
			// break after the first matching pattern stops further patterns, even when that
			// download failed.
			for (String extension : filesToBeDownloaded) {
				if (href.contains(extension)) {
					logger.debug("Downloading File Extention : " + extension);
					try {
						boolean eflatFiles = href.contains(eflatFile);
						boolean esesparseFiles = href.contains(esesparseFile);
						boolean flatFiles = href.contains(flatFile);
						boolean sesparseFiles = href.contains(sesparseFile);
						// Disk data files are never downloaded here
						if (!(eflatFiles || esesparseFiles || flatFiles || sesparseFiles)) {
							String reqUrl = serviceUrl + href;
							// Callers pass one of serviceInstance and machine: the ticket download
							// for direct host URLs, or the session-cookie download for the
							// connection's own folder pages.
							if (serviceInstance != null)
								downloadFiles = getHtmlFileUsingServiceInstance(serviceInstance, reqUrl, downloadFolder,
										downloadFiles);
							if (machine != null)
								downloadFiles = getHtmlFile(machine.getServerConnection(), reqUrl, downloadFolder,
										downloadFiles);
							// The pattern is recorded only when Status is true, and the vmx checks
							// of the calling methods rely on these records.
							if (downloadFiles.Status) {
								Extensions.add(extension);
								logger.debug("Downloaded File Extention : " + extension);
							}
						} else {
							logger.debug(" Not downloading file ", href);
						}
						break;
					} catch (Exception e) {
						logger.debug("downloadBackupFiles : Exception - {}", e);
						logger.debug("File backup failed : " + href);
						break;
					}
				}
			}
		}
		return downloadFiles;
	}

}
