/*
 * XStream-mapped PrePostScript response whose scalar fields become attributes and whose error sits
 * in a nested Exception element. It starts as Success, and setException changes it to Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("PrePostScript")
class _PrePostXml {
	
	@XStreamAsAttribute
	protected String responseStatus;
	@XStreamAsAttribute
	protected String targetFolderInGuest;
	@XStreamAsAttribute
	protected String sourceFileName;
	@XStreamAsAttribute
	protected String statusMessage;
	@XStreamAsAttribute
	protected ErrorCodes errorCode;
	@XStreamAlias("Exception")
	protected _Vexception vException;
	
	public _PrePostXml() {
		this.responseStatus = "Success";
	}
	
	public void setException(String msg, String detailedMsg,ErrorCodes errorCode) {
		this.vException = new _Vexception();
		this.vException.message = msg;
		vException.detailedmsg = detailedMsg;
		this.vException.statusCode = errorCode.getErrorCode();
		// Prints both the code and the enum's own message, which may differ from the msg stored
		// above.
		System.out.println("New Error Messages created for prePostScripts :: "+errorCode.getErrorCode() + " ERROR MSG :: "+errorCode.getErrorMsg());
		this.responseStatus = "Failed";
	}

}
