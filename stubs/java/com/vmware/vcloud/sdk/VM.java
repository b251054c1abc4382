/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.VmType;
import com.vmware.vcloud.api.rest.schema.extension.VimObjectRefType;

public class VM {
	private final StandInCloud cloud;
	private final StandInCloud.VmData vm;

	VM(StandInCloud cloud, StandInCloud.VmData vm) {
		this.cloud = cloud;
		this.vm = vm;
	}

	public VmType getResource() {
		return new VmType(cloud.ref(vm));
	}

	public VMStatus getVMStatus() {
		return vm.status == null ? VMStatus.POWERED_OFF : VMStatus.valueOf(vm.status);
	}

	public VimObjectRefType getVMVimRef() throws VCloudException {
		return new VimObjectRefType(vm.moRef, cloud.ref(cloud.vcenter(vm.vcenter)));
	}

	/** A VM's state as vCloud reports it. */
	public enum VMStatus {
		POWERED_ON, POWERED_OFF, SUSPENDED
	}
}
