package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.mimevex.rest.InstanceManager;
import com.mimevex.rest.VcenterTagManager;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.Permission;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SphereManager {
	// Created new object of session manager
	private SessionManager sessmgr = null;
	/**
	 * Replicate process to get the session manager object
	 */
	private SessionManager replica_sessmgr = null;
	// getting the service instance of the connected host
	private ServiceInstance si = null;
	/**
	 * Replicate process to get the parameters of session manager object
	 */
	private ServiceInstance replica_si = null;
	// getting logger object for logging
	private SphereLogger sLogger;
	private Logger vLogger;
	private String errorMsg;
	private String detailedErrorMsg;
	private GuiListing guiListing = null;
	/* Vcentre user Tag listing */
	private VcenterTagManager tagManager = null;
	private String hostName = null;
	private String userName = null;
	private String passWord = null;
	private boolean isVcenter = false;
	// For getting vcenter Tag information
	private InstanceManager tagInstance = null;
	private VsphereListing vsphre = null;
	private Backup backup = null;
	private Restore restore = null;
	/**
	 * Replication related objects
	 */
	private Replicate replicate = null;
	private Migrate migrate = null;
	private static final int createSnapShotTask = 0;
	private _guestosxml guestosxml = null;
	private _DatastoreNetworkList datastorenetwork_xml = null;
	private ErrorCodes errorCode = ErrorCodes.VM_NO_ERROR;
	public static String instantBootVmPowerState = "";

	// Creating the logger object and initializing it.
	public SphereManager(String jobId) {
		sLogger = new SphereLogger(jobId);
		vLogger = sLogger.createLogger();
	}

	/**
	 * Login the user profile by creating the session using SessionManager and
	 * getting the XML stream
	 * 
	 * @param host
	 *            -Address of Esxi or Vcenter
	 * @param userName
	 *            -UserName to autheticate
	 * @param passWord
	 *            -Password to authenticate
	 * @param portNumber
	 *            -port number to connect to sdk
	 * @param isHttps
	 *            -https to authenticate using ssl
	 * @return XML stream of login information
	 */
	public String login(String host, String userName, String passWord, int portNumber, boolean isHttps) {
		try {
			hostName = host;
			this.userName = userName;
			this.passWord = passWord;
			vLogger.debug("jvSphere Manager :: Login Entry");
			String urlSuffix = "/sdk";
			// Login details returned as XML
			_LoginDetails _loginDetail = new _LoginDetails();

			// Validate VMware server username and Password
			if (userName.length() == 0 || passWord.length() == 0) {
				_loginDetail.setException("No VMware Server Added for backup.",
						"Please Add VMware Server to proceed Backup", ErrorCodes.NO_SERVERS_AVAILABLE_TO_LIST);
				vLogger.debug("Exception - {}",
						"Unable to communicate with the VMware server. No VMware Server Added for backup.");
				// Converting object to Xml values
				vLogger.debug("jvSphere Manager :: Login Exit");
				return XmlUtils.ObjToXML(_loginDetail);
			}
			// Constructing url
			String url = "";
			try {
				url = SphereUtils.ConstructUrl(host, portNumber, urlSuffix, isHttps);
			} catch (Exception e) {
				vLogger.debug("ConstructUrl : Exception - {}", e);
			}
			// Connect the host and get the session manager object
			sessmgr = new SessionManager();

			try {
				// Get the service instance object from the user session
				si = sessmgr.connect(url, userName, passWord);
				vLogger.debug("ESXi Login - Success");

				/* Getting the role Id (Information regarding user Permission) */
				for (Permission p : si.getAuthorizationManager().retrieveAllPermissions()) {
					if (p.getPrincipal().equals(si.getServerConnection().getUsername())) {
						_loginDetail.roleID = p.getRoleId();
						break;
					}
				}
				// If Read Only access is available return exception
				if (_loginDetail.roleID == -2){
					_loginDetail.setException(ErrorCodes.ERROR_USER_READ_ONLY_ACCESS.getErrorMsg(), "",
							ErrorCodes.ERROR_USER_READ_ONLY_ACCESS);
				}

				vLogger.debug("Going to verify license for the esxi server");

				try {
					vLogger.info("VMware vSphere Host Details");
					vLogger.info("-----------------------------------------------------");
					vLogger.info("Hostname\t\t\t:\t" + host);
					vLogger.info("Apiversion\t\t:\t" + si.getAboutInfo().apiVersion);
					vLogger.info("Version\t\t\t:\t" + si.getAboutInfo().version);
					vLogger.info("Product Name\t\t:\t" + si.getAboutInfo().getFullName());
				} catch (Exception e) {
					vLogger.debug("Ignorable Exception : Error while getting host version details - {}", e);
				}

				if (!SphereUtils.isVcenter(si)) {
					vLogger.info("Host Type\t\t\t:\tStandalone ESXi host");
					_loginDetail.isEsxiServer = true;
					String featurelist = "";
					int viewFlag = 0;
					int hfFlag = 0;
					LicenseManagerLicenseInfo[] lInfo = si.getLicenseManager().getLicenses();
					for (LicenseManagerLicenseInfo l : lInfo) {
						for (KeyAnyValue k : l.getProperties()) {
							if (k.key.equals("feature")) {
								KeyValue kv = (KeyValue) k.getValue();
								featurelist += ":" + kv.key;
								if (kv.key.equals("vimapi"))
									viewFlag = 1;
								if (kv.key.equals("vstorage"))
									hfFlag = 1;
							}

							if (viewFlag != 0 && hfFlag != 0)
								break;
						}

						if (viewFlag != 0 && hfFlag != 0)
							break;
					}
					if (hfFlag == 0) {
						vLogger.debug(featurelist);
						throw new RestrictedVersion();
					} else if (viewFlag == 0 && Float.parseFloat(si.getAboutInfo().apiVersion) > 5) {
						vLogger.debug(featurelist);
						throw new RestrictedVersion();
					}
				} else {
					isVcenter = true;
					vLogger.info("Host Type\t\t\t:\tVCenter host");
					_loginDetail.isEsxiServer = false;
				}
				vLogger.info("-----------------------------------------------------");
				vLogger.debug("License Verified ");
				_loginDetail.apiSupportedVersions = si.getAboutInfo().apiVersion;
			} // End License Check

			// Catching and checking for free version of esxi error
			catch (RestrictedVersion e) {
				vLogger.debug("Exception", e);
				_loginDetail.setException(ErrorCodes.FREE_ESX_NOT_SUPPORTED.getErrorMsg(), "",
						ErrorCodes.FREE_ESX_NOT_SUPPORTED);
			} catch (RemoteException e) {
				System.out.println("error :" + e.toString());
				if (e.toString().contains("com.vmware.vim25.InvalidLogin"))
					_loginDetail.setException("Unable to connect to the host : " + ErrorCodes.INVALID_LOGIN_CREDENTIALS.getErrorMsg(),
							"", ErrorCodes.INVALID_LOGIN_CREDENTIALS);
				else if (e.toString().contains("com.vmware.vim25.NoPermission"))
					_loginDetail.setException("Unable to connect to the host : " + ErrorCodes.ERROR_USER_NO_ACCESS.getErrorMsg(),
							"", ErrorCodes.ERROR_USER_NO_ACCESS);
				else
					_loginDetail.setException("Unable to connect to the host : " + ErrorCodes.NETWORK_TIMED_OUT.getErrorMsg(),
							"Invalid VMware Server IP or Invalid Port.", ErrorCodes.NETWORK_TIMED_OUT);
				vLogger.debug("Exception - {}", e);

			} catch (MalformedURLException e) {
				_loginDetail.setException(ErrorCodes.URL_MALFUNTION.getErrorMsg(), "", ErrorCodes.URL_MALFUNTION);
				vLogger.debug("Exception - {}", e);
			} catch (NullPointerException e) {
				_loginDetail.setException(ErrorCodes.VMWARE_SERVER_COMMUNICATION_ERROR.getErrorMsg(),
						"Please check the VMware services are running.", ErrorCodes.VMWARE_SERVER_COMMUNICATION_ERROR);
				vLogger.debug("Exception - {}", e);
			}
			vLogger.debug("jvSphere Manager :: Login Exit");
			return XmlUtils.ObjToXML(_loginDetail);
		} catch (Exception e) {
			vLogger.debug("addr::" + host);
			vLogger.debug("username::" + userName);
			vLogger.debug("portNumber::" + portNumber);
			vLogger.debug("sslConnection::" + isHttps);
			vLogger.debug("login : Exception - {}", e);
			throw e;
		}
	}

	/**
	 * Replicate process to login to ESXi server
	 * 
	 * @param host
	 *            -Address of Esxi or Vcenter
	 * @param userName
	 *            -UserName to autheticate
	 * @param passWord
	 *            -Password to authenticate
	 * @param portNumber
	 *            -port number to connect to sdk
	 * @param isHttps
	 *            -https to authenticate using ssl
	 * @return XML stream of login information
	 */
	public String replica_login(String host, String userName, String passWord, int portNumber, boolean isHttps) {
		try {
			vLogger.debug("jvSphere Manager :: Login Entry");
			String urlSuffix = "/sdk";
			_LoginDetails _loginDetail = new _LoginDetails();
			// Constructing url
			String url = "";
			try {
				url = SphereUtils.ConstructUrl(host, portNumber, urlSuffix, isHttps);
			} catch (Exception e) {
				vLogger.debug("ConstructUrl : Exception - {}", e);
			}
			// Connect the host and get the session manager object
			replica_sessmgr = new SessionManager();
			try {
				// Get the service instance object from the user session
				replica_si = replica_sessmgr.connect(url, userName, passWord);
				vLogger.debug("ESXi Login - Success");
				_loginDetail.apiSupportedVersions = replica_si.getAboutInfo().apiVersion;
				if (!SphereUtils.isVcenter(replica_si)) {
					_loginDetail.isEsxiServer = true;
				} else {
					_loginDetail.isEsxiServer = false;
				}
			} catch (RemoteException e) {
				// Invaid credentials mean invalid login
				if (e instanceof com.vmware.vim25.InvalidLogin)
					_loginDetail.setException("Invalid Username/Password.", "", ErrorCodes.INVALID_LOGIN_CREDENTIALS);
				else

					_loginDetail.setException("Network connection timed out.",
							"Invalid VMware Server IP or Invalid Port.", ErrorCodes.NETWORK_TIMED_OUT);
				vLogger.debug("Exception - {}", e);

			} catch (MalformedURLException e) {
				_loginDetail.setException("URL Malfunction.", "", ErrorCodes.URL_MALFUNTION);
				vLogger.debug("Exception - {}", e);
			}
			vLogger.debug("jvSphere Manager :: Login Exit");
			return XmlUtils.ObjToXML(_loginDetail);
		} catch (Exception e) {
			vLogger.debug("replica_login : Exception - {}", e);
			throw e;
		}
	}

	/**
	 * Return the service instance object
	 * 
	 * @return ServiceInstance object
	 */
	public ServiceInstance getServiceInstance() {
		return si;
	}

	/**
	 * Closes the connection, and releases all resources allocated
	 * 
	 */
	public void logout() throws Exception {
		try {
			sessmgr.endSession();
			si.getServerConnection().logout();
			if (tagInstance != null) {
				tagInstance.logout();
			}
			sessmgr = null;
		} catch (Exception e) {
			vLogger.debug("Logout : Exception - {}", e);
			throw e;
		}
		vLogger.debug("----- jSession Ended -----\n");
		sLogger.closeLogger();
	}

	/**
	 * Replicate Process to logout ESXi server
	 */
	public void replicalogout() {
		try {
			replica_sessmgr.endSession();
			replica_si.getServerConnection().logout();
			replica_sessmgr = null;
		} catch (Exception e) {
			vLogger.debug("Logout : Exception - {}", e);
			throw e;
		}
		vLogger.debug("----- jSession Ended -----\n");
		sLogger.closeLogger();
	}

	@Override
	protected void finalize() {
		si = null;
		sessmgr = null;
	}

	/**
	 * List vsphere entities in GUI
	 * 
	 * @param hostflag
	 *            - Host flag viewer as 0 and VmFlag viewer as 1
	 * @return xml stream
	 */
	public String listVsphereEntities(int hostflag) {
		String strListing = null;
		/*
		 * hostflag Server and datacenter listing is 0 and VM listing is 1
		 */
		try {

			int emit = 0;
			{ // a GuiListing builds its document once, so each listing takes a new one
				guiListing = new GuiListing(si, vLogger);
				guiListing.hostip = hostName;
				if (hostflag == 0) {
					strListing = guiListing.vSphereListing().replace("<list>", "").replace("</list>", "");
				} else if (hostflag == 1) {
					if (isVcenter) {
						try {
							InstanceManager previousTags = tagInstance;
							tagInstance = null;
							if (previousTags != null) {
								previousTags.logout();
							}
							tagInstance = new InstanceManager();
							tagInstance.login(hostName, userName, passWord);
							guiListing.tagmanager = tagInstance.GetTagInstance();
						} catch (Exception e) {
							vLogger.debug("Getting tags and categories for Vcenter entities : Exception - {}", e);
						}
					}
					strListing = guiListing.vSphereListingview();
				}

			}
			return strListing;
		} catch (Exception e) {
			vLogger.debug("listVsphereEntities : Exception {}:", e);
			throw e;
		}
	}

	public String hostListInformation() {
		try {

			if (vsphre == null) {
				vsphre = new VsphereListing(si, vLogger);
			}
			String empty = " ";
			return vsphre.GetHostInfo();
		} catch (Exception e) {
			vLogger.debug("hostListInformation : Exception {}:", e);
			throw e;
		}
	}

	/**
	 * To list Datastores and Networks present in the server.
	 * 
	 * @return XML stream of the datastores and networks
	 */
	public String listDataStoreNetworks(String host, String userName, String passwd, boolean ishttps) {
		System.out.println("listDataStoreNetworks function is called.");
		try {

			datastorenetwork_xml = new _DatastoreNetworkList();
			if (si != null) {
				if (guiListing == null) {
					try {
						guiListing = new GuiListing(si, vLogger);
					} catch (Exception e) {
						vLogger.debug("GuiListing : Exception - {}", e);
					}
				}
				try {
					datastorenetwork_xml = guiListing.getDataStoresNetworks(si);
				} catch (Exception e) {
					vLogger.debug("GetDatastoreNetworks : Exception :" + e);
				}

			}
			System.out.println("datastorenetwork_xml :::" + datastorenetwork_xml);
			return XmlUtils.ObjToXML(datastorenetwork_xml);
		} catch (Exception e) {
			vLogger.debug("listDataStoreNetworks : Exception {} :", e);
			throw e;
		}

	}

	public String getVmConfigDetails(String vmInstanceUuid, boolean isConfig) {
		try {
			vLogger.debug("GetVmConfigDetails function called :: " + vmInstanceUuid);
			_VmsHardwareInfoList vmHardwareList = new _VmsHardwareInfoList();
			String vmhwInfo = "";
			if (si != null) {
				if (guiListing == null) {
					try {
						guiListing = new GuiListing(si, vLogger);
					} catch (Exception e) {
						vLogger.debug("GuiListing : Exception :" + e);
					}
				}
				if (isConfig) {
					try {
						vmHardwareList = guiListing.GetVmConfigDetails(si, vmInstanceUuid);
					} catch (Exception e) {
						vLogger.debug("GetVmConfigDetails : Exception :" + e);
					}
					vmhwInfo = XmlUtils.ObjToXML(vmHardwareList);
				} else {
					try {
						vmHardwareList = guiListing.CheckingVmCompatiblity(si, replica_si, vmInstanceUuid);
					} catch (Exception e) {
						vLogger.debug("CheckingVMCompatiblity : Exception :" + e);
					}
					vmhwInfo = XmlUtils.ObjToXML(vmHardwareList);
				}
			}
			vLogger.debug("VirtualMachine Configuration details ::" + vmhwInfo);
			return vmhwInfo;
		} catch (Exception e) {
			vLogger.debug("GetVmconfigDetails : Exception {}:", e);
			throw e;
		}

	}

	/**
	 * Retrieve the list of all virtual machines available in the selected host
	 * 
	 * @param addr
	 *            Address of the ESXi host
	 * @param userName
	 *            username of the user credential to connect to ESXi
	 * @param password
	 *            password of the user credential to connect to ESXi
	 * @param datacenter
	 *            datacenter to connect
	 * @param selHost
	 *            selectedhost
	 * @param isHttps
	 *            https to authenticate using ssl certificate
	 * @return The XML stream of virtual machines in the server, returns null if
	 *         no values found
	 */
	public String getVMListinSelHost(String addr, String userName, String password, String datacenter, String selHost,
			boolean isHttps) {
		try {
			String vmsArray = null;
			if (si != null) {
				if (guiListing == null) {
					guiListing = new GuiListing(si, vLogger);
				}
				vmsArray = guiListing.getVmsinSelHost(si, addr, datacenter, selHost);
			}
			System.out.println("VMs List :: " + vmsArray);
			return vmsArray;
		} catch (Exception e) {
			vLogger.debug("addr::" + addr);
			vLogger.debug("username::" + userName);
			vLogger.debug("esxiHost::" + selHost);
			vLogger.debug("datacenter::" + datacenter);
			vLogger.debug("sslConnection::" + isHttps);
			vLogger.debug("getVMListinSelHost : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Will find the data centre name from the host
	 * 
	 * @param addr
	 *            Address of the ESXi host
	 * @param userName
	 *            username of the user credential to connect to ESXi
	 * @param portNumber
	 *            Port number to connect ESXi
	 * @param password
	 *            password of the user credential to connect to ESXi
	 * @param isHttps
	 *            https to authenticate using ssl certificate
	 * @param selectedHostname
	 *            Hostname of selected host to connect wtih ESXi
	 * @param dataCenterName
	 *            data centre name to connect with ESXi
	 * @return true if get data centre name from the host
	 */

	public Boolean getDataCenterNameFromtheHost(String addr, String userName, int portNumber, String password,
			boolean isHttps, String selectedHostname, StringBuilder dataCenterName) {
		try {
			vLogger.debug("Get DataCenter Name From the Host");
			String urlSuffix = "/sdk";

			String url = " ";
			try {
				url = SphereUtils.ConstructUrl(addr, portNumber, urlSuffix, isHttps);

			} catch (Exception e) {
				vLogger.debug("addr:::" + addr);
				vLogger.debug("PortNumber:::" + portNumber);
				vLogger.debug("URL suffix:::" + urlSuffix);
				vLogger.debug("SSL Connection:::" + isHttps);
				vLogger.debug("Construct URL : Exception :" + e);
			}
			ServiceInstance serviceinstance = null;
			String dcName = null;
			try {
				ServiceInstance si = new ServiceInstance(new URL(url), userName, password, true);
				if (si != null) {
					try {
						if (guiListing == null) {
							guiListing = new GuiListing(this.si, vLogger);
						}
						return guiListing.getDataCenterNameFortheHost(si, selectedHostname, dataCenterName);
					} finally {
						si.getServerConnection().logout();
					}
				}
			} catch (RemoteException e) {
				vLogger.debug("getDataCenterNameFromtheHost : Exception - {}", e);
			} catch (MalformedURLException e) {
				vLogger.debug("getDataCenterNameFromtheHost URL : Exception - {}", e);
			}
			vLogger.debug("Get DataCenter Name From the Host" + dcName);
			return true;
		} catch (Exception e) {
			vLogger.debug("getDataCenterNameFromtheHost : Exception {} :", e);
			throw e;
		}

	}

	/**
	 * 
	 * @param vmName
	 *            Virtual machine to be accessed for backup
	 * @param backupDirectory
	 *            the virtual machine files to copy backupDirectory
	 * @param VMUUID
	 *            Unique identifier of virtual machine
	 * @param successiveBackup
	 *            Incremental backup number
	 * @param dataCenter
	 *            datacenter of the virtual machine
	 * @param datastore
	 *            where vm.vmdk and vm.nvram files reside
	 * @param vmDiskType
	 *            the type of the disk ("eagerzeroedthick','zeroedthick'or
	 *            thin")
	 * @param diskList
	 *            List of disks
	 * @param diskChangeId
	 *            Id of the changed disks used to perform incremental backup
	 * @param hwVersion
	 *            hardware version of the backed up VM
	 * @param Ram
	 *            amount of virtual memory that is available for a virtual
	 *            machine
	 * @param Cpus
	 *            number of cpu's to allow this virtual machine to use
	 * @param coresPerSocket
	 *            indicating the number of cores per socket for this virtual
	 *            machine.
	 * @param vmPowerOn
	 *            To check if the virtual machine needs to power on
	 * @return A string id of backup is started backup is not started gives
	 *         proper exception
	 */
	public String backupVM(String vmName, String backupDirectory, String VMUUID, int successiveBackup,
			String dataCenter, String datastore, String vmDiskType, String diskList, String diskChangeId,
			String hwVersion, String vmnetworkinfo, int Cpus, int coresPerSocket, int Ram, int vmPowerOn,
			boolean quiescesnapshot, int fullbackup, String UniqueId, boolean partialbackup) {
		try {
			if (backup == null) {
				backup = new Backup(si, vLogger);
			}
			backup.SetIsWhereItLeftOfBackup(partialbackup);
			backup.SetDiskCBChangeIDs(diskChangeId);
			return backup.backupVmFiles(vmName, backupDirectory, VMUUID, successiveBackup, dataCenter, datastore,
					vmDiskType, Cpus, coresPerSocket, Ram, vmPowerOn, quiescesnapshot, diskList, hwVersion,
					vmnetworkinfo, fullbackup, UniqueId);
		} catch (Exception e) {
			vLogger.debug("backupVM : Exception {} :", e);
			throw e;
		}

	}

	/**
	 * It will restore virtual machine to its destination datastore in the
	 * server
	 * 
	 * @param targetVmName
	 *            machine to be restore
	 * @param backupLocation
	 *            directory where virtual machine files copied
	 * @param backedupVmInstanceUuid
	 *            Unique identifier to the virtual machine
	 * @param successiveBackup
	 *            Incremental backup value to the virtual machine
	 * @param datacenterName
	 *            Information regarding virtual machine if it present in
	 *            datacenter
	 * @param datastoreName
	 *            the vm is restored, or where vm.vmdk,vm.nvramfiles reside
	 * @param vmDiskType
	 *            the type of the disk ("eagerzeroedthick','zeroedthick'or
	 *            thin")
	 * @return A string id of restore is started restore is not started gives
	 *         proper exception
	 * @throws Exception
	 */
	public String restoreVM(String targetVmName, String backupLocation, String backedupVmInstanceUuid,
			int successiveBackup, String datacenterName, String datastoreName, String vmDiskType,
			String targetDataStore, String diskName, String hwVersion, String Ram, String Cpus, String coresPerSocket,
			String vmnetworkinfo, int restoreOption, String adapterType, String diskNumber, String diskLocation,
			String viewVcenterHost) throws Exception {

		System.out.println("TargetVM :" + targetVmName + ": backupDirectory :" + backupLocation + ": incrNum :"
				+ successiveBackup + ": datacenterName :" + datacenterName + ": dataStoreName :" + datastoreName
				+ ": vmDisksToRestore :" + diskName + ": vmDiskType :" + vmDiskType + " :Vm.H/W Version :: " + hwVersion
				+ "RAM:: " + Ram + "Cpus::" + Cpus + "CoresPerSocket::" + coresPerSocket + " VmNetworkIC :: "
				+ vmnetworkinfo + "restoreToSrc :: " + restoreOption);

		String restoreMsg = "";
		try {
			vLogger.debug("RestoreVM :::: TargetVM :" + targetVmName + ": backupDirectory :" + backupLocation
					+ ": incrNum :" + successiveBackup + ": datacenterName :" + datacenterName + ": dataStoreName :"
					+ datastoreName + ": vmDisksToRestore :" + diskName + ": vmDiskType :" + vmDiskType
					+ " :Vm.H/W Version :: " + hwVersion + "RAM:: " + Ram + "Cpus::" + Cpus + "CoresPerSocket::"
					+ coresPerSocket + " VmNetworkIC :: " + vmnetworkinfo + ":: restoreToSrc ::" + restoreOption
					+ ":: diskControllerType ::" + adapterType + ":: diskControllerNumber ::" + diskNumber
					+ ":: diskControllerLoc ::" + diskLocation + ":: targetvCenterEsxiHost ::" + viewVcenterHost);
			if (restore == null) {
				restore = new Restore(si, vLogger);
			}
			String diskRestoreResp = "";
			diskRestoreResp = restore.restoreVmFiles(targetVmName, backupLocation, backedupVmInstanceUuid,
					successiveBackup, datacenterName, datastoreName, vmDiskType, targetDataStore, false, diskName,
					hwVersion, Ram, Cpus, coresPerSocket, vmnetworkinfo, restoreOption, adapterType, diskNumber,
					diskLocation, viewVcenterHost);
			System.out.println("RESTOREVM result : " + diskRestoreResp);
			return diskRestoreResp;
		} catch (Exception e) {
			vLogger.debug("restoreVM : Exception {} :", e);
			throw e;
		}

	}

	/**
	 * Replication function
	 * 
	 * @param sourceVMName
	 *            Name of the source VM in ESXi
	 * @param sourceVMUUID
	 *            UUID of the source VM in ESXi
	 * @param srcFolderPath
	 *            Name of the source VM folder's in which snapshot files are
	 *            located in ESXi
	 * @param srcVMQVRFolder
	 *            Name of the source VM's QVR folder's in ESXi
	 * @param targetVMName
	 *            Name of the target VM in ESXi
	 * @param targetDCName
	 *            Name of the target data center in ESXi
	 * @param targetHostName
	 *            Name of the target esxi host in ESXi
	 * @param targetDSName
	 *            Name of the target data store in ESXi
	 * @param incremental
	 *            Incremental number
	 * @param targetVMUUID
	 *            UUID of the target VM in ESXi
	 * @param targetSnapName
	 *            base name of the target VM in ESXi
	 * @param networkXml
	 *            Network settings of the target VM in ESXi
	 * @param excludeDisks
	 *            Disks not to be included in the target VM in ESXi
	 * @param srcUsername
	 *            source VM's guest machine username in ESXi
	 * @param srcPassword
	 *            source VM's guest machine password in ESXi
	 * @param oracleUserName
	 *            Oracle user name
	 * @param oraclePassword
	 *            Oracle password
	 * @param checkWriters
	 *            writer consistency flag
	 * @param isOracleToolInstalled
	 *            1 if the Oracle tool is installed in the guest
	 * @param canResetCBT
	 *            whether CBT may be reset
	 * @return Process Description of the replication
	 * @throws Exception
	 */
	public String replicateVM(String sourceVMName, String sourceVMUUID, String srcFolderPath, String srcVMQVRFolder,
			String targetVMName, String targetDCName, String targetHostName, String targetDSName, int incremental,
			String targetVMUUID, String targetSnapName, String networkXml, String excludeDisks, String srcUsername,
			String srcPassword, String oracleUserName, String oraclePassword, int checkWriters,
			int isOracleToolInstalled, boolean canResetCBT, int ignoreFailure, String dumpLocation) throws Exception {
		try {

			boolean enableEncryption = false;
			vLogger.debug("***************Replica VM**************");
			vLogger.debug("sourceVmName::" + sourceVMName);
			vLogger.debug("sourceVmUuid::" + sourceVMUUID);
			vLogger.debug("backupDirectory::" + srcFolderPath);
			vLogger.debug("diskInfoDirectory::" + srcVMQVRFolder);
			vLogger.debug("tarVmName::" + targetVMName);
			vLogger.debug("targetDataCenter::" + targetDCName);
			vLogger.debug("vCenterSelHostName::" + targetHostName);
			vLogger.debug("targetDatastore::" + targetDSName);
			vLogger.debug("incrNum::" + incremental);
			vLogger.debug("tarVmUuid::" + targetVMUUID);
			vLogger.debug("tarvmPreSnapName::" + targetSnapName);
			vLogger.debug("sourceTargetNetworkxml::" + networkXml);
			vLogger.debug("diskExclusionXml::" + excludeDisks);
			vLogger.debug("vmGuestUserName::" + srcUsername);
			vLogger.debug("OracleUsrName::" + oracleUserName);
			vLogger.debug("isWriterConsistent::" + checkWriters);
			vLogger.debug("isOracleToolInstalled::" + isOracleToolInstalled);
			vLogger.debug("canResetCBT::" + canResetCBT);
			vLogger.debug("***************************************");

			if (replica_si == null) {
				vLogger.debug("Replication session expired");
			}

			if (targetHostName != null && !targetHostName.isEmpty()) {
				StringBuilder dataCenterNameStrBuild = new StringBuilder();
				if (guiListing == null) {
					guiListing = new GuiListing(si, vLogger);
				}
				boolean dcSuccess = guiListing.getDataCenterNameFortheHost(replica_si, targetHostName,
						dataCenterNameStrBuild);
				if (dcSuccess == false) {
					_replica errorUnableGetDC = new _replica();
					vLogger.debug("ReplicaVM : DC Name : " + dataCenterNameStrBuild.toString());
					errorUnableGetDC.setException(
							"Unable to get datacenter for the selected Esxi host in the Vcenter",
							"Unable to get datacenter for the selected Esxi host in the Vcenter",
							ErrorCodes.VM_DATA_CENTER_NOT_FOUND);
					return XmlUtils.ObjToXML(errorUnableGetDC);
				}
				targetDCName = dataCenterNameStrBuild.toString();
				vLogger.debug("Replicate VM : Quired DataCenterName :: " + targetDCName
						+ ". For the host :: " + targetHostName);
			}

			if (replicate == null) {
				replicate = new Replicate(si, replica_si, vLogger);
			}
			return replicate.replicateVm(sourceVMName, sourceVMUUID, srcFolderPath, srcVMQVRFolder, targetVMName,
					targetDSName, targetDCName, incremental, srcUsername, srcPassword, enableEncryption, incremental,
					targetVMUUID, targetSnapName, networkXml, excludeDisks, canResetCBT, oracleUserName,
					oraclePassword, isOracleToolInstalled, checkWriters, targetHostName, ignoreFailure, dumpLocation);
		} catch (Exception e) {
			vLogger.debug("replicateVM : Exception {} :", e);
			throw e;
		}

	}

	/**
	 * Failback process to an ESX(i) server
	 * 
	 * @param replicaVmName
	 *            Name of the replica vm in the ESX(i) server
	 * @param replicaVmUuid
	 *            Instance UUID of the replica vm in the ESX(i) server
	 * @param targetVmUuid
	 *            Instance UUID of the original target vm in the ESX(i) server
	 * @param QVRReplicaVmFolder
	 *            Name of the QVRReplica VM folder on the ESX(i) server
	 * @param QVRVMFolderName
	 *            QVRReplicaVM folder in which Vmdk files present on the ESX(i)
	 *            server
	 * @param targetVmName
	 *            Name of the original target vm in the ESX(i) server
	 * @param targetDataCenter
	 *            DataCenterName in which the target machine is present on the
	 *            ESX(i) server
	 * @param targetDatastore
	 *            Datastore present in original target machine on the ESX(i)
	 *            server
	 * @param increment
	 *            Number of the incremental failback change
	 * @param canResetCbt
	 *            canResetCbt to asking if CBT reset needed or not
	 * @return Process Description of the failback
	 */

	public String failbackVM(String replicaVmName, String replicaVmUuid, String targetVmUuid, String QVRReplicaVmFolder,
			String QVRVMFolderName, String targetVmName, String targetDataCenter, String targetDatastore,
			int increment, boolean canResetCbt) throws Exception {

		vLogger.debug("\n******************FAILBACK**************************");
		vLogger.debug("replicaVmName::" + replicaVmName);
		vLogger.debug("failbackVmName::" + targetVmName);
		vLogger.debug("backupDirectory::" + QVRReplicaVmFolder);
		vLogger.debug("diskInfoDirectory::" + QVRVMFolderName);
		vLogger.debug("targetDataCenter::" + targetDataCenter);
		vLogger.debug("targetDatastore::" + targetDatastore);
		vLogger.debug("incrNum" + increment);
		vLogger.debug("canResetCBT::" + canResetCbt);
		vLogger.debug("***************************************************");

		try {
			if (replica_si == null) {
				vLogger.debug("Replica session expired");
			}
			if (si == null) {
				vLogger.debug("Failback session expired");
			}

			if (increment > 0) {
				VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(replica_si, replicaVmUuid);
				String errMsg;
				if (vm == null) {
					errMsg = "Unexpected error performing Incremental Failback,Cannot find replica VM";
					vLogger.debug(errMsg + " : " + replicaVmUuid);
					_Failback f = new _Failback();
					errorCode = ErrorCodes.VM_NOT_FOUND_WHILE_INCREMENTAL;
					f.setException(errMsg, errMsg, errorCode);
					return XmlUtils.ObjToXML(f);
				} else {
					boolean poweroff;
					try {
						poweroff = SphereUtils.powerOffVmTask(vm);
						if (poweroff != true) {
							errMsg = "Unexpected error performing Incremental Failback,Cannot poweroff replica VM";
							vLogger.debug(errMsg);
							_Failback f = new _Failback();
							errorCode = ErrorCodes.VM_UNABLE_TO_POWEROFF_INCR;
							f.setException(errMsg, errMsg, errorCode);
							return XmlUtils.ObjToXML(f);
						}

					} catch (Exception e) {
						errMsg = "Unexpected exception : " + e.getMessage()
								+ ". while powering off the replica VM for Incremental Failback";
						vLogger.debug(errMsg);
						_Failback f = new _Failback();
						f.setException(errMsg, errMsg, ErrorCodes.VM_UNKNOWN_ERROR);
						return XmlUtils.ObjToXML(f);
					}
				}

			}

			return new ReplicationFailback(replica_si, si, vLogger).failbackVm(replicaVmName, replicaVmUuid,
					targetVmUuid, QVRReplicaVmFolder, QVRVMFolderName, targetVmName, targetDatastore, targetDataCenter,
					increment, canResetCbt);
		} catch (Exception e) {
			vLogger.debug("failbackVM : Exception {} :", e);
			throw e;
		}
	}

	/***
	 * 
	 * @param virtualMachineMOR
	 *            Instance UUID of the virtual machine
	 * @return XML stream of the host information of the virtual machine
	 * @throws Exception
	 */
	public String HostInfo(String virtualMachineMOR, String localHostnm) throws Exception {
		try {
			_HostInfo hInfo = new _HostInfo();
			ManagedEntity virtualMachine = SphereUtils.getVmByUUID(si, virtualMachineMOR);
			VirtualMachine vm;
			if (virtualMachine != null) {
				vm = (VirtualMachine) virtualMachine;
				HostSystem h = (HostSystem) MorUtil.createExactManagedEntity(si.getServerConnection(),
						vm.getRuntime().getHost());
				if (h != null) {
					hInfo.hostName = h.getName().concat("_").concat(localHostnm);
					hInfo.cpuCount = Short.toString(h.getHardware().cpuInfo.numCpuPackages);
					hInfo.hostUUID = h.getHardware().systemInfo.uuid;
				} else {
					hInfo.setException("Unable to retrive VM Host", "", ErrorCodes.COULDNOT_RETRIEVE_VM_HOST);
				}
			} else {
				hInfo.setException("VM not found.", "", ErrorCodes.VM_NOT_FOUND);
			}
			return XmlUtils.ObjToXML(hInfo);
		} catch (Exception e) {
			vLogger.debug("HostInfo : Exception {} :", e);
			throw e;
		}
	}

	public String HostMachineInfo(boolean isIPv6, String uuid) {
		try {
			return SphereUtils.GetNetworkingInformationOfHost(si.getServerConnection(), isIPv6, uuid);
		} catch (Exception e) {
			vLogger.debug("HostMachineInfo : Exception {} :", e);
			throw e;
		}
	}

	public String HostUUIDInfo(String localHostnm) {
		return SphereUtils.GetHostUUID(si.getServerConnection(), localHostnm);
	}

	/**
	 * Used to delete the snapshot by passing snapShotName in virtual machine
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of virtual machine
	 * @param snapName
	 *            the snapshot name to be delete based on the unique name
	 * @return Flag true if snapshot is deleted false if snapshot delete fails
	 */
	public boolean deleteSnapshot(String vmInstanceUuid, String snapName) {
		try {
			vLogger.debug("Delete Snapshot : " + snapName);
			VirtualMachine vm = null;
			vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
			if (vm == null) {
				String log = "Mgr deleteSnapshot : Vm uuid not found - " + vmInstanceUuid;
				vLogger.debug(log);
				return false;
			}

			boolean flagsnap = new SnapshotManager(vm, vLogger).deleteSnapshot(snapName);
			if (flagsnap == true)
				return true;
			else {
				vLogger.debug("Mgr deleteSnapshot : snap delete failed - " + snapName);
				return false;
			}
		} catch (Exception e) {
			vLogger.debug("DeleteSnapshot : Exception {} :", e);
			throw e;
		}

	}

	/**
	 * Used to revert the snapshot by passing snapShotName in a virtual machine
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of virtual machine
	 * @param snapshotName
	 *            the snapshot name to revert to
	 * @return flag true if revert is successful and false if revert fails
	 */
	public boolean revertToSnapshot(String vmInstanceUuid, String snapshotName) {
		try {
			vLogger.debug("Revert to Snapshot : " + snapshotName);
			VirtualMachine vmtemp = null;
			vmtemp = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
			if (vmtemp == null) {
				vLogger.debug("Mgr revertToSnapshot : Vm uuid not found - " + vmInstanceUuid);

				return false;
			}

			SnapshotManager sm = new SnapshotManager(vmtemp, vLogger);
			boolean flagsnap = sm.revertToSnapshot(snapshotName);
			if (flagsnap == true)
				return true;
			else {
				vLogger.debug("Mgr revertToSnapshot : snap revert failed - " + snapshotName);
				if (!sm.getErrorMessage().isEmpty()) {
					vLogger.debug("Revert Snap : " + sm.getErrorMessage());
				}
				return false;
			}
		} catch (Exception e) {
			vLogger.debug("vmUuid:::" + vmInstanceUuid);
			vLogger.debug("snapName:::" + snapshotName);
			vLogger.debug("revertToSnapshot : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Used to revert the snapshot by passing snapShotName in a virtual machine
	 * for failover process
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of virtual machine
	 * @param snapshotName
	 *            the snapshot name to revert to
	 * @return XML stream of the failover status
	 */
	public String revertToSnapshotforFailOver(String vmInstanceUuid, String snapshotName) {
		try {
			vLogger.debug("Revert to Snapshot : " + snapshotName);
			VirtualMachine vmtemp = null;
			_Failover f = new _Failover();
			vmtemp = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
			String errMsg;
			if (vmtemp == null) {
				errMsg = "Vm uuid not found";
				vLogger.debug("Mgr revertToSnapshotforFailOver : Vm uuid not found - " + vmInstanceUuid);
				errorCode = ErrorCodes.VM_UUID_NOT_FOUND;
				f.setException(errMsg, errMsg, errorCode);
				return XmlUtils.ObjToXML(f);
			}

			try {
				boolean poweroff = SphereUtils.powerOffVmTask(vmtemp);
				if (poweroff != true) {
					errMsg = "Cannot poweroff the replicated VM";
					vLogger.debug("Unexpected error performing FAilover : Cannot poweroff the replicated VM");
					errorCode = ErrorCodes.VM_UNABLE_TO_POWEROFF;
					f.setException(errMsg, errMsg, errorCode);
					return XmlUtils.ObjToXML(f);
				}

			} catch (Exception e) {
				vLogger.debug(e.getMessage());
				errMsg = "Failed to poweroff VM :" + e.getMessage();
				errorCode = ErrorCodes.VM_UNKNOWN_FAILOVER_ERROR;
				f.setException(errMsg, errMsg, errorCode);
				return XmlUtils.ObjToXML(f);
			}

			try {

				SnapshotManager sm = new SnapshotManager(vmtemp, vLogger);
				boolean flagsnap = sm.revertToSnapshot(snapshotName);
				if (flagsnap) {
					vLogger.debug("Reverting to snapshot successful");
				} else {
					errMsg = "snap revert failed ";
					if (sm.getErrorMessage().isEmpty()) {
						vLogger.debug("Mgr revertToSnapshotforFailOver : snap revert failed - " + snapshotName);
						errorCode = ErrorCodes.SNAP_REVERT_FAILED;
					} else {
						errMsg = sm.getErrorMessage();
						errorCode = sm.getErrorCode();
						vLogger.debug("Failover : " + sm.getErrorMessage());
					}
					f.setException(errMsg, errMsg, errorCode);
					return XmlUtils.ObjToXML(f);
				}
			} catch (Exception e) {
				errMsg = "Failed to Revert to Sanpshot:" + e.getMessage();
				vLogger.debug(errMsg);
				errorCode = ErrorCodes.VM_UNKNOWN_FAILOVER_ERROR;
				f.setException(errMsg, errMsg, errorCode);
				return XmlUtils.ObjToXML(f);
			}

			return XmlUtils.ObjToXML(f);
		} catch (Exception e) {
			vLogger.debug("vmUuid:::" + vmInstanceUuid);
			vLogger.debug("snapName:::" + snapshotName);
			vLogger.debug("revertToSnapshotforFailOver : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Creates a snapshot for virtual machine before doing IP mapping
	 * 
	 * @param snapshotName
	 *            the snapshot name to be created
	 * @param vmInstanceUuid
	 *            Unique Identifier of virtual machine
	 * @return XML stream of the snapshot creation status
	 */
	public String createSnapshotforIPMapping(String snapshotName, String vmInstanceUuid) {
		try {
			_Failover f = new _Failover();
			VirtualMachine vm = null;
			vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
			String errMsg;
			if (vm == null) {

				errMsg = "Vm uuid not found";
				vLogger.debug("Mgr createSnapshotforFailOver : Vm uuid not found - " + vmInstanceUuid);
				errorCode = ErrorCodes.VM_UUID_NOT_FOUND;
				f.setException(errMsg, errMsg, errorCode);
				return XmlUtils.ObjToXML(f);
			}

			try {
				// Take a snapshot//
				SnapshotManager sm = new SnapshotManager(vm, vLogger);
				if (sm.createSnapshot(snapshotName) == null) {

					if (sm.getErrorMessage().isEmpty()) {
						errMsg = "SnapShot Creation Failed";
						detailedErrorMsg = "Failover(sgRepsnap) SnapShot Creation Failed";
						errorMsg = detailedErrorMsg;
						vLogger.debug(detailedErrorMsg);
						errorCode = ErrorCodes.SNAP_CREATE_FAILED;
						f.setException(errMsg, errMsg, errorCode);
						return XmlUtils.ObjToXML(f);
					} else if (sm.getErrorMessage().equals("The Esxi host seems to be freely licensed")) {
						errMsg = "VMware Failover is not supported for free version of ESX(i) Server(Target)";
						detailedErrorMsg = errMsg + ".";
						errorMsg = detailedErrorMsg;
						vLogger.debug(errMsg);
						errorCode = ErrorCodes.FREE_ESX_NOT_SUPPORTED;
						f.setException(errMsg, errMsg, errorCode);
						return XmlUtils.ObjToXML(f);
					} else {
						errMsg = sm.getErrorMessage();
						detailedErrorMsg = errMsg;
						errorMsg = detailedErrorMsg;
						errMsg = "Error Creating Snapshot : " + sm.getErrorMessage();
						vLogger.debug(
								"Unexpected exception : " + sm.getErrorMessage()
										+ ", while creating to the snapshot of the replicated VM during Failover");
						errorCode = sm.getErrorCode();
						f.setException(errMsg, errMsg, errorCode);
						return XmlUtils.ObjToXML(f);
					}
				}
			}

			catch (Exception e) {
				vLogger.debug(e.getMessage());
				errMsg = "Error Creating Snapshot : " + e.getMessage();
				errorCode = ErrorCodes.VM_UNKNOWN_FAILOVER_ERROR;
				f.setException(errMsg, errMsg, errorCode);
				return XmlUtils.ObjToXML(f);
			}
			return XmlUtils.ObjToXML(f);
		} catch (Exception e) {
			vLogger.debug("vmUuid:::" + vmInstanceUuid);
			vLogger.debug("snapName:::" + snapshotName);
			vLogger.debug("createSnapshotforIPMapping : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Used to get the target machine vmdk path from the instance uuid
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of virtual machine
	 * @return Vmdk paths of the virtual machine in an Ipmapping form
	 */
	public String getVmdkFilePath(String vmInstanceUuid) throws Exception {
		try {
			String outStr = null;
			VirtualMachine vm;
			ManagedEntity virtualMachine = SphereUtils.getVmByUUID(si, vmInstanceUuid);
			if (virtualMachine != null) {
				vm = (VirtualMachine) virtualMachine;

				VirtualDevice[] devlist = vm.getConfig().hardware.device;
				String snapMor = vm.getCurrentSnapShot().getMOR().val;
				String vmMor = vm.getMOR().val;

				String snapPath, vmdkPath, vmdkImmParentPath;
				outStr = "<Ipmapping VMmor = " + "\"" + vmMor + "\"" + " Snapmor = " + "\"" + snapMor + "\"" + ">";

				for (VirtualDevice dev : devlist) {
					if (dev instanceof VirtualDisk) {
						VirtualDeviceBackingInfo bInfo = (VirtualDeviceBackingInfo) ((VirtualDisk) dev).getBacking();
						if (bInfo instanceof VirtualDeviceFileBackingInfo) {
							VirtualDeviceFileBackingInfo backinfo = (VirtualDeviceFileBackingInfo) bInfo;
							if (backinfo instanceof VirtualDiskFlatVer2BackingInfo) {
								snapPath = backinfo.getFileName();
								vmdkImmParentPath = (SphereUtils.getImmediateParentDeviceFile(backinfo)).getFileName();
								vmdkPath = (SphereUtils.getParentDeviceFile(backinfo)).getFileName();

								System.out.println("snapPath : " + snapPath);
								System.out.println("vmdkParentPath : " + vmdkPath);
								System.out.println("vmdkImmParentPath : " + vmdkImmParentPath);
								outStr += "<Filepath vmdkpath = " + "\"" + snapPath + "\"" + " " + "/" + ">";
							}
						}
					} else if (dev instanceof VirtualSCSIController) {
						VirtualSCSIController cOs = (VirtualSCSIController) dev;
					}
				}
				outStr += "</Ipmapping>";
			}

			return outStr;
		} catch (Exception e) {
			vLogger.debug("vmUuid:::" + vmInstanceUuid);
			vLogger.debug("getVmdkFilePath : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Power on the virtual machine during the failover process
	 * 
	 * @param vmUuid
	 *            Unique Identifier of the virtual machine
	 * @param powerOn
	 *            boolean argument to know power on the machine
	 * @return XML stream of the power on status, empty if the VM is already
	 *         powered on
	 */
	public String poweronVM(String vmUuid, boolean powerOn) {

		try {
			_Failover f = new _Failover();
			VirtualMachine vm = null;
			vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmUuid);
			String errMsg;
			if (vm == null) {
				errMsg = "Vm uuid not found";
				vLogger.debug("Mgr revertToSnapshotforFailOver : Vm uuid not found - " + vmUuid);
				errorCode = ErrorCodes.VM_UUID_NOT_FOUND;
				f.setException(errMsg, errMsg, errorCode);
				return XmlUtils.ObjToXML(f);
			}

			VirtualMachineRuntimeInfo vmruntim = vm.getSummary().runtime;

			if (vmruntim.powerState.toString().equals("poweredOn")) {
				vLogger.debug("VM machine is already powerd ON " + vm.getName());
				return "";
			}
			try {
				if (powerOn) {
					boolean powerON = SphereUtils.DoVMStateOperations(vm, 1);
					if (powerON == false) {
						errMsg = "Error while Powering on VM";
						vLogger.debug(errMsg);
						errorCode = ErrorCodes.VM_UNABLE_TO_POWERON;
						f.setException(errMsg, errMsg, errorCode);
						return XmlUtils.ObjToXML(f);
					}
				}
			} catch (Exception e) {
				errMsg = e.getMessage();
				vLogger.debug(errMsg);
				if (errMsg.contains("MonitorLoop")) {
					errorCode = ErrorCodes.VM_POWER_ON_MODULE_MONITORLOOP_FAILED;
					f.setException(errorCode.getErrorMsg(), errMsg, errorCode);
					return XmlUtils.ObjToXML(f);
				}

				else {
					errMsg = "Failed to poweron VM : " + e.getMessage();
					errorCode = ErrorCodes.VM_UNKNOWN_FAILOVER_ERROR;
					f.setException(errMsg, errMsg, errorCode);
					return XmlUtils.ObjToXML(f);
				}

			}
			return XmlUtils.ObjToXML(f);
		} catch (Exception e) {
			vLogger.debug("vmUuid:::" + vmUuid);
			vLogger.debug("powerOnVM:::" + powerOn);
			vLogger.debug("poweronVM : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Used to revert the snapshot by passing snapShotName in virtual machine
	 * and deletes the snapshot
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of virtual machine
	 * @param snapName
	 *            the snapshot name to be deleted based on unique name
	 * @param vmName
	 *            The name of the virtual machine
	 * @return XML stream for the reason if process failed
	 */
	public String revertandDeleteSnapshot(String vmInstanceUuid, String snapName, String vmName, String vmMor,
			boolean diskRestore) {
		try {
			vLogger.debug("Revert and Delete Snapshot : " + snapName + " :: vmUuid : " + vmInstanceUuid + " :: vmName : "
					+ vmName);
			String output = SphereUtils.revertAndDeleteSnapshot(vmInstanceUuid, snapName, vmName, vmMor, vLogger, si);
			boolean revertSucess = false;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;
			try {
				// No DOCTYPE, so no external entities
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				builder = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e2) {
				e2.printStackTrace();
			}
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(output));
			Document doc = null;
			try {
				doc = builder.parse(inputSource);
			} catch (SAXException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			NodeList nodelist = doc.getElementsByTagName("Restore");
			for (int x = 0; x < nodelist.getLength(); x++) {
				Node node = nodelist.item(x);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element restoreElement = (Element) node;
					String restoresnapResponseStatus = restoreElement.getAttribute("responseStatus");
					vLogger.debug("Revert and Delete Snapshot  is  " + restoresnapResponseStatus);
					if (restoresnapResponseStatus.equals("Success"))
						revertSucess = true;
					else
						vLogger.debug("Revert and Delete Snapshot is  " + restoresnapResponseStatus);
				}
			}
			if (revertSucess == false) {
				vLogger.debug("Revert and Delete Snapshot : " + snapName + "is failed");
				return output;
			} else {
				VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
				if (diskRestore) {
					try {
						SphereUtils.powerOnVmTask(vm);
					} catch (Exception e) {
						vLogger.debug("Disk restore error : " + e.getMessage());
					}
				}

			}
			return output;
		} catch (Exception e) {
			vLogger.debug("vmUuid ::" + vmInstanceUuid);
			vLogger.debug("snapName ::" + snapName);
			vLogger.debug("vmName ::" + vmName);
			vLogger.debug("vmMor ::" + vmMor);
			vLogger.debug("diskRestore ::" + diskRestore);
			vLogger.debug("revertandDeleteSnapshot : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * 
	 * Used to delete snapshot by passing snapshotName in a virtual machine
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of the virtual machine
	 * @param snapName
	 *            the snapshot name to be delete based on the unique name
	 * @param vmName
	 *            Name of the virtual machine connected to ESXi
	 * @return true if the snapshot is deleted
	 */
	public boolean deleteSnapshot(String vmInstanceUuid, String snapName, String vmName) {
		try {
			vLogger.debug("Delete Snapshot : " + snapName);
			VirtualMachine vm = null;
			vm = (VirtualMachine) SphereUtils.getVmByName(si, vmName);
			if (vm == null) {
				String log = "Mgr DeleteSnapshot : vmName not found - " + vmName;
				vLogger.debug(log);
				return false;
			}

			boolean flagsnap = new SnapshotManager(vm, vLogger).deleteSnapshot(snapName);
			if (flagsnap == true)
				return true;
			else {
				vLogger.debug("Mgr revertandDeleteSnapshot : snap delete failed - " + snapName);
				return false;
			}
		} catch (Exception e) {
			vLogger.debug("vmUuid ::" + vmInstanceUuid);
			vLogger.debug("snapName ::" + snapName);
			vLogger.debug("vmName ::" + vmName);
			vLogger.debug("deleteSnapshot : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Create new virtual machine for BMR
	 * 
	 * @param selected
	 *            temporary location of the backup files
	 * @param rawOstype
	 *            raw guest OS type
	 * @param hostname
	 *            name of the target virtual machine
	 * @param datacenter
	 *            target datacenter name
	 * @param datastore
	 *            target datastore name
	 * @param full
	 *            incremental number
	 * @param UniqueId
	 *            unique log id
	 * @param xmlstream
	 *            XML list of the virtual disks
	 * @return result of the restore
	 * @throws Exception
	 */
	public String createVirtualMachineforBMR(String selected, String rawOstype, String hostname, String datacenter,
			String datastore, int full, String UniqueId, String xmlstream) throws Exception {
		try {
			int viewVcenterHost = 0;
			vLogger.debug("jcreateVirtualMachineforBMR - Entry");
			vLogger.debug(
					"tempLocation - {}, rawOsType - {}, targetVM - {}, tarDataCentername -  {}, tarDatastore - {}, incrNum - {}, uniquelogId - {}, xmlString - {}",
					new String[] { selected, rawOstype, hostname, datacenter, datastore, String.valueOf(full),
							UniqueId, xmlstream });
			if (restore == null) {
				restore = new Restore(si, vLogger);
			}
			Map classBean = new HashMap();
			classBean.put("VmDisk", VmDiskListing.class);
			ArrayList vmDiskLs = (ArrayList) XmlUtils.XMLtoObj(xmlstream, classBean);

			restore.setBmrDiskInfo(vmDiskLs);
			restore.setBmrRawOsType(rawOstype);

			String vmInstanceUuid = "";
			String adapteType = "";
			String controllerNo = "";
			String hardDiskNo = "";

			vLogger.debug("jcreateVirtualMachineforBMR - Proceeding to restoreVmFiles");
			return restore.restoreVmFiles(hostname, selected, selected, full, datacenter, datastore, vmInstanceUuid,
					UniqueId, true, "", "", "", "", "", "", viewVcenterHost, adapteType, controllerNo, hardDiskNo,
					vmInstanceUuid);

		} catch (Exception e) {
			vLogger.debug("tempLocation ::" + selected);
			vLogger.debug("rawOsType ::" + rawOstype);
			vLogger.debug("targetVM ::" + hostname);
			vLogger.debug("tarDataCentername ::" + datacenter);
			vLogger.debug("tarDatastore ::" + datastore);
			vLogger.debug("incrNum ::" + full);
			vLogger.debug("uniquelogId ::" + UniqueId);
			vLogger.debug("xmlString ::" + xmlstream);
			vLogger.debug("createVirtualMachineforBMR : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Validates the guest credentials, copies the application aware tools into
	 * the guest OS and performs the application log truncation
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of the virtual machine
	 * @param username
	 *            Guest OS username
	 * @param password
	 *            Guest OS password
	 * @param dumpLocation
	 *            Temporary location in guest machine used to dump files in the
	 *            guest VM during process
	 * @param oraUsrName
	 *            Oracle user name
	 * @param incrNum
	 *            incremental number
	 * @param checkWriters
	 *            1 for Disabled and 0 for Enabled
	 * @param isGuestToolInstalled
	 *            1 if Tools is installed in Guest machine
	 * @return XML stream containing the informations
	 */

	public String performApplicationsLogTruncateOnVM(String vmInstanceUuid, String username, String password,
			String dumpLocation, String oraUsrName, String oraPassword, int incrNum, int ignoreFailure,
			int sgRepsnapDisabled, int checkWriters, int isGuestToolInstalled, int isOracleToolInstalled,
			int oracleTruncateAppLog, int oracleProcessType, int oracleOptionType, int oracleOptionValue,
			String tempBkpLocation, boolean powerOnRequired) throws IOException, InterruptedException {
		try {
			guestosxml = new _guestosxml();
			VirtualMachine vm;

			vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
			if (vm == null) {
				vLogger.debug("<SphereManager><performApplicationsLogTruncateOnVM> ApperformApplicationsLogTruncateOnVMpAware : Vm uuid is not found - "
						+ vmInstanceUuid);
				guestosxml.isGuestToolInstalled = 0;
				guestosxml.isOracleToolInstalled = 0;
				guestosxml.setException(ErrorCodes.VM_NOT_FOUND.getErrorMsg(), "", ErrorCodes.VM_NOT_FOUND);

				return XmlUtils.ObjToXML(guestosxml);
			}

			if (vm.getGuest().toolsRunningStatus.equals("guestToolsRunning") == false) {
				vLogger.debug("VMware Tools not running in Guest OS on VM : " + vm.getName());
				guestosxml.isGuestToolInstalled = isGuestToolInstalled;
				guestosxml.isOracleToolInstalled = isOracleToolInstalled;
				if (sgRepsnapDisabled == 1) {
					if (ignoreFailure == 1)
						guestosxml.setException("Failed::VMware Tools not running in Guest OS", "",
								ErrorCodes.IGNORE_FAILURE_VMWARE_TOOLS_NOT_RUNNING_IN_GUEST_REPLICATION);
					else {
						guestosxml.setException("Failed::VMware Tools not running in Guest OS", "",
								ErrorCodes.VMWARE_TOOLS_NOT_RUNNING_IN_GUEST_REPLICATION);
					}
				} else if (ignoreFailure == 1)
					guestosxml.setException("Failed::VMware Tools not running in Guest OS", "",
							ErrorCodes.IGNORE_FAILURE_VMWARE_TOOLS_NOT_RUNNING_IN_GUEST);
				else {
					guestosxml.setException("Failed::VMware Tools not running in Guest OS", "",
							ErrorCodes.VMWARE_TOOLS_NOT_RUNNING_IN_GUEST);
				}

				return XmlUtils.ObjToXML(guestosxml);
			}

			try {

				ServiceInstance serviceInstance = vm.getServerConnection().getServiceInstance();
				GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();

				NamePasswordAuthentication npa = new NamePasswordAuthentication();
				npa.username = username;
				npa.password = password;
				gom.getAuthManager(vm).ValidateCredentialsInGuest(npa);

			} catch (SystemError e) {
				vLogger.debug("SystemError Exception occurred during Validate Credentials In Guest {} - ", e);
				String errorMsg = e.getMessage();
				if (errorMsg.contains("vix error codes"))

				{
					errorMsg = errorCode.getVixErrorCodeMessage(errorMsg);
				}
				guestosxml.isGuestToolInstalled = isGuestToolInstalled;
				guestosxml.isOracleToolInstalled = isOracleToolInstalled;
				if (sgRepsnapDisabled == 1) {
					if (ignoreFailure == 1)
						guestosxml.setException("Validating guestOs Credentials Failed :: " + errorMsg, "",
								ErrorCodes.IGNORE_FAILURE_GUEST_CREDENTIALS_VALIDATION_FAILED_REPLICATION);
					else {
						guestosxml.setException("Validating guestOs Credentials Failed :: " + errorMsg, "",
								ErrorCodes.GUEST_CREDENTIALS_VALIDATION_FAILED_REPLICATION);
					}
				} else if (ignoreFailure == 1)
					guestosxml.setException("Validating guestOs Credentials Failed :: " + errorMsg, "",
							ErrorCodes.IGNORE_FAILURE_GUEST_CREDENTIALS_VALIDATION_FAILED);
				else {
					guestosxml.setException("Validating guestOs Credentials Failed :: " + errorMsg, "",
							ErrorCodes.GUEST_CREDENTIALS_VALIDATION_FAILED);
				}

				return XmlUtils.ObjToXML(guestosxml);
			} catch (Exception e) {
				vLogger.debug("Exception occurred during Validate Credentials In Guest {} - ", e);
				if (e.toString().contains("com.vmware.vim25.InvalidGuestLogin")) {
					vLogger.debug("<SphereManager><performApplicationsLogTruncateOnVM> Exp : InvalidGuestLogin");
					guestosxml.isGuestToolInstalled = isGuestToolInstalled;
					guestosxml.isOracleToolInstalled = isOracleToolInstalled;
					if (sgRepsnapDisabled == 1) {
						if (ignoreFailure == 1)
							guestosxml.setException(
									"Failed::Username/Password you entered for guest credentials is invalid", "",
									ErrorCodes.IGNORE_FAILURE_GUEST_CREDENTIALS_INVALID_REPLICATION);
						else {
							guestosxml.setException(
									"Failed::Username/Password you entered for guest credentials is invalid", "",
									ErrorCodes.GUEST_CREDENTIALS_INVALID_REPLICATION);
						}
					} else if (ignoreFailure == 1)
						guestosxml.setException(
								"Failed::Username/Password you entered for guest credentials is invalid", "",
								ErrorCodes.IGNORE_FAILURE_GUEST_CREDENTIALS_INVALID);
					else {
						guestosxml.setException(
								"Failed::Username/Password you entered for guest credentials is invalid", "",
								ErrorCodes.GUEST_CREDENTIALS_INVALID);
					}
					return XmlUtils.ObjToXML(guestosxml);
				}
				vLogger.debug("Validating guestOs Credentials Failed :: ", e.getMessage());
				guestosxml.isGuestToolInstalled = isGuestToolInstalled;
				guestosxml.isOracleToolInstalled = isOracleToolInstalled;

				if (sgRepsnapDisabled == 1) {
					if (ignoreFailure == 1)
						guestosxml.setException("Validating guestOs Credentials Failed :: " + e.getMessage(), "",
								ErrorCodes.IGNORE_FAILURE_GUEST_CREDENTIALS_VALIDATION_FAILED_REPLICATION);
					else {
						guestosxml.setException("Validating guestOs Credentials Failed :: " + e.getMessage(), "",
								ErrorCodes.GUEST_CREDENTIALS_VALIDATION_FAILED_REPLICATION);
					}
				} else if (ignoreFailure == 1)
					guestosxml.setException("Validating guestOs Credentials Failed :: " + e.getMessage(), "",
							ErrorCodes.IGNORE_FAILURE_GUEST_CREDENTIALS_VALIDATION_FAILED);
				else {
					guestosxml.setException("Validating guestOs Credentials Failed :: " + e.getMessage(), "",
							ErrorCodes.GUEST_CREDENTIALS_VALIDATION_FAILED);
				}
				return XmlUtils.ObjToXML(guestosxml);
			}

			String guestOSName = vm.getGuest().guestFullName;
			if (backup == null) {
				if (si == null) {
					System.out.println("Si is null");
				}
				backup = new Backup(si, vLogger);
			}

			if (guestOSName.toLowerCase().contains("windows")) {
				guestosxml.targetFolderInGuest = "AppAware";
				guestosxml.sourceFileName = "AppawareVmwareGuestTool.exe";
				if (backup.guestOSExeInj(vmInstanceUuid, username, password, isGuestToolInstalled, oraUsrName,
						oraPassword, guestosxml, si.getServerConnection(), true, checkWriters, tempBkpLocation,
						powerOnRequired)) {
					guestosxml.isGuestToolInstalled = 1;
				} else {
					guestosxml.isGuestToolInstalled = 0;
					if (sgRepsnapDisabled == 1) {

						if (ignoreFailure == 1)
							guestosxml.errorCode = ErrorCodes.IGNORE_FAILURE_VM_APPAWARE_INSTALLATION_PROCESS_FAIL_REPLICATION;
						else {
							guestosxml.errorCode = ErrorCodes.VM_APPAWARE_INSTALLATION_PROCESS_FAIL_REPLICATION;
						}
					} else if (ignoreFailure == 1)
						guestosxml.errorCode = ErrorCodes.IGNORE_FAILURE_VM_APPAWARE_INSTALLATION_PROCESS_FAIL;
					else {
						guestosxml.errorCode = ErrorCodes.VM_APPAWARE_INSTALLATION_PROCESS_FAIL;
					}
				}
				if (guestosxml.isGuestToolInstalled == 1) {
					SphereUtils.performAppAwareLogTruncationInGuestOs(username, password, true, vLogger, vm,
							dumpLocation, incrNum, ignoreFailure, sgRepsnapDisabled, checkWriters,
							guestosxml, tempBkpLocation);
					vLogger.debug(
							"<SphereManager><performApplicationsLogTruncateOnVM> performApplicationsLogTruncateOnVM :: "
									+ guestosxml);
					if (ignoreFailure != 1) {
						if (guestosxml.responseStatus.equals("Failed")) {
							return XmlUtils.ObjToXML(guestosxml);
						}
					}
				}

			}
			vLogger.debug("<SphereManager><performApplicationsLogTruncateOnVM> Going to Check Oracle Credentials ::");
			if (oraUsrName != null && !oraUsrName.isEmpty() && oraPassword != null
					&& !oraPassword.isEmpty()) {
				guestosxml.targetFolderInGuest = "AppAwareOracle";
				guestosxml.sourceFileName = "MimevexOracleClient.exe";
				if (backup.guestOSExeInj(vmInstanceUuid, username, password, isOracleToolInstalled, oraUsrName,
						oraPassword, guestosxml, si.getServerConnection(), false, checkWriters, tempBkpLocation,
						powerOnRequired)) {
					guestosxml.isOracleToolInstalled = 1;
				} else {
					guestosxml.isOracleToolInstalled = 0;
					guestosxml.errorCode = ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL;

				}

				if (oracleProcessType == 1 && oracleTruncateAppLog == 1) {
					SphereUtils.performOracleAppAwareLogTruncationInGuestOs(username, password, vLogger, vm, checkWriters,
							oraUsrName, oraPassword, oracleProcessType, oracleOptionType, oracleOptionValue, guestosxml,
							tempBkpLocation);
					vLogger.debug("<SphereManager><performApplicationsLogTruncateOnVM> performApplicationsLogTruncateOnVM :: "
							+ guestosxml);

				}

			}

			return XmlUtils.ObjToXML(guestosxml);
		} catch (Exception e) {
			vLogger.debug("vmInstUuid::" + vmInstanceUuid);
			vLogger.debug("gstUsername::" + username);
			vLogger.debug("dumpLocation::" + dumpLocation);
			vLogger.debug("oraUsrName::" + oraUsrName);
			vLogger.debug("incrNum::" + incrNum);
			vLogger.debug("checkWriters::" + checkWriters);
			vLogger.debug("IsGuesttoolinstalled::" + isGuestToolInstalled);
			vLogger.debug("IsOracleToolInstalled::" + isOracleToolInstalled);
			vLogger.debug("OracleTruncateAppLog::" + oracleTruncateAppLog);
			vLogger.debug("OracleProcessType::" + oracleProcessType);
			vLogger.debug("OracleOptionType::" + oracleOptionType);
			vLogger.debug("OracleOptionValue::" + oracleOptionValue);
			vLogger.debug("performApplicationsLogTruncateOnVM : Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Copies the drive details script into the guest OS and reads the drive
	 * details of the guest
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of the virtual machine
	 * @param gstUsername
	 *            Guest OS username
	 * @param gstPassword
	 *            Guest OS password
	 * @param dumpLocation
	 *            Temporary location in guest machine used to dump files in the
	 *            guest VM during process
	 * @return XML stream of drive details
	 */
	public String gettingDriveDetailsOfVM(String vmInstanceUuid, String gstUsername, String gstPassword,
			String dumpLocation, String tempBkpLocation) throws IOException, InterruptedException {
		try {
			String driveDetails = "";
			guestosxml = new _guestosxml();
			VirtualMachine vm = null;

			vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
			if (vm == null) {
				vLogger.debug("Mgr gettingDriveLetterofVM : Vm uuid is not found - " + vmInstanceUuid);
				guestosxml.isGuestToolInstalled = 0;
				guestosxml.setException(ErrorCodes.VM_NOT_FOUND.getErrorMsg(), "", ErrorCodes.VM_NOT_FOUND);
				return XmlUtils.ObjToXML(guestosxml);
			}

			if (vm.getGuest().toolsRunningStatus.equals("guestToolsRunning") == false) {
				vLogger.debug("VMware Tools not running in Guest OS on VM : " + vm.getName());
				guestosxml.setException("Failed::VMware Tools not running in Guest OS", "",
						ErrorCodes.VM_DRIVE_DETAILS_EXE_INSTALLATION_PROCESS_FAIL);
				return XmlUtils.ObjToXML(guestosxml);
			}
			vLogger.debug("Going to install drivesDetailRequestor");
			if (backup == null) {
				if (si == null) {
					vLogger.debug("Si is null");
				}
				backup = new Backup(si, vLogger);
			}
			guestosxml.targetFolderInGuest = "DriveDetails";
			guestosxml.errorCode = ErrorCodes.VM_DRIVE_DETAILS_EXE_INSTALLATION_PROCESS_FAIL;
			guestosxml.sourceFileName = "ScriptToGetDriveDetails.bat";
			if (backup.guestOSExeInj(vmInstanceUuid, gstUsername, gstPassword, 0, "", "", guestosxml,
					si.getServerConnection(), true, 1, tempBkpLocation, false)) {
				driveDetails = SphereUtils.gettingDriveDetailsOfGuestOS(gstUsername, gstPassword, vLogger, vm,
						dumpLocation, guestosxml, tempBkpLocation);

			}
			return XmlUtils.ObjToXML(driveDetails);
		} catch (Exception e) {
			vLogger.debug("vmInstUuid::" + vmInstanceUuid);
			vLogger.debug("gstUsername::" + gstUsername);
			vLogger.debug("dumpLocation::" + dumpLocation);
			vLogger.debug("gettingDriveDetailsOfVM :Exception {} :", e);
			throw e;
		}

	}

	/**
	 * 
	 * @param vmInstanceUuid
	 *            Unique Identifier of the virtual machine
	 * @param gstUsername
	 *            username entered in gui
	 * @param gstPassword
	 *            password entered in gui
	 * @return status message of validation success or validation failed
	 */
	public String validateGuestMachineCredentials(String vmInstanceUuid, String gstUsername, String gstPassword) {
		try {

			String retMsg = "Success::Valid credentials";
			VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
			if (vm == null) {
				vLogger.debug("Vm uuid is not found - " + vmInstanceUuid);
				retMsg = "Failed::VM not found";
				return retMsg;
			}

			if (vm.getGuest().toolsRunningStatus.equals("guestToolsRunning") == false) {
				vLogger.debug("VMware Tools not running in Guest OS on VM : " + vm.getName());
				retMsg = "Failed::VMware Tools not running in Guest OS";
				return retMsg;
			}

			ServiceInstance serviceInstance = vm.getServerConnection().getServiceInstance();
			GuestOperationsManager gom = serviceInstance.getGuestOperationsManager();
			NamePasswordAuthentication npa = new NamePasswordAuthentication();
			npa.username = gstUsername;
			npa.password = gstPassword;
			gom.getProcessManager(vm);
			try {
				gom.getAuthManager(vm).ValidateCredentialsInGuest(npa);
			} catch (Exception e) {
				if (e instanceof com.vmware.vim25.InvalidGuestLogin) {
					vLogger.debug("Mgr Exp : InvalidGuestLogin");
					retMsg = "Failed::Username/Password you entered for guest credentials is invalid";
					return retMsg;
				} else {
					vLogger.debug("Mgr Exp : Exception - {}", e);
					vLogger.debug("Mgr Exp : Process failed in VM - " + vm.getName());
					retMsg = "Failed::Unexpected Error";
					return retMsg;
				}
			}
			vLogger.debug("performing VmCredentialManager Process : Success");
			return retMsg;
		} catch (Exception e) {
			vLogger.debug("vmInstUuid::" + vmInstanceUuid);
			vLogger.debug("gstUsername::" + gstUsername);
			vLogger.debug("validateGuestMachineCredentials : Exception {}:", e);
			throw e;
		}

	}

	/**
	 * Map target ipaddress based on user choice
	 * 
	 * @param host
	 *            host name, used for logging
	 * @return xml stream
	 */
	public String MapNetworks(String host) {
		try {
			System.out.println("Mapping IPAddress now");

			int hostflag = 1;
			{ // a GuiListing builds its document once, so each listing takes a new one
				guiListing = new GuiListing(si, vLogger);
				guiListing.hostEntityValue = 1;
			}
			String xml = guiListing.vSphereListing().replace("<list>", "").replace("</list>", "");
			return xml;
		} catch (Exception e) {
			vLogger.debug("hostname::" + host);
			vLogger.debug("MapNetworks : Exception {} :", e);
			throw e;
		}

	}

	/**
	 * 
	 * @param targetDatacenterName
	 *            datacenter to select the target host
	 * @param targetDataStoreName
	 *            Selected target datastore to connect with ESXI host
	 * @param sourceVmName
	 *            vmname that is to be selected for connectivity
	 * @param targetVmName
	 *            Selected target machine name
	 * @param nfsServerIp
	 *            NFS server IP address
	 * @param nfsShareName
	 *            NFS share name of vm
	 * @param bdrServerName
	 *            BDR server name
	 * @param bdrServerInstalLoc
	 *            BDR server installation location
	 * @param sourceVmxFolder
	 *            vmx folder information
	 * @param vmdkDiskDetails
	 *            vmdk disk information for the vm
	 * @param targetHostonVcenter
	 *            vcenter host information which is applicable for that esxi use
	 *            for virtual machine
	 * @param vmPowerOn
	 *            Virtual machine to power on information
	 * @param incrementalNumber
	 *            incremental number
	 * @return xml formatted id and status as string of restore status
	 */
	public String InstantRecoveryofVMonESXI(String targetDatacenterName, String targetDataStoreName, String sourceVmName,
			String targetVmName, String nfsServerIp, String nfsShareName, String bdrServerName,
			String bdrServerInstalLoc, String sourceVmxFolder, String vmdkDiskDetails, String targetHostonVcenter,
			int vmPowerOn, int incrementalNumber, int intantRec, int isViewQvrCommon, int instantRecoverRadioButton,
			String snapshotXmlString) throws IOException {
		System.out.println("Java Part Started::targetDatacenterName:" + targetDatacenterName + ":targetDataStoreName:"
				+ targetDataStoreName + ":sourceVmName:" + sourceVmName + ":targetVmName:" + targetVmName
				+ ":nfsServerIp:" + nfsServerIp + ":nfsShareName:" + nfsShareName + ":bdrServerName:" + bdrServerName
				+ ":bdrServerInstalLoc:" + bdrServerInstalLoc + ":sourceVmxFolder:" + sourceVmxFolder
				+ ":vmdkDiskDetails:" + vmdkDiskDetails + ":vmPowerOn:" + vmPowerOn + ":incrementalNumber:"
				+ incrementalNumber + ":targetHostonVcenter:" + targetHostonVcenter + " :newSnapshotLoc: "
				+ snapshotXmlString);
		String restoreInstantRecoverId = null;
		try {

			vLogger.debug(
					"InstantRecoveryofVMonESXI :: Java Part Started::targetDatacenterName:" + targetDatacenterName
							+ ":targetDataStoreName:" + targetDataStoreName + ":sourceVmName:" + sourceVmName
							+ ":targetVmName:" + targetVmName + ":nfsServerIp:" + nfsServerIp + ":nfsShareName:"
							+ nfsShareName + ":bdrServerName:" + bdrServerName + ":bdrServerInstalLoc:"
							+ bdrServerInstalLoc + ":sourceVmxFolder:" + sourceVmxFolder + ":vmdkDiskDetails:"
							+ vmdkDiskDetails + ":vmPowerOn:" + vmPowerOn + ":incrementalNumber:" + incrementalNumber
							+ ":targetHostonVcenter:" + targetHostonVcenter);
			if (restore == null) {
				restore = new Restore(si, vLogger);
			}
			try {
				restoreInstantRecoverId = restore.instantRecoveryofVMonESXI(si, targetDatacenterName, targetDataStoreName,
						sourceVmName, targetVmName, nfsServerIp, nfsShareName, bdrServerName, bdrServerInstalLoc,
						sourceVmxFolder, vmdkDiskDetails, vmPowerOn, incrementalNumber, targetHostonVcenter, intantRec,
						isViewQvrCommon, instantRecoverRadioButton, snapshotXmlString);
			} catch (Exception e) {

				e.printStackTrace();
				throw new IOException(e);

			}

			return restoreInstantRecoverId;

		} catch (Exception e) {
			vLogger.debug("targetDatacenterName::" + targetDatacenterName);
			vLogger.debug("targetDataStoreName::" + targetDataStoreName);
			vLogger.debug("sourceVmName::" + sourceVmName);
			vLogger.debug("targetVmName::" + targetVmName);
			vLogger.debug("nfsServerIp::" + nfsServerIp);
			vLogger.debug("nfsShareName::" + nfsShareName);
			vLogger.debug("bdrServerID::" + bdrServerName);
			vLogger.debug("bdrServerInstalLoc::" + bdrServerInstalLoc);
			vLogger.debug("sourceVmxFolder::" + sourceVmxFolder);
			vLogger.debug("vmdkDiskDetails::" + vmdkDiskDetails);
			vLogger.debug("targetHostonVcenter::" + targetHostonVcenter);
			vLogger.debug("vmPowerOn::" + vmPowerOn);
			vLogger.debug("incrementalNumber::" + incrementalNumber);
			vLogger.debug("isVcenterRestore::" + intantRec);
			vLogger.debug("isVMWarePlugin::" + isViewQvrCommon);
			vLogger.debug("InstantRecoveryofVMonESXI : exception {} :", e);
			throw e;
		}
	}

	/**
	 * Performs restore virtual machine disk based on the selected disk by user
	 * 
	 * @param targetVmName
	 *            Selected target virtual machine
	 * @param backupLocation
	 *            selected backup location
	 * @param selectedDisk
	 *            disk information of virtual machine
	 * @param successiveBackup
	 *            incremental number
	 * @param sourceDataStore
	 *            source data store information fetched from vcenter or esxi
	 * @param newDataStore
	 *            new datastore for that particular esxi host or vcenter
	 * @param sourceDataCenter
	 *            datacenter information as source datacenter
	 * @return xml formatted result regarding status of restore
	 * @throws Exception
	 */
	public String restoreVMDisk(String targetVmName, String backupLocation, String selectedDisk, int successiveBackup,
			String sourceDataStore, String newDataStore, String sourceDataCenter) throws Exception {

		try {
			vLogger.info("RestoreVMDisk :: TargetVM :" + targetVmName + ": backupDirectory :" + backupLocation
					+ ": incrNum :" + successiveBackup + ": datacenterName :" + sourceDataStore + ": dataStoreName :"
					+ newDataStore + ": vmDisksToRestore :" + selectedDisk + ": vmDiskType :" + sourceDataCenter);

			if (restore == null) {
				restore = new Restore(si, vLogger);
			}

			String restoreVMDisk = restore.restoreVMDisk(si, targetVmName, backupLocation, selectedDisk,
					successiveBackup, newDataStore, sourceDataStore, sourceDataCenter);
			System.out.println("RECIEVED STRING FROM RESTOREVMDISK METHOD");
			System.out.println(restoreVMDisk);

			return restoreVMDisk;

		} catch (Exception e) {
			vLogger.debug("targetVM::" + targetVmName);
			vLogger.debug("backuplocation::" + backupLocation);
			vLogger.debug("disksSelectedForRestore::" + selectedDisk);
			vLogger.debug("incrNum::" + successiveBackup);
			vLogger.debug("datacenterName::" + sourceDataStore);
			vLogger.debug("datastoreName::" + newDataStore);
			vLogger.debug("VmDiskType::" + sourceDataCenter);
			vLogger.debug("restoreVMDisk : exception {} :", e);
			throw e;
		}
	}

	/**
	 * Downloads Nfs exe from the server and unzip it.
	 * 
	 * @param Url
	 *            as the source Url from where Nfs exe has to be Downloaded
	 * @param dumpLocation
	 *            as the destination path where the Nfs exe as to be downloaded
	 * 
	 * @return boolean as true if Nfs exe is downloaded and Unzipped
	 **/
	public boolean DownloadAndUnzipNfsExe(String Url, String dumpLocation) {
		try {
			vLogger.debug(Url);
			vLogger.debug(dumpLocation);
			int urlSlashIndex = Url.lastIndexOf('/');
			int urlExtnIndex = Url.lastIndexOf('.');
			boolean downloadSuccess = Boolean.valueOf(false);
			boolean unzipSuccess = Boolean.valueOf(false);
			String fileName = "";

			if (urlExtnIndex >= 1 && urlSlashIndex >= 0 && urlSlashIndex < Url.length() - 1) {
				fileName = Url.substring(urlSlashIndex + 1);
				downloadSuccess = SphereUtils.DownloadFromUrl(Url, fileName, dumpLocation);
				vLogger.debug("Nfs Exe Downloaded Successfully::" + downloadSuccess);
				if (downloadSuccess == true) {
					unzipSuccess = FileUtils.UnzipFiles(dumpLocation + "\\" + fileName, dumpLocation);
					vLogger.debug("Nfs Exe Unzipped Successfully::" + unzipSuccess);

				}
			} else {
				downloadSuccess = false;
				unzipSuccess = false;
				vLogger.debug("The Url to Download Nfs Exe is not Valid.");
				System.err.println("path or file name.");
			}
			return downloadSuccess && unzipSuccess ? true : false;
		} catch (Exception e) {
			vLogger.debug("DownloadAndUnzipNfsExe : Exception {} : ", e);
			throw e;
		}

	}

	/**
	 * Performing snapshot operations while restore or replication process
	 * 
	 * @param snapName
	 *            snapshot name for snapshot operation
	 * @param prevSnapName
	 *            previous snapshot name
	 * @param srcVmInstUuid
	 *            source virtual machine unique id
	 * @param vmName
	 *            virtual machine name that is to be performed for snapshot
	 *            operations
	 * @param snapOp
	 *            integer value of different snapshot operations
	 * @return snapshot operation status as true or false
	 */
	public boolean SnapshotOps(String snapName, String prevSnapName, String srcVmInstUuid, String vmName, int snapOp,
			boolean performPowerOnQvr) {
		try {
			vLogger.info("SnapshotOps :: snapName " + snapName + ": prevSnapName :" + prevSnapName + ":srcVmInstUuid:"
					+ srcVmInstUuid + ":vmName:" + vmName + ":snapOp:" + snapOp);
			VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, srcVmInstUuid);
			if (vm == null)
				vm = (VirtualMachine) SphereUtils.getVmByName(si, vmName);
			if (vm == null)
				return false;
			System.out.println("Vm Found +" + vmName);
			SnapshotManager sm = null;
			if (!snapName.equalsIgnoreCase("sgsnap") && snapOp == createSnapShotTask) {
				String snapDescription = "MimevexBDR Replication Snapshot taken at time " + new Date().toString() + " \n "
						+ "Note :User must not manually delete this snapshot";
				sm = new SnapshotManager(vm, vLogger).setSnapDescription(snapDescription);
			} else
				sm = new SnapshotManager(vm, vLogger);
			switch (snapOp) {
			case 0:
				return sm.snapshotTaskDetail(SnapshotManager.TaskType.CREATE, snapName);
			case 1:
				boolean delSnap = sm.snapshotTaskDetail(SnapshotManager.TaskType.DELETE, snapName);
				if (delSnap && performPowerOnQvr) {
					PerformPowerOnVMTaskBasedOnQVRVMState(performPowerOnQvr, vm);
				}
				return delSnap;
			case 2:
				return sm.snapshotTaskDetail(SnapshotManager.TaskType.REVERT, snapName);
			case 3:
				boolean revertStatus = sm.snapshotTaskDetail(SnapshotManager.TaskType.REVERT, snapName);
				if (revertStatus) {
					return sm.snapshotTaskDetail(SnapshotManager.TaskType.DELETE, snapName);
				}
				return false;
			case 4:
				boolean sgRepsnap = sm.checkIfSnapshotExistsInSnapTree(snapName);
				if (sgRepsnap) {
					boolean isSnapDeleted = sm.snapshotTaskDetail(SnapshotManager.TaskType.DELETE, snapName);
					if (isSnapDeleted) {
						return sm.snapshotTaskDetail(SnapshotManager.TaskType.REVERT, prevSnapName);
					} else {
						return false;
					}
				}
				return sm.snapshotTaskDetail(SnapshotManager.TaskType.REVERT, prevSnapName);
			case 5:
				return sm.resetCBT(vm);
			case 6:
				return sm.snapshotTaskDetail(SnapshotManager.TaskType.DELETE_ALL_SNAP, snapName);
			default:
				System.out.println("Invalid Operation specified ");
				return false;
			}
		} catch (Exception e) {
			vLogger.debug("snapname::" + snapName);
			vLogger.debug("prevSnapName::" + prevSnapName);
			vLogger.debug("snapname::" + snapName);
			vLogger.debug("srcVmInstUuid::" + srcVmInstUuid);
			vLogger.debug("snapOp::" + snapOp);
			vLogger.debug("SnapshotOps : Exception {} :", e);
			throw e;
		}

	}

	/**
	 * Performing Permanent Failover for selected VM
	 * 
	 * @param vmInstanceUuid
	 *            Target virtual machine unique instance id
	 * @return failover message
	 */
	public String performPermanentFailover(String vmInstanceUuid) {
		try {
			_Failover f = new _Failover();
			System.out.println("The VM UUID is::" + vmInstanceUuid);
			String msg = "";
			VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(getServiceInstance(), vmInstanceUuid);
			System.out.println("The VM Name is::" + vm.getName());
			SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
			Calendar cal = Calendar.getInstance();

			String pFailoverSg = "BDR_Permanent_Failover_" + formatter.format(cal.getTime());

			if (!SnapshotOps(pFailoverSg, "", vmInstanceUuid, vm.getName(), 0, false)) {
				msg = "Error While creating snapshot " + pFailoverSg + "for Permanent Failover";
				vLogger.debug(msg);
				errorCode = ErrorCodes.SNAP_CREATE_FAILED;
				f.setException(msg, msg, errorCode);
				return XmlUtils.ObjToXML(f);
			} else {
				try {
					VirtualMachineSnapshotInfo snapTreeInfo = vm.getSnapshot();
					VirtualMachineSnapshotTree[] snapTree = snapTreeInfo.getRootSnapshotList();
					if (snapTree != null) {
						msg = new SnapshotManager(vm, vLogger).DeleteSnapShotChainForPermanentFailover(snapTree,
								pFailoverSg);
						if (msg != "") {
							return msg;
						}

					}
				}

				catch (Exception e) {
					vLogger.debug(e.getMessage());
					msg = "performPermanentFailover : Exception - {}" + e.getMessage();
					errorCode = ErrorCodes.VM_UNKNOWN_FAILOVER_ERROR;
					f.setException(msg, msg, errorCode);
					return XmlUtils.ObjToXML(f);

				}

				return XmlUtils.ObjToXML(f);
			}
		} catch (Exception e) {
			vLogger.debug("vmUUID::" + vmInstanceUuid);
			vLogger.debug("performPermanentFailover :Exception {} :", e);
			throw e;
		}
	}

	/**
	 * Performing Permanent failback for selected VM
	 * 
	 * @param vmInstanceUuid
	 *            Selected target machine unique instance id
	 * @return failback message
	 */
	public String performPermanentFailback(String vmInstanceUuid) {
		try {
			_Failover f = new _Failover();
			String msg = "";
			vLogger.debug("PermanentFailback : VMUUID : " + vmInstanceUuid);
			VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(getServiceInstance(), vmInstanceUuid);
			vLogger.debug("PermanentFailback : Vm Name : " + vm.getName());
			SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
			Calendar cal = Calendar.getInstance();

			String pFailbackSg = "BDR_Permanent_Failback_" + formatter.format(cal.getTime());

			if (!SnapshotOps(pFailbackSg, "", vmInstanceUuid, vm.getName(), 0, false)) {
				vLogger.debug("Error While creating snapshot " + pFailbackSg + "for Permanent Failback");
				msg = "Error While creating snapshot " + pFailbackSg + "for Permanent Failback";
				vLogger.debug(msg);
				errorCode = ErrorCodes.SNAP_CREATE_FAILED;
				f.setException(msg, msg, errorCode);
				return XmlUtils.ObjToXML(f);
			} else {
				try {
					VirtualMachineSnapshotInfo snapTreeInfo = vm.getSnapshot();
					VirtualMachineSnapshotTree[] snapTree = snapTreeInfo.getRootSnapshotList();
					if (snapTree != null) {
						msg = new SnapshotManager(vm, vLogger).DeleteSnapShotChainForPermanentFailover(snapTree,
								pFailbackSg);
						if (msg != "") {
							return msg;
						}

					}
				} catch (Exception e) {
					msg = "performPermanentFailback : Exception - {}" + e.getMessage();
					vLogger.debug("performPermanentFailback : Exception - {}", e);
					errorCode = ErrorCodes.VM_UNKNOWN_FAILBACK_ERROR;
					f.setException(msg, msg, errorCode);
					return XmlUtils.ObjToXML(f);

				}

				return XmlUtils.ObjToXML(f);
			}
		} catch (Exception e) {
			vLogger.debug("vmUUID::" + vmInstanceUuid);
			vLogger.debug("performPermanentFailback : Exception - {}", e);
			throw e;
		}

	}

	public boolean performvmundofailback(String vmInstanceUuid) {
		try {
			System.out.println("The VM UUID is::" + vmInstanceUuid);

			boolean status = true;

			VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(getServiceInstance(), vmInstanceUuid);
			System.out.println("The VM Name is::" + vm.getName());
			SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
			Calendar cal = Calendar.getInstance();
			SnapshotManager sm = new SnapshotManager(vm, vLogger);
			final List<String> previousSnapshotNameList = sm.getAllSnapshotNameList();

			if (previousSnapshotNameList.isEmpty()) {

				vLogger.debug("Previous snaps found : Empty");
			} else {

				vLogger.debug("Previous snaps found : " + previousSnapshotNameList.toString());
			}

			String snapChainName[] = { "sgFailbackSnap", "sgstununstun" };

			for (String fOperation : snapChainName) {

				if (!(previousSnapshotNameList.isEmpty()) && previousSnapshotNameList.contains(fOperation)) {
					boolean flagsnap = sm.deleteSnapshot(fOperation);
					if (flagsnap == false) {
						vLogger.debug("Mgr revertandDeleteSnapshot : snap delete failed - " + fOperation);

						status = false;
						return status;

					}
				}

			}

			return status;

		} catch (Exception e) {
			vLogger.debug("vmUUID::" + vmInstanceUuid);
			vLogger.debug("performvmundofailback : Exception - {}", e);
			throw e;
		}
	}

	public static String getThumbPrint(X509Certificate cer) throws NoSuchAlgorithmException, CertificateEncodingException {
		byte[] encoded;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(cer.getEncoded());
			encoded = md.digest();
			String uglyCodedTumbPrint = null;
			uglyCodedTumbPrint = SphereUtils.hexify(encoded);
			return uglyCodedTumbPrint;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (CertificateEncodingException e) {
			throw e;
		}
	}

	public String SslThumbPrint(String hostName, int port) {
		try {
			_sslThumbPrint _thumbPrint = new _sslThumbPrint();
			System.out.println(hostName);
			if (!hostName.isEmpty()) {

				try {
					String URL = hostName;
					// For a vCenter, resolve the host name through DNS
					if (SphereUtils.isVcenter(si)) {
						InetAddress netAddr = InetAddress.getByName(hostName);
						InetAddress[] a = InetAddress.getAllByName(hostName);
						for (int i = 0; i < a.length; i++) {
							vLogger.debug("INET VALUES:: " + hostName + " :: " + a[i]);
						}
						URL = netAddr.getHostName();

						System.out.println("\n CANONICAL NAME :: " + netAddr.getCanonicalHostName());
					}
					System.out.println("HOSTNAME : " + URL + ": PORT : " + port);
					String urlStr = SphereUtils.ConstructUrl(URL, port, "", true);
					URL urlTumb = new URL(urlStr);
					vLogger.debug("HOST TO FETCH THUMBPRINT:: Server :: " + hostName + " :: " + URL + " : URL :"
							+ urlStr);
					// Accepts any certificate so that its thumbprint can be read
					SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
					sslContext.init(null,
							new TrustManager[] {
									new X509TrustManager() {
										private X509Certificate[] accepted;

										@Override
										public void checkClientTrusted(final X509Certificate[] chain, final String authType)
												throws CertificateException {
										}

										@Override
										public void checkServerTrusted(final X509Certificate[] chain, final String authType)
												throws CertificateException {
											accepted = chain;
										}

										@Override
										public X509Certificate[] getAcceptedIssuers() {
											return accepted;
										}
									} },
							null);
					HttpsURLConnection httpsConn = (HttpsURLConnection) urlTumb.openConnection();
					httpsConn.setHostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});
					httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
					int respCode = httpsConn.getResponseCode();
					if (respCode == HttpsURLConnection.HTTP_OK) {
						Certificate[] cert = httpsConn.getServerCertificates();
						for (int i = 0; i < cert.length; i++) {
							String thumbPrint = getThumbPrint((X509Certificate) cert[i]);
							System.out.println("CERT ::" + i + " :: " + thumbPrint);
							if (i == 0) {
								System.out.println("THMUBPRINT TO ALLOW ::" + i + " :: " + thumbPrint);
								vLogger.debug("THMUBPRINT TO ALLOW :: Server :: " + hostName + " :: " + thumbPrint);
								System.out.println("\n HOST URL :: " + URL);
								System.out.println("\n HOST SSL THUMBPRINT :: " + _thumbPrint.sslThumbPrint);
								_thumbPrint.sslThumbPrint = thumbPrint;
							}
						}
					}
					httpsConn.disconnect();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (SSLPeerUnverifiedException e) {
					e.printStackTrace();
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				_thumbPrint.setException("Unable to retrive ThumbPrint of the host", "Unable to retrive SslThumbPrint",
						ErrorCodes.COULDNOT_RETRIEVE_HOST_THUMBPRINT);
			}
			return XmlUtils.ObjToXML(_thumbPrint);
		} catch (Exception e) {
			vLogger.debug("SslThumbPrint : Exception {} :", e);
			throw e;
		}
	}

	public String GetExcludedVMs(String hostname, String excludedHostName) {

		try {
			String concatUuids = "";
			if (guiListing == null) {
				guiListing = new GuiListing(si, vLogger);
			}
			String response = guiListing.ExcludedVMUUIDs(hostname, excludedHostName);
			return response;
		} catch (Exception e) {
			vLogger.debug("hostname::" + hostname);
			vLogger.debug("excludedHostName::" + excludedHostName);
			vLogger.debug("GetExcludedVMs : Exception {} :", e);
			throw e;
		}

	}

	// QVR : DataStores For Virtual Center
	public String GetDatastores(String addr, String userName, String password, boolean rpcSSL) {
		vLogger.debug("GetDatastores function is called.");
		try {
			_DatastoreHierarchy datastorelist = new _DatastoreHierarchy();
			if (si != null) {
				if (guiListing == null) {
					try {
						guiListing = new GuiListing(si, vLogger);
					} catch (Exception e) {
						vLogger.debug("GetDatastores : Exception - {}", e);
					}
				}
				try {
					datastorelist = guiListing.GetDataStoresHierarchy(si);
				} catch (Exception e) {
					vLogger.debug("GetDatastores : Exception :" + e);
				}
			}
			return XmlUtils.ObjToXML(datastorelist);
		} catch (Exception e) {
			vLogger.debug("GetDatastores : Exception {} :", e);
			throw e;
		}
	}

	// QVR: Disk Details of VM
	public String GetVMDiskDetails(String vmInstuuid) {

		String vmdiskDetails = "";
		if (guiListing == null) {
			guiListing = new GuiListing(si, vLogger);
		}
		vmdiskDetails = guiListing.GetVMDiskDetails(si, vmInstuuid);

		vLogger.info("diskDetailsXml : " + vmdiskDetails);
		return vmdiskDetails;
	}

	// Check For instant boot VM status at VM, Host and server level
	public int CheckQVRBootedVmStatus(String vmInstuuid) throws Exception {
		int result = 0;
		VirtualMachine qvrBootedVM = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstuuid);
		if (qvrBootedVM == null) {
			vLogger.info(" VM is not Present in the Host ::");
		} else {
			vLogger.info(" VMName :: " + qvrBootedVM.getName());

			vLogger.info("ConnectionState of VM :: " + qvrBootedVM.getRuntime().connectionState);
			if (qvrBootedVM.getRuntime().connectionState.toString().equals("connected")) {
				if (qvrBootedVM.getRuntime().getPowerState().toString().equals("poweredOn")) {
					vLogger.info(" Vm is Already PoweredOn in State");

					result = 2;
					if (qvrBootedVM.getGuestHeartbeatStatus().toString().equals("red")) {
						result = 3;
					}

				}

				else {
					try {
						boolean powerONVM = SphereUtils.powerOnVmTask(qvrBootedVM);
						if (powerONVM)

						{
							result = 2;
						} else {
							result = 3;
						}

					} catch (Exception e) {
						String error_msg = "Failed to poweron VM : " + e.getMessage();
						vLogger.debug(e.getMessage());
						result = 3;

					}

				}

			}

			else {
				vLogger.info("VM is disconnected from the Host");
				result = 1;

			}

		}
		return result;

	}

	public String migrateVM(String targetVmName, String backupHostMachine, String srcVmInstUUID, int incrementalNum,
			boolean isQVRInstantBootedVM, String datacenterName, String datastoreName, String vmDiskType,
			String targetDataStore, String diskName, String hwVersion, String ram, String cpus,
			String coresPerSocket, String vmnetinfo, String adapterType, String diskctlrNo, String diskPos,
			String esxiOrVcenterHost) {
		String result = "";
		try {
			vLogger.debug("TargetVM :" + targetVmName + ": backupDirectory :" + backupHostMachine + ": incrNum :"
					+ incrementalNum + " :isBMR : " + isQVRInstantBootedVM + " : datacenterName :" + datacenterName
					+ ": dataStoreName :" + datastoreName);
			Restore vmRestore = new Restore(si, vLogger);

			// QVR : get the data from local path and set it to the restore
			if (isQVRInstantBootedVM) {

				String qvrPath = backupHostMachine + "/";
				String qvrConfGuidPath = "";
				try {
					String[] filesList = FileUtils.filterFilesInFolder_Extension(qvrPath, ".info");
					System.out.println("files size :: " + filesList.length);
					for (String fileName : filesList) {

						if (fileName.startsWith("Disks")) {
							System.out.println(" file going to be read :" + fileName);
							qvrConfGuidPath = qvrPath + fileName;
							System.out.println(" diskInfoFile going to be read :" + qvrConfGuidPath);
						}

					}

				} catch (Exception e) {
					vLogger.debug("Error while fetching QVR Conf files");
				}

				String qvrDisks = FileUtils.readFileAsString(qvrConfGuidPath);
				Map classBean = new HashMap();
				classBean.put("VmDisk", VmDiskListing.class);
				ArrayList vmDiskLs = (ArrayList) XmlUtils.XMLtoObj(qvrDisks, classBean);
				vmRestore.setBmrDiskInfo(vmDiskLs);

			}

			result = vmRestore.restoreVmFiles(targetVmName, backupHostMachine, srcVmInstUUID, incrementalNum,
					datacenterName, datastoreName, vmDiskType, targetDataStore, isQVRInstantBootedVM, diskName,
					hwVersion, ram, cpus, coresPerSocket, vmnetinfo, 0, adapterType, diskctlrNo, diskPos,
					esxiOrVcenterHost);

			vLogger.debug("RECIEVED STRING FROM RESTOREVM METHOD");
			vLogger.debug(result);

			return result;
		} catch (Exception e) {

			vLogger.debug(" Error while doing Migrate VM Process :: " + e.toString());
			return result;
		}

	}

	public String suspendVM(String vmInstanceUuid, boolean suspend) {

		_Failover f = new _Failover();
		VirtualMachine vm = null;
		vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstanceUuid);
		String errMsg;
		if (vm == null) {

			errMsg = "Vm uuid not found";
			vLogger.debug(" suspendVM : Vm uuid not found - " + vmInstanceUuid);
			errorCode = ErrorCodes.VM_UUID_NOT_FOUND;
			f.setException(errMsg, errMsg, errorCode);
			return XmlUtils.ObjToXML(f);
		}

		VirtualMachineRuntimeInfo vmruntim;
		vmruntim = vm.getSummary().runtime;
		instantBootVmPowerState = vmruntim.powerState.toString();
		vLogger.debug("VM machine state of InstantBoot vm : " + instantBootVmPowerState);

		if (vmruntim.powerState.toString().equals("poweredOff")) {
			vLogger.debug("VM machine is already poweredOff " + vm.getName());
			return "";
		}

		if (vmruntim.powerState.toString().equals("suspended")) {
			vLogger.debug("VM machine is already suspended " + vm.getName());
			return "";
		}

		try {
			if (suspend) {
				boolean powerON = SphereUtils.DoVMStateOperations(vm, 3);
				if (powerON == false) {
					errMsg = "Error while Suspending VM";
					vLogger.debug(errMsg);
					errorCode = ErrorCodes.VM_UNABLE_TO_SUSPEND;
					f.setException(errMsg, errMsg, errorCode);
					return XmlUtils.ObjToXML(f);
				}
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			vLogger.debug(errMsg);
			if (errMsg.contains("MonitorLoop")) {
				errorCode = ErrorCodes.VM_POWER_ON_MODULE_MONITORLOOP_FAILED;
				f.setException(errorCode.getErrorMsg(), errMsg, errorCode);
				return XmlUtils.ObjToXML(f);
			}

			else {
				errMsg = "Failed to Suspend VM : " + e.getMessage();
				errorCode = ErrorCodes.VM_UNABLE_TO_SUSPEND;
				f.setException(errMsg, errMsg, errorCode);
				return XmlUtils.ObjToXML(f);
			}

		}
		return XmlUtils.ObjToXML(f);

	}

	public boolean downloadVMFilesFromServer(String vmInstanceUuid, String vmdkTargetLoc, String vmDirectory,
			String diskFileName, String datastoreName, String dataCenterName, boolean isRestoredVM) {

		if (migrate == null) {
			migrate = new Migrate(si, replica_si, vLogger);
		}
		System.out.println(" vmuuid :: " + vmInstanceUuid + "targetLoc :: " + vmdkTargetLoc);
		return migrate.downloadVMFilesFromServer(vmInstanceUuid, vmdkTargetLoc, vmDirectory, diskFileName,
				datastoreName, dataCenterName, isRestoredVM);
	}

	public void PerformPowerOnVMTaskBasedOnQVRVMState(boolean performPowerOnQvr, VirtualMachine vm) {

		vLogger.debug(
				"isPowerOnQVRVMRequired :" + performPowerOnQvr + ":: Instant Boot Vm Initial PowerState ::"
						+ instantBootVmPowerState + ":: Current state of the instant Booted VM ::"
						+ vm.getSummary().runtime.powerState.toString());

		if (performPowerOnQvr) {
			if ("poweredOn".equals(instantBootVmPowerState)) {

				vLogger.debug("Going to power ON the Instant Booted VM :" + vm.getName());

				try {
					if (vm.getSummary().runtime.powerState.toString().equals("suspended")) {
						boolean powerON = SphereUtils.DoVMStateOperations(vm, 4);
						if (powerON == false) {
							vLogger.debug("Error while powering On the VM");
						}
					} else {
						boolean powerON = SphereUtils.DoVMStateOperations(vm, 1);
						if (powerON == false) {
							vLogger.debug("Error while powering On the VM");
						}
					}

				} catch (Exception e) {
					vLogger.debug("Powering on VM Failed with error :" + e.getMessage());
					e.printStackTrace();

				}
			}

		}

	}

	/**
	 * Retrieve the list of all virtual machines available in the given host
	 * 
	 * @param hostNm
	 *            name of the host
	 * @return The XML stream of virtual machines in the host, returns null if
	 *         no service instance is available
	 */
	public String ListVMsInHost(String hostNm) {
		try {
			String vmsArray = null;
			if (si != null) {
				if (guiListing == null) {
					guiListing = new GuiListing(si, vLogger);
				}
				vmsArray = guiListing.getVMsInHost(si, hostNm);
			}
			return vmsArray;
		} catch (Exception e) {

			vLogger.debug("getVMListinSelHost : Exception {} :", e);
			throw e;
		}
	}

	public String getQvmConfigDetails(String vmInstnceUUID, String targetVmEsxHost, String qvrApiAssignVM, boolean esxiCompatibility) {
		try {
			
			_VmsHardwareInfoList vmHardwareList = new _VmsHardwareInfoList();
			String vmhwInfo = "";
			if (si != null) {
				if (migrate == null) {
					try {
						migrate = new Migrate(si, replica_si, vLogger);
					} catch (Exception e) {
						vLogger.debug("Migrate : Exception :" + e);
					}
				}
				try {
					vLogger.debug("SourceVMUUID :" + vmInstnceUUID + " isqvrvalidation :" + esxiCompatibility + " SelEsxiHost :" +
							targetVmEsxHost + " targetVMName :" +qvrApiAssignVM);
					vmHardwareList = migrate.CheckingQvmCompatiblity(si, replica_si, vmInstnceUUID, esxiCompatibility, targetVmEsxHost,qvrApiAssignVM);
				} catch (Exception e) {
					vLogger.debug("CheckingVMCompatiblity : Exception :" + e);
				}
				XmlUtils xmutil = new XmlUtils();
				if (esxiCompatibility) {
					vmhwInfo = xmutil.ObjToXML(vmHardwareList);
				} else {
					vmhwInfo = xmutil.ObjToJson(vmHardwareList, "EsxiServer", _VmsHardwareInfoList.class);
				}
			}
			vLogger.debug("VirtualMachine Configuration details ::" + vmhwInfo);
			return vmhwInfo;
		} catch (Exception e) {
			vLogger.debug("GetQvmconfigDetails : Exception {}:", e);
			throw e;
		}
		
	}
	/**
	 * Get VM Firmware information
	 * 
	 * @param vmdkbackuplocation
	 *            - backup location of the VM files
	 * @param vmdkdumpLocation
	 *            - location where the files are unzipped for restore
	 * @return firmware details read from the vmx file
	 */

	public String GetVMFirmwareDetailsFromVMX(String vmdkbackuplocation, String vmdkdumpLocation) {

		try {
			vLogger.debug("getVmFirmwareDetailsfromvmx function called");
			GuiListing guiListing = new GuiListing(null, vLogger);
			String vmhwInfo = "";

			try {
				vLogger.debug("filesBackupPath ::" + vmdkbackuplocation + " restoreUnzipPath ::" + vmdkdumpLocation);
				vmhwInfo = guiListing.GetVMFirmwareInfoFromVMX(vmdkbackuplocation, vmdkdumpLocation);
			} catch (Exception e) {
				vLogger.debug("getVmFirmwareDetailsfromvmx : Exception :" + e);
			}

			vLogger.debug("VirtualMachine Configuration firmware details ::" + vmhwInfo);
			return vmhwInfo;
		} catch (Exception e) {
			vLogger.debug("getVmFirmwareDetailsfromvmx : Exception {}:", e);
			throw e;
		}
	}
}
