/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.api.rest.schema;

public class QueryResultVirtualCenterRecordType {
	private final String name;
	private final String url;
	private final String href;

	public QueryResultVirtualCenterRecordType(String name, String url, String href) {
		this.name = name;
		this.url = url;
		this.href = href;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getHref() {
		return href;
	}
}
