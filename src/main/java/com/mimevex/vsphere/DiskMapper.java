/*
 * Holds a disk's name, UUID and keys alongside fields for a modified name, UUID and key, plus
 * VDiskKey; XStream writes each field as an attribute of a Mapper element. Equality and hashing
 * rest only on diskKey and vmDiskUuid.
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
 /**
  * A null or non-DiskMapper argument gives false; otherwise both diskKey and vmDiskUuid must
  * match, and the names, modified fields and VDiskKey are ignored, in line with hashCode.
  */
 public boolean equals(Object obj){
   if(!(obj instanceof DiskMapper)){
     return (false);
   }
   DiskMapper mapper = (DiskMapper)obj;
   boolean flag = false;
   if((this.diskKey == mapper.diskKey) && ((this.vmDiskUuid.compareTo(mapper.vmDiskUuid) == 0)))
   flag = true;
   return(flag);
 }
 
 /**
  * Mixes the two fields that equals compares. vmDiskUuid must be non-null here, or this throws.
  */
 public int hashCode(){
   int hash = 7;
   hash = 31*hash + this.diskKey;
   hash = 31*hash + this.vmDiskUuid.hashCode();
    return(hash);
 }
}
