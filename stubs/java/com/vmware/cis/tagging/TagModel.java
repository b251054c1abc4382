/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): a tag as the
 * vCenter describes it, with the one member com.mimevex.rest reads.
 */
package com.vmware.cis.tagging;

public class TagModel {
	private final String name;

	public TagModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
