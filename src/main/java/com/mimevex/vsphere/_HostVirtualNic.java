/*
 * Holds one host virtual NIC as a HostVNic element: its scalar fields become attributes and its
 * IPv6 addresses follow as Ipv6Address children.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("HostVNic")
class _HostVirtualNic {
	@XStreamAsAttribute
	protected String device;
	@XStreamAsAttribute
	protected String key;
	@XStreamAsAttribute
	protected String portgroup;
	@XStreamAsAttribute
	protected boolean dhcp;
	@XStreamAsAttribute
	protected String ipAddress;
	@XStreamAsAttribute
	protected String subnetMask;
	@XStreamAsAttribute
	protected Boolean autoConfigurationEnabled;
	@XStreamAsAttribute
	protected boolean dhcpV6Enabled;
	@XStreamAsAttribute
	protected String macaddress;
	@XStreamAsAttribute
	protected String pourtGroup;
	/**
	 * Implicit, so each address appears directly under HostVNic with no wrapping element; while
	 * the list is null, none appear.
	 */
	@XStreamImplicit
	protected ArrayList<_HostIpConfigIpV6Address> ip6Address = null;
}
