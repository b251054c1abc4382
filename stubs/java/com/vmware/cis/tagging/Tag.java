/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): the tag service, as far
 * as com.mimevex.rest calls it.
 */
package com.vmware.cis.tagging;

import java.io.IOException;
import java.util.List;

public interface Tag {
	List<String> listTagsForCategory(String categoryId) throws IOException;

	TagModel get(String tagId) throws IOException;
}
