/*
 * Caches one table of the vCenters registered in vCloud and answers name lookups from it.
 * refreshvCenterDetails_inTab runs a VIRTUALCENTER record query and fills the table. Every getter
 * first triggers that refresh when the table is missing or empty, then reads from it. Nothing else
 * writes the table.
 */
package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.vmware.vcloud.api.rest.schema.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.sdk.RecordResult;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.constants.query.QueryRecordType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CloudHelpers {

	private VcloudClient vClient            = null;
	private Logger       vLogger            = null;

	// rows: vSphere vCenter name, columns: vCloud vCenter name, values: vCenter href
	private Table<String, String, String> vSphereVcn_VcloudVcn_vcHref_tab = null;

	public CloudHelpers(VcloudClient vClient, Logger vLogger) {
		this.vClient = vClient;
		this.vLogger = vLogger;
	}

	/**
	 * Reuses the existing table object but clears it first, so key set views already returned by
	 * the getters change along with it. A failed query is only logged and leaves the table empty,
	 * so the next getter call queries again.
	 */
	public synchronized void refreshvCenterDetails_inTab() {
		vLogger.debug("Refresh vCenter Details");

		if(vSphereVcn_VcloudVcn_vcHref_tab == null) {
			vSphereVcn_VcloudVcn_vcHref_tab = HashBasedTable.create();
		} else {
			vSphereVcn_VcloudVcn_vcHref_tab.clear();
		}

		try {
			RecordResult<QueryResultVirtualCenterRecordType> vcResult = 
					vClient.getQueryService().queryRecords(QueryRecordType.VIRTUALCENTER);

			for(final QueryResultVirtualCenterRecordType vcRecord : vcResult.getRecords()) {
				// The row key is the name CloudUtils.getVcenterName derives from the record URL; a
				// repeated row and column pair replaces the earlier href.
				vSphereVcn_VcloudVcn_vcHref_tab.put(CloudUtils.getVcenterName(vcRecord.getUrl()), vcRecord.getName(), vcRecord.getHref());
			}
		} catch (VCloudException e) {
			vLogger.debug("Exception :", e);
		}
	}

	public Set<String> getVcloudVcenterNames_inSet() {
		// An empty table also covers a vCloud with no vCenters, so in that case every call re-runs
		// the query.
		if((vSphereVcn_VcloudVcn_vcHref_tab == null) || (vSphereVcn_VcloudVcn_vcHref_tab.size() == 0)) {
			refreshvCenterDetails_inTab();
		}		
		// Returns Guava's live column key view of the table, not a copy.
		return vSphereVcn_VcloudVcn_vcHref_tab.columnKeySet();
	}

	public Set<String> getVsphereVcenterNames_inSet() {
		if((vSphereVcn_VcloudVcn_vcHref_tab == null) || (vSphereVcn_VcloudVcn_vcHref_tab.size() == 0)) {
			refreshvCenterDetails_inTab();
		}		
		return vSphereVcn_VcloudVcn_vcHref_tab.rowKeySet();
	}

	public Map<String, String> getVcloudVcenterName_To_VsphereVcenterName_inMap() {
		Map<String, String> vCenterMap = new HashMap<String, String>();

		if((vSphereVcn_VcloudVcn_vcHref_tab == null) || (vSphereVcn_VcloudVcn_vcHref_tab.size() == 0)) {
			refreshvCenterDetails_inTab();
		}

		for(Table.Cell<String, String, String> cell : vSphereVcn_VcloudVcn_vcHref_tab.cellSet()) {
			// Inverts each cell; if two vSphere names share one vCloud name, whichever cell the
			// iteration reaches last wins.
			vCenterMap.put(cell.getColumnKey(), cell.getRowKey());
		}

		return vCenterMap;
	}

	public Map<String, String> getVsphereVcenterName_To_VcloudVcenterName_inMap() {
		Map<String, String> vCenterMap = new HashMap<String, String>();

		if((vSphereVcn_VcloudVcn_vcHref_tab == null) || (vSphereVcn_VcloudVcn_vcHref_tab.size() == 0)) {
			refreshvCenterDetails_inTab();
		}

		for(Table.Cell<String, String, String> cell : vSphereVcn_VcloudVcn_vcHref_tab.cellSet()) {
			vCenterMap.put(cell.getRowKey(), cell.getColumnKey());
		}

		return vCenterMap;
	}
}
