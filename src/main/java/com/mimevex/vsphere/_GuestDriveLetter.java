/*
 * GuestDriveLetter reply with a count and an array of drive letters; the count is stored, not
 * derived from the array.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("GuestDriveLetter")
class _GuestDriveLetter {
	
	@XStreamAsAttribute
	public int driveLetterCount = 0;
	@XStreamAsAttribute
	public String[] driveLetterInGuestMachine = null;

	public _GuestDriveLetter() {

	}
}
