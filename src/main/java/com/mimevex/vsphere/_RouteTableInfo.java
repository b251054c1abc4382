/*
 * Groups IPv4 and IPv6 routes under one RouteInfo element; both lists are implicit, so their
 * Ipv4Route and Ipv6Route entries sit directly beneath it.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("RouteInfo")
class _RouteTableInfo {
	@XStreamImplicit
	protected ArrayList<_Ipv4Route> ipv4route = null;
	@XStreamImplicit
	protected ArrayList<_Ipv6Route> ipv6route = null;
}
