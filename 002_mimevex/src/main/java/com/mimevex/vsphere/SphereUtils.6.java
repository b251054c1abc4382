package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VimFault;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SphereUtils {

	protected static Logger vLogger = null;

	ResourcePool findTargetResourcepool (Datacenter datacenter,
			Datastore datastore, String datastoreSelectedInRequest, ServiceInstance si)throws InvalidProperty, RuntimeFault, RemoteException {
		ResourcePool targetResourcepool = null ;
		if (!isVcenter(si)) {

			InventoryNavigator navigator = new InventoryNavigator(datacenter);

			ManagedEntity[] managedEntities = null;
			managedEntities = navigator.searchManagedEntities("ResourcePool");
			ResourcePool rp = null;
			for (ManagedEntity entity : managedEntities) {
				// On a standalone host (no vCenter), the result is the pool whose managed-object
				// id is "ha-root-pool", or null if none is listed.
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
		// The first host that mounts a datastore with this exact name is used. The inner break
		// only leaves the datastore loop, hence the second check.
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

		// In a cluster, the result is the pool named "Resources" whose parent is that cluster, the
		// last such if several. For a standalone compute resource it is its own root pool. Any
		// other parent type gives null.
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
	 * Only thick-provisioned disks count, converted from KB to bytes. For example, 1048576 KB adds
	 * 1073741824 bytes. An empty list always fits, and equal to free space still fits.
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
	 * Failures are only logged, so the caller cannot tell whether the deletion happened.
	 */
	void deleteDatastoreFolder(Datacenter dc, Datastore ds, String dsFilePath, ServiceInstance si) {

		FileManager fileManager = si.getFileManager();
		try {

			// Datastore path form "[datastore] relative/path".
			String dsFileName = "[" + ds.getName() + "] " + dsFilePath;
			Task task = fileManager.deleteDatastoreFile_Task(dsFileName, dc);
			String result = task.waitForTask();
			vLogger.debug("deleteDatastoreFolder: " + dsFileName + ", Task:"  + result);
		} catch (RemoteException | InterruptedException e) {
			vLogger.debug("deleteDatastoreFolder : Exception - {}", e);
		}
	}

	/**
	 * If the datacenter plus datastore name contains any of these, those two names are URL-encoded
	 * twice in upload URLs. File and folder names are always encoded once.
	 */
	final static String[] problematicChars = { "#", "%", "&", "+" } ;

	/**
	 * * vmFilesMap ---> Contains File Names Vs Path
	 * mode --->  0 - Upload VMX and NVRAM files
	 *            otherwise - Upload Only VMX
	 */
	boolean uploadVmFilesToServer(Map<String, String> vmFilesMap, String vmDirName, String dataCenter,
			String dataSotre,int mode, String serverName, ServiceInstance si) {

		// Files are uploaded in map iteration order. The first failed upload stops the loop and
		// returns false, and files already uploaded stay on the datastore.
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
			int fileLength = (int) file.length();
			// Fixed-length streaming sends the body without buffering it, so the bytes written
			// below must total exactly this length.
			conn.setFixedLengthStreamingMode(fileLength);
			/*read the file and write it to the outputstream*/
			OutputStream out = conn.getOutputStream();
			FileInputStream fis = new FileInputStream(new File(localFilePath));
			byte[] buffer = new byte[1024];
			int bytesRead=0;
			while ((bytesRead=fis.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}

			fis.close();
			out.close();

			// Reading the response code completes the request, but the code itself is not
			// examined. Any response without an exception counts as success.
			conn.getResponseCode();
			conn.disconnect();
			return true;

		}catch (Exception e) {
			vLogger.debug("uploadFileToDatastore (2) : Exception - {}", e);
		}
		return false;
	}

	static HttpURLConnection getHTTPConnection(ServerConnection serverConnection,String uri) throws Exception{

		// The SOAP session cookie authenticates this plain HTTP PUT against the same server
		// session.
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

	boolean registerVM(Datacenter datacenter, ResourcePool rp, Datastore datastore,
			String dataStoreName, String vmDirName, String vmName,String vmxFileName, String vSpherehost, int port) throws InvalidProperty, RuntimeFault, RemoteException, InterruptedException{
		vLogger.debug("Registering The Virtual Machine");
		Folder vmFolder = datacenter.getVmFolder();
		String vmfPath = "[" + dataStoreName + "] " + vmDirName + "/" + vmxFileName ;
		vLogger.debug("Registering the vm with vmx - " + vmfPath);
		// Registered as a normal VM, not a template; placement comes from the resource pool since
		// no host is given. Status 1 is treated as success.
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
	 * Reload refreshes cached VM properties before the rename. The method returns true whatever
	 * the rename outcome.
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
	 * Returns false when the task fails or a remote error occurs.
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
	 * Replaces the last path component rather than appending to it. With "/" as separator,
	 * "/data/jobs/run1/" and "disk0" give "/data/jobs/disk0.vmd".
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
	 * Destroys the VM only when the .vmd file exists and a VM is found. The file is deleted only
	 * after the destroy task succeeds; every other path returns false.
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
	 * If the named file is missing, falls back to the newest ".info" file in the folder.
	 */
	String getLastDiskInfoFileName(String dIFilePath, String dIFileName) {
		boolean fileEvaluation = FileUtils.isFilePresent(dIFilePath + dIFileName);
		String latestFileName = dIFileName;
		if(!fileEvaluation)
		{
			ArrayList<String> filterFilesInFolder = FileUtils.filterFilesInFolder_Extension(dIFilePath,".info");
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
	 * URLEncoder uses form encoding. For example, "DC 1#" becomes "DC+1%23" after one pass and
	 * "DC%2B1%2523" after two. On an unsupported encoding, the string is returned as far as it got
	 * encoded.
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
	 * Climbs from KB while the value exceeds 1023, stopping at TB. For example, 1572864 bytes is
	 * 1536 KB, which becomes 1.5 and prints "1.5 MB". Up to three decimals are kept.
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
	 * Returns null for a null or empty string or when delim is absent; "a/b/c" with "/" gives
	 * "a/b".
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
	 * Recursive depth-first walk. After each child folder, folderPath is cut back by its last
	 * component so siblings get the correct prefix. A datacenter matches only on both name and
	 * managed-object id; a later match overwrites dcFolder.dataCenterPath. Exceptions are printed
	 * and end the walk.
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
	 * Only Folder children of the root are searched. The path starts at that child's name, and the
	 * search stops at the first child that yields a path. Returns null if none does.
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
	 * Characters are removed, not replaced, so "a/b" becomes "ab".
	 */
	static String RemoveSpecilCharectersInVMName(String vmName) {

		vmName = vmName.replace("\"","");

		vmName = vmName.replace("%","");

		vmName = vmName.replace("\\","");        

		vmName = vmName.replace("/",""); 

		return vmName;
	}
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
	 * Walks the /folder browser in three hops: datacenter link, then datastore link, then folder
	 * link. Each href is prefixed with the root URL, so hrefs must be absolute paths. A failed hop
	 * logs a warning and the walk continues with a null URL.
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
	 * Each "<a ...>...</a>" fragment is cut out and parsed as its own small XML document, so a
	 * fragment that is not well-formed is skipped without affecting the others. Link text maps to
	 * href; with duplicate texts the last one seen wins. Returns null when nothing matches or on
	 * any error.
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
					// Rejects any fragment that carries a DOCTYPE, so no DTD or external entity is
					// processed.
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
				// Resuming the search at the closing tag always moves past the current anchor, so
				// the loop ends once no further "<a " is found.
				from = to;
			}
			for(Map.Entry<String,String> entry : elements.entrySet()){
				String key = entry.getKey();
				// Only folder listings (level 3) have a trailing "/" trimmed from the link text
				// before comparing, so "vm1/" matches "vm1".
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
	 * True only when CBT reports no changed length and no changed blocks while at least one
	 * earlier snapshot exists; the caller then reads the entire disk.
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
	 * Splits on the first colon and needs a slash or backslash, so "c:\data" gives "C:\" and
	 * "data" gives "".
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
	 * Exact, case-sensitive match against the guest disk paths; false when the guest reports no
	 * disks.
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

	public static HostSystem[] GetVMParentHost(ServiceInstance serviceInstance, VirtualMachine vm, Logger vLogger)
	{
		try{
			// Returns every host of the compute resource owning the VM's pool. For a cluster that
			// means all member hosts, not only the one running the VM. Null when empty or on
			// error.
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
}
