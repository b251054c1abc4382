/*
 * Runs snapshot and change block tracking work for one vSphere virtual machine through the vim25
 * API. Single operations funnel into snapshotTaskDetail. It looks a snapshot up by name, starts
 * the task, reads the outcome from SphereUtils.GetTaskStatus, and on failure stores an error code
 * and message that callers read later. The create methods retry around it, and the stun-unstun
 * cycles create and then delete a fixed-name snapshot. resetCBT toggles tracking with such cycles
 * in between. The permanent failover walk deletes backup snapshots recursively and keeps its depth
 * and consolidation flag in instance fields, so overlapping walks on one instance share that
 * state.
 */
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

public class SnapshotManager{
        private VirtualMachine vm;
        private Logger vLogger=null;
        private String snapDescription = null;
        /**
         * Belongs to one instance. The outermost DeleteSnapShotChainForPermanentFailover call sets
         * it back to false.
         */
        private boolean canConsolidte = false;
        /**
         * Recursion depth of DeleteSnapShotChainForPermanentFailover. It is 0 outside a walk,
         * rises on each entry and falls in finally, so a walk two levels deep reads 0, 1, 2 on
         * entry and ends back at 0 even after an early return or exception.
         */
        private int failoverWalkDepth = 0;
        /**
         * Starts empty and is written only when snapshotTaskDetail records a failure; a later
         * success does not clear it.
         */
        private String errorMessage = "";
        /**
         * Reads VM_NOT_FOUND until a failure is recorded, and keeps the last failure's value
         * across later successes.
         */
        private ErrorCodes errCode = ErrorCodes.VM_NOT_FOUND;
        private Integer statusCode = 1050015;
        /**
         * Used for GetTaskStatus, which turns a started task into a vTaskinfo outcome.
         */
        SphereUtils sphereutil = new SphereUtils();
        
        /**
         * Selects the operation in snapshotTaskDetail; NONE has no case there, so it reaches the
         * default branch, which throws, and the generic catch turns that into false.
         */
        protected enum TaskType{
                CREATE,
                DELETE,
                REVERT,
                NONE,
                CREATE_WITHOUT_QUIESCE,
                DELETE_ALL_SNAP
        }
        
        public static int SNAP_OPTION_QUIESCE = 1;
        public static int SNAP_OPTION_MEMORY = 2;
        public static int SNAP_OPTION_NONE = 0;
        
        public SnapshotManager(VirtualMachine vm,Logger logger) {
                this.vm = vm;
                this.vLogger = logger;
                this.snapDescription = null;
        }
        
