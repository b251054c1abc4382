/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.List;

public class ReferenceResult {
	private final List<ReferenceType> references;

	public ReferenceResult(List<ReferenceType> references) {
		this.references = references;
	}

	public List<ReferenceType> getReferences() {
		return references;
	}
}
