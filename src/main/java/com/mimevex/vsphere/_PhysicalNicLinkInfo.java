/*
 * Holds a physical NIC's duplex flag and speed as attributes of a PnicLinkInfo element.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("PnicLinkInfo")
class _PhysicalNicLinkInfo {
	@XStreamAsAttribute
	protected boolean duplex;
	@XStreamAsAttribute
	protected int speedMB;
}
