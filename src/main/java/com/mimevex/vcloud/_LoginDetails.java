/*
 * Login response that XStream writes as a Login element with status, supported API versions and
 * token as attributes. The vException field adds a nested Exception element only once setException
 * has filled it.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * responseStatus starts as Success; setException marks it Failed.
 */
@XStreamAlias("Login")
class _LoginDetails {
	@XStreamAsAttribute
	protected String responseStatus = "Success";
	@XStreamAsAttribute
	protected String apiSupportedVersions = null;
	@XStreamAsAttribute
	protected String token = null;
	@XStreamAlias("Exception")
	protected _Vexception vException;

	public void setException(String message, String detailedmsg) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		this.responseStatus = "Failed";
	}
}
