package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/* This class can used at client side to perform all the snapshot operations with VM.
 */
public class SnapshotManager {

    private VirtualMachine vm;
    private Logger vLogger = null;
    private String snapDescription = null;
    /**
     * This field belongs to one instance. The outermost DeleteSnapShotChainForPermanentFailover call
     * sets it back to false. Once a walk meets the named snapshot, every later deletion in that
     * walk consolidates disks.
     */
    private boolean canConsolidte = false;
    private int failoverWalkDepth = 0;
    private String errorMessage = "";
    /**
     * getErrorCode reports this default until a task records another code.
     */
    private ErrorCodes errCode = ErrorCodes.VM_NOT_FOUND;
    private Integer statusCode = 1050015;
    SphereUtils sphereutil = null;
    public static int SNAP_OPTION_QUIESCE = 1;
    public static int SNAP_OPTION_MEMORY = 2;
    public static int SNAP_OPTION_NONE = 0;
    /*These are the enumeration properties (specified constants used to represent snapshot operation )
     * and this type is used while executing the snapshot task 
     * (CREATE,DELETE,REVERT,NONE,CREATE_WITHOUT_QUIESCE,DELETE_ALL_SNAP)
     */

    protected enum TaskType {

        CREATE, DELETE, REVERT, NONE, CREATE_WITHOUT_QUIESCE, DELETE_ALL_SNAP
    }

    /** 
     * This is the constructor used to set the class 
     * properties according to the set values
     * @param vm virtual machine
     * @param vLogger logger
     */
    public SnapshotManager(VirtualMachine vm, Logger vLogger) {
        this.vm = vm;
        this.vLogger = vLogger;
        SphereUtils.setLogger(this.vLogger);
        //Set snapshot description as null on creation
        snapDescription = null;

        sphereutil = new SphereUtils(vLogger);

    }

    /**
     * This is generalized function to get the snapshot tasks information
     * @param type task type
     * @param snapName snapshot name
     * @return true if successful else false
     */
    protected boolean snapshotTaskDetail(TaskType type, String snapName) {
        vLogger.debug("Snapshot : " + snapName + " " + type.toString() + " task on VM " + vm.getName() + " started");

        VirtualMachineSnapshot vmsnap = null;
        if (type != TaskType.CREATE && type != TaskType.CREATE_WITHOUT_QUIESCE) {
            vmsnap = getSnapshotInTree(snapName);
            if (vmsnap == null) {
                vLogger.debug("Snapshot : " + snapName + " is not found");
                return false;
            }
        }
        try {
            Task[] task = new Task[1];
            task[0] = null;
            switch (type) {
            case CREATE:
                // The arguments are memory=false and quiesce=true. CREATE_WITHOUT_QUIESCE differs
                // only by quiesce=false.
                task[0] = vm.createSnapshot_Task(snapName, snapDescription, false, true);
                break;
            case DELETE:
                // removeChildren is false, so snapshots below this one are not removed with it.
                task[0] = vmsnap.removeSnapshot_Task(false);
                break;
            case REVERT:
                task[0] = vmsnap.revertToSnapshot_Task(null);
                break;
            case CREATE_WITHOUT_QUIESCE:
                task[0] = vm.createSnapshot_Task(snapName, snapDescription, false, false);
                break;
            case DELETE_ALL_SNAP:
                task[0] = vm.removeAllSnapshots_Task(true);
                break;
            default:
                vLogger.debug("Snapshot TaskType is wrong");
                throw new Exception("Snapshot TaskType is wrong.");
            }

            vTaskinfo info = sphereutil.GetTaskStatus(task[0], "Unable to do snapshot task.");
            // GetTaskStatus status 1 counts as success; any other value counts as failure.
            if (info.status == 1) {
                vLogger.debug("Snapshot : " + snapName + " " + type.toString() + " task on VM " + vm.getName()
                        + " Succeded");
                return true;
            }
            vLogger.debug("Snapshot : " + snapName + " " + type.toString() + " task on VM " + vm.getName() + " failed");
            switch (type) {
            case CREATE:
            case CREATE_WITHOUT_QUIESCE:
                errCode = ErrorCodes.SNAP_CREATE_FAILED;
                break;
            case DELETE:
                errCode = ErrorCodes.SNAP_DELETE_FAILED;
                break;
            case REVERT:
                errCode = ErrorCodes.SNAP_REVERT_FAILED;
                break;

            case DELETE_ALL_SNAP:
                errCode = ErrorCodes.SNAP_DELETE_FAILED;
                break;
            default:
                vLogger.debug("Snapshot TaskType is wrong");
                break;
            }
            errorMessage = errCode.getErrorMsg();
            errorMessage += (" with the error ");
            errorMessage += (info.runTimeError);
            vLogger.debug(info.runTimeError);
            return false;
        } catch (RestrictedVersion e) {
            vLogger.debug("Exception in snapshot operation on VM " + vm.getName() + e.getMessage());
            vLogger.debug("snapshotTaskDetail : Restricted Version Exception", e);
            errCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
            errorMessage = "VMware Backup is not supported for free version of ESX(i) Server.";
            return false;
        } catch (Exception e) {
            vLogger.debug("snapshotTaskDetail : Exception - {}", e);
            vLogger.debug("Snapshot : " + snapName + " " + type.toString() + " task on VM " + vm.getName() + " failed");
            // DELETE_ALL_SNAP falls to default here, so errCode keeps whatever value it held
            // before.
            switch (type) {
            case CREATE:
            case CREATE_WITHOUT_QUIESCE:
                errCode = ErrorCodes.SNAP_CREATE_FAILED;
                break;
            case DELETE:
                errCode = ErrorCodes.SNAP_DELETE_FAILED;
                break;
            case REVERT:
                errCode = ErrorCodes.SNAP_REVERT_FAILED;
                break;
            default:
                vLogger.debug("Snapshot TaskType is wrong");
                break;
            }
            // Enum constants are shared, so the detail goes into errorMessage and the code's own
            // text stays as it is.
            errorMessage = errCode.getErrorMsg() + " with the error : " + e.getMessage();
            return false;
        }

    }

