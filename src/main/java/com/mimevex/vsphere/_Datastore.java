/*
 * Datastore element whose name, type, sizes and version are all written as XML attributes.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Datastore")
class _Datastore {
	@XStreamAsAttribute
	public String name=null;
	@XStreamAsAttribute
	public String type=null;
	@XStreamAsAttribute
	public long capacity;
	@XStreamAsAttribute
	public long diskUsedSpace;
	@XStreamAsAttribute
	public long freespace=0;
	@XStreamAsAttribute
	public int version;
	/**
	 * A new instance reports zero sizes and version -1 until the fields are filled.
	 */
	public _Datastore() {
		capacity = 0;
		diskUsedSpace=0;
		version = -1;
		}
}
