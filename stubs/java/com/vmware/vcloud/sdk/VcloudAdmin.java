/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

public class VcloudAdmin {
	private final String description;

	VcloudAdmin(String description) {
		this.description = description;
	}

	public Resource getResource() {
		return new Resource();
	}

	/** The vCloud's own description, as its admin resource carries it. */
	public class Resource {
		public String getDescription() {
			return description;
		}
	}
}
