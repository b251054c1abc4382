/*
 * VMList element describing one VM: name, reference id, UUIDs, power state, template flag, IP
 * address, guest OS, used and provisioned sizes, a type and four string id lists.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("VMList")
class _VMList {
	@XStreamAsAttribute
	protected String name=null;
	@XStreamAsAttribute
	protected String refid=null;
	@XStreamAsAttribute
	protected String uuid;
	@XStreamAsAttribute
	protected String powerstate;
	@XStreamAsAttribute
	protected String istemp;
	@XStreamAsAttribute
	protected String biosuuid;
	@XStreamAsAttribute
	protected String ipaddress;
	@XStreamAsAttribute
	protected String guestos;
	@XStreamAsAttribute
	protected String guestosid;
	@XStreamAsAttribute
	protected long usedsize;
	@XStreamAsAttribute
	protected long provisioned;
	@XStreamAsAttribute
	protected List<String> tpid = null;
	@XStreamAsAttribute
	protected List<String> spid;
	@XStreamAsAttribute
	protected List<String> gpid;
	@XStreamAsAttribute
	protected List<String> hpid;
	@XStreamAsAttribute
	protected int type;
	
	/**
	 * tpid stays null while spid, gpid and hpid start as empty lists, so callers can add to those
	 * three without a null check.
	 */
	public _VMList() {
		uuid = null;
		istemp = null;
		biosuuid= null;
		ipaddress = null;
		guestos = null;
		guestosid = null;
		usedsize = 0;
		provisioned = 0;
		type = 0;
		spid = new ArrayList<String>();
		gpid = new ArrayList<String>();
		hpid = new ArrayList<String>();
	}
}
