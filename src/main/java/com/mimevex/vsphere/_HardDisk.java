/*
 * Harddisk element describing a virtual disk by name, UUID, controller type, controller number and
 * location, and a numeric type.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Harddisk")
class _HardDisk {

	@XStreamAsAttribute
	public String Name = null;
	@XStreamAsAttribute
	public String Uuid;
	@XStreamAsAttribute
	public String controllerType;
	@XStreamAsAttribute
	public int controllerNumber;
	@XStreamAsAttribute
	public int controllerLoc;
	@XStreamAsAttribute
	public int type = 0;
	
	/**
	 * Fields start null or zero, so an untouched disk serializes with only its numeric attributes.
	 */
	public _HardDisk() {
		Uuid = null;
		controllerNumber = 0;
		controllerLoc = 0;
		controllerType = null;
	}
}
