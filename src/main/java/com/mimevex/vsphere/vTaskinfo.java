/*
 * Task element carrying an integer status, 0 by default, and a runtime error text that starts
 * empty.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Task")
class vTaskinfo {
	@XStreamAsAttribute
	public int status = 0;
	@XStreamAsAttribute
	public String runTimeError = "";

	public vTaskinfo() {
		// initialise
	}
}
