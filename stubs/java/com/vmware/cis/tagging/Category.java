/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): the tag category
 * service, as far as com.mimevex.rest calls it.
 */
package com.vmware.cis.tagging;

import java.io.IOException;
import java.util.List;

public interface Category {
	List<String> list() throws IOException;

	CategoryModel get(String categoryId) throws IOException;
}
