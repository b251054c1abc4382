/*
 * Backs up one VM reached through a vSphere ServiceInstance using changed block tracking (CBT) and
 * reports the result as XML. backupVmFiles starts a fresh _backup and runs performBackupVmFiles;
 * on failure it copies into the XML the errorMsg, detailedErrorMsg and errorCode that the failing
 * step set. performBackupVmFiles clears leftover helper snapshots, checks the hardware version and
 * CBT, takes the sgsnap snapshot and saves the configuration files. It then filters the disks,
 * writes a .blockinfo of changed areas for each disk plus a disk list .info, and zips them.
 * SetDiskCBChangeIDs must run before backupVmFiles for its change ids to be used. guestOSExeInj
 * separately installs a tool in the guest and can run it.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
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

/*
 * For Virtual machine backup.
 */
public class Backup
{


	/**
	 * Substrings looked for in the hrefs of datastore folder pages: the %2e forms match
	 * URL-encoded dots and the others plain dots. The trailing ? ties each match to the end of the
	 * file name, just before the query. A folder page stops being scanned once as many downloads
	 * as there are entries have succeeded.
	 */
	private static String[] filesToBeDownloaded = { "%2evmx?", "%2envram?", ".vmx?", ".nvram?" };

	private boolean isWhereItLeftOfBackup = false;

	/**
	 * Maps the local path of each file to zip to its name inside the zip. The configuration
	 * download and the per-disk loop fill it, then it is handed to FileUtils.zipFiles.
	 */
	private Map<String, String> savedFileList = new HashMap<String, String>();

	/**
	 * Disk UUID to CBT change id, filled only by SetDiskCBChangeIDs. A disk listed here is queried
	 * from this id instead of the default or previous-backup id, though a _whereItLeft disk info
	 * can still override it.
	 */
	private Map<String, String> diskUUIDAndCBTChangeID = new HashMap<String, String>();

	/**
	 * Names of the .blockinfo and disk .info files this backup writes, passed to
	 * FileUtils.zipFiles as its last argument. Entries are only ever added, so they build up
	 * across calls on one instance.
	 */
	private ArrayList<String> eliminatedFilesFromZipDeletion = new ArrayList<String>();

	private ServiceInstance connection = null;

	private Logger vLogger = null;

	/**
	 * Failure details left by the last step that set them. backupVmFiles copies them into the XML
	 * only when performBackupVmFiles returns false.
	 */
	private String errorMsg, detailedErrorMsg;

	/**
	 * Starts as VM_NOT_FOUND. A failure that sets only the messages, such as a snapshot that fails
	 * without a SnapshotManager message, therefore reports this code or whatever code an earlier
	 * step left.
	 */
	private ErrorCodes errorCode = ErrorCodes.VM_NOT_FOUND;
	
	/**
	 * Return codes of getQueryChangedAreas. RETRY comes only from a FileFault during an
	 * incremental, and the caller then queries once more with change id "*". A final result other
	 * than SUCCESS ends the backup with CBT_QUERY_FAILURE.
	 */
	public static final int CBT_QUERY_RETRY = 2;

	public static final int CBT_QUERY_SUCCESS = 1;

	public static final int CBT_QUERY_FAILED = 0;


	// Object representation of the response XML
	private _backup backup_xml = null;

	public Backup(ServiceInstance connection, Logger logger)
	{
		this.connection = connection;
		this.vLogger = logger;
	}

	public void SetIsWhereItLeftOfBackup(boolean v)
	{
		this.isWhereItLeftOfBackup = v;
	}
	
	/**
	 * Entry point for one backup. incrementNumber 0 makes a full backup, n above 0 the nth
	 * incremental, and a negative value fails. snapshotOption equal to
	 * SnapshotManager.SNAP_OPTION_NONE switches snapshots and stun cycles to their non-quiesced
	 * forms. guestProcess other than 0 turns on guest credential lookup and the guest client runs.
	 * The returned XML holds what performBackupVmFiles recorded, plus an exception when it failed.
	 */
	public String backupVmFiles(String vmUuid, String directory, String diskInfoDirectory, int incrementNumber,
		String uniqueLogID, String guestOsUserName, String guestOsPassWord, int guestProcess, int incrCount,
		int incrDays, int MaxIncrPerFull, boolean isSetCBTResetEnable, String diskExclusionListXML, String
		oraclePluginInstallPath, String oracleUsernamePassword, int snapshotOption, String oracleInstanceArgs)
	{
		System.out.println("diskExclusionXml :: "+diskExclusionListXML);
		vLogger.debug("========================================================================================================");
		// A new object on each call, so VM, snapshot or exception fields from an earlier backup on
		// this instance cannot appear in this result.
		backup_xml = new _backup();
		vLogger.debug("jvSphere Backup - Entry");
		vLogger.debug("juniquelogId - "+uniqueLogID);
		vLogger.debug("vmUuid - {} , Directory - {} , diskInfoDirectory - {}, incrNum - {} , logId - {} , snapType - {}",
			vmUuid, directory, diskInfoDirectory, String.valueOf(incrementNumber), uniqueLogID, String.valueOf(snapshotOption));

		if(!performBackupVmFiles(vmUuid, directory, diskInfoDirectory, incrementNumber, uniqueLogID, guestOsUserName,
		guestOsPassWord, guestProcess, incrCount, incrDays, MaxIncrPerFull, isSetCBTResetEnable, diskExclusionListXML,
		oraclePluginInstallPath, oracleUsernamePassword, snapshotOption, oracleInstanceArgs))
		{
			// Guest client errors recorded through setOracleException do not fail the backup; they
			// reach the XML there, and reach this call only if a later step also fails.
			backup_xml.setException(errorMsg, detailedErrorMsg, errorCode);
		}

		vLogger.debug("juniquelogId - "+uniqueLogID);
		vLogger.debug("vSphere Backup - Exit");
		vLogger.debug("========================================================================================================");
		return XmlUtils.ObjToXML(backup_xml);
	}

