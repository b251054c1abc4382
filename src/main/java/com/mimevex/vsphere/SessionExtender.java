package com.mimevex.vsphere;

import com.vmware.vim25.mo.ServiceInstance;

import java.util.TimerTask;

/**
 * Keeps the session of a ServiceInstance alive: each time the timer runs it, it asks the server
 * for its time, which resets the session's idle timeout.
 */
class SessionExtender extends TimerTask {
	private final ServiceInstance si;

	public SessionExtender(ServiceInstance si) {
		this.si = si;
	}

	@Override
	public void run() {
		try {
			si.currentTime();
		} catch (Exception e) {
			System.out.println(this.getClass().getSimpleName() + " :: run, " + e.getMessage());
		}
	}
}
