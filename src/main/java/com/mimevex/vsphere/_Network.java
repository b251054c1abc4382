/*
 * Network element carrying only a name attribute, null until set.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Network")
class _Network {
	@XStreamAsAttribute
	public String name=null;
	public _Network() {
	}

}