        /**
         * Returns true only when the task reports status 1. Every type but the two create types
         * first needs snapName in the tree, DELETE_ALL_SNAP included. A missing name returns false
         * without touching errCode or errorMessage, while a task failure or exception records a
         * code chosen by type plus a message built from it.
         */
        @SuppressWarnings("deprecation")
        protected boolean snapshotTaskDetail( TaskType task,String snapName) {
                vLogger.debug("Snapshot : "+snapName+" "+task.toString()+" task on VM "+vm.getName()+" started");
                
                VirtualMachineSnapshot snapshot = null;
                //returns false if the snapshot to operate on is not found
                if( task != TaskType.CREATE && task != TaskType.CREATE_WITHOUT_QUIESCE) {
 
                	snapshot = getSnapshotInTree( snapName);
                   
                	if( snapshot == null) {
                        	vLogger.debug("Snapshot : "+snapName+" is not found");
                        	return false;
                	}
                }     
                try{
                    
                        Task tmpTask=null;
                        switch(task){
                                case CREATE : 
                                			// Arguments are name, description, memory and quiesce:
                                			// no memory state is saved, and only this case asks
                                			// the guest to quiesce.
                                			tmpTask = vm.createSnapshot_Task(snapName,snapDescription,false,true);
                                			break;
                                case CREATE_WITHOUT_QUIESCE :
                                			tmpTask = vm.createSnapshot_Task(snapName,snapDescription,false,false);
                                			break;
                                case DELETE : 
                                			// Passing false removes only this snapshot and leaves
                                			// its children in place.
                                			tmpTask = snapshot.removeSnapshot_Task(false);
                                			break;
                                case REVERT : 
                                			tmpTask = snapshot.revertToSnapshot_Task(null);
                                			break;
                                case DELETE_ALL_SNAP :
                            			    // This acts on the whole VM, not on the snapshot found
                            			    // above; that lookup serves only as the existence
                            			    // check.
                            			    tmpTask = vm.removeAllSnapshots_Task(true);
                            			    break;
                                default     :
                                        vLogger.debug("Snapshot TaskType is wrong");
                                        throw new Exception("Snapshot TaskType is wrong.");
                        }
                        // Status 1 in the returned vTaskinfo counts as success; any other value is
                        // a failure whose text comes from runTimeError.
                        vTaskinfo taskinfo = sphereutil.GetTaskStatus(tmpTask, "Unable to do snapshot task.");
                                                
                        if(taskinfo.status == 1){
                            vLogger.debug("Snapshot : "+snapName+" "+task.toString()+" task on VM "+vm.getName()+" Succeded");
                            return(true);
                        } else{
                            
                            vLogger.debug("Snapshot : "+snapName+" "+task.toString()+" task on VM "+vm.getName()+" failed");
                            switch(task){
                                    case CREATE : 
                                    case CREATE_WITHOUT_QUIESCE :
                                               this.errCode = ErrorCodes.SNAP_CREATE_FAILED;
                                               break;
                                    case DELETE : this.errCode = ErrorCodes.SNAP_DELETE_FAILED;
                                               break;
                                    case REVERT : this.errCode = ErrorCodes.SNAP_REVERT_FAILED;
                                               break;
                                    case DELETE_ALL_SNAP : this.errCode = ErrorCodes.SNAP_DELETE_FAILED;
                                                           break;       
                                    default     :
                                            vLogger.debug("Snapshot TaskType is wrong");
                                                    break;
                            }
                            // Example: a failed DELETE whose task error reads "file locked" leaves
                            // errorMessage as SNAP_DELETE_FAILED's text followed by " with the
                            // error file locked".
                            this.errorMessage = this.errCode.getErrorMsg();
                            this.errorMessage +=" with the error ";
                            this.errorMessage+=(taskinfo.runTimeError);
                            vLogger.debug(taskinfo.runTimeError);
                            return(false);
                        }
                        
                }
                catch(RestrictedVersion e){
                    // RestrictedVersion is caught ahead of the generic handler and maps to
                    // FREE_ESX_NOT_SUPPORTED with a fixed message instead of a per-type code.
                    vLogger.debug("Exception in snapshot operation on VM "+vm.getName()+e.getMessage());
                    vLogger.debug("snapshotTaskDetail : Restricted Version Exception",e);
                    this.errCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
                    this.errorMessage = "VMware Backup is not supported for free version of ESX(i) Server.";
                    return(false);
                 }
                 catch(Exception e){
                     vLogger.debug("snapshotTaskDetail : Exception - {}",e);
                     vLogger.debug("Snapshot : "+snapName+" "+task.toString()+" task on VM "+vm.getName()+" failed");
                     // DELETE_ALL_SNAP has no case here, unlike the status branch above, so for it
                     // errCode keeps whatever value it held before.
                     switch(task){
                             case CREATE : 
                             case CREATE_WITHOUT_QUIESCE :
                            	         this.errCode = ErrorCodes.SNAP_CREATE_FAILED;
                                         break;
                             case DELETE : this.errCode = ErrorCodes.SNAP_DELETE_FAILED;
                                           break;
                             case REVERT : this.errCode = ErrorCodes.SNAP_REVERT_FAILED;
                                           break;       
                             default     :
                                     vLogger.debug("Snapshot TaskType is wrong");
                                             break;
                     }
                     // Enum constants are shared, so the detail goes into errorMessage and the
                     // code's own text stays as it is.
                     this.errorMessage = this.errCode.getErrorMsg()+" with the error : "+e.getMessage();
                     return(false);
                     
                 }
                
        }
        
        /**
         * Tries a quiesced snapshot up to three times and returns it freshly looked up from the
         * tree, or null. Each failed attempt, the third included, is followed by a 10 second
         * pause, so three failures cost about 30 seconds, and errCode and errorMessage then
         * describe the last attempt.
         */
        public VirtualMachineSnapshot createSnapshot( String snapName) {       
                for(int i=1;i<=3;i++){
	            	try {
            			if(snapshotTaskDetail(TaskType.CREATE, snapName)){
            				vLogger.debug("Snapshot : "+snapName+"creation task success. Attempt count :: "+i);
            				return getSnapshotInTree(snapName);
            			}else{
            				vLogger.debug("Snapshot : "+snapName+"creation task failed. Attempt count :: "+i);
            				Thread.sleep(10000);
            			}
            		} catch (InterruptedException e) {
            			// An interrupt keeps the thread's interrupt status and returns null.
            			vLogger.debug("Exception while Snapshot : "+snapName+"creation task failed. Attempt count :: "+i);
            			Thread.currentThread().interrupt();
            			return null;
            		}
                }
                return null;
        }
        
