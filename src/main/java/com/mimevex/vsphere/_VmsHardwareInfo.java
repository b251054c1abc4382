/*
 * One host's entry: the host name as an attribute, followed by its virtual machines and networks
 * as unwrapped repeated elements, with both lists null until filled.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("VmsHardwareInfo")
class _VmsHardwareInfo {
	@XStreamAsAttribute
	public String HostName = null;// name Of Host
	@XStreamImplicit
	public ArrayList<_VirtualMachine> VirtualMachine = null;
	@XStreamImplicit
	public ArrayList<_Network> networkInfo = null;

	public _VmsHardwareInfo() { // Initialize
	}
}
