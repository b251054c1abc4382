/*
 * Holds one virtual disk's details for XStream, which writes it as a VmDisk element with every
 * field as an attribute. Two instances count as equal when their vmDiskUUID strings match, and
 * hashCode follows the same field, so collections treat listings that share a UUID as duplicates.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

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
            // Only the UUID is compared, so listings that differ in path, datastore or change ID
            // are still equal.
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
		// Uses the same single field as equals, so equal listings give equal hashes; a null UUID
		// hashes to 0.
		return (null == vmDiskUUID ? 0 : vmDiskUUID.hashCode());
	}
	public VmDiskListing()
	{
		// String fields start empty rather than null, and controllerType starts at -1.
		// controllerLoc, controllerNum and isExcluded are not set here and keep Java's zero or
		// false defaults.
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
