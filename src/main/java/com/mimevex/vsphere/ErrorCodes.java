/*
 * Defines a fixed set of error constants for VM backup, snapshot, restore, replication, guest-side
 * app-aware and Oracle failures, each pairing a numeric code with a default message. Callers pick
 * a constant and read its code and message; setCustomErrorMsg overwrites the message on that
 * shared constant, so every later reader sees the new text. Separately, getVixErrorCodeMessage
 * takes an error string, cuts out the number between its last "(" and last ",", and looks it up in
 * a static table of VIX result codes that InitializeErrorCodesAndTheirMessages rebuilds on every
 * call. The table's keys are unrelated to the constants' own codes, and anything that cannot be
 * matched gets a fixed fallback text.
 */
package com.mimevex.vsphere;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCodes {

	/**
	 * Each code is written out per constant and is not derived from ordinal(), so reordering
	 * constants changes values() order and ordinal() but never what getErrorCode() returns.
	 */
	VM_NO_ERROR(105000, "No Error"),
	VM_UNKNOWN_ERROR(105001, "Unknown Error"),
	VM_NOT_FOUND(105002, "VM not found"),

	/**
	 * Codes are only partly sequential: this group runs from 105003 to 105008, but the list later
	 * jumps from 105042 to 105050 and from 105051 to 105083, so a code cannot be worked out from a
	 * constant's position.
	 */
	HW_VRSN_LESS_THN_7(105003, "VM hardware version is less than 7, CBT need hardware version above/equal to 7"),
	FREE_ESX_NOT_SUPPORTED(105004, "VMware Backup is not supported for free version of ESX(i) Server"),
	UNABLE_TO_GET_HW_VRSN(105005, "Unable to retrieve VM hardware version"),
	UNEXPECTED_ERROR_IN_SNAP_DELETE(105006, "Unexpected error while deleting SnapShot::"),
	CBT_NOT_ENABLED(105007, "CBT not enabled.cannot continue with process"),
	CBT_NOT_ENABLED_INCR(105008, "CBT not enabled for incremental backup.cannot continue with process"),

	SNAP_OPERATION_FAILED(105009, "Snapshot Operation failed"),
	SNAP_CREATE_FAILED(105010, "Creating snapshot failed"),
	SNAP_DELETE_FAILED(105011, "Deleting snapshot failed"),
	SNAP_REVERT_FAILED(105012, "Reverting snapshot failed"),
	BKP_INCR_NUMBER_IS_NOT_PROPER(105013, "incrNum is less than 0. Please check the parameters properly"),
	NO_DISK_LIST_FOR_JOB(105014, "No disk found for process"),
	DISK_INFO_FILE_NOT_FOUND(105015, "Disk Info file not found"),
	NO_DISK_LIST_FOR_BKP_FLTR(105016, "No disk found for backup after filtering"),
	CBT_QUERY_FAILURE(105017, "Unable to retrieve queryChangedDiskAreas even after CBT query retry"),
	BKP_ZIP_FAILED(105018, "Zipping of backup files failed"),
	VMX_MISSING_IN_BKP(105019, "VMX file is missing from backup set"),
	VM_DATA_STORE_NOT_FOUND(105020, "Datastore not found"),
	VM_DATA_CENTER_NOT_FOUND(105021, "Datacenter not found"),
	VM_UNABLE_TO_CREATE_VM_FOLDER(105022, "Unable to create folder for new VM"),
	VM_NAME_ALEREDY_EXIST(105023, "VM name already exist"),

	/**
	 * From here the codes run without gaps from 105024 to 105042, one per constant in declaration
	 * order.
	 */
	VM_ERROR_WHILE_PARSING_CONFIG_CHANGES_VM(105024, "Error while processing the configuration changes in the target VM"),
	VM_TARGET_VM_NOT_FOUND(105025, "Vm not found while trying to perform incremental job."),
	VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED(105026, "Downloading vm config files getting failed"),
	VM_UNCOMPRESS_ZIP_FILE_FAILED(105027, "Uncompress zip file failed"),
	VM_TARGET_RESOURCE_POOL_NOT_FOUND(105028, "Target resource pool not found"),
	VM_NO_SPACE_AVILABLE_IN_DATASTORE(105029, "Space is not available in the target DataStore"),
	VM_UPLOADING_CONFIG_FILE_FAILED(105030, "Uploading config files to server failed"),
	VM_REGISTER_FAILED(105031, "VM register failed"),
	VM_RELOAD_FAILED(105032, "Reloading VM failed"),
	VM_REMOVE_AND_READD_VM_FAILED(105033, "VM removing and re adding VM disks failed"),
	VM_REMOVE_AND_READD_VM_FAILED2(105034, "Error in Re-configuring the disks"),
	VM_NOT_FOUND_WHILE_INCREMENTAL(105035, "Vm not found while trying to perform incremental job."),
	VM_BACKING_UP_CONFIG_FILES_FAILED(105036, "Backing up vm config files failed"),
	VM_UNABLE_TO_POWERON(105037, "Powering on VM failed"),
	VM_UNABLE_TO_POWEROFF(105038, "Powering off VM failed"),
	VM_UNABLE_TO_POWEROFF_INCR(105039, "Powering off VM failed, while reading incremental data"),
	VM_EXCEPTION_CREATING_VM_FROM_CONFIG(105040, "Exception while creating VM with given config"),
	VM_IS_IN_POWERON_UNABLE_TO_PORCEED(105041, "Vm not found while trying to perform incremental job."),
	VM_PREVIOUS_SNAP_NOT_FOUND(105042, "VM previous snapshot was not found."),
	VM_UUID_NOT_FOUND(105050,"Unable to find VM UUID"),
	VM_UNKNOWN_FAILOVER_ERROR(105051,"Unknown failover error"),

	/**
	 * Codes resume at 105083 here. Declaration order and numeric order differ, because 105063,
	 * 105081, 105105, 105116 and 105130 are declared further down, after the 122xxx block.
	 */
	NO_TYPICAL_0_0_DISK_FOR_JOB(105083,"No 0:0 Disk found for system disk backup"),
	INVALID_LOGIN_CREDENTIALS(105084,"Invalid Username/Password."),
	NETWORK_TIMED_OUT(105085,"Network connection timed out."),
	URL_MALFUNTION(105086,"URL Malfunction."),
	VMWARE_SERVER_COMMUNICATION_ERROR(105087,"Unable to communicate with the VMware server."),
	COULDNOT_RETRIEVE_VM_HOST(105088,"Unable to retrieve VM Host."),
	COULDNOT_RETRIEVE_HOST_THUMBPRINT(105089,"Unable to retrieve ThumbPrint of the host."),
	VM_HANDLE_NOT_FOUND(105090,"Restored VM handle not found"),
	UNABLE_TO_DELETE_NFS_DATASTORE(105091,"Unable to delete inaccessible NFS Datastore."),
	UNABLE_TO_CREATE_NAS_DATASTORE(105092,"Unable to Create NASDataStore."),
	UNCOMPRESS_VMX_ZIP_FILE_FAILED(105093, "VMX Uncompress zip file failed"),
	COPY_VMX_FILE_FAILED(105094, "Copy VMX File Failed"),
	UPLOAD_VMX_FILE_FAILED(105095, "Upload VMX File Failed"),
	CONF_FILES_NOT_FOUND(105096,"Configuration files not found"),
	INSUFFICIENT_SPACE_IN_DATASTORE(105097,"Insufficient disk space in the datastore"),
	HOST_NOT_FOUND_IN_DATASTORE(105098,"No matching host found for Datastore"),
	ADD_VM_DISKS_FAILED(105099, "addVmDisks Failed"),
	SNAP_REVERT_AND_DELETE_FAILED(105100, "Revert and delete Protective SnapShot Failed"),
	ERROR_ADDING_SCSI_CONTROLLER(105101, "Error while adding SCSI controller"),
	ONLY_INDEPENDENT_DISK_LIST_AVAILABLE_FOR_JOB(105102, "Independent VM disk(s) is not supported"),
	ERROR_USER_READ_ONLY_ACCESS(105103, "User have Read Only Access and does not have sufficient permissions."),
	ERROR_USER_NO_ACCESS(105104, "User does not have sufficient permissions."),
	/**
	 * Codes jump here from 105104 to 105114, then to 105133 and 105962 to 105964. Sorting values()
	 * by code therefore does not give the order written in this list.
	 */
	NO_SERVERS_AVAILABLE_TO_LIST(105114,"No VMware Server Added for backup."),
	VM_UNKNOWN_FAILBACK_ERROR(105133,"Unknown failback error"),
	VM_MODULAR_ERROR(105962,"Failed with VMware Module Exception."),
	VM_NOT_COMPATIBLE_FOR_THIS_TARGET_ESXI_SERVER(105963,"Source VM does not compatible with Target Esxi server"),
	VM_POWER_ON_MODULE_MONITORLOOP_FAILED(105964,"Module MonitorLoop power on failed."),
	
	// APP-AWARE GUEST TOOL CODES
	VM_APPAWARE_INSTALLATION_PROCESS_FAIL(121003, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	/**
	 * In this app-aware block, several constants share their message word for word; 121003, 121005
	 * and 121006 all carry the same installation-process text. Only the code or the constant tells
	 * them apart, never the message.
	 */
	UNABLE_TO_RUN_VSSREQ(121004, "Error occurs during Appaware Vmware GuestTool process in guest machine."),
	UNABLE_TO_RUN_VM_APPAWARE_INSTALLER(121005, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	APPAWARE_INSTALLER_NOT_FOUND_IN_GUEST_OS(121006, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	APPAWARE_INSTALLER_NOT_FOUND_IN_BDR(121007, "Appaware Vmware GuestTool is not found in BDR installation location."),
	UPLOADING_APPAWARE_INSTALLER_FAILED(121008, "Uploading Appaware Vmware GuestTool is failed."),
	VM_APPAWARE_FOLDER_DELETION_FAIL(121009, "Appaware folder deletion was failed inside guest machine."),
	VM_APPAWARE_FOLDER_CREATION_FAIL(121010, "Appaware Folder creation failed inside guest machine."),
	VMWARE_TOOLS_NOT_RUNNING_IN_GUEST(121011, "VMware Tools not running in Guest OS"),
	VSSREQ_NOT_FOUND(121012, "Appaware Vmware GuestTool is not found in guest machine"),
	GUEST_CREDENTIALS_VALIDATION_FAILED(121013,"VMware Guest Machine Credential Validation Failed"),
	GUEST_CREDENTIALS_INVALID(121014, "VMware Guest Machine Credential Validation Failed"),
	FAILED_TO_DOWNLOAD_WRITER_STATUS(121015, "Failed to download writer status file from guest machine"),
	GUEST_MACHINE_IS_IN_POWER_OFF_STATE(121016,"Guest machine is in power off state."),
	/**
	 * 121063 and 121070 have no IGNORE_FAILURE_ or _REPLICATION counterparts below.
	 * GUEST_MACHINE_IS_IN_POWER_OFF_STATE (121016) has a _REPLICATION counterpart (121047) but no
	 * IGNORE_FAILURE_ one.
	 */
	GUEST_PROCCESSING_INSTALLATION_PATH_IS_INVALID(121063,"GuestProccessingInstallationPath is invalid"),
	UNABLE_TO_DELETE_FOLDER(121070,"Unable to perform application-aware processing as an error occurred while deleting the previously created BDRSuite App-Aware folders on the target VM."),
	
	/**
	 * Each IGNORE_FAILURE_ constant here repeats the text of its base constant, and its code is
	 * the base code plus 16. For example, UNABLE_TO_RUN_VSSREQ is 121004 and
	 * IGNORE_FAILURE_UNABLE_TO_RUN_VSSREQ is 121020. The offset holds for every pair from 121003
	 * to 121015.
	 */
	IGNORE_FAILURE_VM_APPAWARE_INSTALLATION_PROCESS_FAIL(121019,"Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	IGNORE_FAILURE_UNABLE_TO_RUN_VSSREQ(121020, "Error occurs during Appaware Vmware GuestTool process in guest machine."),
	IGNORE_FAILURE_UNABLE_TO_RUN_VM_APPAWARE_INSTALLER(121021, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	IGNORE_FAILURE_APPAWARE_INSTALLER_NOT_FOUND_IN_GUEST_OS(121022, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	IGNORE_FAILURE_APPAWARE_INSTALLER_NOT_FOUND_IN_BDR(121023, "Appaware Vmware GuestTool is not found in BDR installation location."),
	IGNORE_FAILURE_UPLOADING_APPAWARE_INSTALLER_FAILED(121024, "Uploading Appaware Vmware GuestTool is failed."),
	IGNORE_FAILURE_VM_APPAWARE_FOLDER_DELETION_FAIL(121025, "Appaware folder deletion was failed inside guest machine."),
	IGNORE_FAILURE_VM_APPAWARE_FOLDER_CREATION_FAIL(121026, "Appaware Folder creation failed inside guest machine."),
	IGNORE_FAILURE_VMWARE_TOOLS_NOT_RUNNING_IN_GUEST(121027, "VMware Tools not running in Guest OS"),
	IGNORE_FAILURE_VSSREQ_NOT_FOUND(121028, "Appaware Vmware GuestTool is not found in guest machine"),
	IGNORE_FAILURE_GUEST_CREDENTIALS_VALIDATION_FAILED(121029,"VMware Guest Machine Credential Validation Failed"),
	IGNORE_FAILURE_GUEST_CREDENTIALS_INVALID(121030, "VMware Guest Machine Credential Validation Failed"),
	IGNORE_FAILURE_FAILED_TO_DOWNLOAD_WRITER_STATUS(121031, "Failed to download writer status file from guest machine"),
	
	/**
	 * The _REPLICATION constants mirror the base block with codes offset by 31. For example,
	 * 121004 becomes 121035, and 121016 becomes 121047.
	 */
	VM_APPAWARE_INSTALLATION_PROCESS_FAIL_REPLICATION(121034, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	UNABLE_TO_RUN_VSSREQ_REPLICATION(121035, "Error occurs during Appaware Vmware GuestTool process in guest machine."),
	UNABLE_TO_RUN_VM_APPAWARE_INSTALLER_REPLICATION(121036, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	APPAWARE_INSTALLER_NOT_FOUND_IN_GUEST_OS_REPLICATION(121037, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	APPAWARE_INSTALLER_NOT_FOUND_IN_BDR_REPLICATION(121038, "Appaware Vmware GuestTool is not found in BDR installation location."),
	UPLOADING_APPAWARE_INSTALLER_FAILED_REPLICATION(121039, "Uploading Appaware Vmware GuestTool is failed."),
	VM_APPAWARE_FOLDER_DELETION_FAIL_REPLICATION(121040, "Appaware folder deletion was failed inside guest machine."),
	VM_APPAWARE_FOLDER_CREATION_FAIL_REPLICATION(121041, "Appaware Folder creation failed inside guest machine."),
	VMWARE_TOOLS_NOT_RUNNING_IN_GUEST_REPLICATION(121042, "VMware Tools not running in Guest OS"),
	VSSREQ_NOT_FOUND_REPLICATION(121043, "Appaware Vmware GuestTool is not found in guest machine"),
	GUEST_CREDENTIALS_VALIDATION_FAILED_REPLICATION(121044,"VMware Guest Machine Credential Validation Failed"),
	GUEST_CREDENTIALS_INVALID_REPLICATION(121045, "VMware Guest Machine Credential Validation Failed"),
	FAILED_TO_DOWNLOAD_WRITER_STATUS_REPLICATION(121046, "Failed to download writer status file from guest machine"),
	GUEST_MACHINE_IS_IN_POWER_OFF_STATE_REPLICATION(121047,"Guest machine is in power off state."),

	/**
	 * IGNORE_FAILURE_..._REPLICATION codes are the base code plus 47; for example, 121015 becomes
	 * 121062. With the +16 and +31 blocks, each base failure from 121003 to 121015 has four codes
	 * that all carry the same text.
	 */
	IGNORE_FAILURE_VM_APPAWARE_INSTALLATION_PROCESS_FAIL_REPLICATION(121050,"Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	IGNORE_FAILURE_UNABLE_TO_RUN_VSSREQ_REPLICATION(121051, "Error occurs during Appaware Vmware GuestTool process in guest machine."),
	IGNORE_FAILURE_UNABLE_TO_RUN_VM_APPAWARE_INSTALLER_REPLICATION(121052, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	IGNORE_FAILURE_APPAWARE_INSTALLER_NOT_FOUND_IN_GUEST_OS_REPLICATION(121053, "Error occurs during Appaware Vmware GuestTool installation process in guest machine."),
	IGNORE_FAILURE_APPAWARE_INSTALLER_NOT_FOUND_IN_BDR_REPLICATION(121054, "Appaware Vmware GuestTool is not found in BDR installation location."),
	IGNORE_FAILURE_UPLOADING_APPAWARE_INSTALLER_FAILED_REPLICATION(121055, "Uploading Appaware Vmware GuestTool is failed."),
	IGNORE_FAILURE_VM_APPAWARE_FOLDER_DELETION_FAIL_REPLICATION(121056, "Appaware folder deletion was failed inside guest machine."),
	IGNORE_FAILURE_VM_APPAWARE_FOLDER_CREATION_FAIL_REPLICATION(121057, "Appaware Folder creation failed inside guest machine."),
	IGNORE_FAILURE_VMWARE_TOOLS_NOT_RUNNING_IN_GUEST_REPLICATION(121058, "VMware Tools not running in Guest OS"),
	IGNORE_FAILURE_VSSREQ_NOT_FOUND_REPLICATION(121059, "Appaware Vmware GuestTool is not found in guest machine"),
	IGNORE_FAILURE_GUEST_CREDENTIALS_VALIDATION_FAILED_REPLICATION(121060,"VMware Guest Machine Credential Validation Failed"),
	IGNORE_FAILURE_GUEST_CREDENTIALS_INVALID_REPLICATION(121061, "VMware Guest Machine Credential Validation Failed"),
	IGNORE_FAILURE_FAILED_TO_DOWNLOAD_WRITER_STATUS_REPLICATION(121062, "Failed to download writer status file from guest machine"),
	
	/**
	 * These four constants do not follow the offset pattern above. They take consecutive codes
	 * from 121065 to 121068, in the order base, IGNORE_FAILURE_, _REPLICATION,
	 * IGNORE_FAILURE_..._REPLICATION, again with identical text.
	 */
	FAILED_TO_DOWNLOAD_APPLICATION_DETAILS_CONF_FILE(121065, "Failed to download ApplicationDetails conf file from guest machine"),
	IGNORE_FAILURE_FAILED_TO_DOWNLOAD_APPLICATION_DETAILS_CONF_FILE(121066,"Failed to download ApplicationDetails conf file from guest machine"),
	FAILED_TO_DOWNLOAD_APPLICATION_DETAILS_CONF_FILE_REPLICATION(121067, "Failed to download ApplicationDetails conf file from guest machine"),
	IGNORE_FAILURE_FAILED_TO_DOWNLOAD_APPLICATION_DETAILS_CONF_FILE_REPLICATION(121068,"Failed to download ApplicationDetails conf file from guest machine"),
	
	// ORACLE APP-AWARE CODES
	ORACLE_GUEST_CREDENTIALS_INVALID(122001, "Oracle AppAware Credentials Validation Failed"),
	/**
	 * The 122xxx codes run consecutively from 122001 to 122009 and have no IGNORE_FAILURE_ or
	 * _REPLICATION variants in this enum.
	 */
	DATABASE_NOT_IN_ACTIVE_STATE(122002, "Database is not in active state"),
	DATABASE_NOT_OPEN(122003, "Database is not open"),
	ORACLE_ADAPTOR_ERROR(122004,"Oracle services stopped"),
	SHARED_REALM_DOES_NOT_EXIST(122005,"Shared realm does not exist"),
	ORACLE_SHUTDOWN_IN_PROGRESS(122006, "Shutdown in progress"),
	IMMEDIATE_SHUTDOWN_OR_CLOSE_IN_PROGRESS(122007, "Immediate shutdown or close in progress"),
	DATABASE_IN_NOARCHIVELOG_MODE(122008, "Database in noarchivelog mode"),
	UNABLE_TO_CREATE_OCI_ENVIRONMENT(122009, "Unable to create OCI environment"),
	
	/**
	 * 105964 is also the code of VM_POWER_ON_MODULE_MONITORLOOP_FAILED. A search of values() for
	 * that number returns whichever of the two is declared first, which is
	 * VM_POWER_ON_MODULE_MONITORLOOP_FAILED, and that constant's message.
	 */
	VM_UNABLE_TO_SUSPEND(105964, "Suspending VM failed"),
	VM_DRIVE_DETAILS_EXE_INSTALLATION_PROCESS_FAIL(105063, "Error occurs while installing drive details exe in guest machine."),
	VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL(105105, "Error occurs during oracle client installation process in guest machine."),
	/**
	 * 106115 and 106116 are the only 106xxx codes. The pair follows the base and IGNORE_FAILURE_
	 * split with identical text, but the two codes differ by 1 rather than 16.
	 */
	VM_PRE_POST_SCRIPT_RUN_PROCESS_FAIL(106115, "Error occurs while running Pre_Post scripts in guest machine."),
	IGNORE_FAILURE_VM_PRE_POST_SCRIPT_RUN_PROCESS_FAIL(106116, "Error occurs while running Pre_Post scripts in guest machine."),
	MANUAL_SNAP_PRESENT_AND_CBT_DISBALED_BACKUP(105116, "Backup failed as the VM configured for the backup already has a snapshot, and the Changed Block Tracking(CBT) is disabled."),
	MANUAL_SNAP_PRESENT_AND_CBT_DISBALED_REPLICATION(105130, "VM Replication failed as the VM configured for VM Replication already has a snapshot, and the Changed Block Tracking(CBT) is disabled."),
	/**
	 * The default text is only the prefix "ERROR::". getErrorMsg returns exactly that until
	 * setCustomErrorMsg replaces it on this constant.
	 */
	RUN_TIME_ERROR(105081, "ERROR::"),
	/**
	 * The INSTANTBOOT_ constants take consecutive codes from 105969 to 105972. The semicolon after
	 * the last one ends the constant list, so a new constant must be added before it, with the
	 * comma moved.
	 */
	INSTANTBOOT_VM_NOT_FOUND(105969, "VM migration cannot be initiated as the selected VM is not found on the ESXi/vCenter server to which it was instantly booted."),
	INSTANTBOOT_VM_IN_SUSPENDED_STATE(105970, "VM migration cannot be initiated as the selected VM is in suspended state. Please resume the VM and try again."),
	INSTANTBOOT_LIVE_MIGRATION_VMNAME_ALREADY_PRESENT(105971, "The specified target VM Name already exists in the target ESXi/vCenter server. Please enter a different name."),
	INSTANTBOOT_VM_NOT_COMPATIBLE_WITH_TARGET_ESXI_SERVER(105972, "VM migration cannot be initiated as the hardware version of the selected VM is not supported by the target ESXi/vCenter server.");
	
	/**
	 * This is a boxed Integer, and values this large fall outside the range that Integer.valueOf
	 * is required to cache. Two equal codes, such as the two 105964 constants or a caller's own
	 * Integer, may be distinct objects, so compare codes with equals or intValue rather than ==.
	 */
	private final Integer ErrorCode;
	/**
	 * Unlike ErrorCode, this field is not final. Each enum constant is a single instance for the
	 * whole JVM, so a message set through setCustomErrorMsg is what every later getErrorMsg call
	 * on that constant returns. The declared text is not stored anywhere else, so this enum cannot
	 * restore it.
	 */
	private String ErrorMsg;
	
	/**
	 * Enum constructors are implicitly private and run once per constant when the enum class is
	 * initialised. Both arguments are stored as given.
	 */
	private ErrorCodes(Integer errCode, String errMsg){
		ErrorCode = errCode;
		ErrorMsg = errMsg;
	}
	
	/**
	 * Replaces the message in place. Passing null makes later getErrorMsg calls on this constant
	 * return null. Nothing in this enum resets the message, so a text set for one job stays on the
	 * constant for every later use in the same JVM.
	 */
	public void setCustomErrorMsg(String customErrMsg){
		ErrorMsg = customErrMsg;
	}
	
	/**
	 * Returns the number given at declaration; it cannot change afterwards because the field is
	 * final.
	 */
	public Integer getErrorCode(){
		return ErrorCode;
	}
	
	/**
	 * Returns the current text: the declared default until setCustomErrorMsg is called on this
	 * constant, and the last text passed to it after that.
	 */
	public String getErrorMsg(){
		return ErrorMsg;
	}
	
	
	/**
	 * This table is static, so all constants share one. It is null until the first
	 * getVixErrorCodeMessage call and then gets a new HashMap on every call. Keys are decimal
	 * numbers written as strings, with no sign, padding or spaces.
	 */
	private static Map<String, String> vixErrorCodesMap;	
	
	/**
	 * Return Error Message based on user specified VixError code
	 * @param errorCode - VixError text holding the code between its last "(" and last ","
	 * @return - Error Message based on user specified VixError code 
	 */						
    public String getVixErrorCodeMessage(String errorCode){
		
    	// This fallback is returned whenever no number can be cut out or the number is not a key.
    	// It differs from the table's entry for "1" ("Unknown error."), so a failed lookup can be
    	// told apart from a reply carrying code 1.
    	String errMsg = "Unknown error occurred";
		// Runs before the string is examined and on every call, so the whole table is rebuilt even
		// when the lookup is then skipped. The method reads no instance field, so the result is
		// the same whichever constant it is called on.
		InitializeErrorCodesAndTheirMessages();
		
		// Both positions must be above 0. A string with no "(" or no ",", or one whose last "(" is
		// at index 0, skips the lookup and returns the default. A last "," that comes before the
		// last "(" also skips the lookup and returns the default. A null argument throws
		// NullPointerException here.
		if(errorCode.lastIndexOf("(")>0 && errorCode.lastIndexOf(",")>errorCode.lastIndexOf("(")){
			// Keeps the text strictly between the last "(" and the last ","; for "Guest operation
			// failed (3016, 0)" that is "3016". If a comma follows the closing bracket, as in
			// "Failed (3016, 0), retry", the slice becomes "3016, 0)", which is not a key, so the
			// fallback is returned.
			errorCode = errorCode.substring(errorCode.lastIndexOf("(") + 1, errorCode.lastIndexOf(","));

			// trim strips only surrounding whitespace, so "( 3016 , 0)" still matches key "3016".
			// A leading zero or sign, as in "(03016, 0)" or "(+3016, 0)", does not match and gives
			// the fallback.
			if(vixErrorCodesMap.containsKey(errorCode.trim())){
				errMsg = vixErrorCodesMap.get(errorCode.trim());
			}
		}

		// The result is never null: it is either the fallback literal or a table value, and every
		// value put into the table is a non-null literal.
		return errMsg;
	}
    
    /**
	 * Initialise VixResults Error Codes and their Message 
	 */
	private static void InitializeErrorCodesAndTheirMessages(){
	
		// Builds a new map and assigns it before filling it, so entries from an earlier call never
		// carry over. The method returns nothing; the caller reads the result through
		// vixErrorCodesMap.
		vixErrorCodesMap = new HashMap<String, String>();
		vixErrorCodesMap.put("0","The operation was successful.");
		vixErrorCodesMap.put("0","The operation was successful.");
		vixErrorCodesMap.put("1","Unknown error.");
		vixErrorCodesMap.put("2","Memory allocation failed: out of memory.");
		vixErrorCodesMap.put("3","One of the parameters was invalid.");
		vixErrorCodesMap.put("4","A file was not found.");
		vixErrorCodesMap.put("5","This function cannot be performed because the handle is executing another function.");
		vixErrorCodesMap.put("6","The operation is not supported.");
		vixErrorCodesMap.put("7","A file access error occurred on the host or guest operating system.");
		vixErrorCodesMap.put("8","An error occurred while writing a file; the disk is full. Data has not been saved. Free some space and try again.");
		vixErrorCodesMap.put("9","An error occurred ` accessing a file: wrong file type.");
		vixErrorCodesMap.put("10","The operation was cancelled.");
		vixErrorCodesMap.put("11","The file is write-protected.");
		vixErrorCodesMap.put("12","The file already exists.");
		vixErrorCodesMap.put("13","You do not have access rights to this file.");
		vixErrorCodesMap.put("14","The file system does not support sufficiently large files.");
		vixErrorCodesMap.put("15","The file is already in use.");
		vixErrorCodesMap.put("16","The system returned an error. Communication with the virtual machine may have been interrupted.");
		// The table has gaps. "17", "18" and "19" are absent between "16" and "20", so those
		// numbers, like any other missing key, give "Unknown error occurred".
		vixErrorCodesMap.put("20","The command is not supported on remote objects.");
		vixErrorCodesMap.put("21","The file is too big for the filesystem.");
		vixErrorCodesMap.put("22","The file name is not valid.");
		vixErrorCodesMap.put("23","Already exists.");
		vixErrorCodesMap.put("24","Buffer is too small.");
		vixErrorCodesMap.put("25","The request refers to an object that no longer exists or has never existed.");
		vixErrorCodesMap.put("26","Unable to connect to the host.");
		// Insertion order does not matter: "31" is added before "29" and "30", and a lookup goes
		// by key alone.
		vixErrorCodesMap.put("31","Operation is already in progress.");
		vixErrorCodesMap.put("29","Job has not finished yet.");
		vixErrorCodesMap.put("30","A decryption key is needed to perform the operation.");
		vixErrorCodesMap.put("32","This operation is not supported with the current license.");
		vixErrorCodesMap.put("34","Unable to communicate with the virtual machine's host, since it is disconnected.");
		// From here the keys come in ranges (1000s, 2000s, 3000s and so on up to the 22000s), and
		// each range is only partly filled. For example, "4005" is absent between "4004" and
		// "4006".
		vixErrorCodesMap.put("1000","The handle is not a valid VIX object.");
		vixErrorCodesMap.put("1001","The operation is not supported on this type of handle.");
		vixErrorCodesMap.put("1002","Too many handles are open.");
		vixErrorCodesMap.put("2000","Invalid file - a required section of the file is missing.");
		vixErrorCodesMap.put("2001","Invalid file - an object has the wrong type.");
		vixErrorCodesMap.put("2002","Invalid file - contents may be corrupt.");
		vixErrorCodesMap.put("3000","Timeout error while waiting for the guest tools to start.");
		vixErrorCodesMap.put("3001","The command is not recognized by the virtual machine.");
		vixErrorCodesMap.put("3003","The requested operation is not supported on this guest operating system.");
		vixErrorCodesMap.put("3004","A program could not run on the guest operating system.");
		vixErrorCodesMap.put("3005","Cannot power on a read-only virtual machine.");
		vixErrorCodesMap.put("3006","The virtual machine needs to be powered on.");
		vixErrorCodesMap.put("3007","The virtual machine should not be powered on. It appears to be running already.");
		vixErrorCodesMap.put("3008","Cannot connect to the virtual machine.");
		vixErrorCodesMap.put("3009","Cannot execute scripts.");
		vixErrorCodesMap.put("3010","No operating system installed in the virtual machine.");
		vixErrorCodesMap.put("3011","Not enough physical memory is available to power on this virtual machine.");
		vixErrorCodesMap.put("3012","An error occurred while suspending the virtual machine.");
		vixErrorCodesMap.put("3013","This virtual machine is configured to run with 2 CPUs, but the host only has 1 CPU. The virtual machine cannot be powered on.");
		vixErrorCodesMap.put("3014","Insufficient permissions in host operating system.");
		vixErrorCodesMap.put("3015","Authentication failure or insufficient permissions in guest operating system.");
		vixErrorCodesMap.put("3016","Guest tools is not running.");
		vixErrorCodesMap.put("3017","Guest operations are not allowed on this virtual machine.");
		vixErrorCodesMap.put("3018","Guest operations are not allowed for the anonymous user on this virtual machine.");
		vixErrorCodesMap.put("3019","Guest operations are not allowed for administrative user on this virtual machine.");
		vixErrorCodesMap.put("3023","The virtual machine configuration must specify guest account name to be used for anonymous guest operations.");
		vixErrorCodesMap.put("3024","The virtual machine cannot authenticate users with guest.");
		vixErrorCodesMap.put("3025","The command is not recognized by the Guest OS tools.");
		vixErrorCodesMap.put("3026","Guest operations are not allowed for console user on this virtual machine.");
		vixErrorCodesMap.put("3027","The command can only be run by console user.");
		vixErrorCodesMap.put("3028","The virtual machine is blocked waiting for a user operation.");
		vixErrorCodesMap.put("3029","Not allowed while the virtual machine is recording.");
		vixErrorCodesMap.put("3030","Not allowed while the virtual machine is replaying.");
		vixErrorCodesMap.put("3031","The command is not allowed by this login type.");
		vixErrorCodesMap.put("3032","This login type is not supported.");
		vixErrorCodesMap.put("3033","The guest does not support empty passwords.");
		vixErrorCodesMap.put("3034","The specified guest user must be logged in interactively to perform this operation.");
		vixErrorCodesMap.put("3035","The specified guest user does not match the user currently logged in interactively.");
		vixErrorCodesMap.put("3039","Unable to replay the virtual machine.");
		vixErrorCodesMap.put("3041","The virtual machine could not start.");
		vixErrorCodesMap.put("3043","Cannot launch the UI because no display server is present in the current environment.");
		vixErrorCodesMap.put("4000","The virtual machine cannot be found.");
		vixErrorCodesMap.put("4001","The operation is not supported for this virtual machine version.");
		vixErrorCodesMap.put("4002","Cannot read the virtual machine configuration file.");
		vixErrorCodesMap.put("4003","Cannot perform this operation on a template virtual machine.");
		vixErrorCodesMap.put("4004","The virtual machine has already been loaded.");
		vixErrorCodesMap.put("4006","The virtual machine is already up-to-date.");
		vixErrorCodesMap.put("6000","Unrecognized handle property identifier.");
		vixErrorCodesMap.put("6001","Invalid property value.");
		vixErrorCodesMap.put("6002","Cannot change a read-only property.");
		vixErrorCodesMap.put("6003","This handle is missing a required property.");
		vixErrorCodesMap.put("6004","A serialized object is invalid and cannot be deserialized.");
		vixErrorCodesMap.put("8000","The index parameter does not correspond to a result set.");
		vixErrorCodesMap.put("10000","A message header was corrupted or has the incorrect version.");
		vixErrorCodesMap.put("10001","A message body was corrupted or is missing.");
		vixErrorCodesMap.put("13000","The snapshot is incompatable with the current host.");
		vixErrorCodesMap.put("13001","Unable to open snapshot file.");
		vixErrorCodesMap.put("13002","Disk problem.");
		vixErrorCodesMap.put("13003","The snapshot does not exist.");
		vixErrorCodesMap.put("13004","The snapshot already exists.");
		vixErrorCodesMap.put("13005","Snapshots are not allowed on this virtual machine.");
		vixErrorCodesMap.put("13006","Insufficient permissions.");
		vixErrorCodesMap.put("13007","Something is wrong with the configuration file.");
		vixErrorCodesMap.put("13008","The state of the virtual machine has not changed since the last snapshot operation.");
		vixErrorCodesMap.put("13009","Unable to save snapshot file.");
		vixErrorCodesMap.put("13010","A snapshot operation is already in progress.");
		vixErrorCodesMap.put("13011","The snapshot files are in an inconsistent state.");
		vixErrorCodesMap.put("13012","The filename is too long.");
		vixErrorCodesMap.put("13013","Cannot snapshot all metadata files.");
		vixErrorCodesMap.put("13014","One or more of the disks are busy.");
		vixErrorCodesMap.put("13015","The virtual disk is used multiple times.");
		vixErrorCodesMap.put("13016","Powered on snapshot are not allowed on virtual machines with indpendent disks.");
		vixErrorCodesMap.put("13017","The name does not uniquely identify one snapshot.");
		vixErrorCodesMap.put("13018","Failed to take a memory snapshot, since the virtual machine is configured with independent disks.");
		vixErrorCodesMap.put("13019","Exceeded the maximum number of permitted snapshots.");
		vixErrorCodesMap.put("13020","Available free space is less than configures minimum free space.");
		vixErrorCodesMap.put("14003","The specified device is not a valid physical disk device.");
		vixErrorCodesMap.put("14004","Disk sector size check failed.");
		vixErrorCodesMap.put("14005","Read beyond the end of file.");
		vixErrorCodesMap.put("14006","Error in protocol.");
		vixErrorCodesMap.put("14007","Unable to create socket.");
		vixErrorCodesMap.put("14008","The specified server could not be contacted.");
		vixErrorCodesMap.put("14009","The server refused connection.");
		vixErrorCodesMap.put("14010","There was an error in communication.");
		vixErrorCodesMap.put("14011","The connection was lost.");
		vixErrorCodesMap.put("14012","NBD_ERR_HASHFILE_VOLUME.");
		vixErrorCodesMap.put("14013","NBD_ERR_HASHFILE_INIT.");
		vixErrorCodesMap.put("16000","One of the parameters supplied is invalid.");
		vixErrorCodesMap.put("16001","The disk library has not been initialized.");
		vixErrorCodesMap.put("16002","The called function requires the virtual disk to be opened for I/O.");
		vixErrorCodesMap.put("16003","The called function cannot be performed on partial chains. Please open the parent virtual disk.");
		vixErrorCodesMap.put("16006","The specified virtual disk needs repair.");
		vixErrorCodesMap.put("16007","You have requested access to an area of the virtual disk that is out of bounds.");
		vixErrorCodesMap.put("16008","The parent virtual disk has been modified since the child was created.");
		vixErrorCodesMap.put("16009","The specified virtual disk cannot be shrunk because it is not the parent disk.");
		vixErrorCodesMap.put("16010","The partition table on the physical disk has changed since the disk was created. Remove the physical disk from the virtual machine, then add it again.");
		vixErrorCodesMap.put("16011","than the version supported by this program.");
		vixErrorCodesMap.put("16012","The parent of this virtual disk could not be opened.");
		vixErrorCodesMap.put("16013","The specified feature isn't supported by this version.");
		vixErrorCodesMap.put("16014","One or more required keys were not provided.");
		vixErrorCodesMap.put("16015","Won't create unencrypted child of encrypted disk without explicit request.");
		vixErrorCodesMap.put("16016","Not an encrypted disk.");
		vixErrorCodesMap.put("16017","No keys supplied for encrypting disk.");
		vixErrorCodesMap.put("16018","The partition table is invalid.");
		vixErrorCodesMap.put("16019","Only sparse extents with embedded descriptors may be encrypted.");
		vixErrorCodesMap.put("16020","Not an encrypted descriptor file.");
		vixErrorCodesMap.put("16022","File system isn't VMFS.");
		vixErrorCodesMap.put("16024","The physical disk is too big. The maximum size allowed is 2TB.");
		vixErrorCodesMap.put("16027","The host's limit for open files has been exceeded.");
		vixErrorCodesMap.put("16028","Too many levels of redo logs.");
		vixErrorCodesMap.put("16029","The physical disk is too small.");
		vixErrorCodesMap.put("16030","Invalid disk chain: cannot mix hosted and managed style disks in the same chain.");
		vixErrorCodesMap.put("16052","The specified key is not found in the disk data base.");
		vixErrorCodesMap.put("16053","One or more required subsystems failed to initialize.");
		vixErrorCodesMap.put("16054","Invalid connection handle.");
		vixErrorCodesMap.put("16061","Disk Encoding error.");
		vixErrorCodesMap.put("16062","Disk is corrupted and unrepairable.");
		vixErrorCodesMap.put("16063","The specified file is not a virtual disk.");
		vixErrorCodesMap.put("16064","Host is not licensed for this feature.");
		vixErrorCodesMap.put("16065","Device does not exist.");
		vixErrorCodesMap.put("16066","Operation is not supported on this type of device.");
		// Keys "17000" through "17012" all map to the same text, so the returned message cannot
		// tell these thirteen codes apart.
		vixErrorCodesMap.put("17000","Security library error.");
		vixErrorCodesMap.put("17001","Security library error.");
		vixErrorCodesMap.put("17002","Security library error.");
		vixErrorCodesMap.put("17003","Security library error.");
		vixErrorCodesMap.put("17004","Security library error.");
		vixErrorCodesMap.put("17005","Security library error.");
		vixErrorCodesMap.put("17006","Security library error.");
		vixErrorCodesMap.put("17007","Security library error.");
		vixErrorCodesMap.put("17008","Security library error.");
		vixErrorCodesMap.put("17009","Security library error.");
		vixErrorCodesMap.put("17010","Security library error.");
		vixErrorCodesMap.put("17011","Security library error.");
		vixErrorCodesMap.put("17012","Security library error.");
		vixErrorCodesMap.put("18000","Cannot connect to host.");
		vixErrorCodesMap.put("18001","This feature can only be supported on local host.");
		vixErrorCodesMap.put("18002","Malformed hostname parameter. For the given service provider, the hostname must be a URL, in the form https://:/sdk.");
		vixErrorCodesMap.put("19000","Could not capture screen.");
		vixErrorCodesMap.put("19001","Requested unsupported format.");
		vixErrorCodesMap.put("19002","Could not compress screen capture.");
		vixErrorCodesMap.put("19003","The screen capture data is larger than the given maximum size.");
		vixErrorCodesMap.put("20000","Drives are not frozen.");
		vixErrorCodesMap.put("20001","The object is not a file.");
		vixErrorCodesMap.put("20002","The object is not a directory.");
		vixErrorCodesMap.put("20003","No such process.");
		vixErrorCodesMap.put("20004","File name too long.");
		vixErrorCodesMap.put("21000","No tools image exists for the guest operating system.");
		vixErrorCodesMap.put("21001","The tools image is inaccessible.");
		vixErrorCodesMap.put("21002","The guest operating system does not have a device configured for the tools install to use.");
		vixErrorCodesMap.put("21003","The guest operating system tools install device is not connected.");
		vixErrorCodesMap.put("21004","The tools installation was cancelled.");
		vixErrorCodesMap.put("21005","The tools installation failed to initialize.");
		vixErrorCodesMap.put("21006","The tools installation cannot be auto-upgraded.");
		vixErrorCodesMap.put("21007","The guest operating system tools are not running; auto-upgrade not possible.");
		vixErrorCodesMap.put("21008","The tools image failed a signature check, the image may be corrupt.");
		vixErrorCodesMap.put("21009","The tools install failed with an unknown error.");
		vixErrorCodesMap.put("21010","The tools are already up to date.");
		vixErrorCodesMap.put("21011","A tools installation is already in progress.");
		// The last range holds only "22001" to "22003". There is no "22000" entry, so that number
		// falls back to the default text, as does any key above "22003".
		vixErrorCodesMap.put("22001","Service type VIX_SERVICEPROVIDER_VMWARE_WORKSTATION was specified, but not installed.");
		vixErrorCodesMap.put("22002","The specified version was not found.");
		vixErrorCodesMap.put("22003","The specified service provider was not found.");
	}
}
