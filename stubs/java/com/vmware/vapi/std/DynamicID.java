/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): an object that a tag
 * is attached to, such as VirtualMachine vm-62.
 */
package com.vmware.vapi.std;

public class DynamicID {
	private final String type;
	private final String id;

	public DynamicID(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}
}