	/**
	 * Makes sure the guest-side tool described by guestInputObj is installed in the VM and, with
	 * enableGuestProessing, starts it. backupMode 0 returns true at once. The target folder
	 * depends on the guest OS. With guestOp 1, an existing copy that passes the version check is
	 * kept; otherwise the folder is deleted, recreated and the file uploaded from the local
	 * plugins folder. Each failure records a message through guestInputObj.setException and
	 * returns false.
	 */
	public Boolean guestOSExeInj(String vCState, String guestUser, String guestPass, int guestOp, String oracleUserName
	, String oraclePass, _guestosxml guestInputObj, ServerConnection serverConnection, boolean enableGuestProessing
	, int backupMode, String GuestProccessingInstallationPath, boolean enableTruncation)
	{
		if(backupMode == 0) // Only log truncation is selected
		{
			vLogger.debug("Only log truncation. skipping injection of exe.");
			return true;
		}

		vLogger.debug("VSSExeInj" + guestOp);

		VirtualMachine vmInstance;

		// vCState selects the VM. An empty map means nothing matched; this path also sets the
		// instance's error fields, besides guestInputObj.
		Map<String, ?> VMDatacenterObj = SphereUtils.getVmAndDatacenter(connection, vCState);

		if (VMDatacenterObj.isEmpty())
		{
			errorMsg = "Vm not found";
			detailedErrorMsg = "Vm not found";
			vLogger.debug("<Backup><guestOSExeInj> Vm not found - {}",vCState);
			guestInputObj.setException("Vm not found", "", ErrorCodes.VM_NOT_FOUND);
			return false;
		}

		try
		{
			vmInstance = (VirtualMachine) VMDatacenterObj.get("VM");

			NamePasswordAuthentication npa = SphereUtils.GetGuestNamePassWordAuth(vmInstance, guestUser,
			guestPass); //Create Object that encapsulates the Guest VM Authentication

			vLogger.debug("<Backup><guestOSExeInj> NPA ::" + npa);

			String winDir = "";
			String guestOsName = vmInstance.getGuest().guestFullName; //Get the Guest OS Name from VMware API
			vLogger.debug("<Backup><guestOSExeInj> GuestOsName ::" + guestOsName);

			String targetFilePath = "";
			String targetFolderPath = "";
			String driveLetter = "";

			// Any guest whose full name lacks "windows", in any case, goes this way. winDir is
			// then the raw installation path, which is also what the /DIR argument below receives.
			if (!guestOsName.toLowerCase().contains("windows"))
			{
				winDir = GuestProccessingInstallationPath;
				vLogger.debug("<Backup><guestOSExeInj> Guest os is Linux. Only Oracle Appaware is supported for linux machines.");

				// The oracle user name and password must both be non-null and non-empty. Otherwise
				// nothing is installed and the call fails with
				// VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL.
				if(!(oracleUserName==null || oracleUserName.isEmpty() || oraclePass==null || oraclePass.isEmpty()))
				{
					if(GuestProccessingInstallationPath.isEmpty())
					{
						vLogger.debug("GuestProcessing Installation path is empty,so setting it to default path");
						// With no installation path, the folder goes under /home: root gets
						// /home/AppAwareOracle and any other user /home/<user>/AppAwareOracle. For
						// example, user "backup" gives /home/backup/AppAwareOracle.
						if(!guestUser.equals("root"))
						{
							targetFolderPath = "/home/" + guestUser +"/AppAwareOracle";
						}
						else
						{
							targetFolderPath = "/home/AppAwareOracle";
						}

					}
					else
					{
						targetFolderPath = GuestProccessingInstallationPath+"/AppAwareOracle";
					}



					// The fixed client file name replaces the caller's sourceFileName in
					// guestInputObj, so the later upload, run and error messages all use it.
					guestInputObj.sourceFileName = "MimevexOracleLinuxClient";
					targetFilePath = targetFolderPath+"/"+guestInputObj.sourceFileName;
					vLogger.debug("<Backup><guestOsExeInj> :: Agent Path :: "+targetFilePath);
				}
				else
				{
					guestInputObj.errorCode = ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL;
					vLogger.debug("<Backup><guestOsExeInj> :: Oracle Credentials are not available");
					guestInputObj.setException("Oracle Credentials are not available", "", guestInputObj.errorCode);
					return false;
				}
			}
			else
			{
				// With no installation path, the tool goes onto the drive that
				// SphereUtils.getGuestMachineOSDrive reports as holding the guest OS.
				if(GuestProccessingInstallationPath.isEmpty())
				{
					vLogger.debug("GuestProcessing Installation path is empty,so setting it to default path");
					winDir = SphereUtils.getGuestMachineOSDrive(npa, vmInstance); //Get the root drive where OS is installed in this VM
				}
				else
				{
					winDir = GuestProccessingInstallationPath;
				}

				vLogger.debug("winDir :: " + winDir);
				// The folder ends in a backslash because the version file name is later appended
				// to it directly. For example, winDir "C:" with targetFolderInGuest "Tool" gives
				// C:\Tool\ and the file C:\Tool\<sourceFileName>.
				targetFolderPath = winDir + "\\" + guestInputObj.targetFolderInGuest + "\\"; // Set the path of the base
																						// folder to upload the exe
				targetFilePath = targetFolderPath + guestInputObj.sourceFileName;

				vLogger.debug("targetFilePath :: " + targetFilePath);

				// Get the drive letter from the installation path
				driveLetter = SphereUtils.GetDriveLetter(winDir);

				vLogger.debug("driveLetter is "+driveLetter);
				// GetDriveLetter returns an empty string when winDir yields no drive letter, and
				// the call then fails before asking the guest for its drives.
				if(driveLetter.isEmpty())
				{
					guestInputObj.errorCode = ErrorCodes.GUEST_PROCCESSING_INSTALLATION_PATH_IS_INVALID;
					guestInputObj.setException("GuestProccessingInstallationPath is invalid", "", guestInputObj.errorCode);
					vLogger.debug("GuestProccessingInstallationPath is invalid: "+winDir);

					return false;
				}

				// The drive letter must also be one the guest reports through
				// GetDrivelettersFromGuestMachine; otherwise the same invalid-path error is
				// returned.
				_GuestDriveLetter GuestMachineDriveLetterObj= new _GuestDriveLetter();
				SphereUtils.GetDrivelettersFromGuestMachine(vmInstance, GuestMachineDriveLetterObj,vLogger);

				Boolean isValidDriveLetter = SphereUtils.ValidatingDriveLetter(driveLetter, GuestMachineDriveLetterObj,vLogger);
				if (!isValidDriveLetter)
				{
					guestInputObj.errorCode = ErrorCodes.GUEST_PROCCESSING_INSTALLATION_PATH_IS_INVALID;
					guestInputObj.setException("GuestProccessingInstallationPath is invalid", "", guestInputObj.errorCode);
					vLogger.debug("GuestProccessingInstallationPath is invalid: "+winDir);
					return false;
				}
			}

			// True means an installed copy is kept. It stays false for any guestOp other than 1,
			// which forces a fresh install below.
			boolean doInject = false;
			vLogger.debug("<Backup><guestOSExeInj> Going to Inject " + guestInputObj.sourceFileName); // Debug Log

			{
				// guestOp 1 reuses an existing install. A missing file sets guestOp to 0 to force
				// a reinstall. A present file is kept only if CheckInstalledAppToolVersion accepts
				// GuestToolVersion.txt in the same folder.
				if (guestOp == 1)
		    	{
					doInject = SphereUtils.checkFileExists(npa, vmInstance, targetFilePath);

					if (!doInject)
					{
						guestOp = 0;
						vLogger.debug("<Backup><guestOSExeInj> File do not exist in the guest machine "+targetFilePath);
					}
					else
					{
						String targetFile =	targetFolderPath + "GuestToolVersion.txt";
						doInject = SphereUtils.CheckInstalledAppToolVersion(npa, vmInstance, vLogger, targetFile);
					}
		    	}

				// Reinstalls when guestOp is 0, when truncation is enabled, or when the checks
				// above did not confirm a usable copy. For example, guestOp 1 with the file
				// present but a rejected version reinstalls.
				if(guestOp == 0 || enableTruncation || !doInject)
				{
					int deleteFolderResult = 0;
					try
					{
						// A result of 1 means deleted and 2 means not found; any other value is
						// only logged and the install continues. Only a GuestManagerException
						// stops the call here.
						deleteFolderResult = SphereUtils.deleteFolderInsideGuest(npa, vmInstance, targetFolderPath);
					}
					catch (GuestManagerException e)
					{
						guestInputObj.setException("Provided credentials do not have administrator privilege to perform application-aware processing", "", guestInputObj.errorCode);
						vLogger.debug("<Backup><guestOSExeInj> folder deletion was failed inside guest machine :"+targetFolderPath);
						return false;
					}
					if(deleteFolderResult == 1)
					{
						vLogger.debug("DeleteFolderInsideGuest Successful.");
					}
					else if(deleteFolderResult == 2)
					{
						vLogger.debug("FolderInsideGuest not found.");
					}

					else
					{
						vLogger.debug("<Backup><guestOSExeInj> DeleteFolderInsideGuest Failed :"+targetFolderPath);
					}

					// The folder is recreated empty before the upload; if it cannot be created,
					// the call ends with the privilege message.
					boolean createFlag = SphereUtils.createFolderInsideGuest(vLogger, npa, vmInstance, targetFolderPath);

					if(!createFlag)
					{
						guestInputObj.setException("Provided credentials do not have administrator privilege to perform application-aware processing", "", guestInputObj.errorCode);
						vLogger.debug("<Backup><guestOSExeInj> Folder creation failed inside guest machine :"+targetFolderPath);
						return false;
					}

					String sourceFilePath = "";
					// The source is <working directory>/plugins/<sourceFileName> on this machine,
					// and it must exist before any upload is tried.
					sourceFilePath =  System.getProperty("user.dir") + File.separator+"plugins"+File.separator + guestInputObj.sourceFileName;

					if (!(new File(sourceFilePath).exists()))
					{
						guestInputObj.setException("exe is not found in MimevexBDR installation location.", "", guestInputObj.errorCode);
						vLogger.debug("<Backup><guestOSExeInj> exe is not found in MimevexBDR installation location :"+sourceFilePath);
						return false;
					}

			    System.out.println("UploadFileToGuestMachine");
			    boolean uploadFlag = SphereUtils.UploadFileToGuestMachine(targetFilePath, sourceFilePath, vmInstance, vLogger, npa,serverConnection);

			    if(!uploadFlag)
			    {
				    guestInputObj.setException("While uploading ScriptToGetDriveDetails.bat to guest machine upload process fail.", "", guestInputObj.errorCode);
		    		vLogger.debug("<Backup><guestOSExeInj> While uploading ScriptToGetDriveDetails.bat to guest machine upload process fail.");
		    		return false;
			    }
				}

				// The uploaded file is started silently, with the install directory passed as
				// /DIR; if it cannot be started, the call fails.
				if(enableGuestProessing)
			    {
						GuestProgramSpec spec = new GuestProgramSpec ();
						spec.programPath = targetFilePath;
						spec.arguments = "/VERYSILENT";

						// Example: winDir "C:" gives the arguments /VERYSILENT /DIR=C:\AppAware\ .
						spec.arguments += " /DIR=" + winDir +"\\AppAware\\";

						vLogger.debug("GuestProgramSpecification arguments is "+spec.arguments);
						vLogger.debug("GuestProgramSpecification programPath is "+spec.programPath);

						boolean flagToRunProgram = SphereUtils.RunProgramInsideGuest(vLogger, spec, npa, vmInstance);

						if (!flagToRunProgram)
						{
							guestInputObj.setException("Error occurs when try to start "+guestInputObj.sourceFileName+" in guest machine.", "", guestInputObj.errorCode);
							vLogger.debug("<Backup><guestOSExeInj> Error occurs when try to start :"+guestInputObj.sourceFileName);
							return false;
						}
			    }
				}
				// Reached when every step that ran succeeded, including when a kept copy is
				// neither reinstalled nor started.
				return true;
		}
		catch (GuestManagerException gme)
		{
			// Any GuestManagerException not handled above, such as one from the credential lookup
			// or the file and version checks, ends here and is reported as an unknown error.
			vLogger.error("<Backup><guestOSExeInj> " + gme.toString());
			guestInputObj.setException("Unknown Error::" + gme.toString(), "", guestInputObj.errorCode);
			return false;
		}
	}

