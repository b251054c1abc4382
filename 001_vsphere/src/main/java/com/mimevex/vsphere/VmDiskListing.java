package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * XStream writes this as a VmDisk element with every field as an attribute, so renaming a field
 * changes the XML format. The alias only applies when annotations are processed or autodetected.
 */
@XStreamAlias("VmDisk")
class VmDiskListing {
	@XStreamAsAttribute
	public int deviceKey;
	@XStreamAsAttribute
	public int diskUnitNum;
	@XStreamAsAttribute
	public int controllerLoc;		
	@XStreamAsAttribute
	public int controllerNum;
	@XStreamAsAttribute
	public int controllerType;
	@XStreamAsAttribute
	public boolean isThinProvisioned;
	@XStreamAsAttribute
	public boolean isEagerlyScrub;
	@XStreamAsAttribute
	public boolean isExcluded;
	@XStreamAsAttribute
	public String deviceType;
	@XStreamAsAttribute
	public String changeId;
	@XStreamAsAttribute
	public String vmDiskPath;
	@XStreamAsAttribute
	public String vmDiskName;
	@XStreamAsAttribute
	public String vmDiskLocalName;			
	@XStreamAsAttribute
	public String dataStoreName;
	@XStreamAsAttribute
	public String dataStoreType;
	@XStreamAsAttribute
	public String vmDiskUUID;
	@XStreamAsAttribute
	public String dataStoreUUID;
	@XStreamAsAttribute
	public long CapacityInKB;
	@XStreamAsAttribute
	public long diskUsedSpace;
	@XStreamAsAttribute
	public String vmSnapShotDisk;
	@XStreamAsAttribute
	public String diskController;
	@XStreamAsAttribute
	public String vmParentSnapDisk;
	@XStreamAsAttribute
	public int diskIncrNum;
	@XStreamAsAttribute
	public int isNewDisk;
	@XStreamAsAttribute
	public int VDiskKey = 0;
	@XStreamAsAttribute
	public int isInitialChangeID;
	@XStreamAsAttribute
	public int backupTechnique;

	/**
	 * Equality depends on vmDiskUUID alone, and all other fields are ignored. Two disks whose UUID
	 * is still the constructor's empty string compare equal. A null vmDiskUUID on this object
	 * throws NullPointerException.
	 */
	@Override
	public boolean equals(Object object)
    {
        boolean result = false;
        if (!(object instanceof VmDiskListing))
        {
            result = false;
        }
        else
        {
            VmDiskListing vmDisk = (VmDiskListing)object;
            if (this.vmDiskUUID.compareTo(vmDisk.vmDiskUUID) == 0)
            {
                result = true;
            }
        }
        return result;
    } 
	@Override
	public int hashCode() 
	{
		int hash = 7;
		hash = 31 * hash + this.deviceKey;
		hash = 31 * hash + this.diskUnitNum;
		hash = 31 * hash + this.diskUnitNum;
		hash = hash + (isThinProvisioned ? 1231 : 1237);
		hash = 31 * hash + (null == deviceType ? 0 : deviceType.hashCode());
		hash = 31 * hash + (int)this.VDiskKey;
		hash = 31 * hash + (null == changeId ? 0 : changeId.hashCode());
		hash = 31 * hash + (null == vmDiskPath ? 0 : vmDiskPath.hashCode());
		hash = 31 * hash + (null == vmDiskName ? 0 : vmDiskName.hashCode());
		hash = 31 * hash + (null == vmDiskLocalName ? 0 : vmDiskLocalName.hashCode());
		hash = 31 * hash + (null == dataStoreName ? 0 : dataStoreName.hashCode());
		hash = 31 * hash + (null == dataStoreType ? 0 : dataStoreType.hashCode());
		hash = 31 * hash + (null == vmDiskUUID ? 0 : vmDiskUUID.hashCode());
		hash = 31 * hash + (null == dataStoreUUID ? 0 : dataStoreUUID.hashCode());
		hash = 31 * hash + (null == vmSnapShotDisk ? 0 : vmSnapShotDisk.hashCode());
		hash = (int) (31 * hash + CapacityInKB);
		hash = (int) (31 * hash + diskUsedSpace);
		hash = 31 * hash + this.diskIncrNum;
		return hash;
	}
	/**
	 * Strings start empty rather than null, so equals and the attribute output do not meet null
	 * for fields set here. controllerType starts at -1, unlike the other numbers, which start at
	 * 0.
	 */
	public VmDiskListing()
	{
		this.diskIncrNum = 0;
		this.diskUnitNum = 0;
		this.deviceKey = 0;
		this.isInitialChangeID = 0;
		this.isNewDisk = 0;
		this.CapacityInKB = this.diskUsedSpace = 0;
		this.diskController = "";
		this.vmSnapShotDisk = "";
		this.dataStoreUUID = "";
		this.vmDiskUUID = "";
		this.dataStoreType = "";
		this.dataStoreName = "";
		this.vmDiskLocalName = "";
		this.vmDiskName = "";
		this.vmDiskPath = "";
		this.changeId = "";
		this.deviceType = "";
		this.isEagerlyScrub = false;
		this.isThinProvisioned = false;
		this.controllerType = -1;
		this.backupTechnique = 0;
	}
}
