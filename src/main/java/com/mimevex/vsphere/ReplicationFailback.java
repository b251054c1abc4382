/*
 * Fails back a replicated VM in two phases, which failbackVm runs in order. performBackupVmFiles
 * works on the replica connection: it snapshots the replica VM, writes per-disk CBT changed-area
 * files and a disk listing, and zips them with the VM's config files. createVmFromVmconfigInfo
 * works on the failback connection: it unzips that package, edits and uploads the .vmx, registers
 * or reloads the target VM, rebuilds or adds disks, and snapshots the result. Steps report failure
 * through errorMsg, detailedErrorMsg and errorCode, which the callers copy into failback_xml, the
 * object returned as XML.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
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
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class ReplicationFailback extends SphereUtils {

    /**
     * Connection to the server where the target VM is created or reloaded; the datastore,
     * datacenter, resource pool and target-VM lookups go through it.
     */
    private ServiceInstance failbackconn;
    /**
     * Connection holding the replica VM. The snapshot, CBT queries and config downloads in
     * performBackupVmFiles use it, and createVmFromVmconfigInfo also uses it for the
     * hardware-version lookup and the UUID uniqueness check.
     */
    private ServiceInstance replicaconn;
    private Logger vLogger;
    /**
     * Result object that failbackVm returns as XML. Source fields are set during the backup and
     * target fields during the rebuild, and setException is called only while responseStatus still
     * equals Success.
     */
    private _Failback failback_xml = null;
    /**
     * Starts as an empty string; each failing step overwrites it, and failbackVmFiles fills a
     * default message when it is still empty.
     */
    private String errorMsg = "";
    private String detailedErrorMsg = "";
    /**
     * File names passed as the exclusion list to every FileUtils.zipFiles call;
     * performBackupVmFiles adds each .blockinfo file and the disk-listing .info file it writes.
     */
    private ArrayList<String> eliminatedFilesFromZipDeletion = new ArrayList<>();

    /**
     * Failback server URL with the /sdk suffix removed; failbackVmFiles sets it and it is passed
     * to uploadVmFilesToServer.
     */
    private String failbackServerName = null;

    /**
     * Source-to-target disk mapping. The LinkedHashSet keeps insertion order and drops entries
     * that DiskMapper's equals treats as duplicates. It is loaded from DiskConfigure.conf when CBT
     * is not reset, built by fillMappingDetails on full runs and grown by
     * RemoveOrAddDisksToTargetVirtualMachine, then refreshed with target keys and UUIDs and
     * written back to DiskConfigure.conf.
     */
    private Set<DiskMapper> dmapper = new LinkedHashSet<>();
    
    /**
     * Occupied SCSI and IDE slots on the target VM. GetControllorDetails counts them from the
     * device list and createDiskSpec adds one per new disk, so each placed disk moves the
     * controller index used for the next one.
     */
    private int scsiDisk;
    private int ideDisk;
    /**
     * Disk file names already used on the target; createDiskSpec renames a new disk until its name
     * is absent from this list, then appends the chosen name.
     */
    private ArrayList<String> existingDisks = new ArrayList<String>();

    /**
     * Controller keys of the target VM, null until GetControllorDetails runs. A TreeSet iterates
     * in ascending key order, so copying it into a list and taking index n selects the n-th lowest
     * key.
     */
    private TreeSet<Integer> scsiKeyArr = null;
    private TreeSet<Integer> ideKeyArr = null;

    /**
     * True when GetControllorDetails saw at least one SCSI controller on the target.
     */
    private boolean scsiCtrlrAvail = false;
    private ErrorCodes errorCode = ErrorCodes.VM_NO_ERROR;

    /**
     * Separate helper instance, used only for GetTaskStatus while waiting on reconfigure tasks.
     */
    SphereUtils sphereutil = new SphereUtils();

    /**
     * Besides storing the connections, assigns the logger to the static SphereUtils.vLogger so the
     * static helpers log to it. Because that field is static, the assignment applies to every
     * SphereUtils user, and the most recent constructor call wins.
     */
    public ReplicationFailback(ServiceInstance replicaServiceInstance, ServiceInstance failbackServiceInstance, Logger vLogger)
    {
        this.failbackconn = failbackServiceInstance;
        this.replicaconn = replicaServiceInstance;
        this.vLogger = vLogger;
        SphereUtils.vLogger = vLogger;
        this.failback_xml = new _Failback();
    }

    /**
     * Runs the replica-side backup and, only if it succeeds, the target-side rebuild, returning
     * failback_xml as XML in every case. diskConfigPath serves as the backup's working directory,
     * the base for its _DiskInfo folder and the place the rebuild reads the zip from.
     * targetFolderName becomes the target VM name, CanReSetCBT selects full-run file names in the
     * backup, and incrNum 0 selects full handling.
     */
    public String failbackVm(String restoreVmName, String replicaVmUUID, String originalVMUUID, String diskConfigPath, String sourceDirectory, String targetFolderName, String dataStoreName, String dcName, int incrNum, boolean CanReSetCBT)
            throws InterruptedException {
        if (backupVmFiles(replicaVmUUID, diskConfigPath, diskConfigPath, incrNum, "dsgrewerw", CanReSetCBT)) {

            if (!failbackVmFiles(replicaVmUUID, targetFolderName, originalVMUUID, diskConfigPath, sourceDirectory, incrNum, dcName, dataStoreName, "cccccc")) {
                vLogger.debug(" Error :: failbackVmFiles FAILED");
                // After a rebuild failure, a generic code and generic messages are filled only
                // where no step set them, and they are passed to setException only while
                // responseStatus still equals Success.
                if (this.errorCode == ErrorCodes.VM_NO_ERROR)
                    this.errorCode = ErrorCodes.VM_UNKNOWN_ERROR;
                if (this.errorMsg == null)
                    this.errorMsg = "Unknown error while doing failback for replicate vm";
                if (this.detailedErrorMsg == null)
                    this.detailedErrorMsg = "Unknown error while doing failback for replicate vm";

                if (this.failback_xml.responseStatus.equals("Success")) {
                    this.failback_xml.setException(errorMsg, detailedErrorMsg, errorCode);
                }
            } else {
                vLogger.debug("INFO :: failbackVmFiles processed successfully");
            }
        } else {
            // backupVmFiles has already recorded its failure in failback_xml, so the XML is
            // returned without attempting the rebuild.
            return XmlUtils.ObjToXML(this.failback_xml);
        }
        return XmlUtils.ObjToXML(this.failback_xml);
    }

    /**
     * Logging wrapper around performBackupVmFiles. On failure it fills a generic error code and
     * messages where none were set and copies them into failback_xml, so callers only need the
     * boolean.
     */
    private boolean backupVmFiles(String vmUuid, String directory, String diskInfoDirectory, int incrNum, String logId, boolean CanReSetCBT) {
        vLogger.debug("========================================================================================================");
        vLogger.debug("jvSphere Backup - Entry");
        vLogger.debug("juniquelogId - " + logId);

        vLogger.debug("vmUuid - {} , Directory - {} , diskInfoDirectory - {}, incrNum - {} , logId - {}", new String[]{vmUuid, directory, diskInfoDirectory, String.valueOf(incrNum), logId});

        if (!performBackupVmFiles(vmUuid, directory, diskInfoDirectory, incrNum, logId, CanReSetCBT)) {
            vLogger.debug("Failback Error :: backupVmFiles FAILED");
            if (this.errorCode == ErrorCodes.VM_NO_ERROR)
                this.errorCode = ErrorCodes.VM_UNKNOWN_ERROR;
            if (this.errorMsg == null)
                this.errorMsg = "Unknown error while doing failback for replicate vm to target";
            if (this.detailedErrorMsg == null)
                this.detailedErrorMsg = "Unknown error while doing failback for replicate vm to target";
            if (this.failback_xml.responseStatus.equals("Success")) {
                this.failback_xml.setException(this.errorMsg, this.detailedErrorMsg, this.errorCode);
            }
            return false;
        }
        vLogger.debug("juniquelogId - " + logId);
        vLogger.debug("vSphere Backup - Exit");
        vLogger.debug("========================================================================================================");
        return true;
    }

    private Boolean performBackupVmFiles(String vmUuid, String directory, String diskInfoDirectory, int incrNum, String logId, boolean CanResetCBT) {
        System.out.println("In performBackupVMFiles");

        // The map carries the VM under key VM and its datacenter under key DC; an empty map means
        // the replica server has no VM with this UUID.
        Map vmOrDcMap = getVmAndDatacenter(replicaconn, vmUuid);
        if (vmOrDcMap.isEmpty()) {
            this.errorMsg = "Vm not found";
            this.detailedErrorMsg = "Vm not found";
            vLogger.debug("Vm not found - {}", vmUuid);
            this.errorCode = ErrorCodes.VM_NOT_FOUND;
            return false;
        }

        VirtualMachine virtualMachine = (VirtualMachine) vmOrDcMap.get("VM");
        Datacenter datacenter = (Datacenter) vmOrDcMap.get("DC");
        vLogger.debug("VM:" + virtualMachine.getName() + ", DC:" + datacenter.getName());

        this.failback_xml.srcvmMor = virtualMachine.getMOR().val;
        this.failback_xml.srcVMName = virtualMachine.getName();
        this.failback_xml.srcDCName = datacenter.getName();
        // Stored as the ordinal of the power-state enum, not as a boolean.
        this.failback_xml.isVMPoweredOn = virtualMachine.getSummary().runtime.powerState.ordinal();

        SnapshotManager snapshotManager = new SnapshotManager(virtualMachine, this.vLogger);

        List allSnapshotNameList = snapshotManager.getAllSnapshotNameList();
        if (allSnapshotNameList.isEmpty())
            vLogger.debug("Previous snaps found : " + "Empty");
        else {
            vLogger.debug("Previous snaps found : " + allSnapshotNameList.toString());
        }

        // Leftover snapshots with these names from an earlier run are deleted before a new
        // sgFailbackSnap is taken below.
        String [] snapList = {"sgFailbackSnap","sgstununstun"};
        for (String snap : snapList) {
            if ((!allSnapshotNameList.isEmpty()) && (allSnapshotNameList.contains(snap))) {
                snapshotManager.deleteSnapshot(snap);
            }
        }

        // Disk-info files live in a sibling folder named by appending _DiskInfo, so /data/vm1
        // becomes /data/vm1_DiskInfo. The folder is created only when the suffix had to be added;
        // mkdir creates just that last level, and its result is not checked.
        if (!diskInfoDirectory.endsWith("_DiskInfo")) {
            diskInfoDirectory = diskInfoDirectory.concat("_DiskInfo");
            File diskConfDir = new File(diskInfoDirectory);
            if (!diskConfDir.exists()) {
                diskConfDir.mkdir();
            }
        }

        // From here both paths end with the separator, because file names are appended to them
        // directly.
        if (!diskInfoDirectory.endsWith(File.separator))
            diskInfoDirectory = diskInfoDirectory + File.separator;

        if (!directory.endsWith(File.separator)) {
            directory = directory + File.separator;
        }
        
        // Removes .blockinfo files from an earlier run so the folder holds only the block files
        // written below.
        String[] blockinfo = FileUtils.filterFilesInFolder_Extension(directory, ".blockinfo");
        if (blockinfo.length > 0) {
        	FileUtils.deleteFile(Arrays.asList(blockinfo), directory);
        }

        String incrfilename = null;
        String oldincrFileName = null;
        String zipName = null;
        
        String muid;
        try {
            // The version string has the form vmx-NN, so vmx-13 gives 13 and vmx-07 gives 7. CBT
            // needs at least 7. Any failure to read or parse the version, including a null or
            // non-numeric value, lands in the catch with UNABLE_TO_GET_HW_VRSN.
            muid = virtualMachine.getConfig().getVersion().replace("vmx-", "").trim();
            int changeLogVersion = Integer.parseInt(muid);
            if (changeLogVersion < 7) {
                this.detailedErrorMsg = (this.errorMsg = "VM hardware version is " + changeLogVersion + ", CBT need hardware version above/equal to 7");

                vLogger.debug("CBT not enabled. VM hardware version is " + changeLogVersion + ", CBT need hardware version above/equal to 7");

                this.errorCode = ErrorCodes.HW_VRSN_LESS_THN_7;
                return false;
            }
        } catch (Exception e) {
            this.errorMsg = "Unable to retrieve VM hardware version";
            this.detailedErrorMsg = "Unable to retrieve VM hardware version";

            vLogger.debug("VM hardware version : Exception - {}", e);
            vLogger.debug("Exception : Unable to retrieve VM hardware version");
            this.errorCode = ErrorCodes.UNABLE_TO_GET_HW_VRSN;
            return false;
        }
        // With CanResetCBT set, the run uses full-backup names and requires only that CBT be
        // enabled; dmapper is not loaded in this branch.
        if (CanResetCBT) {
            incrfilename = "Disks_full.info";
            zipName = "config_full.zip";
            boolean isCBTEnable = isCBTEnabledForVM(virtualMachine);
            vLogger.debug("CBT status : " + isCBTEnable + " CanResetCBT::" + CanResetCBT);
            if (isCBTEnable == false) {
                this.errorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
                this.detailedErrorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
                vLogger.debug("CBT not enabled for an incremental backup. Backup cannot continue");
                this.errorCode = ErrorCodes.CBT_NOT_ENABLED_INCR;
                return false;
            }
        } else {
            if (CanResetCBT) {
                this.errorMsg = "Increment number is not proper";
                this.detailedErrorMsg = "incrNum is < 0. Please check the parameters properly";
                vLogger.debug("incrNum is < 0. Please check the parameters properly. Returning false");
                this.errorCode = ErrorCodes.BKP_INCR_NUMBER_IS_NOT_PROPER;
                return false;
            }
            // Incremental runs reload the disk mapping saved by the previous run from
            // DiskConfigure.conf in the _DiskInfo folder, replacing whatever dmapper held.
            String diskConf = FileUtils.readFileAsString(diskInfoDirectory + File.separator + "DiskConfigure.conf");
            Map fromMap = new HashMap();
            fromMap.put("Mapper", DiskMapper.class);
            this.dmapper.clear();
            this.dmapper.addAll((Collection<DiskMapper>) XmlUtils.XMLtoObj(diskConf, fromMap));

            // The previous listing is the full one for incrNum 1 and Disks_incr(n-1) otherwise.
            // For incrNum 3 the base is Disks_incr2.info, the new listing is Disks_incr3.info and
            // the archive is config_incr3.zip.
            if (incrNum - 1 == 0) {
                oldincrFileName = "Disks_full.info";
            } else {
                oldincrFileName = "Disks_incr" + (incrNum - 1) + ".info";
            }
            incrfilename = "Disks_incr" + incrNum + ".info";
            zipName = "config_incr" + incrNum + ".zip";
            boolean isCBTEnable = isCBTEnabledForVM(virtualMachine);
            vLogger.debug("CBT status : " + isCBTEnable);
            if (isCBTEnable == false) {
                this.errorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
                this.detailedErrorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
                vLogger.debug("CBT not enabled for an incremental backup. Backup cannot continue");
                this.errorCode = ErrorCodes.CBT_NOT_ENABLED_INCR;
                return false;
            }

        }
        vLogger.debug("VMX Filename: " + virtualMachine.getConfig().getFiles().vmPathName);
        // Changed areas are queried against this snapshot, so its configuration fixes the disk set
        // and content for the whole run. On failure, the SnapshotManager's own message and code
        // are used when it has a message.
        VirtualMachineSnapshot sgFailbacksnap = snapshotManager.createSnapshot("sgFailbackSnap");
        this.failback_xml.tarVMSnapName = "";
        if (sgFailbacksnap == null) {
            if (snapshotManager.getErrorMessage().isEmpty()) {
                this.errorMsg = "Snapshot Creation failed";
                this.detailedErrorMsg = "Snapshot Creation failed";
                vLogger.debug("sgFailbackSnap - Snapshot Creation failed");
                this.errorCode = ErrorCodes.SNAP_CREATE_FAILED;
            } else {
                this.detailedErrorMsg = (this.errorMsg = snapshotManager.getErrorMessage());
                vLogger.debug("sgFailbackSnap - " + snapshotManager.getErrorMessage());
                this.errorCode = snapshotManager.getErrorCode();
            }

            return false;
        }
        this.failback_xml.srcSnapMor = sgFailbacksnap.getMOR().val;
        vLogger.debug("SnapMoref: " + sgFailbacksnap.getMOR().val);

        // On a vCenter connection the datacenter is addressed by its folder path when
        // ConstructFolderPathForDC returns one; otherwise the plain datacenter name is used.
        String datacenterName = datacenter.getName();
        if (isVcenter(replicaconn)) {
            String dcName = ConstructFolderPathForDC(replicaconn, datacenter);
            if (dcName != null)
                datacenterName = dcName;
        }

        
        // Downloads the VM's config files into directory and returns the updated savedFileList,
        // the inherited path-to-name map of files that are zipped later.
        _DownloadFiles downloadfiles = SphereUtils.downloadBackupFiles(replicaconn, virtualMachine, datacenterName, directory, this.vLogger, this.savedFileList);
		
		if (!downloadfiles.Status) {
			errorMsg = "Backing up config files failed";
			detailedErrorMsg = "Backing up config files failed";
			vLogger.debug("Backing up config files failed");
			errorCode = ErrorCodes.VM_BACKING_UP_CONFIG_FILES_FAILED;
			return false;
		}

		this.savedFileList = downloadfiles.savedFileList;

        Boolean devicesavail = new Boolean(false);
        // The listing comes from the snapshot's hardware, so it reflects the disks as
        // sgFailbackSnap captured them; an empty list fails with a code chosen by devicesavail.
        ArrayList<VmDiskListing> vmdeviceList = SphereUtils.getHarddiskListing(sgFailbacksnap.getConfig().getHardware().getDevice(), virtualMachine.getServerConnection(), devicesavail);
        if (vmdeviceList.size() == 0) {
            if (devicesavail) {
                this.errorMsg = "No disk found for backup";
                this.detailedErrorMsg = "Disklisting is empty";
                this.errorCode = ErrorCodes.NO_DISK_LIST_FOR_JOB;
            } else {
                this.errorCode = ErrorCodes.ONLY_INDEPENDENT_DISK_LIST_AVAILABLE_FOR_JOB;
                this.errorMsg = "Independent VM disk(s) is not supported";
                this.detailedErrorMsg = "Only independent disks found which not supported for the failback";
            }

            vLogger.debug(this.detailedErrorMsg);
            return false;
        }
        // Maps each disk to be queried to the listing whose changeId is the query base: a disk
        // maps to itself when it is new or the run is full, or to its previous-run listing when
        // the UUID matches. arrayList collects the listings written out as the new disk-info file.
        Map ht = new HashMap();

        ArrayList<VmDiskListing> arrayList = null;
        if (incrNum != 0) {
            Map map_getvminforDisk = new HashMap();
            map_getvminforDisk.put("VmDisk", VmDiskListing.class);

            // getLastDiskInfoFileName resolves the previous listing's file name in the _DiskInfo
            // folder and returns null when there is none; muid is reused here to hold that name.
            muid = getLastDiskInfoFileName(diskInfoDirectory, oldincrFileName);
            if (muid == null) {
                this.errorMsg = "Disk Info file not found";
                this.detailedErrorMsg = "Disk Info file not found";
                vLogger.debug("Disk Info previous file not found");
                this.errorCode = ErrorCodes.DISK_INFO_FILE_NOT_FOUND;
                return false;
            }
            ArrayList<VmDiskListing> oldDiskList = (ArrayList) XmlUtils.XMLtoObj(FileUtils.readFileAsString(diskInfoDirectory + File.separator + muid), map_getvminforDisk);

            arrayList = new ArrayList();
            // Disks in the current listing that equal no previous listing, by
            // VmDiskListing.equals, count as new and are queried against their own changeId.
            ArrayList<VmDiskListing> changedDiskList = new ArrayList(vmdeviceList);
            changedDiskList.removeAll(oldDiskList);
            if (changedDiskList.size() > 0) {
                for (VmDiskListing diskListing : changedDiskList) {
                    ht.put(diskListing, diskListing);
                    arrayList.add(diskListing);
                }
            }

            //set the usedspace from the oldDiskList to vmdeviceList
            for (VmDiskListing newdisk : vmdeviceList) {
                for (VmDiskListing olddisk : oldDiskList) {
                    // A UUID match carries diskIncrNum and diskUsedSpace forward. Putting the old
                    // listing as the map value makes its changeId the base, so only areas changed
                    // since the previous run are queried.
                    if (olddisk.vmDiskUUID.equals(newdisk.vmDiskUUID)) {
                        newdisk.diskIncrNum = olddisk.diskIncrNum;
                        newdisk.diskUsedSpace = olddisk.diskUsedSpace;
                        ht.put(newdisk, olddisk);
                        arrayList.add(newdisk);
                        break;
                    }
                }

            }

        }

        // A full run (incrNum 0) queries every disk, and arrayList is the snapshot listing itself,
        // so its counters are updated in place.
        if (incrNum == 0) {
            for (VmDiskListing listing : vmdeviceList) {
                ht.put(listing, listing);
            }
            arrayList = vmdeviceList;
        }

        if (ht.size() == 0) {
            this.errorMsg = "No Disk available for backup";
            this.detailedErrorMsg = "No Disk available for backup";
            vLogger.debug("No Disk available for backup");
            this.errorCode = ErrorCodes.NO_DISK_LIST_FOR_BKP_FLTR;
            return false;
        }

        Set changedisksArrList = ht.entrySet();

        Iterator iterator = changedisksArrList.iterator();

        // For each disk, picks the changeId and the block file name. A disk with earlier
        // increments, or any disk in an incremental run, uses the stored changeId and writes
        // <uuid>_incr<n>.blockinfo, for example abc_incr2.blockinfo. Otherwise changeId * asks for
        // all allocated areas and the file is <uuid>_full.blockinfo.
        while (iterator.hasNext()) {
            boolean isChangeInNfs = false;
            Map.Entry diskMap = (Map.Entry) iterator.next();
            VmDiskListing diskListing = null;
            String changeBlockFile=null;
            diskListing = (VmDiskListing) diskMap.getKey();
            String changeID = "*";
            if ((diskListing.diskIncrNum != 0) || (incrNum != 0)) {
                changeID = ((VmDiskListing) diskMap.getValue()).changeId;
                changeBlockFile = diskListing.vmDiskUUID + "_incr" + incrNum + ".blockinfo";
            } else {
                // On NFS datastores a full run uses the disk's own changeId instead of *, and the
                // result is replaced below by one extent spanning the reported range.
                if (diskListing.dataStoreType.equals("NFS")) {
                    isChangeInNfs = true;
                    changeID = diskListing.changeId;
                }
                changeBlockFile = diskListing.vmDiskUUID + "_full.blockinfo";
            }

            DiskChangeInfo diskChangeInfo = new DiskChangeInfo();
            try {
                // The first query starts at offset 0; the reply's length tells how far into the
                // disk it reaches.
                diskChangeInfo = virtualMachine.queryChangedDiskAreas(sgFailbacksnap, diskListing.deviceKey, 0L, changeID);

                vLogger.debug("changeID - {} , LengthOfChangeCalculated - {}, StartOffset - {}", new String[]{changeID, String.valueOf(diskChangeInfo.length), "0"});

                int errorCaseIncrenum = 0;
                // Capacity is converted to bytes with a long multiplier, so large disks do not
                // overflow int arithmetic.
                if (diskChangeInfo.length < diskListing.CapacityInKB * 1024L) {
                    // Keep querying from the last covered offset until the whole disk capacity is covered
                    while (diskChangeInfo.length < diskListing.CapacityInKB * 1024L) {
                        DiskChangeInfo diskChangeInfoErrorCase = new DiskChangeInfo();
                        DiskChangeInfo diskChangeInfoErrorCaseResult = new DiskChangeInfo();
                        diskChangeInfoErrorCase = virtualMachine.queryChangedDiskAreas(sgFailbacksnap, diskListing.deviceKey, diskChangeInfo.length, changeID);
                        vLogger.debug("changeID - {} , Error Case LocalLengthOfChangeCalculated - {}, Error Case LocalStartOffset - {}", new String[]{changeID, String.valueOf(diskChangeInfoErrorCase.length), String.valueOf(errorCaseIncrenum)});

                        // Extents from all replies are concatenated in order into a fresh array.
                        diskChangeInfoErrorCaseResult.changedArea = new DiskChangeExtent[diskChangeInfo.changedArea.length + diskChangeInfoErrorCase.changedArea.length];
                        vLogger.debug("Error Case New ChangeArea length : ", Integer.valueOf(diskChangeInfoErrorCaseResult.changedArea.length));

                        System.arraycopy(diskChangeInfo.changedArea, 0, diskChangeInfoErrorCaseResult.changedArea, 0, diskChangeInfo.changedArea.length);
                        System.arraycopy(diskChangeInfoErrorCase.changedArea, 0, diskChangeInfoErrorCaseResult.changedArea, diskChangeInfo.changedArea.length, diskChangeInfoErrorCase.changedArea.length);

                        // The merged length becomes the end offset of the latest reply, and the
                        // next query starts there. Example: a 100 GiB disk is first answered up to
                        // 40 GiB. The second query starts at 40 GiB, and if it returns start 40
                        // GiB with length 60 GiB, the length becomes 100 GiB and the loop ends.
                        diskChangeInfoErrorCaseResult.length = (diskChangeInfoErrorCase.startOffset + diskChangeInfoErrorCase.length);
                        diskChangeInfo = diskChangeInfoErrorCaseResult;
                        errorCaseIncrenum++;
                    }

                    // The merged result is reported as covering offset 0 up to length.
                    diskChangeInfo.startOffset = 0L;
                    vLogger.debug("changeID - {} , LocalLengthOfChangeCalculated - {}, LocalStartOffset - {}", new String[]{changeID, String.valueOf(diskChangeInfo.length), String.valueOf(errorCaseIncrenum)});
                }
            } catch (RemoteException e3) {
                vLogger.debug("Device Key:" + diskListing.deviceKey + ", changeID:" + changeID + ", DiskPath:" + diskListing.vmDiskPath);
                vLogger.debug("performBackupVmFiles : Exception - {}", e3);
                // A FileFault is recognised from the exception's text and gets a more specific
                // message; the exception's own message becomes the detail when it has one.
                if (e3.toString().contains("com.vmware.vim25.FileFault")) {
                    this.errorMsg = "Unable to retrieve queryChangedDiskAreas : FileFault Exception";
                } else {
                    this.errorMsg = "Unable to retrieve queryChangedDiskAreas";
                }
                this.detailedErrorMsg = e3.getMessage();
                if (this.detailedErrorMsg == null) {
                    this.detailedErrorMsg = "Unable to retrieve queryChangedDiskAreas";
                }
                vLogger.debug("Unable to retieve queryChangedDiskAreas : exception details : " + e3.getLocalizedMessage() + " : " + e3.toString());
                this.errorCode = ErrorCodes.CBT_QUERY_FAILURE;
                return false;
            }
            if (isChangeInNfs) {
                // The whole reported range becomes a single changed extent, so for an NFS full run
                // the block file lists the entire range as changed.
                DiskChangeExtent ext = new DiskChangeExtent();
                ext.start = diskChangeInfo.startOffset;
                ext.length = diskChangeInfo.length;
                diskChangeInfo.changedArea = new DiskChangeExtent[1];
                diskChangeInfo.changedArea[0] = ext;
            }

            // Adds this run's changed length, as calculateChangeLength returns it, to the listing
            // that will be written out, and bumps its increment count. The listing is found with
            // equals, the same test indexOf uses.
            int index = arrayList.indexOf((VmDiskListing) diskMap.getKey());

            for (VmDiskListing iterator11 : arrayList) {
                if (iterator11.equals((VmDiskListing) diskMap.getKey())) {
                    ((VmDiskListing) arrayList.get(index)).diskUsedSpace += calculateChangeLength(diskChangeInfo);
                    ((VmDiskListing) arrayList.get(index)).diskIncrNum += 1;
                    break;
                }
            }

            // Each block file is saved as XML, added to savedFileList for zipping and put on the
            // zip-deletion exclusion list.
            FileUtils.writeStringAsFile(XmlUtils.ObjToXML(diskChangeInfo), directory + changeBlockFile);
            this.savedFileList.put(directory + changeBlockFile, changeBlockFile);
            this.eliminatedFilesFromZipDeletion.add(changeBlockFile);
        }

        // The disk listing is written twice: into directory for the zip, and into the _DiskInfo
        // folder, where later incremental runs look for it as their previous listing.
        String vmxmlConfg = XmlUtils.ObjToXML(arrayList);
        FileUtils.writeStringAsFile(vmxmlConfg, directory + incrfilename);
        FileUtils.writeStringAsFile(vmxmlConfg, diskInfoDirectory + incrfilename);

        this.savedFileList.put(directory + incrfilename, incrfilename);
        this.eliminatedFilesFromZipDeletion.add(incrfilename);

        if (!FileUtils.zipFiles(this.savedFileList, directory, zipName, this.eliminatedFilesFromZipDeletion)) {
            this.errorMsg = "Ziping of backup files failed";
            this.detailedErrorMsg = "Ziping of backup files failed";
            vLogger.debug("Ziping of backup files failed");
            this.errorCode = ErrorCodes.BKP_ZIP_FAILED;
            return false;
        }

        // Removes every other .info file from directory so that only this run's listing remains
        // there; the copies in the _DiskInfo folder stay.
        String[] delInfofiles = FileUtils.filterFilesInFolder_Extension(directory, ".info");
        ArrayList staleInfoFiles = new ArrayList();
        for (String blockinfoFile : delInfofiles) {
            if (!blockinfoFile.equals(incrfilename)) {
                staleInfoFiles.add(directory + blockinfoFile);
            }
        }
        if (staleInfoFiles.size() > 0) {
            FileUtils.deleteFile(staleInfoFiles);
        }
        return true;
    }


    private boolean failbackVmFiles(String replicaVMUuid, String targetVmFolderName, String originalVMUUID, String diskConfig, String localdirectory, int incrNum, String dcName, String dataStoreName, String logId)
            throws InterruptedException {
        vLogger.debug("========================================================================================================");
        vLogger.debug("jvSphere Restore - Entry");
        vLogger.debug("juniquelogId - " + logId);
        vLogger.debug("vmName - {} , directory - {} , incrNum - {} , datacenterName - {} , dataStoreName - {} , logId - {}", new String[]{targetVmFolderName, diskConfig, String.valueOf(incrNum), dcName, dataStoreName, logId});

        this.failbackServerName = this.failbackconn.getServerConnection().getUrl().toString();
        this.failbackServerName = this.failbackServerName.replace("/sdk", "");

        if (!diskConfig.endsWith(File.separator)) {
            diskConfig = diskConfig + File.separator;
        }

        if (!createVmFromVmconfigInfo(targetVmFolderName, originalVMUUID, diskConfig, localdirectory, incrNum, dcName, dataStoreName, replicaVMUuid)) {
            if (this.errorCode == ErrorCodes.VM_NO_ERROR)
                this.errorCode = ErrorCodes.VM_UNKNOWN_ERROR;
            if (this.errorMsg.isEmpty())
                this.errorMsg = "Unknown error while creating VM from config info";
            if (this.detailedErrorMsg.isEmpty()) {
                this.detailedErrorMsg = "Unknown error while creating VM from config info";
            }
            vLogger.debug(" Error :: createVmFromVmconfigInfo FAILED");
            return false;
        }
        vLogger.debug(" Info :: createVmFromVmconfigInfo completed ");
        return true;
    }

    /**
     * Builds or updates the target VM on the failback server from the zip that
     * performBackupVmFiles wrote in diskConfigPath. With incrNum 0 it clears any same-named VM
     * folder, creates a folder, registers a new VM with a fresh instance UUID and recreates its
     * disks. Otherwise it finds the target by originalVMUUID, archives its current config into
     * localDestinationpath, reloads it and adds disks that are new since the last run. Both paths
     * upload edited files, rewrite DiskConfigure.conf and end with snapshot sgFailbackSnap on the
     * target.
     */
    private boolean createVmFromVmconfigInfo(String replicaVmName, String originalVMUUID, String diskConfigPath, String localDestinationpath, int incrNum, String dcName, String dataStoreName, String replicaVMUuid)
            throws InterruptedException {
        SnapshotManager scptemp = null;
        VirtualMachine vm_curr = null;
        Datastore dataStoreObj = (Datastore) getEntityByName(this.failbackconn, "Datastore", dataStoreName);
        if (dataStoreObj == null) {
            this.detailedErrorMsg = (this.errorMsg = "Datastore : " + dataStoreName + " not found");
            this.errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
            vLogger.debug("Datastore : " + dataStoreName + " not found");
            return false;
        }

        Datacenter dcObj = validateDatacenterAndDatastore(dcName, dataStoreName, dataStoreObj, this.failbackconn);
        if (dcObj == null) {
            this.errorMsg = "DataCenter is not avaliable";
            this.detailedErrorMsg = "DataCenter is not avaliable";
            vLogger.debug("Datacenter : " + dcName + " not found. Datacenter to connect : " + dataStoreName);
            this.errorCode = ErrorCodes.VM_DATA_CENTER_NOT_FOUND;
            return false;
        }
        String vmFolderName = "";
        if (incrNum == 0) {
            try {
                // A full run first looks for a VM with the target name in the datacenter.
                // CheckforExistenceOfTheVm, given that VM's instance UUID in vmx format, decides
                // whether its folder may be replaced; a refusal fails with VM_NAME_ALEREDY_EXIST.
                vm_curr = (VirtualMachine) new InventoryNavigator(dcObj).searchManagedEntity("VirtualMachine", replicaVmName);

                if (vm_curr != null) {
                    String reqUUID = convertUuidToVmxFormat(vm_curr.getConfig().instanceUuid);
                    boolean canDelVmFolder = CheckforExistenceOfTheVm(this.failbackconn, diskConfigPath, reqUUID, this.vLogger);
                    if (!canDelVmFolder) {
                        this.errorMsg = "Vm Name Already Exists";
                        this.detailedErrorMsg = "Vm Name Already Exists";
                        this.errorCode = ErrorCodes.VM_NAME_ALEREDY_EXIST;
                        vLogger.debug("Vm Name Already Exists - " + replicaVmName);
                        return false;
                    }

                    // The folder is the part of the snapshot directory after the datastore prefix,
                    // so [ds1] vmA/ yields vmA/, and that datastore folder is deleted.
                    String vmFileFolderName = vm_curr.getConfig().files.snapshotDirectory;
                    vmFileFolderName = vmFileFolderName.substring(vmFileFolderName.indexOf("] ") + 2);

                    deleteDatastoreFolder(dcObj, dataStoreObj, vmFileFolderName, this.failbackconn);
                }
            } catch (RemoteException e2) {
                // Errors during the lookup or the deletion are only logged, and the run goes on to
                // create the folder.
                vLogger.debug("createVmFromVmconfigInfo : Exception - {}", e2);
            } catch (Exception er) {
                vLogger.debug("createVmFromVmconfigInfo : Exception - {}", er);
            }

            // createFolderForVmRestore returns the folder name to use, which is logged below next
            // to the requested name, or null on failure.
            vmFolderName = createFolderForVmRestore(replicaVmName, dcObj, dataStoreObj, dataStoreName, this.failbackconn, this.errorMsg);
            if (vmFolderName == null) {
                if (this.errorMsg.isEmpty())
                    this.errorMsg = "Unable to create Folder";
                this.errorCode = ErrorCodes.VM_UNABLE_TO_CREATE_VM_FOLDER;
                return false;
            }
        } else {
            // An incremental run works on the existing target VM, found by originalVMUUID on the
            // failback server.
            vm_curr = (VirtualMachine) getVmByUUID(this.failbackconn, originalVMUUID);
            ManagedEntity obj1 = vm_curr;
            try {
                // If no VM matched originalVMUUID, the NullPointerException is caught here. The
                // error is recorded and the method returns false.
                obj1.reload();
            } catch (NullPointerException npe) {
                this.errorMsg = "Error while processing the configuration changes in the target VM";
                this.errorCode = ErrorCodes.VM_ERROR_WHILE_PARSING_CONFIG_CHANGES_VM;
                npe.printStackTrace();
                return false;
            } catch (RemoteException e) {
                // A reload failure sets the error fields but, unlike a missing VM, does not stop
                // the run.
                this.errorMsg = "Error while processing the configuration changes in the target VM";
                this.errorCode = ErrorCodes.VM_ERROR_WHILE_PARSING_CONFIG_CHANGES_VM;
                e.printStackTrace();
            }
            scptemp = new SnapshotManager(vm_curr, this.vLogger);
            List allSnapshotNameList = scptemp.getAllSnapshotNameList();
            // Leftover snapshots from an earlier run are removed from the target before a new
            // sgFailbackSnap is taken at the end.
            String [] snapList = {"sgstununstun","sgFailbackSnap"};
            for (String snap : snapList) {
                if ((!allSnapshotNameList.isEmpty()) && (allSnapshotNameList.contains(snap))) {
                    scptemp.deleteSnapshot(snap);
                }
            }

            // The target's current config files are zipped under the previous increment's name:
            // replicaconfig_full.zip for incrNum 1, or replicaconfig_incr2.zip for incrNum 3. The
            // same name is unzipped again further down to read the target's .vmx.
            String zipName;
            if (incrNum - 1 == 0) {
                zipName = "replicaconfig_full.zip";
            } else {
                zipName = "replicaconfig_incr" + (incrNum - 1) + ".zip";
            }

            String dcNameToUse = dcObj.getName();
            if (isVcenter(this.replicaconn)) {
                String dcName1 = ConstructFolderPathForDC(this.replicaconn, dcObj);
                if (dcName1 != null) {
                    dcNameToUse = dcName1;
                }
            }
            // downloadBackupFiles fetches vm_curr's config files into localDestinationpath, using
            // the replica connection and the datacenter path computed above, and returns the
            // updated savedFileList.
            _DownloadFiles downloadvc = downloadBackupFiles(this.replicaconn, vm_curr, dcNameToUse, localDestinationpath, this.vLogger, this.savedFileList);

            if (!downloadvc.Status) {
                this.errorMsg = "Backing up config files failed";
                this.detailedErrorMsg = "Backing up config files failed";
                vLogger.debug("Backing up config files failed");
                this.errorCode = ErrorCodes.VM_BACKING_UP_CONFIG_FILES_FAILED;
                return false;
            }
            this.savedFileList = downloadvc.savedFileList;

            if (!FileUtils.zipFiles(this.savedFileList, localDestinationpath, zipName, this.eliminatedFilesFromZipDeletion)) {
                this.errorMsg = "Ziping of backup files failed";
                this.detailedErrorMsg = "Ziping of backup files failed";
                vLogger.debug("Ziping of backup files failed");
                this.errorCode = ErrorCodes.BKP_ZIP_FAILED;
                return false;
            }
            // The target keeps its existing folder, taken from the folder part of its .vmx path.
            vmFolderName = parseDatastoreAndFolderAndFilename(vm_curr.getConfig().getFiles().vmPathName)[1];
        }
        vLogger.debug("Original VmFolderName - {} , Modified VmFolderName - {}", replicaVmName, vmFolderName);

        String zipConfigFileName = null;
        Map inFileTargetConfg = null;
        Map inFileSrcConfg = null;

        // Picks the archive the backup wrote: config_full.zip for incrNum 0, otherwise
        // config_incr<n>.zip.
        if (incrNum == 0) {
            zipConfigFileName = "config_full.zip";
        } else {
            zipConfigFileName = "config_incr" + incrNum + ".zip";
        }

        String closedDiskInfoPath = diskConfigPath;

        // A missing path is only logged; the unzip below still runs and reports the failure.
        if (!FileUtils.isFilePresent(closedDiskInfoPath)) {
            vLogger.debug("No config file available in location : " + closedDiskInfoPath + zipConfigFileName);
        }
        try {
            // The returned map goes from each extracted file name to its local path, and
            // readPropFileAsMap and readFileAsString read those paths below.
            inFileTargetConfg = FileUtils.unzipFiles(closedDiskInfoPath + zipConfigFileName, closedDiskInfoPath, false);
        } catch (Exception re) {
            // An out-of-space failure, recognised from the exception text, gets its own message
            // naming the folder.
            if (re.getMessage().contains("not enough space")) {
                this.detailedErrorMsg = (this.errorMsg = "Unable to process backup information : Error : Not enough space in the following location :" + closedDiskInfoPath);
            } else {
                this.detailedErrorMsg = (this.errorMsg = "Uncompress zip file failed :: " + re.getMessage());
            }
            vLogger.debug("Uncompress zip file failed");
            this.errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
            return false;
        }
        if (inFileTargetConfg == null) {
            this.errorMsg = "Uncompress zip file failed";
            this.detailedErrorMsg = "Uncompress zip file failed";
            vLogger.debug("Uncompress zip file failed");
            this.errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
            return false;
        }
        String replicaVmX = null;
        String replicaVmxName = null;

        String srcVmx = null;
        // The first entry met whose name ends with .vmx is taken as the replica's config; its name
        // is later used for registration and its path for editing.
        for (Map.Entry str : (Set<Map.Entry>) inFileTargetConfg.entrySet()) {
            if (((String) str.getKey()).endsWith(".vmx")) {
                replicaVmxName = (String) str.getKey();
                replicaVmX = (String) str.getValue();
                break;
            }
        }

        // For incremental runs, the target-side archive made above is unzipped and the path of its
        // .vmx is kept as srcVmx.
        if (incrNum > 0) {
            String incfile;
            if (incrNum - 1 == 0) {
                incfile = "replicaconfig_full.zip";
            } else {
                incfile = "replicaconfig_incr" + (incrNum - 1) + ".zip";
            }
            if (!localDestinationpath.endsWith(File.separator)) {
                localDestinationpath = localDestinationpath + File.separator;
            }
            try {
                inFileSrcConfg = FileUtils.unzipFiles(localDestinationpath + incfile, localDestinationpath, false);
            } catch (Exception re) {
                this.detailedErrorMsg = (this.errorMsg = "Uncompress zip file failed :: " + re.getMessage());
                vLogger.debug("Uncompress zip file failed", re);
                this.errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
                return false;
            }
            if (inFileSrcConfg == null) {
                this.errorMsg = "Uncompress zip file failed ";
                this.detailedErrorMsg = "Uncompress zip file failed ";
                vLogger.debug("Uncompress zip file failed");
                this.errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
                return false;
            }

            for (Map.Entry str : (Set<Map.Entry>) inFileSrcConfg.entrySet()) {
                if (((String) str.getKey()).endsWith(".vmx")) {
                    srcVmx = (String) str.getValue();
                    break;
                }
            }
        }

        if (replicaVmX == null) {
            this.errorMsg = "Vmx file not found in backup zip";
            this.detailedErrorMsg = "Vmx file not found in backup zip";
            vLogger.debug("Vmx file not found in backup zip");
            this.errorCode = ErrorCodes.VMX_MISSING_IN_BKP;
            return false;
        }

        Map vmxValues = FileUtils.readPropFileAsMap(replicaVmX);

        // The target hardware version comes from getTargetVmHwVersionAccordingToHost, given the
        // replica server's version and the virtualHW.version value in the replica .vmx.
        String hostVersion = getTargetVmHwVersionAccordingToHost(this.replicaconn.getAboutInfo().getVersion().trim(), (String) vmxValues.get("virtualHW.version"));

        String vc_uuid = "";
        // A full run draws random UUIDs until one matches no VM on the replica server. continue
        // jumps to the loop condition, where baseUuid is still null, so another UUID is drawn.
        // Incremental runs keep originalVMUUID.
        if (incrNum == 0) {
            String baseUuid = null;
            do {
                String randomUuid = UUID.randomUUID().toString();
                if (getVmByUUID(this.replicaconn, randomUuid) != null) {
                    continue;
                }
                baseUuid = randomUuid;
            } while (baseUuid == null);

            vc_uuid = convertUuidToVmxFormat(baseUuid);
            vLogger.debug("Generated instanceUuid : " + vc_uuid);
        } else {
            vc_uuid = originalVMUUID;
        }
        // Surrounding quotes are stripped because the value is quoted again when it is stored as
        // vc.uuid, so "abc" becomes abc before it is requoted.
        if (vc_uuid.startsWith("\"")) {
            vc_uuid = vc_uuid.substring(1);
        }
        if (vc_uuid.endsWith("\"")) {
            vc_uuid = vc_uuid.substring(0, vc_uuid.length() - 1);
        }

        // Incremental runs pass the replica and target .vmx files to
        // ModifyTargetVmxWithSourceValues before the edits below.
        if (incrNum > 0) {
            FileUtils.ModifyTargetVmxWithSourceValues(replicaVmX, srcVmx);
        }

        // With case-insensitive ordering, lookups in this map ignore key case, so
        // VirtualHW.Version finds the virtualHW.version entry.
        Map insertVmx = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        insertVmx.put("virtualHW.version", "\"" + hostVersion + "\"");
        insertVmx.put("vc.uuid", "\"" + vc_uuid + "\"");

        ArrayList removeVmx = new ArrayList();
        removeVmx.add("uuid.bios");
        removeVmx.add("uuid.location");
        removeVmx.add("sched.swap.derivedName");

        // The edits go into the file that gets uploaded: the replica .vmx on a full run and the
        // target's .vmx on an incremental run, matching the map chosen for uploadVmFilesToServer
        // below.
        FileUtils.modifyRemoveValuesAndSavePropFile(incrNum == 0 ? replicaVmX : srcVmx, insertVmx, removeVmx);

        ResourcePool resPoolObj = null;

        this.failback_xml.tarDataCenterName = dcObj.getName();
        this.failback_xml.tarDataStoreName = dataStoreObj.getName();
        try {
            // A lookup exception is only logged; resPoolObj then stays null and the method ends
            // with VM_TARGET_RESOURCE_POOL_NOT_FOUND.
            resPoolObj = findTargetResourcepool(dcObj, dataStoreObj, dataStoreName, this.failbackconn);
        } catch (RemoteException e1) {
            vLogger.debug("createVmFromVmconfigInfo:findTargetResporcepool : Exception - {}", e1);
        }

        if (resPoolObj != null) {
            vLogger.debug("Target Resourcepool Name : " + resPoolObj.getName());
            this.failback_xml.tarResPool = resPoolObj.getName();

            // Reads the disk listing from the same archive, Disks_full.info for incrNum 0 and
            // Disks_incr<n>.info otherwise, and deserialises it with the VmDisk alias.
            String fileName = null;
            if (incrNum == 0) {
                fileName = "Disks_full.info";
            } else {
                fileName = "Disks_incr" + incrNum + ".info";
            }

            String replicaInfo = FileUtils.readFileAsString((String) inFileTargetConfg.get(fileName));

            Map map_getvminforDisk = new HashMap();
            map_getvminforDisk.put("VmDisk", VmDiskListing.class);

            ArrayList<VmDiskListing> arrVmDisks = (ArrayList) XmlUtils.XMLtoObj(replicaInfo, map_getvminforDisk);

            boolean isSpaceAvailable = isSpaceAvailableInDs(dataStoreObj, arrVmDisks);

            // When the datastore lacks space in a full run, the folder named by vmFolderName is
            // deleted before returning.
            if (!isSpaceAvailable) {
                if (incrNum == 0) {
                    deleteDatastoreFolder(dcObj, dataStoreObj, vmFolderName, this.failbackconn);
                }
                this.errorMsg = "Space is not available in the target DataStore";
                this.detailedErrorMsg = "Space is not available in the target DataStore";
                vLogger.debug(this.errorMsg);
                this.errorCode = ErrorCodes.VM_NO_SPACE_AVILABLE_IN_DATASTORE;
                return false;
            }

            String dcName1 = dcObj.getName();
            if (isVcenter(this.replicaconn)) {
                String folName = ConstructFolderPathForDC(this.replicaconn, dcObj);
                if (folName != null) {
                    dcName1 = folName;
                }
            }

            // Uploads into folder vmFolderName on the named datastore, using the datacenter path
            // computed just above.
            boolean isVmFileUploaded = uploadVmFilesToServer(incrNum == 0 ? inFileTargetConfg : inFileSrcConfg, vmFolderName, dcName1, dataStoreName, incrNum, this.failbackServerName, this.failbackconn);

            if (!isVmFileUploaded) {
                this.errorMsg = "Uploading config files to server failed";
                this.detailedErrorMsg = "Uploading config files to server failed";
                this.errorCode = ErrorCodes.VM_UPLOADING_CONFIG_FILE_FAILED;
                vLogger.debug("Uploading config files to server failed");
                return false;
            }

            String[] vmxFiles = FileUtils.filterFilesInFolder_Extension(localDestinationpath, ".vmx");
            if (vmxFiles.length > 0) {
                FileUtils.deleteFile(Arrays.asList(vmxFiles), localDestinationpath);
            }

           
			VirtualMachine vm = null;

			try {
				// A full run registers the uploaded .vmx as a new VM and deletes the folder it
				// created if that fails; on success, vc_uuid is written to the path
				// ContructPathForVmdFile gives. An incremental run reloads the existing target VM
				// instead.
				if (incrNum == 0) { 
					boolean currDelVmFolder = registerVM(dcObj, resPoolObj, dataStoreObj, dataStoreName, vmFolderName, replicaVmName, replicaVmxName, replicaVmX, incrNum);
					if (!currDelVmFolder) {
						this.errorMsg = "Vm Register failed";
						this.detailedErrorMsg = "Vm Register failed";
						vLogger.debug("Vm Register failed, so exiting...");
						this.errorCode = ErrorCodes.VM_REGISTER_FAILED;
						deleteDatastoreFolder(dcObj, dataStoreObj, vmFolderName, this.failbackconn);
						return false;
					}
					
					String vmdPath = ContructPathForVmdFile(diskConfigPath, vc_uuid, this.vLogger);
					FileUtils.writeStringAsFile(vc_uuid, vmdPath);
				} else {
					boolean vmReload = reloadVMTask(vm_curr, dcObj, resPoolObj, dataStoreObj, dataStoreName, vmFolderName,replicaVmName, replicaVmxName, replicaVmX, incrNum);
					if (!vmReload) {
						this.errorMsg = "Vm Reloading failed";
						this.detailedErrorMsg = "Vm Reloading failed";
						this.errorCode = ErrorCodes.VM_RELOAD_FAILED;
						vLogger.debug("Vm Reloading failed, so exiting...");
						return false;
					}
				}
				
				// Both paths then look the VM up by vc_uuid within the datacenter; the .vmx edit
				// above stored that value as vc.uuid.
				vm = (VirtualMachine) getVmByUUID(this.failbackconn,dcObj,vc_uuid);
	
				if (vm == null) {
					this.errorMsg = "Unable to find the target VM";
					this.detailedErrorMsg = "Unable to find the target VM";
					vLogger.debug("Unable to found the target VM");
					this.errorCode = ErrorCodes.VM_NOT_FOUND;
					return false;
				}
	
				// Only full runs arrive here without a SnapshotManager, because the incremental
				// path already created one for vm_curr.
				if (scptemp == null) {
					scptemp = new SnapshotManager(vm, this.vLogger);
				}
	
				vLogger.debug("Sending TargetVMuuid :: " + vm.getConfig().getInstanceUuid());
				this.failback_xml.tarVMName = vm.getName();
				this.failback_xml.tarVMSimpleUuid = vm.getConfig().getUuid();
				this.failback_xml.tarVMInstUuid = vm.getConfig().getInstanceUuid();
			} catch (NoPermission vex) {
				this.errorMsg = ("Creating VM failed : " + vex.getMessage());
				vLogger.debug(this.errorMsg);
				this.errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
				return false;
			} catch (Exception e) {
				this.errorMsg = "Exception while creating processing on target VM";
				vLogger.debug("createVmFromVmconfigInfo (2) : Exception - {}", e);
				this.errorCode = ErrorCodes.VM_EXCEPTION_CREATING_VM_FROM_CONFIG;
				return false;
			}

            // Full runs build dmapper from the disk listing and replace every disk on the
            // registered VM; if that fails, the target folder is deleted.
            if (incrNum == 0) {
                fillMappingDetails(arrVmDisks);
                boolean diskrecreate = removeAndReAddVMDisks(vm, dataStoreName, vmFolderName, arrVmDisks);
                if (!diskrecreate) {
                    this.errorMsg = "Unable to add new virtual disk in the target VM";
                    this.detailedErrorMsg = "Unable to add new virtual disk in the target VM";
                    vLogger.debug("Unable to add new virtual disk in the target VM");
                    this.errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED;
                    deleteDatastoreFolder(dcObj, dataStoreObj, vmFolderName, this.failbackconn);
                    return false;
                }
            } else {
            	// Incremental runs add the disks that appeared on the replica VM since the last
            	// listing. A failure only records VM_REMOVE_AND_READD_VM_FAILED2, and the run
            	// continues.
            	VirtualMachine replicaVM = (VirtualMachine) getVmByUUID(this.replicaconn, replicaVMUuid);
                boolean disks = RemoveOrAddDisksToTargetVirtualMachine(replicaVM,vm, incrNum, localDestinationpath);
                if (disks == false)
                    this.errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED2;
            }
            //get the list of vmDiskListing and write to the DiskConfigure.conf
            ArrayList<VmDiskListing> arrVmDisks1 = SphereUtils.getHarddiskListing(vm.getConfig().hardware.device, this.failbackconn.getServerConnection(), false);

            // Refreshes each mapping with the target's actual device key and disk UUID, matching
            // on the possibly renamed disk file name without regard to case.
            for (VmDiskListing vmlist : arrVmDisks1) {
                for (DiskMapper map : this.dmapper) {
                    if (map.modifiedDiskName.equalsIgnoreCase(vmlist.vmDiskName)) {
                        map.modifiedDiskKey = vmlist.deviceKey;
                        map.modifiedvmDiskUuid = vmlist.vmDiskUUID;
                        break;
                    }
                }
            }
            this.failback_xml.mapper = this.dmapper;
            // The mapping is also handed to failback_xml and saved as XML in DiskConfigure.conf
            // under localDestinationpath.
            FileUtils.writeStringAsFile(XmlUtils.ObjToXML(this.dmapper), localDestinationpath + File.separator + "DiskConfigure.conf");

            vLogger.debug("Creating snapshot for disks writes");
            // The final snapshot captures the target after the disk changes; its reference, the VM
            // reference and a fresh disk listing go into failback_xml.
            VirtualMachineSnapshot sgFailbacksnap = scptemp.createSnapshot("sgFailbackSnap");

            if (sgFailbacksnap == null) {
                if (scptemp.getErrorMessage().isEmpty()) {
                    this.errorMsg = "Snapshot(sgFailbackSnap) Creation failed";
                    this.detailedErrorMsg = "Snapshot(sgFailbackSnap) Creation failed";
                    vLogger.debug("sgFailbackSnap - Snapshot Creation failed");
                    this.errorCode = ErrorCodes.SNAP_CREATE_FAILED;
                } else {
                    this.detailedErrorMsg = (this.errorMsg = scptemp.getErrorMessage());
                    vLogger.debug("sgFailbackSnap2 - " + scptemp.getErrorMessage());
                    this.errorCode = scptemp.getErrorCode();
                }

                return false;
            }
            this.failback_xml.tarVMSnapMoref = sgFailbacksnap.getMOR().val;

            this.failback_xml.tarvmMoref = vm.getMOR().val;
            vLogger.debug("Listing Disks");
            this.failback_xml.vmdisks = SphereUtils.getHarddiskListing(vm.getConfig().hardware.device, this.failbackconn.getServerConnection(), false);

            return true;
        }
        // Reached only when no resource pool was found.
        this.errorMsg = "Target Resource Pool matching not found";
        this.detailedErrorMsg = "Target Resource Pool matching not found";
        vLogger.debug("Target Resource Pool matching error in createVmFromVmconfigInfo");
        this.errorCode = ErrorCodes.VM_TARGET_RESOURCE_POOL_NOT_FOUND;
        return false;
    }


    /**
     * Adds one mapping per listed disk, with the original and modified key, name and UUID set to
     * the same values. removeAndReAddVMDisks and createDiskSpec later change the modified name
     * when a disk is renamed. Whether an entry counts as a duplicate is decided by DiskMapper's
     * equals.
     */
    private void fillMappingDetails(ArrayList<VmDiskListing> diskList) {
        if (this.dmapper == null) {
            this.dmapper = new LinkedHashSet<>();
        }

        for (VmDiskListing diskListing : diskList) {
            DiskMapper map = new DiskMapper();
            map.diskKey = (map.modifiedDiskKey = diskListing.deviceKey);
            map.diskName = (map.modifiedDiskName = diskListing.vmDiskName);
            map.vmDiskUuid = (map.modifiedvmDiskUuid = diskListing.vmDiskUUID);

            if (!this.dmapper.contains(map)) {
                this.dmapper.add(map);
            }
        }
    }

    /**
     * Replaces every virtual disk on the target VM. A single reconfigure removes them all; then
     * each disk that has a listing with the same device key is re-added on its old controller as a
     * newly created file of the listed capacity, one reconfigure per disk. Any task failure or
     * RemoteException returns false at once, leaving the disks removed or added up to then as they
     * are.
     */
    private boolean removeAndReAddVMDisks(VirtualMachine vm, String dataStoreName, String folderName, ArrayList<VmDiskListing> diskList)
            throws InterruptedException {
        List removeDiskList = new ArrayList();
        List addDiskList = new ArrayList();
        ArrayList checkDiskname = new ArrayList();

        for (VirtualDevice vd : vm.getConfig().getHardware().device) {
            if ((vd instanceof VirtualDisk)) {
                VirtualDisk vdk = (VirtualDisk) vd;
                VirtualDeviceConfigSpec removeDisk = new VirtualDeviceConfigSpec();
                removeDisk.setOperation(VirtualDeviceConfigSpecOperation.remove);
                removeDisk.setDevice(vdk);
                removeDiskList.add(removeDisk);

                for (VmDiskListing disklistitem : diskList) {
                    if (disklistitem.deviceKey == vdk.key) {
                        String diskName = disklistitem.vmDiskName;
                        // A name already used in this pass gets resDisk inserted before the
                        // extension, so a second disk.vmdk becomes diskresDisk.vmdk, and this
                        // repeats while the name is still taken. The mapping with the same
                        // original device key receives the new name.
                        while (checkDiskname.contains(disklistitem.vmDiskName)) {
                            String[] tempsplit = disklistitem.vmDiskName.split("\\.");
                            diskName = tempsplit[0] + "resDisk." + tempsplit[1];
                            disklistitem.vmDiskName = diskName;
                        }
                        for (DiskMapper map : this.dmapper) {
                            if (map.diskKey == disklistitem.deviceKey) {
                                map.modifiedDiskName = diskName;
                                break;
                            }
                        }
                        checkDiskname.add(diskName);
                        addDiskList.add(createDiskSpec(disklistitem, vdk.controllerKey, dataStoreName, folderName));
                        break;
                    }
                }

            }
        }
        VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
        vmConfigSpec.setDeviceChange((VirtualDeviceConfigSpec[]) removeDiskList.toArray(new VirtualDeviceConfigSpec[removeDiskList.size()]));

        VirtualMachineConfigSpec vmConfigSpec2 = new VirtualMachineConfigSpec();

        try {
            Task task = vm.reconfigVM_Task(vmConfigSpec);
            vTaskinfo info = this.sphereutil.GetTaskStatus(task, "Unable to Remove disks.");
            // Task status 1 is treated as success; any other status fails the method.
            if (info.status == 1) {
                vLogger.debug("Disk(s) removed.");
            } else {
                System.out.println(info.runTimeError);
                this.errorMsg = "Error while removing disk";
                this.detailedErrorMsg = "Error while removing disk";
                vLogger.debug("Error while removing disk - Task Failed");
                return false;
            }

            // vmConfigSpec2 is reused, each time carrying a single add spec.
            for (Iterator localIterator = addDiskList.iterator(); localIterator.hasNext(); ) {
                VirtualDeviceConfigSpec spec = (VirtualDeviceConfigSpec) localIterator.next();

                vmConfigSpec2.setDeviceChange(new VirtualDeviceConfigSpec[]{spec});
                Task rTask = vm.reconfigVM_Task(vmConfigSpec2);
                vTaskinfo tinfo = this.sphereutil.GetTaskStatus(rTask, "Unable to add disks.");
                if (tinfo.status == 1) {
                    vLogger.debug("Disk(s) added.");
                } else {
                    System.out.println(tinfo.runTimeError);
                    this.errorMsg = "Error while adding disk";
                    this.detailedErrorMsg = "Error while adding disk";
                    vLogger.debug("Error while adding disk - Task Failed");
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
     * For an incremental run, compares the replica VM's current disks with the previous run's
     * listing in localDirectory and matches the target's CD-drive count to the replica's. It then
     * adds each newly appeared disk to the target in one reconfigure, choosing IDE or SCSI
     * controllers and adding SCSI controllers when needed. It returns false for a null VM or a
     * failed reconfigure.
     */
    boolean RemoveOrAddDisksToTargetVirtualMachine(VirtualMachine srcVM,VirtualMachine taregtVM, int incrNum, String localDirectory) throws InterruptedException {
        String targetVmFolderName = null;
        String targetDatastore = null;

        // A missing VM on either side, for example when the replica lookup by UUID found nothing,
        // returns false before anything is changed.
        if ((srcVM == null) || (taregtVM == null)) {
        	return false;
        }

        // vmPathName has the form [datastore] folder/file.vmx; parts 0 and 1 give the datastore
        // and the folder used for new disk files.
        String[] parts = parseDatastoreAndFolderAndFilename(taregtVM.getConfig().getFiles().vmPathName);
        targetDatastore = parts[0];
        targetVmFolderName = parts[1];


        Map map_getvminforDisk = new HashMap();
        map_getvminforDisk.put("VmDisk", VmDiskListing.class);

        ArrayList<VmDiskListing> replicaVMDisks = SphereUtils.getHarddiskListing(srcVM.getConfig().getHardware().device, this.replicaconn.getServerConnection(), false);
        ArrayList<VmDiskListing> targetVMDisks = SphereUtils.getHarddiskListing(taregtVM.getConfig().getHardware().device, this.failbackconn.getServerConnection(), false);

        String oldIncFileName = null;
        if (incrNum - 1 == 0) {
            oldIncFileName = "Disks_full.info";
        } else {
            oldIncFileName = "Disks_incr" + (incrNum - 1) + ".info";
        }
        // The previous listing is Disks_full.info for incrNum 1 and Disks_incr(n-1).info
        // otherwise, resolved through getLastDiskInfoFileName in localDirectory.
        String olddiskconfg = getLastDiskInfoFileName(localDirectory, oldIncFileName);
        ArrayList<VmDiskListing> arrayOldVmDisks = (ArrayList) XmlUtils.XMLtoObj(FileUtils.readFileAsString(localDirectory.endsWith(File.separator) ? localDirectory + olddiskconfg : new StringBuilder().append(localDirectory).append(File.separator).append(olddiskconfg).toString()), map_getvminforDisk);

        // After the two removals below, by VmDiskListing.equals, replicaVMDisks holds the disks
        // absent from the previous listing and arrayOldVmDisks holds previous disks no longer
        // present. This copy keeps the unfiltered current list for the second removal.
        ArrayList<VmDiskListing> diffListRepoList = new ArrayList(replicaVMDisks);
        //populating the target VM's disks from the already retrieved disks
        for (VmDiskListing targetlist : targetVMDisks) {
            this.existingDisks.add(targetlist.vmDiskName);
        }

        //find the diff b/w newly added and arr oldDisks.

        replicaVMDisks.removeAll(arrayOldVmDisks);

        //find the diff b/w deleted disks and arr oldDisks.
        arrayOldVmDisks.removeAll(diffListRepoList);


        // Resets and recomputes the controller keys, slot counts and existingDisks, rebuilding the
        // names from the disk backings, from the target's current devices before any disk spec is
        // made.
        GetControllorDetails(taregtVM);

        Set allCDsSource = GetAllAvailableCDDrives(srcVM);
        Set allCDsTarget = GetAllAvailableCDDrives(taregtVM);

        // Adds one CD drive for each drive the replica has beyond the target, so 2 against 1 adds
        // one, and stops at the first failure. The backing datastore is looked up on the replica
        // server by the target's datastore name; a lookup error leaves it null, and then no drive
        // is added.
        int cdcount = allCDsSource.size() - allCDsTarget.size();

        if (cdcount > 0) {
            ManagedEntity dsEntity = null;
            try {
                dsEntity = new InventoryNavigator(this.replicaconn.getRootFolder()).searchManagedEntity("Datastore", targetDatastore);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (dsEntity != null) {

                for (int k = 0; k < cdcount; k++) {
                    boolean AddCdRom=AddVirtualCdRom(taregtVM, (Datastore) dsEntity);
                    if(!AddCdRom)
                    {
                    	vLogger.debug("Error : Could Not Add the CD/DVD Drive");
                    	break;
                    }
                }

            }

        }
        // Returns before any disk work when nothing was added or removed since the previous
        // listing.
        if ((replicaVMDisks.size() <= 0) && (arrayOldVmDisks.size() <= 0)) {
            return true;
        }
        VirtualDeviceConfigSpec[] scsiSpec = new VirtualDeviceConfigSpec[replicaVMDisks.size()];

        int i = 0;
        Integer key = Integer.valueOf(-1);
        for (VmDiskListing diskobj : replicaVMDisks) {
            // A SCSI controller is added when the disk needs SCSI, or when the four IDE slots (two
            // controllers with two units each) are used. The controller is also needed when either
            // no SCSI controller exists or scsiDisk/15 reaches the controller count. Integer
            // division applies, so scsiDisk 15 gives 1, which reaches one controller.
            if (((diskobj.diskController.compareTo("scsi") == 0) || (this.ideDisk >= 4)) && ((!this.scsiCtrlrAvail) || (Math.floor(this.scsiDisk / 15) >= this.scsiKeyArr.size()))) {
                AddScsiController(taregtVM);
            }

            // Each new disk gets a mapping before createDiskSpec runs, so createDiskSpec can find
            // it by UUID and record a renamed file.
            DiskMapper map = new DiskMapper();
            map.diskKey = (map.modifiedDiskKey = diskobj.deviceKey);
            map.diskName = (map.modifiedDiskName = diskobj.vmDiskName);
            map.vmDiskUuid = (map.modifiedvmDiskUuid = diskobj.vmDiskUUID);
            this.dmapper.add(map);

            // Picks the controller key. A non-SCSI disk goes to IDE controller ideDisk/2 in
            // ascending key order while fewer than four IDE slots are used, so ideDisk 3 selects
            // the second. Everything else goes to SCSI controller scsiDisk/15, so scsiDisk 16
            // selects the second. Both divisions are integer, so Math.ceil changes nothing.
            key = (diskobj.diskController.compareTo("scsi") != 0) && (this.ideDisk < 4) ? (Integer) new ArrayList(this.ideKeyArr).get((int) Math.ceil(this.ideDisk / 2)) : (Integer) new ArrayList(this.scsiKeyArr).get((int) Math.ceil(this.scsiDisk / 15));

            scsiSpec[i] = createDiskSpec(diskobj, key, targetDatastore, targetVmFolderName);
            i++;
        }
        // All add specs go into one reconfigure, and ReconfigureVmTask's result becomes the
        // method's result.
        VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
        vmConfigSpec.setDeviceChange(scsiSpec);
        boolean configSucc = ReconfigureVmTask(taregtVM, vmConfigSpec);
        if (!configSucc) {
            return false;
        }
        return true;
    }


    /**
     * Builds an add spec that creates a new flat disk file at [datastore] folder/name on the given
     * controller, with the listed capacity, disk mode (persistent when none is listed) and
     * thin-provisioning flag. It also counts the disk toward the SCSI or IDE slot counter
     * according to its listed controller type, and the caller's next controller choice reads that
     * counter.
     */
    private VirtualDeviceConfigSpec createDiskSpec(VmDiskListing vmobjDisk, Integer controllerkey, String targetDatastoreName, String vmFolderName)
    {
        VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
        diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
        diskSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);


        if (vmobjDisk.diskController.compareTo("scsi") == 0) {
            this.scsiDisk += 1;
        } else {
            this.ideDisk += 1;
        }

        VirtualDisk disk = new VirtualDisk();

        disk.setCapacityInKB(vmobjDisk.CapacityInKB);
        disk.setUnitNumber(-1);
        // A negative key marks a device that is being added; the server assigns the real key.
        disk.setKey(-1);
        disk.setControllerKey(controllerkey);

        int diskNum = 0;
        String diskName = vmobjDisk.vmDiskName;
        // While the name is taken on the target, the extension is cut off and _<n>.vmdk appended,
        // with n counting from 0. So data.vmdk becomes data_0.vmdk, and if that is also taken,
        // data_0_1.vmdk, since each pass works on the latest name. The loop stops after 63
        // renamings, and the listing's vmDiskName follows so the backing path uses the final name.
        while (this.existingDisks.contains(vmobjDisk.vmDiskName)) {
            diskName = diskName.substring(0, vmobjDisk.vmDiskName.lastIndexOf("."));
            diskName = diskName.concat("_");
            diskName = diskName.concat(String.valueOf(diskNum));
            diskName = diskName.concat(".vmdk");
            vmobjDisk.vmDiskName = diskName;
            diskNum++;
            if (diskNum > 62) {
                break;
            }
        }
        this.existingDisks.add(diskName);

        // Every mapping with this disk's UUID records the final name; there is no break, so all
        // entries sharing that UUID are updated.
        for (DiskMapper map : this.dmapper) {
            if (map.vmDiskUuid.compareTo(vmobjDisk.vmDiskUUID) == 0) {
                map.modifiedDiskName = diskName;
            }
        }

        VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();

        diskfileBacking.setFileName("[" + targetDatastoreName + "] " + vmFolderName + "/" + vmobjDisk.vmDiskName);

        if ((vmobjDisk.deviceType != null) && (!vmobjDisk.deviceType.isEmpty())) {
            diskfileBacking.setDiskMode(vmobjDisk.deviceType);
        } else {
            diskfileBacking.setDiskMode("persistent");
        }

        diskfileBacking.setThinProvisioned(Boolean.valueOf(vmobjDisk.isThinProvisioned));

        disk.setBacking(diskfileBacking);

        diskSpec.setDevice(disk);
        return diskSpec;
    }

    /**
     * Rebuilds the controller state from the target VM's device list: sorted SCSI and IDE
     * controller keys, whether any SCSI controller exists, used slot counts and existing disk file
     * names. A disk counts toward a controller type only if that controller appeared earlier in
     * the device array, and CD drives always count as IDE slots. Always returns true.
     */
    private boolean GetControllorDetails(VirtualMachine vmObjTarget) {
        this.scsiKeyArr = new TreeSet();
        this.ideKeyArr = new TreeSet();
        this.existingDisks = new ArrayList();
        this.ideDisk = 0;
        this.scsiDisk = 0;

        this.scsiCtrlrAvail = false;

        for (VirtualDevice vDevice : vmObjTarget.getConfig().getHardware().device) {

            if ((vDevice instanceof VirtualSCSIController)) {
                if (!this.scsiKeyArr.contains(vDevice.key)) {
                    this.scsiKeyArr.add(vDevice.key);
                }
                this.scsiCtrlrAvail = true;
            } else if ((vDevice instanceof VirtualIDEController)) {
                if (!this.ideKeyArr.contains(vDevice.key)) {
                    this.ideKeyArr.add(vDevice.key);
                }
                this.ideKeyArr.add(vDevice.key);
            } else if ((vDevice instanceof VirtualDisk)) {
                VirtualDisk vDisk = (VirtualDisk) vDevice;
                VirtualDeviceBackingInfo diskBacking = vDisk.getBacking();

                if ((diskBacking instanceof VirtualDeviceFileBackingInfo)) {
                    // The name of the backing file that getParentDeviceFile returns is kept from
                    // after its first slash, so [ds1] vmA/vmA.vmdk is stored as vmA.vmdk; a name
                    // without a slash is kept whole.
                    String vFileName = getParentDeviceFile((VirtualDeviceFileBackingInfo) diskBacking).getFileName();
                    vFileName = vFileName.substring(vFileName.indexOf("/") + 1);
                    this.existingDisks.add(vFileName);
                }
                if (this.scsiKeyArr.contains(Integer.valueOf(vDisk.controllerKey))) {
                    this.scsiDisk += 1;
                } else if (this.ideKeyArr.contains(Integer.valueOf(vDisk.controllerKey))) {
                    this.ideDisk += 1;
                }
            } else if ((vDevice instanceof VirtualCdrom)) {
                this.ideDisk += 1;
            }
        }
        return true;
    }

    /**
     * Builds an add spec for a CD drive with an ISO backing on the given datastore at path
     * [datastore] vmname/. It is attached to the IDE controller that
     * GetAvailableVirtualIdeController picks, using that controller's unit number, and null is
     * returned when no controller is available.
     */
    private VirtualDeviceConfigSpec CreateVirtualCDRomSpec(VirtualMachine virtualmachine, Datastore datastore) {
        VirtualDeviceConfigSpec cdSpec = new VirtualDeviceConfigSpec();
        cdSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
        VirtualCdrom cdDrive = new VirtualCdrom();
        VirtualCdromIsoBackingInfo cdDriveBacking = new VirtualCdromIsoBackingInfo();

        VirtualDevice ivcont = GetAvailableVirtualIdeController(virtualmachine);

        if (ivcont == null) {
            return null;
        }
        DatastoreSummary dsSumtemp2 = datastore.getSummary();
        cdDriveBacking.setDatastore(dsSumtemp2.getDatastore());

        cdDriveBacking.setFileName("[" + dsSumtemp2.getName() + "] " + virtualmachine.getName() + "/");
        cdDrive.setBacking(cdDriveBacking);
        cdDrive.setControllerKey(Integer.valueOf(ivcont.getKey()));
        cdDrive.setUnitNumber(ivcont.getUnitNumber());
        cdDrive.setKey(-1);

        cdSpec.setDevice(cdDrive);
        return cdSpec;
    }

    /**
     * Chooses an IDE controller from the used IDE slot count. ideDisk 0 or 1 gives the first
     * controller in device order, 2 or 3 the second, and 4 or more gives null. It also returns
     * null when the chosen controller does not exist on the VM.
     */
    private VirtualDevice GetAvailableVirtualIdeController(VirtualMachine vm) {
        VirtualDevice ivcont = null;
        int index = 0;
        VirtualDevice[] ivAvailableDev = new VirtualDevice[2];

        for (VirtualDevice tempvdev : vm.getConfig().hardware.device) {
            if ((tempvdev instanceof VirtualIDEController)) {
                ivAvailableDev[index] = tempvdev;
                index++;
            }
        }

        int configIndex = this.ideDisk == 0 ? 0 : (int) Math.ceil(this.ideDisk / 2);

        switch (configIndex) {
            case 0:
                ivcont = ivAvailableDev[0];
                break;
            case 1:
                ivcont = ivAvailableDev[1];
        }

        return ivcont;
    }

    /**
     * Returns false when no spec could be built or when the reconfigure fails.
     */
    private boolean AddVirtualCdRom(VirtualMachine virtualmachine, Datastore datastore) {
        VirtualDeviceConfigSpec cdSpec = CreateVirtualCDRomSpec(virtualmachine, datastore);
        if (cdSpec == null) {
            return false;
        }
        VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
        VirtualDeviceConfigSpec[] tempvd = new VirtualDeviceConfigSpec[1];
        tempvd[0] = cdSpec;
        vmConfigSpec.deviceChange = tempvd;
        boolean response = ReconfigureVmTask(virtualmachine, vmConfigSpec);
        if (!response) {
            return false;
        }
        vLogger.debug("CD/DVD Added Succesfully ");
        return true;
    }

    /**
     * Adds one VirtualLsiLogicController SCSI controller to the VM under its PCI controller, on
     * the lowest bus number no SCSI controller holds. After the task succeeds, the keys of all
     * SCSI controllers now on the VM are added to scsiKeyArr, so the new controller can be
     * selected by index. Without a PCI controller it writes a message to failback_xml.vException
     * and returns false.
     */
    protected boolean AddScsiController(VirtualMachine vm) throws InterruptedException {
        boolean status = false;
        VirtualMachineConfigInfo vmConfg = vm.getConfig();
        VirtualPCIController pcictlr = null;
        List<Integer> lstbusno = new ArrayList<Integer>();

        for (VirtualDevice vdevice : vmConfg.getHardware().getDevice()) {

            // When several PCI controllers exist, the last one in device order is used.
            if (vdevice instanceof VirtualPCIController) {
                pcictlr = (VirtualPCIController) vdevice;

            } else if (vdevice instanceof VirtualSCSIController) {

                VirtualSCSIController scsiCotlr = (VirtualSCSIController) vdevice;
                lstbusno.add(scsiCotlr.getBusNumber());

            }
        }

        if (pcictlr == null) {
            this.failback_xml.vException.message = "No PCI controller found";
            this.failback_xml.vException.message = "No PCI controller found for Adding SCSI controller";
            return status;
        }

        VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
        VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
        diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        VirtualLsiLogicController scsiCntr = new VirtualLsiLogicController();
        scsiCntr.setKey(-1);
        scsiCntr.setControllerKey(pcictlr.getKey());
        scsiCntr.setSharedBus(VirtualSCSISharing.noSharing);

        // Use the lowest bus number not taken by an existing SCSI controller
        int i = 0;
        while (lstbusno.contains(i)) {
            i++;
        }
        // With buses 0 and 1 in use this gives 2; with only bus 1 in use it gives 0.
        scsiCntr.setBusNumber(i);

        diskSpec.setDevice(scsiCntr);
        vmSpec.setDeviceChange(new VirtualDeviceConfigSpec[]{diskSpec});
        try {
            Task task = vm.reconfigVM_Task(vmSpec);
            vTaskinfo info = this.sphereutil.GetTaskStatus(task, "Unable to add disks.");
            if (info.status == 1) {
                vLogger.debug("Disk(s) added.");
            } else {
                System.out.println(info.runTimeError);
                this.errorMsg = "Error while Scsi controller";
                this.detailedErrorMsg = "Error while Scsi controller";
                vLogger.debug("Error while adding SCSI controller  - Task Failed");
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            this.errorMsg = "Error while Scsi controller";
            this.detailedErrorMsg = "Error while Scsi controller";
            return false;
        }

        // The device list is read once more after the task, and every SCSI controller key found is
        // added to scsiKeyArr, which ignores keys already present.
        for (VirtualDevice vdevice : vm.getConfig().getHardware().getDevice()) {

            if ((vdevice instanceof VirtualSCSIController)) {

                VirtualSCSIController scsiCotlr = (VirtualSCSIController) vdevice;

                lstbusno.add(scsiCotlr.getBusNumber());

                this.scsiKeyArr.add(scsiCotlr.getKey());
            }
        }

        status = true;

        return status;
    }
}