	/**
	 * Does the backup and returns true only once the zip is written; every false return first sets
	 * at least the error messages. The order matters because each step depends on the one before.
	 * Old helper snapshots go before the checks that count snapshots. CBT must be on before sgsnap
	 * is taken. The snapshot must exist before its disks are listed and queried. The .blockinfo
	 * and .info files must exist before zipping.
	 */
	private Boolean performBackupVmFiles(String vCState, String directory, String diskInfoDirectory,
		int incrementNumber, String uniqueLogID, String guestOsUserName, String guestOsUserPass, int guestProcess
		, int incrCount, int incrDays, int MaxIncrPerFull, boolean isSetCBTResetEnable, String diskExclusionListXML
		, String oraclePluginInstallPath, String oracleUsernamePassword, int snapshotOption, String oracleInstanceArgs)
	{
		// The map holds the VM under "VM" and its datacenter under "DC", and is empty when vCState
		// matches no VM.
		Map<String, ?> VMDatacenterObj = SphereUtils.getVmAndDatacenter(connection, vCState);

		if (VMDatacenterObj.isEmpty())
		{
			this.errorMsg = "Vm not found";
			this.detailedErrorMsg = "Vm not found";
			this.errorCode = ErrorCodes.VM_NOT_FOUND;
			vLogger.debug("Vm not found - {}", vCState);
			return false;
		}

		VirtualMachine VmObj = (VirtualMachine) VMDatacenterObj.get("VM");
		Datacenter VmDatacenterObj = (Datacenter) VMDatacenterObj.get("DC");

		vLogger.debug("VM:" + VmObj.getName() + ", DC:" + VmDatacenterObj.getName());

		// Log VM name and DC name which is going to be backed up, in the XML response
		backup_xml.vmMor = VmObj.getMOR().val;
		backup_xml.vmName = VmObj.getName();
		backup_xml.datacenterName = VmDatacenterObj.getName();

		SnapshotManager snapshotManager = new SnapshotManager(VmObj, vLogger);
		// Names of the VM's existing snapshots. Later steps use this list for the snapshot-and-CBT
		// check, the CBT reset decision and the tracking-failed check.
		List<String> allSnapshotListForDebug = snapshotManager.getAllSnapshotNameList();
		if (allSnapshotListForDebug.isEmpty())
		{
			vLogger.debug("Previous snaps found : Empty");
		}
		else
		{
			vLogger.debug("Previous snaps found : " + allSnapshotListForDebug.toString());
		}

		// Snapshots named sgsnap or sgstununstun are deleted and taken out of the list, so the
		// checks below see only the other snapshots.
		String[] snapNames = new String[] { "sgsnap", "sgstununstun" };
		for (int i = 0; i < snapNames.length; i++)
		{
			if (!allSnapshotListForDebug.isEmpty())
			{
				if (allSnapshotListForDebug.contains(snapNames[i]))
				{
					snapshotManager.deleteSnapshot(snapNames[i]);
					allSnapshotListForDebug.remove(snapNames[i]);
				}
			}
		}
		vLogger.debug("<DEBUG::::::::>After delete snapshot LOOP");

		/*
		 * For backup one folder for snapshot is created and for disk info xml there is
		 * separate folder is created we need to add '/' at the end of folder path if it
		 * is not there
		 */
		if (!diskInfoDirectory.endsWith(File.separator))
			diskInfoDirectory += File.separator;
		if (!directory.endsWith(File.separator))
			directory += File.separator;

		// Remove stale BlockInfo files from the directory before the snapshot is created
		{
			String[] blockinfoFiles = FileUtils.filterFilesInFolder_Extension(directory, ".blockinfo");
			if (blockinfoFiles.length > 0)
				FileUtils.deleteFile(Arrays.asList(blockinfoFiles), directory);
		}

		String lastDiskInfoName = null;
		String fullDiskInfoName = null;
		String diskXmlName = null;
		int vmHWversion = -1;
		String vmHWStr = null;

		try
		{
			// "vmx-13" becomes 13. Versions below 7 fail with HW_VRSN_LESS_THN_7. A missing config
			// or a non-numeric version lands in the catch with UNABLE_TO_GET_HW_VRSN.
			vmHWStr = VmObj.getConfig().getVersion().replace("vmx-", "").trim();
			vmHWversion = Integer.parseInt(vmHWStr);
			if (vmHWversion < 7)
			{
				detailedErrorMsg = errorMsg = "VM hardware version is " + vmHWversion + ", CBT need hardware version above/equal to 7";
				errorCode = ErrorCodes.HW_VRSN_LESS_THN_7;
				vLogger.debug("CBT not enabled. VM hardware version is " + vmHWversion + ", CBT need hardware version above/equal to 7");
				return false;
			}
		}
		catch (Exception e)
		{
			errorMsg = "Unable to retrieve VM hardware version";
			detailedErrorMsg = "Unable to retrieve VM hardware version";
			errorCode = ErrorCodes.UNABLE_TO_GET_HW_VRSN;

			vLogger.debug("VM hardware version : Exception - {}", e);
			vLogger.debug("Exception : Unable to retrieve VM hardware version");
			return false;
		}

		if (incrementNumber == 0)// Full Backup Config_Full.zip
		{
			// A full backup may change CBT here; incrementals never turn CBT on and instead
			// require it to be enabled already.
			boolean cbtEnabled = isCBTEnabledForVM(VmObj);
			vLogger.debug("VM snapshots : " + !allSnapshotListForDebug.isEmpty() + " (True - Snapshot Present , False - No Snapshot Available)");
			vLogger.debug("CBT Status : " + cbtEnabled + "(True - CBT Enabled , False - CBT Disabled)");

			// SphereUtils.CheckSnapListAndCBT judges the remaining snapshot list together with the
			// CBT state; a false status stops the full backup before CBT is touched.
			if (!SphereUtils.CheckSnapListAndCBT(allSnapshotListForDebug, cbtEnabled).status)
			{
				errorCode = ErrorCodes.MANUAL_SNAP_PRESENT_AND_CBT_DISBALED_BACKUP;
				this.errorMsg = "Backup failed as the VM configured for the backup already has a snapshot, and the Changed Block Tracking(CBT) is disabled.";
				this.detailedErrorMsg = "Backup failed as the VM configured for the backup already has a snapshot, and the Changed Block Tracking(CBT) is disabled.";
				vLogger.debug("ERROR::" + this.detailedErrorMsg);
				return false;
			}

			// Full backups write Disks_full.info and config_full.zip. Incrementals use
			// Disks_incr<n>.info and config_incr<n>.zip; for example, incrementNumber 2 gives
			// Disks_incr2.info and config_incr2.zip.
			diskXmlName = "Disks_full.info";
			lastDiskInfoName = "config_full.zip";

			boolean resetCBT = isSetCBTResetEnable;
			vLogger.debug("CBT status : " + cbtEnabled + " CanResetCBT ::" + resetCBT);

			// A CBT reset runs only when CBT is on, the reset is allowed and no other snapshot
			// remains. It turns CBT off, runs a stun-unstun cycle, turns CBT on, checks that it
			// took, then runs a second cycle. A cycle returning false stops the backup only if
			// SnapshotManager also holds an error message.
			if (cbtEnabled && resetCBT && allSnapshotListForDebug.isEmpty())
			{
				SphereUtils.setCBTForVM(VmObj, false); // Disable the CBT for VM
				vLogger.debug("Stun-Unstun cycle started (After disabling CBT)");
				Boolean stunUnstunResult = false;
				// SNAP_OPTION_NONE chooses the non-quiesced cycle; every cycle and the sgsnap
				// snapshot follow the same option.
				if(snapshotOption == SnapshotManager.SNAP_OPTION_NONE){
					stunUnstunResult = snapshotManager.doStunUnstunCycleForVMWithNonQuiesce();
				} else {
				stunUnstunResult = snapshotManager.doStunUnstunCycleForVM(); // Execute Stun-Unstun cycle
				}
				if (!stunUnstunResult && !snapshotManager.getErrorMessage().isEmpty())
				{
					this.errorMsg = snapshotManager.getErrorMessage();
					this.detailedErrorMsg = snapshotManager.getErrorMessage();
					this.errorCode = snapshotManager.getErrorCode();
					return false;
				}

				SphereUtils.setCBTForVM(VmObj, true); // Enable CBT for VM
				vLogger.debug("Enabling CBT");

				// CBT is read back after enabling; if the VM still reports it off, the backup
				// stops with CBT_NOT_ENABLED.
				boolean cbtEnabled_1 = isCBTEnabledForVM(VmObj);
				vLogger.debug("CBT status : " + cbtEnabled_1);
				if (!cbtEnabled_1)
				{
					this.errorCode = ErrorCodes.CBT_NOT_ENABLED;
					this.errorMsg = "CBT not enabled. Backup cannot continue";
					this.detailedErrorMsg = "CBT not enabled. Backup cannot continue";
					vLogger.debug("CBT not enabled. Backup cannot continue");
					return false;
				}
				vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");

				vLogger.debug("Stun-Unstun cycle started (After disabling CBT)");
				stunUnstunResult = false;
				if(snapshotOption == SnapshotManager.SNAP_OPTION_NONE){
					stunUnstunResult = snapshotManager.doStunUnstunCycleForVMWithNonQuiesce();
				} else {
				stunUnstunResult = snapshotManager.doStunUnstunCycleForVM(); // Execute Stun-Unstun cycle
				}
					if (!stunUnstunResult && !snapshotManager.getErrorMessage().isEmpty())
					{
						this.errorMsg = snapshotManager.getErrorMessage();
						this.detailedErrorMsg = snapshotManager.getErrorMessage();
						this.errorCode = snapshotManager.getErrorCode();
						return false;
					}
			}
			else
			{
				// Without a reset, CBT that is off is enabled, verified and followed by one
				// stun-unstun cycle. CBT that is already on, with no reset, leaves the VM
				// untouched.
				if (!cbtEnabled)
				{
					SphereUtils.setCBTForVM(VmObj, true); // Enable CBT for VM
					vLogger.debug("Enabling CBT");

					boolean cbtEnabled_1 = isCBTEnabledForVM(VmObj);
					vLogger.debug("CBT status : " + cbtEnabled_1);
					if (!cbtEnabled_1)
					{
						this.errorMsg = "CBT not enabled. Backup cannot continue";
						this.detailedErrorMsg = "CBT not enabled. Backup cannot continue";
						this.errorCode = ErrorCodes.CBT_NOT_ENABLED;
						vLogger.debug("CBT not enabled. Backup cannot continue");
						return false;
					}
					vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
						Boolean stunUnstunResult = false;
						if(snapshotOption == SnapshotManager.SNAP_OPTION_NONE){
							stunUnstunResult = snapshotManager.doStunUnstunCycleForVMWithNonQuiesce();
						} else {
						stunUnstunResult = snapshotManager.doStunUnstunCycleForVM(); // Execute Stun-Unstun cycle
						}
					if (!stunUnstunResult && !snapshotManager.getErrorMessage().isEmpty())
					{
						this.errorMsg = snapshotManager.getErrorMessage();
						this.detailedErrorMsg = snapshotManager.getErrorMessage();
						this.errorCode = snapshotManager.getErrorCode();
						return false;
					}
				}
			}

		}
		else // Last disk info name is needed to find out the disk differences.
		{
			if (incrementNumber > 0)
			{
				// The previous disk info is named after the increment before this one: increment 1
				// looks for Disks_full.info and increment 3 for Disks_incr2.info. If that file is
				// absent, getLastDiskInfoFileName falls back to another .info file.
				int prevIncrNum = incrementNumber - 1;

				if (prevIncrNum == 0)
				{
					fullDiskInfoName = "Disks_full.info"; // Last full disk info if prevIncr == 0
				}
				else
				{
					fullDiskInfoName = "Disks_" +"incr" + prevIncrNum + ".info";// Previous incremental disk info
				}
			}
			else if (incrementNumber < 0)
			{
				this.errorCode = ErrorCodes.BKP_INCR_NUMBER_IS_NOT_PROPER;
				this.errorMsg = "Increment number is not proper";
				this.detailedErrorMsg = "incrNum is < 0. Please check the parameters properly";
				vLogger.debug("incrNum is < 0. Please check the parameters properly. Returning false");
				return false;
			}

			lastDiskInfoName = "config_incr" + incrementNumber + ".zip";
			diskXmlName = "Disks_incr" + incrementNumber + ".info";

			// Incrementals depend on change ids from an earlier backup, so CBT must already be on;
			// it is not enabled here.
			boolean cbtEnabled = isCBTEnabledForVM(VmObj);
			vLogger.debug("CBT status : " + cbtEnabled);
			if (!cbtEnabled)
			{
				this.errorCode = ErrorCodes.CBT_NOT_ENABLED_INCR;
				this.errorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
				this.detailedErrorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
				vLogger.debug("CBT not enabled for an incremental backup. Backup cannot continue");
				return false;
			}
		}

		vLogger.debug("VMX Filename: " + VmObj.getConfig().getFiles().vmPathName);

		boolean doesVmToolInstalled = true;
		NamePasswordAuthentication npa = new NamePasswordAuthentication();

		// Guest credentials are looked up only when guest processing is on. A
		// GuestManagerException here marks the guest tools as not running, which skips both guest
		// client runs but does not stop the backup.
		if (guestProcess != 0) // checking whether guest processing option is enabled
		{
			try
			{
				npa = SphereUtils.GetGuestNamePassWordAuth(VmObj, guestOsUserName, guestOsUserPass);
				// The user name and password of the returned authentication are replaced with the
				// ones given.
				npa.username = guestOsUserName;
				npa.password = guestOsUserPass;
			}
			catch (GuestManagerException e)
			{
				vLogger.debug("<Backup><performVmBackup> Vmware guest tool not running in the guest machine\n");
				doesVmToolInstalled = false;
			}
		}

		// Run the Oracle client in the guest machine before the snapshot
		if ((guestProcess != 0) && doesVmToolInstalled &&
				oracleUsernamePassword!= null && !oracleUsernamePassword.isEmpty() && oraclePluginInstallPath != null && !oraclePluginInstallPath.isEmpty())
		{
			// This local shadows the errorCode field. It is the code recorded when the call
			// throws; a non-empty SphereUtils error message records SphereUtils.getErrorCode()
			// instead.
			ErrorCodes errorCode = ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL;
			try
			{
				// The guest client runs once before the snapshot and once after; the second run
				// passes 1 instead of 0 as its fifth argument. Errors come back through the static
				// SphereUtils.getErrorMessage and getErrorCode. They are stored in the error
				// fields and through setOracleException, and the backup carries on.
				SphereUtils.RunOracleClientInGuestMachine(vLogger, oraclePluginInstallPath, oracleUsernamePassword, 0, 0,1, VmObj, npa, oracleInstanceArgs);
				String errorMsgAppConsistentPlugin=  SphereUtils.getErrorMessage();
				String errorDetailedMsgAppConsistentPlugin = errorMsgAppConsistentPlugin;

				if(errorMsgAppConsistentPlugin!=null && errorMsgAppConsistentPlugin.length() > 0)
				 {
					 errorCode = SphereUtils.getErrorCode();

					 this.errorMsg = errorMsgAppConsistentPlugin;
					 this.detailedErrorMsg = errorDetailedMsgAppConsistentPlugin;
					 this.errorCode = errorCode;
					 backup_xml.setOracleException(this.detailedErrorMsg, this.detailedErrorMsg, this.errorCode);
				 }
			}
			catch (GuestManagerException e)
			{
				e.printStackTrace();
				this.errorMsg = e.toString();
				this.detailedErrorMsg = e.toString();
				this.errorCode = errorCode;
				backup_xml.setOracleException(this.detailedErrorMsg, this.detailedErrorMsg, this.errorCode);
			}

		}

		vLogger.debug("------------------------------------------------------------------------------------\n");

		VirtualMachineSnapshot snapshotInfo = null;

		// sgsnap is taken between the two guest client runs, quiesced unless snapshotOption is
		// SNAP_OPTION_NONE. Its result is checked only after the second run.
		if(snapshotOption == SnapshotManager.SNAP_OPTION_NONE){
			snapshotInfo = snapshotManager.createSnapshotWithNonQuiesce("sgsnap");
		} else {
		snapshotInfo = snapshotManager.createSnapshot("sgsnap");
		}

		vLogger.debug("------------------------------------------------------------------------------------\n");

			// Run the Oracle client in the guest machine after the snapshot
			if ((guestProcess != 0) && doesVmToolInstalled &&
						oracleUsernamePassword!= null && !oracleUsernamePassword.isEmpty() && oraclePluginInstallPath != null && !oraclePluginInstallPath.isEmpty())
			{
				ErrorCodes errorCode = ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL;
					try
					{
						// This second run happens even when snapshot creation returned null,
						// because the null check comes after it.
						SphereUtils.RunOracleClientInGuestMachine(vLogger, oraclePluginInstallPath, oracleUsernamePassword, 0, 1, 1, VmObj, npa, oracleInstanceArgs);
						String errorMsgAppConsistentPlugin=  SphereUtils.getErrorMessage();
						String errorDetailedMsgAppConsistentPlugin= errorMsgAppConsistentPlugin;

						if(errorMsgAppConsistentPlugin!=null && errorMsgAppConsistentPlugin.length() > 0)
						 {
							 errorCode = SphereUtils.getErrorCode();

							 this.errorMsg = errorMsgAppConsistentPlugin;
							 this.detailedErrorMsg = errorDetailedMsgAppConsistentPlugin;
							 this.errorCode = errorCode;
							 backup_xml.setOracleException(this.detailedErrorMsg, this.detailedErrorMsg, this.errorCode);
						 }
					}
					catch (GuestManagerException e)
					{
						e.printStackTrace();
						this.errorMsg = e.toString();
						this.detailedErrorMsg = e.toString();
						this.errorCode = errorCode;
						backup_xml.setOracleException(this.detailedErrorMsg, this.detailedErrorMsg, this.errorCode);
					}

			}


		// With no SnapshotManager message, only the messages are set and errorCode keeps its
		// earlier value; otherwise the manager's message and code are reported.
		if (snapshotInfo == null)
		{
			if (snapshotManager.getErrorMessage().isEmpty())
			{
				this.errorMsg = "Snapshot Creation failed";
				this.detailedErrorMsg = "Snapshot Creation failed";
				vLogger.debug("sgsnap - Snapshot Creation failed");
			}
			else
			{
				this.detailedErrorMsg = this.errorMsg = snapshotManager.getErrorMessage();
				this.errorCode = snapshotManager.getErrorCode();
			}

			return false;
		}

		// Log snapshot MOR in the XML response
		backup_xml.snapMor = snapshotInfo.getMOR().val;

		vLogger.debug("SnapMoref: " + snapshotInfo.getMOR().val);

		// dcPath for the configuration download. It is the datacenter name, or, on a vCenter, the
		// folder path from ConstructFolderPathForDC when the datacenter sits inside folders.
		String datacenterFolderPathOnServer = VmDatacenterObj.getName();
		if (SphereUtils.isVcenter(connection))
		{
			/*
			 * If statement calls only when datacenter is placed in some folders or folder
			 */
			String temp = SphereUtils.ConstructFolderPathForDC(connection, VmDatacenterObj);
			if (temp != null)
			{
				datacenterFolderPathOnServer = temp;
			}
		}

		/* Download the VM configuration files */
		_DownloadFiles dfObj = SphereUtils.downloadBackupFiles(connection, VmObj, datacenterFolderPathOnServer,
																directory, vLogger, savedFileList);

		// A false Status stops the backup. On success, the helper's map replaces savedFileList and
		// becomes the start of the zip list.
		if (dfObj.Status == false)
		{
			this.errorMsg = "Backing up config files failed";
			this.detailedErrorMsg = "Backing up config files failed";

			vLogger.debug("Backing up config files failed");
			this.errorCode = ErrorCodes.VM_BACKING_UP_CONFIG_FILES_FAILED;
			return false;
		}
		savedFileList = dfObj.savedFileList;

		Boolean independentPresent = new Boolean(false);
		// Disks are listed from the snapshot's hardware, so the backup covers the disks as they
		// were when sgsnap was taken.
		ArrayList<VmDiskListing> diksList = SphereUtils.getHarddiskListing(snapshotInfo.getConfig().getHardware().getDevice(), VmObj.getServerConnection(), independentPresent);

		if (diksList.size() == 0)
		{
			if (independentPresent)
			{
				this.errorCode = ErrorCodes.NO_DISK_LIST_FOR_JOB;
				this.errorMsg = "No disk found for backup";
				this.detailedErrorMsg = "Disklisting is empty";
			}
			else
			{
				this.errorCode = ErrorCodes.ONLY_INDEPENDENT_DISK_LIST_AVAILABLE_FOR_JOB;
				this.errorMsg = "Independent VM disk(s) is not supported";
				this.detailedErrorMsg = "Only independent disks found which not supported for the backup";
			}

			vLogger.debug(this.detailedErrorMsg);
			return false;
		}

		// Disk Exclusion List Checking
		if (!(diskExclusionListXML == null || diskExclusionListXML.isEmpty()))
		{
			for (VmDiskListing vmDiskObj : diksList)
			{
				vLogger.debug(" Before DIskInfo :: " + vmDiskObj.diskController + " " + vmDiskObj.controllerLoc + " : "+ vmDiskObj.controllerNum);
			}

			// Matches are searched in a copy, so removing entries from diksList never disturbs the
			// index loop over the disks.
			ArrayList<VmDiskListing> copyAllDiskList = new ArrayList<VmDiskListing>(diksList);
			VmDiskListing vmDisk = null;

			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();

			try
			{
				// Rejecting DOCTYPE declarations keeps the parser from processing DTDs in the
				// supplied XML. If the feature is not supported, the error is printed and parsing
				// goes on.
				fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e1)
			{
				e1.printStackTrace();
			}

			DocumentBuilder builder = null;

			try
			{
				builder = fact.newDocumentBuilder();
			}
			catch (ParserConfigurationException e1)
			{
				e1.printStackTrace();
			}

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(diskExclusionListXML));

			Document doc = null;

			try
			{
				doc = builder.parse(is);
			}
			catch (SAXException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

			// Any parse failure leaves doc null and stops the backup with
			// NO_DISK_LIST_FOR_BKP_FLTR.
			if (doc == null)
			{
				this.errorCode = ErrorCodes.NO_DISK_LIST_FOR_BKP_FLTR;
				this.errorMsg = "Disk exclusion list could not be parsed";
				this.detailedErrorMsg = "Disk exclusion list could not be parsed";
				vLogger.debug(this.detailedErrorMsg);
				return false;
			}
			// The Details elements are read only when a Disk_Exclusion_Details element exists;
			// each names a disk by ControllerType, ControllerNumber and ControllerLocation.
			// Without that element every disk is kept.
			NodeList diskinfoList = doc.getElementsByTagName("Disk_Exclusion_Details");
			if (diskinfoList.getLength() != 0)
			{
				NodeList list = doc.getElementsByTagName("Details");
				for (int s = 0; s < list.getLength(); s++)
				{
					Element firstPersonElement = (Element) list.item(s);

					String controllerLocStr = firstPersonElement.getAttribute("ControllerLocation");
					String controllerNumStr = firstPersonElement.getAttribute("ControllerNumber");
					String controllerVStr = firstPersonElement.getAttribute("ControllerType");

					String controllerVersion = "";
					int controllerNum = Integer.parseInt(controllerNumStr);
					int controllerLoc = Integer.parseInt(controllerLocStr);

					// ControllerType 1, 2 and 4 mean ide, scsi and sata; for example, type 2,
					// number 0, location 1 removes the scsi disk at 0:1. Type 3 switches to the
					// system-disk rule below.
					if(controllerVStr.equals("1"))
					{
						controllerVersion = "ide";
					}
					else if(controllerVStr.equals("2"))
					{
						controllerVersion = "scsi";
					}
					else if(controllerVStr.equals("4"))
					{
						controllerVersion = "sata";
					}
					else if(controllerVStr.equals("3"))
					{
						controllerNum = 0;
						controllerLoc = 0;
						controllerVersion = "system";
					}
					if(!controllerVersion.equals("system"))
					{
						for(int i = 0; i<copyAllDiskList.size(); i++)
						{
							vmDisk = (VmDiskListing) copyAllDiskList.get(i);

							if(vmDisk.diskController.equals(controllerVersion) && vmDisk.controllerLoc==controllerLoc && vmDisk.controllerNum==controllerNum)
							{
								diksList.remove(vmDisk);
							}
						}
					}
					else // system disk : keep only the 0:0 disks
					{
						// The system-disk rule keeps only disks at controller number 0 and
						// location 0, on any controller type, and removes the rest. If none are
						// left, the backup stops with NO_TYPICAL_0_0_DISK_FOR_JOB.
						for(int i = 0; i<copyAllDiskList.size(); i++)
						{
							vmDisk = (VmDiskListing) copyAllDiskList.get(i);

							if(vmDisk.controllerLoc == 0 && vmDisk.controllerNum == 0)
							{
								continue;
							}
							diksList.remove(vmDisk);
						}
						if(diksList.size() == 0)
						{
							vLogger.debug("No 0:0 disk found");
							this.errorCode = ErrorCodes.NO_TYPICAL_0_0_DISK_FOR_JOB;
							this.errorMsg = "No 0:0 disk found for backup";
							this.detailedErrorMsg = "No 0:0 disk found for system disk backup";
							return false;
						}
					}
				}
			}
		}

		for (VmDiskListing vmDiskObj : diksList)
		{
			vLogger.debug(" After DIskInfo :: " + vmDiskObj.diskController + " " + vmDiskObj.controllerLoc + " : "+ vmDiskObj.controllerNum);
		}

		// removedDiskList maps each disk to back up to its record from the previous disk info, or
		// to itself for a full backup or a new disk. removedDiskListObj is the list written out as
		// this run's disk info.
		Map<VmDiskListing, VmDiskListing> removedDiskList = new HashMap<VmDiskListing, VmDiskListing>();

		ArrayList<VmDiskListing> removedDiskListObj = null;
		if (incrementNumber != 0) // Incremental back up
		{
			Map<String,Class> classOfList = new HashMap<String,Class>();
			classOfList.put("VmDisk", VmDiskListing.class);

			String lastDiskXML_PATH = diskInfoDirectory;
			String diskInfoDir = lastDiskXML_PATH;
			lastDiskXML_PATH += File.separator;
			// Uses the previous increment's file when it is in diskInfoDirectory; otherwise
			// FileUtils.getLatestDiskInfoFile picks from the .info files there. If there is none,
			// the backup stops with DISK_INFO_FILE_NOT_FOUND.
			String diskInfoFile = getLastDiskInfoFileName(diskInfoDir, fullDiskInfoName);
			if(diskInfoFile == null)
			{
				this.errorMsg = "Disk Info file not found";
				this.detailedErrorMsg = "Disk Info file not found";
				this.errorCode = ErrorCodes.DISK_INFO_FILE_NOT_FOUND;
				vLogger.debug("Disk Info previous file not found");
				return false;
			}
			lastDiskXML_PATH += diskInfoFile;

			// The previous disk list is read back with VmDisk registered as the alias of
			// VmDiskListing.
			ArrayList<VmDiskListing> DISKLIST_LAST_INFO = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(FileUtils.readFileAsString(lastDiskXML_PATH), classOfList);

			removedDiskListObj = new ArrayList<VmDiskListing>();

			// Disks are matched by vmDiskUUID. A match takes the previous diskUsedSpace, to which
			// this run's changed length is added later, and gets isNewDisk 0. A disk that was in
			// the previous list but is gone now is not backed up.
			for(VmDiskListing diskListing : diksList)
			{
				Boolean match = false;

				for(VmDiskListing vDiskListing : DISKLIST_LAST_INFO)
				{
					if(diskListing.vmDiskUUID.equals(vDiskListing.vmDiskUUID))
					{
						match = true;

						diskListing.diskUsedSpace = vDiskListing.diskUsedSpace; //here we have to store the useddisk space
						removedDiskList.put(diskListing, vDiskListing);
						removedDiskListObj.add(diskListing);
						diskListing.isNewDisk = 0;
						break;
					}
				}
				// A disk with no earlier record is new (isNewDisk 1) and is queried from change id
				// "*" unless an explicit or _whereItLeft id applies.
				if(!match)
				{
					vLogger.info("Marking as New New Disk :: "+diskListing.vmDiskName+"\n");
					diskListing.isNewDisk = 1;
					removedDiskList.put(diskListing, diskListing);	// a new disk is mapped to itself
					removedDiskListObj.add(diskListing);
				}
			}
		}
		else
		{
			for(VmDiskListing diskListing : diksList)
			{
				removedDiskList.put(diskListing, diskListing);	// each disk is mapped to itself
			}

			// For a full backup, the written list is the same object as diksList, so the
			// used-space updates below land in it directly.
			removedDiskListObj = diksList;
		}


		int BackupDiskCount = removedDiskList.size();

		if(BackupDiskCount == 0)
		{
			errorMsg = "No Disk available for backup";
			detailedErrorMsg = "No Disk available for backup";
			errorCode = ErrorCodes.NO_DISK_LIST_FOR_BKP_FLTR;
			vLogger.debug("No Disk available for backup");
			return false;
		}


		// Each disk gets its own changed-area query and .blockinfo file. A disk whose query fails
		// ends the whole backup, leaving the files already written for earlier disks in directory.
		for (Map.Entry<VmDiskListing, VmDiskListing> diskListing : removedDiskList.entrySet())
		{
			boolean IsNfsDiskPresent = false;

			// Change id precedence: "*" by default, which asks vSphere for all allocated areas. A
			// full backup on an NFS datastore uses the disk's own changeId. An incremental uses
			// the previous record's changeId unless the disk is new. An id from SetDiskCBChangeIDs
			// beats these, and a _whereItLeft disk info beats everything.
			String changeIDKey = "*";	//default changeIDKey
			String blockInfoFileName = diskListing.getKey().vmDiskUUID + "_full.blockinfo";

			if(incrementNumber != 0)
			{
				// For example, UUID abc gives abc_full.blockinfo for a full backup and
				// abc_incr2.blockinfo for increment 2.
				blockInfoFileName = diskListing.getKey().vmDiskUUID + "_"+"incr"+incrementNumber+".blockinfo";
			}

			if(diskUUIDAndCBTChangeID.containsKey(diskListing.getKey().vmDiskUUID))
			{
				changeIDKey = (String) diskUUIDAndCBTChangeID.get(diskListing.getKey().vmDiskUUID);
				vLogger.info("Disk UUID :: "+diskListing.getKey().vmDiskUUID+" ChangeID :: "+ changeIDKey);
			}
			else
			{
				if(incrementNumber == 0)
				{
					// A full NFS disk is flagged so that its whole queried range is later stored
					// as one changed area.
					if(diskListing.getKey().dataStoreType.equals("NFS"))
					{
						changeIDKey = diskListing.getKey().changeId;
						IsNfsDiskPresent = true;
					}
				}
				else
				{
					int newDiskStatus = diskListing.getValue().isNewDisk;
					vLogger.error("CBT ID Not found for the disk : "+diskListing.getKey().vmDiskUUID);
					vLogger.info("Going to Fecth or Skip changed ID for New Disk ::"+newDiskStatus);
					if(newDiskStatus != 1)
					{
						vLogger.info("Fetching ChangeID");
						changeIDKey = diskListing.getValue().changeId;
					}
				}
			}

			// -------------------------------- Set ChangeID for whereItLeft starts ------------------------------------
			String dirLocation = diskInfoDirectory;
			// The trailing separator is dropped so the suffix attaches to the directory name:
			// /data/info/ becomes /data/info, and GetChangeID then looks in
			// /data/info_whereItLeft.
			if(dirLocation.endsWith("/") || dirLocation.endsWith("\\"))//removing "/" or "\" at the end
			{
				dirLocation = dirLocation.substring(0, dirLocation.length()-1);
			}

			String changeIDKeyNew = GetChangeID(dirLocation+"_whereItLeft", diskListing.getKey().vmDiskUUID);
			if(changeIDKeyNew != null)
			{
				vLogger.info("ChangeID : "+changeIDKey+" :: NewChangeID : "+changeIDKeyNew);
				changeIDKey = changeIDKeyNew;
			}
			// -------------------------------- Set ChangeID for whereItLeft ends ------------------------------------

			DiskChangeInfo diskChangeInfo = new DiskChangeInfo();

			int getQueryChangedAreas = CBT_QUERY_FAILED;

			getQueryChangedAreas = getQueryChangedAreas(diskChangeInfo, snapshotInfo, diskListing, changeIDKey, VmObj, incrementNumber);

			// On RETRY the query is repeated from change id "*" with the same output object; a
			// success then is flagged in the XML through isCBTQueryRetrySuccess.
			if (getQueryChangedAreas == CBT_QUERY_RETRY) //CBT query retry
			{
				vLogger.debug("getQueryChangedAreas failed with fileFault :: Doing query with ChangeID as *");
				getQueryChangedAreas = CBT_QUERY_FAILED;

				getQueryChangedAreas = getQueryChangedAreas(diskChangeInfo, snapshotInfo, diskListing, "*", VmObj, incrementNumber);
				if(getQueryChangedAreas == CBT_QUERY_SUCCESS)
				{
					vLogger.debug("Going to set CBT Query Retry Success");
					backup_xml.isCBTQueryRetrySuccess = CBT_QUERY_SUCCESS;
				}
			}

			// Any result other than success, from the first query or the retry, stops the backup
			// with CBT_QUERY_FAILURE.
			if (getQueryChangedAreas != CBT_QUERY_SUCCESS)
			{
				errorMsg = "Unable to retrieve queryChangedDiskAreas even after CBT query retry";
				detailedErrorMsg = "Unable to retrieve queryChangedDiskAreas even after CBT query retry";
				errorCode = ErrorCodes.CBT_QUERY_FAILURE;

				vLogger.debug("Again getQueryChangedAreas failed with Error :: Returning False");
				return false;
			}

			long diskChangeLength = calculateChangeLength(diskChangeInfo);
			vLogger.debug("diskChangeLength :" + diskChangeLength + ":: incrNum ::" + incrementNumber);
			// For NFS disks, the changed areas are replaced by the whole queried range as one
			// extent, for example startOffset 0 and length 10 GiB. The same happens when
			// SphereUtils.CheckCBTTrackingFailedCase judges the change length, increment and
			// snapshot list to be a tracking failure. The used-space update that follows adds the
			// padded length of the final areas, so such disks count their whole range.
			if(IsNfsDiskPresent	|| SphereUtils.CheckCBTTrackingFailedCase(diskChangeLength, incrementNumber,
			allSnapshotListForDebug, vLogger))
			{
				vLogger.debug("isNfsDisk :" + IsNfsDiskPresent + ":: startOffset ::"
				+ diskChangeInfo.startOffset + ":: length ::" + diskChangeInfo.length);
				// Treat the whole queried range as one changed area
				DiskChangeExtent diskChangeExtent = new DiskChangeExtent();
				diskChangeExtent.start = diskChangeInfo.startOffset;
				diskChangeExtent.length = diskChangeInfo.length;
				diskChangeInfo.changedArea = new DiskChangeExtent[1];
				diskChangeInfo.changedArea[0] = diskChangeExtent;
			}
				//set disk used space
			removedDiskListObj.get(removedDiskListObj.indexOf(diskListing.getKey())).diskUsedSpace += calculateChangeLength(diskChangeInfo);

			// The .blockinfo goes into the zip list under its bare name, and into the name list
			// passed alongside it to zipFiles.
			savedFileList.put(directory + blockInfoFileName, blockInfoFileName);

			eliminatedFilesFromZipDeletion.add(blockInfoFileName);

			// Written into directory, where its savedFileList entry points, before the zip is
			// built.
			FileUtils.writeStringAsFile(XmlUtils.ObjToXML(diskChangeInfo), directory + blockInfoFileName);

		}// End of Disk Change Info loop

		/*
		 * Write the disk list to both the backup directory and the disk info directory
		 */

		String diskXmlStr = XmlUtils.ObjToXML(removedDiskListObj);

		// The same disk list goes into the backup directory for the zip, and into
		// diskInfoDirectory, where the next incremental's getLastDiskInfoFileName and GetChangeID
		// look for disk info.
		FileUtils.writeStringAsFile(diskXmlStr, directory + diskXmlName);

		FileUtils.writeStringAsFile(diskXmlStr, diskInfoDirectory + diskXmlName);

		savedFileList.put(directory + diskXmlName, diskXmlName);
		eliminatedFilesFromZipDeletion.add(diskXmlName);

		// Builds config_full.zip or config_incr<n>.zip in directory from savedFileList; a false
		// result stops the backup with BKP_ZIP_FAILED.
		if (!FileUtils.zipFiles(savedFileList, directory, lastDiskInfoName, eliminatedFilesFromZipDeletion))
		{
			// Ziping got failed
			errorMsg = "Ziping of backup files failed";
			detailedErrorMsg = "Ziping of backup files failed";

			errorCode = ErrorCodes.BKP_ZIP_FAILED;
			vLogger.debug("Ziping of backup files failed");
			return false;
		}

		// Remove the other .info files from the directory after zipping
		String[] infoFilesName = FileUtils.filterFilesInFolder_Extension(directory, ".info");
		ArrayList<String> toBeDeletedFiles = new ArrayList<String>();
		for (String infoFile : infoFilesName)
		{
			if (!infoFile.equals(diskXmlName))
			{
				toBeDeletedFiles.add(directory + infoFile);
			}
		}
		if (toBeDeletedFiles.size() > 0)
		{
			FileUtils.deleteFile(toBeDeletedFiles);
		}
		return true;
	}