        /**
         * Same retry scheme as createSnapshot but without quiescing and with 5 second pauses. Any
         * exception, including an interrupt during the pause, is logged and the loop moves on to
         * the next attempt.
         */
        public VirtualMachineSnapshot createSnapshotWithNonQuiesce( String snapName) {
        	vLogger.debug("Snapshot : "+snapName+". Going to take without Quiesce option");
        	for(int i=1;i<=3;i++){
        		try {
        			if(snapshotTaskDetail(TaskType.CREATE_WITHOUT_QUIESCE, snapName)){
        				vLogger.debug("Snapshot : "+snapName+" creation task success(without Quiesce). Attempt count :: "+i);
        				return getSnapshotInTree(snapName);
        			}else{
        				vLogger.debug("Snapshot : "+snapName+""+"creation task failed(without Quiesce). Attempt count :: "+i);
        				Thread.sleep(5000);
        			}
        		} catch (Exception e) {
        			vLogger.debug("Snap creation (without Quiesce) failed : - {} ",e);
        			vLogger.debug("Exception while Snapshot : "+snapName+" creation task failed(without Quiesce). Attempt count :: "+i);
        		}
        	}
        	return null;
        }
        
        /**
         * Makes up to six attempts in all. First come the three quiesced ones of createSnapshot
         * with 10 second pauses; only if they yield null, three non-quiesced ones follow with 5
         * second pauses. A null return means neither stage produced a snapshot that could be
         * found.
         */
        public VirtualMachineSnapshot createSnapshotWithFailoverToNonQuiesce(String snapName){
        	VirtualMachineSnapshot snap = createSnapshot(snapName);
        	if(snap == null) {
        		vLogger.debug("Snapshot : "+snapName+" creation task failed. Going to take without Quiesce option");
        		for(int i=1;i<=3;i++){
            		try {
            			if(snapshotTaskDetail(TaskType.CREATE_WITHOUT_QUIESCE, snapName)){
            				vLogger.debug("Snapshot : "+snapName+" creation task success(without Quiesce). Attempt count :: "+i);
            				return getSnapshotInTree(snapName);
            			}else{
            				vLogger.debug("Snapshot : "+snapName+""+"creation task failed(without Quiesce). Attempt count :: "+i);
            				Thread.sleep(5000);
            			}
            		} catch (Exception e) {
            			vLogger.debug("Snap creation (without Quiesce) failed : - {} ",e);
            			vLogger.debug("Exception while Snapshot : "+snapName+" creation task failed(without Quiesce). Attempt count :: "+i);
            		}
                }
            	return null;
        	} else {
        		return snap;
        	}
        }
        
        /**
         * Removes only the named snapshot and keeps its children; false also covers a name that is
         * not in the tree.
         */
        public boolean deleteSnapshot( String snapName) {
                return (snapshotTaskDetail( TaskType.DELETE, snapName));
        }
        
        public boolean revertToSnapshot( String snapName) {
                return (snapshotTaskDetail( TaskType.REVERT, snapName));
        }
        
    	/************ End of Snapshot User Operation ***********************/
        
        /**
         * Checks whether a snapshot with the given name exists
         * in the VM's snapshot tree.
         */
        public boolean checkIfSnapshotExistsInSnapTree( String snapName) {
                
                VirtualMachineSnapshot snapshot = getSnapshotInTree( snapName);
                if( snapshot == null) {
                        return false;
                }
                return true;
        }
        
    	/**
    	 * Resolves a name to a snapshot object bound to the VM's server connection. A null name, a
    	 * missing root list, a name not found and any exception all give null, so callers cannot
    	 * tell a missing snapshot from a failed lookup.
    	 */
    	VirtualMachineSnapshot getSnapshotInTree( String snapName) {
            
    		if( snapName == null) {
                    return null;
            }
    		try {
            	VirtualMachineSnapshotInfo snapInfo = vm.getSnapshot(); 
                
                ManagedObjectReference snapMor = null;
                
                VirtualMachineSnapshotTree[] snapTree = snapInfo.getRootSnapshotList();
                if( snapTree == null) {
                        return null;
                }
                
                snapMor = findSnapshotInTree( snapTree, snapName);
                if( snapMor == null) {
                        return null;
                }
                return new VirtualMachineSnapshot( vm.getServerConnection(), snapMor);
            }catch (Exception e) {
            	vLogger.debug("getSnapshotInTree : Exception - {}",e);
			}
            return null;
            
        }
        
