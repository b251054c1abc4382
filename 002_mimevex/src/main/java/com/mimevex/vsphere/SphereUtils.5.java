package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.FileAlreadyExists;
import com.vmware.vim25.FileNotFound;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VmDiskFileQuery;
import com.vmware.vim25.VmDiskFileQueryFilter;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SphereUtils {

	protected static Map<String, String> savedFileList = new HashMap<String, String>();
	protected static Logger vLogger = null;
	// characters which require the datacenter and datastore names to be
	// encoded twice in the url.
	static final String problematicChars[] = { "#", "%", "&", "+" };

	/**
	 * Creates the appaware folder inside the guest machine. An already
	 * existing folder counts as success.
	 */
	static boolean createFolderInsideGuest(Logger logger, NamePasswordAuthentication guestAuth, VirtualMachine vmObj,
			String dirPath) throws GuestManagerException {

		logger.debug("createFolderInsideGuest:: " + dirPath);
		GuestFileManager gfm = vmObj.getServerConnection().getServiceInstance().getGuestOperationsManager()
				.getFileManager(vmObj);
		try {
			gfm.makeDirectoryInGuest(guestAuth, dirPath, true);
		} catch (FileAlreadyExists fae) {
			return true;
		} catch (RemoteException e) {
			logger.debug("Failed to create appaware folder inside guest machine::" + e.toString()
					+ " : Directory Path : " + dirPath);
			logger.debug("RemoteException:: Failed to create appaware folder {} - ", e);
			return false;
		}
		return true;
	}

	/**
	 * Deletes the appaware folder inside the guest machine.
	 * 
	 * @return 1 if deleted, 2 if the folder was not found
	 */
	static int deleteFolderInsideGuest(NamePasswordAuthentication guestAuth, VirtualMachine vmObj, String dirPath)
			throws GuestManagerException {
		System.out.println("deleteFolderInsideGuest");
		GuestFileManager gfm = vmObj.getServerConnection().getServiceInstance().getGuestOperationsManager()
				.getFileManager(vmObj);
		int flag = 0;
		try {
			gfm.deleteDirectoryInGuest(guestAuth, dirPath, true);
			flag = 1;
		} catch (FileNotFound fnfe) {
			flag = 2;
		} catch (RemoteException e) {
			throw new GuestManagerException(" Exception - " + e.toString());
		}
		return flag;
	}

	public static boolean checkFileExists(NamePasswordAuthentication auth, VirtualMachine vm, String guestfilename)
			throws GuestManagerException {
		System.out.println("check If file exists");
		GuestFileManager gfm = vm.getServerConnection().getServiceInstance().getGuestOperationsManager()
				.getFileManager(vm);
		boolean fileExists = true;
		try {
			FileTransferInformation fileInfo = gfm.initiateFileTransferFromGuest(auth, guestfilename);
			System.out.println(fileInfo.getUrl());
		} catch (FileNotFound e) {
			fileExists = false;
		} catch (RemoteException e) {
			throw new GuestManagerException(" Exception - " + e.toString());
		}
		return fileExists;
	}

	public static boolean CheckInstalledAppToolVersion(NamePasswordAuthentication nptemp, VirtualMachine vm,
			Logger logger, String guestFilePath) {
		logger.debug("Going to check already installed version details");
		String userDir = new StringBuilder(System.getProperty("user.dir")).toString();
		String versionFile = new StringBuilder().append(userDir).append("\\").append("GuestToolVersion.txt")
				.toString();
		boolean isInstalledVersionSame = false;
		try {
			if (SphereUtils.initiateGuestFileDownload(vm, guestFilePath, versionFile, nptemp, logger)) {
				BufferedReader br = new BufferedReader(new FileReader(versionFile));
				String installedVersion = "";
				try {
					String sCurrentLine = "";
					// the last line of the file holds the installed version
					while ((sCurrentLine = br.readLine()) != null) {
						installedVersion = sCurrentLine.trim();
					}
				} finally {
					br.close();
				}
				if (installedVersion.equals("5.0.0")) {
					logger.debug("Installed version is same as bdr version");
					isInstalledVersionSame = true;
				}
			}
		} catch (Exception e) {
			logger.debug("Exception occured while reading guest tool file version");
		}
		return isInstalledVersionSame;
	}

	public static boolean DownloadFromUrl(String url, String fileName, String installDirectory) {
		OutputStream outStream = null;
		InputStream is = null;
		int ByteReadSize = 0;
		boolean status = false;
		int buffSizeAndThreshold = 1024;
		try {

			int totalbytes = 0;
			URL Url;
			byte[] buf;
			Url = new URL(url);
			outStream = new BufferedOutputStream(new FileOutputStream(installDirectory + "\\" + fileName));
			is = Url.openConnection().getInputStream();
			buf = new byte[buffSizeAndThreshold];
			while ((ByteReadSize = is.read(buf)) != -1) {
				outStream.write(buf, 0, ByteReadSize);
				totalbytes = totalbytes + ByteReadSize;
			}
			System.out.println("File name:\"" + fileName + "\"\n" + "No ofbytes :" + totalbytes);
			status = true;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Nfs Exe Download Failed Unexpectedly");
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("Exception While Closing the connection for Nfs Exe Download");
			}
		}
		return status;
	}

	/**
	 * Formats the bytes as upper case hex pairs separated by colons.
	 */
	public static String hexify(byte[] bytes) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
			if (i < bytes.length - 1) {
				buf.append(":");
			}

		}

		return buf.toString().toUpperCase();
	}

	/**
	 * Returns the vmx path and the snapshot, suspend and log directories of
	 * the VM.
	 */
	private static String[] getVmFolders(VirtualMachine fileName) {
		String Vmfiles[] = new String[4];
		VirtualMachineFileInfo vmFileInfo = fileName.getConfig().getFiles();
		Vmfiles[0] = vmFileInfo.vmPathName;
		Vmfiles[1] = vmFileInfo.snapshotDirectory;
		Vmfiles[2] = vmFileInfo.suspendDirectory;
		Vmfiles[3] = vmFileInfo.logDirectory;

		return Vmfiles;
	}

	private static HttpURLConnection getSourceHTTPConnection(ServerConnection sc, String urlStr) throws Exception {
		HttpURLConnection urlRequest = null;

		String cookie = sc.getVimService().getWsc().getCookie();

		URL url = new URL(urlStr);
		urlRequest = (HttpURLConnection) url.openConnection();
		urlRequest.setDoInput(true);
		urlRequest.setDoOutput(true);
		urlRequest.setAllowUserInteraction(true);
		urlRequest.setRequestProperty("Cookie", cookie);
		urlRequest.connect();

		return urlRequest;
	}

	/**
	 * @return the page content, or null on failure
	 */
	static String getHtmlContent(ServerConnection sc, String urlStr, Logger logger) {
		HttpURLConnection conn = null;
		String line;
		StringBuffer content;
		try {
			conn = getSourceHTTPConnection(sc, urlStr);
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			content = new StringBuffer();
			while ((line = br.readLine()) != null) {
				content.append(line);
			}
			br.close();
			conn.disconnect();
			return content.toString();
		} catch (Exception e) {
			logger.debug("getHtmlContent : Exception - {}", e);
			return null;
		}
	}

	private static ArrayList<String> parseHtmlForHref(String htmlstring) {
		ArrayList<String> result = new ArrayList<String>();

		Pattern p = Pattern.compile("<a\\s+href=\"(.+?)\"", Pattern.MULTILINE);
		Matcher m = p.matcher(htmlstring);
		while (m.find()) {
			result.add(m.group(1));
		}
		return result;
	}

	/**
	 * Downloads the file at urlStr into pardir and records it in the
	 * savedFileList of df.
	 */
	private static _DownloadFiles getHtmlFile(ServerConnection sc, String urlStr, String pardir, _DownloadFiles df)
			throws Exception {
		String fname = URLDecoder.decode(urlStr.substring(urlStr.lastIndexOf("/") + 1, urlStr.indexOf("?")), "UTF-8");
		String path = null;
		if (pardir.endsWith(File.separator)) {
			path = pardir + fname;
		} else {
			path = pardir + File.separator + fname;
		}
		OutputStream fos = new FileOutputStream(path);

		HttpURLConnection urlReq = getSourceHTTPConnection(sc, urlStr.replaceAll("&amp;", "&"));
		InputStream in = urlReq.getInputStream();
		int ByteReadSize = -1;
		byte[] buf = new byte[102400];
		while ((ByteReadSize = in.read(buf)) != -1) {
			fos.write(buf, 0, ByteReadSize);
		}
		fos.close();
		in.close();
		urlReq.disconnect();
		df.savedFileList.put(path, fname);
		return df;
	}

	/**
	 * Downloads the files of the VM folders whose links contain the VM name
	 * followed by "_00" into pardir.
	 * 
	 * @return true only if the vmx file was downloaded
	 */
	protected boolean downloadBackupFiles(VirtualMachine vm, String dcName, String pardir) {
		String pathToEsxServer = vm.getServerConnection().getUrl().toString();
		String vmName = vm.getName();
		String vmSnapShotFiles = vmName + "_00";
		System.out.println("vmSnapShotFiles :: " + vmSnapShotFiles);
		String[] _Files = new String[] { vmSnapShotFiles };
		String urlStart = pathToEsxServer.replace("/sdk", "");
		String folderListURLsStr = "";
		savedFileList.clear();
		ArrayList<String> filesDownloaded = new ArrayList<String>();
		_DownloadFiles dload = null;
		String[] VmFolders = getVmFolders(vm);
		for (String folderPath : VmFolders) {

			String url = generateServerUrl(folderPath, urlStart, dcName);
			folderListURLsStr = url;
			String html = getHtmlContent(vm.getServerConnection(), folderListURLsStr, vLogger);
			if (html == null) {
				vLogger.debug("Html Content is empty for URL : " + folderListURLsStr);
				continue;
			}
			ArrayList<String> hrefs = parseHtmlForHref(html);
			if (!hrefs.isEmpty()) {
				for (String href : hrefs) {
					for (String dlfilename : _Files) {
						if (href.contains(dlfilename)) {
							try {
								dload = new _DownloadFiles();
								dload = getHtmlFile(vm.getServerConnection(), urlStart + href, pardir, dload);
								if (dload.Status) {
									filesDownloaded.add(dlfilename);
								}
							} catch (Exception e) {
								vLogger.debug("downloadBackupFiles : Exception - {}", e);
								vLogger.debug("File backup failed : " + href);
							}
						}
					}
					if (filesDownloaded.size() == _Files.length) {
						break;
					}
				}
			} else {
				vLogger.debug("No Hrefs found in HTML content : " + folderListURLsStr);
			}
		}
		if (!filesDownloaded.contains("%2evmx?")) {
			vLogger.debug("VMX file not backuped");
			return false;
		}
		return true;
	}

	/**
	 * This method parses the datastore folder and file from FilePath of vmdk
	 * and vmx
	 * 
	 * @param FilePath
	 *            e.g. "[datastore1] Xen-Dom0/Xen-Dom0.vmdk"
	 * @return string array [datastore1,"Xen-Dom0","Xen-Dom0.vmdk"]
	 */
	protected static String[] parseDatastoreAndFolderAndFilename(String FilePath) {
		int datastoreIndex = FilePath.indexOf(']');
		int folderIndex = FilePath.lastIndexOf('/');
		String[] ret = new String[3];
		ret[0] = FilePath.substring(1, datastoreIndex);
		if (folderIndex == -1) {
			ret[1] = null;
			ret[2] = FilePath.substring(datastoreIndex + 2);
		} else {
			ret[1] = FilePath.substring(datastoreIndex + 2, folderIndex);
			ret[1] = removeTailingSlash(ret[1]);
			ret[2] = FilePath.substring(folderIndex + 1);
		}
		return ret;
	}

	/**
	 * This method parses only the datastore and folder fields of a datastore
	 * path.
	 */
	private static String[] parseDatastoreAndFoldername(String FilePath) {
		int datastoreIndex = FilePath.indexOf(']');
		String[] ret = new String[2];
		ret[0] = FilePath.substring(1, datastoreIndex);
		if (datastoreIndex == FilePath.length() - 1) {
			ret[1] = null;
		} else {
			ret[1] = FilePath.substring(datastoreIndex + 2);
			ret[1] = removeTailingSlash(ret[1]);
		}
		return ret;
	}

	/**
	 * This method generates the folder url of the server from the folder
	 * path, url start and datacenter name.
	 */
	private String generateServerUrl(String folderpath, String urlStart, String datacenterName) {

		String[] ArrayElements = null;

		if (folderpath.endsWith(".vmx")) {
			ArrayElements = parseDatastoreAndFolderAndFilename(folderpath);
		} else {
			ArrayElements = parseDatastoreAndFoldername(folderpath);
		}

		String dataStoreName = null;
		String serverDirectoryName = null;

		dataStoreName = ArrayElements[0];
		serverDirectoryName = ArrayElements[1];
		String dataCenterName = null;

		String compositeString = datacenterName + dataStoreName;
		Boolean twoTimeEncoding = DoubleEncoding(problematicChars, compositeString);
		vLogger.debug("twoTimeEncoding :" + twoTimeEncoding);

		serverDirectoryName = urlEncodeTheString(serverDirectoryName, "UTF-8", false);
		dataCenterName = urlEncodeTheString(datacenterName, "UTF-8", twoTimeEncoding);
		dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
		vLogger.debug("serverDirectoryName :" + serverDirectoryName + ":: dataCenterName ::" + dataCenterName
				+ ":: dataStoreName ::" + dataStoreName);

		String retUrl = "";
		if (serverDirectoryName == null) {
			retUrl = urlStart + "/folder?dcPath=" + dataCenterName + "&dsName=" + dataStoreName;
		} else {
			retUrl = urlStart + "/folder/" + serverDirectoryName + "?dcPath=" + dataCenterName + "&dsName="
					+ dataStoreName;
		}
		return retUrl;
	}

	/**
	 * Sums the changed areas, counting the gap to the previous area when it is
	 * smaller than a chunk, otherwise padding the area up to a whole chunk.
	 */
	long calculateChangeLength(DiskChangeInfo diskChanges) {

		long length = 0;
		long chunkSize = 512 * 1024;
		if (diskChanges.changedArea != null) {
			for (int i = 0; i < diskChanges.changedArea.length; i++) {
				length += diskChanges.changedArea[i].length;

				long remains = diskChanges.changedArea[i].length % chunkSize;
				if (i > 0) {
					long lastblockend = diskChanges.changedArea[i - 1].start + diskChanges.changedArea[i - 1].length;
					long startdiff = diskChanges.changedArea[i].start - lastblockend;
					if (startdiff < chunkSize) {
						length += (diskChanges.changedArea[i].start - lastblockend);
					} else {
						length += (remains > 0 ? (chunkSize - remains) : 0);
					}

				} else {
					length += (remains > 0 ? (chunkSize - remains) : 0);
				}
			}
		}
		return length;
	}

	Datacenter validateDatacenterAndDatastore(String datacentername, String DatastoreName, Datastore dsobj,
			ServiceInstance si) {

		int found_ds = 0;
		Datacenter dcbj = null;
		ArrayList<ManagedEntity> dclist;
		ArrayList<ManagedEntity> dslist;
		Boolean result = isVcenter(si);
		if (result == false)
			datacentername = null;
		if (datacentername != null && datacentername.trim().length() > 0) {
			dcbj = (Datacenter) SphereUtils.getEntityByName(si, "Datacenter", datacentername);
			if (dcbj == null) {
				vLogger.debug("Datacenter : " + datacentername + " not found");
				return null;
			}
			dslist = SphereUtils.getEntityList(si, dcbj, "Datastore");
			for (ManagedEntity managedEntity : dslist) {
				Datastore ds = (Datastore) managedEntity;
				if (ds.getName().equals(dsobj.getName())) {
					found_ds = 1;
					break;
				}
			}
		} else {
			dclist = SphereUtils.getEntityList(si, "Datacenter");
			for (ManagedEntity managedEntity : dclist) {
				dcbj = (Datacenter) managedEntity;
				System.out.println(dcbj.getName());
				dslist = SphereUtils.getEntityList(si, dcbj, "Datastore");
				if (dslist.size() > 0) {
					for (ManagedEntity managedEntity2 : dslist) {
						Datastore ds = (Datastore) managedEntity2;
						if (ds.getMOR().val.equals(dsobj.getMOR().val) && ds.getName().equals(dsobj.getName())) {
							found_ds = 1;
							break;
						}
					}
				}
				if (found_ds == 1) {
					break;
				}
			}
		}
		if (found_ds == 0) {
			vLogger.debug("Datastore : " + DatastoreName + " not found in Datacenter : " + datacentername);
			return null;
		}
		vLogger.debug("Datacenter Name - " + dcbj.getName());

		return dcbj;
	}

	String createFolderForVmRestore(String vmPrefix, Datacenter dc, Datastore ds, String DatastoreName,
			ServiceInstance si, String vmname) {
		boolean foldercreationFailed = false;
		boolean continueFlag = false;
		String generateFolderName = vmPrefix;

		while (isFolderExistInDatastore(ds, generateFolderName)) {
			generateFolderName = generateFolderName + "Restored";
		}
		generateFolderName = RemoveSpecilCharectersInVMFolderName(generateFolderName);
		do {
			FileManager fm = si.getFileManager();
			String folderName = "[" + DatastoreName + "] " + generateFolderName;
			try {
				fm.makeDirectory(folderName, dc, false);
				foldercreationFailed = false;
			} catch (NoPermission e) {
				String vmError = "Creating Folder failed : " + e.getMessage();
				vLogger.debug("Creating Folder failed : " + e.getMessage());
				return null;
			} catch (RemoteException e) {
				vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}", new String[] {
						folderName, dc.getName(), DatastoreName });
				vLogger.debug("Ds Folder Creation : Exception - {}", e);
				if (e.toString().contains("com.vmware.vim25.FileAlreadyExists")) {
					foldercreationFailed = true;
					generateFolderName = generateFolderName + "ResVm";
					continueFlag = true;
					while (isFolderExistInDatastore(ds, generateFolderName)) {
						generateFolderName = generateFolderName + "ResVm";
						continueFlag = true;
					}
				} else {
					String vmError = "Creating Folder failed : " + e.getMessage();
					vLogger.debug("Creating folder " + generateFolderName + " in datastore " + DatastoreName
							+ "failed");
					return null;
				}
			}
		} while (foldercreationFailed && continueFlag);
		return generateFolderName;
	}

	private boolean isFolderExistInDatastore(Datastore ds, String generateFolderName) {
		HostDatastoreBrowser browser = ds.getBrowser();
		String datastorePath = "[" + ds.getName() + "]";
		VmDiskFileQueryFilter vqf = new VmDiskFileQueryFilter();
		vqf.setControllerType(new String[] { "VirtualIDEController", "VirtualSCSIController" });
		VmDiskFileQuery vmdiskFileQuery = new VmDiskFileQuery();
		vmdiskFileQuery.setFilter(vqf);
		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
		searchSpec.setQuery(new FileQuery[] { vmdiskFileQuery });
		try {
			Task task = browser.searchDatastoreSubFolders_Task(datastorePath, searchSpec);
			vTaskinfo vti = SphereUtils.GetTaskStatus(task, "Unable to found folder in datastore.");
			if (vti.status == 1) {
				ArrayOfHostDatastoreBrowserSearchResults ahdbrs = (ArrayOfHostDatastoreBrowserSearchResults) task
						.getTaskInfo().getResult();
				HostDatastoreBrowserSearchResults[] hdbsr = ahdbrs.getHostDatastoreBrowserSearchResults();
				for (HostDatastoreBrowserSearchResults hostDatastoreBrowserSearchResults : hdbsr) {
					String folderpath = hostDatastoreBrowserSearchResults.getFolderPath();
					String str = folderpath.substring(folderpath.indexOf("] ") + 2);
					if (str.equalsIgnoreCase(generateFolderName)) {
						return true;
					}
				}

			} else {
				System.out.println(vti.runTimeError);
				return false;
			}
		} catch (RemoteException e) {
			vLogger.debug("isFolderFoundInDatastore : Exception - {}", e);
			return false;
		}
		return false;
	}

	static String getMaxSupportedVmHwVersion(String hostVersion) {
		String vmHwVersion = "7";
		if (hostVersion.startsWith("5.0")) {
			vmHwVersion = "8";
		} else if (hostVersion.startsWith("5.1")) {
			vmHwVersion = "9";
		} else if (hostVersion.startsWith("5.5")) {
			vmHwVersion = "10";
		} else if (hostVersion.startsWith("6.0")) {
			vmHwVersion = "11";
		} else if (hostVersion.startsWith("6.5")) {
			vmHwVersion = "13";
		} else if (hostVersion.equals("6.7") || hostVersion.startsWith("6.7.1")) {
			vmHwVersion = "14";
		} else if (hostVersion.startsWith("6.7.2") || hostVersion.startsWith("6.7.3")) {
			vmHwVersion = "15";
		} else if (hostVersion.startsWith("7.0.0")) {
			vmHwVersion = "17";
		} else if (hostVersion.startsWith("7.0.1")) {
			vmHwVersion = "18";
		} else if (hostVersion.startsWith("7.0.2") || hostVersion.startsWith("7.0.3")) {
			vmHwVersion = "19";
		}
		return vmHwVersion;
	}

	static String getTargetVmHwVersionAccordingToHost(String hostVersion, String vmHwVersion) {
		vmHwVersion = vmHwVersion.replaceAll("\"", "");
		String targetVmHwVersion = vmHwVersion;
		Integer currentIntVmHwVersion = Integer.parseInt(vmHwVersion);
		if (hostVersion.startsWith("4") && currentIntVmHwVersion > 7) {
			targetVmHwVersion = "7";
		} else if (hostVersion.startsWith("5.0") && currentIntVmHwVersion > 8) {
			targetVmHwVersion = "8";
		} else if (hostVersion.startsWith("5.1") && currentIntVmHwVersion > 9) {
			targetVmHwVersion = "9";
		} else if (hostVersion.startsWith("5.5") && currentIntVmHwVersion > 10) {
			targetVmHwVersion = "10";
		} else if (hostVersion.startsWith("6.0") && currentIntVmHwVersion > 11) {
			targetVmHwVersion = "11";
		} else if (hostVersion.startsWith("6.5") && currentIntVmHwVersion > 12) {
			targetVmHwVersion = "12";
		} else if ((hostVersion.equals("6.7") || hostVersion.startsWith("6.7.1")) && currentIntVmHwVersion > 14) {
			targetVmHwVersion = "14";
		} else if (hostVersion.startsWith("6.7.2") && currentIntVmHwVersion > 15) {
			targetVmHwVersion = "15";
		} else if (hostVersion.startsWith("7.0.0") && currentIntVmHwVersion > 17) {
			targetVmHwVersion = "17";
		} else if (hostVersion.startsWith("7.0.1") && currentIntVmHwVersion > 18) {
			targetVmHwVersion = "18";
		} else if ((hostVersion.startsWith("7.0.2") || hostVersion.startsWith("7.0.3"))
				&& currentIntVmHwVersion > 19) {
			targetVmHwVersion = "19";
		}
		return targetVmHwVersion;
	}

	/**
	 * Converts a uuid to space separated hex pairs with a dash after the
	 * eighth pair.
	 */
	String convertUuidToVmxFormat(String uuid) {
		String uniqueStr = uuid.replace("-", "");
		StringBuilder uuidLatest = new StringBuilder();
		for (int i = 0; i < uniqueStr.length(); i += 2) {
			uuidLatest.append(uniqueStr.subSequence(i, i + 2));
			if (i == 14) {
				uuidLatest.append("-");
			} else {
				uuidLatest.append(" ");
			}
		}
		return uuidLatest.toString().trim();
	}

}
