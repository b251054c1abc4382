/*
 * Checked exception that carries only a message and no cause.
 */
package com.mimevex.vsphere;

class GuestManagerException  extends Exception {

	private static final long serialVersionUID = 1L;

	public GuestManagerException(String message) {
		super(message);
	}
}
