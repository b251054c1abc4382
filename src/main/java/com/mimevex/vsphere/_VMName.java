/*
 * VMName element with a VM's name, UUID and state, all attributes that start null.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("VMName")
class _VMName {
	@XStreamAsAttribute
	String name=null;
	@XStreamAsAttribute
	String vmUUID=null;
	@XStreamAsAttribute
	String vmState=null;
}
