/*
 * Datacenter element with its name as an attribute and its hosts, datastores and networks as
 * implicit collections, so each item is a direct child element; all three lists start null.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("Datacenter")
class _Datacenter {
	@XStreamAsAttribute
	public String name;
	@XStreamImplicit
	public ArrayList<_HostSystem> hostSystemInfo;
	@XStreamImplicit
	public ArrayList<_Datastore> datastoreInfo=null;
	@XStreamImplicit
	public ArrayList<_Network> networkInfo=null;
	
	public _Datacenter() {
		hostSystemInfo=null;
	}
}
