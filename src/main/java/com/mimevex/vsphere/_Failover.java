/*
 * FailoverAndFailBack reply carrying only a status and an optional Exception child; setException
 * fills the exception from an ErrorCodes value and changes the status from Success to Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("FailoverAndFailBack")
class _Failover {
	@XStreamAsAttribute
	protected String responseStatus ="Success";
	@XStreamAlias("Exception")
	protected _Vexception vException;
	public _Failover() {
		
	}
	public void setException(String message, String detailedmsg, ErrorCodes errorcode) {
		vException=new _Vexception();
		vException.message=message;
		vException.detailedmsg=detailedmsg;
		vException.statusCode=errorcode.getErrorCode();
		this.responseStatus="Failed";
	}
}
