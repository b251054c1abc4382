/*
 * VmsInHost element naming a host and listing its VM names as unwrapped children; isVcenter is a
 * boxed Boolean, so it stays null unless set.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("VmsInHost")
class _VmsInHost {
	@XStreamAsAttribute
	public Boolean isVcenter;
	@XStreamAsAttribute
	public String hostName = null;// name Of Host
	@XStreamImplicit
	public ArrayList<_VMName> vmNames = null;

	public _VmsInHost() { // Initialize
	}
}
