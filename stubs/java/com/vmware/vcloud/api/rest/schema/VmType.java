/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.api.rest.schema;

public class VmType {
	private final ReferenceType ref;

	public VmType(ReferenceType ref) {
		this.ref = ref;
	}

	public String getName() {
		return ref.getName();
	}

	public String getId() {
		return ref.getId();
	}

	public String getHref() {
		return ref.getHref();
	}
}
