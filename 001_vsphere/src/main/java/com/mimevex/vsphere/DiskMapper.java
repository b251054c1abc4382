/*
 * XStream serializes each instance as a Mapper element with every field written as an attribute,
 * recording a disk's name, UUID and key beside their modified values; equality and hashing use
 * only diskKey and vmDiskUuid.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Mapper")
class DiskMapper {
    @XStreamAsAttribute
    protected String diskName;
    @XStreamAsAttribute
    protected String modifiedDiskName;
    @XStreamAsAttribute
    protected String vmDiskUuid;
    @XStreamAsAttribute
    protected String modifiedvmDiskUuid;
    @XStreamAsAttribute
    protected int diskKey;
    @XStreamAsAttribute
    protected int modifiedDiskKey;
    @XStreamAsAttribute
    protected int VDiskKey;

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (!(object instanceof DiskMapper)) {
            return false;
        }
        DiskMapper vmDisk = (DiskMapper) object;
        // Both vmDiskUuid values must be non-null, since compareTo is called on one and given the
        // other.
        if (this.diskKey == vmDisk.diskKey && this.vmDiskUuid.compareTo(vmDisk.vmDiskUuid) == 0) {
            result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Equal objects get equal hashes because the same two fields are used; diskKey 2000 gives
        // 31*7+2000 = 2217 before the UUID term.
        hash = 31 * hash + this.diskKey;
        hash = 31 * hash + this.vmDiskUuid.hashCode();
        return hash;
    }
}
