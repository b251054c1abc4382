/*
 * Holds one physical NIC as a Pnic element, with its scalar fields as attributes and any link-info
 * entries as PnicLinkInfo children.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("Pnic")
class _Pnic {
	@XStreamAsAttribute
	protected String device;
	@XStreamAsAttribute
	protected String driver;
	@XStreamAsAttribute
	protected String key;
	@XStreamAsAttribute
	protected boolean linkDuplex;
	@XStreamAsAttribute
	protected int SpeedMB;
	@XStreamAsAttribute
	protected String macAddress;
	@XStreamAsAttribute
	protected String pci;
	/**
	 * Implicit, so entries sit directly under Pnic with no wrapper, and a null list writes none.
	 */
	@XStreamImplicit
	protected ArrayList<_PhysicalNicLinkInfo> pnicLinkInfo = null;
}
