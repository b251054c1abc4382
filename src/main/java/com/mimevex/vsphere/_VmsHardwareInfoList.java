/*
 * Top-level EsxiServer element listing per-host hardware info, flagged by isvcenter. Once
 * setException is called, it also carries an Exception element with a message, detail text and
 * status code.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/* ESXI hardware info*/

@XStreamAlias("EsxiServer")
class _VmsHardwareInfoList {
	@XStreamAsAttribute
	public boolean isvcenter=false;
	@XStreamImplicit
	public ArrayList<_VmsHardwareInfo> VmsHardwareInfo = null;
	@XStreamAlias("Exception")
	protected _Vexception vException;

	public _VmsHardwareInfoList() { // Initialize
		
	}

	/**
	 * Each call builds a new error object, replacing any previous one.
	 */
	public void setException(String message, String detailedmsg,ErrorCodes errorCodes) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		vException.statusCode = errorCodes.getErrorCode();
	}

}
