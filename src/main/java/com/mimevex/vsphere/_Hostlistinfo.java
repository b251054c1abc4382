/*
 * HostListInfo reply describing a host: name, processor, state, version, management server
 * details, OS type, core count, clock, memory and datastore and VM counts, all as attributes.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("HostListInfo")
class _Hostlistinfo {

	@XStreamAsAttribute
	public String hstname=null;
	@XStreamAsAttribute
	public String processor=null;
	@XStreamAsAttribute
	public String state=null;
	@XStreamAsAttribute
	public String version=null;
	@XStreamAsAttribute
	public String Mngtserverip=null;
	@XStreamAsAttribute
	public String Mngtservername=null;
	@XStreamAsAttribute
	public String Ostype=null;
	@XStreamAsAttribute
	public String versionDetails;
	/**
	 * Boxed Short left null, so its attribute is omitted until set; isvcenter below starts at -1.
	 */
	@XStreamAsAttribute
	public Short noofcores=null;
	@XStreamAsAttribute
	public long hz = 0;
	@XStreamAsAttribute
	public long memsize = 0;
	@XStreamAsAttribute
	public int dslen = 0;
	@XStreamAsAttribute
	public int vmlen = 0;
	@XStreamAsAttribute
	public int isvcenter = -1;
	public _Hostlistinfo() {
		
	}
}
