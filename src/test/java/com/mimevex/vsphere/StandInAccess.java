package com.mimevex.vsphere;

import com.vmware.vim25.mo.ServiceInstance;

/** The vCenter stand-in's session for tests of other packages. */
public final class StandInAccess {
	private StandInAccess() {
	}

	public static ServiceInstance serviceInstance() throws Exception {
		return StandIn.login().getServiceInstance();
	}
}