    	/**
    	 * Creates and then removes a quiesced snapshot named sgstununstun. It returns true once
    	 * creation succeeded, whatever the deletion outcome, and false only when creation yielded
    	 * null; the deletion result shows only in the log.
    	 */
    	public Boolean doStunUnstunCycleForVM(){
			String snapshotName = "sgstununstun";
			Boolean success = true;
			if( createSnapshot( snapshotName) != null) {
            	vLogger.debug("<Stun> Snapshot created successfully");
            } else {
                	success = false;
            }
			
			if(success){
            	if( deleteSnapshot(snapshotName)){
                  	vLogger.debug("<Unstun> Snapshot deletion successful");
                }else{
                  	vLogger.debug("<Unstun> Snapshot deletion failed");
                }
            	vLogger.debug("<Stun-Unstun> cycle ended");
            	return true;
            }
			vLogger.debug("<Stun-Unstun> cycle failed");
			return false;
		}
    	
    	/**
    	 * Same cycle as doStunUnstunCycleForVM, but the snapshot is taken without quiescing;
    	 * deletion still goes through deleteSnapshot.
    	 */
    	public Boolean doStunUnstunCycleForVMWithNonQuiesce(){
			String snapshotName = "sgstununstun";
			Boolean success = true;
			if( createSnapshotWithNonQuiesce( snapshotName) != null) {
            	vLogger.debug("<Stun> Snapshot created successfully");
            } else {
                	success = false;
            }
			
			if(success){
            	if( deleteSnapshot(snapshotName)){
                  	vLogger.debug("<Unstun> Snapshot deletion successful");
                }else{
                  	vLogger.debug("<Unstun> Snapshot deletion failed");
                }
            	vLogger.debug("<Stun-Unstun> cycle ended");
            	return true;
            }
			vLogger.debug("<Stun-Unstun> cycle failed");
			return false;
		}
    	
    	/**
    	 * A VM with no snapshot info, or any exception, gives an empty list rather than null.
    	 */
    	public List<String> getAllSnapshotNameList() {
            
    		List<String> snapshotwrinklenames = new LinkedList<String>();
    		try {
            	VirtualMachineSnapshotInfo snapInfo = vm.getSnapshot();
                   
                if( snapInfo == null) {
                        return snapshotwrinklenames;
                }
                
                VirtualMachineSnapshotTree[] snapTree = snapInfo.getRootSnapshotList();
                
                return getAllSnapshotNameList(snapTree);
            } catch (Exception e) {
            	vLogger.debug("getAllSnapshotNameList : Exception - {}",e);
			}
            return snapshotwrinklenames;
            
        }

    	/**
    	 * Collects names in preorder, each node before its children, with siblings left to right.
    	 * Example: root A with children B and C, and D under B, gives [A, B, D, C]. A null array
    	 * gives an empty list, and names gathered before an exception are still returned.
    	 */
    	private List<String> getAllSnapshotNameList(VirtualMachineSnapshotTree[] snapTree) {
    	
    		List<String> snapshotNameList = new LinkedList<String>();
    		try {
            	for(int j=0; snapTree != null && j < snapTree.length; j++ ) {
					
					snapshotNameList.add(snapTree[j].getName());
                	VirtualMachineSnapshotTree[] childSnapshot = snapTree[j].getChildSnapshotList(); 
                   
                	if( childSnapshot != null) {
                		snapshotNameList.addAll( getAllSnapshotNameList(childSnapshot));
                	}
                }
            } catch (Exception e) {
            	vLogger.debug("getAllSnapshotNameList. : Exception - {}",e);
			}
            return snapshotNameList;
        }
        
