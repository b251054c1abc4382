/*
 * Stand-in for the vCloud Director Java SDK (served by no registry here): only the members that
 * com.mimevex.vcloud calls. vCloud Director itself is not rebuilt: the calls answer from the
 * in-process vCloud of StandInCloud.
 */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.constants.Version;
import com.vmware.vcloud.sdk.constants.query.QueryRecordType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class VcloudClient {
	private final String url;
	private StandInCloud cloud;
	private String orgName;
	private String token;

	/**
	 * The version is ignored here; the SDK client uses it for its API version.
	 */
	public VcloudClient(String url, Version version) {
		this.url = url;
	}

	/**
	 * Empty here; the SDK sets its log level.
	 */
	public static void setLogLevel(Level level) {
	}

	/**
	 * Registers nothing here, unlike the SDK.
	 */
	public void registerScheme(String scheme, int port, SSLSocketFactory factory) {
	}

	public void login(String user, String password) throws VCloudException {
		StandInCloud at = StandInCloud.at(url);
		if (!at.user.equals(user) || !at.password.equals(password)) {
			throw new VCloudException("401 Unauthorized: " + user);
		}
		cloud = at;
		orgName = user.substring(user.indexOf('@') + 1);
		token = UUID.randomUUID().toString();
	}

	public void logout() throws VCloudException {
		cloud = null;
		orgName = null;
		token = null;
	}

	StandInCloud cloud() throws VCloudException {
		if (cloud == null) {
			throw new VCloudException("401 Unauthorized: not logged in");
		}
		return cloud;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getVcloudToken() {
		return token;
	}

	public HashMap<String, ReferenceType> getOrgRefsByName() throws VCloudException {
		HashMap<String, ReferenceType> refs = new HashMap<String, ReferenceType>();
		for (StandInCloud.Org org : cloud().orgs) {
			refs.put(org.name, cloud.ref(org));
		}
		return refs;
	}

	public HashMap<String, String> getSupportedVersions() throws VCloudException {
		HashMap<String, String> versions = new HashMap<String, String>();
		versions.put(cloud().version, cloud.api() + "/versions");
		return versions;
	}

	public VcloudAdmin getVcloudAdmin() throws VCloudException {
		return new VcloudAdmin(cloud().description);
	}

	public QueryService getQueryService() {
		return new QueryService();
	}

	/** The query service, for the VIRTUALCENTER records. */
	public class QueryService {
		@SuppressWarnings("unchecked")
		public <T> RecordResult<T> queryRecords(QueryRecordType type) throws VCloudException {
			List<Object> records = new ArrayList<Object>();
			for (StandInCloud.VCenter vc : cloud().vcenters) {
				records.add(new QueryResultVirtualCenterRecordType(vc.name, vc.url, cloud.ref(vc).getHref()));
			}
			return new RecordResult<T>((List<T>) records);
		}
	}
}
