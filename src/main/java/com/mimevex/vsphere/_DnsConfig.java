/*
 * Holds DNS settings that XStream writes as a DnsConfig element, with the address array as a child
 * element and every other field as an attribute.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("DnsConfig")
class _DnsConfig {
	protected String[] address;
	@XStreamAsAttribute
	protected boolean dhcp;
	@XStreamAsAttribute
	protected String domainName;
	@XStreamAsAttribute
	protected String hostName;
	@XStreamAsAttribute
	protected String virtualNicDevice;
}
