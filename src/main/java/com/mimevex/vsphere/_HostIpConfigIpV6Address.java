/*
 * Holds one IPv6 address entry, which XStream writes as an Ipv6Address element with all five
 * fields as attributes.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Ipv6Address")
class _HostIpConfigIpV6Address {
	@XStreamAsAttribute
	protected String datstate;
	@XStreamAsAttribute
	protected String ipAddress;
	@XStreamAsAttribute
	protected String operation;
	@XStreamAsAttribute
	protected String origin;
	@XStreamAsAttribute
	protected int prefixLength;
}
