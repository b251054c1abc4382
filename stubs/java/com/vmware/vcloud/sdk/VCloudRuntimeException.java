/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

public class VCloudRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VCloudRuntimeException(String message) {
		super(message);
	}
}
