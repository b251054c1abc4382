/*
 * Carries source and target VM, datastore, datacenter and snapshot identifiers, disk listings and
 * a disk mapping for a failback, plus a status kept in step with an optional exception. A new
 * instance reads Success; setException attaches the error and switches the status to Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Set;

@XStreamAlias("Failback")
class _Failback { 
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
	/**
	 * Written as an Exception child element and null until setException runs.
	 */
	@XStreamAlias("Exception")
	protected _Vexception vException;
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
	protected int isVMPoweredOn;
	@XStreamImplicit
	protected ArrayList<VmDiskListing> vmdisks;
	@XStreamImplicit
	protected Set<DiskMapper> mapper=null;

	public _Failback() {
		responseStatus="Success";
	}

	public void setException(String message, String detailedmsg, ErrorCodes errorcode) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		// The numeric code comes from the ErrorCodes value; a null errorcode throws here, before
		// the status changes, leaving vException with only its messages filled.
		vException.statusCode = errorcode.getErrorCode();
		this.responseStatus="Failed";
	}
	
}
