/*
 * One VM as stored in the vApp backup XML; XStream writes each field as an attribute of a VM
 * element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("VM")
class _Entity {
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected String id;
	@XStreamAsAttribute
	protected String link;
	@XStreamAsAttribute
	protected String status;
	@XStreamAsAttribute
	protected String vmMoRef;
	@XStreamAsAttribute
	protected String vCenterName;
}
