/*
 * Holds an XStream-serialized status, true by default, and an error message, empty by default.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("CheckSnapListAndDisabledCBT")
class CheckSnapListAndDisabledCBT {
	public boolean status = true;
	public String errorMsg = "";

	public CheckSnapListAndDisabledCBT(){
	}
}