	/**
	 * Returns the byte count the changed areas occupy after rounding. Example: areas (start 0,
	 * length 100000) and (start 200000, length 524288). The first adds 100000 plus 424288 of
	 * padding. The second starts 100000 bytes after the first ends, which is under 524288, so it
	 * adds 524288 plus that 100000 gap, for a total of 1148576. A null changedArea gives 0.
	 */
	private long calculateChangeLength(DiskChangeInfo diskChangeInfo)
	{
		long diskChangeLength = 0;
		if (diskChangeInfo.changedArea != null)
		{
			for (int i = 0; i < diskChangeInfo.changedArea.length; i++)
			{
				diskChangeLength += diskChangeInfo.changedArea[i].length;

				// Areas are padded up to 512 KB, or joined with the gap to the previous area when it is smaller
				long remainder = diskChangeInfo.changedArea[i].length % 524288;
				if (i > 0)
				{
					long lastBlockEndPoint = diskChangeInfo.changedArea[i - 1].start + diskChangeInfo.changedArea[i - 1].length;

					if ((diskChangeInfo.changedArea[i].start - lastBlockEndPoint) < 524288)
					{
						diskChangeLength += (diskChangeInfo.changedArea[i].start - lastBlockEndPoint);
					}
					else
					{
						diskChangeLength += (remainder > 0) ? (524288 - remainder) : 0;
					}
				}
				else
				{
					diskChangeLength += (remainder > 0) ? (524288 - remainder) : 0;
				}
			}
		}
		return diskChangeLength;
	}

