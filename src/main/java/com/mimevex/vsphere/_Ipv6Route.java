/*
 * Holds one IPv6 route with the same four attribute fields as the IPv4 route class, under the
 * element name Ipv6Route instead.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Ipv6Route")
class _Ipv6Route {
	@XStreamAsAttribute
	protected String deviceName;
	@XStreamAsAttribute
	protected String gateway;
	@XStreamAsAttribute
	protected String network;
	@XStreamAsAttribute
	protected int prefixLength;
}
