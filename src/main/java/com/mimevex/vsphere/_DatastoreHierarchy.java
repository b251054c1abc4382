/*
 * Root element listing datacenters as implicit child elements with an integer isvcenter attribute;
 * datacenterInfo stays null until assigned.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("DatastoreHierarchy")
class _DatastoreHierarchy {
	@XStreamAsAttribute
	public int isvcenter;
	@XStreamImplicit
	public ArrayList<_Datacenter> datacenterInfo=null;
	
	public _DatastoreHierarchy() {
			}
}
