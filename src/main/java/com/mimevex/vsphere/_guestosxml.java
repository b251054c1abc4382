/*
 * Appaware response carrying writer and consistency status, guest folder and file details,
 * tool-installed flags and an optional Exception element, with responseStatus starting as Success.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Appaware")
class _guestosxml {
	@XStreamAsAttribute
	protected String responseStatus = "Success";
	@XStreamAsAttribute
	protected String writerstatus;
	@XStreamAsAttribute
	protected String consistentStatus;
	@XStreamAsAttribute
	protected String targetFolderInGuest;
	@XStreamAsAttribute
	protected String sourceFileName;
	@XStreamAsAttribute
	protected ErrorCodes errorCode;
	@XStreamAsAttribute
	protected int isGuestToolInstalled;
	@XStreamAsAttribute
	protected int isOracleToolInstalled;
	@XStreamAlias("Exception")
	protected _Vexception vException;

	public _guestosxml() {
	}

	/**
	 * Replaces any earlier error, logs the code and message to standard output and switches
	 * responseStatus to Failed; the errorCode field is not touched here.
	 */
	public void setException(String message, String detailedmsg,ErrorCodes errorCodes) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		vException.statusCode = errorCodes.getErrorCode();
		System.out.println("New Error Messages created for appaware :: " + errorCodes.getErrorCode() + " ERROR MSG :: " + errorCodes.getErrorMsg());
		responseStatus = "Failed";
	}

}
