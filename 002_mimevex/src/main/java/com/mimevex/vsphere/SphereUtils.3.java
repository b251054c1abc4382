package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.VirtualMachine;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers that run a program inside a vSphere guest through guest operations, copy its
 * result file into the local working directory, and report the outcome. The report is either XML
 * from _guestosxml or, for Oracle, a boolean plus errorMessage.
 */
public class SphereUtils {
	private static boolean oracleExist = false; 
	private static String errorMessage;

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
			// An empty path falls back to the guest OS drive. A null path throws
			// NullPointerException here.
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
			// The argument starts with a space and ends with a backslash, giving "
			// /DIR=<winDir>\AppAware\".
			spec.arguments += " " + "/DIR=" + winDir + "\\AppAware\\";
			
			logger.debug("GuestProgramSpecification arguments is " + spec.arguments); 

			if (!RunProgramInsideGuest(logger, spec, guestProcMgr, auth, vm, vssExeFlag)) {
				logger.debug("performAppAwareLogTruncationInGuestOs:RunProgramInsideGuest:vss::" + guestosxml.toString());
				// Only the value 1 counts as set for replication and ignoreFailure. Together they
				// pick one of four error codes, and every failure branch below follows the same
				// pattern.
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
			// When vssExeFlag is not 1, no result files are read and the call reports the success
			// message.
			if (vssExeFlag == 1) {
				logger.debug("FILE OPERATION STARTS.......");
				logger.debug("g_statusFilePath.......  " + remoteFilePath);
				// The local copy sits in the JVM working directory, so every run overwrites the
				// same file.
				String localFile = currDirectory + "\\WriterStatus.txt";
				// ApplicationDetails.xml is downloaded before the writer status file. If it fails,
				// the method returns before WriterStatus.txt is fetched.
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
					// Lines are joined with no separator, so status is the whole file on one line.
					// An empty file leaves status as "", and any text other than the three known
					// values falls through to the generic success reply.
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
				// If the buffer holds no '<', indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException. Otherwise everything before the first '<' is
				// dropped, NUL characters are removed, and the local file is overwritten with the
				// result.
				String stringMessage = buffer.substring(buffer.indexOf("<"));
				String message = stringMessage.replace("\0", "");
				FileUtils.writeStringAsFile(message, FILENAME);

				if (!status.isEmpty()) {
					logger.debug("status is not empty");
					guestosxml.writerstatus = status;
					// The reply is built from the raw concatenated file text in status, not from
					// guestosxml, and the text before '<' is still in it.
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

		// Returns false when the program run or status download fails, or when no Oracle is found.
		// Otherwise it returns true, and a non-empty errorMessage then carries the per-SID
		// failures.
		boolean Oracle_Check = false;
		// Both errorMessage and oracleExist are static, so they are shared by all calls. Each call
		// clears errorMessage first so that text from an earlier call does not leak into its
		// result.
		errorMessage = "";
		logger.debug("<Backup><RunOracleClientInGuestMachine> Going to run Oracle Client in Guest machine");
		GuestProgramSpec spec = new GuestProgramSpec();

		String guestFullName = vm.getGuest().guestFullName;
		GuestOperationsManager gom = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();

		GuestProcessManager guestProcMgr = gom.getProcessManager(vm);
		GuestFileManager fileManager = gom.getFileManager(vm);

		String winDir = "";

		String OracleStatusFilePath;

		// Any guest whose full name lacks "windows" in any case is handled as Linux.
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
			// Only this flag pair sends the size converted from GB to bytes. Every other pair
			// sends the raw GB number. For example, flags 0 and 1 with "DB1", "SVC1" and 5 give "0
			// DB1 SVC1 1 5", and then " /DIR=<winDir>\AppAwareOracle\" is appended.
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
			spec.arguments += " " + "/DIR=" + winDir + "\\AppAwareOracle\\";
			logger.debug("<Backup><RunOracleClientInGuestMachine> ARGUEMENTS::" + spec.arguments);
			OracleStatusFilePath = winDir + "\\AppAwareOracle\\OracleConsistentStatus.xml";

			boolean result_check = RunProgramInsideGuest(logger, spec, auth, vm);
			// A failed Windows run returns false with errorMessage still empty.
			if (!result_check)
				return false;
			else
				logger.debug("<Backup><RunOracleClientInGuestMachine> Finished RunProgramInsideGuest.....");
		} else {
			String username = auth.getUsername();
			if (Installpath.isEmpty()) {
				logger.debug("GuestProccesing Installation path is empty, so setting it to default path");
				// With no install path, a non-root user defaults to /home/<username>, and root
				// defaults to /home.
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
			// Reset before the Linux run. If it is still false after a failed run, errorMessage is
			// cleared so that no message is reported.
			oracleExist = false;
			Oracle_Check = RunProgramInsideGuestLinux(logger, spec, guestProcMgr, fileManager, auth, vm,
					auth.username, auth.password, DatabaseName, ServiceName, ShadowCopyFlag, TruncateFlag,
					spaceToBeFreedInGb);

			if (!Oracle_Check) {
				if (!oracleExist) {
					errorMessage = "";
				}
				return false;
			}

			OracleStatusFilePath = winDir + "/AppAwareOracle/OracleConsistentStatus.xml";
			logger.debug("<Backup><RunOracleClientInGuestMachine> StatusFilePath:: " + OracleStatusFilePath);
		}

		// With ShadowCopyFlag 1 the status file is never downloaded, and success depends only on
		// the guest program run.
		if (ShadowCopyFlag == 1) {

			return true;
		}

		/* Construct Status_File name */
		String currDirectory = new StringBuilder(System.getProperty("user.dir")).toString();
		String localFile = currDirectory + "\\OracleConsistentStatus.xml";

		try {
			// An interruption during the download is treated the same as a failed download.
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
			NodeList nList = doc.getElementsByTagName("DatabaseConsistent");
			// Status -1 means no Oracle and returns false with an empty errorMessage. Status 1
			// marks the database consistent, and status 0 collects the per-SID errors from the
			// child elements. Any other value is ignored.
			for (int index1 = 0; index1 < nList.getLength(); index1++) {
				Node n = nList.item(index1);
				// getElementsByTagName returns only elements, so this cast holds.
				Element el = (Element) n;
				// A missing or non-numeric Status attribute makes parseInt throw
				// NumberFormatException, which none of the catches below handle.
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
							// Child status 1 and 5 add nothing to errorMessage. Every other value
							// appends one clause per SID, for example "Unable to perform
							// application-aware processing for [SID:ORCL] - <Error>." with later
							// SIDs added to the end.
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

		// This is reached after a parse, configuration or IO failure too, because those catches
		// only log. The method still returns true, and errorMessage keeps whatever was built
		// before the failure.
		return true;

	}



}
