/*
 * HostInfo reply summarizing a host: name, UUID, CPU count, hyperthreading flags, switch, core and
 * NIC counts, and memory. It starts with status Success and zero or null values; setException
 * attaches an Exception child, prints the code and message to standard output and sets the status
 * to Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("HostInfo")
class _HostInfo {
	@XStreamAsAttribute
	protected String responseStatus= "Success";
	@XStreamAsAttribute
	protected String hostName=null;
	@XStreamAsAttribute
	protected String hostUUID=null;
	/**
	 * cpuCount is kept as a string while the other counts are ints.
	 */
	@XStreamAsAttribute
	protected String cpuCount=null;
	@XStreamAsAttribute
	protected boolean htAvailable=false;
	@XStreamAsAttribute
	protected boolean htEnabled=false;
	@XStreamAsAttribute
	protected int numVSwitch= 0;
	@XStreamAsAttribute
	protected int numCores= 0;
	@XStreamAsAttribute
	protected int numVNic=0;
	@XStreamAsAttribute
	protected int numPNic=0;
	@XStreamAsAttribute
	protected long memory=0;
	
	@XStreamAlias("Exception")
	protected _Vexception vException;

	public _HostInfo() {
		
			
	}

	public void setException(String message, String detailedmsg, ErrorCodes errorcode) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		vException.statusCode = errorcode.getErrorCode();
		System.out.println("New Error Messages created for Host Info :: "+errorcode.getErrorCode()+" ERROR MSG :: :: "+errorcode.getErrorMsg());
		this.responseStatus="Failed";
	}
	
}
