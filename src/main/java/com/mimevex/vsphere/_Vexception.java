/*
 * Error details filled by the reply classes' setException methods; statusCode defaults to 105001
 * until they overwrite it.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class _Vexception {

	@XStreamAsAttribute
	protected String message = null;
	@XStreamAsAttribute
	protected String detailedmsg = null;
	@XStreamAsAttribute
	protected Integer statusCode = 105001;

	public _Vexception() {

	}

}
