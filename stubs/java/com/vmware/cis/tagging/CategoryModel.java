/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): a category as the
 * vCenter describes it, with the one member com.mimevex.rest reads.
 */
package com.vmware.cis.tagging;

public class CategoryModel {
	private final String name;

	public CategoryModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
