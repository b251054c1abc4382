/*
 * Replicates a VMware virtual machine from the source connection to the replica connection in two
 * phases that share this object's fields. backupVmFiles runs first against the source: it removes
 * leftover replication snapshots, prepares changed block tracking, takes a snapshot, downloads the
 * configuration files, queries the changed disk areas and zips the config, block-info and
 * disk-info files in the work folder. replicateVmFiles then works on the replica. A full run
 * creates a folder, patches and uploads the vmx, registers the VM and recreates its disks; an
 * incremental run reverts the existing target to the previous snapshot, merges source values into
 * the target's own vmx, reloads it and adds or removes disks. Both phases report through errorMsg,
 * detailedErrorMsg and errorCode, and replicateVm returns the _replica result as XML.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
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
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VmDiskFileQuery;
import com.vmware.vim25.VmDiskFileQueryFilter;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.VmwareDistributedVirtualSwitch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Replicate {
    /**
     * Connection to the server that hosts the VM being replicated; the snapshot, CBT,
     * guest-operation and config-download calls of the backup phase go through it.
     */
    private ServiceInstance sourceconn;
    /**
     * Connection to the server that receives the replica; folder creation, uploads, registration,
     * reconfiguration and snapshots of the target VM go through it.
     */
    private ServiceInstance replicaconn;

    /**
     * Receives the debug trace of every step; most failures are logged here before they are turned
     * into errorMsg and errorCode.
     */
    private Logger vLogger;
    /**
     * The first failing step fills these two texts and errorCode. The outer wrappers only put a
     * generic text in when a field is still empty, so the earliest specific message is the one
     * that reaches the result.
     */
    private String errorMsg = "";
    private String detailedErrorMsg = "";
    /**
     * Replica server URL with its "/sdk" suffix removed. It is set in replicateVmFiles and is the
     * base of the fallback upload URL, so uploads depend on replicateVmFiles having run first.
     */
    private String replicaServerName = null;
    /**
     * Result object that replicateVm builds new on every call and serializes at the end; the
     * helpers write source and target names, morefs, disk lists, mappings and exceptions into it.
     */
    private _replica replica_xml = null;

    /**
     * Href fragments matched while scanning folder pages. Each names the vmx or the nvram file, in
     * the %2e-encoded form and in the plain form, followed by the "?" that starts the query
     * string.
     */
    private static String[] filesToBeDownloaded = { "%2evmx?", "%2envram?", ".vmx?", ".nvram?" };
    /**
     * Maps a local file path to the name the file gets inside the zip. Downloaded config files,
     * block-info files and the disk-info file are added here before FileUtils.zipFiles packs the
     * map.
     */
    private Map<String, String> savedFileList = new HashMap<String, String>();
    /**
     * File names passed to FileUtils.zipFiles together with savedFileList; the backup phase adds
     * the name of each block-info file and of the disk-info file.
     */
    private ArrayList<String> eliminatedFilesFromZipDeletion = new ArrayList<>();


    /**
     * Controller keys of the target VM by controller type. GetControllorDetails rebuilds them
     * before disks are placed, and AddScsiController appends the key of each SCSI controller it
     * creates.
     */
    private ArrayList<Integer> scsiKeyArr = null;
    private ArrayList<Integer> ideKeyArr = null;
    private ArrayList<Integer> sataKeyArr = null;
    /**
     * Number of devices already attached to the target's SCSI, IDE and SATA controllers.
     * GetControllorDetails resets them and each disk placed in
     * RemoveOrAddDisksToTargetVirtualMachine advances one of them.
     */
    private int scsiDisk;
    private int ideDisk;
    private int sataDisk;
    /**
     * Whether GetControllorDetails found at least one SCSI or SATA controller on the target;
     * without one, a SCSI disk triggers AddScsiController and a SATA disk is sent to SCSI.
     */
    private boolean scsiCtrlrAvail = false;
    private boolean sataCtrlrAvail = false;

    //ErrorCodes Assigning to the variables
    private ErrorCodes errorCode=ErrorCodes.VM_NO_ERROR;

    /**
     * Value of the increment number for a full run; the methods below test incrNum against the
     * literal 0 for the same case.
     */
    public final static int FULL_REPLICATION = 0;

    /**
     * Disk UUID to changed or used bytes from calculateChangeLength, filled while the backup phase
     * queries each disk. isSpaceAvailableInDs reads it for thin disks and later increments, so the
     * backup phase must run first on the same instance.
     */
    private Map<String,Long> diskCBTSizeArray = new HashMap<String,Long>();

    /**
     * Keeps both connections and the logger; no server call is made until replicateVm runs.
     */
    public Replicate(ServiceInstance sourceconn,ServiceInstance replicaconn, Logger vLogger){
        this.sourceconn=sourceconn;
        this.replicaconn=replicaconn;
        this.vLogger = vLogger;
    }

    /**
     * Names of disk files already present on the target. createDiskSpec appends a suffix while a
     * new disk's name is in this list and then adds the name it chose.
     */
    private ArrayList<String> existingDisks = new ArrayList<String>();
    /**
     * One DiskMapper per replicated disk, pairing the source key, name and UUID with the values
     * the disk has on the target; insertion order is kept. It is written to DiskConfigure.conf at
     * the end of replication and reloaded from there by the next incremental backup.
     */
    private Set<DiskMapper> dmapper = new LinkedHashSet<DiskMapper>();


    /**
     * Runs the backup phase and, if it succeeds, the replication phase, and returns replica_xml as
     * XML on every path. snapType is used as the increment number: 0 means a full run and n > 0
     * the n-th increment. When newVMUUID names an existing target, a powered-on target ends the
     * call before anything is backed up.
     */
    public String replicateVm(String srcVmMoRef,String srcVmUuid,String tempFolderPath,String diskInfoFolder,String vmName,String datastoreName,String datacenterName, int snapType,
    		String guestUserName,String guestPassword, boolean cleanTempFns, int guestToolInstalled, String newVMUUID, String previousSnapshotName, String newDiskUuIds, String exclusionXml, boolean isCbtResetOptionAvailable, String OracleCleintPath, String OracleclientCmds,int msgType,int GuestProcessing,String vCenterSelHostName,int SnapshotType, String guestInstallPath) {
        // A new result per call, so fields set by an earlier call on this instance do not leak
        // into this one.
        replica_xml = new _replica();
        try {
            // A blank newVMUUID skips the power-state check, as there is no existing target yet.
            if (!newVMUUID.trim().isEmpty()){
                VirtualMachine targetvm = (VirtualMachine) SphereUtils.getVmByUUID(replicaconn, newVMUUID);
                String str = targetvm.getSummary().getRuntime().getPowerState().toString();
                // The power state is compared by its text, so only exactly "poweredOn" stops the
                // run; suspended or powered-off targets go on.
                if (str.equals("poweredOn"))
                {
                    errorCode=ErrorCodes.VM_IS_IN_POWERON_UNABLE_TO_PORCEED;
                    replica_xml.setException("Target Virtual Machine("+vmName+") is Running ","The target virtual machine is in running state ,Replication cannot continue further",errorCode);
                    return XmlUtils.ObjToXML(replica_xml);
                }
            }
        }
        catch (java.lang.NullPointerException e) {
        	// A null anywhere in the lookup chain, such as no VM for the UUID, lands here. The
        	// error is stored in replica_xml, but the run goes on with newVMUUID cleared.
        	errorMsg = "Unable to find the target VM";
            System.out.println(" Target Vm Not Found " + vmName );
            ErrorCodes errCode=ErrorCodes.VM_TARGET_VM_NOT_FOUND;
            replica_xml.setException(errorMsg, errorMsg, errCode);
            newVMUUID = "";
        }
        // The literal strings passed here are only written to the log. The work folder is passed
        // twice: as the backup location and as the base of the disk-info folder, which
        // performBackupVmFiles suffixes with "_DiskInfo".
        if (backupVmFiles(srcVmUuid, tempFolderPath, tempFolderPath, snapType, "dsgrewerw", guestUserName, guestPassword, exclusionXml,GuestProcessing, cleanTempFns,guestToolInstalled,isCbtResetOptionAvailable,msgType,OracleCleintPath,OracleclientCmds,SnapshotType, guestInstallPath)){
            // On the replica side the work folder is read as the location of the source zips, and
            // diskInfoFolder as the folder for the target's config zips, the disk-info files and
            // DiskConfigure.conf.
            if(!replicateVmFiles(srcVmUuid,vmName,tempFolderPath,diskInfoFolder,snapType, datacenterName, datastoreName, "cccccc", newVMUUID,previousSnapshotName,newDiskUuIds,vCenterSelHostName)){
                // The generic codes and texts only fill fields that are still at their defaults,
                // so a specific failure from deeper down keeps its own message.
                if(errorCode == ErrorCodes.VM_NO_ERROR){
                    errorCode = ErrorCodes.VM_UNKNOWN_ERROR;
                }
                if(errorMsg.isEmpty()){
                    errorMsg = "Unknown error while replicating the vm to target";
                }
                if(detailedErrorMsg.isEmpty()){
                    detailedErrorMsg = "Unknown error while replicating the vm to target";
                }
                // setException is applied only while responseStatus is still "Success", so an
                // exception stored earlier in the run is not overwritten.
                if (replica_xml.responseStatus.equals("Success")){
                    replica_xml.setException(errorMsg, detailedErrorMsg, errorCode);
                }
            }
            else{
                vLogger.debug("INFO :: replicateVmFiles processed successfully");
            }
        }
        // Serialized in both the success and the failure case; a backup failure has already stored
        // its exception in replica_xml through backupVmFiles.
        return XmlUtils.ObjToXML(replica_xml);
    }

    /**
     * Loads key-value pairs from target.prop in the process's working directory; when the file
     * cannot be opened or read, the stack trace is printed and null is returned.
     */
    private Properties GetTargetDetails(){
        InputStream pfile = null;
        Properties prop = new Properties();
        try{
            pfile = new FileInputStream("target.prop");
            prop.load(pfile);
            return prop;
        }
        catch(IOException ex){
            ex.printStackTrace();
        }
        finally{
            if(pfile != null){
                try{
                    pfile.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Replica-side wrapper that prepares replicaServerName and the folder path, then delegates to
     * createVmFromVmconfigInfo. tarVmMoref is handed on in that method's juniquelogId position and
     * names the existing target by UUID on an increment.
     */
    private boolean replicateVmFiles(String vmUuid, String vmName,String backUpLoc,String targetfns,int snapType,
                                     String datacenterName, String dataStoreName,String juniquelogId,String tarVmMoref,
            String previousSnapshotName,String newDsafiUuids, String vCenterSelHostName){
        vLogger.debug("========================================================================================================");
        vLogger.debug("jvSphere Restore - Entry");
        vLogger.debug("juniquelogId - " + juniquelogId);
        vLogger.debug("vmName - {} , directory - {} , incrNum - {} , datacenterName - {} , dataStoreName - {} , logId - {}",vmName,backUpLoc,String.valueOf(snapType),datacenterName,dataStoreName,juniquelogId);

        // The service URL minus "/sdk" is the server's base URL; uploads build their fallback
        // folder URL from it, so it must be set before createVmFromVmconfigInfo runs.
        replicaServerName=replicaconn.getServerConnection().getUrl().toString();
        replicaServerName=replicaServerName.replace("/sdk", "");
        // Zip names are appended directly to this folder later, so it must end with the separator.
        if (!backUpLoc.endsWith(File.separator)) {
            backUpLoc = backUpLoc + File.separator;
        }
        // A false result without a specific error gets the generic create-from-config texts here,
        // before replicateVm adds its own defaults.
        if (!createVmFromVmconfigInfo(vmName, backUpLoc,targetfns,snapType, datacenterName, dataStoreName,tarVmMoref,previousSnapshotName,vmUuid,newDsafiUuids,vCenterSelHostName)){
            if(errorCode == ErrorCodes.VM_NO_ERROR){
                errorCode = ErrorCodes.VM_UNKNOWN_ERROR;
            }
            if(errorMsg.isEmpty()){
                errorMsg = "Unknown error while creating VM from config info";
            }
            if(detailedErrorMsg.isEmpty()){
                detailedErrorMsg = "Unknown error while creating VM from config info";
            }
            vLogger.debug(" Error :: createVmFromVmconfigInfo FAILED");
            return false;
        }
        vLogger.debug(" Info :: createVmFromVmconfigInfo completed ");
        return true;
    }

    private void readSourceVmConfigAndReconfigureTargetVM(String uuid_Src, String vmName_Tar,String backupLoc,int snapType,
    		String juniquelogId,String tarVMMoref) {

        VirtualMachine sourceVm =(VirtualMachine) SphereUtils.getVmByUUID(sourceconn,uuid_Src);
        VirtualMachine targetVm=  (VirtualMachine) SphereUtils.getEntityByName(replicaconn, "VirtualMachine", vmName_Tar);

        VirtualMachineConfigInfo tarconfig = targetVm.getConfig();
        VirtualMachineConfigInfo srcconfig = sourceVm.getConfig();

        VirtualMachineConfigSpec modifiedVMConfigSpec = null;
        if(sourceVm.getConfig().getAnnotation().equalsIgnoreCase(targetVm.getConfig().annotation)){

            modifiedVMConfigSpec = new VirtualMachineConfigSpec();
            modifiedVMConfigSpec.setAnnotation(srcconfig.getAnnotation());
            ReconfigureVmTask(targetVm , modifiedVMConfigSpec);
        }
        if(modifiedVMConfigSpec.getAlternateGuestName().equalsIgnoreCase(srcconfig.getAlternateGuestName())){

        }

        modifiedVMConfigSpec=new VirtualMachineConfigSpec();
        modifiedVMConfigSpec.setAlternateGuestName(srcconfig.getAlternateGuestName());
        ReconfigureVmTask(targetVm, modifiedVMConfigSpec);

        modifiedVMConfigSpec.setBootOptions(srcconfig.getBootOptions());
        modifiedVMConfigSpec.setChangeVersion(srcconfig.getChangeVersion());
        modifiedVMConfigSpec.setConsolePreferences(srcconfig.getConsolePreferences());
        modifiedVMConfigSpec.setCpuAffinity(srcconfig.getCpuAffinity());
        modifiedVMConfigSpec.setCpuAllocation(srcconfig.getCpuAllocation());
        modifiedVMConfigSpec.setExtraConfig(srcconfig.getExtraConfig());
        modifiedVMConfigSpec.setFlags(srcconfig.getFlags());
        modifiedVMConfigSpec.setMemoryAffinity(srcconfig.getMemoryAffinity());
        modifiedVMConfigSpec.setMemoryMB( (long) srcconfig.getHardware().getMemoryMB());
        modifiedVMConfigSpec.setNumCPUs(srcconfig.getHardware().getNumCPU());
        modifiedVMConfigSpec.setPowerOpInfo(srcconfig.getDefaultPowerOps());
        modifiedVMConfigSpec.setTools(srcconfig.getTools());
        modifiedVMConfigSpec.setVersion(tarconfig.getVersion());
        modifiedVMConfigSpec.setChangeTrackingEnabled(false);
        VirtualDeviceConfigSpec[] deviceChanged= GenerateDeviceChange(sourceVm, targetVm);

        if (deviceChanged.length>0){
            modifiedVMConfigSpec.setDeviceChange(deviceChanged);
        }
        modifiedVMConfigSpec.setMemoryAllocation(srcconfig.getMemoryAllocation());
        modifiedVMConfigSpec.setCpuAffinity(srcconfig.getCpuAffinity());


        VirtualMachineCpuIdInfoSpec[] cpuFeatureMask=new VirtualMachineCpuIdInfoSpec[srcconfig.getCpuFeatureMask().length];
        VirtualMachineCpuIdInfoSpec[] newcpuFeatureMask=null;
        if (srcconfig.getCpuFeatureMask().length>0) {
            newcpuFeatureMask=new VirtualMachineCpuIdInfoSpec[srcconfig.getCpuFeatureMask().length];
            for(int i=0; i<srcconfig.getCpuFeatureMask().length; i++){

                newcpuFeatureMask[i].setInfo(srcconfig.getCpuFeatureMask()[i]==null?null:srcconfig.getCpuFeatureMask()[i]);
            }
            modifiedVMConfigSpec.setCpuFeatureMask(newcpuFeatureMask);
        }

        if( Float.valueOf(replicaconn.getAboutInfo().apiVersion).floatValue() >= 4 ){

            modifiedVMConfigSpec.setVAssertsEnabled(srcconfig.getVAssertsEnabled());
            modifiedVMConfigSpec.setCpuHotAddEnabled(srcconfig.getCpuHotAddEnabled());
            modifiedVMConfigSpec.setCpuHotRemoveEnabled(srcconfig.getCpuHotAddEnabled());
            modifiedVMConfigSpec.setFtInfo(srcconfig.getFtInfo());
            modifiedVMConfigSpec.setMemoryHotAddEnabled(srcconfig.getMemoryHotAddEnabled());
            modifiedVMConfigSpec.setNpivDesiredNodeWwns(srcconfig.getNpivDesiredNodeWwns());
            modifiedVMConfigSpec.setNpivDesiredPortWwns(srcconfig.getNpivDesiredPortWwns());
            modifiedVMConfigSpec.setNpivOnNonRdmDisks(srcconfig.getNpivOnNonRdmDisks());
            modifiedVMConfigSpec.setNpivTemporaryDisabled(srcconfig.getNpivTemporaryDisabled());
        }

        if( Float.valueOf(replicaconn.getAboutInfo().apiVersion).floatValue() >= 5 ){

            modifiedVMConfigSpec.setGuestAutoLockEnabled(( srcconfig.guestAutoLockEnabled));
            modifiedVMConfigSpec.setFirmware(( srcconfig.firmware));
            modifiedVMConfigSpec.setManagedBy(( srcconfig.managedBy));
            modifiedVMConfigSpec.setMaxMksConnections(( srcconfig.maxMksConnections));
            modifiedVMConfigSpec.setMemoryReservationLockedToMax(( srcconfig.memoryReservationLockedToMax));
            modifiedVMConfigSpec.setNumCoresPerSocket(( srcconfig.getHardware().getNumCoresPerSocket()));
            modifiedVMConfigSpec.setVirtualICH7MPresent(( srcconfig.hardware.virtualICH7MPresent));
            modifiedVMConfigSpec.setVirtualSMCPresent(( srcconfig.hardware.virtualSMCPresent));
        }
        if( Float.valueOf(replicaconn.getAboutInfo().apiVersion).floatValue() >=  5.1){

            modifiedVMConfigSpec.setLatencySensitivity(( srcconfig.latencySensitivity));
            modifiedVMConfigSpec.setNestedHVEnabled(( srcconfig.nestedHVEnabled));
            modifiedVMConfigSpec.setScheduledHardwareUpgradeInfo(( srcconfig.scheduledHardwareUpgradeInfo));
            modifiedVMConfigSpec.setVPMCEnabled(( srcconfig.vPMCEnabled));
        }

    }
    /**
     * Sends one reconfigure request for the target and waits for it. Returns true only when
     * waitForTask reports Task.SUCCESS; any other result or a RemoteException or
     * InterruptedException gives false. Disk adds, CD-ROM adds and the rename in reloadVMTask all
     * share the fixed error text set on failure.
     */
    boolean ReconfigureVmTask(VirtualMachine tarvm,VirtualMachineConfigSpec vmConfigSpec) {
        try {

            Task task = tarvm.reconfigVM_Task(vmConfigSpec);
            System.out.println("ReconfigureVmTask:: STARTEDDDDDDDDDDDDDDDDDDDDDDDDDDDD  ReconfigureVmTask(VirtualMachine tarvm,VirtualMachineConfigSpec vmConfigSpec)");
            if (task.waitForTask()== Task.SUCCESS){
                vLogger.debug("Reconfiguration Succeded .");
                return true;
            }
            else{
                TaskInfo taskInfo = task.getTaskInfo();
                // On a task in error state the server's localized fault text is only logged;
                // errorMsg receives the fixed text below in every failure case.
                if (TaskInfoState.error == taskInfo.getState()) {
                    LocalizedMethodFault error = taskInfo.getError();
                    String failureMessage = error.getLocalizedMessage();
                    if (failureMessage != null && !failureMessage.isEmpty()) {
                        vLogger.debug("Reconfiguring Failed :: " + failureMessage);
                    }
                }
                errorMsg = "Error while adding disk";
                detailedErrorMsg = "Error while adding disk";
                vLogger.debug("Reconfiguration failed ");
            }
            return false;
        }
        catch (RemoteException | InterruptedException exception)
        {
            // Exceptions leave errorMsg unchanged and only reach the log.
            vLogger.debug("AddVMDisks : Exception - {}",exception);
        }
        return false;
    }
    private VirtualDeviceConfigSpec[] GenerateDeviceChange(VirtualMachine sourceVm,VirtualMachine targetVm){
        ArrayList<VmDiskListing> sourceVmDisks = SphereUtils.getHarddiskListing(sourceVm.getConfig().getHardware().getDevice(),
                sourceconn.getServerConnection(),false);
        ArrayList<VmDiskListing> targetVmDisks= SphereUtils.getHarddiskListing(targetVm.getConfig().getHardware().getDevice(),
                replicaconn.getServerConnection(),false);
        ArrayList<VmDiskListing> tmpSrcDisk=sourceVmDisks;
        sourceVmDisks.addAll(targetVmDisks);
        ArrayList<VmDiskListing> tmpTarDisk=tmpSrcDisk;
        sourceVmDisks.removeAll(targetVmDisks);
        tmpTarDisk.removeAll(tmpSrcDisk);




        ArrayList<VirtualDevice> devListSrc=GetVirtualDeviceList(sourceVm.getConfig().getHardware().getDevice());
        ArrayList<VirtualDevice> devListTar=GetVirtualDeviceList(targetVm.getConfig().getHardware().getDevice());
        ArrayList<VirtualDevice> devListDel=devListSrc;
        devListSrc.addAll(devListTar);
        ArrayList<VirtualDevice> devListAdd=devListSrc;
        devListAdd.removeAll(devListTar);
        devListDel.removeAll(devListSrc);

        VirtualDeviceConfigSpec[] devConfigSpec = new VirtualDeviceConfigSpec[devListDel.size()+devListAdd.size()];
        int j=0;

        VirtualDeviceConfigSpec modDiskSpec ;

        ArrayList<String> modifiedDiskNames = new ArrayList<>();
        for(VirtualDevice dev : devListDel)  {
            modDiskSpec = new VirtualDeviceConfigSpec();
            modDiskSpec.setOperation( VirtualDeviceConfigSpecOperation.remove);
            modDiskSpec.setDevice( dev);
            devConfigSpec[j] = modDiskSpec;
            j++;
        }

        String[] dsAndfd = parseDatastoreAndFolderAndFilename(targetVm.getConfig().getFiles().vmPathName);

        for(VirtualDevice dev : devListAdd)  {
            String uuid=SphereUtils.getDiskUuid((VirtualDeviceFileBackingInfo)(Object)dev.getBacking());
            VmDiskListing newVmDiskListing=GetVmDiskListingObj(uuid,sourceVmDisks);
            String vmDiskName=newVmDiskListing.vmDiskName;

            while (modifiedDiskNames.contains(newVmDiskListing.vmDiskName)) {
                String[] allDisk = newVmDiskListing.vmDiskName.split("\\.");
                vmDiskName = allDisk[0] + "resDisk." + allDisk[1];
                newVmDiskListing.vmDiskName = vmDiskName;
            }
            modifiedDiskNames.add(vmDiskName);
            modDiskSpec=createDiskSpec(newVmDiskListing, dev.controllerKey,dsAndfd[0],dsAndfd[1]);
            devConfigSpec[j]=modDiskSpec;
            j++;
        }
        return devConfigSpec;
    }
    /**
     * Linear search by disk UUID, ignoring case; returns the first listing whose vmDiskUUID
     * matches, or null when none does.
     */
    public  VmDiskListing GetVmDiskListingObj(String uuid,ArrayList<VmDiskListing> sourceVmDisks) {


        for(int i=0;i<sourceVmDisks.size();i++) {
            if ( sourceVmDisks.get(i).vmDiskUUID.equalsIgnoreCase(uuid))
            {
                return  sourceVmDisks.get(i);
            }
        }
        return null;
    }
    /**
     * Keeps only the VirtualDisk devices of the array, in their original order; controllers,
     * CD-ROMs and other devices are dropped.
     */
    private ArrayList<VirtualDevice> GetVirtualDeviceList(VirtualDevice[] array) {
        ArrayList<VirtualDevice> arrayDevs= new ArrayList<VirtualDevice>();
        for(VirtualDevice dev :array ){
            if(dev instanceof VirtualDisk)
                arrayDevs.add(dev);
        }
        return arrayDevs;

    }
    private ArrayList<VirtualDevice> GetVirtualDiskForRemoval(VirtualDevice[] array,ArrayList<VmDiskListing> delDisk) {
        ArrayList<VirtualDevice> arrayDevs= new ArrayList<VirtualDevice>();
        for(VmDiskListing dl:delDisk){
            for(VirtualDevice dev :array) {
                if (dev instanceof VirtualDisk) {
                    if (dev.getBacking() instanceof VirtualDeviceFileBackingInfo) {
                        if (dl.vmDiskUUID == SphereUtils.getDiskUuid((VirtualDeviceFileBackingInfo) dev.getBacking()))
                            arrayDevs.add(dev);
                    }
                }
            }

        }
        return arrayDevs;

    }
    private int GetExisitingDiskIndex(ArrayList<VmDiskListing> rmvDisks,VmDiskListing dl) {
        for (int i = 0; i < rmvDisks.size(); i++) {
            if (rmvDisks.get(i).equals(dl))

                return i;
        }
        return -1;
    }


    /**
     * Builds or updates the target VM from the zipped backup in directory. incrNum 0 creates a new
     * folder, patches the source vmx, uploads and registers it and recreates the disks. incrNum >
     * 0 finds the target by the UUID in juniquelogId, reverts it to previousSnapshotName, saves
     * its config as a replicaconfig zip in targetDirectory, merges source values into that vmx,
     * uploads it and reloads the VM. Both then update dmapper, write DiskConfigure.conf and take
     * the sgRepsnap snapshot on the target; the first failure returns false.
     */
    private boolean createVmFromVmconfigInfo(String vmName, String directory,String targetDirectory, int incrNum,
            String datacenterName, String dataStoreName,String juniquelogId,
            String previousSnapshotName,String uuid_Src, String newDsafiUuids, String vCenterSelHostName){

        VirtualMachine targetVm = null;
        SnapshotManager snapMgr = null;
        String vmFolder = "";
        String tarVmMoref = "";
        String tarSnapMoref = "";
        // Name of the snapshot taken on the target at the end; the next increment deletes a
        // leftover snapshot with this name before reverting.
        String vmSnapName = "sgRepsnap";
        VirtualMachine vm = null;  

        // Name with special characters removed; it becomes the displayName in the vmx, the base of
        // the folder name and the registration name, and the VM is found again by it after
        // registration.
        String cleanVmName=SphereUtils.RemoveSpecilCharectersInVMName(vmName);
        // dataStoreName is passed both as the requested and as the matched datastore; on a
        // standalone host it also decides which datacenter is used.
        Datacenter dc = validateDatacenterAndDatastore(datacenterName, dataStoreName, dataStoreName);
        if(dc == null){
            detailedErrorMsg = "DataCenter : " + datacenterName + " is not available. Datastore requested : " + dataStoreName;
            errorMsg = "Datacenter is not available";
            errorCode = ErrorCodes.VM_DATA_CENTER_NOT_FOUND;
            return false;
        }


        Datastore ds = null;
        // The datastore must match by exact, case-sensitive name among the datastores of the
        // chosen datacenter.
        ArrayList<ManagedEntity> datastoreList = SphereUtils.getEntityList(replicaconn, dc, "Datastore");
        for (ManagedEntity me : datastoreList) {
            Datastore tmp = (Datastore) me;
            if (tmp.getName().equals(dataStoreName)) {
                ds = tmp;
                break;
            }
        }
        if (ds == null) {
            detailedErrorMsg= errorMsg="Datastore : " + dataStoreName + " not found";
            errorCode = ErrorCodes.VM_DATA_STORE_NOT_FOUND;
            vLogger.debug("Datastore : " + dataStoreName + " not found");
            return false;
        }


        String fileNameVmx = "";
        // Full run: a VM already named like the target is checked first, and its snapshot folder
        // is cleared, before a new folder is created.
        if ( incrNum== 0) {

            try {

                InventoryNavigator inv = new InventoryNavigator(dc);
                targetVm = (VirtualMachine) inv.searchManagedEntity(
                        "VirtualMachine",cleanVmName);
                if(targetVm != null) {
                    // The existing VM's instance UUID in vmx form is handed to
                    // CheckforExistenceOfTheVm together with the backup folder; a false answer
                    // stops the run with VM_NAME_ALEREDY_EXIST.
                    String vmUuid = convertUuidToVmxFormat(targetVm.getConfig().getInstanceUuid());
                    if (!SphereUtils.CheckforExistenceOfTheVm(replicaconn,directory, vmUuid, vLogger)) {

                        errorMsg = "Vm Name Already Exists";
                        detailedErrorMsg = "Vm Name Already Exists";
                        errorCode = ErrorCodes.VM_NAME_ALEREDY_EXIST;
                        vLogger.debug("Vm Name Already Exists - " + cleanVmName);
                        return false;
                    }
                    // Otherwise the existing VM's snapshot directory is deleted from the
                    // datastore. The text after "] " is the folder, e.g. "[ds1] web/" gives
                    // "web/".
                    String snapDatastorePath = targetVm.getConfig().getFiles().snapshotDirectory;
                    snapDatastorePath = snapDatastorePath.substring(snapDatastorePath.indexOf("] ") + 2);

                    deleteDatastoreFolder(dc, ds, snapDatastorePath);
                }
            }
            catch (RemoteException e) {
                // Lookup and deletion errors are only logged; the new folder is still created
                // below.
                vLogger.debug("createVmFromVmconfigInfo : Exception - {}",e);
            }
            catch (Exception e) {
                vLogger.debug("createVmFromVmconfigInfo : Exception - {}",e);
            }
            // The folder can get a different name than the VM when the name is taken; the returned
            // name is used for all later paths of a full run.
            vmFolder =createFolderForVmRestore(cleanVmName, dc, ds, dataStoreName);
            if(vmFolder == null){
                //Folder creation Failure detailed error message already set
                if(errorMsg.isEmpty() || detailedErrorMsg.isEmpty()){
                    errorMsg = "Unable to create Folder";
                    errorCode = ErrorCodes.VM_UNABLE_TO_CREATE_VM_FOLDER;
                }
                return false;
            }
        } else {
            // Increment: juniquelogId carries the target VM's UUID here, as replicateVmFiles
            // passes the new VM UUID in this position.
            targetVm = (VirtualMachine) SphereUtils.getVmByUUID(replicaconn, juniquelogId);
            ManagedEntity me = (ManagedEntity)targetVm;
            try {
                // Reload refreshes the locally cached properties of the target. A missing target
                // surfaces here as a NullPointerException, which sets the error fields without
                // returning.
                me.reload();
            } catch (RemoteException | NullPointerException e) {
                errorMsg = "Error while processing the configuration changes in the target VM";
                errorCode = ErrorCodes.VM_ERROR_WHILE_PARSING_CONFIG_CHANGES_VM;
                e.printStackTrace();
            }

            snapMgr = new SnapshotManager(targetVm, vLogger);
            List<String> snapNames = snapMgr.getAllSnapshotNameList();
            // Leftover snapshots with the replication names are deleted, when present, before the
            // target is reverted.
            String[] cleanupSnapNames = {"sgRepsnap" , "sgstununstun"};
            for (String snapName: cleanupSnapNames){
                if (!snapNames.isEmpty() && snapNames.contains(snapName)){
                    snapMgr.deleteSnapshot(snapName);
                }
            }
            // Reverting discards everything written to the target after previousSnapshotName, so
            // the new increment is applied on top of the state of the last replication.
            if(!snapMgr.revertToSnapshot(previousSnapshotName)){
                errorMsg = "Unable to found the Previous Snap in target VM :: " + previousSnapshotName;
                vLogger.debug(errorMsg);

                //Reverting to snapshot failed, so exiting with error code from snapshot manager for further discution
                if(!snapMgr.getErrorMessage().isEmpty()){
                    errorMsg = snapMgr.getErrorMessage();
                    errorCode = snapMgr.getErrorCode();
                }
                else{
                    errorMsg = "Unable to found the Previous Snap in target VM :: " + previousSnapshotName;
                    errorCode = ErrorCodes.VM_PREVIOUS_SNAP_NOT_FOUND;
                }
                return false;
            }

            String replicaConfigName = "";
            // Name of the zip that receives the target's current config files, e.g. incrNum 1
            // gives replicaconfig_full.zip and incrNum 3 gives replicaconfig_incr2.zip. The same
            // rule names the zip that is unzipped again further down.
            if(incrNum==1){
                replicaConfigName = "replicaconfig_full.zip";
            }
            else{
                replicaConfigName = "replicaconfig_incr" + (incrNum-1) + ".zip";
            }

            String tmpDatacenterName = dc.getName();
            // On vCenter a datacenter can sit inside folders, so the folder path built for it
            // replaces the plain name whenever one can be built.
            if(SphereUtils.isVcenter(sourceconn)){
                String tmp = SphereUtils.ConstructFolderPathForDC(sourceconn, dc);
                if(tmp != null){
                    tmpDatacenterName = tmp;
                }
            }

            // Fetches the config files of the target VM into targetDirectory; a false Status stops
            // the run before anything on the target is changed besides the revert.
            _DownloadFiles result = SphereUtils.downloadBackupFiles(sourceconn, targetVm, tmpDatacenterName, targetDirectory, vLogger, savedFileList);
            if (result.Status == false) {
                errorMsg = "Backing up config files failed";
                detailedErrorMsg = "Backing up config files failed";
                vLogger.debug("Backing up config files failed");
                errorCode = ErrorCodes.VM_BACKING_UP_CONFIG_FILES_FAILED;
                return false;
            }
            
            // The zip is built from the map returned by the download, so it contains the files
            // that the download reported.
            savedFileList = result.savedFileList;
            if (!FileUtils.zipFiles(savedFileList, targetDirectory, replicaConfigName,
                    eliminatedFilesFromZipDeletion)) {
                errorMsg = "Ziping of backup files failed";
                detailedErrorMsg = "Ziping of backup files failed";
                vLogger.debug("Ziping of backup files failed");
                errorCode = ErrorCodes.BKP_ZIP_FAILED;
                return false;
            }
            // An increment keeps the target's existing folder; index 1 of the parsed "[ds]
            // folder/file.vmx" path is that folder.
            String[] vmPathNames = parseDatastoreAndFolderAndFilename(targetVm.getConfig().getFiles().getVmPathName());
            vmFolder = vmPathNames[1];
        }
        
        

        vLogger.debug("Original VmFolderName - {} , Modified VmFolderName - {}",cleanVmName,vmFolder);
        
        String configXml = null;
        Map<String, String> configFiles = null;
        Map<String, String> configFiles_2 = null;

        String vmxFileName = null;
        String vmxFilePath = null;
        String vmxFileNameForIncr= null;

        String zipFileName = "";
        // The source zip name follows the increment number: config_full.zip for 0 and
        // config_incrN.zip for N, the names performBackupVmFiles writes.
        if (incrNum == 0) {
            zipFileName = "config_full.zip";
        } else {
            zipFileName = "config_incr" + incrNum + ".zip";
        }
        
        // A missing folder is only logged; the unzip below decides whether the run can go on.
        if(!FileUtils.isFilePresent(directory)){
            vLogger.debug("No config file available in location : " + directory + zipFileName);
        }

        try{
            // Extracts into the backup folder itself; the returned map goes from entry name to
            // extracted local path and is used for every later lookup of a config file.
            configFiles = FileUtils.unzipFiles(directory + zipFileName, directory, false);
        }
        catch(Exception ex){
            // Low disk space while extracting gets its own message naming the folder; other
            // failures carry the exception message.
            if(ex.getMessage().contains("not enough space")){
                errorMsg = "Unable to process backup information : Error : Not enough space in the following location :" + directory;
                detailedErrorMsg = errorMsg;
            }
            else{
                errorMsg = "Uncompress zip file failed :: " + ex.getMessage();
                detailedErrorMsg = errorMsg;
            }
            
            vLogger.debug("Uncompress zip file failed", ex);
            errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
            return false;
        }
        
        // A null map without an exception is reported with the zip-failure code rather than the
        // uncompress code.
        if (configFiles == null) {
            errorMsg = "Uncompress zip file failed";
            detailedErrorMsg = "Uncompress zip file failed";
            vLogger.debug("Uncompress zip file failed");
            errorCode = ErrorCodes.BKP_ZIP_FAILED;
            return false;
        }
        
	 
        // The first entry whose name ends in .vmx supplies both the file name used for
        // registration and the local file that is patched.
        for (Map.Entry<String, String> entry : configFiles.entrySet()) {
            if (entry.getKey().endsWith(".vmx")) {
                vmxFileName = entry.getKey();
                vmxFilePath = entry.getValue();
                break;
            }
        }


        // Increment: the zip of the target's own config, saved above under the same naming rule,
        // is unzipped, and its vmx becomes the file that is patched and uploaded.
        if (incrNum > 0 ) {

            String zipFileName_2 = "";
            if (incrNum-1==0) {
                zipFileName_2 = "replicaconfig_full.zip";
            } else {
                zipFileName_2 = "replicaconfig_incr" + (incrNum - 1) + ".zip";

            }
            // Makes sure a separator sits between the folder and the zip name.
            if (!targetDirectory.endsWith(File.separator)) {
                targetDirectory += File.separator;
            }
            String srcPath_1 = targetDirectory + zipFileName_2;
            
            try{
                configFiles_2 = FileUtils.unzipFiles(srcPath_1, targetDirectory, false);
            }         
            catch(Exception ex){
                errorMsg = "Uncompress zip file failed :: " + ex.getMessage();
                detailedErrorMsg = errorMsg;
                vLogger.debug("Uncompress zip file failed", ex);
                errorCode = ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED;
                return false;
            }

            for (Map.Entry<String, String> entry : configFiles_2.entrySet()) {
                if (entry.getKey().endsWith(".vmx")) {
                    vmxFileNameForIncr = entry.getValue();
                    break;
                }
            }

        }


        // A backup without a vmx file cannot become a VM, so both run types stop here.
        if (vmxFilePath==null) {
            errorMsg = "Vmx file not found in backup zip";
            detailedErrorMsg = "Vmx file not found in backup zip";
            vLogger.debug("Vmx file not found in backup zip");
            errorCode = ErrorCodes.VMX_MISSING_IN_BKP;	
            return false;
        }

        String fileNameVmx_1 = "";
        
        // The vmx read for the hardware version: the source vmx on a full run, the target's own
        // vmx on an increment.
        if (incrNum== 0){
          fileNameVmx_1 = vmxFilePath;
          configXml = vmxFileName;
        }
        else{
          fileNameVmx_1 = vmxFileNameForIncr;
        }

        Map<String,String> prop = FileUtils.readPropFileAsMap(fileNameVmx_1);
        // The virtualHW.version of that vmx is mapped by SphereUtils to a version the replica host
        // supports, using the replica's version string; the result is written back into the vmx
        // below.
        String curVmVer = SphereUtils.getTargetVmHwVersionAccordingToHost(replicaconn.getAboutInfo().getVersion().trim(),prop.get("virtualHW.version"));
        System.out.println("Src H/W Version :: Target Host Version :: Target H/W Version :: " + prop.get("virtualHW.version").trim() + "::"+ replicaconn.getAboutInfo().getVersion() + "::" + curVmVer);
        String instanceUuid = null;

        // Full run: random UUIDs are drawn until one matches no VM on the replica, and the free
        // one is converted to vmx form.
        if ( incrNum == 0) {
            while (instanceUuid == null) {
                UUID uuid = UUID.randomUUID();
                String targetUuid = uuid.toString();              
                VirtualMachine tarvm = (VirtualMachine) SphereUtils.getVmByUUID(replicaconn, targetUuid);
                if (tarvm == null) {
                    instanceUuid = targetUuid;
                }
            }

            instanceUuid = convertUuidToVmxFormat(instanceUuid);

            vLogger.debug("Generated instanceUuid : " + instanceUuid);
        } else {
            // Increment: the target's existing UUID is kept, so vc.uuid stays the same across
            // increments.
            instanceUuid = juniquelogId;
        }

        // One surrounding quote is stripped on each side, as the value is wrapped in quotes again
        // when it is written to the vmx.
        if (instanceUuid.startsWith("\"")) {
            instanceUuid = instanceUuid.substring(1);
        }
        
        if (instanceUuid.endsWith("\"")) {
            instanceUuid = instanceUuid.substring(0, instanceUuid.length() - 1);
        }
        
        // Copies values from the source vmx into the target's vmx before the corrections below are
        // applied to the target's file.
        if (incrNum > 0){
          FileUtils.ModifyTargetVmxWithSourceValues( vmxFilePath,vmxFileNameForIncr);
        }

        // newDsafiUuids is an XML document whose Network elements pair a SourceNetworkName with a
        // TargetNetworkName. DOCTYPE declarations are refused by the parser feature, and a parse
        // failure leaves the map empty.
        Map<String,String> newNwDetails = new HashMap<String, String>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(newDsafiUuids));
            Document doc = db.parse(is);
            NodeList nodes;
            nodes = doc.getElementsByTagName("Network");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                // getCharacterDataFromElement returns "?" for an element without text, so such a
                // pair is stored with "?" as key or value.
                String key = getCharacterDataFromElement((Element) element.getElementsByTagName("SourceNetworkName").item(0));
                String value = getCharacterDataFromElement((Element) element.getElementsByTagName("TargetNetworkName").item(0));
                newNwDetails.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The network name read from the source vmx keeps its quotes, which the substring removes
        // before the lookup, e.g. "\"VM Network\"" looks up VM Network.
        String sourceNwName = FileUtils.getNetworkFromSourceVMX(vmxFilePath);
        String newNwName = "";
        if (sourceNwName != "") {
            newNwName = newNwDetails.get(sourceNwName.substring(1,sourceNwName.length()-1));
        }
        //Create a HashMap with new values to be replaces in vmx file.
        Map<String,String> propCorrections = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
        // Keys compare without regard to case; every value is wrapped in quotes the way vmx values
        // are written.
        propCorrections.put("virtualHW.version", "\"" + curVmVer + "\"");
        propCorrections.put("vc.uuid", "\"" + instanceUuid + "\"");
        propCorrections.put("displayName", "\"" + cleanVmName + "\"");
        // No mapping for the source network leaves the network settings of the vmx as they are.
        if (newNwName == null) {
            /*Nothing to do */
        }
        else {
            Map<String, String> nwName = new HashMap<String, String>();
            // Default correction: ethernet0 is pointed at the mapped network by its name.
            nwName.put("ethernet0.networkName", "\"" + newNwName + "\"");
            String hostname = null;
            try
            {
                // Only on vCenter with a selected host is the mapped name checked against that
                // host's networks.
                if (vCenterSelHostName != null) {
                    vLogger.debug("Getting appropriate network vCenterSelHostName : " + vCenterSelHostName + " :: " + newNwName);
                    if(SphereUtils.isVcenter(replicaconn)){
                        vLogger.debug("Getting appropriate network: Current connection is Vcenter");
                        HostSystem host =(HostSystem) SphereUtils.getEntityByName(replicaconn, "HostSystem", vCenterSelHostName);
                        hostname = host.getName();
                        vLogger.debug("Given host is VCenter : Getting appropriate network in the host : " + hostname);
                        if(host != null){
                            for(Network net : host.getNetworks()){
                                if(net.getName().equals(newNwName)){
                                    // A distributed port group is addressed by switch UUID and
                                    // port group key, so the name-based entry is cleared and the
                                    // two dvs keys take its place; the first network with the
                                    // mapped name ends the search.
                                    if(net instanceof DistributedVirtualPortgroup){
                                        vLogger.info("Target choosen network is belong to Distribuited Virtual Port group : " + net.getName());
                                        DistributedVirtualPortgroup dnet = (DistributedVirtualPortgroup) net;
                                        DVPortgroupConfigInfo info = dnet.getConfig();
                                        ManagedObjectReference moref = info.getDistributedVirtualSwitch();
                                        nwName.clear();
                                        VmwareDistributedVirtualSwitch vd = (VmwareDistributedVirtualSwitch)SphereUtils.getManagedEntityFromMOR(replicaconn, "VmwareDistributedVirtualSwitch", moref.get_value());
                                        nwName.put("ethernet0.dvs.switchId", "\"" + vd.getUuid() + "\"");
                                        nwName.put("ethernet0.dvs.portgroupId", "\"" + info.getKey() + "\"");

                                        vLogger.info("SwitchID = " + vd.getUuid());
                                        vLogger.info("portgroupId = " + info.getKey());
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e){
                // Host or switch lookup errors are logged, and whatever nwName holds at that point
                // is still applied.
                vLogger.debug("Exception while getting hostname = ", e);
            }
            propCorrections.putAll(nwName);
        }
        // These keys are deleted from the vmx instead of being copied to the replica.
        ArrayList<String> keysToremove = new ArrayList<String>();
        keysToremove.add("uuid.bios");
        keysToremove.add("uuid.location");
        keysToremove.add("sched.swap.derivedName");
        keysToremove.add("encryption.keySafe");

        // The corrections and removals go to the file that will be uploaded: the source vmx on a
        // full run, the target's vmx on an increment.
        if(incrNum == 0){
            FileUtils.modifyRemoveValuesAndSavePropFile(vmxFilePath,propCorrections,keysToremove);
        }
        else{
            FileUtils.modifyRemoveValuesAndSavePropFile(vmxFileNameForIncr,propCorrections,keysToremove);
        }
        ResourcePool rp = null;
        // Target datacenter and datastore names are stored in the result before any of the later
        // steps can fail.
        replica_xml.tarDataCenterName=dc.getName();
        replica_xml.tarDataStoreName=ds.getName();
        try {
            // A RemoteException is logged and treated the same as a missing pool.
            rp = findTargetResourcepool(dc, ds, dataStoreName, vCenterSelHostName);
        } catch (RemoteException e) {
            vLogger.debug("createVmFromVmconfigInfo:findTargetResporcepool : Exception - {}",e);
        }
        if (rp == null){
            errorMsg = "Target Resource Pool matching not found";
            detailedErrorMsg = "Target Resource Pool matching not found";
            vLogger.debug("Target Resource Pool matching error in createVmFromVmconfigInfo");
            errorCode = ErrorCodes.VM_TARGET_RESOURCE_POOL_NOT_FOUND;
            return false;
        }

        vLogger.debug("Target Resourcepool Name : " + rp.getName());
        replica_xml.tarResPool=rp.getName();

        String diskInfoFileName = null;
        // The disk listing comes from the same source zip, e.g. Disks_incr3.info for incrNum 3.
        if (incrNum == 0) {
            diskInfoFileName = "Disks_full.info";
        } else {
            diskInfoFileName = "Disks_incr" + incrNum + ".info";
        }


        String xmlDoc = FileUtils.readFileAsString(configFiles.get(diskInfoFileName));
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put("VmDisk", VmDiskListing.class);
        // XMLtoObj maps each VmDisk element to a VmDiskListing.
        ArrayList<VmDiskListing> savedDiskList = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(xmlDoc, map);


        // On a full run the new folder is deleted again when space is short; an increment keeps
        // the existing target.
        if (!isSpaceAvailableInDs(ds, savedDiskList, incrNum)) {
            if (incrNum == 0) {
                deleteDatastoreFolder(dc, ds, vmFolder);
            }
            errorMsg = "Space is not available in the target DataStore";
            detailedErrorMsg = "Space is not available in the target DataStore";
            vLogger.debug(errorMsg);
            errorCode = ErrorCodes.VM_NO_SPACE_AVILABLE_IN_DATASTORE;
            return false;
        }


        // Same folder-path rule as above, this time for the replica's datacenter, which the upload
        // URLs need.
        String tmpDatacenterName = dc.getName();
        if(SphereUtils.isVcenter(replicaconn)){
            String tmp = SphereUtils.ConstructFolderPathForDC(replicaconn, dc);
            if(tmp != null){
                tmpDatacenterName = tmp;
            }
        }
        Map<String,String> filesMap = null;
        // A full run uploads the files from the source zip; an increment uploads the target's
        // config files unzipped above, whose vmx was patched.
        filesMap = configFiles;
        if (incrNum != 0 )
            filesMap = configFiles_2;
        
        if (!uploadVmFilesToServer(filesMap, vmFolder,tmpDatacenterName, dataStoreName,incrNum,targetVm,vCenterSelHostName)) {
            errorMsg = "Uploading config files to server failed";
            detailedErrorMsg = "Uploading config files to server failed";
            errorCode = ErrorCodes.VM_UPLOADING_CONFIG_FILE_FAILED;
            vLogger.debug("Uploading config files to server failed");
            return false;
        }

        // Local .vmx copies in targetDirectory are deleted once the upload is done.
        String[] vmxFiles = FileUtils.filterFilesInFolder_Extension(targetDirectory, ".vmx");
        if (vmxFiles.length>0) {
            FileUtils.deleteFile(Arrays.asList(vmxFiles),
                    targetDirectory);
        }


        try {
            if ( incrNum == 0) {
                // Full run: the uploaded vmx is registered under the cleaned name; on failure the
                // new folder is deleted.
                if (!registerVM(dc, rp, ds, dataStoreName, vmFolder, cleanVmName, configXml,vmxFilePath,incrNum,vCenterSelHostName)) {
                    vLogger.debug("Vm Register failed, so exiting...");
                    errorCode = ErrorCodes.VM_REGISTER_FAILED;
                    deleteDatastoreFolder(dc, ds, vmFolder);
                    return false;
                }
            

                // The generated UUID is written to a file whose path SphereUtils builds from the
                // backup folder and that UUID.
                String vmdFileName=SphereUtils.ContructPathForVmdFile(directory,instanceUuid,vLogger);
                FileUtils.writeStringAsFile(instanceUuid,vmdFileName);
            }

            else {
                // Increment: the VM is reloaded so the uploaded vmx is read again, and then
                // renamed to the cleaned name.
                if (!reloadVMTask(targetVm, dc, rp, ds, dataStoreName,vmFolder, cleanVmName, vmxFileName,vmxFilePath,incrNum)) {
                    errorMsg = "Vm Reloading failed";
                    detailedErrorMsg = "Vm Reloading failed";
                    errorCode = ErrorCodes.VM_RELOAD_FAILED;
                    vLogger.debug("Vm Reloading failed, so exiting...");
                    return false;
                }
            }

            // The VM is searched again by name in the datacenter; the object found is the one all
            // later steps use.
            InventoryNavigator inv = new InventoryNavigator(dc);
            vm = (VirtualMachine) inv.searchManagedEntity(
                    "VirtualMachine", cleanVmName);

            if (vm == null) {
                System.out.println("targetVmName is :"+cleanVmName);
                System.out.println("vm is :"+vm);
                errorMsg = "Unable to find the target VM";
                detailedErrorMsg = "Unable to find the target VM";
                vLogger.debug("Unable to find the target VM");
                errorCode = ErrorCodes.VM_TARGET_VM_NOT_FOUND;
                return false;
            }

            // A full run has no snapshot manager yet, so one is built for the new VM.
            if (snapMgr == null )
                snapMgr = new SnapshotManager(vm, vLogger);

            targetVm = vm;

            // Target moref, name and both UUIDs go into the result for the caller.
            vLogger.debug("Sending TargetVMuuid :: " + vm.getConfig().getInstanceUuid());
            tarVmMoref = vm.getMOR().val;
            replica_xml.tarVMName=vm.getName();
            replica_xml.tarVMSimpleUuid=vm.getConfig().getUuid();
            replica_xml.tarVMInstUuid=vm.getConfig().getInstanceUuid();



        } catch (NoPermission e) {
            // A missing permission is reported with its own code; any other exception in this
            // block gets the generic creation code.
            errorMsg = "Creating VM failed : " + e.getMessage();
            vLogger.debug(errorMsg);
            errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
            return false;
        } catch (Exception e) {
            errorMsg = "Exception while creating processing on target VM";
            vLogger.debug("createVmFromVmconfigInfo (2) : Exception - {}",e);
            errorCode = ErrorCodes.VM_EXCEPTION_CREATING_VM_FROM_CONFIG;
            return false;
        }



        // Full run: every backed-up disk gets a mapper entry first, then the registered VM's disks
        // are detached and recreated with the backed-up sizes; on failure the new folder is
        // deleted.
        if (incrNum == 0) {
            fillMappingDetails(savedDiskList);
            if (!removeAndReAddVMDisks(targetVm,dataStoreName, vmFolder,savedDiskList)) {
                errorMsg = "Unable to add new virtual disk in the target VM";
                detailedErrorMsg = "Unable to add new virtual disk in the target VM";
                vLogger.debug("Unable to add new virtual disk in the target VM");
                errorCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED;
                deleteDatastoreFolder(dc, ds, vmFolder);
                return false;
            }
            
        } else{

            // Increment: disks are compared with the previous and current disk listings. A failure
            // here is stored in replica_xml but does not stop the run.
            if (!RemoveOrAddDisksToTargetVirtualMachine((VirtualMachine) SphereUtils.getVmByUUID(sourceconn,uuid_Src), targetVm, incrNum,
                    targetDirectory)) {
                ErrorCodes errCode = ErrorCodes.VM_REMOVE_AND_READD_VM_FAILED;
                replica_xml.setException("Error in Reconfiguring the disks",
                        "Error occurred during disk remove/add Operation ", errCode);
            }

        }
        // Matches each mapper entry to the disk the target really has by its modified disk name,
        // ignoring case, and stores that disk's key and UUID in the entry.
        ArrayList<VmDiskListing> disklisttar= SphereUtils.getHarddiskListing(targetVm.getConfig().getHardware().getDevice(),
                replicaconn.getServerConnection(),false);
        for ( VmDiskListing Vdl:disklisttar){
            for(DiskMapper dl:dmapper){
                if (dl.modifiedDiskName.equalsIgnoreCase(Vdl.vmDiskName)){

                    dl.modifiedDiskKey=Vdl.getDeviceKey();
                    dl.modifiedvmDiskUuid=Vdl.getVmDiskUUID();
                    break;
                }

            }
        }

        replica_xml.mapper=dmapper;
        // DiskConfigure.conf carries the mapping to the next incremental backup, which reads it
        // from its disk-info folder.
        FileUtils.writeStringAsFile(XmlUtils.ObjToXML(dmapper), targetDirectory  +File.separator +"DiskConfigure.conf");

        vLogger.debug("Creating snapshot for disks writes");
        VirtualMachineSnapshot snapShot = null;
        // The target gets its own sgRepsnap snapshot; its moref and the target moref go into the
        // result.
        snapShot = snapMgr.createSnapshot(vmSnapName);
        if (snapShot == null){
            // A failed snapshot maps the free-license message to FREE_ESX_NOT_SUPPORTED and passes
            // any other manager message on with the manager's code.
            if(snapMgr.getErrorMessage().isEmpty()){
                detailedErrorMsg = "Replication(" + vmSnapName + ") SnapShot Creation Failed";
                errorMsg = "Replication(" + vmSnapName + ") SnapShot Creation Failed";
                errorCode = ErrorCodes.SNAP_CREATE_FAILED;
                vLogger.debug("Replication(" + vmSnapName + ") SnapShot Creation Failed");
            }
            else if(snapMgr.getErrorMessage().equals("The Esxi host seems to be freely licensed")){
                detailedErrorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Target).";
                errorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Target).";
                errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
            }
            else{
                errorMsg = snapMgr.getErrorMessage();
                detailedErrorMsg = snapMgr.getErrorMessage();
                errorCode = snapMgr.getErrorCode();
            }
            return false;
        }

        tarSnapMoref = snapShot.getMOR().val;
        replica_xml.tarVMSnapMoref=tarSnapMoref;
        replica_xml.tarvmMoref=tarVmMoref;



        vLogger.debug("Listing Disks");
        // Final disk list of the target for the caller.
        replica_xml.vmdisks=SphereUtils.getHarddiskListing(targetVm.getConfig().getHardware().getDevice(), replicaconn.getServerConnection(),false);


        return true;
    }

    /**
     * Returns the text of the element's first child, or "?" when the element has no child or the
     * first child is not text, e.g. <A>x</A> gives x and <A/> gives "?".
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "?";
    }

    /**
     * Builds a spec that detaches a disk and destroys its file. The backing path is rebuilt as
     * "[ds] folder/name" from the listing, the listing's key identifies the device, and the disk
     * mode falls back to persistent when the listing has none.
     */
    private static VirtualDeviceConfigSpec deleteDiskSpec(VmDiskListing vmDiskList,
                                                          String dsName, String vmFolder) {

        VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
        diskSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
        diskSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.destroy);


        VirtualDisk disk = new VirtualDisk();
        disk.setCapacityInKB(vmDiskList.getCapacityInKB());
        disk.setUnitNumber(vmDiskList.getDiskUnitNum());
        disk.setKey(vmDiskList.getDeviceKey());
        VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();
        diskfileBacking.setFileName("[" + dsName + "] " + vmFolder + "/" + vmDiskList.vmDiskName);
        if (vmDiskList.getDeviceType() != null && vmDiskList.getDeviceType() != "") {
            diskfileBacking.setDiskMode(vmDiskList.getDeviceType());
        } else {
            diskfileBacking.setDiskMode("persistent");
        }
        diskfileBacking.setThinProvisioned(vmDiskList.isThinProvisioned());
        // Eager scrubbing is only set for thick disks.
        if (vmDiskList.isThinProvisioned() != true) {
            diskfileBacking.setEagerlyScrub(vmDiskList.isEagerlyScrub());
        }
        disk.setBacking(diskfileBacking);
        diskSpec.setDevice(disk);


        return diskSpec;

    }
    /**
     * Applies the disk changes of one increment to the target by comparing the source VM's live
     * disks with the previous and current disk-info listings in targetDirectory. With at least as
     * many source disks as the previous listing, new disks get controller slots and missing
     * CD-ROMs are added; otherwise disks that left the source are removed with their files. Either
     * path sends one reconfigure task and adds a mapper entry per affected disk; null VMs give
     * false.
     */
    private boolean RemoveOrAddDisksToTargetVirtualMachine(VirtualMachine sourceVm,VirtualMachine targetVm,int incNum,String targetDirectory){

        if(sourceVm == null || targetVm == null){
            return false;
        }
        // Index 0 is the target's datastore and index 1 its folder; new and deleted disk files are
        // placed there.
        String[] allVmpathNames = parseDatastoreAndFolderAndFilename(targetVm.getConfig().getFiles().getVmPathName());

        Map<String, Class<?>> xmlClass = new HashMap<String, Class<?>>();
        xmlClass.put("VmDisk", VmDiskListing.class);
        ArrayList<VmDiskListing> sourceVmDisks = SphereUtils.getHarddiskListing(sourceVm.getConfig().getHardware().getDevice(),
                sourceconn.getServerConnection(),false);
        ArrayList<VmDiskListing> targetVmDisks = SphereUtils.getHarddiskListing(targetVm.getConfig().getHardware().getDevice(),
                replicaconn.getServerConnection(),false);

        String previousDiskXml=null;
        String currentDiskXml=null;
        ArrayList<VmDiskListing> previousDiskList=null;
        ArrayList<VmDiskListing> currentDiskList=null;
        String diskInfoFileName = null;
        String diskInfoXmlFile=null;



        // e.g. incNum 1 compares Disks_full.info with Disks_incr1.info, and incNum 4 compares
        // Disks_incr3.info with Disks_incr4.info.
        if (incNum-1== 0) {
            previousDiskXml = "Disks_full.info";
            currentDiskXml = "Disks_incr" + incNum + ".info";

        } else {
            previousDiskXml = "Disks_incr" + (incNum -1) + ".info";
            currentDiskXml = "Disks_incr" + incNum + ".info";
        }
        // When the exact file is missing, getLastDiskInfoFileName falls back to the newest .info
        // file in the folder.
        diskInfoFileName = getLastDiskInfoFileName(targetDirectory, previousDiskXml);
        diskInfoXmlFile = targetDirectory.endsWith(File.separator) ?
                targetDirectory + diskInfoFileName : targetDirectory + File.separator + diskInfoFileName;
        System.out.println("Previous Disk Info to Read :: " +diskInfoXmlFile);

        previousDiskXml = FileUtils.readFileAsString(diskInfoXmlFile);
        previousDiskList = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(previousDiskXml, xmlClass);

        diskInfoFileName = getLastDiskInfoFileName(targetDirectory, currentDiskXml);
        diskInfoXmlFile = targetDirectory.endsWith(File.separator) ?
                targetDirectory + diskInfoFileName : targetDirectory + File.separator + diskInfoFileName;
        currentDiskXml = FileUtils.readFileAsString(diskInfoXmlFile);
        System.out.println("Current Disk Info to Read :: " + diskInfoXmlFile);

        currentDiskList= (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(currentDiskXml, xmlClass);

        Integer srcUnitNum = Integer.valueOf(0);
        Integer tarUnitNum = Integer.valueOf(0);


        // These names are collected first, but GetControllorDetails below replaces existingDisks
        // with names from the target's disk backings.
        for(VmDiskListing vmDiskTarget : targetVmDisks){
            existingDisks.add(vmDiskTarget.vmDiskName);
        }

        // At least as many source disks as in the previous listing takes the addition path; fewer
        // takes the removal path.
        if(sourceVmDisks.size() >= previousDiskList.size())
        {
            // Starts from all source disks and drops each one that is in the previous listing and
            // was not excluded there, leaving new disks and disks excluded last time. E.g. source
            // A, B, C with previous A and an excluded B leaves B and C.
            ArrayList<VmDiskListing> sourceReplicadisks=new ArrayList<>(sourceVmDisks);
            for(VmDiskListing preDl:previousDiskList ) {
                for (VmDiskListing dl : sourceVmDisks) {
                    if (dl.vmDiskUUID.equals(preDl.vmDiskUUID))
                        if( !preDl.isExcluded)
                        sourceReplicadisks.remove(dl);
                }
            }
            sourceVmDisks.clear();
            sourceVmDisks =sourceReplicadisks;
            // Disks excluded in the current listing are dropped as well; the removal relies on
            // VmDiskListing.equals.
            for (VmDiskListing currentDl : currentDiskList) {
                vLogger.debug(" currentDiskList :: " + currentDl.vmDiskName + " :: Device Key :: " + currentDl.deviceKey + " :: IsExcluded ::" + currentDl.isExcluded);
                if (currentDl.isExcluded) {
                    sourceReplicadisks.remove(currentDl);
                }
            }

            for(VmDiskListing vmDiskSrc : sourceReplicadisks){
                vLogger.debug(" sourceVmDisks :: " + vmDiskSrc.vmDiskName + " :: Device Key :: " + vmDiskSrc.deviceKey + " :: IsExcluded ::" + vmDiskSrc.isExcluded);
            }
            //for Controller Key
            GetControllorDetails(targetVm);

            Set<VirtualDevice> srcCDRoms = GetAllAvailableCDDrives(sourceVm);
            Set<VirtualDevice> tarCDRoms = GetAllAvailableCDDrives(targetVm);
            // One CD/DVD drive is added per drive the source has beyond the target's count, on the
            // target's datastore; the first failure ends the loop.
            int newCDRomCount = srcCDRoms.size() - tarCDRoms.size();

            if(newCDRomCount > 0){
                Datastore ds = null;
                try {
                    // The datastore is looked up by the name taken from the target's vmx path; a
                    // lookup failure skips the CD-ROM step.
                    ds = (Datastore) new InventoryNavigator(replicaconn.getRootFolder()).searchManagedEntity("Datastore", allVmpathNames[0]);
                } catch (RemoteException | NullPointerException e) {
                    e.printStackTrace();
                }

                if(ds != null){
                    for(int i = 0; i < newCDRomCount; i++){
                        if (!AddVirtualCdRom(targetVm, ds)){
                            vLogger.debug("Error : Could Not Add the CD/DVD Drive");
                            break;
                        }
                    }
                }   
            }

            // Nothing to add and an empty current listing means no reconfigure is needed.
            if (sourceReplicadisks.size() <= 0 && currentDiskList.size() <= 0){
                return true;
            }
            // One slot per remaining disk; all additions go into a single reconfigure task.
            VirtualDeviceConfigSpec[] vdiskSpecCreate = new VirtualDeviceConfigSpec[sourceReplicadisks.size()];

            int cntr = 0;
            for(VmDiskListing newvmDisk : sourceReplicadisks){
                int controllerkey = 0;
                // IDE holds at most 4 devices, CD/DVD drives included (see GetControllorDetails).
                // SCSI disks, and disks that arrive when IDE is full, may need a new SCSI
                // controller when none exists or scsiDisk/15 reaches the number of known
                // controllers.
                if(newvmDisk.diskController.compareTo("scsi") == 0 || ideDisk >= 4){

                    if(!scsiCtrlrAvail || (Math.floor(scsiDisk/15) >= scsiKeyArr.size()) ){
                        AddScsiController(targetVm);
                    }
                }
                // The mapper entry starts with modified values equal to the source ones;
                // createDiskSpec replaces the name if the file has to be renamed.
                DiskMapper dm = new DiskMapper();
                dm.diskKey=dm.modifiedDiskKey=newvmDisk.deviceKey;
                dm.diskName=dm.modifiedDiskName=newvmDisk.vmDiskName;
                dm.vmDiskUuid=dm.modifiedvmDiskUuid=newvmDisk.vmDiskUUID;
                dmapper.add(dm);
                // IDE takes the disk while fewer than 4 IDE devices exist, alternating controller
                // index by parity: ideDisk 0 or 2 uses index 0, 1 or 3 index 1. SATA fills 29
                // devices per controller key, so sataDisk 30 uses index 1; everything else goes to
                // SCSI at 15 per controller, so scsiDisk 16 uses index 1.
                if(newvmDisk.diskController.equalsIgnoreCase("ide") && ideDisk < 4){
                    controllerkey = ideKeyArr.get((int)Math.ceil(ideDisk % 2) );
                    ideDisk++;
                }else if(newvmDisk.diskController.equalsIgnoreCase("sata") && sataCtrlrAvail){
                    controllerkey = sataKeyArr.get((int)Math.ceil((sataDisk/29)));
                    sataDisk++;
                }else{
                    controllerkey = scsiKeyArr.get((int)Math.ceil(scsiDisk/15));
                    scsiDisk++;
                }


                vLogger.debug("Controller Key :: " + controllerkey);
                // The new file goes into the target's own folder on its datastore, both taken from
                // its vmx path.
                vdiskSpecCreate[cntr] = createDiskSpec(newvmDisk,controllerkey, allVmpathNames[0], allVmpathNames[1]);
                cntr++;
            }

            // ---------------------- Adding the disk in the VM ------------------------
            VirtualMachineConfigSpec targetVmConfig = new VirtualMachineConfigSpec();
            // If this single task fails, none of the disks of this increment is added.
            targetVmConfig.setDeviceChange(vdiskSpecCreate);
            if (!ReconfigureVmTask(targetVm , targetVmConfig)){
                return false;
            }

        }
        else
        {
            // Removal path: previous disks that are still present and not excluded in the current
            // listing are dropped, then disks excluded now are dropped too, leaving disks that
            // left the source. E.g. previous A, B, C and current A, C leaves B.
            ArrayList<VmDiskListing> prevDiskList= new ArrayList<>(previousDiskList);
            for(VmDiskListing preDl:prevDiskList ) {
                boolean present=false;
                for (VmDiskListing currentDl : currentDiskList) {
                    if (preDl.vmDiskUUID.equals(currentDl.vmDiskUUID)) {
                        present=true;
                        if( !currentDl.isExcluded)
                            previousDiskList.remove(preDl);
                    }
                }
            }
            for(VmDiskListing currentDl:currentDiskList ) {
                vLogger.debug(" currentDiskList :: " + currentDl.vmDiskName + " :: Device Key :: " + currentDl.deviceKey+ " :: IsExcluded ::" + currentDl.isExcluded);
                if (currentDl.isExcluded){
                    previousDiskList.remove(currentDl);
                }
            }
            // One destroy spec per remaining disk, all sent in one task.
            VirtualDeviceConfigSpec diskSpec[]=new VirtualDeviceConfigSpec[previousDiskList.size()];
            int counter=0;
            for(VmDiskListing vDly:previousDiskList){

                DiskMapper dm = new DiskMapper();
                dm.diskKey=dm.modifiedDiskKey=vDly.deviceKey;
                dm.diskName=dm.modifiedDiskName=vDly.vmDiskName;
                dm.vmDiskUuid=dm.modifiedvmDiskUuid=vDly.vmDiskUUID;
                dmapper.add(dm);

                // Each remaining disk is detached and its file destroyed at "[ds] folder/name" in
                // the target's folder.
                diskSpec[counter]=deleteDiskSpec(vDly,allVmpathNames[0],allVmpathNames[1]);
                counter++;
            }
            VirtualMachineConfigSpec targetVmConfig = new VirtualMachineConfigSpec();
            targetVmConfig.setDeviceChange(diskSpec);
            if (!ReconfigureVmTask(targetVm , targetVmConfig)){
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the VM's CD/DVD devices; the caller only compares the counts of source and target.
     */
    private Set<VirtualDevice> GetAllAvailableCDDrives(VirtualMachine vm){
        Set<VirtualDevice> cdDrivs = new HashSet<VirtualDevice>();
        VirtualDevice[] alldevices = vm.getConfig().getHardware().getDevice();

        for(VirtualDevice dev : alldevices ){
            if(dev instanceof  VirtualCdrom){
                cdDrivs.add(dev);
            }
        }

        return cdDrivs;
    }

    /**
     * Adds an LSI Logic controller on the PCI bus at the lowest free bus number; with buses 0 and
     * 1 taken it gets 2. Key -1 lets the server assign a key. On success the SCSI controller keys
     * read afterwards that scsiKeyArr lacks are appended to it. Returns false when there is no PCI
     * controller or the task fails; exceptions are printed and also return false.
     */
    protected boolean AddScsiController(VirtualMachine vm) {
        VirtualMachineConfigInfo vminfo = vm.getConfig();
        // Bus numbers already used by SCSI controllers; the last PCI controller in the device
        // array becomes the parent of the new controller.
        List<Integer> list = new ArrayList<Integer>();
        VirtualPCIController vpciController = null;
        for (VirtualDevice device : vminfo.getHardware().getDevice()) {
            if (device instanceof VirtualPCIController) {
                vpciController = (VirtualPCIController) device;
            } else if (device instanceof VirtualSCSIController) {
                VirtualSCSIController cont = (VirtualSCSIController) device;
                list.add(cont.getBusNumber());
            }
        }

        // Without a PCI controller there is no bus to attach to, so no task is sent.
        if (vpciController == null) {
            replica_xml.vException.message = "No PCI controller found";
            replica_xml.vException.message="No PCI controller found for Adding SCSI controller";
            return false;
        }
        VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
        VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();

        scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
        VirtualLsiLogicController scsiCtrl = new VirtualLsiLogicController();

        scsiCtrl.setKey(-1);
        scsiCtrl.setControllerKey(vpciController.getKey());

        int busNum = 0;

        while (list.contains(busNum)) { // Current SCSI controller bus No.
            busNum++;
        }

        scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);
        scsiCtrl.setBusNumber(busNum);

        scsiSpec.setDevice(scsiCtrl);
        vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { scsiSpec });

        Task task;
        try {
            task = vm.reconfigVM_Task(vmConfigSpec);
            String result =  task.waitForTask();
            if (result == Task.SUCCESS) {
                vLogger.debug("Disk(s) added.");
            } else {
            	errorMsg = "Error while Scsi controller";
            	detailedErrorMsg = "Error while Scsi controller";
                vLogger.debug("Error while adding SCSI controller  - Task Failed");
                return false;
            }
        } catch (RemoteException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        // scsiKeyArr must already have been built by GetControllorDetails; keys not yet in it,
        // which includes the new controller's server-assigned key, are appended.
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {

            if (device instanceof VirtualSCSIController) {
                VirtualSCSIController cont = (VirtualSCSIController) device;
                list.add(cont.getBusNumber());
                if (!scsiKeyArr.contains(cont.getKey()))
                    scsiKeyArr.add(cont.getKey());
            }
        }

        return true;

    }

    /**
     * Adds one CD/DVD drive in its own reconfigure task; returns false when no IDE controller is
     * available or the task fails.
     */
    private boolean AddVirtualCdRom(VirtualMachine vmTarget,
                                    Datastore ds) {
        VirtualDeviceConfigSpec diskSpec = null;
        diskSpec = CreateVirtualCDRomSpec(vmTarget, ds);
        if(diskSpec == null){
            return false;
        }
        VirtualMachineConfigSpec targetVmConfig = new VirtualMachineConfigSpec();
        VirtualDeviceConfigSpec[] devConfigSpec = new VirtualDeviceConfigSpec[1];
        devConfigSpec[0] = diskSpec;
        targetVmConfig.setDeviceChange(devConfigSpec);
        if(!ReconfigureVmTask(vmTarget, targetVmConfig)){
            return false;
        }
        else{
            vLogger.debug("CD/DVD Added Succesfully ");
        }
        return true;
    }
    /**
     * Builds an add spec for a CD-ROM whose ISO backing points at the VM's folder on ds as "[ds]
     * vmName/"; key -1 lets the server assign the key. Returns null when
     * GetAvailableVirtualIdeController finds no controller.
     */
    private  VirtualDeviceConfigSpec CreateVirtualCDRomSpec(VirtualMachine vm,
                                                            Datastore ds) {
        VirtualDeviceConfigSpec cdSpec = new VirtualDeviceConfigSpec();

        cdSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        VirtualCdrom cdrom = new VirtualCdrom();
        VirtualCdromIsoBackingInfo cdDeviceBacking = new VirtualCdromIsoBackingInfo();
        VirtualDevice ctlr = GetAvailableVirtualIdeController(vm);

        if(ctlr == null){
            return null;
        }

        DatastoreSummary dsSummary = ds.getSummary();
        // The datastore moref and name both come from the datastore summary, so the backing
        // matches the datastore object passed in.
        cdDeviceBacking.setDatastore(dsSummary.getDatastore());
        cdDeviceBacking.setFileName("[" + dsSummary.getName() + "] " + vm.getName() + "/");
        cdrom.setBacking(cdDeviceBacking);
        cdrom.setControllerKey(ctlr.getKey());
        cdrom.setUnitNumber(ctlr.getUnitNumber());
        cdrom.setKey(-1);
        cdSpec.setDevice(cdrom);
        return cdSpec;
    }
    /**
     * Picks an IDE controller from the ideDisk count left by GetControllorDetails and the disk
     * placement: 0 or 1 devices give the first IDE controller, 2 or 3 the second (ideDisk / 2 in
     * integer division), and 4 or more give null. The array holds up to two IDE controllers in
     * device-array order.
     */
    private VirtualDevice GetAvailableVirtualIdeController(
            VirtualMachine vmTarget) {

        VirtualDevice ctlr = null;

        int ides = 0;
        int numCase = 0;
        VirtualDevice[] cntrIde = new VirtualDevice[2];
        for (VirtualDevice dev : vmTarget.getConfig().getHardware().getDevice()) {
            if (dev instanceof VirtualIDEController) {
                cntrIde[ides] = dev;
                ides++;
            }
        }


        if(ideDisk == 0){
            numCase = 0;
        }else{
            numCase = (int) Math.ceil(ideDisk/2);
        }

        switch(numCase){
            case 0:
                ctlr = cntrIde[0];
                break;
            case 1:
                ctlr = cntrIde[1];
                break;
        }

        return ctlr;
    }
    private VirtualDevice GetTargetVirtualDeviceFromDiskMapper(VmDiskListing dl,
                                                               ArrayList<VmDiskListing> vmListing,ArrayList<VirtualDevice> ldiskList)
    {
        DiskMapper dm = null;
        for( DiskMapper d:dmapper){
            if(d.vmDiskUuid.compareTo(dl.vmDiskUUID)==0){
                dm=d;
            }
        }

        for(VirtualDevice currDisk : ldiskList ){
            if( dm.modifiedvmDiskUuid.compareTo(SphereUtils.getDiskUuid((VirtualDeviceFileBackingInfo)currDisk.getBacking()))==0) {
                return currDisk;
            }
        }
        return null;
    }

    /**
     * Reloads the VM so its uploaded vmx is read again, then sends a reconfigure that only sets
     * the name to vmName. Returns ReconfigureVmTask's result; RuntimeFault and RemoteException
     * give false.
     */
    private  boolean reloadVMTask(VirtualMachine vm, Datacenter dc, ResourcePool
            rp, Datastore ds,String dataStoreName,
                                  String vmFolder, String vmName, String vmxFileName,String vmxFilePath,
                                  int incNum)
    {

        try {

            vm.reload();

            VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

            vmConfigSpec.setName(vmName);

            if (ReconfigureVmTask(vm,vmConfigSpec) == true)
                return true;
            else
                vLogger.debug("reconfiguring failed");

        } catch (RuntimeFault e) {
            e.printStackTrace();
            return false;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Finds the replica datacenter for the run. On vCenter the datacenter is looked up by name,
     * and a missing one returns null with the error text set. On a standalone host the name is
     * ignored and the first datacenter holding a datastore named dataStoreName is returned.
     */
    private Datacenter validateDatacenterAndDatastore(String datacenterName, String requestDataStore,String dataStoreName) {
        Datacenter dc = null;

        // A standalone host has no usable datacenter names, so the requested name is dropped and
        // the datastore decides.
        if(! SphereUtils.isVcenter(replicaconn)){
            datacenterName = null;
        }

        if (datacenterName == null || datacenterName.trim().length() <= 0) {
            ArrayList<ManagedEntity> dcs = SphereUtils.getEntityList(replicaconn, "Datacenter");
            for (ManagedEntity datacenterInTarget : dcs) {
                dc = (Datacenter) datacenterInTarget;
                ArrayList<ManagedEntity> datastores = SphereUtils.getEntityList(replicaconn, dc, "Datastore");
                if (datastores.size() > 0) {
                    for (ManagedEntity dsObj : datastores) {
                        Datastore ds = (Datastore) dsObj;
                        if (ds.getName().equals(dataStoreName)) {
                            vLogger.debug("Datacenter Name - " + dc.getName());
                            return dc;
                        }
                    }
                }
            }

        } else {
            dc = (Datacenter) SphereUtils.getEntityByName(replicaconn, "Datacenter", datacenterName);
            if (dc == null) {
                detailedErrorMsg = errorMsg="DataCenter : " + datacenterName + " is not available. Datastore requested : " + requestDataStore;
                vLogger.debug("Datacenter : " + datacenterName + " not found");
                return null;
            }
        }

        vLogger.debug("Datacenter Name - " + dc.getName());
        return dc;
    }







    /**
     * Full-run disk setup for the freshly registered VM. One task detaches every disk the uploaded
     * vmx declared; then each non-excluded backed-up disk whose device key matches one of them is
     * recreated as a new file on the same controller key, one task per disk. Returns false on the
     * first failed task or exception.
     */
    private boolean removeAndReAddVMDisks(VirtualMachine vm,String dsValue, String vmFolder,
                                          ArrayList<VmDiskListing> createDiskList)
    {
        List<VirtualDeviceConfigSpec> removeDiskSpecs = new ArrayList<VirtualDeviceConfigSpec>();
        List<VirtualDeviceConfigSpec> createDiskSpecs = new ArrayList<VirtualDeviceConfigSpec>();
        ArrayList<String> vmDiskNameList = new ArrayList<>();

        VirtualDevice[] deviceNum = vm.getConfig().getHardware().getDevice();

        for (VirtualDevice device : deviceNum) {
            if (device instanceof VirtualDisk) {
                VirtualDisk disk = (VirtualDisk) device;
                VirtualDeviceConfigSpec vdiskSpec = new VirtualDeviceConfigSpec();
                vdiskSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
                // No file operation is set on these specs, so removal only detaches the device and
                // leaves the file alone.
                vdiskSpec.setDevice(disk);
                removeDiskSpecs.add(vdiskSpec);

                for (VmDiskListing dl : createDiskList) {
                    // Matching by device key ties each backed-up listing to the device that the
                    // vmx declared for it.
                    if (dl.getDeviceKey() == disk.key && !dl.isExcluded) {

                        String vmdiksName = dl.vmDiskName;
                        // A name already used in this pass gets "resDisk" inserted before its
                        // extension, e.g. disk.vmdk becomes diskresDisk.vmdk; the split keeps only
                        // the first two dot-separated parts.
                        while (vmDiskNameList.contains(dl.vmDiskName)) {
                            String[] allDisk = dl.vmDiskName.split("\\.");
                            vmdiksName = allDisk[0] + "resDisk." + allDisk[1];
                            dl.vmDiskName = vmdiksName;
                        }
                        // The mapper entry with the same source key records the new name; the
                        // first match ends the search.
                        for (DiskMapper dm : dmapper) {
                            if (dm.diskKey == dl.deviceKey) {
                                dm.modifiedDiskName = vmdiksName;
                                break;
                            }
                        }

                        vmDiskNameList.add(vmdiksName);

                        vLogger.info("Adding Disk info : capacity in KB : "+dl.getCapacityInKB()+" : "+dl.vmDiskName +" :isThinProvisioned : "+dl.isThinProvisioned+" :: CBT Blocks Size : "+ diskCBTSizeArray.get(dl.vmDiskUUID)+" : isEagerlyScrub : "+dl.isEagerlyScrub);
                        // createDiskSpec may rename the file again when its name collides with
                        // existingDisks.
                        vdiskSpec = createDiskSpec(dl, disk.getControllerKey(), dsValue, vmFolder);
                        createDiskSpecs.add(vdiskSpec);
                        break;
                    }
                }
            }
        }

        VirtualMachineConfigSpec vmRemConfigSpec = new VirtualMachineConfigSpec();

        vmRemConfigSpec.setDeviceChange(removeDiskSpecs
                .toArray(new VirtualDeviceConfigSpec[removeDiskSpecs.size()]));


        VirtualMachineConfigSpec vmReAddConfigSpec = new VirtualMachineConfigSpec();

        Task task;
        try {
            // All disks must be detached successfully before any disk is added.
            task = vm.reconfigVM_Task(vmRemConfigSpec);
            String result = task.waitForTask();
            if (result == Task.SUCCESS) {
                vLogger.debug("Disk(s) removed.");
                for (VirtualDeviceConfigSpec vdiskSpec : createDiskSpecs) {
                    // The same config spec is reused with a single device change per task, so a
                    // failure leaves the earlier disks added and the later ones missing.
                    vmReAddConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { vdiskSpec });
                    task = vm.reconfigVM_Task(vmReAddConfigSpec);
                    result = task.waitForTask();
                    if (result == Task.SUCCESS) {
                        vLogger.debug("Disk(s) added.");
                    } else {
                        errorMsg = "Error while adding disk";
                        detailedErrorMsg = "Error while adding disk";
                        vLogger.debug("Error while adding disk - Task Failed");
                        return false;
                    }
                }
            } else {
                errorMsg = "Error while removing disk";
                detailedErrorMsg = "Error while removing disk";
                vLogger.debug("Error while removing disk - Task Failed");
                return false;
            }

        } catch (RemoteException | InterruptedException e) {
            vLogger.debug("removeAndReAddVMDisks : Exception - {}",e);
            return false;
        }

        return true;
    }

    /**
     * Builds an add spec that creates a new disk file of the listing's capacity on controller
     * scsiKey, which may be a key of any controller type; unit number and key -1 let the server
     * choose. The file name is made unique against existingDisks, and the chosen name is stored in
     * every mapper entry with the disk's UUID.
     */
    private VirtualDeviceConfigSpec createDiskSpec(VmDiskListing vDisk, Integer scsiKey,
                                                   String dsValue, String vmFolder) {

        VirtualDeviceConfigSpec vdiskSpec = new VirtualDeviceConfigSpec();

        vdiskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
        vdiskSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
        VirtualDisk disk = new VirtualDisk();
        disk.setCapacityInKB(vDisk.getCapacityInKB());
        disk.setUnitNumber(-1);
        disk.setKey(-1);
        disk.setControllerKey(scsiKey);
        int idx = 0;
        String tmpFileName = vDisk.vmDiskName;
        // Each collision appends "_idx" before ".vmdk" to the current name, so suffixes
        // accumulate: with disk.vmdk and disk_0.vmdk taken, disk.vmdk becomes disk_0.vmdk and then
        // disk_0_1.vmdk. After 63 tries the loop stops with the last name.
        while(existingDisks.contains(vDisk.vmDiskName)){
            vDisk.vmDiskName = tmpFileName = tmpFileName.substring(0, vDisk.vmDiskName.lastIndexOf(".")).concat("_").concat(String.valueOf(idx)).concat(".vmdk");
            idx++;
            if(idx > 62)
                break;
        }
        // The chosen name is reserved so later disks of the same run avoid it.
        existingDisks.add(tmpFileName);
        // The listing's vmDiskName has also been updated, so the backing file below uses the same
        // name as the mapper.
        for(DiskMapper dm:dmapper){
            if ( dm.vmDiskUuid.compareTo(vDisk.vmDiskUUID)==0) {
                dm.modifiedDiskName = tmpFileName;
            }
        }

        VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();
        diskfileBacking.setFileName("[" + dsValue + "] " + vmFolder + "/" + vDisk.vmDiskName);
        // Disk mode falls back to persistent when the listing has no device type.
        if (vDisk.getDeviceType() != null && vDisk.getDeviceType() != "") {
            diskfileBacking.setDiskMode(vDisk.getDeviceType());
        } else {
            diskfileBacking.setDiskMode("persistent");
        }
        diskfileBacking.setThinProvisioned(vDisk.isThinProvisioned());
        if (vDisk.isThinProvisioned() != true) {
            diskfileBacking.setEagerlyScrub(vDisk.isEagerlyScrub());
        }
        disk.setBacking(diskfileBacking);
        vdiskSpec.setDevice(disk);

        return vdiskSpec;
    }

    /**
     * Registers "[dataStoreName] vmFolder/fileNameVmx" into the datacenter's VM folder as a normal
     * VM, not a template, in pool rp. On vCenter with a selected host the VM is placed on that
     * host; lookup errors fall back to letting the server choose. On failure the server's
     * localized fault text replaces the generic message.
     */
    private boolean registerVM(Datacenter dc, ResourcePool rp, Datastore ds,
                               String dataStoreName,
                               String vmFolder, String targetVmName, String fileNameVmx,String fileNameVmx_1,int incNum,String vCenterSelHostName)throws InvalidProperty,
    RuntimeFault, RemoteException, InterruptedException {
        vLogger.debug("Registering The Virtual Machine in the host : " +vCenterSelHostName);
        Folder vmFolderObj = dc.getVmFolder();
        String vmxFile = "[" + dataStoreName + "] " + vmFolder + "/" + fileNameVmx;

        vLogger.debug("Registering the vm with vmx - " + vmxFile);
        HostSystem host = null;
        Task task = null;
        try{
            vLogger.debug("HostName - " + vCenterSelHostName);
            // A host is only chosen on vCenter; on a standalone host the pool alone determines
            // placement.
            if(vCenterSelHostName != null ){
                if(SphereUtils.isVcenter(replicaconn)){
                    vLogger.debug("Current connection is Vcenter");
                    host = (HostSystem) SphereUtils.getEntityByName(replicaconn, "HostSystem", vCenterSelHostName);
                    vLogger.debug("Given host is VCenter : Goining to register VM in the host : " + host.getName());
                }
            }
        }
        catch(Exception e){
            vLogger.debug("Exception while getting hostname = ", e);
        }
        if (host != null) {
            task = vmFolderObj.registerVM_Task(vmxFile, targetVmName, false, rp, host);
        }
        else{
            task = vmFolderObj.registerVM_Task(vmxFile, targetVmName, false, rp, null);
        }
        String result = task.waitForTask();
        if (result == Task.SUCCESS) {
            vLogger.debug("Vm Registered Succesfully");
            return true;
        } else {
            errorMsg = "Failed to register new VM machine";
            detailedErrorMsg = "Failed to register new VM machine";
            TaskInfo taskInfo = task.getTaskInfo();
            if (TaskInfoState.error == taskInfo.getState()) {
                LocalizedMethodFault error = taskInfo.getError();
                String failureMessage = error.getLocalizedMessage();
                if (failureMessage != null && !failureMessage.isEmpty()) {
                    vLogger.debug("Registering Failed :: " + failureMessage);
                    errorMsg = failureMessage;
                    detailedErrorMsg = failureMessage;
                }
            }
            vLogger.debug("Failed to register new VM machine");
            return false;
        }
    }

    /**
     * Uploads config files into the target folder: .vmx and .nvram on a full run (snapType 0),
     * only .vmx on an increment. The map value is the local path; the first failed upload returns
     * false.
     */
    private boolean uploadVmFilesToServer(Map<String, String> files,
                                          String vmFolder,String dataCenterName, String dataStoreName,int snapType,VirtualMachine vMachine,String vCenterSelHostName) {
        for (Map.Entry<String, String> entry : files.entrySet()) {

            boolean validFile = false;
            String fileName = entry.getKey();
            if (snapType == 0) {
                if (fileName.endsWith(".vmx") || fileName.endsWith(".nvram")) {
                    validFile = true;
                }
            }
            else if (fileName.endsWith(".vmx")) {
                validFile = true;
            }
            if (validFile) {
                String localFilePath = entry.getValue();
                System.out.println("localFilePath is:"+localFilePath);
                if (!uploadFileToDatastore(fileName, vmFolder,
                        localFilePath, dataCenterName, dataStoreName,vMachine,vCenterSelHostName)) {
                    return false;
                }
            }

        }
        return true;
    }


    /**
     * PUTs one local file into the VM folder on the datastore. Against vCenter, unless
     * compareVersion reports 6.7.3 as the higher version, it first uploads straight to the chosen
     * host, addressing the host's datacenter as ha-datacenter. Any exception or error status there falls back to
     * the server path below.
     */
    private boolean uploadFileToDatastore(String fileName, String vmFolderName,
                                          String localFilePath, String datacenterName, String dataStoreName,VirtualMachine vMachine,String vCenterSelHostName)  {
        ArrayList<String> problematicChars=new ArrayList<>();
        String version=SphereUtils.GetHostAPIVersion(replicaconn);
        String hostName=replicaconn.getAboutInfo().name;
        String API_VERSION="6.7.3";
        // compareVersion decides whether the direct host upload is tried: it is skipped only when
        // 6.7.3 is reported as the higher version.
        int comparefor=StringUtil.compareVersion(API_VERSION,version);

        vLogger.debug("hostVersion :: " + version);
        if((SphereUtils.isVcenter(replicaconn)) && (comparefor!=StringUtil.FIRST_VERSION_IS_HIGHER)) {
            vLogger.debug("Uploading VMX using one time call");
            vLogger.debug("Uploading only VMX. Skipping nvram");
            HttpURLConnection conn;
            try {
                // The host is addressed directly, so its own datacenter path is used instead of
                // the vCenter datacenter name.
                String dataCenterPath = "ha-datacenter";
                Datacenter tarDatacenter=null;
				String finalurl = dataCenterPath + dataStoreName;
                // Problem characters in the combined datacenter path and datastore name decide
                // whether the datacenter path is encoded twice; the datastore name is always
                // encoded twice on this path.
                Boolean withHash = SphereUtils.DoubleEncoding(SphereUtils.problematicChars, finalurl);
                vLogger.debug("twoTimeEncoding :" + withHash);

                // URLEncoder turns a space into "+" and "%" into "%25", so double encoding gives
                // e.g. "my ds" → "my+ds" → "my%2Bds".
                String encFileName = urlEncodeTheString(fileName, "UTF-8", false);
                String newDc = urlEncodeTheString(dataCenterPath, "UTF-8", withHash);
                String encDsName = urlEncodeTheString(dataStoreName, "UTF-8", true);
                String encVmFolderName = urlEncodeTheString(vmFolderName, "UTF-8", false);
                vLogger.debug("serverDirectoryName :" + encFileName + ":: dataCenterName ::" + newDc + ":: dataStoreName ::" + encDsName + "::VMFolderName::" + encVmFolderName);

                String vcenterconfigpath=null;

                // The selected host is addressed with the folder, file name, dcPath and dsName in
                // the URL; a null host name produces an unusable URL whose failure falls back
                // below.
                vcenterconfigpath = "https://" + vCenterSelHostName + "/folder/" + encVmFolderName + "/" + encFileName +"?"+ "dcPath=" + newDc + "&dsName=" + encDsName;

                vLogger.debug("Configuration file URL : " + vcenterconfigpath);
                // SphereUtils supplies the cookie string for this URL, and the connection is
                // opened with it.
                String authString=SphereUtils.GetCGIFileDownloadCookieForUpload(replicaconn,vcenterconfigpath,vLogger);
                conn = SphereUtils.getInputHTTPConnectionForUpload(authString,vcenterconfigpath);
                // Streaming with the exact file length sends the body without buffering it; the
                // int cast requires the length to fit in an int.
                conn.setFixedLengthStreamingMode((int) new File(localFilePath).length());
                try (OutputStream urlOutputStream = conn.getOutputStream();
                     InputStream loInputStream = new FileInputStream(new File(localFilePath))) {

                    byte[] buf = new byte[1024];
                    int length = 0;
                    while ((length = loInputStream.read(buf)) > 0) {
                        urlOutputStream.write(buf, 0, length);
                    }
                }
                // Reading the response code makes HttpURLConnection complete the exchange before
                // disconnect. A status outside 2xx falls back to the server path below.
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                if (responseCode >= 200 && responseCode < 300) {
                    return true;
                }
                vLogger.debug("Uploading VMX : HTTP status - " + responseCode);
            } catch (Exception e) {
                vLogger.debug("Uploading VMX : Exception - {}",e);
                vLogger.debug("VMX File uploading failed");
                vLogger.debug("Uploading VMX using one time call is not worked. Fallbacking to folder server call");
            }
        }

        String vcenterconfigpath = null;
        // Fallback: SphereUtils browses the replica for the folder URL, and the encoded file name
        // is inserted before its query string, e.g. ".../folder/vm1?dcPath=dc&dsName=ds" becomes
        // ".../folder/vm1/vm1.vmx?dcPath=dc&dsName=ds".
        String FolderLookUpURl = SphereUtils.GetVMFolderURL(replicaconn.getServerConnection(),replicaServerName, datacenterName, dataStoreName, vmFolderName, vLogger);
        if(FolderLookUpURl != null) {
            int index = FolderLookUpURl.indexOf("?");
            if (index > -1) {
                String modifiedURL = FolderLookUpURl.substring(0, index);
                modifiedURL = modifiedURL + "/";
                modifiedURL = modifiedURL + SphereUtils.urlEncodeTheString(fileName, "UTF-8", false);
                vcenterconfigpath = modifiedURL + FolderLookUpURl.substring(index);
            }
            else{
                vLogger.debug("Folder location browsed to upload VM configuration file :: " + vcenterconfigpath);
            }
        }
        else{
            vLogger.debug("Failed to get VM replication target folder : " + FolderLookUpURl);
        }

        // Without a browsed URL the folder URL is built from replicaServerName, with datacenter
        // and datastore encoded twice when DoubleEncoding flags their combined names.
        if(vcenterconfigpath == null ){
            String finalurl = datacenterName + dataStoreName;
            Boolean twoTimeEncoding = SphereUtils.DoubleEncoding(SphereUtils.problematicChars, finalurl);
            vLogger.debug("twoTimeEncoding :" + twoTimeEncoding);

            String modfileName = urlEncodeTheString(fileName, "UTF-8", false);
            String modvmfName = urlEncodeTheString(vmFolderName, "UTF-8", false);
            String newDc = urlEncodeTheString(datacenterName, "UTF-8", twoTimeEncoding);
            String newDs = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
            vLogger.debug(":fileName: - {} , :folderName: - {} , :localFilePath: - {} , datacenterName - {}, dataStoreName - {}", modfileName, modvmfName, localFilePath, newDc, newDs);
            vcenterconfigpath = replicaServerName + "/folder/" + modvmfName + "/" + modfileName + "?" + "dcPath=" + newDc + "&dsName=" + newDs;
            vLogger.debug("Folder Location constructed to Upload VM configuration file :: " + vcenterconfigpath );
        }
        try {
            // getHTTPConnection prepares a PUT carrying the replica session's cookie.
            HttpURLConnection connection = getHTTPConnection(replicaconn.getServerConnection(),vcenterconfigpath);
            connection.setFixedLengthStreamingMode((int) new File(localFilePath).length());

            OutputStream urlOutputStream = connection.getOutputStream();
            InputStream loInputStream = new FileInputStream(new File(localFilePath));

            byte[] buf = new byte[1024];
            int length = 0;
            while ((length = loInputStream.read(buf)) > 0) {
                urlOutputStream.write(buf, 0, length);
            }

            loInputStream.close();
            urlOutputStream.close();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx status counts as a successful upload; an exception is logged and counts as
            // failure.
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception e) {
            vLogger.debug("uploadFileToDatastore (2) : Exception - {}",e);
            return false;
        }

    }

    /**
     * Deletes "[ds] path" on the replica through the FileManager and waits for the task. Nothing
     * is returned: the task result and any exception are only logged.
     */
    private void deleteDatastoreFolder(Datacenter dc, Datastore ds,
                                       String snapDatastorePath) {
        FileManager fileManager = replicaconn.getFileManager();

        try {
            String path = "[" + ds.getName() + "] " + snapDatastorePath;
            Task task = fileManager.deleteDatastoreFile_Task(path, dc);
            String result = task.waitForTask();    
            vLogger.debug("deleteDatastoreFolder: " + path + ", Task:" + result );
        } catch (RemoteException | InterruptedException e) {
            vLogger.debug("deleteDatastoreFolder : Exception - {}",e);
        }

    }

    /**
     * Sums the bytes this run needs on ds and compares them with its free space. Excluded disks
     * count zero. Thick disks on a full run, or at disk increment 0 or 1 on an increment, count
     * their capacity, e.g. 10,485,760 KB gives 10,737,418,240 bytes; thin disks there and every
     * disk at a later increment count their change size from diskCBTSizeArray.
     */
    private boolean isSpaceAvailableInDs(Datastore ds,ArrayList<VmDiskListing> listings,int incNum){

        long spaceRequired = 0;
        long spaceLimit = 0;
        if(incNum == 0){

            for(VmDiskListing vmDisk : listings){
                if(vmDisk.isExcluded == false){
                    if(vmDisk.isThinProvisioned == false ){
                        spaceRequired += vmDisk.CapacityInKB * 1024L;
                    }
                    else{
                        spaceRequired += (diskCBTSizeArray.get(vmDisk.vmDiskUUID));
                    }
                }
            }
        }
        else{

            for(VmDiskListing vmDisk : listings){
                if(vmDisk.isExcluded == false){
                    if(vmDisk.diskIncrNum <= 1){

                        if(vmDisk.isThinProvisioned == false ){
                            spaceRequired += vmDisk.CapacityInKB * 1024L;
                        }
                        else{
                            spaceRequired += diskCBTSizeArray.get(vmDisk.vmDiskUUID);
                        }
                    }
                    else{
                        spaceRequired += diskCBTSizeArray.get(vmDisk.vmDiskUUID) + spaceLimit;
                    }
                }
            }
        }

        DatastoreSummary ds_summary = ds.getSummary();


        vLogger.debug("Incremental Number - {"+ incNum + "}, Datastore name - {"+ 
                ds.getName() + "}, Available free space - {"+ ds_summary.freeSpace + "}, Space Required to complete replication - {"+ 
                spaceRequired + "}");
        // Free space is the value in the datastore summary; the error text shows both sizes in
        // readable units.
        if (spaceRequired > ds_summary.freeSpace) {

            String spaceRequiredMessage = SphereUtils.ConvertFromBytesToHumanReadable(spaceRequired);
            String spaceAvailableMessage = SphereUtils.ConvertFromBytesToHumanReadable(ds_summary.freeSpace);

            errorMsg = "Insufficient disk space on datastore: " + ds.getName() +
                    ", Space Needed: " + spaceRequiredMessage + ", Available Space: " + spaceAvailableMessage + ".";

            detailedErrorMsg = errorMsg;

            vLogger.debug("Insufficient disk space on datastore to continue replication. Incremental Number -{"+ incNum + "}, Datastore name - {"+ 
                    ds.getName() + "}, Available free space - {"+ spaceAvailableMessage + "}, Space Required to complete replication - {"+ 
                    spaceRequiredMessage + "}");
            return false;
        }
        return true;
    }

    /**
     * Chooses the resource pool for registration. A standalone host has one root pool, found by
     * its MOR value ha-root-pool. On vCenter the host is the selected one, found by name or by
     * scanning the datacenter, or else the first host that sees dataStoreName. Its cluster's pool
     * named Resources or its compute resource's root pool is returned; null when no host matches.
     */
    private ResourcePool findTargetResourcepool(Datacenter dc, Datastore ds,String dataStoreName, String vCenterSelHostName)
            throws InvalidProperty, RuntimeFault, RemoteException {
        ResourcePool rpToUse = null;

        // find resoure pool
        if (!SphereUtils.isVcenter(replicaconn)) {
            InventoryNavigator inventory = new InventoryNavigator(dc);
            ManagedEntity[] list = inventory
                    .searchManagedEntities("ResourcePool");
            for (ManagedEntity managedRp : list) {
                String rpAddress = managedRp.getMOR().getVal();
                if (rpAddress.equals("ha-root-pool")) {
                    rpToUse = (ResourcePool) managedRp;
                    break;
                }
            }

            return rpToUse;
        }

        // The host decides the pool, so it is resolved first.
        HostSystem hostSys = null;
        // get the target esx server
        if (vCenterSelHostName != null){
            hostSys = (HostSystem) SphereUtils.getEntityByName(replicaconn, "HostSystem", vCenterSelHostName);
            if(hostSys == null){
                vLogger.debug("Host is not found : " + vCenterSelHostName);
                InventoryNavigator inventory = new InventoryNavigator(dc);
                ManagedEntity[] hosts = inventory.searchManagedEntities("HostSystem");
                for (ManagedEntity host : hosts) {
                    HostSystem h = (HostSystem) host;
                    String hName = h.getName();
                    if(hName.equals(vCenterSelHostName)){
                        hostSys = h;
                        vLogger.debug("Matching host : " + hostSys.getName());
                        break;
                    }
                }
            }
        }
        else {
            // No host selected: the first host in the datacenter that can see a datastore with
            // this exact name is used.
            InventoryNavigator inventory = new InventoryNavigator(dc);
            ManagedEntity[] list = inventory.searchManagedEntities("HostSystem");
            for (ManagedEntity managedHost : list) {
                HostSystem host = (HostSystem) managedHost;
                Datastore[] datastores = host.getDatastores();
                for (Datastore datastore : datastores) {
                    if (datastore.getName().equals(dataStoreName)) {
                        hostSys = host;
                        break;
                    }
                }
                if (hostSys != null) {
                    break;
                }
            }
        }

        if (hostSys == null) {
            detailedErrorMsg= errorMsg="No matching host found for Datastore : " + dataStoreName;
            vLogger.debug("No matching host found for Datastore : " + dataStoreName);
            return null;
        }

        // A cluster parent: the pool named Resources whose parent is that cluster is used; with
        // several matches the last one wins.
        if (hostSys.getParent().getMOR().getType().equals("ClusterComputeResource")) {
            String clusterId = hostSys.getParent().getMOR().getVal();
            InventoryNavigator inventory = new InventoryNavigator(dc);
            ManagedEntity[] listOfArray = inventory.searchManagedEntities("ResourcePool");
            for (ManagedEntity me : listOfArray) {
                if (me.getName().equals("Resources")) {
                    String resourcePoolParentId = me.getParent().getMOR().getVal();
                    if (resourcePoolParentId.equals(clusterId)) {
                        rpToUse = (ResourcePool) me;
                    }
                }
            }
        } else if (hostSys.getParent().getMOR().getType().equals("ComputeResource")) {
            // A host outside a cluster uses the root pool of its compute resource.
            rpToUse = ((ComputeResource) hostSys.getParent()).getResourcePool();
        }

        return rpToUse;
    }

    /**
     * Rewrites a UUID into the vmx form by dropping dashes and joining hex pairs with spaces, with
     * a dash after the eighth pair. E.g. "12345678-9abc-def0-1234-56789abcdef0" gives "12 34 56 78
     * 9a bc de f0-12 34 56 78 9a bc de f0"; the trailing space is trimmed.
     */
    private String convertUuidToVmxFormat(String instanceUuid) {
        String instanceUUuid_New = instanceUuid.replace("-", "");

        StringBuilder uUid = new StringBuilder();
        // The pair starting at index 14 is the eighth one, so the dash separates the two 8-byte
        // halves.
        for (int i = 0; i < instanceUUuid_New.length(); i = i + 2) {
            uUid.append(instanceUUuid_New.subSequence(i, i + 2));
            if (i == 14) {
                uUid.append("-");
            } else
                uUid.append(" ");
        }

        String uuidStr_vmxFormat = uUid.toString().trim();
        return uuidStr_vmxFormat;
    }

    /**
     * Creates the VM folder on the replica datastore and returns its final name, or null with the
     * error fields set. A name that exists gets "Restored" appended until it is free, e.g. web
     * with web present gives webRestored. If makeDirectory still reports FileAlreadyExists,
     * "ResVm" is appended until the browser no longer finds the name and creation is retried.
     */
    private String createFolderForVmRestore(String vmFolder,Datacenter dc, Datastore ds,String dataStoreName) {
        String copiedVmFolder = vmFolder;
        while (isFolderExistInDatastore(ds, copiedVmFolder)) {
            copiedVmFolder += "Restored";
        }
        // Special characters are removed after the existence loop; the ResVm retry below handles a
        // cleaned name that collides.
        String modifiedVmFolder =  SphereUtils.RemoveSpecilCharectersInVMFolderName(copiedVmFolder);
        boolean isDuplicateFolder = false;
        do {
            FileManager fileManager = replicaconn.getFileManager();
            String folderName = "[" + dataStoreName + "] " + modifiedVmFolder;
            try {

                // The parent folder must already exist, as createParentDirectories is false.
                fileManager.makeDirectory(folderName, dc, false);
                isDuplicateFolder = false;
            } catch(NoPermission e) {
                detailedErrorMsg = errorMsg = "Creating Folder failed : " + e.getMessage();
                vLogger.debug(errorMsg);
                errorCode = ErrorCodes.ERROR_USER_NO_ACCESS;
                return null;
            }
            catch(RestrictedVersion e) {
                vLogger.debug("RestrictedVersion Exception");
                errorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Target).";
                detailedErrorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Target).";
                errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
                return null;
            }
            catch (RemoteException e) {
                vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}",folderName ,dc.getName() ,dataStoreName );
                vLogger.debug("Ds Folder Creation : Exception - {}",e);
                // The fault type is recognized by its class name inside the exception text.
                if (e.toString().contains("com.vmware.vim25.FileAlreadyExists")) {
                    do {
                        modifiedVmFolder += "ResVm";
                        isDuplicateFolder = true;
                    } while (isFolderExistInDatastore(ds, modifiedVmFolder));
                } else {
                	detailedErrorMsg=errorMsg = "Folder creation failed in Datastore " + dataStoreName;
                    vLogger.debug("Creating folder " + modifiedVmFolder + " in datastore " + dataStoreName + "failed");
                    return null;
                }
            }
        } while (isDuplicateFolder);

        return modifiedVmFolder;
    }

    /**
     * Searches all subfolders of the datastore root with a VM disk query filtered to IDE and SCSI
     * controller types, and reports whether any result folder path, taken after "] ", equals the
     * name ignoring case. A failed task or an exception counts as not found.
     */
    private boolean isFolderExistInDatastore(Datastore ds, String modifiedVmFolder) {
        HostDatastoreBrowser hds = (HostDatastoreBrowser) ds.getBrowser();

        VmDiskFileQueryFilter vmDiskFileQueryFilter = new VmDiskFileQueryFilter();
        String[] fileTypes = { "VirtualIDEController", "VirtualSCSIController" };
        vmDiskFileQueryFilter.setControllerType(fileTypes);

        VmDiskFileQuery query = new VmDiskFileQuery();
        query.setFilter(vmDiskFileQueryFilter);

        HostDatastoreBrowserSearchSpec hostSearchSpec = new HostDatastoreBrowserSearchSpec();
        hostSearchSpec.setQuery(new FileQuery[] { query });

        Task hdsTask;
        try {
            // The search starts at the datastore root, "[ds]", and covers its subfolders.
            hdsTask = hds.searchDatastoreSubFolders_Task(
                    "[" + ds.getName() + "]", hostSearchSpec);
            if (hdsTask.waitForTask() == Task.SUCCESS) {
                ArrayOfHostDatastoreBrowserSearchResults results = (ArrayOfHostDatastoreBrowserSearchResults) hdsTask
                        .getTaskInfo().getResult();
                HostDatastoreBrowserSearchResults[] searchRes = results.getHostDatastoreBrowserSearchResults();

                for (HostDatastoreBrowserSearchResults dsResults : searchRes) {
                    String dsFolder = dsResults.getFolderPath();
                    // Folder paths arrive as "[ds] folder", so the part after "] " is compared,
                    // e.g. "[ds1] web" gives web.
                    String dsfolderPath = dsFolder.substring(dsFolder.indexOf("] ") + 2);
                    if (dsfolderPath.equalsIgnoreCase(modifiedVmFolder)) {
                        return true;
                    }
                }

            } else {
                return false;
            }
        } catch (RemoteException | InterruptedException e) {
            vLogger.debug("isFolderFoundInDatastore : Exception - {}",e);
            return false;
        }

        return false;

    }

    /**
     * Prepares an upload connection: a PUT with the session cookie of sc, an octet-stream body and
     * Expect: 100-continue. The caller sets the body length, writes the data and reads the
     * response.
     */
    private static HttpURLConnection getHTTPConnection(ServerConnection sc,String url) throws Exception {
        String ticket = sc.getVimService().getWsc().getCookie();
        URL jurl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) jurl.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Cookie", ticket);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("Expect", "100-continue");
        conn.setRequestProperty("Content-Length", "1024");
        conn.setRequestMethod("PUT");
        return conn;
    }
    /**
     * Source-side wrapper around performBackupVmFiles. On failure it fills generic error texts
     * only where none were set, and stores the exception in replica_xml unless one is already
     * recorded.
     */
    private boolean backupVmFiles(String vmUuid, String backUpLoc, String diskInfoFolder, int incNum, String juniquelogId, String guestUserName, String guestPassword, String partlist, int GuestProcessing, boolean cleanTempFns, int guestToolInstalled, boolean resetcbt, int msgType, String OracleCleintPath, String OracleclientCmds, int SnapshotType, String guestInstallPath) {

        vLogger.debug("========================================================================================================");
        vLogger.debug("jvSphere Backup - Entry");
        vLogger.debug("juniquelogId - " + juniquelogId);
        vLogger.debug("vmUuid - {} , Directory - {} , diskInfoDirectory - {}, incrNum - {} , logId - {} , snapType - {}",vmUuid,backUpLoc,diskInfoFolder,String.valueOf(incNum),juniquelogId,String.valueOf(SnapshotType));
        if(!performBackupVmFiles(vmUuid, backUpLoc, diskInfoFolder,incNum, juniquelogId, guestUserName, guestPassword, partlist,GuestProcessing,cleanTempFns,guestToolInstalled,resetcbt,msgType,OracleCleintPath,OracleclientCmds,SnapshotType, guestInstallPath)){
            vLogger.debug(" Error :: performBackupVmFiles FAILED");
            if(errorCode == ErrorCodes.VM_NO_ERROR){
                errorCode = ErrorCodes.VM_UNKNOWN_ERROR;
            }
            if(errorMsg.isEmpty()){
                errorMsg = "Unknown error while replicating the vm to target";
            }
            if(detailedErrorMsg.isEmpty()){
                detailedErrorMsg = "Unknown error while replicating the vm to target";
            }

            //Not set the error message while error already set by performBackupVmFiles
            if (replica_xml.responseStatus.equals("Success")){
                replica_xml.setException(errorMsg, detailedErrorMsg, errorCode);
            }
            return false;
        }


        vLogger.debug("juniquelogId - " + juniquelogId);
        vLogger.debug("vSphere Backup - Exit");
        vLogger.debug("========================================================================================================");
        return true;
    }

    /**
     * Prepares one backup increment of the source VM in backUpLoc. It finds the VM, removes
     * leftover replication snapshots and requires hardware version 7 or higher. A full run makes
     * sure CBT is on, optionally resetting it; an increment loads DiskConfigure.conf and requires
     * CBT. After optional guest and Oracle steps it takes the sgRepsnap snapshot, downloads config
     * files, filters disks, queries changed areas, writes block-info and disk-info files and zips
     * them as config_full.zip or config_incrN.zip.
     */
    private Boolean performBackupVmFiles(String vmUuid, String backUpLoc, String diskInfoFolder, int incNum, String juniquelogId, String guestUserName, String guestPassword, String partlist,int GuestProcessing,boolean cleanTempFns,int guestToolInstalled,boolean resetcbt,int msgType,String OracleCleintPath,String OracleclientCmds,int SnapshotType, String guestInstallPath) {

        VirtualMachine vm;
        vm = null;
        SnapshotManager snapMgr = null;
        String tarVmMoref = "";
        String tarSnapMoref = "";
        String vmSnapName = "sgRepsnap";
        boolean isCbtEnabled = false;
        Datacenter tmpTarDC = null;

        // An empty map means the UUID matched no VM on the source; otherwise it holds the VM under
        // "VM" and its datacenter under "DC".
        Map<String, ?> props = SphereUtils.getVmAndDatacenter(sourceconn, vmUuid );
        if(props.isEmpty()){
            errorMsg = "Vm not found" ;
            detailedErrorMsg = "Vm not found" ;
            vLogger.debug("Vm not found - {}",vmUuid);
            errorCode = ErrorCodes.VM_NOT_FOUND;
            return false;
        }
        vm = (VirtualMachine) props.get("VM");
        tmpTarDC = (Datacenter) props.get("DC");

        System.out.println("vm :" + vm);
        vLogger.debug("VM:" + vm.getName() + ", DC:" + tmpTarDC.getName());

        // The moref stored here is the source VM's, not a target's.
        tarVmMoref = vm.getMOR().val;
        replica_xml.srcvmMor =tarVmMoref;
        replica_xml.srcVMName=vm.getName();
        replica_xml.srcDCName=tmpTarDC.getName();

        snapMgr = new SnapshotManager(vm, vLogger);

        List<String> snapNames = snapMgr.getAllSnapshotNameList();
        if(snapNames.isEmpty()){
            vLogger.debug("Previous snaps found : Empty");
        }
        else{
            vLogger.debug("Previous snaps found : " + snapNames.toString());
        }
        String[] cleanupSnapNames = {"sgRepsnap" , "sgstununstun"};

        // Snapshots named sgRepsnap or sgstununstun left by an earlier run are deleted before any
        // new one is taken.
        for (String snapName: cleanupSnapNames){
            if (!snapNames.isEmpty() && snapNames.contains(snapName)){
                snapMgr.deleteSnapshot(snapName);
            }
        }

        // Check diskInfoDirctoty exists or not
        if (!diskInfoFolder.endsWith("_DiskInfo")) {

            // e.g. work/vm1 becomes work/vm1_DiskInfo, created when missing; a folder already
            // ending in _DiskInfo is used unchanged.
            diskInfoFolder = diskInfoFolder.concat("_DiskInfo");
            File diskinfodir = new File(diskInfoFolder);
            if (!diskinfodir.exists()) {
                diskinfodir.mkdir();
            }
        }

        // File names are appended directly to both folders from here on, so both must end with the
        // separator.
        if (!diskInfoFolder.endsWith(File.separator)) {
            diskInfoFolder = diskInfoFolder + File.separator;
        }
        if (!backUpLoc.endsWith(File.separator)) {
            backUpLoc = backUpLoc + File.separator;
        }

        // Block-info files of an earlier run are deleted before this run writes new ones.
        String[] bkpAlldisks = FileUtils.filterFilesInFolder_Extension(backUpLoc, ".blockinfo");
        if (bkpAlldisks.length>0) {
            FileUtils.deleteFile(Arrays.asList(bkpAlldisks),
                    backUpLoc);
        }

        String diskXmlBkp = null;


        try{
            // e.g. "vmx-13" parses to 13. A version below 7 stops the run, and an unparsable or
            // missing version stops it with UNABLE_TO_GET_HW_VRSN.
            int vmHardwareVersion = Integer.parseInt(vm.getConfig().getVersion().replace("vmx-","").trim());
            if(vmHardwareVersion < 7){
            	detailedErrorMsg=errorMsg="VM hardware version is " + vmHardwareVersion + ", CBT need hardware version above/equal to 7";
                vLogger.debug("CBT not enabled. VM hardware version is " + vmHardwareVersion + ", CBT need hardware version above/equal to 7");
                errorCode = ErrorCodes.HW_VRSN_LESS_THN_7;
                return false;
            }
        }
        catch(Exception e){
        	errorMsg = "Unable to retrieve VM hardware version";
        	detailedErrorMsg="Unable to retrieve VM hardware version";
        	vLogger.debug("VM hardware version : Exception - {}",e);
            vLogger.debug("Exception : Unable to retrieve VM hardware version");
            errorCode=ErrorCodes.UNABLE_TO_GET_HW_VRSN;
            return false;
        }
        String zipFileName = "";
        String diskInfoFileName = "";
        if (incNum == 0) {

            diskInfoFileName = "Disks_full.info";
            zipFileName = "config_full.zip";

            // Full run: the CBT state and the existing snapshots decide whether the run may go on;
            // a false status from CheckSnapListAndCBT stops it with the error for a VM that has a
            // snapshot while CBT is disabled.
            isCbtEnabled = isCBTEnabledForVM(vm);

            vLogger.debug("VM snapshots : " + !snapNames.isEmpty() + " (True - Snapshot Present , False - No Snapshot Available)");
            vLogger.debug("CBT Status : " + isCbtEnabled + "(True - CBT Enabled , False - CBT Disabled)");

            CheckSnapListAndDisabledCBT value = SphereUtils.CheckSnapListAndCBT( snapNames , isCbtEnabled);
            if (!value.status){
                errorCode = (ErrorCodes.MANUAL_SNAP_PRESENT_AND_CBT_DISBALED_REPLICATION);
                errorMsg ="VM Replication failed as the VM configured for VM Replication already has a snapshot, and the Changed Block Tracking(CBT) is disabled.";
                detailedErrorMsg=errorMsg;
                vLogger.debug("ERROR::"+detailedErrorMsg);
                return false;
            }

            // check CBT enabled status. if not enabled, return false.
            vLogger.debug("CBT status : " + isCbtEnabled + " CanResetCBT::" + resetcbt);
            if (isCbtEnabled) {
                // Reset the ChangeTracking to true
                if( resetcbt && snapNames.isEmpty()){

                    //set CBT value to false
                    vLogger.debug("Disabling CBT");
                    // Reset cycle: CBT off, a stun-unstun cycle, CBT on, read back, another
                    // stun-unstun cycle. Each cycle uses the non-quiesced variant when
                    // SnapshotType is SNAP_OPTION_NONE, and a failed cycle stops the run only when
                    // the snapshot manager reports an error text.
                    SphereUtils.setCBTForVM(vm, false);
                    boolean taskCompFlag = false;
                    vLogger.debug("Stun-Unstun cycle started (After disabling CBT)");
                    // set the StunUnstun Value
                    if(SnapshotType==SnapshotManager.SNAP_OPTION_NONE)
                        taskCompFlag = snapMgr.doStunUnstunCycleForVMWithNonQuiesce();
                    else
                        taskCompFlag = snapMgr.doStunUnstunCycleForVM();

                    if (!taskCompFlag) {
                        //Stun - Unstun cycle failed, may be VMWare tools
                        if(!snapMgr.getErrorMessage().isEmpty()){
                            if(snapMgr.getErrorMessage().equals("The Esxi host seems to be freely licensed")){
                                errorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Source).";
                                detailedErrorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Source).";
                                errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
                            }
                            else{
                                detailedErrorMsg = errorMsg = snapMgr.getErrorMessage();
                                errorCode = snapMgr.getErrorCode();
                            }
                            return false;
                        }
                    }

                    //enable CBT to true
                    SphereUtils.setCBTForVM(vm, true);
                    vLogger.debug("Enabling CBT");

                    //check if CBT enabled
                    isCbtEnabled = isCBTEnabledForVM(vm);
                    vLogger.debug("CBT status : " + isCbtEnabled);
                    if (isCbtEnabled) {
                        vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
                        boolean secondTaskCompFlag = false;
                        // set the StunUnstun Value
                        if(SnapshotType==SnapshotManager.SNAP_OPTION_NONE)
                            secondTaskCompFlag = snapMgr.doStunUnstunCycleForVMWithNonQuiesce();
                        else
                            secondTaskCompFlag = snapMgr.doStunUnstunCycleForVM();

                        if (!secondTaskCompFlag) {
                            //quiesced snapshot creation failed
                            if(!snapMgr.getErrorMessage().isEmpty()){
                                if(snapMgr.getErrorMessage().equals("The Esxi host seems to be freely licensed")){
                                    errorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Source).";
                                    detailedErrorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Source).";
                                    errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
                                }
                                else{
                                    detailedErrorMsg = errorMsg = snapMgr.getErrorMessage();
                                    errorCode = snapMgr.getErrorCode();
                                }
                                return false;
                            }
                        }
                    } else {
                    	errorMsg = "CBT not enabled. Backup cannot continue";
                    	detailedErrorMsg = "CBT not enabled. Backup cannot continue";
                        vLogger.debug("CBT not enabled. Backup cannot continue");
                        errorCode = ErrorCodes.CBT_NOT_ENABLED;
                        return false;
                    }
                }
            }
            else {
                //set CBT value to True
                SphereUtils.setCBTForVM(vm, true);
                vLogger.debug("Enabling CBT");

                //check if CBT enabled
                isCbtEnabled = isCBTEnabledForVM(vm);
                // CBT was off: it is switched on and read back, and one stun-unstun cycle follows;
                // if the read-back still shows it off, the run stops with CBT_NOT_ENABLED.
                vLogger.debug("CBT status : " + isCbtEnabled);
                if (isCbtEnabled) {
                    boolean taskCompFlag = false;
                    vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
                    // set the StunUnstun Value
                    if(SnapshotType==SnapshotManager.SNAP_OPTION_NONE)
                        taskCompFlag = snapMgr.doStunUnstunCycleForVMWithNonQuiesce();
                    else
                        taskCompFlag = snapMgr.doStunUnstunCycleForVM();

                    if (!taskCompFlag) {
                        //quiesced snapshot creation failed
                        if(!snapMgr.getErrorMessage().isEmpty()){
                            if(snapMgr.getErrorMessage().equals("The Esxi host seems to be freely licensed")){
                                errorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Source).";
                                detailedErrorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Source).";
                                errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
                            }
                            else{
                                detailedErrorMsg = errorMsg = snapMgr.getErrorMessage();
                                errorCode = snapMgr.getErrorCode();
                            }
                            return false;
                        }
                    }
                } else {
                	errorMsg = "CBT not enabled. Backup cannot continue";
                	detailedErrorMsg = "CBT not enabled. Backup cannot continue";
                    vLogger.debug("CBT not enabled. Backup cannot continue");
                    errorCode = ErrorCodes.CBT_NOT_ENABLED;
                    return false;
                }
            }

        } else {
            if (incNum > 0) {
                // Increment: the mapping written after the previous replication replaces dmapper,
                // and the previous disk-info name follows the increment, e.g. incNum 2 reads
                // Disks_incr1.info.
                String close1DiskConfigure = FileUtils.readFileAsString(diskInfoFolder + File.separator + "DiskConfigure.conf");

                Map<String, Class<?>> mapke = new HashMap<String, Class<?>>();
                mapke.put("Mapper", DiskMapper.class);
                dmapper.clear();
                dmapper.addAll((Collection<DiskMapper>) XmlUtils.XMLtoObj(close1DiskConfigure, mapke));
                if (incNum - 1== 0) {
                    diskXmlBkp = "Disks_full.info";
                } else {
                    diskXmlBkp = "Disks_incr" + (incNum -1) + ".info";
                }

                zipFileName = "config_incr" + incNum + ".zip";
                diskInfoFileName = "Disks_incr" + incNum + ".info";
            } else if( incNum < 0) {
            	errorMsg = "Increment number is not proper" ;
            	detailedErrorMsg="incrNum is < 0. Please check the parameters properly" ;
                vLogger.debug("incrNum is < 0. Please check the parameters properly. Returning false");
                errorCode = ErrorCodes.BKP_INCR_NUMBER_IS_NOT_PROPER;
                return false;
            }


            //check if CBT enabled
            isCbtEnabled = isCBTEnabledForVM(vm);

            vLogger.debug("CBT status : " + isCbtEnabled);
            // An increment needs CBT to query changes since the previous change ID, so a VM
            // without it stops the run.
            if (!isCbtEnabled) {
                //CBT disabled, so exiting
            	errorMsg = "CBT not enabled for incremental backup. Backup cannot continue" ;
            	detailedErrorMsg="CBT not enabled for incremental backup. Backup cannot continue" ;
                vLogger.debug("CBT not enabled for an incremental backup. Backup cannot continue");
                errorCode = ErrorCodes.CBT_NOT_ENABLED_INCR;
                return false;
            }
        }
        vLogger.debug("VMX Filename: " + vm.getConfig().getFiles().getVmPathName());

        // Stays true unless getting guest credentials fails; the guest and Oracle steps below only
        // run while it is true.
        boolean vmGuestExceptionHandled = true;

        NamePasswordAuthentication npa = new NamePasswordAuthentication();
        String winDrive = "";
        ErrorCodes tempErrorCodes = ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL;
        // Guest processing for a Windows guest: ArchType.bat is written to plugin-data, the
        // install path's drive letter is validated against the guest's drives, the guest tool is
        // installed when guestToolInstalled is 0, and the local file at lsPath is uploaded into
        // the AppAware folder as BkpStartTime.conf.
        if(GuestProcessing != 0){
            String guestOSType=vm.getGuest().guestFullName;
            String OSTypeStrig="windows";

            try {
                npa= SphereUtils.GetGuestNamePassWordAuth(vm,guestUserName,guestPassword);
            } catch (GuestManagerException e1) {
                vmGuestExceptionHandled = false;
                vLogger.debug("<Backup><performVmBackup> Vmware guest tool not running in the guest machine\n");

            }
            String fileName="ArchType.bat";
            String lsPath = System.getProperty("user.dir");
            StringBuilder sPath;
            if(vmGuestExceptionHandled == true  && guestOSType.toLowerCase().contains(OSTypeStrig)){

                sPath = new StringBuilder(lsPath);
                if (!sPath.toString().endsWith(File.separator)) {
                    sPath.append(File.separator);
                }
                sPath.append("plugin-data");
                sPath.append(File.separator);
                sPath.append(fileName);
                lsPath = sPath.toString();

                File plgnDataFile = new File(lsPath);
                // The batch file is only written when missing; write errors are ignored.
                if(!plgnDataFile.exists()){
                    BufferedWriter bw = null;
                    try {
                        String content = "wmic OS get OSArchitecture  > archtype.txt";
                        FileWriter fw = new FileWriter(plgnDataFile.getAbsoluteFile());
                        bw = new BufferedWriter(fw);
                        bw.write(content);
                        bw.close();
                    } catch (IOException e2) {
                        e2.toString();
                    } finally {
                        if (bw != null) {
                            try {
                                bw.close();
                            } catch (IOException e) {
                                bw = null;
                                e.toString();
                            }
                        }
                    }
                }
                try{
                    String vmWindowsPath = "";

                    // An empty install path falls back to the guest's OS drive path as reported by
                    // SphereUtils.
                    if(guestInstallPath.isEmpty()){
                        vLogger.debug("GuestProccessing Installation path is empty, so setting it to default path...");
                        vmWindowsPath = SphereUtils.getGuestMachineOSDrive(npa,vm);
                    }
                    else{
                        vmWindowsPath = guestInstallPath;
                    }

                    vLogger.debug("winDir :: "+ vmWindowsPath);

                    replica_xml.guestToolInsalled = guestToolInstalled;

                    String targetVmGuest_WindowsDrive = SphereUtils.GetDriveLetter(vmWindowsPath);
                    vLogger.debug("driveLetter is "+ targetVmGuest_WindowsDrive);
                    // An empty drive letter, or one not found among the guest's drives, stops the
                    // run with GUEST_PROCCESSING_INSTALLATION_PATH_IS_INVALID.
                    if(targetVmGuest_WindowsDrive.isEmpty()){
                        errorCode = ErrorCodes.GUEST_PROCCESSING_INSTALLATION_PATH_IS_INVALID;
                        replica_xml.setException("GuestProccessingInstallationPath is invalid","",errorCode);
                        vLogger.debug("GuestProccessingInstallationPath is invalid: " + vmWindowsPath);
                        return false;
                    }

                    _GuestDriveLetter guest = new _GuestDriveLetter();
                    SphereUtils.GetDrivelettersFromGuestMachine(vm,guest,vLogger);

                    boolean result = SphereUtils.ValidatingDriveLetter(targetVmGuest_WindowsDrive,guest,vLogger);
                    if(result == false){
                        errorCode = ErrorCodes.GUEST_PROCCESSING_INSTALLATION_PATH_IS_INVALID;
                        replica_xml.setException("GuestProccessingInstallationPath is invalid","",errorCode);
                        vLogger.debug("GuestProccessingInstallationPath is invalid: " + vmWindowsPath);
                        return false;
                    }

                    // guestToolInstalled 0: the installer is copied to <path>\AppAware\ and run
                    // silently with /DIR pointing there; a failed run stops the backup and success
                    // sets guestToolInsalled to 1 in the result.
                    if(guestToolInstalled == 0){
                        SphereUtils.createFolderInsideGuest(vLogger,npa,vm,vmWindowsPath+"\\AppAware\\");
                        String toolPath = System.getProperty("user.dir") + File.separator + "plugins" + File.separator + "AppawareVmwareGuestTool.exe";
                        SphereUtils.UploadFileToGuestMachine(vmWindowsPath+ "\\AppAware\\" + "AppawareVmwareGuestTool.exe",toolPath,vm,vLogger,npa,sourceconn.getServerConnection());
                        GuestProgramSpec gProgSpc = new GuestProgramSpec();

                        gProgSpc.programPath = vmWindowsPath +"\\AppAware\\AppawareVmwareGuestTool.exe";
                        gProgSpc.arguments = "/VERYSILENT";
                        gProgSpc.arguments += " /DIR="+vmWindowsPath+"\\AppAware\\";

                        vLogger.debug("GuestProgramSpecification arguments is " + gProgSpc.arguments);
                        vm.getServerConnection().getServiceInstance().getGuestOperationsManager().getProcessManager(vm);

                        if(SphereUtils.RunProgramInsideGuest(vLogger,gProgSpc,npa,vm) == false){
                            return false;
                        }
                        else{
                            replica_xml.guestToolInsalled = 1;
                        }

                    }
                    SphereUtils.UploadFileToGuestMachine(vmWindowsPath+"\\AppAware\\"+ "BkpStartTime.conf",lsPath,vm,vLogger,npa,sourceconn.getServerConnection());
                } catch (GuestManagerException e) {
                    // Guest manager errors after the credentials step are logged and the backup
                    // continues.
                    vLogger.error("<Backup><performBackupVmFiles> " + e.toString());
                }
            }
            vLogger.debug("Going to process FOR ORACLE::::::");
            // The Oracle client runs with the same commands before and after the snapshot, with
            // different numeric arguments. An error it reports is stored as an Oracle exception in
            // the result without stopping the backup.
            if(OracleCleintPath != null && !OracleCleintPath.isEmpty() && OracleclientCmds != null &&!OracleclientCmds.isEmpty() && vmGuestExceptionHandled == true){
                try {
                    SphereUtils.RunOracleClientInGuestMachine(vLogger,OracleCleintPath,OracleclientCmds,0,0,1,vm,npa,guestInstallPath);
                    String error = SphereUtils.getErrorMessage();
                    if(error != null && error.length() > 0){
                        ErrorCodes errorcode = SphereUtils.getErrorCode();

                        detailedErrorMsg = error;
                        errorMsg = detailedErrorMsg;
                        errorCode = errorcode;
                        replica_xml.setOracleException(detailedErrorMsg,detailedErrorMsg,errorCode);
                    }
                } catch (GuestManagerException e) {
                    e.printStackTrace();
                }
            }
        }

        vLogger.debug("------------------------------------------------------------------------------------\n");

        // SNAP_OPTION_NONE takes the snapshot through createSnapshotWithNonQuiesce; every other
        // type uses createSnapshot.
        VirtualMachineSnapshot srcSnapShot = null;
        // create snapshot

        if(SnapshotType == SnapshotManager.SNAP_OPTION_NONE)
            srcSnapShot = snapMgr.createSnapshotWithNonQuiesce(vmSnapName);
        else
            srcSnapShot = snapMgr.createSnapshot(vmSnapName);

        vLogger.debug("------------------------------------------------------------------------------------\n");

        // Second Oracle call, after the snapshot, under the same conditions as the first.
        if(GuestProcessing != 0 && vmGuestExceptionHandled == true && OracleCleintPath != null && !OracleCleintPath.isEmpty() && OracleclientCmds != null && !OracleclientCmds.isEmpty())
        {
            try {
                SphereUtils.RunOracleClientInGuestMachine(vLogger,OracleCleintPath,OracleclientCmds,0,1,1,vm,npa,guestInstallPath);
                String error = SphereUtils.getErrorMessage();
                if(error != null && error.length() > 0){
                    ErrorCodes errorcode = SphereUtils.getErrorCode();

                    detailedErrorMsg = error;
                    errorMsg = detailedErrorMsg;
                    errorCode = errorcode;
                    replica_xml.setOracleException(detailedErrorMsg,detailedErrorMsg,errorCode);
                }
            } catch (GuestManagerException e) {
                e.printStackTrace();
            }
        }

        DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
        Calendar cal = Calendar.getInstance();
        // The name stored as tarVMSnapName is "BDR_Replication_" followed by day, month, year,
        // hour, minute and second of the local time, joined by underscores.
        String vmSnapShotName = "BDR_Replication_" + dateFormat.format(cal.getTime());
        replica_xml.tarVMSnapName=vmSnapShotName;

        // A failed snapshot maps the free-license message to FREE_ESX_NOT_SUPPORTED and passes any
        // other manager message on with the manager's code.
        if (srcSnapShot == null) {
            if(snapMgr.getErrorMessage().isEmpty()){
                errorMsg = "Snapshot Creation failed";
                detailedErrorMsg = "Snapshot Creation failed";
                errorCode = ErrorCodes.SNAP_CREATE_FAILED;
                vLogger.debug(vmSnapName + " - Snapshot Creation failed");
            }
            else if(snapMgr.getErrorMessage().equals("The Esxi host seems to be freely licensed")){
                errorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Source).";
                detailedErrorMsg = "VMware Replication is not supported for free version of ESX(i) Server(Source).";
                errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
            }
            else{
                detailedErrorMsg = errorMsg = snapMgr.getErrorMessage();
                errorCode = snapMgr.getErrorCode();
                vLogger.debug(vmSnapName + " - Creation : " + snapMgr.getErrorMessage());
            }
            return false;
        } else {
            tarSnapMoref = srcSnapShot.getMOR().val;
            replica_xml.srcSnapMor=tarSnapMoref;
            vLogger.debug("SnapMoref: " + srcSnapShot.getMOR().val);
        }

        String tmpDatacenterName = tmpTarDC.getName();

        if(SphereUtils.isVcenter(sourceconn)){
            String tmp = SphereUtils.ConstructFolderPathForDC(sourceconn, tmpTarDC);
            if(tmp != null){
                tmpDatacenterName = tmp;
            }
        }
       
        // The source VM's config files are saved in backUpLoc, and the returned map replaces
        // savedFileList for the zip.
        _DownloadFiles result = SphereUtils.downloadBackupFiles(sourceconn, vm, tmpDatacenterName, backUpLoc, vLogger,savedFileList);
        if (result.Status == false) {
        	errorMsg = "Backing up config files failed";
        	detailedErrorMsg = "Backing up config files failed";
        	vLogger.debug("Backing up config files failed");
            errorCode = ErrorCodes.VM_BACKING_UP_CONFIG_FILES_FAILED;
            return false;
        }
        savedFileList = result.savedFileList;

        Boolean isLiveDiskList = new Boolean(false);
        // Disks are listed from the snapshot's configuration, so the list matches the captured
        // state. An empty list with the flag false is reported as a VM with only independent
        // disks.
        ArrayList<VmDiskListing> disklist = SphereUtils
                .getHarddiskListing(srcSnapShot.getConfig().getHardware()
                        .getDevice(), vm.getServerConnection(),isLiveDiskList);
        if (disklist.size() == 0) {
            if (isLiveDiskList) {
                errorMsg = "No disk found for backup";
                detailedErrorMsg = "Disklisting is empty";
                vLogger.debug("Disklisting live is empty");
                errorCode = ErrorCodes.NO_DISK_LIST_FOR_JOB;
            } else {
                errorCode = ErrorCodes.ONLY_INDEPENDENT_DISK_LIST_AVAILABLE_FOR_JOB;
                errorMsg = "Independent VM disk(s) is not supported";
                detailedErrorMsg = "Only independent disks found which not supported for the VM replication";
            }
            vLogger.debug(detailedErrorMsg);
            return false;
        }

	 	 
        // partlist is exclusion XML in which each Details element of a Disk_Exclusion_Details
        // document names a controller type, number and location. Types 1, 2 and 4 mean IDE, SCSI
        // and SATA: a matching disk is marked excluded and moved to the end of the list. Type 3
        // keeps only the system disk, at location 0 and number 0, and excludes every other disk.
        if(partlist != null && !partlist.isEmpty()) {
            for (VmDiskListing diskList : disklist) {
                vLogger.debug(" Before DIskInfo :: " + diskList.diskController + " " + diskList.controllerLoc + " : " + diskList.controllerNum);
            }
            ArrayList<VmDiskListing> tempDiskList = new ArrayList<>(disklist);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = null;
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }

            InputSource source = new InputSource();
            source.setCharacterStream(new StringReader(partlist));
            Document doc = null;
            try {
                doc = builder.parse(source);
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Without a Disk_Exclusion_Details element no disk is excluded.
            if (doc.getElementsByTagName("Disk_Exclusion_Details").getLength() != 0) {
                NodeList listOfExcludedDisk = doc.getElementsByTagName("Details");
                for (int s = 0; s < listOfExcludedDisk.getLength(); s++) {
                    Element elm = (Element) listOfExcludedDisk.item(s);
                    String tempControllerLoc = elm.getAttribute("ControllerLocation");
                    String tempControllerNum = elm.getAttribute("ControllerNumber");
                    String tempControllerType = elm.getAttribute("ControllerType");

                    String contName = "";
                    int controllerNum = Integer.parseInt(tempControllerNum);
                    int controllerLoc = Integer.parseInt(tempControllerLoc);

                    if (tempControllerType.equals("1")) {
                        contName = "ide";
                    } else if (tempControllerType.equals("2")) {
                        contName = "scsi";
                    } else if (tempControllerType.equals("4")) {
                        contName = "sata";
                    } else if (tempControllerType.equals("3")) {
                        contName = "system";
                        controllerNum = 0;
                        controllerLoc = 0;
                    }
                    // Matches use the copy made above, so moving disks to the end of disklist does
                    // not disturb the loop.
                    if (!contName.equals("system")) {
                        for (VmDiskListing dl : tempDiskList) {
                            if (dl.diskController.equals(contName) &&
                                    dl.controllerLoc == controllerLoc &&
                                    dl.controllerNum == controllerNum) {
                                disklist.remove(dl);
                                dl.isExcluded = true;
                                disklist.add(dl);
                            }
                        }
                    } else {
                        Boolean systemDisk_isIde = false;
                        Boolean systemDisk_isScsi = false;
                        Boolean systemDisk_isSata = false;
                        // The system disk's controller type is taken with IDE before SCSI before
                        // SATA, e.g. an IDE and a SCSI disk both at 0:0 leave the IDE one as the
                        // system disk.
                        for (VmDiskListing dl : tempDiskList) {
                            if (dl.controllerLoc == 0 && dl.controllerNum == 0) {
                                if (dl.diskController.equals("ide")) {
                                    systemDisk_isIde = true;
                                } else if (dl.diskController.equals("scsi")) {
                                    systemDisk_isScsi = true;
                                } else if (dl.diskController.equals("sata")) {
                                    systemDisk_isSata = true;
                                }
                            }
                        }
                        vLogger.debug("System Disk Info : isIDESystemDiskPresent : " + systemDisk_isIde + " :: isSCSISystemDiskPresent : " + systemDisk_isScsi + " :: isSATASystemDiskPresent : " + systemDisk_isSata);
                        String sysControllerType = "";
                        if (systemDisk_isIde) {
                            sysControllerType = "ide";
                        } else if (systemDisk_isScsi) {
                            sysControllerType = "scsi";
                        } else if (systemDisk_isSata) {
                            sysControllerType = "sata";
                        }
                        // Every disk other than the one at 0:0 on that controller type is
                        // excluded.
                        for (VmDiskListing dl : tempDiskList) {
                            if (!(dl.diskController.equals(sysControllerType) && dl.controllerLoc == 0 && dl.controllerNum == 0)) {
                                disklist.remove(dl);
                                dl.isExcluded = true;
                                disklist.add(dl);
                            }
                        }
                    }
                }
            }

        }

        for(VmDiskListing diskList : disklist){
            vLogger.debug("Replica After DIskInfo :: " + diskList.diskController +" "+ diskList.controllerLoc + " : " + diskList.controllerNum);
        }
        // Excluded disks stay in the list, so this only fires when the listing itself is empty.
        if (disklist.size() == 0) {
        	errorMsg = "No disk found for backup";
        	detailedErrorMsg = "Disklisting is empty";
        	vLogger.debug("Disklisting live is empty");
            errorCode = ErrorCodes.NO_DISK_LIST_FOR_JOB;
            return false;
        }

        // filteredDisks maps each disk to the listing whose changeId is used: the disk itself on a
        // full run or for a new disk, the previous listing otherwise. prevFilteredDisks becomes
        // the content of the new disk-info file.
        Map<VmDiskListing, VmDiskListing> filteredDisks = new HashMap<VmDiskListing, VmDiskListing>();
        ArrayList<VmDiskListing> prevFilteredDisks = null;
        Map<String, Class<?>> xmlParsingFormat = new HashMap<String, Class<?>>();
        xmlParsingFormat.put("VmDisk", VmDiskListing.class);
        ArrayList<VmDiskListing> previousVmDisks = new ArrayList<VmDiskListing>();
        if (diskXmlBkp != null){

        	previousVmDisks = (ArrayList<VmDiskListing>) XmlUtils
        						.XMLtoObj(
        						FileUtils.readFileAsString(diskInfoFolder + File.separator
              						+ diskXmlBkp), xmlParsingFormat);
        }
	 	 
        // Increment: the previous disk-info file must exist, possibly under the newest .info name
        // in the folder.
        if (incNum  != 0 ) {
            String lastGenereatedDiskXml = getLastDiskInfoFileName(diskInfoFolder, diskXmlBkp);
            if(lastGenereatedDiskXml == null){
            	errorMsg = "Disk Info file not found";
            	detailedErrorMsg = "Disk Info file not found";
            	vLogger.debug("Disk Info previous file not found");
                errorCode = ErrorCodes.NO_DISK_LIST_FOR_JOB;
                return false;
            }
            // An empty previous listing leaves filteredDisks empty, which stops the run below.
            if (previousVmDisks.size() > 0 ) {

                prevFilteredDisks = new ArrayList<VmDiskListing>();
                // Disks absent from the previous listing are new; removeAll relies on
                // VmDiskListing.equals.
                ArrayList<VmDiskListing> newDisks = new ArrayList<VmDiskListing>(disklist);
                newDisks.removeAll(previousVmDisks);

                if(newDisks.size() > 0){
                    for(VmDiskListing newDisk : newDisks){
                        filteredDisks.put(newDisk, newDisk);
                        prevFilteredDisks.add(newDisk);
                    }
                }

                // Known disks, matched by UUID, carry their increment count and used space forward
                // from the previous listing.
                for (VmDiskListing diskSnap : disklist) {

                    for (VmDiskListing previousVmDisk : previousVmDisks) {
                        if (previousVmDisk.getVmDiskUUID().equals( diskSnap.vmDiskUUID)) {
                            diskSnap.diskIncrNum = previousVmDisk.diskIncrNum;
                            diskSnap.diskUsedSpace = previousVmDisk.diskUsedSpace;
                            filteredDisks.put(diskSnap, previousVmDisk);
                            prevFilteredDisks.add(diskSnap);
                            break;
                        }
                    }

                }
            } 

        } else {

        	for(VmDiskListing disk : disklist){
        		filteredDisks.put(disk, disk);
            }
            prevFilteredDisks = disklist;

        }

        // No disk to work on stops the run with NO_DISK_LIST_FOR_BKP_FLTR.
        if (filteredDisks.size() == 0) {
        	errorMsg = "No Disk available for backup";
        	detailedErrorMsg = "No Disk available for backup";
        	vLogger.debug("No Disk available for backup");
            errorCode = ErrorCodes.NO_DISK_LIST_FOR_BKP_FLTR;
            return false;
        }

        String xmlDiskInfo = null;
        // Excluded disks get no query and no block-info file.
        for (Map.Entry<VmDiskListing, VmDiskListing> diskEntry : filteredDisks.entrySet()) {
            if(diskEntry.getKey().isExcluded) {
                continue;
            }

            DiskChangeInfo di = null;
            boolean isNfsStorage = false;
            String blockInfoFileName = null;

            // Change ID choice: "*" asks for all allocated areas. A full run uses "*" except on
            // NFS, which takes the disk's own changeId; an increment takes the previous listing's
            // changeId, reset to "*" for disks missing from the previous listing unless on NFS.
            String changeID = "*";
            if ((diskEntry.getKey().diskIncrNum == 0) && (incNum == 0)) {

                if ( diskEntry.getKey().dataStoreType.equals("NFS")) {
                    isNfsStorage = true;
                    changeID = diskEntry.getKey().changeId;
                }
                // Block-info files are named after the disk UUID, e.g. <uuid>_full.blockinfo or
                // <uuid>_incr3.blockinfo for increment 3.
                blockInfoFileName = diskEntry.getKey().vmDiskUUID + "_full.blockinfo";
            } else {
                changeID = diskEntry.getValue().changeId;
                blockInfoFileName = diskEntry.getKey().vmDiskUUID + "_incr" + incNum + ".blockinfo";
            }

            di = new DiskChangeInfo();
            boolean previousDiskFlagF = false;
            if(previousVmDisks.size() > 0){
            	for (VmDiskListing previousVmDisk : previousVmDisks) {
            		if (previousVmDisk.vmDiskUUID.equals(diskEntry.getKey().vmDiskUUID)) {
                        previousDiskFlagF = true;
                        break;
                    }
                }
            }
            // Only NFS disks and disks known from the previous listing keep a specific change ID.
            if(!isNfsStorage && !previousDiskFlagF){
                changeID = "*";
            }

            // Status 2 is a FileFault on an increment: the query is retried with "*", and a
            // successful retry is flagged in the result. Any status other than 1 after that stops
            // the run.
            int stat = getQueryChangedAreas(di, srcSnapShot, diskEntry, changeID, vm, incNum);
            if (stat == 2){
                vLogger.debug("getQueryChangedAreas failed with fileFault :: Doing query with ChangeID as *");
                int proceed = 0;
                stat = getQueryChangedAreas(di,srcSnapShot,diskEntry,"*",vm,incNum);
                if(stat == 1){
                    vLogger.debug("Going to set CBT Query Retry Success");
                    replica_xml.isCBTQueryRetrySuccess = 1;
                }
            }
            if (stat != 1) {
             	errorMsg ="Unable to retrieve queryChangedDiskAreas even after CBT query retry";
            	detailedErrorMsg="Unable to retrieve queryChangedDiskAreas even after CBT query retry";
                errorCode = ErrorCodes.CBT_QUERY_FAILURE;
                vLogger.debug("Again getQueryChangedAreas failed with Error :: Returning False");
                return false;
            }

            // The block-rounded size is stored for the space check in the replication phase.
            long changeLength = calculateChangeLength( di);
            diskCBTSizeArray.put(diskEntry.getKey().vmDiskUUID, changeLength);

            vLogger.debug("Vm Disk UUID :" + diskEntry.getKey().vmDiskUUID + ":: Used / Changed Size ::"  + changeLength  + ":: Incremental Number ::"+ incNum);
            // On NFS, or when CheckCBTTrackingFailedCase reports that tracking failed, the extent
            // list is replaced by one extent from startOffset covering the whole queried length.
            if (isNfsStorage || SphereUtils.CheckCBTTrackingFailedCase( changeLength, incNum , snapNames , vLogger)) {
            	vLogger.debug("isNfsDisk :" + isNfsStorage + ":: startOffset ::" + di.startOffset + ":: length ::" + di.length);

                DiskChangeExtent dce = new DiskChangeExtent();
                dce.start = di.startOffset;
                dce.length = di.length;
                di.changedArea = new DiskChangeExtent[1];
                di.changedArea[0] = dce;
            }

            // The matching disk-info entry adds this change size to its used space and increases
            // its increment count by one.
            int indexElement=prevFilteredDisks.indexOf(diskEntry.getKey());

            for (VmDiskListing prevFilteredDisk : prevFilteredDisks){
                if (prevFilteredDisk.equals(diskEntry.getKey())) {
                    prevFilteredDisks.get(indexElement).diskUsedSpace += calculateChangeLength( di);
                    prevFilteredDisks.get(indexElement).diskIncrNum++;
                    break;
                }
            }

            // Each block-info file is written to backUpLoc, registered in savedFileList for the
            // zip and added to eliminatedFilesFromZipDeletion.
            xmlDiskInfo = XmlUtils.ObjToXML(di);
            FileUtils.writeStringAsFile(xmlDiskInfo, backUpLoc + blockInfoFileName);
            savedFileList.put(backUpLoc + blockInfoFileName, blockInfoFileName);
            eliminatedFilesFromZipDeletion.add(blockInfoFileName);
        }

        // The disk-info list is written to backUpLoc for the zip and to the disk-info folder,
        // where the next increment reads it.
        xmlDiskInfo = XmlUtils.ObjToXML(prevFilteredDisks );
        FileUtils.writeStringAsFile(xmlDiskInfo, backUpLoc +
                diskInfoFileName);
        FileUtils.writeStringAsFile(xmlDiskInfo, diskInfoFolder +
                diskInfoFileName);
        savedFileList.put(backUpLoc + diskInfoFileName, diskInfoFileName);
        eliminatedFilesFromZipDeletion.add(diskInfoFileName);



        // The zip holds the downloaded config files, the block-info files and the disk-info file
        // under config_full.zip or config_incrN.zip.
        if (!FileUtils.zipFiles(savedFileList, backUpLoc, zipFileName, eliminatedFilesFromZipDeletion)) {
            errorMsg = "Ziping of backup files failed";
             detailedErrorMsg = "Ziping of backup files failed";
            vLogger.debug("Ziping of backup files failed");
            errorCode = ErrorCodes.BKP_ZIP_FAILED;
            return false;
        }

        // Other .info files in backUpLoc are deleted, leaving only this run's disk-info file
        // there.
        String[] listDiskInfoFile = FileUtils.filterFilesInFolder_Extension(backUpLoc, ".info");
        ArrayList<String> filesToBeDel = new ArrayList<String>();
        for (String fileDel : listDiskInfoFile) {

            if (!fileDel.equals(diskInfoFileName)) {
                filesToBeDel.add(backUpLoc + fileDel);
            }

        }
        if (filesToBeDel.size() > 0) {
            FileUtils.deleteFile(filesToBeDel);
        }

        return true;

    }


    /**
     * Sums the changed extents in bytes, rounded to 512 KB (524,288-byte) blocks. Each extent adds
     * its length; a gap under 524,288 bytes from the previous extent's end is added instead of
     * padding, otherwise the extent's remainder is padded to a full block. E.g. extents (0,
     * 65,536) and (131,072, 65,536): the first gives 65,536 + 458,752 = 524,288, the second adds
     * 65,536 plus the 65,536 gap, total 655,360.
     */
    private long calculateChangeLength(DiskChangeInfo di) {

        long totalAreaLength = 0;
        if (di.changedArea != null) {
            for (int j = 0; j < di.changedArea.length; j++) {
                long totalLengthOfRegions = totalAreaLength + di.changedArea[j].length;

                // remainder of the region within a 512 KB block
                long overHeadOfChangedAreas = di.changedArea[j].length % 524288L;

                long holeBetweenBlocks = 0;
                long overHeadCHangedArea = 0;
                if (j > 0) {

                    // The gap is measured from the end of the previous extent to the start of this
                    // one.
                    long endPointOfChangedAreaY = di.changedArea[j - 1].start +
                            di.changedArea[j - 1].length;
                    long startPointOfChangedAreaZ = di.changedArea[j].start - endPointOfChangedAreaY;

                    // A short gap is counted as changed data; the padding of this extent is then
                    // skipped.
                    if (startPointOfChangedAreaZ < 524288L) {
                        holeBetweenBlocks = startPointOfChangedAreaZ;
                    } else {
                        if (overHeadOfChangedAreas > 0) {
                            overHeadCHangedArea = 524288L - overHeadOfChangedAreas;

                        } else {
                            overHeadCHangedArea = 0;
                        }
                    }

                } else {

                    if (overHeadOfChangedAreas > 0) {
                        overHeadCHangedArea = 524288L - overHeadOfChangedAreas;
                    } else {
                        overHeadCHangedArea = 0;
                    }
                }
                totalAreaLength = totalLengthOfRegions + holeBetweenBlocks + overHeadCHangedArea;

            }

        }
        return totalAreaLength;
    }





    /**
     * Downloads the vmx and nvram of vm from the server's folder pages into backUpLoc. For the
     * vmx, snapshot, suspend and log folders it reads the listing HTML, takes every href and
     * downloads those matching filesToBeDownloaded. Scanning a page stops once four downloads are
     * recorded, and the result is true only if a vmx file was saved.
     */
    private boolean downloadBackupFiles(VirtualMachine vm, String dcName, String backUpLoc) {

        String server_url = vm.getServerConnection().getUrl().toString();
        server_url = server_url.replace("/sdk", "");
        // savedFileList is cleared, so afterwards it lists only the files of this download.
        savedFileList.clear();

        ArrayList<String> downloadedFiles = new ArrayList<String>();
        try {
            String[] vmFolders = getVmFolders(vm);

            for (String vmFolder : vmFolders) {
                String server_folder_url = generateServerUrl(vmFolder, server_url,dcName, vm.getServerConnection());
                String html = getHtmlContent(vm.getServerConnection(), server_folder_url);
                if(html == null){
                    vLogger.debug("Html Content is empty for URL : " + server_folder_url);
                }
                
                
                ArrayList<String> hrefList = parseHtmlForHref(html);
                if (hrefList.isEmpty()) {
                	vLogger.debug("No Hrefs found in HTML content : " + server_folder_url);
                    continue;
                }

                for (String href : hrefList) {

                    // One href can match more than one pattern, and each match downloads and
                    // records it again.
                    for (String fileType : filesToBeDownloaded) {

                        if (href.contains(fileType)) {
                            try{
                                boolean downloadFlag = getHtmlFile(vm.getServerConnection(), server_url + href,
                                        backUpLoc);
                                if (downloadFlag) {
                                    downloadedFiles.add(fileType);
                                }
                            }
                            catch(Exception e){
                                vLogger.debug("downloadBackupFiles : Exception - {}",e);
                                vLogger.debug("File backup failed : " + href);
                            }
                        }
                    }

                    // The count is cumulative across folders, so four recorded downloads end the
                    // scan of every following page as well.
                    if (downloadedFiles.size() == filesToBeDownloaded.length) {
                        break;
                    }

                }
            }
        } catch (Exception e){
            errorCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
            vLogger.debug("downloadBackupFiles : Exception2 - {}",e);
            return false;
        }

        // Only a saved vmx makes the download count as a success; nvram files are optional.
        for (String fileType : downloadedFiles) {
            if (fileType.endsWith("vmx?")) {
                return true;
            }
        }

        errorCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
        vLogger.debug("VMX file not backuped");
        return false;
    }

    /**
     * Returns the vmx path and the snapshot, suspend and log directories as datastore paths, in
     * that order.
     */
    private static String[] getVmFolders(VirtualMachine vm) {
        String[] vmFolders = new String[4];
        VirtualMachineFileInfo vmFileInfo = vm.getConfig().getFiles();

        vmFolders[0] = vmFileInfo.vmPathName;
        vmFolders[1] = vmFileInfo.snapshotDirectory;
        vmFolders[2] = vmFileInfo.suspendDirectory;
        vmFolders[3] = vmFileInfo.logDirectory;
        return vmFolders;
    }

    /**
     * Returns biginningFilePart when that file exists in requestedFilePath, else the name
     * FileUtils picks as latest among the folder's .info files. The folder and name are joined
     * directly, so requestedFilePath must end with a separator.
     */
    private static String getLastDiskInfoFileName(String requestedFilePath,
                                                  String biginningFilePart) {
        if (FileUtils.isFilePresent(requestedFilePath + biginningFilePart)) {

            return biginningFilePart;
        } else {
            String[] files = FileUtils.filterFilesInFolder_Extension(requestedFilePath,".info");
            return FileUtils.getLatestDiskInfoFile(files, requestedFilePath);
        }

    }

    /**
     * Reads changeTrackingEnabled from the VM config. An unset value or a missing config throws
     * NullPointerException, through unboxing or the call chain, and counts as disabled.
     */
    private boolean isCBTEnabledForVM(VirtualMachine vm) {
        try{
            boolean enabledFlg = vm.getConfig().getChangeTrackingEnabled();
            return enabledFlg;
        }
        catch(NullPointerException ex){
            vLogger.debug("isCBTEnabledForVM : Exception - {}",ex);
        }

        return false;
    }

    /**
     * Saves one file from a datastore link, which must contain "?". The local name is the decoded
     * text between the last "/" and "?", so ".../vm1%2evmx?dcPath=dc" gives vm1.vmx. "&amp;" is
     * unescaped because the link came from HTML. The local path is recorded in savedFileList.
     */
    private boolean getHtmlFile(ServerConnection sc, String url,
                                String backUpLoc) throws Exception {

        // The file name comes from the text between the last "/" and the first "?"; a link without
        // "?" makes substring throw.
        String fileName = url.substring(url.lastIndexOf("/") + 1,
                url.indexOf("?"));
        fileName = URLDecoder.decode(fileName, "UTF-8");
        FileOutputStream stream = null;
        String filePath = null;
        if (backUpLoc.endsWith(File.separator)) {
            filePath = backUpLoc + fileName;
        } else {
            filePath = backUpLoc + File.separator + fileName;
        }

        stream = new FileOutputStream(filePath);

        url = url.replaceAll("&amp;","&");

        HttpURLConnection entityConn = getSourceHTTPConnection(sc, url);
        InputStream in = entityConn.getInputStream();
        byte[] buffer = null;
        int bytesRead = -1;
        // The body is copied in 100 KB chunks until the stream ends.
        buffer = new byte[102400];
        while ((bytesRead = in.read(buffer)) != -1) {
            stream.write(buffer, 0, bytesRead);
        }
        stream.close();
        in.close();
        entityConn.disconnect();
        savedFileList.put(filePath, fileName);

        return true;
    }

    /**
     * Reads urlStr with the session cookie of sc and returns the body with its line breaks
     * removed; any exception is logged and null is returned.
     */
    private String getHtmlContent(ServerConnection sc, String urlStr) {
        String line, contentVal = null;
        try {
            HttpURLConnection entityConn = getSourceHTTPConnection(sc,
                    urlStr);
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    entityConn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            entityConn.disconnect();
            contentVal = sb.toString();

        } catch (Exception e) {
            vLogger.debug("getHtmlContent : Exception - {}",e);
        }

        return contentVal;
    }

    /**
     * Collects the href value of each anchor written as <a, whitespace and href="...". E.g. <a
     * href="vm1.vmx?dcPath=dc"> yields vm1.vmx?dcPath=dc; the lazy group stops at the first
     * closing quote.
     */
    private static ArrayList<String> parseHtmlForHref(String html) {
        ArrayList<String> links = new ArrayList<String>();

        String regex = "<a\\s+href=\"(.+?)\"";
        Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher m = p.matcher(html);
        while (m.find()) {
            links.add(m.group(1)); // group 1 string starts and ends after the
            // quotes
        }
        return links;
    }

    /**
     * Splits "[ds] folder" into datastore and folder, skipping the character after "]". E.g.
     * "[ds1] web/" gives ds1 and web/ passed through removeTailingSlash, and "[ds1]" gives a null
     * folder.
     */
    private static String[] parseDatastoreAndFoldername(String vmFolderDsPath){
        int dbIndex = vmFolderDsPath.indexOf(']');
        String[] dsAndFolder = new String[2];
        dsAndFolder[0] = vmFolderDsPath.substring(1, dbIndex);
        if(dbIndex == vmFolderDsPath.length() - 1){
            dsAndFolder[1] = null;
        }
        else{
            dsAndFolder[1] = vmFolderDsPath.substring(dbIndex + 2);
            dsAndFolder[1] = SphereUtils.removeTailingSlash(dsAndFolder[1]);
        }
        return dsAndFolder;
    }

    /**
     * Splits a datastore path at the first "]" and the last "/": "[ds1] web/web.vmx" gives ds1,
     * web and web.vmx, while "[ds1] web.vmx" gives ds1, null and web.vmx. The path must start with
     * "[" and have one character, normally a space, after "]".
     */
    private static String[] parseDatastoreAndFolderAndFilename(String path) {
        int dbIndex = path.indexOf(']');
        int suffixIndex = path.lastIndexOf('/');
        String[] dsFdFl = new String[3];
        dsFdFl[0] = path.substring(1, dbIndex);

        if (suffixIndex == -1) {
            dsFdFl[1] = null;
            dsFdFl[2] = path.substring(dbIndex + 2);
        } else {
            dsFdFl[1] = path.substring(dbIndex + 2, suffixIndex);
            dsFdFl[1] = SphereUtils.removeTailingSlash(dsFdFl[1]);
            dsFdFl[2] = path.substring(suffixIndex +  1);
        }
        return dsFdFl;
    }

    /**
     * Builds the folder-browse URL for a datastore path, split with the file parser when it ends
     * in .vmx and as a folder otherwise. SphereUtils.GetVMFolderURL is tried first; failing that,
     * the URL is assembled as server_url/folder/<folder>?dcPath=<dc>&dsName=<ds>, with dc and ds
     * encoded twice when DoubleEncoding flags the combined names.
     */
    private String generateServerUrl(String vmFolderPath, String server_url, String dcName,ServerConnection sc) {
        String server_dir_url = null;
        String[] dsAndFolder;
        if(vmFolderPath.endsWith(".vmx")){
            dsAndFolder = parseDatastoreAndFolderAndFilename(vmFolderPath);
        }
        else {
            dsAndFolder = parseDatastoreAndFoldername(vmFolderPath);
        }

        String dsName = dsAndFolder[0];
        String vmFolderName = dsAndFolder[1];

        try{
            String tmp = SphereUtils.GetVMFolderURL(sc,server_url, dcName, dsName, vmFolderName,vLogger);
            if(tmp != null){
                vLogger.debug("Constructed VM folder to get configurations : " + tmp);
                return tmp;
            }
            else{
                vLogger.debug("Failed to get VM replica source folder : " + tmp);
            }
        }
        catch(Exception e){
            vLogger.debug("Failed to get VM replica source folder Exception (Ignorable) : " , e);
        }
        // Folder, datacenter and datastore names are checked together for problem characters; the
        // folder itself is always encoded once.
        Boolean twoTimesEncoding = null;

        String finalurl =vmFolderName + dcName + dsName;

        twoTimesEncoding = SphereUtils.DoubleEncoding(SphereUtils.problematicChars, finalurl);
        vLogger.debug("twoTimeEncoding :" + twoTimesEncoding);

        String serverDirectoryName = urlEncodeTheString(vmFolderName,"UTF-8",false);
        String dataCenterName = urlEncodeTheString(dcName,"UTF-8",twoTimesEncoding);
        String dataStoreName = urlEncodeTheString(dsName,"UTF-8",twoTimesEncoding);
        vLogger.debug("serverDirectoryName :" +serverDirectoryName +":: dataCenterName ::" +dataCenterName+":: dataStoreName ::"+dataStoreName  );


        //folder path : http://<ipaddress>/folder/?dcPath=<datacenter name>&dsName=<datastore name>
        if(serverDirectoryName == null){
            server_dir_url = server_url + "/folder?dcPath="
                    + dataCenterName + "&dsName=" + dataStoreName;
        }
        else{
            server_dir_url = server_url + "/folder/" + serverDirectoryName + "?dcPath="
                    + dataCenterName + "&dsName=" + dataStoreName;
        }

        return server_dir_url;
    }

    /**
     * Opens and connects a connection to url with the session cookie of sc; callers read the
     * response from it.
     */
    private static HttpURLConnection getSourceHTTPConnection(ServerConnection sc, String url) throws Exception{
        String ticket = sc.getVimService().getWsc().getCookie();
        URL jurl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) jurl.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setAllowUserInteraction(true);
        conn.setRequestProperty("Cookie", ticket);
        conn.connect();
        return conn;
    }

    /**
     * Adds one mapper entry per saved disk with original and modified key, name and UUID set
     * equal. An entry that DiskMapper.equals finds already present is not added again.
     */
    private void fillMappingDetails( ArrayList<VmDiskListing> savedDiskList){
        if (dmapper == null)
            dmapper= new LinkedHashSet<DiskMapper>();
        for (VmDiskListing dl : savedDiskList){
            DiskMapper dm = new DiskMapper();
            dm.diskKey=dm.modifiedDiskKey=dl.deviceKey;
            dm.diskName=dm.modifiedDiskName=dl.vmDiskName;
            dm.vmDiskUuid=dm.modifiedvmDiskUuid=dl.vmDiskUUID;
            if (!dmapper.contains(dm))
                dmapper.add(dm);
        }

    }

    /**
     * Rebuilds the target's controller keys, per-type device counts and existingDisks from its
     * device list, and must run before disks are placed. Disks count toward the type of their
     * controller, and each CD-ROM counts as an IDE device. The SCSI flag is reset here, the SATA
     * flag only set.
     */
    private boolean GetControllorDetails(VirtualMachine vm) {
        scsiKeyArr = new ArrayList<Integer>();
        ideKeyArr = new ArrayList<Integer>();
        sataKeyArr = new ArrayList<Integer>();
        existingDisks = new ArrayList<String>();
        scsiDisk = 0;
        ideDisk = 0;
        sataDisk = 0;

        scsiCtrlrAvail = false;
        VirtualDevice[] deviceNum = vm.getConfig().getHardware().getDevice();
        for (VirtualDevice device : deviceNum) {
            if (device instanceof VirtualSCSIController) {
                if( ! scsiKeyArr.contains(device.key))
                    scsiKeyArr.add( device.key);
                scsiCtrlrAvail = true;

            } else if (device instanceof VirtualIDEController) {

                if( ! ideKeyArr.contains(device.key))
                    ideKeyArr.add( device.key);
            } else if (device instanceof VirtualSATAController) {
                if( ! sataKeyArr.contains(device.key))
                    sataKeyArr.add( device.key);
                sataCtrlrAvail = true;
            } else if (device instanceof VirtualDisk) {
                VirtualDeviceBackingInfo backing = ((VirtualDisk) device)
                        .getBacking();
                if (backing instanceof VirtualDeviceFileBackingInfo) {
                    String FileName= SphereUtils.getParentDeviceFile((VirtualDeviceFileBackingInfo) backing).getFileName();
                    // existingDisks keeps the path after the first "/", e.g. "[ds1] web/web.vmdk"
                    // gives web.vmdk; the file comes from getParentDeviceFile on the backing.
                    existingDisks.add(FileName.substring(FileName.indexOf("/")+1));
                }
                // A disk is only counted when its controller appeared earlier in the device array.
                if (scsiKeyArr.contains(device.controllerKey)) {
                    scsiDisk++;
                } else if (ideKeyArr.contains(device.controllerKey)) {
                    ideDisk++;
                } else if (sataKeyArr.contains(device.controllerKey)) {
                    sataDisk++;
                }
            }else if (device instanceof VirtualCdrom){
                // CD-ROMs count toward ideDisk, which the limit of four IDE devices and
                // GetAvailableVirtualIdeController both read.
                ideDisk++;
            }
        }
        return true;
    }

    /**
     * Queries the changed areas of one disk in the snapshot since changeID and copies them into
     * queryInfo. Returns 1 on success, 2 for a FileFault on an increment so the caller can retry
     * with "*", and 0 for any other fault or a FileFault on a full run. Queries repeat from the
     * end of the covered range until it reaches the disk capacity, e.g. a 10 GB disk whose first
     * answer covers 4 GB is queried again at offset 4 GB.
     */
    public int getQueryChangedAreas( DiskChangeInfo queryInfo, VirtualMachineSnapshot srcSnapShot, Map.Entry<VmDiskListing, VmDiskListing> diskEntry, String changeID, VirtualMachine srcVm, int incNum){
        System.out.println("<getQueryChangedAreas> Get the Changed/Used Areas of the Disk :: ");
        int stat = 1;
        DiskChangeInfo localDi = new DiskChangeInfo();
        try {
            localDi = srcVm.queryChangedDiskAreas(srcSnapShot,diskEntry.getKey().deviceKey,0,changeID);
            vLogger.debug("changeID - {} , LengthOfChangeCalculated - {}, StartOffset - {}",changeID,String.valueOf(localDi.length),"0");

            int i = 0;
            // The server can answer for only part of the disk; capacity in KB times 1024 is the
            // byte length that must be covered.
            if(localDi.length < ((long)diskEntry.getKey().CapacityInKB) * 1024){
                // keep querying from the end of the previous result until the whole disk is covered
                while(localDi.length < ((long)diskEntry.getKey().CapacityInKB) * 1024){
                    new DiskChangeInfo();
                    DiskChangeInfo queryInfoLocal = new DiskChangeInfo();
                    DiskChangeInfo nextDi = srcVm.queryChangedDiskAreas(srcSnapShot,diskEntry.getKey().deviceKey,localDi.length,changeID);
                    vLogger.debug("changeID - {} , Error Case LocalLengthOfChangeCalculated - {}, Error Case LocalStartOffset - {}",changeID,String.valueOf(nextDi.length),String.valueOf(i));
                    // Extents of the earlier answers and the new answer are concatenated in order;
                    // a null extent list counts as empty.
                    DiskChangeExtent[] prevAreas = localDi.changedArea != null ? localDi.changedArea : new DiskChangeExtent[0];
                    DiskChangeExtent[] nextAreas = nextDi.changedArea != null ? nextDi.changedArea : new DiskChangeExtent[0];
                    queryInfoLocal.changedArea = new DiskChangeExtent[prevAreas.length + nextAreas.length];
                    vLogger.debug("Error Case New ChangeArea length : ",queryInfoLocal.changedArea.length);
                    System.arraycopy( prevAreas, 0, queryInfoLocal.changedArea, 0, prevAreas.length);
                    System.arraycopy( nextAreas, 0, queryInfoLocal.changedArea, prevAreas.length, nextAreas.length);
                    // The covered length becomes the end of the new answer's range, which is where
                    // the next query starts.
                    queryInfoLocal.length = nextDi.startOffset + nextDi.length ;
                    localDi = queryInfoLocal ;
                    i++;
                }
                // After merging, the combined result is given start offset 0.
                localDi.startOffset = 0;
                vLogger.debug("changeID - {} , LocalLengthOfChangeCalculated - {}, LocalStartOffset - {}",changeID,String.valueOf(localDi.length),String.valueOf(i));
            }

        } catch (RemoteException e) {

            vLogger.debug("Device Key:" + diskEntry.getKey().deviceKey + ", changeID:" + changeID + ", DiskPath:" + diskEntry.getKey().vmDiskPath);
            vLogger.debug("performBackupVmFiles : Exception - {}",e);
            // The fault type is recognized by its class name in the exception text.
            if(e.toString().contains("com.vmware.vim25.FileFault")){
                vLogger.debug("Unable to retrieve queryChangedDiskAreas : FileFault Exception");
                stat = 2;

                // On a full run there is no earlier change ID to fall back from, so a FileFault is
                // a plain failure.
                if(incNum == 0){
                    errorMsg = "Proceed with the Error :: Unable to retrieve queryChangedDiskAreas : FileFault Exception";
                    detailedErrorMsg = e.getMessage();
                    stat = 0;
                }
            }
            else{
                errorMsg ="Unable to retrieve queryChangedDiskAreas";
                detailedErrorMsg=e.getMessage();
                vLogger.debug("Unable to retieve queryChangedDiskAreas");
                stat = 0;
            }

        }

        // queryInfo is filled only on success; otherwise it stays as the caller created it.
        if(stat == 1){
            queryInfo.startOffset = localDi.startOffset;
            queryInfo.length = localDi.length;
            if (localDi.changedArea != null) {
                System.out.println("##############Copying the diskchangedArea to the obj$$$$$$$$$$$$::" + localDi.changedArea.length);
                queryInfo.changedArea = new DiskChangeExtent[localDi.changedArea.length];
                System.arraycopy(localDi.changedArea, 0, queryInfo.changedArea, 0,localDi.changedArea.length);
            }

        }
        return stat;

    }

    /**
     * URL-encodes inputString once, or twice when twoTimesEncoding is true, e.g. "a b" gives "a+b"
     * and then "a%2Bb". On an unsupported charset the input is returned as it was at the failing
     * step.
     */
    public String urlEncodeTheString(String inputString,String encodeStandrelType,Boolean twoTimesEncoding){
        try {
            if(twoTimesEncoding)
            {
                inputString = URLEncoder.encode(inputString,encodeStandrelType);
                inputString = URLEncoder.encode(inputString,encodeStandrelType);
            }
            else
            {
                inputString = URLEncoder.encode(inputString,encodeStandrelType);
            }

        } catch (UnsupportedEncodingException ee) {
            vLogger.debug("urlEncodeTheString : Encode Fails for string - {}",inputString);
            vLogger.debug("urlEncodeTheString : Exception - {}",ee);
            ee.printStackTrace();
        }
        return inputString;
    }
}
