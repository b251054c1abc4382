package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** One VM to restore: its cuid in the backup and the name the vSphere side restored it under. */
class _VmNames {
	@XStreamAsAttribute
	protected String cuid;
	@XStreamAsAttribute
	protected String restoredName;
}
