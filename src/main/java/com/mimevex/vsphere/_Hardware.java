/*
 * Hardware element with version, memory limits and CPU socket, core and total counts, all integer
 * attributes starting at zero.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Hardware")
class _Hardware {
	@XStreamAsAttribute
	int version = 0;
	@XStreamAsAttribute
	int minMemorySupported;
	@XStreamAsAttribute
	int maxMemorySupported;
	@XStreamAsAttribute
	int maxNoOfCpuSockets = 0;
	@XStreamAsAttribute
	int maxCoresPerSocket = 0;
	@XStreamAsAttribute
	int maxCpus;

	public _Hardware() {
		minMemorySupported = 0;
		maxMemorySupported = 0;
		maxCpus = 0;
	}
}
