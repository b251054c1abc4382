/*
 * DownloadFiles reply holding a map of saved files and a Status flag that starts true.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Map;

@XStreamAlias("DownloadFiles")
class _DownloadFiles {
	@XStreamAsAttribute
	protected Map<String,String> savedFileList = null;
	
	@XStreamAsAttribute
	protected Boolean Status = true;
	
	public _DownloadFiles(){
		
	}

}
