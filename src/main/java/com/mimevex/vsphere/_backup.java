/*
 * Backup response written by XStream as a Backup element, with status, VM and snapshot identifiers
 * and integer flags as attributes, plus optional Exception and OracleException children.
 * setException marks the response Failed, while setOracleException records a warning and sets it
 * back to Success, so whichever is called last decides responseStatus.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Backup")
class _backup {
	@XStreamAsAttribute
	protected String responseStatus = "Success";
	@XStreamAsAttribute
	protected String vmName;
	@XStreamAsAttribute
	protected String vmMor;
	@XStreamAsAttribute
	protected String snapMor;
	@XStreamAsAttribute
	protected String datacenterName;
	@XStreamAsAttribute
	protected String datastoreName;
	@XStreamAsAttribute
	protected String simpleUuid;
	@XStreamAsAttribute
	protected String writerstatus;
	/**
	 * These integer flags default to 0, and setOracleException sets isOracleException to 1.
	 */
	@XStreamAsAttribute
	protected int isGuestToolInstalled;
	@XStreamAsAttribute
	protected int isCBTQueryRetrySuccess = 0;
	@XStreamAsAttribute
	protected int isOracleException;
	@XStreamAsAttribute
	protected int isOracleToolInstalled;
	@XStreamAlias("Exception")
	protected _Vexception vException;
	@XStreamAlias("OracleException")
	protected _VOracleException vOracleException;

	public _backup() {
	}

	/**
	 * Logs the code and its message to standard output before marking the response Failed.
	 */
	public void setException(String message, String detailedmsg,ErrorCodes errorCodes) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		vException.statusCode = errorCodes.getErrorCode();
		System.out.println("New Error Messages created :: " + errorCodes.getErrorCode() + " ERROR MSG :: " + errorCodes.getErrorMsg());
		responseStatus = "Failed";
	}

	/**
	 * Sets isOracleException to 1 and leaves vException untouched, so an earlier error element is
	 * still written alongside the warning.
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