    //Public functions are used to create snapshot, delete snapshot, revert snapshot  
    //on Virtual machine (createSnapshot, deleteSnapshot, revertToSnapshot etc). These functions
    //internally call snapshotTaskDetail and reflect the output result of corresponding tasks

    //createSnapshot(): This function take the SnapName as parameter and used to create the snapshot of the 
    //Virtual machine and return the Virtual machine snapshot object if success.
    /**
     * @param snapName snapshot name
     * @return VirtualMachineSnapshot
     */
    public VirtualMachineSnapshot createSnapshot(String snapName) {
        // There are up to three attempts, with a 10 s pause after every failure, including the
        // last. A call that fails every time therefore waits about 30 s plus task time. An
        // interrupt keeps the thread's interrupt status and returns null. A successful task can still
        // return null if the lookup afterwards fails.
        for (int i = 1; i <= 3; i++) {
            try {
                if (snapshotTaskDetail(TaskType.CREATE, snapName)) {
                    vLogger.debug("Snapshot : " + snapName + "creation task success. Attempt count :: " + i);
                    return getSnapshotInTree(snapName);
                } else {
                    vLogger.debug("Snapshot : " + snapName + "creation task failed. Attempt count :: " + i);
                    Thread.sleep(10000);
                }
            } catch (InterruptedException err) {
                vLogger.debug("Exception while Snapshot : " + snapName + "creation task failed. Attempt count :: " + i);
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * This uses the same three-attempt pattern without quiescing and pauses 5 s after each failed
     * attempt. Any exception counts as a failed attempt.
     */
    public VirtualMachineSnapshot createSnapshotWithNonQuiesce(String snapName) {
        vLogger.debug("Snapshot : " + snapName + ". Going to take without Quiesce option");
        for (int i = 1; i <= 3; i++) {
            try {
                if (snapshotTaskDetail(TaskType.CREATE_WITHOUT_QUIESCE, snapName)) {
                    vLogger.debug("Snapshot : " + snapName + " creation task success(without Quiesce). Attempt count :: "
                            + i);
                    return getSnapshotInTree(snapName);
                } else {
                    vLogger.debug("Snapshot : " + snapName + "creation task failed(without Quiesce). Attempt count :: "
                            + i);
                    Thread.sleep(5000);
                }
            } catch (Exception err) {
                vLogger.debug("Snap creation (without Quiesce) failed : - {} ", err);
                vLogger.debug("Exception while Snapshot : " + snapName
                        + " creation task failed(without Quiesce). Attempt count :: " + i);
            }
        }
        return null;
    }

    /**
     * Up to three quiesced attempts come first, then up to three non-quiesced ones, so at most six
     * create tasks run. The non-quiesced phase starts only if the quiesced phase returned null.
     */
    public VirtualMachineSnapshot createSnapshotWithFailoverToNonQuiesce(String snapName) {
        VirtualMachineSnapshot quiesceSnap = createSnapshot(snapName);
        if (quiesceSnap == null) {
            vLogger.debug("Snapshot : " + snapName + " creation task failed. Going to take without Quiesce option");
            for (int i = 1; i <= 3; i++) {
                try {
                    if (snapshotTaskDetail(TaskType.CREATE_WITHOUT_QUIESCE, snapName)) {
                        vLogger.debug("Snapshot : " + snapName
                                + " creation task success(without Quiesce). Attempt count :: " + i);
                        return getSnapshotInTree(snapName);
                    } else {
                        vLogger.debug("Snapshot : " + snapName
                                + "creation task failed(without Quiesce). Attempt count :: " + i);
                        Thread.sleep(5000);
                    }
                } catch (Exception err) {
                    vLogger.debug("Snap creation (without Quiesce) failed : - {} ", err);
                    vLogger.debug("Exception while Snapshot : " + snapName
                            + " creation task failed(without Quiesce). Attempt count :: " + i);
                }
            }
            return null;
        } else {
            return quiesceSnap;
        }
    }

    //deleteSnapshot(): This function taken the SnapName as parameter and used to delete the snapshot of the 
    //Virtual machine(snapName). It returns true if snapshot successfully removed else return false 
    /**
     * @param snapName snapshot name
     * @return true if successful else false
     */
    public boolean deleteSnapshot(String snapName) {

        return snapshotTaskDetail(TaskType.DELETE, snapName);
    }

    //revertToSnapshot(): This function taken the SnapName as parameter and used to revert the 
    //Virtual machine to that snapshot. It returns true if revert to snapshot successful else return false
    /**
     * @param snapName snapshot name
     * @return true if successful else false
     */
    public boolean revertToSnapshot(String snapName) {
        return snapshotTaskDetail(TaskType.REVERT, snapName);
    }

    //checkIfSnapshotExistsInSnapTree() : This function taken the SnapName as parameter and used to check the 
    //snapshot is exist in virtual machine snapshots tree(chain) or not. It returns true if snapshot exist
    //else return false 
    /**
     * @param snapName snapshot name
     * @return true if exists else false
     */
    public boolean checkIfSnapshotExistsInSnapTree(String snapName) {
        if (getSnapshotInTree(snapName) == null) {
            return false;
        }
        return true;
    }

    /**
     * @param snapName snapshot name
     * @return VirtualMachineSnapshot
     */
    VirtualMachineSnapshot getSnapshotInTree(String snapName) {
        // Any failure gives null, including a VM with no snapshot info, so callers cannot tell an
        // absent snapshot from an error.
        if (snapName == null) {
            return null;
        }
        try {
            VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot().getRootSnapshotList();
            if (snapTree == null) {
                return null;
            }
            ManagedObjectReference mor = findSnapshotInTree(snapTree, snapName);
            if (mor == null) {
                return null;
            }
            return new VirtualMachineSnapshot(vm.getServerConnection(), mor);
        } catch (Exception e) {
            vLogger.debug("getSnapshotInTree : Exception - {}", e);
            return null;
        }
    }

    /**
     * @return true if successful else false
     */
    public Boolean doStunUnstunCycleForVM() {
        String snapname = "sgstununstun";
        VirtualMachineSnapshot vmsnap = createSnapshot(snapname);
        if (vmsnap != null) {
            vLogger.debug("<Stun> Snapshot created successfully");
            if (deleteSnapshot(snapname)) {
                vLogger.debug("<Unstun> Snapshot deletion successful");
            } else {
                vLogger.debug("<Unstun> Snapshot deletion failed");
            }
            vLogger.debug("<Stun-Unstun> cycle ended");
            return true;
        } else {
            vLogger.debug("<Stun-Unstun> cycle failed");
        }
        return false;
    }

    /**
     * This works like doStunUnstunCycleForVM but creates the snapshot without quiescing.
     */
    public Boolean doStunUnstunCycleForVMWithNonQuiesce() {
        String snapname = "sgstununstun";
        VirtualMachineSnapshot vmsnap = createSnapshotWithNonQuiesce(snapname);
        if (vmsnap != null) {
            vLogger.debug("<Stun> Snapshot created successfully");
            if (deleteSnapshot(snapname)) {
                vLogger.debug("<Unstun> Snapshot deletion successful");
            } else {
                vLogger.debug("<Unstun> Snapshot deletion failed");
            }
            vLogger.debug("<Stun-Unstun> cycle ended");
            return true;
        } else {
            vLogger.debug("<Stun-Unstun> cycle failed");
        }
        return false;
    }

    /**
     * Names come depth-first, each parent before its children. With no snapshot info the list is
     * empty, and an error also returns an empty list.
     */
    public List<String> getAllSnapshotNameList() {
        List<String> ret = new LinkedList<String>();
        try {
            VirtualMachineSnapshotInfo snapInfo = vm.getSnapshot();
            if (snapInfo == null) {
                return ret;
            }
            VirtualMachineSnapshotTree[] snapTree = snapInfo.getRootSnapshotList();
            return getAllSnapshotNameList(snapTree);
        } catch (Exception e) {
            vLogger.debug("getAllSnapshotNameList : Exception - {}", e);
        }
        return ret;
    }

    private List<String> getAllSnapshotNameList(VirtualMachineSnapshotTree[] snapTree) {
        List<String> ret = new LinkedList<String>();
        try {
            for (int i = 0; snapTree != null && i < snapTree.length; i++) {
                ret.add(snapTree[i].getName());
                VirtualMachineSnapshotTree[] childTree = snapTree[i].getChildSnapshotList();
                if (childTree == null) {
                    continue;
                }
                ret.addAll(getAllSnapshotNameList(childTree));
            }
        } catch (Exception e) {
            // An exception returns the names gathered so far at this level, and the parent keeps
            // that partial list.
            vLogger.debug("getAllSnapshotNameList. : Exception - {}", e);
        }
        return ret;

    }

    /**
     * @param snapTree snapshot tree 
     * @param snapName snapshot name
     * @return ManagedObjectReference
     */
    private ManagedObjectReference findSnapshotInTree(VirtualMachineSnapshotTree[] snapTree, String snapName) {
        try {
            for (int i = 0; i < snapTree.length; i++) {
                VirtualMachineSnapshotTree node = snapTree[i];
                if (snapName.equals(node.getName())) {
                    return node.getSnapshot();
                } else {
                    VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                    if (childTree != null) {
                        ManagedObjectReference mor = findSnapshotInTree(childTree, snapName);
                        if (mor != null) {
                            return mor;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            vLogger.debug("findSnapshotInTree : Exception - {}", e);
            return null;
        }
    }

    /**
     * The description applies to create tasks started after this call. The method returns this so
     * calls can be chained.
     */
    public SnapshotManager setSnapDescription(String description) {
        this.snapDescription = description;
        return this;
    }

    /**
     * removeChildren is false, so only this snapshot is removed; consolidation follows the
     * argument. This returns false when the task reports failure. Any error is rethrown as a plain
     * Exception that carries only the message.
     */
    private boolean deleteSnapShotusingMOR(ManagedObjectReference mor, boolean canconsolidate,
            String permanentFailoversnapShotName) throws Exception {

        boolean deleteSnapShotStatus = false;
        try {
            VirtualMachineSnapshot vmSnap = new VirtualMachineSnapshot(vm.getServerConnection(), mor);
            Task taskSnapshotRemove = vmSnap.removeSnapshot_Task(false, canconsolidate);

            vTaskinfo info = sphereutil.GetTaskStatus(taskSnapshotRemove, "Unable to delete snapshot.");
            if (info.status == 1) {
                deleteSnapShotStatus = true;
                vLogger.debug("<deleteSnapShotusingMOR>SnapShot " + permanentFailoversnapShotName
                        + " has been deleted and consolidation::" + canconsolidate);
            } else {
                System.out.println(info.runTimeError);
                vLogger.debug(info.runTimeError);
            }

            return deleteSnapShotStatus;
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = "Unexpected error while deleting SnapShot::" + e.getMessage();

            throw new Exception(errorMessage);
        }
    }

    /**
     * Siblings are walked from last to first, and each child chain is handled before its parent,
     * so deeper snapshots are removed first. Only names starting with "BDR_" are deleted; others
     * are logged and kept. The first failed deletion stops the walk and is returned as _Failover
     * XML. A null snapTree or any exception returns VM_UNKNOWN_FAILOVER_ERROR XML instead.
     */
    public String DeleteSnapShotChainForPermanentFailover(VirtualMachineSnapshotTree[] snapTree,
            String permanentFailoverSnapName) {
        _Failover exception = new _Failover();
        if (failoverWalkDepth++ == 0)
            canConsolidte = false;
        try {
            for (int i = snapTree.length - 1; i >= 0; i--) {

                VirtualMachineSnapshotTree node = snapTree[i];
                VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                if (childTree != null) {

                    // The recursive call reports only through XML. Its result is parsed for a
                    // FailoverAndFailBack element with responseStatus "Failed", so the walk stops
                    // before this node is touched.
                    String retxml = DeleteSnapShotChainForPermanentFailover(childTree, permanentFailoverSnapName);
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // With this feature set, a DOCTYPE in the returned string makes parse throw,
                    // which lands in the catch below.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(retxml));
                    Document doc = db.parse(is);
                    NodeList nodes = doc.getElementsByTagName("FailoverAndFailBack");
                    for (int j = 0; j < nodes.getLength(); j++) {
                        Node nNode = nodes.item(j);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            String isSuccess = eElement.getAttribute("responseStatus");
                            if ("Failed".equals(isSuccess)) {
                                vLogger.debug("Delete snapshot Failed");
                                return retxml;
                            }
                        }
                    }

                }
                // Once set, this node and every node handled after it in the same walk are deleted
                // with consolidation.
                if (node.getName().equals(permanentFailoverSnapName))
                    canConsolidte = true;
                if (node.getName().startsWith("BDR_")) {
                    if (deleteSnapShotusingMOR(node.getSnapshot(), canConsolidte, node.getName()) == false) {
                        String errorMessage = "SnapShot deletion failed for snapShot:: " + node.getName();
                        vLogger.debug(errorMessage);
                        com.mimevex.vsphere.ErrorCodes errorCode = com.mimevex.vsphere.ErrorCodes.SNAP_DELETE_FAILED;

                        exception.setException(errorMessage, errorMessage, errorCode);
                        return XmlUtils.ObjToXML(exception);
                    }
                } else
                    vLogger.debug(node.getName() + " is not created by BDR, do not delete this Snapshot");
            }
        } catch (Exception e) {
            String errorMessage = "Permanent Failover SnapShot deletion failed unexpectedly::" + e.getMessage();
            vLogger.debug("performPermanentFailback : Exception - {}", e);
            vLogger.debug(errorMessage);
            com.mimevex.vsphere.ErrorCodes errorCode = com.mimevex.vsphere.ErrorCodes.VM_UNKNOWN_FAILOVER_ERROR;
            exception.setException(errorMessage, errorMessage, errorCode);
            return XmlUtils.ObjToXML(exception);
        } finally {
            failoverWalkDepth--;
        }
        return XmlUtils.ObjToXML(exception);
    }

    /**
     * CBT is read and changed on the vm argument, while the stun-unstun snapshots are taken on the
     * VM from the constructor. The results of the stun cycles are ignored. Only a failed re-enable
     * returns false, with errCode set to CBT_NOT_ENABLED.
     */
    public boolean resetCBT(VirtualMachine vm) {
        // disble cbt, perform stun-unstun, enable cbt, perform stun-unstun
        boolean isCbtEnabled = SphereUtils.isCBTEnabledForVM(vm);
        vLogger.debug("CBT status : " + isCbtEnabled);
        if (isCbtEnabled) {
            vLogger.debug("Disabling CBT");
            SphereUtils.setCBTForVM(vm, false);
            vLogger.debug("Stun-Unstun cycle started (After disabling CBT)");
            doStunUnstunCycleForVM();

            SphereUtils.setCBTForVM(vm, true);
            vLogger.debug("Enabling CBT");
            isCbtEnabled = SphereUtils.isCBTEnabledForVM(vm);
            vLogger.debug("CBT status : " + isCbtEnabled);
            if (!isCbtEnabled) {
                vLogger.debug("CBT not enabled. Backup cannot continue");
                errCode = ErrorCodes.CBT_NOT_ENABLED;
                return false;
            } else {
                vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
                doStunUnstunCycleForVM();
            }
        } else if (!isCbtEnabled) {
            SphereUtils.setCBTForVM(vm, true);
            vLogger.debug("Enabling CBT");
            isCbtEnabled = SphereUtils.isCBTEnabledForVM(vm);
            vLogger.debug("CBT status : " + isCbtEnabled);
            if (!isCbtEnabled) {
                vLogger.debug("CBT not enabled. Backup cannot continue");
                errCode = ErrorCodes.CBT_NOT_ENABLED;
                return false;
            } else {
                vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
                doStunUnstunCycleForVM();
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public ErrorCodes getErrorCode() {
        return this.errCode;
    }

}
