/*
 * Carries out one file-level restore request against a source virtual machine through vSphere
 * guest operations and reports the outcome as XML. A caller sets the logger, service instance, VM
 * UUID and, for data writes, the byte payload, then calls Initialize with the request XML and
 * finally Run. Initialize fills a FLRToSourceRestoreParameters object. Run looks up the VM, checks
 * that VMware Tools is running, builds guest credentials and dispatches on the process type. The
 * helpers it calls share that parameters object, the credentials and a fresh FlrToSourceRestore
 * response, which Run serializes and returns.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.GuestAuthManager;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FileRestoreToSource {
	/*
	 * Process the request based on the process type. The
	 * following are the process types supported.
	 *   1. Create Directory in guest machine
	 *   2. Create Empty file in guest machine
	 *   3. Write data to the file in guest machine
	 *   4. Update the file attributes
	 *   5. Get the volume details of the guest machine
	 *   6. Get the ip address of the guest machine
	 *   7. Validate the guest credentials
	 */
	public final int CREATE_DIRECTORY = 1;
	/**
	 * These values are compared with the ProcessType attribute, and the switch in Run can use them
	 * as case labels because each is a final int initialized with a constant.
	 */
	public final int CREATE_FILE = 2;
	public final int FLR_DATA = 3;
	public final int FILE_ATTRIBUTES = 4;
	public final int VOLUME_DETAILS = 5;
    public final int GET_GUEST_IP = 6;
    public final int VALIDATE_CREDENTIALS = 7;
	
	/**
	 * Request values parsed by Initialize; Run and every helper read them, so Initialize must run
	 * before Run.
	 */
	private FLRToSourceRestoreParameters flrToSrcRestoreParameters = null;
	private Logger vLogger = null;
	private ServiceInstance si = null;
	private String vmUuid = null;
	/**
	 * Payload and its byte count set by SetDataAndItsLength; only the FLR_DATA path uploads them,
	 * and dataLength also goes on the helper command line.
	 */
	private byte[] data = null;
	private long dataLength = 0;
	/**
	 * Response for the current Run call, written by the helpers and serialized at the end.
	 */
	private FlrToSourceRestore flrToSrcRestoreXml = null;
	/**
	 * Guest credentials built once in Run and reused by every guest call of that run.
	 */
	private NamePasswordAuthentication namePassWordAuth = null;
	
	/**
	 * Parse the xml and populate the flrToSrcRestoreParameters
	 * @param flrToSourceRestoreDetailsXml
	 */
	public void Initialize(String flrToSourceRestoreDetailsXml)
	{
		/* Initialize the flrParameters object */
		flrToSrcRestoreParameters = new FLRToSourceRestoreParameters();
		
		/* Parse the Xml and populate the parameters */
		ParseFLRRestoreXml(flrToSourceRestoreDetailsXml);
	}
	
	/**
	 * Parse the xml recevied during file restore to source and populate the flrToSrcRestoreParameters 
	 * @param flrToSourceRestoreDetailsXml
	 */
	private void ParseFLRRestoreXml(String flrToSourceRestoreDetailsXml)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Rejects any document containing a DOCTYPE declaration, so no external entities or
			// entity expansion are processed.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			InputSource inpSrc = new InputSource();
			DocumentBuilder db = dbf.newDocumentBuilder();
            inpSrc.setCharacterStream(new StringReader(flrToSourceRestoreDetailsXml));
			Document doc = db.parse(inpSrc);
			// Only the first FlrToSourceRestore element is read; if there is none, the parameters
			// keep their defaults.
			NodeList nodes = doc.getElementsByTagName("FlrToSourceRestore");
			if(nodes.getLength() != 0)
			{
				Element element = (Element)nodes.item(0);
				flrToSrcRestoreParameters.sourceGuestUserName = element.getAttribute("SourceGuestUserName");
				flrToSrcRestoreParameters.sourceGuestPassword = element.getAttribute("SourceGuestPassword");
				flrToSrcRestoreParameters.restoreFilePath = element.getAttribute("FilePath");
				// getAttribute yields an empty string for a missing attribute, so a missing
				// ProcessType or SourceRestoreTypeForFlr makes parseInt throw, the catch below
				// logs it and the fields after this point stay unset.
				flrToSrcRestoreParameters.processType = Integer.parseInt(element.getAttribute("ProcessType"));
				flrToSrcRestoreParameters.restoreType = Integer.parseInt(element.getAttribute("SourceRestoreTypeForFlr"));
				// The three times and the FAT attribute are read only for process type 4, the only
				// case whose command line uses them.
				if(flrToSrcRestoreParameters.processType == FILE_ATTRIBUTES)
				{
					flrToSrcRestoreParameters.fileCreationTime = element.getAttribute("FileCreationTime");
					flrToSrcRestoreParameters.fileAccessTime = element.getAttribute("FileAccessTime");
					flrToSrcRestoreParameters.fileModificationTime = element.getAttribute("FileModificationTime");
					flrToSrcRestoreParameters.fileAttribute = element.getAttribute("FATAttribute");		
				}
				/*
				 * If vmTempFolder is set, it is used as the temp folder inside the guest
				 * machine instead of getting the path of the temp folder using the vmware API call.
				 */
				flrToSrcRestoreParameters.vmTempFolder = element.getAttribute("vmTempFolder");
				// Parsed last, so a missing or non-numeric NeedToCreateFile still leaves every
				// earlier field filled.
				flrToSrcRestoreParameters.needToCreateFile = Integer.parseInt(element.getAttribute("NeedToCreateFile"));
				
			}
		} catch(Exception ex)
		{
			// Parse errors are only logged, not thrown, so vLogger must already be set through
			// SetLoggerObject before Initialize is called.
			vLogger.debug("Error while initializing the file restore to source ::" + ex.toString());
		}
	}
	
	public void SetLoggerObject(Logger logger)
	{
		vLogger = logger;
	}
	
	public void SetServerInstanceObject(ServiceInstance si)
	{
		this.si = si;
	}
	
	public void SetVmUuid(String sourceVmUuid)
	{
		this.vmUuid = sourceVmUuid;
	}
	
	public void SetDataAndItsLength(byte[] dataArray,long dataLength)
	{
		this.data = dataArray;
		this.dataLength = dataLength;
	}

	/***************************
	 * processType = 1 (Create Folder)
	 * processType = 3 (Write File)
	 * processType = 4 (Update File Attributes) 
	 * 
	 */
	public String Run()
	{
		// A new response each run starts with status Failed and bytesWritten -1, which the retry
		// loop in RestoreDataToSource depends on.
		flrToSrcRestoreXml = new FlrToSourceRestore();
		boolean result = false;
		// A missing VM ends the run at once with VM_NOT_FOUND in the response and the status left
		// at Failed.
		VirtualMachine vm = ((VirtualMachine)(SphereUtils.getVmByUUID(si,vmUuid)));
		if (vm == null) {
			System.out.println("Vm uuid is not found - " + vmUuid);
			String errMsg = "VM not found";
			vLogger.debug("VM not found : ");
			flrToSrcRestoreXml.SetException(errMsg, "", ErrorCodes.VM_NOT_FOUND);
			return XmlUtils.ObjToXML(flrToSrcRestoreXml);
		}
		
		// Guest operations need running VMware Tools, so any other tools status returns the error
		// response before credentials are built.
		if (!(vm.getGuest().toolsRunningStatus.equals("guestToolsRunning"))) {
			String errMsg = "VMware Tools not running in Guest OS on VM";
			vLogger.debug("VMware Tools not running in Guest OS on VM : " + vm.getName());
			flrToSrcRestoreXml.SetException(errMsg, "", ErrorCodes.VMWARE_TOOLS_NOT_RUNNING_IN_GUEST);
			return XmlUtils.ObjToXML(flrToSrcRestoreXml);
		}
		
		try	{
			// Normalizes Windows separators, so C:\dir\a.txt becomes C:/dir/a.txt; if parsing
			// never set the path, the NullPointerException falls to the generic catch and the
			// response stays Failed.
			flrToSrcRestoreParameters.restoreFilePath =  flrToSrcRestoreParameters.restoreFilePath.replace("\\","/");
			
			/*
			 * Create a namePassword Auth object
			 */
			namePassWordAuth = SphereUtils.GetGuestNamePassWordAuth(vm,flrToSrcRestoreParameters.sourceGuestUserName,flrToSrcRestoreParameters.sourceGuestPassword);
			// The guest helper tool is installed for every type except 6 and 7, which do not run
			// helper commands.
			if (flrToSrcRestoreParameters.processType != GET_GUEST_IP && flrToSrcRestoreParameters.processType != VALIDATE_CREDENTIALS){
				SphereUtils.InstallAppawareToolIntoGuest(vm, namePassWordAuth, vLogger);
			}

			switch(flrToSrcRestoreParameters.processType)
			{
				case CREATE_DIRECTORY:
					result = SphereUtils.CheckAndCreateFolderInGuest(vLogger,namePassWordAuth,vm,flrToSrcRestoreParameters.restoreFilePath,flrToSrcRestoreParameters.restoreType);
					break;
				case CREATE_FILE:
					// A length of 0 is passed for the new file.
					int fileLength = 0;
					result = SphereUtils.CheckAndCreateFilesInGuest(vLogger, namePassWordAuth, vm, flrToSrcRestoreParameters.restoreFilePath, flrToSrcRestoreParameters.restoreType,fileLength);
					break;
				case FLR_DATA:
					result = RestoreDataToSource(vm);
					break;
				case FILE_ATTRIBUTES:
					// Second-resolution timestamp in yyyyMMdd_HHmmss form, stored in the response
					// alongside the helper call.
					flrToSrcRestoreXml.timeStampForTempFile = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
					// Only the path is quoted, so it may contain spaces; the three times and the
					// FAT attribute are separate space-delimited tokens and so must not contain
					// spaces.
					String arg = "SetFileAttributes \"" + flrToSrcRestoreParameters.restoreFilePath + "\" " + flrToSrcRestoreParameters.fileCreationTime + " " +
							flrToSrcRestoreParameters.fileAccessTime + " " + flrToSrcRestoreParameters.fileModificationTime + " " + flrToSrcRestoreParameters.fileAttribute;
					result = SphereUtils.ReadDataFileUsingGuestHelper(namePassWordAuth,vLogger,vm,arg,flrToSrcRestoreXml);
					// Removes the folder named in the response's vmTempFolder after the helper
					// call, whatever that call returned.
					SphereUtils.deleteFolderInsideGuest(namePassWordAuth, vm, flrToSrcRestoreXml.vmTempFolder);
				break;
				case VOLUME_DETAILS:
					result = GetVolumeDetails(vm);
				break;
                case GET_GUEST_IP:
                    GetMachineIpAddress(vm);
                    result = true;
                    break;
                case VALIDATE_CREDENTIALS:
                    result = ValidateGuestCredentials(vm);
                    break;
				// An unknown type leaves result false, so the returned XML reports Failed.
				default:
					/* We shouldn't reach here */
					System.out.println("Invalid ProcessType :: Do nothing and exit");
					break;
			}
			// Status becomes Success only on a true result; every other outcome, including caught
			// exceptions, keeps the constructor's Failed.
			if(result == true)
			{
				flrToSrcRestoreXml.status = "Success";
			}
		}
		catch(GuestManagerException gme)
		{
			// Exceptions are printed rather than rethrown, so Run always returns the response XML.
			System.out.println(gme.toString());
		}
		catch(InterruptedException iex)
		{
			System.out.println(iex.toString());
		}
		catch(Exception ex)
		{
			System.out.println(ex.toString());
		}
		return XmlUtils.ObjToXML(flrToSrcRestoreXml);
	}
	
	/*
	 * Call the guest helper and ask it to do the restore work for us
	 */
	private boolean RestoreDataToSource(VirtualMachine vm) throws InterruptedException,Exception
	{
		boolean toRet = false;
		// A non-empty vmTempFolder from the request takes precedence over asking the guest for its
		// temp folder.
		if(flrToSrcRestoreParameters.vmTempFolder.equals("") == false && flrToSrcRestoreParameters.vmTempFolder != null)
		{
			/* Use the temp folder sent in the request xml */
			flrToSrcRestoreXml.vmTempFolder = flrToSrcRestoreParameters.vmTempFolder;
		}
		else
		{
			/* Try to get the temp folder using the vmware api */
			flrToSrcRestoreXml.vmTempFolder =  new String(SphereUtils.GetTempFolderInGuest(vLogger, namePassWordAuth, vm,si.getServerConnection()));
		}
		// The timestamp doubles as the temp file name, giving one file name per second of start
		// time.
		flrToSrcRestoreXml.timeStampForTempFile = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		
		/* Write the data received to the temp folder */
		toRet = WriteDataIntoTempFile(vm);
		// An upload failure stops the restore before the helper is called and before any cleanup.
		if (!toRet) {
			return false;
		}
		
		/* Build the command string to execute the helper inside the guest. */
		String dataPathInVm = flrToSrcRestoreXml.vmTempFolder + flrToSrcRestoreXml.timeStampForTempFile;
		// dataPathInVm repeats WriteDataIntoTempFile's folder plus timestamp, so it names the
		// uploaded file. With restoreType 1, path C:/d/a.txt, data path P, 4096 bytes and
		// needToCreateFile 0, the command is FlrToSourceRestoreCall 1 "C:/d/a.txt" P 4096 0, and
		// only the restore path is quoted.
		String arg = "FlrToSourceRestoreCall " + Integer.toString(flrToSrcRestoreParameters.restoreType) + " \"" + flrToSrcRestoreParameters.restoreFilePath + "\" " + dataPathInVm.toString() + " " + Long.toString(dataLength) + " " + flrToSrcRestoreParameters.needToCreateFile;
		int attempt = 5;
		// The helper is called up to five times while bytesWritten still equals the constructor's
		// -1; the loop stops once it differs, and toRet holds the last call's result.
		while((flrToSrcRestoreXml.bytesWritten == -1) && (attempt > 0))
		{
			toRet = SphereUtils.ReadDataFileUsingGuestHelper(namePassWordAuth,vLogger,vm,arg,flrToSrcRestoreXml);
			--attempt;
		}
		// Each delete call sits on the left of &&, so both cleanup calls run even after a failed
		// helper call, and any failure turns the result false.
		toRet = SphereUtils.DeleteFileInsideGuestMachine(dataPathInVm, vm, namePassWordAuth) && toRet;
		// Also removes the companion file named by adding _Result.xml to the data path.
		toRet = SphereUtils.DeleteFileInsideGuestMachine(dataPathInVm + "_Result.xml", vm, namePassWordAuth) && toRet;
		return toRet;
	}
	
	/*
	 * Get the volume details from the guest
	 */
	private boolean GetVolumeDetails(VirtualMachine vm) throws InterruptedException,Exception
	{
		boolean toRet = false;
		Map<String,String> volumeSerialDetails = new HashMap<String, String>();
		// The callee fills the map passed in, and this method reports true whenever no exception
		// is thrown.
		SphereUtils.getVolumeDetailsFromGuest(namePassWordAuth, vLogger, vm, volumeSerialDetails);
		flrToSrcRestoreXml.volumeSerialDetails = volumeSerialDetails;	
		toRet = true;
		return toRet;
	}

    private void GetMachineIpAddress(VirtualMachine vm) throws Exception{
        flrToSrcRestoreXml.guestMachineIp = SphereUtils.GetVmMachineIpAddress(vm);
    }
	
    private boolean ValidateGuestCredentials(VirtualMachine vm) {
    	boolean isConnected = false;
        // Reaches the guest operations manager through the VM's own server connection rather than
        // the si field.
        GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance()
                .getGuestOperationsManager();
        try {
            GuestAuthManager gstAuthMgr = gstMgr.getAuthManager(vm);
            // This call returns normally only for accepted credentials, so isConnected becomes
            // true only then.
            gstAuthMgr.ValidateCredentialsInGuest(namePassWordAuth);
            isConnected = true;
        } catch (Exception e) {
        	String errorStr = null;
        	// Matches only when the exception's string form is exactly that class name, and the
        	// match is logged.
        	if (e.toString().equals("com.vmware.vim25.InvalidGuestLogin")) {
        		vLogger.debug("InvalidGuestLogin");
        		errorStr = "Failed::Username/Password you entered for guest credentials is invalid";
        		flrToSrcRestoreXml.SetException(errorStr, e.toString(), ErrorCodes.INVALID_LOGIN_CREDENTIALS);
        	}
            vLogger.debug("Exception - {}", e);
			vLogger.debug("Process failed in VM - " + vm.getName());
			// Any exception ends with GUEST_CREDENTIALS_VALIDATION_FAILED in the response and a
			// false result.
			errorStr = "Failed :: Unable to validate credentials";
			flrToSrcRestoreXml.SetException(errorStr, e.toString(), ErrorCodes.GUEST_CREDENTIALS_VALIDATION_FAILED);
        }
        return isConnected;
    }
    
	/*
	 * Write data received into a temp folder
	 */
	private boolean WriteDataIntoTempFile(VirtualMachine vm)
	{
		// This is the same folder-plus-timestamp path that RestoreDataToSource later passes to the
		// helper and deletes, so neither field may change between the two.
		String filePathStr = flrToSrcRestoreXml.vmTempFolder + flrToSrcRestoreXml.timeStampForTempFile;
		boolean status = false;
		try
		{
			// Uploads data with its stated length over the si connection; a GuestManagerException
			// is printed and yields false.
			status = SphereUtils.UploadFileToGuestMachineUsingByteArray(filePathStr,data,dataLength,vm,vLogger,namePassWordAuth,si.getServerConnection());
		}
		catch(GuestManagerException gme)
		{
			System.out.println("Guest manager exception in WriteDataIntoTempFile :: " + gme.toString());
		}
		return status;
	}
}
