/*
 * Restore response with the VM, snapshot and datastore identifiers, block size and snapshot name
 * as attributes, a boolean power state, and disk mappings and disk info as unwrapped repeated
 * elements. The constructor sets responseStatus to Success.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("Restore")
class _restore {
	@XStreamAsAttribute
	protected String responseStatus;
	@XStreamAsAttribute
	protected String vmName;
	@XStreamAsAttribute
	protected String vmMor;
	@XStreamAsAttribute
	protected String vmuuid;
	@XStreamAsAttribute
	protected String snapMor;
	@XStreamAsAttribute
	protected String datacenterName;
	@XStreamAsAttribute
	protected String datastoreName;
	@XStreamAsAttribute
	protected String datastoreBlocksize;
	@XStreamAsAttribute
	protected String snapShotName;
	@XStreamAsAttribute
	protected boolean vmPowerState;
	@XStreamImplicit
	protected ArrayList<DiskMapper> mapper = null;
	@XStreamAlias("Exception")
	protected _Vexception vException;
	@XStreamImplicit
	protected ArrayList<VmDiskListing> diskInfo = null;

	public _restore() {
		responseStatus = "Success";
	}

	/**
	 * Builds a fresh error element with message, detail and status code, replacing any earlier
	 * one, and marks the response Failed without logging.
	 */
	public void setException(String message, String detailedmsg,
			ErrorCodes errorCodes) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		vException.statusCode = errorCodes.getErrorCode();
		responseStatus = "Failed";
	}
}
