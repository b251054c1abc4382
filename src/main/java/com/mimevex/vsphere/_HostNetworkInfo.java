/*
 * Holds one virtual switch's settings as a flat HostNetworkInfo element in which every field is
 * written as an attribute, so the element has no children.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("HostNetworkInfo")
class _HostNetworkInfo {
	@XStreamAsAttribute
	protected String vswitchName;
	@XStreamAsAttribute
	protected String vswitchKey;
	/**
	 * Boxed fields such as this one may stay null, and XStream leaves null fields out, so the
	 * attribute simply disappears; the primitive numPorts is always written, as 0 when unset.
	 */
	@XStreamAsAttribute
	protected Integer vSwitchMTU;
	@XStreamAsAttribute
	protected int numPorts;
	@XStreamAsAttribute
	protected Boolean MacChanges;
	@XStreamAsAttribute
	protected Boolean forgedTransmits;
	@XStreamAsAttribute
	protected String policy;
	@XStreamAsAttribute
	protected Boolean reversepolicy;
	@XStreamAsAttribute
	protected Boolean notifyswitches;
	@XStreamAsAttribute
	protected Boolean rollingOrder;
	@XStreamAsAttribute
	protected String checkSpeed;
	@XStreamAsAttribute
	protected Integer speed;
	@XStreamAsAttribute
	protected Boolean checkDuplex;
	@XStreamAsAttribute
	protected Boolean checkErrorPercent;
	@XStreamAsAttribute
	protected Boolean checkBeacon;
	@XStreamAsAttribute
	protected Boolean tcpSegmentation;
	@XStreamAsAttribute
	protected Boolean networkShapingEnabled;
}