        //finds the snapshot in the current snapshot tree
        private ManagedObjectReference findSnapshotInTree( VirtualMachineSnapshotTree[] snapTree, String snapName){
        	// Returns the reference of the first node, in depth-first order, whose name equals
        	// snapName exactly, or null. snapName must be non-null, which getSnapshotInTree
        	// ensures, and an exception is logged and gives null.
        	ManagedObjectReference snapMor  = null;
        	try {
	                for( int i=0; i<snapTree.length; i++) {
	                     VirtualMachineSnapshotTree node = snapTree[i];
	                     if( snapName.equals(node.getName())) {
	                             return node.getSnapshot();
	                     }
	                     else {
	                             VirtualMachineSnapshotTree[] childTree =  node.getChildSnapshotList();
	                             if( childTree != null) {
	                                     snapMor = findSnapshotInTree( childTree, snapName);
	                                     if( snapMor != null) {
	                                             return snapMor;
	                                     }
	                             }      
	                    }
	                }
        	} catch (Exception e) {
        		vLogger.debug("findSnapshotInTree : Exception - {}",e);
			}
            return null;
        }
        
        
        /**
         * Returns this so calls can be chained; the text goes to every later create task of this
         * instance, and null is allowed.
         */
        public SnapshotManager setSnapDescription(String snapDescription) {
            this.snapDescription = snapDescription;
            return this;
        }
        
        /**
         * Removes one snapshot by reference, keeping its children and consolidating as given, and
         * returns true only on task status 1. A failed task returns false after printing its
         * error. Any exception is rethrown as a plain Exception carrying only the message text,
         * and the failover walk turns it into an unexpected-error result.
         */
        private boolean deleteSnapShotusingMOR(ManagedObjectReference snapMor, boolean consolidate, String snapName) throws Exception{
        	boolean status = false;
        	try{
	       		VirtualMachineSnapshot vmSnapShot = new VirtualMachineSnapshot(vm.getServerConnection(), snapMor);
	       		Task snaptask = vmSnapShot.removeSnapshot_Task(false, consolidate);
				vTaskinfo taskinfo = sphereutil.GetTaskStatus(snaptask, "Unable to delete snapshot.");
				if(taskinfo.status == 1){
					status = true;
					vLogger.debug("<deleteSnapShotusingMOR>SnapShot "+snapName+" has been deleted and consolidation::"+consolidate);
				}else{
					System.out.println(taskinfo.runTimeError);
					vLogger.debug(taskinfo.runTimeError);
				}
        	}catch(Exception e){
        		 e.printStackTrace();
                 String error = "Unexpected error while deleting SnapShot::"+e.getMessage();
                 throw new Exception(error);
        	}
				return status;
        }
        
