/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

import java.util.List;

public class RecordResult<T> {
	private final List<T> records;

	public RecordResult(List<T> records) {
		this.records = records;
	}

	public List<T> getRecords() {
		return records;
	}
}
