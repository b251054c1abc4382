/*
 * Error details, written as message and detailedmsg attributes of an Exception element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class _Vexception {
	@XStreamAsAttribute
	protected String message = null;
	@XStreamAsAttribute
	protected String detailedmsg = null;
}
