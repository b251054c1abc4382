package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

/** <BackupVappVmNames><vmCuids>…</vmCuids>…</BackupVappVmNames> */
@XStreamAlias("BackupVappVmNames")
class _VappVmNames_Backup {
	@XStreamImplicit(itemFieldName = "vmCuids")
	protected ArrayList<String> vmCuids = new ArrayList<String>();

	/** XStream skips constructors, so an empty root leaves the list to be made here. */
	private Object readResolve() {
		if (vmCuids == null) {
			vmCuids = new ArrayList<String>();
		}
		return this;
	}
}
