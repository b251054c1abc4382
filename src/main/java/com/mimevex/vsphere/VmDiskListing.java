/*
 * Describes one virtual disk as a record that XStream writes as a VmDisk element, with every field
 * stored as an XML attribute. The record holds the disk's controller placement, datastore
 * identity, size, provisioning flags and change id. Two records count as the same disk when their
 * vmDiskUUID strings match, and the hash uses the same field so the type works as a set or map
 * key.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("VmDisk") 
class VmDiskListing {

	@XStreamAsAttribute
	public int diskIncrNum;
	@XStreamAsAttribute
	public int diskUnitNum;
	@XStreamAsAttribute
	public int deviceKey;
	@XStreamAsAttribute
	public int isNewDisk;
	@XStreamAsAttribute
	public long CapacityInKB;
	@XStreamAsAttribute
	public long diskUsedSpace;
	@XStreamAsAttribute
	public String diskController;
	@XStreamAsAttribute
	public String vmSnapShotDisk;
	@XStreamAsAttribute
	public String dataStoreUUID;
	@XStreamAsAttribute
	public String vmDiskUUID;
	@XStreamAsAttribute
	public String dataStoreType;
	@XStreamAsAttribute
	public String dataStoreName;
	@XStreamAsAttribute
	public String vmDiskLocalName;
	@XStreamAsAttribute
	public String vmDiskName;
	@XStreamAsAttribute
	public String vmDiskPath;
	@XStreamAsAttribute
	public String changeId;
	@XStreamAsAttribute
	public String deviceType;
	@XStreamAsAttribute
	public boolean isExcluded;
	@XStreamAsAttribute
	public boolean isEagerlyScrub;
	@XStreamAsAttribute
	public boolean isThinProvisioned;
	@XStreamAsAttribute
	public int controllerType;
	@XStreamAsAttribute
	public String vmParentSnapDisk;
	@XStreamAsAttribute
	public int controllerNum;
	@XStreamAsAttribute
	public int controllerLoc;
	/**
	 * VDiskKey starts at 0 through its initializer; the constructor below does not touch it.
	 */
	@XStreamAsAttribute
	public int VDiskKey = 0;
	/**
	 * String fields start as "" rather than null, so equals and hashCode work on a freshly built
	 * record. vmParentSnapDisk is not listed and stays null. controllerType starts at -1, while
	 * the other numeric fields start at 0.
	 */
	public VmDiskListing() {
		diskIncrNum = 0;
		diskUnitNum = 0;
		deviceKey = 0;
		isNewDisk = 0;
		CapacityInKB = diskUsedSpace = 0;
		diskController = vmSnapShotDisk = dataStoreUUID = vmDiskUUID = dataStoreType = 
				dataStoreName = vmDiskLocalName = vmDiskName = vmDiskPath = changeId = deviceType = "";
		isEagerlyScrub = isThinProvisioned = false;
		controllerType = -1;
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VmDiskListing))
			return false;
		VmDiskListing vDisk = (VmDiskListing) obj;
		return this.vmDiskUUID.compareTo(vDisk.vmDiskUUID) == 0;
	}
	/**
	 * The returned hash depends only on vmDiskUUID, matching equals.
	 */
	@Override
	public int hashCode() {
		return (vmDiskUUID == null) ? 0 : vmDiskUUID.hashCode();
	}
	public int getDeviceKey() {
		return deviceKey;
	}
	public String getVmDiskUUID() {
		return vmDiskUUID;
	}
	public long getCapacityInKB() {
		return CapacityInKB;
	}
	public int getDiskUnitNum() {
		return diskUnitNum;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public boolean isThinProvisioned() {
		return isThinProvisioned;
	}
	public boolean isEagerlyScrub() {
		return isEagerlyScrub;
	}
}
