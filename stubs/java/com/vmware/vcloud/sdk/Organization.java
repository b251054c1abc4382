/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.Collection;
import java.util.HashMap;

public class Organization {
	private final StandInCloud cloud;
	private final StandInCloud.Org org;

	private Organization(StandInCloud cloud, StandInCloud.Org org) {
		this.cloud = cloud;
		this.org = org;
	}

	public static Organization getOrganizationByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
		return new Organization(client.cloud(), client.cloud().org(ref.getHref()));
	}

	public static Organization getOrganizationById(VcloudClient client, String id) throws VCloudException {
		return new Organization(client.cloud(), client.cloud().org(id));
	}

	public ReferenceType getReference() {
		return cloud.ref(org);
	}

	public HashMap<String, ReferenceType> getVdcRefsByName() {
		HashMap<String, ReferenceType> refs = new HashMap<String, ReferenceType>();
		for (StandInCloud.VdcData vdc : org.vdcs) {
			refs.put(vdc.name, cloud.ref(vdc));
		}
		return refs;
	}

	public Collection<ReferenceType> getVdcRefs() {
		return getVdcRefsByName().values();
	}
}
