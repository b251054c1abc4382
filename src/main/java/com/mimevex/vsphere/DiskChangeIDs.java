/*
 * Wraps a list of DiskCBT entries that XStream writes directly inside the DiskChangeIDs element
 * with no wrapper of its own; the list starts empty.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("DiskChangeIDs")
class DiskChangeIDs {
	  @XStreamImplicit
	  public ArrayList<DiskCBT> diskChangeIDList ;
	  public DiskChangeIDs(){
		  diskChangeIDList = new ArrayList<DiskCBT>();
	  }
	}
