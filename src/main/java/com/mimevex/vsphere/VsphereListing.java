/*
 * Gathers summary facts about the connected vSphere endpoint into a _Hostlistinfo record and
 * returns it serialized by XmlUtils.ObjToXML. GetHostInfo takes a different path for a vCenter
 * server than for a single host. For vCenter it reads the hostname option, the about info and a VM
 * count. For a host it reads the first HostSystem's CPU, memory, state, datastore and VM counts,
 * product version and management server.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

public class VsphereListing {

	ServiceInstance connection = null;
	private Logger vLogger = null;
	public VsphereListing(ServiceInstance connection, Logger vLogger)
	{
		this.connection = connection;
		this.vLogger = vLogger;
	}

	public String GetHostInfo()
	{
		_Hostlistinfo objHostlistInfo=new _Hostlistinfo();

		try 
		{
			OptionManager config = null;
			if(SphereUtils.isVcenter(connection))
			{
				objHostlistInfo.isvcenter = 1;
				config =  connection.getOptionManager();
				// Uses the first value returned for the vCenter hostname URL option; an empty
				// result would throw ArrayIndexOutOfBoundsException, which neither catch below
				// handles.
				OptionValue[] value = config.queryOptions("config.vpxd.hostnameUrl");
				objHostlistInfo.hstname = value[0].value.toString();
				objHostlistInfo.Ostype = connection.getAboutInfo().osType;
				objHostlistInfo.version = connection.getAboutInfo().fullName;
				objHostlistInfo.versionDetails = connection.getAboutInfo().version;
				objHostlistInfo.vmlen = SphereUtils.getEntityList(connection, "VirtualMachine").size();

			}
			else
			{
				// Takes the first HostSystem found in the inventory, which on a directly connected
				// host is that host.
				HostSystem host=(HostSystem)new InventoryNavigator(connection.getRootFolder()).searchManagedEntities("HostSystem")[0];

				objHostlistInfo.isvcenter = 0;
				objHostlistInfo.hstname = host.getName();
				objHostlistInfo.noofcores=host.getHardware().cpuInfo.numCpuCores;
				objHostlistInfo.processor=host.getSummary().getHardware().cpuModel;
				objHostlistInfo.Mngtserverip=host.getSummary().getManagementServerIp();
				// The management server name is filled only when the host reports a managing
				// server IP, which InetAddress then resolves to a host name.
				if(objHostlistInfo.Mngtserverip != null)
					objHostlistInfo.Mngtservername=InetAddress.getByName(objHostlistInfo.Mngtserverip).getHostName();
				objHostlistInfo.hz=host.getHardware().cpuInfo.hz;
				objHostlistInfo.memsize=host.getHardware().memorySize;
				objHostlistInfo.state=host.getSummary().runtime.connectionState.toString();
				objHostlistInfo.dslen=host.getDatastores().length;
				objHostlistInfo.vmlen=host.getVms().length;
				objHostlistInfo.version=host.getConfig().getProduct().fullName;
				objHostlistInfo.versionDetails=host.getConfig().getProduct().version;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			vLogger.debug("VSphereListing : Exception - {}",e);
		} catch (RemoteException e) {
			e.printStackTrace();
			vLogger.debug("VSphereListing : Exception - {}",e);
		}
		return XmlUtils.ObjToXML(objHostlistInfo);
	}
}
