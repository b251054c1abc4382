/*
 * VMEntity element describing one inventory entity: type, value, name, VM name, network, UUIDs,
 * managed reference, hierarchy level, guest OS id and power state, with several attributes renamed
 * from their field names.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias("VMEntity")
class _Inventory {
	@XStreamAsAttribute
	@XStreamAlias("EntityType")
	int entityType;
	
	/**
	 * objName is written as EntityValue and objString, below, as EntityName.
	 */
	@XStreamAsAttribute
	@XStreamAlias("EntityValue")
	String objName;
	
	@XStreamAsAttribute
	@XStreamAlias("EntityName")
	String objString;
	
	@XStreamAsAttribute
	String VmName;

     @XStreamAsAttribute
     @XStreamAlias("NetworkName")
     String NetworkName;
     
	@XStreamAsAttribute
	@XStreamAlias("biosUuid")
	String objUuid;
	
	@XStreamAsAttribute
	@XStreamAlias("VmUuid")
	String instanceUuid;
	
	@XStreamAsAttribute 
	@XStreamAlias("VmMoref")
	String VmMoref;
	
	
	@XStreamAsAttribute
	@XStreamAlias("HierarchyLevel")
	int hierarchicalLevel;
	
	@XStreamAsAttribute
	String vmGuestOsId;
	
	/**
	 * Never written or read by XStream, so it holds in-process state only.
	 */
	@XStreamOmitField
	String type;
	
	@XStreamAsAttribute
	int isVmPoweredOn;
}
