/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.api.rest.schema.extension;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

public class VimObjectRefType {
	private final String moRef;
	private final ReferenceType vimServerRef;

	public VimObjectRefType(String moRef, ReferenceType vimServerRef) {
		this.moRef = moRef;
		this.vimServerRef = vimServerRef;
	}

	public String getMoRef() {
		return moRef;
	}

	public ReferenceType getVimServerRef() {
		return vimServerRef;
	}
}
