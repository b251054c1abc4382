/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk.admin;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.ReferenceResult;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.Vdc;
import com.vmware.vcloud.sdk.VcloudClient;

import java.util.ArrayList;
import java.util.List;

public class AdminVdc {
	private final List<ReferenceType> networks;

	private AdminVdc(List<ReferenceType> networks) {
		this.networks = networks;
	}

	/** The admin view of a VDC, from its admin href (…/api/admin/vdc/<uuid>). */
	public static AdminVdc getAdminVdcByReference(VcloudClient client, ReferenceType ref) throws VCloudException {
		return new AdminVdc(Vdc.getVdcById(client, ref.getHref()).networkRefs());
	}

	public ReferenceResult getOrgVdcNetworkRefs() {
		return new ReferenceResult(new ArrayList<ReferenceType>(networks));
	}
}
