package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.vmware.vcloud.api.rest.schema.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.Organization;
import com.vmware.vcloud.sdk.RecordResult;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;
import com.vmware.vcloud.sdk.VimServer;
import com.vmware.vcloud.sdk.constants.query.QueryRecordType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings the VMs that the vSphere side restored back into vCloud: each VM of the backed-up vApp
 * whose cuid is in the map is found on the vCenter by its restored name and imported.
 */
public class Restore {
	private VcloudClient vClient = null;
	private CloudHelpers vHelpers = null;
	private Logger vLogger = null;

	public Restore(VcloudClient vClient, CloudHelpers vHelpers, Logger vLogger) {
		this.vClient = vClient;
		this.vHelpers = vHelpers;
		this.vLogger = vLogger;
	}

	/** Imports the restored VMs into a new vApp of that VDC; true only when every VM came in. */
	public boolean restoreVapp(String orgID, String orgVdcID, String vAppName, Map<String, String> cuidToRestoredName,
			String vCenterName, String storageProfileName, String xmlFileLocation, String network_xml) {
		try {
			Vdc vdc = vdcOfOrg(orgID, orgVdcID);
			VimServer vimServer = vimServer(vCenterName);
			List<String> names = restoredNames(xmlFileLocation, cuidToRestoredName);
			if (vdc == null || vimServer == null || names.isEmpty()) {
				return false;
			}
			Vapp vapp = vimServer.importVmAsVApp(names.get(0), vAppName, vdc.getReference(), storageProfileName);
			for (String name : names.subList(1, names.size())) {
				vimServer.importVmIntoExistingVApp(name, vapp.getReference(), storageProfileName);
			}
			return names.size() == cuidToRestoredName.size();
		} catch (VCloudException | IOException e) {
			vLogger.debug("restoreVapp : Exception - {}", e);
			return false;
		}
	}

	/** Imports the restored VMs into the given vApp; true only when every VM came in. */
	public boolean restoreVmsToExistingVapp(String orgID, String orgVdcID, String vAppID,
			Map<String, String> cuidToRestoredName, String vCenterName, String dataStoreProfile, String xmlFileLocation) {
		try {
			VimServer vimServer = vimServer(vCenterName);
			List<String> names = restoredNames(xmlFileLocation, cuidToRestoredName);
			if (vdcOfOrg(orgID, orgVdcID) == null || vimServer == null || names.isEmpty()) {
				return false;
			}
			ReferenceType vAppRef = Vapp.getVappById(vClient, vAppID).getReference();
			for (String name : names) {
				vimServer.importVmIntoExistingVApp(name, vAppRef, dataStoreProfile);
			}
			return names.size() == cuidToRestoredName.size();
		} catch (VCloudException | IOException e) {
			vLogger.debug("restoreVmsToExistingVapp : Exception - {}", e);
			return false;
		}
	}

	/** The VDC, when it is one of the organization's. */
	private Vdc vdcOfOrg(String orgID, String orgVdcID) throws VCloudException {
		Vdc vdc = Vdc.getVdcById(vClient, orgVdcID);
		for (ReferenceType ref : Organization.getOrganizationById(vClient, orgID).getVdcRefs()) {
			if (ref.getHref().equals(vdc.getReference().getHref())) {
				return vdc;
			}
		}
		return null;
	}

	/** The vCloud record of the vCenter that vSphere calls vCenterName. */
	private VimServer vimServer(String vCenterName) throws VCloudException {
		RecordResult<QueryResultVirtualCenterRecordType> records = vClient.getQueryService()
				.queryRecords(QueryRecordType.VIRTUALCENTER);
		for (QueryResultVirtualCenterRecordType record : records.getRecords()) {
			if (CloudUtils.getVcenterName(record.getUrl()).equals(vCenterName)) {
				return VimServer.getVimServerByReference(vClient, new ReferenceType(record.getHref(), null, record.getName(), null));
			}
		}
		return null;
	}

	/** The restored names of the backed-up vApp's VMs that are to come back, in backup order. */
	private List<String> restoredNames(String xmlFileLocation, Map<String, String> cuidToRestoredName) throws IOException {
		Map<String, Class> aliases = new HashMap<String, Class>();
		aliases.put("vApp", _Vapp.class);
		_Vapp vapp_xml = (_Vapp) XmlUtils.XMLtoObj(Files.toString(new File(xmlFileLocation), Charsets.UTF_8), aliases);
		List<String> names = new ArrayList<String>();
		for (_Entity vm : vapp_xml.vms == null ? new ArrayList<_Entity>() : vapp_xml.vms) {
			if (cuidToRestoredName.containsKey(vm.id)) {
				names.add(cuidToRestoredName.get(vm.id));
			}
		}
		return names;
	}
}
