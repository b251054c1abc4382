/*
 * Pairs a disk UUID with a change ID, both written by XStream as XML attributes, and both start as
 * empty strings rather than null.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("DiskCBT")
class DiskCBT {
	 @XStreamAsAttribute
	  public String vmDiskUUID;
	 @XStreamAsAttribute
	  public String changeId;
	 public DiskCBT(){
		 vmDiskUUID = "";
		 changeId = "";
	 }
}
