package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Serialized by XStream as a VmDisk element with every field written as an attribute, provided
 * annotation processing is enabled on the XStream instance.
 */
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
	@XStreamAsAttribute
	public int VDiskKey = 0;
	/**
	 * Strings default to "" rather than null so that equals and string comparisons work on
	 * listings whose fields were never set; controllerType -1 marks no controller type.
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
	/**
	 * Two listings are equal when their vmDiskUUID strings match exactly, case-sensitive, and all
	 * other fields are ignored. Both sides must have a non-null vmDiskUUID.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VmDiskListing))
			return false;
		VmDiskListing vDisk = (VmDiskListing) obj;
		return this.vmDiskUUID.compareTo(vDisk.vmDiskUUID) == 0;
	}
	/**
	 * The long fields are added after the multiply and the sum is cast to int, so only the low 32
	 * bits are kept.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 7;
		result = prime * result + deviceKey;
		result = prime * result + diskUnitNum;
		result = prime * result + diskUnitNum + (isThinProvisioned ? 1231 : 1237);
		result = prime * result
				+ ((deviceType == null) ? 0 : deviceType.hashCode());
		result = prime * result + VDiskKey;
		result = prime * result + ((changeId == null) ? 0 : changeId.hashCode());
		result = prime * result + ((vmDiskPath == null) ? 0 : vmDiskPath.hashCode());
		result = prime * result + ((vmDiskName == null) ? 0 : vmDiskName.hashCode());
		result = prime * result + ((vmDiskLocalName == null) ? 0 : vmDiskLocalName.hashCode());
		result = prime * result + ((dataStoreName == null) ? 0 : dataStoreName.hashCode());
		result = prime * result + ((dataStoreType == null) ? 0 : dataStoreType.hashCode());
		result = prime * result + ((vmDiskUUID == null) ? 0 : vmDiskUUID.hashCode());
		result = prime * result + ((dataStoreUUID == null) ? 0 : dataStoreUUID.hashCode());
		result = prime * result + ((vmSnapShotDisk == null) ? 0 : vmSnapShotDisk.hashCode());
		result = (int) (prime * result + CapacityInKB);
		result = (int) (prime * result + diskUsedSpace);
		result = prime * result	+ diskIncrNum;
		return result;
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
