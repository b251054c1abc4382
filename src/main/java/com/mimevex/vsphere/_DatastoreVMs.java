/*
 * DatastoreVMs reply listing VM names as implicit children, with host, datacenter and error
 * details as attributes.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("DatastoreVMs")
class _DatastoreVMs {

	/**
	 * isVcenter starts null, so XStream omits its attribute until it is set, while exceptn starts
	 * false and is written from the start.
	 */
	@XStreamAsAttribute
	public Boolean isVcenter;
	@XStreamAsAttribute
	public String hostName=null;
	@XStreamAsAttribute
	public String datacenter=null;
	@XStreamAsAttribute
	public String esxHostName=null;
	@XStreamAsAttribute
	public Boolean exceptn=false;
	@XStreamAsAttribute
	public String errorMessage=null;
	@XStreamImplicit
	public ArrayList<_VMName> vmNames=null;
	public _DatastoreVMs() {
		
	}
}
