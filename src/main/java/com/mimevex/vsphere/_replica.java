/*
 * Replica response linking a source VM, datastore and snapshot to the target VM, resource pool and
 * snapshot, with the disk list and disk mappings as unwrapped repeated elements. The constructor
 * starts it as Success with the CBT retry flag at 0. setException turns it to Failed, while
 * setOracleException records a warning, sets isOracleException to 1 and restores Success, so the
 * later of the two calls decides the status.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Set;

@XStreamAlias("Replica")
class _replica {
	@XStreamAsAttribute
	protected String srcDCName;
	@XStreamAsAttribute
	protected String srcDSName;
	@XStreamAsAttribute
	protected String srcSimpleUuid;
	@XStreamAsAttribute
	protected String srcSnapMor;
	@XStreamAsAttribute
	protected String srcVMName;
	@XStreamAsAttribute
	protected String responseStatus;
	@XStreamAsAttribute
	protected String tarDataStoreName;
	@XStreamAsAttribute
	protected String tarDataCenterName;
	@XStreamAsAttribute
	protected String tarResPool;
	@XStreamAsAttribute
	protected String tarVMName;
	@XStreamAsAttribute
	protected String tarVMSimpleUuid;
	@XStreamAsAttribute
	protected String tarVMInstUuid;
	@XStreamAsAttribute
	protected String tarVMSnapName;
	@XStreamAsAttribute
	protected String tarVMSnapMoref;
	@XStreamAsAttribute
	protected String srcvmMor;
	@XStreamAsAttribute
	protected String tarvmMoref;
	@XStreamAsAttribute
	protected int guestToolInsalled;
	@XStreamAsAttribute
	protected int isCBTQueryRetrySuccess;
	@XStreamAsAttribute
	protected int isOracleException;
	@XStreamAlias("Exception")
	protected _Vexception vException;
	@XStreamAlias("OracleException")
	protected _VOracleException vOracleException;
	@XStreamImplicit
	protected ArrayList<VmDiskListing> vmdisks;
	/**
	 * Held as a Set, so mappings that DiskMapper's equality treats as duplicates are kept once; it
	 * stays null until assigned.
	 */
	@XStreamImplicit
	protected Set<DiskMapper> mapper = null;

	public _replica() {
		responseStatus = "Success";
		isCBTQueryRetrySuccess = 0;
	}

	/**
	 * Nothing is logged here; only the error element and the Failed status are set.
	 */
	public void setException(String message, String detailedmsg,ErrorCodes errorCodes) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		vException.statusCode = errorCodes.getErrorCode();
		responseStatus = "Failed";
	}

	/**
	 * Leaves any existing vException in place, so both elements can appear together.
	 */
	public void setOracleException(String message, String detailedmsg, ErrorCodes errorCodes) {
		vOracleException = new _VOracleException();
		vOracleException.message = message;
		isOracleException = 1;
		vOracleException.detailedmsg = detailedmsg;
		vOracleException.statusCode = errorCodes.getErrorCode();
		System.out.println("New Warning Messages created :: " + errorCodes.getErrorCode() + " ERROR MSG :: " + errorCodes.getErrorMsg());
		responseStatus = "Success";
	}
}
