/*
 * Reply naming a target VM with a result flag starting true; its element alias keeps the leading
 * underscore.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("_IsVmExists")
class _IsVmExists {
	@XStreamAsAttribute
	public String targetVmName = null;
	@XStreamAsAttribute
	public boolean result = true;

	public _IsVmExists() {}
}
