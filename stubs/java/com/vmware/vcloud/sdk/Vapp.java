/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.ArrayList;
import java.util.List;

public class Vapp {
	private final StandInCloud cloud;
	final StandInCloud.VappData vapp;

	Vapp(StandInCloud cloud, StandInCloud.VappData vapp) {
		this.cloud = cloud;
		this.vapp = vapp;
	}

	public static Vapp getVappByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
		return new Vapp(client.cloud(), client.cloud().vapp(ref.getHref()));
	}

	public static Vapp getVappById(VcloudClient client, String id) throws VCloudException {
		return new Vapp(client.cloud(), client.cloud().vapp(id));
	}

	public ReferenceType getReference() {
		return cloud.ref(vapp);
	}

	public List<VM> getChildrenVms() throws VCloudException {
		List<VM> vms = new ArrayList<VM>();
		for (StandInCloud.VmData vm : vapp.vms) {
			vms.add(new VM(cloud, vm));
		}
		return vms;
	}
}
