/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Vdc {
	private final StandInCloud cloud;
	final StandInCloud.VdcData vdc;

	Vdc(StandInCloud cloud, StandInCloud.VdcData vdc) {
		this.cloud = cloud;
		this.vdc = vdc;
	}

	public static Vdc getVdcByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
		return new Vdc(client.cloud(), client.cloud().vdc(ref.getHref()));
	}

	public static Vdc getVdcById(VcloudClient client, String id) throws VCloudException {
		return new Vdc(client.cloud(), client.cloud().vdc(id));
	}

	public ReferenceType getReference() {
		return cloud.ref(vdc);
	}

	public HashMap<String, ReferenceType> getVappRefsByName() {
		HashMap<String, ReferenceType> refs = new HashMap<String, ReferenceType>();
		for (StandInCloud.VappData vapp : vdc.vapps) {
			refs.put(vapp.name, cloud.ref(vapp));
		}
		return refs;
	}

	public Collection<ReferenceType> getVdcStorageProfileRefs() {
		List<ReferenceType> refs = new ArrayList<ReferenceType>();
		for (String profile : vdc.storageProfiles) {
			String id = StandInCloud.uuid(null, "sp/" + vdc.uuid + "/" + profile);
			refs.add(new ReferenceType(cloud.api() + "/vdcStorageProfile/" + id, "urn:vcloud:vdcstorageProfile:" + id, profile,
					"application/vnd.vmware.vcloud.vdcStorageProfile+xml"));
		}
		return refs;
	}

	/** The VDC's networks, which its admin view lists. */
	public List<ReferenceType> networkRefs() {
		List<ReferenceType> refs = new ArrayList<ReferenceType>();
		for (String network : vdc.networks) {
			String id = StandInCloud.uuid(null, "net/" + vdc.uuid + "/" + network);
			refs.add(new ReferenceType(cloud.api() + "/admin/network/" + id, "urn:vcloud:network:" + id, network,
					"application/vnd.vmware.admin.network+xml"));
		}
		return refs;
	}
}
