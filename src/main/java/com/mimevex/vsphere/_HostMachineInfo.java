/*
 * HostMachineInfo reply describing a host's identity, hyperthreading and IPv6 flags, counts of
 * switches, cores, NICs and port groups, memory, and network, NIC, route, DNS and datastore
 * details. The constructor resets the scalars to Success, null, false and zero; setException
 * attaches an Exception child, prints the code and message to standard output and marks the status
 * Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("HostMachineInfo")
class _HostMachineInfo {
	@XStreamAsAttribute
	protected String responseStatus;
	@XStreamAsAttribute
	protected String hostName;
	@XStreamAsAttribute
	protected String hostUUID;
	@XStreamAsAttribute
	protected String cpuCount;
	@XStreamAsAttribute
	 protected String _defaultGateWay;
	@XStreamAsAttribute
	protected boolean htAvailable;
	/**
	 * One annotation covers both fields declared here; likewise the annotation on the next int
	 * declaration makes all five counts attributes.
	 */
	@XStreamAsAttribute
	protected boolean htEnabled,ipV6Enabled;
	@XStreamAsAttribute
	protected int numVSwitch,numCores,numVNic,numPNic,numPortGroups;
	@XStreamAsAttribute
	protected long memory;
	/**
	 * Not marked implicit, so its items are nested inside a HostNetworkInfo element.
	 */
	@XStreamAlias("HostNetworkInfo")
	protected ArrayList<_HostNetworkInfo> hnif =null;
	@XStreamImplicit
	@XStreamAlias("Pnic")
	protected ArrayList<_Pnic> pnic = null;
	@XStreamImplicit
	@XStreamAlias("HostVNic")
	protected ArrayList<_HostVirtualNic> _hostVNIC =null;
	@XStreamAlias("RouteInfo")
	protected _RouteTableInfo routeInfo =null;
	@XStreamAlias("DnsConfig")
	protected _DnsConfig _DnsConfigobj=null;
	@XStreamAlias("Exception")
	protected _Vexception vException;
	
	protected ArrayList<SGDataStore> sgdstore = null;

	public _HostMachineInfo() {
		responseStatus="Success";
		hostName=null;
		cpuCount=null;
		htAvailable=false;
		htEnabled=false;
		numVSwitch= 0;
		numCores= 0;
		memory=0;
		numVNic=0;
		numPNic=0;
		_defaultGateWay=null;
		ipV6Enabled=false;
		numPortGroups=0;
		
		
	}

	public void setException(String message, String detailedmsg, ErrorCodes errorcode) {
		vException = new _Vexception();
		vException.message = message;
		vException.detailedmsg = detailedmsg;
		vException.statusCode = errorcode.getErrorCode();
		System.out.println("New Error Messages created for Host Machine Info :: "+errorcode.getErrorCode()+" ERROR MSG :: :: "+errorcode.getErrorMsg());
		this.responseStatus="Failed";
	}
}
