/*
 * HostSystem element with a host name, a connection flag that starts true, and datastores and
 * networks as implicit child elements; the constructor leaves the name and both lists null.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("HostSystem")
class _HostSystem {
	@XStreamAsAttribute
	public String hostName;
	@XStreamAsAttribute
	public boolean isConnected=true;
	@XStreamImplicit()
	public ArrayList<_Datastore> datastoreInfo;
	@XStreamImplicit()
	public ArrayList<_Network> networkInfo;
	public _HostSystem() {
		 hostName=null;
		 datastoreInfo=null;
		 networkInfo=null;
	}
}