	/**
	 * Returns the text of the element's first child when that child is character data (text, CDATA
	 * or a comment), else "?", as for an empty element or one that starts with a child element.
	 * Only the first child is read.
	 */
	public static String getCharacterDataFromElement(Element e)
	{
		Node child = e.getFirstChild();
		if (child instanceof CharacterData)
		{
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "?";
	}

	/**
	 * Saves the VM's .vmx, and through folder pages its .nvram, into directory, starting from an
	 * empty savedFileList. On a vCenter, unless StringUtil.compareVersion ranks 6.7.3 above the
	 * host API version, the .vmx is first fetched from each parent host in turn, and the first
	 * success returns true. Otherwise, or if every host fails, the VM's folders are listed and
	 * matching files fetched. The result is then true only if a %2evmx? href was downloaded; any
	 * exception gives false.
	 */
	private boolean downloadBackupFiles(VirtualMachine machine, String vmDC_PATH, String directory)
	{
		try
		{
			ArrayList<String> fileAlreadyDownloaded = new ArrayList<String>();
			savedFileList.clear();
			String candidateHostApi = SphereUtils.GetHostAPIVersion(connection);
			int ans = StringUtil.compareVersion("6.7.3", candidateHostApi);
			vLogger.debug("hostVersion :: " + candidateHostApi);
			if(SphereUtils.isVcenter(connection) && ans != StringUtil.FIRST_VERSION_IS_HIGHER)
			{
				{
					vLogger.debug("Downloading VMX using one time call");
					vLogger.debug("Downloading only VMX. Skipping nvram");

					try
					{
						// Requests sent straight to a host use the fixed dcPath ha-datacenter
						// rather than the datacenter's own name.
						String datacenterName = "ha-datacenter";

						HostSystem[] allHost = SphereUtils.GetVMParentHost(connection, machine, vLogger);
						HostSystem lastHost;

						vLogger.debug("Count of hosts mounted to the VM : " + allHost.length);
						if (allHost != null)
						{
							for (int j = 0; j < allHost.length; j++)
							{
								try
								{
									lastHost = allHost[j];
									vLogger.debug("Checking VMX in the host : " + lastHost.getName());
									String serverUrl = "https://" + lastHost.getName();

									String vmPathName = machine.getConfig().getFiles().vmPathName;
									int datastoreEnd = vmPathName.indexOf(93);
									String serverDirectoryName = vmPathName.substring(datastoreEnd + 1).trim();
									// datastoreEnd marks where the datastore name ends in
									// vmPathName. The text after it is the .vmx path on the
									// datastore, and the text from the second character up to it
									// is the datastore name, which is also recorded in the XML.
									String dataStoreName = vmPathName.substring(1, datastoreEnd).trim();
									backup_xml.datastoreName = dataStoreName;

									HttpURLConnection inputHTTPConnection = null;

									boolean twoTimeEncoding = false;

									String dataCenterDS = datacenterName + dataStoreName;
									// SphereUtils.DoubleEncoding checks the datacenter and
									// datastore names together against its problem characters. If
									// it says so, both names are URL-encoded twice, while the
									// directory path is used as it stands.
									twoTimeEncoding = SphereUtils.DoubleEncoding(SphereUtils.problematicChars,
													dataCenterDS);
									vLogger.debug("twoTimeEncoding :" + twoTimeEncoding);

									datacenterName = urlEncodeTheString(datacenterName, "UTF-8", twoTimeEncoding);
									dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
									vLogger.debug("serverDirectoryName :" + serverDirectoryName + ":: dataCenterName ::"
													+ datacenterName + ":: dataStoreName ::" + dataStoreName);

									String configFileURL = serverUrl + "/folder/" + serverDirectoryName + "?dcPath="
																	+ datacenterName + "&dsName=" + dataStoreName;
									// Turns any HTML-escaped &amp; back into a plain & in the
									// query.
									configFileURL = configFileURL.replaceAll("&amp;", "&");
									vLogger.debug("Configuration file URL : " + configFileURL);

									String cookieString = SphereUtils.GetCGIFileDownloadCookie(connection, configFileURL, vLogger);
									inputHTTPConnection = SphereUtils.getInputHTTPConnection(cookieString,
																	configFileURL);

									int startIndex = configFileURL.lastIndexOf("/");
									int endIndex = configFileURL.indexOf("?");
									// The saved name is the URL-decoded text between the last /
									// and the first ?: .../folder/vm1/vm1.vmx?dcPath=... gives
									// vm1.vmx, and an encoded name such as vm%201.vmx becomes vm
									// 1.vmx.
									String fileName = configFileURL.substring(startIndex + 1, endIndex);
									fileName = URLDecoder.decode(fileName, "UTF-8");

									String fileToBeSaved = null;
									if (directory.endsWith(File.separator))
										fileToBeSaved = directory + fileName;
									else
										fileToBeSaved = directory + File.separator + fileName;

									boolean status = SphereUtils.GetHTTPStreamAsFile(inputHTTPConnection,
													fileToBeSaved);
									if (status)
									{
										// Success records the .vmx and returns at once, so this
										// path fetches no .nvram.
										fileAlreadyDownloaded.add("%2evmx?");
										savedFileList.put(fileToBeSaved, fileName);
										return true;
									}
								}
								catch (Exception e)
								{
									vLogger.debug("Downloading VMX : Exception - {}", e);
									vLogger.debug("VMX File backup failed");
								}
							}
						}
					}
					catch (Exception ex)
					{
						vLogger.debug("Downloading VMX : Exception - {}", ex);
						vLogger.debug("VMX File backup failed");
					}

					vLogger.debug("Downloading VMX using one time call is not worked. Fallbacking to folder server call");
				}
			}

			String serverUrl = machine.getServerConnection().getUrl().toString();
			serverUrl = serverUrl.replace("/sdk", "");

			// Four places are searched in order: the .vmx path, then the snapshot, suspend and log
			// directories.
			String vmPath[] = getVmFolders(machine);

			for (String vmCfgPath : vmPath)
			{
				String facetUrl = generateServerUrl(vmCfgPath, serverUrl, vmDC_PATH, machine.getServerConnection());
				String htmlContentStr = getHtmlContent(machine.getServerConnection(), facetUrl);
				if (htmlContentStr == null)
				{
					vLogger.debug("Html Content is empty for URL : " + facetUrl);
					continue;
				}

				// Only anchors whose href contains an entry of filesToBeDownloaded are fetched,
				// each with the session cookie through getHtmlFile. A file that fails is logged
				// and the scan continues.
				ArrayList<String> arrayHREFs = parseHtmlForHref(htmlContentStr);
				if (!arrayHREFs.isEmpty())
				{
					for (String hrefValue : arrayHREFs)
					{
						boolean isFileToBeDownloaded = false;
						String fileNameToDownload = null;
						for (String fileName : filesToBeDownloaded)
						{
							if (hrefValue.contains(fileName))
							{
								isFileToBeDownloaded = true;
								fileNameToDownload = fileName;
								break;
							}
						}
						if (!isFileToBeDownloaded)
							continue;

						try
						{
							{
								boolean status = getHtmlFile(machine.getServerConnection(), serverUrl + hrefValue,
												directory);
								if (status)
								{
									fileAlreadyDownloaded.add(fileNameToDownload);
								}
							}
						}
						catch (Exception e)
						{
							vLogger.debug("downloadBackupFiles : Exception - {}", e);
							vLogger.debug("File backup failed : " + hrefValue);
						}

						if (fileAlreadyDownloaded.size() == filesToBeDownloaded.length)
							break;
					}
				}
				else
				{
					vLogger.debug("No Hrefs found in HTML content : " + facetUrl);
				}
			}
			// Only an href matched by the "%2evmx?" entry satisfies this check; a plain .vmx?
			// match alone leaves the result false.
			if (!fileAlreadyDownloaded.contains("%2evmx?"))
			{
				errorCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
				vLogger.debug("VMX file not backuped");
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			errorCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
			vLogger.debug("downloadBackupFiles : Exception2 - {}", e);
			return false;
		}
	}

	/**
	 * Returns the .vmx path and the snapshot, suspend and log directories, in that order, in the
	 * bracketed datastore form that the parsers below split.
	 */
	private static String[] getVmFolders(VirtualMachine vmInsance)
	{
		String[] vmPath = new String[4];
		VirtualMachineFileInfo vmFileInfo = vmInsance.getConfig().getFiles();

		vmPath[0] = vmFileInfo.vmPathName;
		vmPath[1] = vmFileInfo.snapshotDirectory;
		vmPath[2] = vmFileInfo.suspendDirectory;
		vmPath[3] = vmFileInfo.logDirectory;

		return vmPath;
	}

	/**
	 * Returns the given name when that file exists in targetDir; otherwise returns whatever
	 * FileUtils.getLatestDiskInfoFile picks among targetDir's .info files, which may be null.
	 * targetDir must end with a separator because the name is appended directly.
	 */
	private static String getLastDiskInfoFileName(String targetDir, String lastDiskInfoXmlName)
	{
		if (FileUtils.isFilePresent(targetDir + lastDiskInfoXmlName))
		{
			return lastDiskInfoXmlName;
		}

		String name = FileUtils.getLatestDiskInfoFile(FileUtils.filterFilesInFolder_Extension(targetDir, ".info"), targetDir);
		return name;
	}

	/**
	 * getChangeTrackingEnabled returns a Boolean. A null config, or an unset flag that fails on
	 * unboxing, throws NullPointerException, and both count as CBT disabled.
	 */
	private boolean isCBTEnabledForVM(VirtualMachine VmObj)
	{
		try
		{
			return VmObj.getConfig().getChangeTrackingEnabled();
		}
		catch (NullPointerException e)
		{
			vLogger.debug("isCBTEnabledForVM : Exception - {}", e);
			return false;
		}
	}

	/**
	 * Downloads the URL into targetDir under the URL-decoded text between the last / and the first
	 * ?, replacing any file of that name, and records it in savedFileList. Errors propagate to the
	 * caller, which logs them and moves on.
	 */
	private boolean getHtmlFile(ServerConnection connection, String urlString, String targetDir) throws Exception
	{
		int startIndex = urlString.lastIndexOf("/");
		int endIndex = urlString.indexOf("?");
		String fileNameOrig = urlString.substring(startIndex + 1, endIndex);
		fileNameOrig = URLDecoder.decode(fileNameOrig, "UTF-8");
		String fileName = null;

		if (targetDir.endsWith(File.separator))
			fileName = targetDir + fileNameOrig;
		else
			fileName = targetDir + File.separator + fileNameOrig;

		FileOutputStream outstream = new FileOutputStream(fileName);

		InputStream urlStream;
		/* http:// <host> : <port> /folder/...../....... ? */
		HttpURLConnection cgicon = getHTTPConnection(connection, urlString.replaceAll("&amp;", "&"));
		urlStream = cgicon.getInputStream();

		int bytesread = -1;
		// Copies in 100 KB chunks until read returns -1.
		byte[] buffer = new byte[100 * 1024];
		while ((bytesread = urlStream.read(buffer)) != -1)
		{
			outstream.write(buffer, 0, bytesread);
		}

		outstream.close();
		urlStream.close();
		savedFileList.put(fileName, fileNameOrig);
		return true;
	}

	/**
	 * Returns the page as one string without line breaks, since readLine drops them, or null on
	 * any failure; parseHtmlForHref then searches this single string.
	 */
	String getHtmlContent(ServerConnection connection, String urlString)
	{
		HttpURLConnection conn;
		String line;

		try
		{
			conn = getHTTPConnection(connection, urlString);

			// read the output from the server
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			StringBuffer htmlContent = new StringBuffer();

			while ((line = reader.readLine()) != null)
			{
				htmlContent.append(line);
			}
			reader.close();

			return htmlContent.toString();
		}
		catch (Exception e)
		{
			vLogger.debug("getHtmlContent : Exception - {}", e);
			return null;
		}
	}

	/*
	 * Fetch the href values from the html content
	 */
	private static ArrayList<String> parseHtmlForHref(String htmlContent)
	{
		ArrayList<String> result = new ArrayList<String>();

		// Non-greedily captures the quoted value of each anchor whose first attribute is href; for
		// example, <a href="/folder/vm1/vm1%2evmx?dcPath=dc&amp;dsName=ds1"> yields the text
		// inside the quotes. Anchors with another attribute before href are not matched.
		Pattern pattern = Pattern.compile("<a\\s+href=\"(.+?)\"", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(htmlContent);

		while (matcher.find())
			result.add(matcher.group(1));

		return result;
	}

	/**
	 * Splits a datastore path into datastore and folder: "[ds1] vm1/" gives ds1 and vm1, with
	 * removeTailingSlash dropping the slash, while "[ds1]" gives ds1 and null.
	 */
	private static String[] parseDatastoreAndFoldername(String remainder)
	{
		int dataStoreEndIndex = remainder.indexOf(']');
		String[] result = new String[2];

		result[0] = remainder.substring(1, dataStoreEndIndex);

		if (dataStoreEndIndex == remainder.length() - 1)
			result[1] = null;
		else
		{
			result[1] = remainder.substring(dataStoreEndIndex + 2); // skip the closing ']' and the following space
			result[1] = SphereUtils.removeTailingSlash(result[1]);
		}

		return result;
	}

	/**
	 * Splits a file path into datastore, folder and file: "[ds1] vm1/vm1.vmx" gives ds1, vm1 and
	 * vm1.vmx, and "[ds1] vm1.vmx" gives ds1, null and vm1.vmx. The folder is everything before
	 * the last /.
	 */
	private static String[] parseDatastoreAndFolderAndFilename(String remainder)
	{
		int dataStoreEndIndex = remainder.indexOf(']');
		int folderNameEndIndex = remainder.lastIndexOf('/');

		String[] result = new String[3];

		result[0] = remainder.substring(1, dataStoreEndIndex);

		if (folderNameEndIndex == -1)
		{
			result[1] = null;
			result[2] = remainder.substring(dataStoreEndIndex + 2);
		}
		else
		{
			result[1] = remainder.substring(dataStoreEndIndex + 2, folderNameEndIndex);
			result[1] = SphereUtils.removeTailingSlash(result[1]);

			result[2] = remainder.substring(folderNameEndIndex + 1);
		}

		return result;
	}

	/*
	 * Builds the folder URL; the datacenter and datastore names may need two time url encoding
	 */
	private String generateServerUrl(String vmCfgPath, String serverURL, String dataCenterName
	, ServerConnection connection)
	{
		boolean twoTimeEncoding;
		String[] result = null;

		if (vmCfgPath.endsWith(".vmx"))
		{
			result = parseDatastoreAndFolderAndFilename(vmCfgPath);
			backup_xml.datastoreName = result[0];
		}
		else
			result = parseDatastoreAndFoldername(vmCfgPath);

		String dataStoreName = result[0];
		String serverDirectoryName = result[1];

		try
		{
			String vmFolderURL = SphereUtils.GetVMFolderURL(connection, serverURL, dataCenterName, dataStoreName
			, serverDirectoryName, vLogger);
			if (vmFolderURL != null)
			{
				vLogger.debug("Constructed VM folder to get configurations : " + vmFolderURL);
				return vmFolderURL;
			}
			else
			{
				vLogger.debug("Failed to get VM folder : " + vmFolderURL);
			}
		}
		catch (Exception e)
		{
			vLogger.debug("Failed to get VM folder Exception (Ignorable) : ", e);
		}
		String dataCenterDS = dataCenterName + dataStoreName;
		twoTimeEncoding = SphereUtils.DoubleEncoding(SphereUtils.problematicChars, dataCenterDS);
		vLogger.debug("twoTimeEncoding :" + twoTimeEncoding);

		if (serverDirectoryName != null)
			serverDirectoryName = urlEncodeTheString(serverDirectoryName, "UTF-8", false);
		// The directory is encoded once, while the datacenter and datastore names follow
		// DoubleEncoding; URLEncoder also turns / into %2F and spaces into +.
		dataCenterName = urlEncodeTheString(dataCenterName, "UTF-8", twoTimeEncoding);
		dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
		vLogger.debug("serverDirectoryName :" + serverDirectoryName + ":: dataCenterName ::" + dataCenterName + ":: dataStoreName ::" + dataStoreName);

		if (serverDirectoryName == null)
			return serverURL + "/folder?dcPath=" + dataCenterName + "&dsName=" + dataStoreName;

		return serverURL + "/folder/" + serverDirectoryName + "?dcPath=" + dataCenterName + "&dsName=" + dataStoreName;
	}

	/**
	 * Opens a connection to a datastore file URL carrying the current vSphere session cookie from
	 * the web service client, and calls connect before returning so callers can read at once.
	 */
	public static HttpURLConnection getHTTPConnection(ServerConnection connection, String urlString) throws Exception
	{
		HttpURLConnection urlconnection;

		String cookie = connection.getVimService().getWsc().getCookie();

		URL url = new URL(urlString);
		urlconnection = (HttpURLConnection) url.openConnection();

		urlconnection.setDoInput(true);
		urlconnection.setDoOutput(true);
		urlconnection.setAllowUserInteraction(true);
		urlconnection.setRequestProperty("Cookie", cookie);

		urlconnection.connect();

		return urlconnection;
	}

	/**
	 * Queries the changed areas of one disk in the snapshot, from offset 0 and changeIDKey, and
	 * copies them into diskChangeInfo only on success. A FileFault during an incremental returns
	 * RETRY. During a full backup a FileFault, like any other RemoteException, sets errorMsg and
	 * detailedErrorMsg and returns FAILED.
	 */
	public int getQueryChangedAreas(DiskChangeInfo diskChangeInfo, VirtualMachineSnapshot snapshotInfo
	, Map.Entry<VmDiskListing, VmDiskListing> diskListing, String changeIDKey, VirtualMachine machine
	, int incrementNumber)
	{
		System.out.println("<getQueryChangedAreas> Get the Changed/Used Areas of the Disk :: ");

		int cbtQueryStatus = CBT_QUERY_SUCCESS;

		long LocalStartOffset = 0;

		DiskChangeInfo LocalDiskChangeInfo = new DiskChangeInfo();

		//getting diskChangedAreas through query changedDiskAreas method
		try
		{
			LocalDiskChangeInfo = machine.queryChangedDiskAreas(snapshotInfo, diskListing.getKey().deviceKey, LocalStartOffset, changeIDKey);
			vLogger.debug("changeID - {} , LengthOfChangeCalculated - {}, StartOffset - {}", changeIDKey, String.valueOf(LocalDiskChangeInfo.length), String.valueOf(LocalStartOffset));

			int errorCaseCount = 0;
			// Error Case Checking : the query did not cover the whole disk
			if (LocalDiskChangeInfo.length < ((diskListing
							.getKey().CapacityInKB) * 1024l)	)
			{
				// One answer can cover less than the whole disk, so queries continue from the
				// covered length and their areas are appended until the covered range reaches the
				// capacity. For example, a 10 GiB disk answered up to 4 GiB is queried again from
				// 4 GiB. The long literal keeps capacity times 1024 in long arithmetic.
				while (LocalDiskChangeInfo.length < ((diskListing.getKey().CapacityInKB) * 1024l)	)
				{

					DiskChangeInfo LocalDiskChangeInfoForErrorCase = new DiskChangeInfo();
					DiskChangeInfo diskChangeInfoForErrorCase = new DiskChangeInfo();

					// Error Case : Getting LocalDiskChange Info
					LocalDiskChangeInfoForErrorCase = machine.queryChangedDiskAreas(snapshotInfo
									, diskListing.getKey().deviceKey, LocalDiskChangeInfo.length, changeIDKey);
					vLogger.debug("changeID - {} , Error Case LocalLengthOfChangeCalculated - {}, Error Case LocalStartOffset - {}"
						, changeIDKey, String.valueOf(LocalDiskChangeInfoForErrorCase.length), String.valueOf(errorCaseCount));

					//Copy changedArea
					if (LocalDiskChangeInfo.changedArea == null)
						LocalDiskChangeInfo.changedArea = new DiskChangeExtent[0];
					// Null area arrays become empty ones so the two results can be joined, with
					// the earlier areas first.
					if (LocalDiskChangeInfoForErrorCase.changedArea == null)
						LocalDiskChangeInfoForErrorCase.changedArea = new DiskChangeExtent[0];
					diskChangeInfoForErrorCase.changedArea = new DiskChangeExtent[LocalDiskChangeInfo.changedArea.length+LocalDiskChangeInfoForErrorCase.changedArea.length];
					vLogger.debug("Error Case New ChangeArea length : ",diskChangeInfoForErrorCase.changedArea.length);

					System.arraycopy(LocalDiskChangeInfo.changedArea,0,diskChangeInfoForErrorCase.changedArea,0,LocalDiskChangeInfo.changedArea.length);
					System.arraycopy(LocalDiskChangeInfoForErrorCase.changedArea,0,diskChangeInfoForErrorCase.changedArea,LocalDiskChangeInfo.changedArea.length,LocalDiskChangeInfoForErrorCase.changedArea.length);
					// The merged length is where the newest answer ends, its startOffset plus its
					// length, so the next query starts from there.
					diskChangeInfoForErrorCase.length = LocalDiskChangeInfoForErrorCase.startOffset + LocalDiskChangeInfoForErrorCase.length;

					LocalDiskChangeInfo = diskChangeInfoForErrorCase;
					errorCaseCount++;
				}
				// The merged result is described from the start of the disk, so startOffset is set
				// back to 0.
				LocalDiskChangeInfo.startOffset = 0;

				vLogger.debug("changeID - {} , LocalLengthOfChangeCalculated - {}, LocalStartOffset - {}"
					, changeIDKey, String.valueOf(LocalDiskChangeInfo.length), String.valueOf(errorCaseCount));
			}

		}
		catch (RemoteException e)
		{
			vLogger.debug("Device Key:" + diskListing.getKey().deviceKey + ", changeID:" + changeIDKey + ", DiskPath:" + diskListing.getKey().vmDiskPath);
			vLogger.debug("performBackupVmFiles : Exception - {}", e);
			// A FileFault is recognised by the exception's text. An incremental gets RETRY; a full
			// backup fails at once and keeps the exception message as the detail.
			if (e.toString().contains("com.vmware.vim25.FileFault"))
			{
				vLogger.debug("Unable to retrieve queryChangedDiskAreas : FileFault Exception");
				cbtQueryStatus = CBT_QUERY_RETRY;

				if (incrementNumber == 0)
				{
					errorMsg = "Proceed with the Error :: Unable to retrieve queryChangedDiskAreas : FileFault Exception";
					detailedErrorMsg = e.getMessage();
					cbtQueryStatus = CBT_QUERY_FAILED;
				}
			}
			else
			{
				errorMsg = "Unable to retrieve queryChangedDiskAreas";
				detailedErrorMsg = e.getMessage();

				vLogger.debug("Unable to retieve queryChangedDiskAreas");
				cbtQueryStatus = CBT_QUERY_FAILED;
			}
		}

		// The caller's object is filled only on success, field by field and with a fresh copy of
		// the area array; on RETRY or FAILED it stays as passed in.
		if (cbtQueryStatus == CBT_QUERY_SUCCESS)
		{
			diskChangeInfo.startOffset = LocalDiskChangeInfo.startOffset;
			diskChangeInfo.length = LocalDiskChangeInfo.length;
			if (LocalDiskChangeInfo.changedArea != null)
			{
				System.out.println("##############Copying the diskchangedArea to the obj$$$$$$$$$$$$::"+ LocalDiskChangeInfo.changedArea.length);

				diskChangeInfo.changedArea = new DiskChangeExtent[LocalDiskChangeInfo.changedArea.length];

				System.arraycopy(LocalDiskChangeInfo.changedArea, 0, diskChangeInfo.changedArea, 0, LocalDiskChangeInfo.changedArea.length);
			}
		}

		return cbtQueryStatus;
	}

	/**
	 * Encodes with URLEncoder's form rules, once or twice. Example: "ds 1" gives ds+1 after one
	 * pass and ds%2B1 after two, since the second pass encodes the + itself. On an unsupported
	 * encoding, the string is returned as far as it got.
	 */
	public String urlEncodeTheString(String string, String stringEncoding, Boolean twoTimeEncoding)
	{
		try
		{
			if(twoTimeEncoding)// If two time encoding is required, we are performing URLEncoding two times
			{
				string = URLEncoder.encode(string, stringEncoding);
				string = URLEncoder.encode(string, stringEncoding);
			}
			else
				string = URLEncoder.encode(string, stringEncoding);
		}
		catch (UnsupportedEncodingException e)
		{
			vLogger.debug("urlEncodeTheString : Encode Fails for string - {}", string);
			vLogger.debug("urlEncodeTheString : Exception - {}", e);
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Finds one disk's change id in the newest disk info under dirPath. Any file whose name
	 * contains .info counts, and files are ranked by the number in incr<n>.info names, all others
	 * as 0. The highest is read, and the changeId of the last record with that UUID is returned.
	 * The result is null when no record matches or the directory is missing or empty. Example:
	 * Disks_full.info, Disks_incr1.info and Disks_incr3.info make Disks_incr3.info the one read.
	 */
	public String GetChangeID(String dirPath, String vmDiskUuid)
	{
		String changeId = null;

		vLogger.info("Disk Info directory for whereItLeftOf : " + dirPath);
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.indexOf(".info") != -1;
			}
		};

		File[] infoFiles = new File(dirPath).listFiles(filter);

		if (infoFiles != null && infoFiles.length > 0)
		{
			ArrayList<String> sortedAllDiskInfoList = new ArrayList<String>();

			for (File file : infoFiles)
			{
				vLogger.info("Disk Info file : " + file.toString());
				sortedAllDiskInfoList.add(file.toString());
			}

			// Collections.sort is stable, so files that all rank 0 keep listFiles' order, and the
			// last of them is read.
			Collections.sort(sortedAllDiskInfoList, java.util.Comparator.comparingInt((String f) -> f.matches(".*incr\\d+\\.info") ? Integer.parseInt(f.replaceAll(".*incr(\\d+)\\.info", "$1")) : 0));
			String maxNumberedInfoFile = sortedAllDiskInfoList.get(sortedAllDiskInfoList.size() - 1);

			Map<String, Class> classOfList = new HashMap<String, Class>();
			classOfList.put("VmDisk", VmDiskListing.class);

			vLogger.info("Last Disk Info file : " + maxNumberedInfoFile);
			ArrayList<VmDiskListing> diskList = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(FileUtils.readFileAsString(maxNumberedInfoFile), classOfList);

			vLogger.info("Disks size : " + diskList.size());
			for (VmDiskListing diskListing : diskList)
			{
				if (diskListing.vmDiskUUID.equals(vmDiskUuid))
				{
					changeId = diskListing.changeId;
				}
			}
		}
		else
		{
			vLogger.info("No files in : " + dirPath);
		}
		return changeId;
	}

	/**
	 * Loads disk UUID to change id pairs from a DiskChangeIDs XML into diskUUIDAndCBTChangeID. A
	 * later entry for the same UUID replaces an earlier one, and null or empty input changes
	 * nothing. Loaded pairs stay for later backups on this instance, and they must be loaded
	 * before backupVmFiles to be used.
	 */
	public void SetDiskCBChangeIDs(String diskCBTObjXML)
	{
		if (diskCBTObjXML != null && !diskCBTObjXML.isEmpty())
		{
			Map<String, Class> classOfList = new HashMap<String, Class>();
			classOfList.put("DiskChangeIDs", DiskChangeIDs.class);
			classOfList.put("DiskCBT", DiskCBT.class);

			DiskChangeIDs diskChangeIDsObj = (DiskChangeIDs) XmlUtils.XMLtoObj(diskCBTObjXML, classOfList);

			if (diskChangeIDsObj.diskChangeIDList != null)
			{
				for (DiskCBT diskCBTObj : diskChangeIDsObj.diskChangeIDList)
				{
					vLogger.info("Disk UUID :: " + diskCBTObj.vmDiskUUID + " ChangeID :: " + diskCBTObj.changeId);
					diskUUIDAndCBTChangeID.put(diskCBTObj.vmDiskUUID, diskCBTObj.changeId);
				}
			}
		}
	}
}
