package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.GuestOperationsFault;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostIpRouteEntry;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SphereUtils
{
	/**
	 * Set by getOracleHomePath when fetching or parsing oratab fails. It is shared by all callers
	 * because it is static.
	 */
	private static String errorMessage = null;
	/**
	 * Returns true without a task when CBT already has the wanted value. Otherwise it reconfigures
	 * the VM and waits on the task result.
	 */
	public static Boolean setCBTForVM(VirtualMachine vmInstance, boolean enableCBT)
	{
		try
		{
			// This throws when config is null or the Boolean flag is null on unboxing. The method
			// then falls through and reconfigures the VM anyway.
			if(vmInstance.getConfig().getChangeTrackingEnabled().booleanValue() == enableCBT)
				return true;
		}
		catch (NullPointerException e1)
		{
			System.out.println("NullPointerException from getChangeTrackingEnabled. Trying to set through VM config");
		}
		
		try
		{
			VirtualMachineConfigSpec vmcSpec = new VirtualMachineConfigSpec();
			vmcSpec.setChangeTrackingEnabled(enableCBT);
			Task task = vmInstance.reconfigVM_Task(vmcSpec);			
			vTaskinfo retValue = GetTaskStatus(task, "Unable to set the cbt");
			// Only status 1 counts as success; any other status prints runTimeError and returns
			// false.
			if(retValue.status == 1)
			{
				System.out.println("Success : Setting the CBT value to "+enableCBT);
				return true;
			}
			else
			{
				System.out.println(retValue.runTimeError);
				System.out.println("Failed : Setting the CBT value to "+enableCBT);
				return false;
			}
			
		}
		catch (RemoteException e)
		{
			System.out.println("Remote/Interrrupt exception while setting CBT to VM : " +vmInstance.getName());
		}
		return false;
	}
	
	public static boolean isCBTEnabledForVM(VirtualMachine vmInstance)
	{
		try
		{
			// A null config or a null flag throws on unboxing, and that case is reported as
			// disabled.
			return vmInstance.getConfig().getChangeTrackingEnabled();
		}
		catch (NullPointerException e1)
		{
			System.out.println("Change Block Tracking for the VM" + vmInstance.getName() + "not enabled");
			return false;
		}	
	}

	public static String GetHostUUID(ServerConnection sc, String esxiIP)
	{
		_HostMachineInfo hostMachineInfo = null;
		try
		{
			ServiceInstance si = sc.getServiceInstance();
			 InventoryNavigator inv=new InventoryNavigator(si.getRootFolder());
			final ManagedEntity[] mns=inv.searchManagedEntities("HostSystem");
			
			// Only the first HostSystem found is used. With no hosts, the exception is caught and
			// hostMachineInfo is still null when serialized.
			HostSystem hs1 = (HostSystem)mns[0];
			
			hostMachineInfo = new _HostMachineInfo();
			
			// A standalone host gives its hardware system UUID, while a vCenter gives its own
			// instance UUID instead of any host's.
			if(!isVcenter(si))
				hostMachineInfo.hostUUID = hs1.getHardware().systemInfo.uuid;
			else
				hostMachineInfo.hostUUID = si.getAboutInfo().instanceUuid;
			
			System.out.println("HostUUID " + hostMachineInfo.hostUUID + " fetched successfully");
			;
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return XmlUtils.ObjToXML(hostMachineInfo);
		
	}
	/**
	 * With bAll set, every host is reported and its socket count is recorded. Without it, only
	 * hosts that are new to the file or whose socket count changed are reported. Returns "" when
	 * no host qualifies or a failure happens before the first one is added.
	 */
	public static String GetNetworkingInformationOfHost(ServerConnection sc, boolean bAll, String hostKey)
	{
		List<_HostMachineInfo> hostMachineInfoList = null;
		ArrayList<SGDataStore> dataStoreList = null;
		boolean bMatched = true;
		
		try
		{
			ServiceInstance si = sc.getServiceInstance();
			InventoryNavigator inv = new InventoryNavigator(si.getRootFolder());
			final ManagedEntity[] mns = inv.searchManagedEntities("HostSystem");
			
			// Read all Host information
			switch(bAll?1:0)
			{
				
				case 1:
					for(ManagedEntity s : mns)// running in loop if there are multiple hosts
						{
						HostSystem hs1 = (HostSystem)s;
						_HostMachineInfo hostMachineInfo = new _HostMachineInfo();
						// This rewrites hostMachineInfo.conf for every host, so the next call
						// without bAll compares against the counts stored here.
						createHostSocketandHostNameMapper(hs1, hostKey);
						hostMachineInfo = GetEsxiHostInfo(hostMachineInfo, s);
						if(hostMachineInfoList == null)
							hostMachineInfoList = new ArrayList<_HostMachineInfo>();
						hostMachineInfoList.add(hostMachineInfo);
					}
				break;
				
				case 0:
					// Keys are the host name with hostKey appended, so host "esx01" with hostKey
					// "A" is stored under "esx01A".
					HashMap<String, Short> hostNameandHostCpuCount =LoadOldSocketInfo(); // to fetch the data stored in data\\conf file
					
					for(ManagedEntity s : mns)// running in loop if there are multiple hosts
						{
						HostSystem hs1 = (HostSystem)s;
						// bMatched is reset for each host and stays true only when no stored key
						// matches. A host that is not in the file yet is always reported.
						bMatched = true;
						if(hostNameandHostCpuCount == null) 
							bMatched = true;
						else{
							for(HashMap.Entry<String,Short> b : hostNameandHostCpuCount.entrySet() )//Loop to invoke the Hash Map
							{
									if((hs1.getName().concat(hostKey)).equals(b.getKey())) 
									{
										// A known host is reported only when its stored socket
										// count differs from numCpuPackages. An unchanged host is
										// left out of the result entirely.
										if(!(b.getValue().shortValue() == hs1.getHardware().cpuInfo.numCpuPackages)) 
										{
											_HostMachineInfo hostMachineInfo = new _HostMachineInfo();
											hostMachineInfo = new _HostMachineInfo();
											hostMachineInfo = GetEsxiHostInfo(hostMachineInfo, s);
											
											createHostSocketandHostNameMapper(hs1,hostKey);
											
											if(hostMachineInfoList == null)
												hostMachineInfoList = new ArrayList<_HostMachineInfo>();
											hostMachineInfoList.add(hostMachineInfo);
										}
										// Any key match, whether the count changed or not, stops
										// the host from also being reported as new below.
										bMatched= false;
									}
							}
						}
						if(bMatched)
						{
							_HostMachineInfo hostMachineInfo = new _HostMachineInfo();
							hostMachineInfo = GetEsxiHostInfo(hostMachineInfo, s);
							
							createHostSocketandHostNameMapper(hs1,hostKey);
							
							if(hostMachineInfoList == null)
								hostMachineInfoList = new ArrayList<_HostMachineInfo>();
							hostMachineInfoList.add(hostMachineInfo);
						}				
					}
					
				break;
			}
			
			
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Callers get an empty string rather than XML when nothing was collected.
		if(hostMachineInfoList == null)
			return "";
		
		return XmlUtils.ObjToXML(hostMachineInfoList);
	}

	/**
	 * Reads data/hostMachineInfo.conf under the working directory. Returns null when the file
	 * yields no text or only whitespace.
	 */
	private static HashMap<String, Short> LoadOldSocketInfo()
	{
		String dataStorePath = System.getProperty("user.dir").concat(File.separator).concat("data").concat(File.separator).concat("hostMachineInfo.conf");
		String strhostMachineInfo = FileUtils.readFileAsString(dataStorePath);
			if(strhostMachineInfo != null)
			{
				if(!strhostMachineInfo.trim().isEmpty())
				{
					Map<String, Class<?>> map = new HashMap<String, Class<?>>(); 
					// The alias lets the stored root element named HashMap map back to a HashMap.
					map.put("HashMap", HashMap.class);
					HashMap<String,Short> retHostMachineInfo = (HashMap<String,Short>)XmlUtils.XMLtoObj(strhostMachineInfo, map);
					return retHostMachineInfo;
	
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
	private static void createHostSocketandHostNameMapper(HostSystem hs1, String hostKey) {
		boolean create = false;
			String filePath = System.getProperty("user.dir").concat(File.separator).concat("data").concat(File.separator).concat("hostMachineInfo.conf");
			HashMap<String,Short> hostNameandHostCpuCount =LoadOldSocketInfo();
			if(hostNameandHostCpuCount == null)
			{
				 hostNameandHostCpuCount = new HashMap<String,Short>();
				 hostNameandHostCpuCount.put((hs1.getName()).concat(hostKey),hs1.getHardware().cpuInfo.numCpuPackages);
			}
			else
			{
				// Any other key sets create, and the later put then replaces this host's entry
				// with the same value. When the map holds only this host, the value is updated in
				// place.
				for(HashMap.Entry<String,Short> b : hostNameandHostCpuCount.entrySet())
					if(b.getKey().equals((hs1.getName().concat(hostKey))))
						b.setValue(hs1.getHardware().cpuInfo.numCpuPackages);
					else
						create = true;
				if(create)
					hostNameandHostCpuCount.put((hs1.getName()).concat(hostKey),hs1.getHardware().cpuInfo.numCpuPackages);
			}
			
			String streHostMachineStore = XmlUtils.ObjToXML(hostNameandHostCpuCount);
			// The whole map is rewritten on every call. Reporting N hosts costs N read and write
			// cycles of the same file.
			FileUtils.writeStringAsFile(streHostMachineStore, filePath);
					
	}

	/**
	 * Fills the passed object and returns it. Lists stay null when their source arrays are empty,
	 * except sgdstore, which is an empty list whenever a browser was obtained. routeInfo is always
	 * created.
	 */
	private static _HostMachineInfo GetEsxiHostInfo(_HostMachineInfo hostMachineInfo, ManagedEntity s)
	{
		HostSystem hs1 = (HostSystem)s;

		hostMachineInfo.hostName = hs1.getName();
		hostMachineInfo.cpuCount = Short.toString(hs1.getHardware().cpuInfo.numCpuPackages);
		hostMachineInfo.numCores = hs1.getHardware().cpuInfo.numCpuCores;
		hostMachineInfo.memory = hs1.getHardware().memorySize;
		hostMachineInfo.htAvailable = hs1.getConfig().hyperThread.available;
		hostMachineInfo.htEnabled = hs1.getConfig().hyperThread.active;
		hostMachineInfo.numVSwitch = hs1.getConfig().network.vswitch.length;
		hostMachineInfo.numPortGroups = hs1.getConfig().network.portgroup.length;
		hostMachineInfo.ipV6Enabled = hs1.getConfig().network.ipV6Enabled;
		
		HostDatastoreBrowser dsBrowser = null;
		try
		{
			// A failure to get the browser is ignored, and sgdstore then stays null.
			dsBrowser = hs1.getDatastoreBrowser();
		}
		catch(Exception x) {}
		if(dsBrowser != null)
		{
			hostMachineInfo.sgdstore = new ArrayList<SGDataStore>();
			for (Datastore ds : dsBrowser.getDatastores()) 
			{
			   SGDataStore dataStore = new SGDataStore();
			   dataStore.accessible = ds.getSummary().accessible;
			   dataStore.capacity = ds.getSummary().capacity;
			   dataStore.freeSpace = ds.getSummary().freeSpace;
			   dataStore.name = ds.getSummary().name;
			   dataStore.type = ds.getSummary().type;
			   dataStore.url = ds.getSummary().url;
			   hostMachineInfo.sgdstore.add(dataStore);
			}
		}

		for(HostVirtualSwitch switchobj :hs1.getConfig().network.vswitch)
		{
			if(hostMachineInfo.hnif == null)
				hostMachineInfo.hnif = new ArrayList<_HostNetworkInfo>();
			
			_HostNetworkInfo _hostNetworkInfoObj = new _HostNetworkInfo();
			_hostNetworkInfoObj.vswitchName = switchobj.name;
			_hostNetworkInfoObj.vswitchKey = switchobj.key;
			_hostNetworkInfoObj.vSwitchMTU = switchobj.mtu;
			_hostNetworkInfoObj.numPorts = switchobj.spec.numPorts;
			_hostNetworkInfoObj.MacChanges = switchobj.spec.policy.security.macChanges;
			_hostNetworkInfoObj.forgedTransmits = switchobj.spec.policy.security.forgedTransmits;
			_hostNetworkInfoObj.policy = switchobj.spec.policy.nicTeaming.policy;
			_hostNetworkInfoObj.reversepolicy = switchobj.spec.policy.nicTeaming.reversePolicy;
			_hostNetworkInfoObj.notifyswitches = switchobj.spec.policy.nicTeaming.notifySwitches;
			_hostNetworkInfoObj.rollingOrder = switchobj.spec.policy.nicTeaming.rollingOrder;
			_hostNetworkInfoObj.checkSpeed = switchobj.spec.policy.nicTeaming.failureCriteria.checkSpeed;
			_hostNetworkInfoObj.speed = switchobj.spec.policy.nicTeaming.failureCriteria.speed;
			_hostNetworkInfoObj.checkDuplex = switchobj.spec.policy.nicTeaming.failureCriteria.checkDuplex;
			_hostNetworkInfoObj.checkErrorPercent = switchobj.spec.policy.nicTeaming.failureCriteria.checkErrorPercent;
			_hostNetworkInfoObj.checkBeacon = switchobj.spec.policy.nicTeaming.failureCriteria.checkBeacon;
			_hostNetworkInfoObj.tcpSegmentation = switchobj.spec.policy.offloadPolicy.tcpSegmentation;
			_hostNetworkInfoObj.networkShapingEnabled = switchobj.spec.policy.shapingPolicy.enabled;
			hostMachineInfo.hnif.add(_hostNetworkInfoObj);
		}

		hostMachineInfo.numPNic = hs1.getConfig().network.pnic.length; 
		for(PhysicalNic pNic : hs1.getConfig().network.pnic)
		{

			if(hostMachineInfo.pnic == null)
				hostMachineInfo.pnic = new ArrayList<_Pnic>();

			_Pnic p = new _Pnic();
			p.device = pNic.device;
			p.driver = pNic.driver;
			p.key = pNic.key;
			// linkSpeed may be null; duplex and speed then keep their defaults.
			if(pNic.linkSpeed!=null)
			{
				p.linkDuplex = pNic.linkSpeed.duplex;
				p.SpeedMB = pNic.linkSpeed.speedMb;
			}

			p.macAddress = pNic.mac;
			p.pci = pNic.pci;

			for(PhysicalNicLinkInfo nicLinkInfo : pNic.validLinkSpecification)
			{
				if(p.pnicLinkInfo == null)
					p.pnicLinkInfo = new ArrayList<_PhysicalNicLinkInfo>();

				_PhysicalNicLinkInfo pnicLinkInfo = new _PhysicalNicLinkInfo();
				pnicLinkInfo.duplex = nicLinkInfo.duplex;
				pnicLinkInfo.speedMB = nicLinkInfo.speedMb;
				p.pnicLinkInfo.add(pnicLinkInfo);
			}

			hostMachineInfo.pnic.add(p);
		}
		
		hostMachineInfo.numVNic = hs1.getConfig().network.vnic.length;
		for(HostVirtualNic vNic : hs1.getConfig().network.vnic)
		{
			if(hostMachineInfo._hostVNIC == null)
				hostMachineInfo._hostVNIC = new ArrayList<_HostVirtualNic>();

			_HostVirtualNic _hostVNIC = new _HostVirtualNic();
			_hostVNIC.device = vNic.device;
			_hostVNIC.key = vNic.key;
			_hostVNIC.portgroup = vNic.portgroup;

			_hostVNIC.dhcp = vNic.spec.ip.dhcp;
			_hostVNIC.ipAddress = vNic.spec.ip.ipAddress;
			_hostVNIC.subnetMask = vNic.spec.ip.subnetMask;

			if(vNic.spec.ip.ipV6Config !=null)
			{
				_hostVNIC.autoConfigurationEnabled = vNic.spec.ip.ipV6Config.autoConfigurationEnabled;
				_hostVNIC.dhcpV6Enabled = vNic.spec.ip.ipV6Config.dhcpV6Enabled;
			}

			_hostVNIC.macaddress = vNic.spec.mac;
			_hostVNIC.pourtGroup = vNic.spec.portgroup;

			// IPv6 addresses are copied only when the DHCPv6 flag is set. That flag keeps its
			// default false whenever ipV6Config is null, so the loop never dereferences a missing
			// ipV6Config.
			if(_hostVNIC.dhcpV6Enabled)
			{
				for(HostIpConfigIpV6Address HostIpConfigIpV6obj : vNic.spec.ip.ipV6Config.ipV6Address)
				{
					if(_hostVNIC.ip6Address == null)
						_hostVNIC.ip6Address = new ArrayList<_HostIpConfigIpV6Address>();

					_HostIpConfigIpV6Address _HostIpConfigIpV6obj = new _HostIpConfigIpV6Address();
					_HostIpConfigIpV6obj.datstate = HostIpConfigIpV6obj.dadState;
					_HostIpConfigIpV6obj.ipAddress = HostIpConfigIpV6obj.ipAddress;
					_HostIpConfigIpV6obj.operation = HostIpConfigIpV6obj.operation;
					_HostIpConfigIpV6obj.origin = HostIpConfigIpV6obj.origin;
					_HostIpConfigIpV6obj.prefixLength = HostIpConfigIpV6obj.prefixLength;
					_hostVNIC.ip6Address.add(_HostIpConfigIpV6obj);
				}
			}
			hostMachineInfo._hostVNIC.add(_hostVNIC);
		}

		if(hostMachineInfo._DnsConfigobj == null)
			hostMachineInfo._DnsConfigobj = new _DnsConfig();

		hostMachineInfo._DnsConfigobj.address = hs1.getConfig().network.dnsConfig.address;
		hostMachineInfo._DnsConfigobj.dhcp = hs1.getConfig().network.dnsConfig.dhcp;
		hostMachineInfo._DnsConfigobj.domainName= hs1.getConfig().network.dnsConfig.domainName;
		hostMachineInfo._DnsConfigobj.hostName = hs1.getConfig().network.dnsConfig.hostName;

		hostMachineInfo._DnsConfigobj.virtualNicDevice = hs1.getConfig().network.dnsConfig.virtualNicDevice;
		hostMachineInfo._defaultGateWay = hs1.getConfig().network.ipRouteConfig.defaultGateway;

		hostMachineInfo.routeInfo = new _RouteTableInfo();
		for(HostIpRouteEntry ipRoute : hs1.getConfig().network.routeTableInfo.ipRoute) 
		{
			if(hostMachineInfo.routeInfo.ipv4route == null)
				hostMachineInfo.routeInfo.ipv4route = new ArrayList<_Ipv4Route>();

			_Ipv4Route ipv4Route = new _Ipv4Route();
			ipv4Route.deviceName = ipRoute.deviceName;
			ipv4Route.gateway = ipRoute.gateway;
			ipv4Route.network = ipRoute.network;
			ipv4Route.prefixLength = ipRoute.prefixLength;

			hostMachineInfo.routeInfo.ipv4route.add(ipv4Route);
		}

		// Only the IPv6 route array is null-checked here; the IPv4 loop above iterates its array
		// directly.
		if(hs1.getConfig().network.routeTableInfo.ipv6Route != null)
		{
			for(HostIpRouteEntry ipv6Route : hs1.getConfig().network.routeTableInfo.ipv6Route) 
				{
				if(hostMachineInfo.routeInfo.ipv6route == null)
					hostMachineInfo.routeInfo.ipv6route = new ArrayList<_Ipv6Route>();

				_Ipv6Route Ipv6Route = new _Ipv6Route();
				Ipv6Route.deviceName = ipv6Route.deviceName;
				Ipv6Route.gateway = ipv6Route.gateway;
				Ipv6Route.network = ipv6Route.network;
				Ipv6Route.prefixLength = ipv6Route.prefixLength;

				hostMachineInfo.routeInfo.ipv6route.add(Ipv6Route);
			}
		}

		return hostMachineInfo;
	}
	
	/**
	 * Replaces fileName with the body of a GET on prepareGetFile, copying in 102400-byte (1024 *
	 * 100) chunks. An HTTP error status makes getInputStream throw IOException before any local
	 * file is touched.
	 */
	static void downloadGuestFile(String prepareGetFile, String guestFilePath, String fileName) throws IOException
	{
		// download the content from the given URL into the local file fileName
		URL url = new URL(prepareGetFile);

		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Type", "application/octet-stream");
			httpConn.setRequestMethod("GET");

		InputStream in =  httpConn.getInputStream();
		File f = new File(fileName);
		// The old file is deleted and recreated so the download never mixes with earlier content.
		if(f.exists()){
			System.out.println("Going to delete previously created file");
			f.delete();
		}
		if(!f.exists())
		{
			f = new File(fileName);
			System.out.println("Inside file does not exist");
			f.createNewFile();
		}
		OutputStream out = new FileOutputStream(f);

	    byte buf[] = new byte[1024 * 100];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	      out.write(buf, 0, len);
	    }

	    in.close();
	    out.close();
	    httpConn.disconnect();
		
	}
	
	/**
	 * PUTs the local file with its byte length as Content-Length. True means the body was written;
	 * the HTTP status is only printed. Any exception is logged at debug and gives false.
	 */
	static boolean uploadData(String syncurl, String path, ServerConnection sc, Logger logger) throws IOException
	{
		try {
			File f = new File(path);
			URL url;
			HttpURLConnection httpConn = null;
					
			url = new URL(syncurl);
			httpConn = (HttpURLConnection)url.openConnection();
					
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Type", "application/octet-stream");
			httpConn.setRequestMethod("PUT");
	
			httpConn.setRequestProperty("Content-Length", Long.toString(f.length()));
			
			OutputStream out = httpConn.getOutputStream();
			InputStream in = new FileInputStream(path);
					
			byte buf[] = new byte[1024 * 100];
			int len;
			while ((len = in.read(buf)) > 0) {
	
			    out.write(buf, 0, len);
			}
	
			in.close();
			out.close();
			System.out.println(httpConn.getResponseCode() + " " + httpConn.getResponseMessage());
			httpConn.disconnect();
			return true;
		} 
		catch (Exception e) 
		{
			logger.debug("uploadFileToDatastore (2) : Exception - {}",e);
			return false;
		}
	}
	
	/**
	 * Returns elapsed milliseconds as a decimal string, so a start of 1000 and an end of 4500 give
	 * "3500". It is negative when endTime is earlier.
	 */
	static String CalculateTimeDiff(Date startTime, Date endTime)
	{
		Date resultTime = new Date(endTime.getTime() - startTime.getTime());
		return String.valueOf(resultTime.getTime());
	}
	
	/**
	 * Lists at most one entry from index 0 to probe access to oracleHome. Any fault from the call,
	 * not only bad credentials, returns false.
	 */
	static boolean checkOracleHomePermission(Logger logger,NamePasswordAuthentication useridpwd,GuestFileManager GuestFileManagerObject,String oracleHome)
	{
		try
		{
			int index=0;
			int maxResults=1;
			String filePattern="";
			GuestFileManagerObject.listFilesInGuest(useridpwd, oracleHome, index, maxResults, filePattern);
			return true;
		}
		catch(GuestOperationsFault e) //handling the cases that user provides invalid credentials
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (InvalidState e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (TaskInProgress e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (FileFault e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (RuntimeFault e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		} 
		catch (RemoteException e) 
		{
			logger.debug("<SphereUtils><checkOracleHomePermission> OracleHome not accessible. Invalid username/password."+e.toString());
			return false;
		}
		
	}

	/**
	 * Downloads /etc/oratab from the guest into an "oratab" file under the working directory and
	 * parses it locally. On any failure, errorMessage is set and the list returned holds whatever
	 * was gathered.
	 */
	static List<String> getOracleHomePath(VirtualMachine vmSelected, String guestosusrename,String guestospassword,Logger logger) 
	{
		String oracleHome=null;
		String oratabfilepath="/etc/oratab";
		List<String> listOfOracleHome = new ArrayList<String>();
		try 
		{
			NamePasswordAuthentication useridpwd = GetGuestNamePassWordAuth(vmSelected, guestosusrename, guestospassword);
			String filePath = new StringBuilder(System.getProperty("user.dir")).toString().concat("\\oratab");
			if(!initiateGuestFileDownload(vmSelected,oratabfilepath,filePath,useridpwd,logger))
			{
				logger.debug("<SphereUtils><getOracleHomePath> ORACLE:::File Transfer Initiate failed.ORATAB");
				errorMessage="Oracle File Transfer initiate failed for ORATAB. Check for "+oratabfilepath;
				return listOfOracleHome;
			}
			// Blank lines are skipped and the builder is reset after each line, so every line is
			// parsed on its own.
			BufferedReader brTest = new BufferedReader(new FileReader(filePath));
			  String text = null;
			  StringBuilder stringBuilder= new StringBuilder();
			  String filterstring= "";
			  while ((text = brTest.readLine()) != null) 
			    {
				  if(!text.isEmpty())
				  {
					  stringBuilder.append(text);
					  filterstring=stringBuilder.toString();
					  if(filterstring.charAt(0)=='#')//commented line must be skipped
					  {
						  filterstring="";
						  stringBuilder= new StringBuilder();
						  continue;
					  }
					  // The home is the text between the first and last colon, so
					  // "ORCL:/u01/app/oracle:N" gives "/u01/app/oracle". Duplicate homes are
					  // dropped and first-seen order is kept.
					  oracleHome=filterstring.substring(filterstring.indexOf(':')+1,filterstring.lastIndexOf(':'));
					  if(!listOfOracleHome.contains(oracleHome))
						  listOfOracleHome.add(oracleHome);
					  oracleHome="";
					  filterstring="";
					  stringBuilder= new StringBuilder();
				  }
			    }
			brTest.close();
		}
		catch (GuestManagerException e) 
		{
			logger.debug("<SphereUtils><getOracleHomePath> Oracle:::Problem in getting oracle home path::"+e.toString());
			errorMessage="Oracle :: Problem in getting oracle home path::";
		} 
		catch (InterruptedException e) 
		{
			logger.debug("<SphereUtils><getOracleHomePath> Oracle:::Problem in getting oracle home path::"+e.toString());
			errorMessage="Oracle :: Problem in getting oracle home path::";
		} 
		catch (IOException e) 
		{
			logger.debug("<SphereUtils><getOracleHomePath> Oracle:::Problem in getting oracle home path::"+e.toString());
			errorMessage="Oracle :: Problem in getting oracle home path::";
		}
		
		logger.debug("<SphereUtils><getOracleHomePath> Total Oracle Home Path entry ::"+listOfOracleHome.size());
		return listOfOracleHome;
	}
	
	/**
	 * The Oracle client runs only when isTextCoded is 0; any other value returns Guestosxml
	 * unchanged.
	 */
	static String performOracleAppAwareLogTruncationInGuestOs(String vmUserName,String vmPwd,Logger logger,VirtualMachine vmSelected,int isTextCoded,String guestOSPath,String truncateType,int recoveryAreaSpace,int cleanupDay,int transactionLogHours,_guestosxml Guestosxml,String appLadtPath) throws IOException, InterruptedException 
	{
		logger.debug("<SphereUtils><performOracleAppAwareLogTruncationInGuestOs>performing log truncation for Oracle Appaware On VM ::");
		logger.debug("VALUE::processtype"+recoveryAreaSpace+"::optionType::"+cleanupDay+"optionValue::"+transactionLogHours);

		NamePasswordAuthentication useridpwd = null;
		String desc="";
		
		if(isTextCoded==0)
		{
				try 
				{
					useridpwd = new NamePasswordAuthentication();
					useridpwd.username=vmUserName;
					useridpwd.password=vmPwd;
					RunOracleClientInGuestMachine(logger,guestOSPath,truncateType,recoveryAreaSpace,cleanupDay,transactionLogHours,vmSelected,useridpwd,appLadtPath);

					 String Err =SphereUtils.getErrorMessage();
					 // A non-empty error message after the run is treated as failure of the client
					 // run.
					 if(Err != null && Err.length() >0)
					 {
						 desc ="Error occured while running oracle client in guest machine.";
						 Guestosxml.setException(desc,"",ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL);
						 return XmlUtils.ObjToXML(Guestosxml);
					 }
				}
				catch (GuestManagerException e) 
				{
					e.printStackTrace();
					desc ="Error occured while running oracle client in guest machine.";
					 Guestosxml.setException(desc,"",ErrorCodes.VM_APPAWARE_ORACLE_CLIENT_INSTALLATION_PROCESS_FAIL);
					 return XmlUtils.ObjToXML(Guestosxml);
				}
		}
	return XmlUtils.ObjToXML(Guestosxml);
}

	/**
	 * Level 3 under "D:\b" gives "D:\b\ApplicationDetails_incr_3.xml". Level 0 or below gives
	 * "D:\b\ApplicationDetails_full.xml".
	 */
	static String constructApplicationDetailsXmlFilePath(String backupPath, int backupLevel) 
	{
		String applicationDetailsXmlFilePath = "";
		applicationDetailsXmlFilePath += backupPath;
		applicationDetailsXmlFilePath += "\\ApplicationDetails_";
		if(backupLevel > 0)
		{
			applicationDetailsXmlFilePath += "incr_";
			applicationDetailsXmlFilePath += Integer.toString(backupLevel);
			applicationDetailsXmlFilePath += ".xml";
		}
		else
		{
			applicationDetailsXmlFilePath += "full.xml";
		}
		return applicationDetailsXmlFilePath;
	}

}
