/*
 * Serialized under the element name EsxiRestore; holds a boolean isvcenter attribute, unlike the
 * int in DatastoreHierarchy, and datacenters as implicit children.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("EsxiRestore")
class _DatastoreNetworkList {
	@XStreamAsAttribute
	public boolean isvcenter;
	@XStreamImplicit
	public ArrayList<_Datacenter> datacenterInfo=null;
	
	public _DatastoreNetworkList() {
	
	}
}