        /**
         * Deletes backup snapshots and returns the XML of a _Failover result. Siblings are walked
         * last to first and children are handled before their parent. Only names starting with
         * BDR_ are removed, though children of other snapshots are still visited. Example: chain
         * BDR_A, BDR_B, BDR_C with BDR_C deepest and snapName BDR_B: BDR_C goes without
         * consolidation, then BDR_B and BDR_A with it.
         */
        public String DeleteSnapShotChainForPermanentFailover(VirtualMachineSnapshotTree[] snapTree, String snapName) {
        	
			 _Failover failover = new _Failover();
        	 // The post-increment test is true only at depth 0; nested calls leave the flag alone,
        	 // so a value set deep in the tree still applies when parents and earlier siblings are
        	 // deleted.
        	 if (failoverWalkDepth++ == 0)
        		 canConsolidte = false;
        	 try {
	                       
		        /* Walk the snapshot tree from the last entry */
	             for( int i=snapTree.length-1; i>=0; i--) {
	                 VirtualMachineSnapshotTree node = snapTree[i];
	                 
	                 /* Go deeper into chain */
		                 VirtualMachineSnapshotTree[] childTree =  node.getChildSnapshotList();
		                 if( childTree != null) {
		                	   // The child walk reports through its XML string, so it is parsed
		                	   // here. A FailoverAndFailBack element whose responseStatus is
		                	   // Failed stops this level and hands the child's XML up unchanged.
		                	   String result = DeleteSnapShotChainForPermanentFailover(childTree, snapName);
		                	   DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		                	   // Parsing rejects any DOCTYPE declaration in the string.
		                	   docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		                 	   DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		                 	   InputSource is = new InputSource();
		                 	   is.setCharacterStream(new StringReader(result));
		                 	   Document doc = docBuilder.parse(is);
		                 	   NodeList nodeList = doc.getElementsByTagName("FailoverAndFailBack");
		                 	   for (int x = 0; x < nodeList.getLength(); x++) {
		                 		   Node snapstatus = nodeList.item(x);
		                 		   if (snapstatus.getNodeType() == Node.ELEMENT_NODE){
									 	Element snapshotResponse = (Element) snapstatus;
									 	if ("Failed".equals(snapshotResponse.getAttribute("responseStatus"))){
		                 				vLogger.debug("Delete snapshot Failed");	 
		                 				return result;
									 	}
		                 			}      
		                 	   }     
		                 }
		                 
		                 /* Delete snapshots created by backup */
		                 if(node.getName().equals(snapName)){
		                	 // Once snapName is reached, consolidation is on for it and for every
		                	 // deletion after it in the same walk.
		                	 canConsolidte = true; 
		                 }
		                 // The prefix test is case-sensitive. A failed deletion stops the whole
		                 // walk with SNAP_DELETE_FAILED and leaves the remaining snapshots in
		                 // place.
		                 if(node.getName().startsWith("BDR_")){
		                	 if(!deleteSnapShotusingMOR(node.getSnapshot(), canConsolidte, node.getName())){
			                	 String errmsg = "SnapShot deletion failed for snapShot:: "+node.getName();
			                	 vLogger.debug(errmsg);
			                	 failover.setException(errmsg,errmsg, ErrorCodes.SNAP_DELETE_FAILED);
			               		 return (XmlUtils.ObjToXML(failover));
			                }
		                 }else{
		                	 vLogger.debug(node.getName() + " is not created by BDR, do not delete this Snapshot");
		                 }
	             }
	         }catch(Exception e) {
	                 // Thrown failures, including those rethrown by deleteSnapShotusingMOR and XML
	                 // parse errors, are reported as VM_UNKNOWN_FAILOVER_ERROR.
	                 String errmsg = "Permanent Failover SnapShot deletion failed unexpectedly::"+e.getMessage();
	                 vLogger.debug("performPermanentFailback : Exception - {}",e);
	                 vLogger.debug(errmsg);
	                 failover.setException(errmsg, errmsg, ErrorCodes.VM_UNKNOWN_FAILOVER_ERROR);
	                 return(XmlUtils.ObjToXML(failover));
	         } finally {
	        	 failoverWalkDepth--;
	         }
	         return (XmlUtils.ObjToXML(failover));
        }
        
        /**
         * Cycles change block tracking on the vm argument, while the stun-unstun cycles run on
         * this manager's own VM. When tracking is on it is turned off, a cycle runs, it is turned
         * back on and checked, and a second cycle runs; when off, it is turned on, checked and
         * cycled once. It returns false, setting CBT_NOT_ENABLED but not errorMessage, only when
         * the check after enabling fails; cycle results are ignored.
         */
        public boolean resetCBT(VirtualMachine vm){
        	boolean cbtStatus = SphereUtils.isCBTEnabledForVM(vm);
        	vLogger.debug("CBT status : "+cbtStatus);
			if(cbtStatus){
				//========Disable CBT========/
				vLogger.debug("Disabling CBT");
				SphereUtils.setCBTForVM(vm, false);
				vLogger.debug("Stun-Unstun cycle started (After disabling CBT)");
				doStunUnstunCycleForVM();
				
				//========Enable CBT========//
				SphereUtils.setCBTForVM(vm, true);
				vLogger.debug("Enabling CBT");
				cbtStatus = SphereUtils.isCBTEnabledForVM(vm);
				vLogger.debug("CBT status : "+cbtStatus);
				if(!cbtStatus){
					vLogger.debug("CBT not enabled. Backup cannot continue");
					this.errCode = ErrorCodes.CBT_NOT_ENABLED;
					return false;
				}
				vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
				doStunUnstunCycleForVM();
				
			} else if(!cbtStatus){
				SphereUtils.setCBTForVM(vm, true);
				vLogger.debug("Enabling CBT");
				cbtStatus = SphereUtils.isCBTEnabledForVM(vm);
				vLogger.debug("CBT status : "+cbtStatus);
				if(!cbtStatus){
					vLogger.debug("CBT not enabled. Backup cannot continue");
					this.errCode = ErrorCodes.CBT_NOT_ENABLED;
					return false;
				}
				vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
				doStunUnstunCycleForVM();
			}
        	return true;
        }
        public String getErrorMessage(){
    		return this.errorMessage;
    	}
	    public ErrorCodes getErrorCode(){
	    		return this.errCode;
	    }
 }
