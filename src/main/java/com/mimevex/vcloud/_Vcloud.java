/*
 * Root vCloud element of the listing response. Organizations added with addOrganization are
 * written inline, and an Exception element appears only after setException.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/**
 * responseStatus starts as Success; setException marks it Failed.
 */
@XStreamAlias("vCloud")
class _Vcloud {
	@XStreamAsAttribute
	protected String responseStatus = "Success";
	@XStreamImplicit
	protected ArrayList<_Org> organizations = new ArrayList<_Org>();
	@XStreamAlias("Exception")
	protected _Vexception vException;

	public void addOrganization(_Org org) {
		organizations.add(org);
	}

	public void setException(String message, String detailedmsg) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		this.responseStatus = "Failed";
	}
}
