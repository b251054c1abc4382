/*
 * Exception details with a message, a detailed message and a status code defaulting to 105001
 * until overwritten.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class _VOracleException {

	@XStreamAsAttribute
	protected String message = null;
	@XStreamAsAttribute
	protected String detailedmsg = null;
	@XStreamAsAttribute
	protected Integer statusCode = 105001;

	public _VOracleException() {

	}
}
