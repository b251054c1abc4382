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

/*
 * Constants, shared fields and lookup helpers for vSphere inventory entities,
 * virtual machines, datacenters and virtual disk backing information.
 */
public class SphereUtils {
	public static final int DC_LEVEL 			= 1;
	public static final int DS_LEVEL 			= 2;
	public static final int VM_LEVEL 			= 3;
	public static final int ORACLE_LOG_TRUNCATION = 1;
	public static final int ORACLE_DB_CONSISTENT = 0;
	public static final int TRUNCATE_LOG_ENABLED = 1;
	public static final int ORACLE_LOG_TRUNCATION_BASED_ON_TIME = 1;
	public static final int ORACLE_LOG_TRUNCATION_BASED_ON_SIZE = 2;
	public static final int BEFORE_SNAPSHOT = 0;
	public static final int AFTER_SNAPSHOT = 1;
	public static final int CONSISTENT_SUCCESS = 1;
	public static final int NO_ORACLE_DATABASE	= -1;
	public static final int CONSISTENT_FAILURE	= 0;
	public static final int DB_ALREADY_IN_BACKUP_MODE = 5;
	public static final int NOT_INSTALLED			= 0;
	public static final int INSTALLED				= 1;
	public static final int APPAWARE_DISABLED = 0;
	public static final int IGNORE_FAILURE = 1;
	public static final int VM_REPLICATION = 1;
	protected static final String VSS_EXE_LOCATION = "\\AppAware\\VSSRequestor.exe";
	protected static final String GUEST_TOOL_INSTALLER = "\\AppAware\\AppawareVmwareGuestTool.exe";
	protected static final String MIMEVEX_ORACLE_CLIENT_INSTALLER = "\\AppAwareOracle\\MimevexOracleClient.exe";
	protected static final String WRITERS_STATUS = "\\AppAware\\WriterStatus.txt"; 
	protected static final String APPLICATION_XML = "\\AppAware\\ApplicationDetails.xml";
	protected static final String DRIVE_DETAILS_REQUESTOR_LOCATION = "\\DriveDetails\\ScriptToGetDriveDetails.bat";
	protected static final String DRIVE_DETAILS_FILE_LOCATION = "\\DriveDetails\\VMDriveDetails.txt";
	protected static final String CONSISTENT_STATUS = "\\AppAwareOracle\\OracleConsistentStatus.xml";
	private static final String VBDR_VERSION = "5.0.0";
	protected static final String APP_TOOL_VERSION_FILE_NAME = "GuestToolVersion.txt";
	
	protected static Map<String,String> savedFileList = new HashMap<String, String>();
	protected static Logger vLogger = null;
	private static boolean oracleExist = false;
	private static String errorMessage;
	private static String filesToBeDownloaded[] = {"%2evmx?", "%2envram?", ".vmx?", ".nvram?"};
	private static ErrorCodes errCode = ErrorCodes.RUN_TIME_ERROR;
	static final String problematicChars[] = {"#", "%", "&", "+"};

	static String evmxFile = "%2evmx?";
	static String vmxFile = ".vmx?";
	static String eflatFile = "%2dflat%2evmdk?";
	static String esesparseFile = "%2dsesparse%2evmdk?";
	static String flatFile = "flat.vmdk?";
	static String sesparseFile = "sesparse.vmdk?";
	
	  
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

	public static Boolean isVcenter(ServiceInstance si) {
		if (si.getAboutInfo().getApiType().equals("HostAgent")) {
			return false;
		} else if (si.getAboutInfo().getApiType().equals("VirtualCenter")) {
			return true;
		}
		return null;
	}
	
	public static Boolean isFreeVersionEsxi(ServiceInstance si) {
		if(si.getLicenseManager().getLicenses()[0].editionKey.equals("esxBasic.vram"))	
			return true;
		return false;
	}
	
	public static ArrayList<ManagedEntity> getHostList(ServiceInstance si) {
		return getEntityList(si, "HostSystem");
	}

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

	public static HostSystem getVmHost(VirtualMachine srcVM) {
		ManagedEntity me = null;
		ManagedObjectReference mor = srcVM.getRuntime().getHost();
		me = MorUtil.createExactManagedEntity(srcVM.getServerConnection(),
				mor);
		return (HostSystem) me;
	}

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
		if(!snapshotsList.isEmpty() && !isCBTEnabled){
			checkSnapListAndCBT.status = false ;
			System.out.println("VM is having snapshots and CBT is disabled for the VM. Can't proceed with the Process");
			checkSnapListAndCBT.errorMsg = "VM is having snapshots and CBT is disabled for the VM. Can't proceed with the Process";
		}

		return checkSnapListAndCBT ;


	}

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

	public static ManagedEntity getManagedEntityFromMOR(ServiceInstance si, String type, String val) {
		ManagedEntity me = null;
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.set_value(val);
		me = MorUtil.createExactManagedEntity(si.getServerConnection(), mor);
		return me;
	}
	
	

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

	public static ArrayList<VmDiskListing> getHarddiskListing(VirtualDevice[] vds,ServerConnection sc,boolean isFcdDisk) {
		ArrayList<VmDiskListing> al = new ArrayList<VmDiskListing>();
		ArrayList<Integer> alvd = new ArrayList<Integer>();
		ArrayList<Integer> idealvd = new ArrayList<Integer>();
		try {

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
						if (deviceType.indexOf("independent") != -1){
							System.out.println("Independent Disk..");
							continue;
						}
						vdl.deviceKey = vd.getKey();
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
						if(vdl.changeId == null) {
							vdl.changeId = "Nothing as of now";
						}
						vdl.dataStoreName = ds.getName();
						vdl.dataStoreType = ds.getSummary().getType();
						vdl.dataStoreUUID = vdfbinfo.datastore.val;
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
						vdl.vmDiskLocalName = vdl.deviceKey+".vmdk";
						vdl.vmSnapShotDisk = vdfbinfo.getFileName();
						vdl.vmParentSnapDisk = getImmediateParentDeviceFile(vdfbinfo).getFileName();
						vdl.vmDiskPath = getParentDeviceFile(vdfbinfo).getFileName();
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
			System.out.println("getHarddiskListing : Exception - "+e.getMessage());
			vLogger.debug("getHarddiskListing : Exception - "+e);
		}
		return al;
	}

  
  }
