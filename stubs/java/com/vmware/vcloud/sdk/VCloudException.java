/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

public class VCloudException extends Exception {
	private static final long serialVersionUID = 1L;

	public VCloudException(String message) {
		super(message);
	}
}
