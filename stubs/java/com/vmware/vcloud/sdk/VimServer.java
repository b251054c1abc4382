/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URL;
import java.util.UUID;

/** A vCenter registered in vCloud, from which VMs are imported into vApps. */
public class VimServer {
	private final StandInCloud cloud;
	private final StandInCloud.VCenter vcenter;

	private VimServer(StandInCloud cloud, StandInCloud.VCenter vcenter) {
		this.cloud = cloud;
		this.vcenter = vcenter;
	}

	public static VimServer getVimServerByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
		return new VimServer(client.cloud(), client.cloud().vcenter(ref.getHref()));
	}

	/** Imports the vCenter's VM of that name as a new vApp of the VDC. */
	public Vapp importVmAsVApp(String vmName, String vAppName, ReferenceType vdcRef, String storageProfileName) throws VCloudException {
		StandInCloud.VdcData vdc = cloud.vdc(vdcRef.getHref());
		StandInCloud.VappData vapp = new StandInCloud.VappData();
		vapp.name = vAppName;
		vapp.uuid = UUID.randomUUID().toString();
		vapp.vms.add(importVm(vmName, vdc, storageProfileName));
		vdc.vapps.add(vapp);
		return new Vapp(cloud, vapp);
	}

	/** Imports the vCenter's VM of that name into an existing vApp. */
	public void importVmIntoExistingVApp(String vmName, ReferenceType vAppRef, String storageProfileName) throws VCloudException {
		StandInCloud.VappData vapp = cloud.vapp(vAppRef.getHref());
		for (StandInCloud.Org org : cloud.orgs) {
			for (StandInCloud.VdcData vdc : org.vdcs) {
				if (vdc.vapps.contains(vapp)) {
					vapp.vms.add(importVm(vmName, vdc, storageProfileName));
				}
			}
		}
	}

	private StandInCloud.VmData importVm(String vmName, StandInCloud.VdcData vdc, String storageProfileName) throws VCloudException {
		if (!vdc.storageProfiles.contains(storageProfileName)) {
			throw new VCloudException("400 Bad Request: no storage profile " + storageProfileName + " in " + vdc.name);
		}
		VirtualMachine found;
		try {
			ServiceInstance si = new ServiceInstance(new URL(vcenter.url), vcenter.user, vcenter.password, true);
			found = (VirtualMachine) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", vmName);
			if (found != null) {
				StandInCloud.VmData vm = new StandInCloud.VmData();
				vm.name = vmName;
				vm.uuid = UUID.randomUUID().toString();
				vm.vcenter = vcenter.name;
				vm.moRef = found.getMOR().getVal();
				vm.status = "poweredOn".equals(found.getRuntime().getPowerState().toString()) ? "POWERED_ON" : "POWERED_OFF";
				si.getServerConnection().logout();
				return vm;
			}
			si.getServerConnection().logout();
		} catch (Exception e) {
			throw new VCloudException("500 Internal Server Error: " + e.getMessage());
		}
		throw new VCloudException("404 Not Found: VM " + vmName + " on " + vcenter.name);
	}
}
