package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/** <RestoreVappVmNames><vmNames cuid="…" restoredName="…"/>…</RestoreVappVmNames> */
@XStreamAlias("RestoreVappVmNames")
class _VappVmNames_Restore {
	@XStreamImplicit(itemFieldName = "vmNames")
	protected ArrayList<_VmNames> vmNames = new ArrayList<_VmNames>();

	/** XStream skips constructors, so an empty root leaves the list to be made here. */
	private Object readResolve() {
		if (vmNames == null) {
			vmNames = new ArrayList<_VmNames>();
		}
		return this;
	}
}
