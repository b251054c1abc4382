/*
 * Login reply with status, supported API versions, an ESXi flag, role id and an optional Exception
 * child. setException builds the exception from an ErrorCodes value, prints the code and message
 * to standard output and sets the status to Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Login")
class _LoginDetails {
	@XStreamAsAttribute
	protected String responseStatus = "Success";
	@XStreamAsAttribute
	protected String apiSupportedVersions = null;
	@XStreamAsAttribute
	protected Boolean isEsxiServer=null;
	@XStreamAsAttribute
	protected Integer roleID=0; 
	
	@XStreamAlias("Exception")
	protected _Vexception vException=null;

	public _LoginDetails() {

	}
	
	public void setException(String message, String detailedmsg, ErrorCodes errorcode){
		vException=new _Vexception();
		vException.message=message;
		vException.detailedmsg=detailedmsg;
		vException.statusCode=errorcode.getErrorCode();
		System.out.println("New Error Messages created for login :: "+errorcode.getErrorCode()+" ERROR MSG :: :: "+errorcode.getErrorMsg());
		this.responseStatus="Failed";
		
	}
}
