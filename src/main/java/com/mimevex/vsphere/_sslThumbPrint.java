/*
 * Response carrying an SSL thumbprint string, null until set, with responseStatus starting as
 * Success.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("SslThumbPrint")
class _sslThumbPrint {
	@XStreamAsAttribute
	protected String responseStatus = "Success";
	@XStreamAsAttribute
	protected String sslThumbPrint = null;
	@XStreamAlias("Exception")
	protected _Vexception vException;

	public _sslThumbPrint() {
	}

	/**
	 * Replaces any earlier error, logs the code and message to standard output and sets
	 * responseStatus to Failed; sslThumbPrint keeps whatever value it had.
	 */
	public void setException(String message, String detailedmsg,ErrorCodes errorCodes) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		vException.statusCode = errorCodes.getErrorCode();
		System.out.println("New Error Messages created for SSL ThumbPrint :: " + errorCodes.getErrorCode() + " ERROR MSG :: :: " + errorCodes.getErrorMsg());
		responseStatus = "Failed";
	}

}
