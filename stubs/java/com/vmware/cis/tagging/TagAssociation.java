/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): the tag association
 * service, as far as com.mimevex.rest calls it.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.std.DynamicID;

import java.io.IOException;
import java.util.List;

public interface TagAssociation {
	List<DynamicID> listAttachedObjects(String tagId) throws IOException;
}
