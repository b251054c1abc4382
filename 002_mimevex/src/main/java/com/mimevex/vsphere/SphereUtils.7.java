package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SessionManagerGenericServiceTicket;
import com.vmware.vim25.SessionManagerHttpServiceRequestSpec;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.SessionManager;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SphereUtils {

	protected static Map<String, String> savedFileList = new HashMap<String, String>();
	protected static Logger vLogger = null;
	private static String[] filesToBeDownloaded = new String[] { "%2evmx?", "%2envram?", ".vmx?", ".nvram?" };
	private static ErrorCodes errCode = ErrorCodes.RUN_TIME_ERROR;
	static final String[] problematicChars = { "#", "%", "&", "+" };
	static String evmxFile = "%2evmx?";
	static String vmxFile = ".vmx?";
	static String eflatFile = "%2dflat%2evmdk?";
	static String esesparseFile = "%2dsesparse%2evmdk?";
	static String flatFile = "flat.vmdk?";
	static String sesparseFile = "sesparse.vmdk?";

	static HttpURLConnection getInputHTTPConnectionForUpload(String cookie, String url) throws Exception {
		URLConnection urlConn = new URL(url).openConnection();

		HttpURLConnection httpConn = (HttpURLConnection) urlConn;

		httpConn.setDoOutput(true);
		httpConn.setRequestProperty("Cookie", cookie);
		httpConn.setRequestProperty("Content-Type", "application/octet-stream");
		httpConn.setRequestProperty("Expect", "100-continue");
		httpConn.setRequestProperty("Content-Length", "1024");
		httpConn.setRequestMethod("PUT");

		return httpConn;
	}

	static HttpURLConnection getInputHTTPConnection(String cookie, String url) throws Exception {
		URLConnection urlConn = new URL(url).openConnection();

		HttpURLConnection httpConn = (HttpURLConnection) urlConn;

		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setAllowUserInteraction(true);
		httpConn.setRequestProperty("Cookie", cookie);
		httpConn.connect();
		return httpConn;
	}

	/** Getting token for download */
	static String GetCGIFileDownloadCookie(ServiceInstance instance, String reqUrl, Logger logger) {
		String cookie = null;
		try {
			SessionManagerHttpServiceRequestSpec httpServiceRequestSpec = new SessionManagerHttpServiceRequestSpec();
			httpServiceRequestSpec.setMethod("httpGet");
			httpServiceRequestSpec.setUrl(reqUrl);
			ManagedObjectReference sm = instance.getServiceContent().getSessionManager();
			SessionManager sessionManager = (SessionManager) MorUtil.createExactManagedObject(instance.getServerConnection(), sm);
			SessionManagerGenericServiceTicket ticket = sessionManager.acquireGenericServiceTicket(httpServiceRequestSpec);

			class TrustAllHostnameVerifier implements HostnameVerifier {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			}
			new TrustAllHostnameVerifier();

			cookie = "vmware_cgi_ticket=" + ticket.getId();
		} catch (Exception e) {
			logger.debug("Error while getting download tocken", e);
		}
		return cookie;
	}

	/** Getting token for upload */
	static String GetCGIFileDownloadCookieForUpload(ServiceInstance instance, String reqUrl, Logger logger) throws RuntimeFault, RemoteException {
		String cookie = null;

		SessionManagerHttpServiceRequestSpec httpServiceRequestSpec = new SessionManagerHttpServiceRequestSpec();
		httpServiceRequestSpec.setMethod("httpPut");
		httpServiceRequestSpec.setUrl(reqUrl);
		ManagedObjectReference sm = instance.getServiceContent().getSessionManager();
		SessionManager sessionManager = (SessionManager) MorUtil.createExactManagedObject(instance.getServerConnection(), sm);
		SessionManagerGenericServiceTicket ticket = sessionManager.acquireGenericServiceTicket(httpServiceRequestSpec);

		class TrustAllHostnameVerifier implements HostnameVerifier {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		}
		new TrustAllHostnameVerifier();
		cookie = "vmware_cgi_ticket=" + ticket.getId();
		return cookie;
	}

	/** Downloading the VM file into the backup folder */
	static boolean GetHTTPStreamAsFile(HttpURLConnection conn, String name) throws Exception {
		FileOutputStream output = new FileOutputStream(name);

		InputStream input = conn.getInputStream();
		int read;
		byte[] bytes = new byte[102400];
		while ((read = input.read(bytes)) != -1) {
			output.write(bytes, 0, read);
		}
		output.close();
		input.close();
		return true;
	}

	/** Method to get the Host version */
	static String GetHostAPIVersion(ServiceInstance instance) {
		return instance.getAboutInfo().apiVersion;
	}

	static _DownloadFiles downloadBackupFiles(ServiceInstance serviceInstance, VirtualMachine machine, String dataCenter,
			String downloadFolder, Logger logger, Map<String, String> savedFileList) {
		_DownloadFiles downloadFiles = new _DownloadFiles();
		try {
			ArrayList<String> Extensions = new ArrayList<String>();
			savedFileList.clear();
			downloadFiles.savedFileList = savedFileList;
			String hversion1 = SphereUtils.GetHostAPIVersion(serviceInstance);
			int vresp = StringUtil.compareVersion("6.7.3", hversion1);
			logger.debug("HostVersion :: " + hversion1);
			if (SphereUtils.isVcenter(serviceInstance) && (vresp != StringUtil.FIRST_VERSION_IS_HIGHER)) {
				logger.debug("Downloading VMX using one time call");
				logger.debug("Downloading only VMX. Skipping nvram");
				try {
					String datacenter1 = "ha-datacenter";
					HostSystem[] hosts = SphereUtils.GetVMParentHost(serviceInstance, machine, logger);
					logger.debug("Count of hosts mounted to the VM : " + hosts.length);
					if (hosts != null) {
						for (HostSystem host : hosts) {
							try {
								logger.debug("Checking VMX in the host : " + host.getName());
								String serviceUrl = "https://" + host.getName();
								String vmpathname = machine.getConfig().getFiles().vmPathName;
								int datastoreends = vmpathname.indexOf(']');
								String[] arr = parseDatastoreAndFolderAndFilename(vmpathname);
								String dataStoreName = vmpathname.substring(1, datastoreends).trim();
								String CgiUploadCookie = null;
								String reqUrl = "";
								Boolean twoTimeEncoding = DoubleEncoding(problematicChars, datacenter1+ dataStoreName);
								logger.debug("twoTimeEncoding :" + twoTimeEncoding);
								String vmxNmae = arr[2];
								String vmFolderName = arr[1];
								vmxNmae = urlEncodeTheString(vmxNmae, "UTF-8", false);
								vmFolderName = urlEncodeTheString(vmFolderName, "UTF-8", false);
								
								datacenter1 = urlEncodeTheString(datacenter1, "UTF-8", twoTimeEncoding);
								dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
								logger.debug("serverDirectoryName :" + vmFolderName + ":: dataCenterName ::" + datacenter1
										+ ":: dataStoreName ::" + dataStoreName + ":: vmFolderName ::" + vmFolderName + ":: vmxNmae ::" + vmxNmae);
								reqUrl = serviceUrl + "/folder/" + vmFolderName + "/" + vmxNmae + "?dcPath=" + datacenter1
										+ "&dsName=" + dataStoreName;
								reqUrl = reqUrl.replaceAll("&amp;", "&");
								logger.debug("Configuration file URL : " + reqUrl);
								CgiUploadCookie = SphereUtils.GetCGIFileDownloadCookie(serviceInstance, reqUrl, logger);
								HttpURLConnection _get = SphereUtils.getInputHTTPConnection(CgiUploadCookie, reqUrl);
								String tempFileName22 = URLDecoder.decode(
										reqUrl.substring(reqUrl.lastIndexOf("/") + 1, reqUrl.indexOf("?")), "UTF-8");
								String destFile222 = "";

								if (downloadFolder.endsWith(File.separator))
									destFile222 = downloadFolder + tempFileName22;
								else
									destFile222 = downloadFolder + File.separator + tempFileName22;
								if (SphereUtils.GetHTTPStreamAsFile(_get, destFile222)) {
									Extensions.add("%2evmx?");
									logger.info("Downloaded File Extension : %2evmx?");
									downloadFiles.savedFileList.put(destFile222, tempFileName22);
									return downloadFiles;
								}
							} catch (Exception e) {
								logger.debug("Downloading VMX : Exception - {}", e);
								logger.debug("VMX File backup failed");
							}
						}
					}
				} catch (Exception e) {
					logger.debug("Downloading VMX : Exception - {}", e);
					logger.debug("VMX File backup failed");
				}
				logger.debug("Downloading VMX using one time call is not worked. Fallbacking to folder server call");
			}
			downloadFiles = SphereUtils.downloadBackupFilesOlderVersion(serviceInstance, machine, dataCenter,
					downloadFolder, downloadFiles, Extensions, logger);
			return downloadFiles;

		} catch (Exception e) {
			errCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
			logger.debug("downloadBackupFiles : Exception2 - {}", e);
			downloadFiles.Status = false;
			return downloadFiles;
		}
	}

	private static String generateServerUrl(String cloneSrcFolder, String serviceUrl, String dataCenter,
			ServerConnection serverConnection, Logger logger) {
		String[] arr = null;
		if (cloneSrcFolder.endsWith(".vmx"))
			arr = parseDatastoreAndFolderAndFilename(cloneSrcFolder);
		else
			arr = parseDatastoreAndFoldername(cloneSrcFolder);

		String datastore = arr[0];
		String serverDirectoryName = arr[1];
		String reqURL = null;
		try {
			reqURL = GetVMFolderURL(serverConnection, serviceUrl, dataCenter, datastore, serverDirectoryName, logger);
			if (reqURL != null) {
				logger.debug("Constructed VM folder to get configurations : " + reqURL);
				return reqURL;
			}
			logger.debug("Failed to get VM replica source folder : " + reqURL);
		} catch (Exception logExp) {
			logger.debug("Failed to get VM replica source folder Exception (Ignorable) : ", logExp);
		}
		;
		Boolean twoTimeEncoding = DoubleEncoding(problematicChars, serverDirectoryName + dataCenter + datastore);
		logger.debug("twoTimeEncoding :" + twoTimeEncoding);
		serverDirectoryName = urlEncodeTheString(serverDirectoryName, "UTF-8", false);
		dataCenter = urlEncodeTheString(dataCenter, "UTF-8", twoTimeEncoding);
		datastore = urlEncodeTheString(datastore, "UTF-8", twoTimeEncoding);
		logger.debug("serverDirectoryName :" + serverDirectoryName + ":: dataCenterName ::" + dataCenter
				+ ":: dataStoreName ::" + datastore);
		if (serverDirectoryName == null) {
			reqURL = serviceUrl + "/folder?dcPath=" + dataCenter + "&dsName=" + datastore;
		} else {
			reqURL = serviceUrl + "/folder/" + serverDirectoryName + "?dcPath=" + dataCenter + "&dsName="
					+ datastore;
		}
		return reqURL;
	}

	public void filesToDownload(String[] fileNames) {
		SphereUtils.filesToBeDownloaded = fileNames;
	}

	/**
	 * Downloading the target backup files
	 */
	static _DownloadFiles downloadBackupFilesFromTarget(ServiceInstance serviceInstance, VirtualMachine machine,
			String dataCenter, String downloadFolder, Logger logger, Map<String, String> savedFileList) {
		_DownloadFiles downloadFiles = new _DownloadFiles();
		try {
			ArrayList<String> Extensions = new ArrayList<String>();
			savedFileList.clear();
			downloadFiles.savedFileList = savedFileList;
			String hversion1 = SphereUtils.GetHostAPIVersion(serviceInstance);
			int vresp = StringUtil.compareVersion("6.7.3", hversion1);

			logger.debug("HostVersion :: " + hversion1);

			if (SphereUtils.isVcenter(serviceInstance) && (vresp != StringUtil.FIRST_VERSION_IS_HIGHER)) {
				try {
					downloadFiles = downloadBackupFilesHigherVersion(serviceInstance, machine, dataCenter,
							downloadFolder, downloadFiles, Extensions, logger);
					return downloadFiles;
				} catch (Exception e) {
					logger.debug("Downloading files : Exception - {}", e);
					logger.debug("File backup failed");
				}
				logger.debug("Downloading files using one time call is not worked. Fallbacking to folder server call");
			}
			
			downloadFiles = downloadBackupFilesOlderVersion(serviceInstance, machine, dataCenter, downloadFolder,
					downloadFiles, Extensions, logger);
			return downloadFiles;

		} catch (Exception e) {
			errCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
			logger.debug("downloadBackupFiles : Exception2 - {}", e);
			downloadFiles.Status = false;
			return downloadFiles;
		}
	}

	static _DownloadFiles downloadBackupFilesOlderVersion(ServiceInstance serviceInstance, VirtualMachine machine,
			String dataCenter, String downloadFolder, _DownloadFiles downloadFiles, ArrayList<String> Extensions,
			Logger logger) {
		String serviceUrl = machine.getServerConnection().getUrl().toString().replace("/sdk", "");
		int SNo = 0;
		int fCount = 0;
		String[] cloneSrcFolders = getVmFolders(machine);
		String reqURL = null;
		for (String cloneSrcFolder : cloneSrcFolders) {
			reqURL = generateServerUrl(cloneSrcFolder, serviceUrl, dataCenter, machine.getServerConnection(), logger);
			String htmlContent = getHtmlContent(machine.getServerConnection(), reqURL, logger);
			if (htmlContent == null) {
				logger.debug("Html Content is empty for URL : " + reqURL);
			} else {
				ArrayList<String> hrefs = parseHtmlForHref(htmlContent);
				if (hrefs.isEmpty()) {
					logger.debug("No Hrefs found in HTML content : " + reqURL);
				} else {
					downloadFiles = filesToDownload(null, machine, serviceUrl, downloadFolder, hrefs, downloadFiles,
							Extensions, logger);
				}
			}
		}
		boolean vmxFile = Extensions.contains("%2evmx?")? true : false;
		boolean vmx = Extensions.contains(".vmx?")? true : false;

		if (!(vmxFile || vmx)) {
			errCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
			logger.debug("VMX file not backuped");
			downloadFiles.Status = false;
		}
		return downloadFiles;
	}

	// Downloading files for higher version of host

	static _DownloadFiles downloadBackupFilesHigherVersion(ServiceInstance serviceInstance, VirtualMachine machine,
			String dataCenter, String downloadFolder, _DownloadFiles downloadFiles, ArrayList<String> Extensions,
			Logger logger) {
		String datacenter1 = "ha-datacenter";
		HostSystem[] hosts = SphereUtils.GetVMParentHost(serviceInstance, machine, logger);
		logger.debug("Count of hosts mounted to the VM : " + hosts.length);
		int SNo = 0;
		int fCount = 0;
		if (hosts != null) {
			for (HostSystem host1 : hosts) {
				try {
					System.out.println("Checking VMX in the host : " + host1.getName());
					String serviceUrl = "https://" + host1.getName();
					String vmpathname = machine.getConfig().getFiles().vmPathName;
					int datastoreends = vmpathname.indexOf(']');
					String[] arr = parseDatastoreAndFolderAndFilename(vmpathname);
					String dataStoreName = vmpathname.substring(1, datastoreends).trim();
					Boolean twoTimeEncoding = DoubleEncoding(problematicChars, datacenter1+ dataStoreName);
					logger.debug("twoTimeEncoding :" + twoTimeEncoding);
					String vmFolderName = arr[1];
					vmFolderName = urlEncodeTheString(vmFolderName, "UTF-8", false);
					datacenter1 = urlEncodeTheString(datacenter1, "UTF-8", twoTimeEncoding);
					dataStoreName = urlEncodeTheString(dataStoreName, "UTF-8", twoTimeEncoding);
					logger.debug("serverDirectoryName :" + vmFolderName + ":: dataCenterName ::" + datacenter1
							+ ":: dataStoreName ::" + dataStoreName + ":: vmFolderName ::" + vmFolderName);
					String serverUrl = serviceUrl + "/folder/" + vmFolderName + "?dcPath=" + datacenter1 + "&dsName="
							+ dataStoreName;
					logger.debug("serverUrl :" + serverUrl);
					ArrayList<String> hrefs = parseHtmlContentForHigherVersion(serviceInstance, serverUrl, logger);
					downloadFiles = filesToDownload(serviceInstance, null, serviceUrl, downloadFolder, hrefs,
							downloadFiles, Extensions, logger);
				} catch (Exception e) {
					logger.debug("Downloading files : Exception - {}", e);
					logger.debug("File backup failed");
				}
			}
			boolean encodedVmx = Extensions
					.contains(evmxFile)? true : false;
			boolean vmx = Extensions.contains(vmxFile)? true : false;

			if (!(encodedVmx || vmx)) {
				errCode = ErrorCodes.VM_DOWNLOADING_BACKUP_CONFIG_FILES_FAILED;
				logger.debug("VMX file not backuped");
				downloadFiles.Status = false;
			}
		}
		return downloadFiles;
	}

	/** Geteting the html file from the folder URL */
	static ArrayList<String> parseHtmlContentForHigherVersion(ServiceInstance serviceInstance, String reqUrl,
			Logger logger) throws Exception {
		String CgiDownloadCookie = SphereUtils.GetCGIFileDownloadCookie(serviceInstance, reqUrl, logger);
		HttpURLConnection connection = getInputHTTPConnection(CgiDownloadCookie, reqUrl);
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		StringBuffer stringBuffer = new StringBuffer();
		String line;
		while ((line = bufferReader.readLine()) != null) {
			stringBuffer.append(line);
		}
		bufferReader.close();
		connection.disconnect();
		String htmlContent = stringBuffer.toString();
		if (htmlContent == null) {
			logger.debug("Html Content is empty for URL : " + reqUrl);
		}
		ArrayList<String> hrefs = parseHtmlForHref(htmlContent);
		if (hrefs.isEmpty()) {
			logger.debug("No Hrefs found in HTML content : " + reqUrl);
		}
		return hrefs;
	}

	static _DownloadFiles getHtmlFileUsingServiceInstance(ServiceInstance instance, String reqUrl,
			String downloadFolder, _DownloadFiles downloadFiles) throws Exception {
		String tempFileName2 = URLDecoder.decode(reqUrl.substring(reqUrl.lastIndexOf("/") + 1, reqUrl.indexOf("?")),
				"UTF-8");
		String destFile2 = "";
		if (downloadFolder.endsWith(File.separator))
			destFile2 = downloadFolder + tempFileName2;
		else
			destFile2 = downloadFolder + File.separator + tempFileName2;
		reqUrl = reqUrl.replaceAll("&amp;", "&");
		HttpURLConnection _get = getInputHTTPConnection(GetCGIFileDownloadCookie(instance, reqUrl, vLogger), reqUrl);
		if (GetHTTPStreamAsFile(_get, destFile2)) {
			_get.disconnect();
			downloadFiles.savedFileList.put(destFile2, tempFileName2);
		}
		return downloadFiles;
	}

	/**
	 * Downloading the files based on given extension
	 */
	static _DownloadFiles filesToDownload(ServiceInstance serviceInstance, VirtualMachine machine, String serviceUrl,
			String downloadFolder, ArrayList<String> hrefs, _DownloadFiles downloadFiles,
			ArrayList<String> Extensions, Logger logger) {
		int SNo = 0;
		int fCount = 0;
		int i = 0;
		int extensionCount = 0;
		for (String href : hrefs) {
			for (String extension : filesToBeDownloaded) {
				if (href.contains(extension)) {
					logger.debug("Downloading File Extention : " + extension);
					try {
						boolean eflatFiles = href.contains(eflatFile);
						boolean esesparseFiles = href.contains(esesparseFile);
						boolean flatFiles = href.contains(flatFile);
						boolean sesparseFiles = href.contains(sesparseFile);
						// Disk data files are never downloaded here
						if (!(eflatFiles || esesparseFiles || flatFiles || sesparseFiles)) {
							String reqUrl = serviceUrl + href;
							if (serviceInstance != null)
								downloadFiles = getHtmlFileUsingServiceInstance(serviceInstance, reqUrl, downloadFolder,
										downloadFiles);
							if (machine != null)
								downloadFiles = getHtmlFile(machine.getServerConnection(), reqUrl, downloadFolder,
										downloadFiles);
							if (downloadFiles.Status) {
								Extensions.add(extension);
								logger.debug("Downloaded File Extention : " + extension);
							}
						} else {
							logger.debug(" Not downloading file ", href);
						}
						break;
					} catch (Exception e) {
						logger.debug("downloadBackupFiles : Exception - {}", e);
						logger.debug("File backup failed : " + href);
						break;
					}
				}
			}
		}
		return downloadFiles;
	}

}
