/*
 * Builds XML strings describing vCloud inventory, using the shared VcloudClient for lookups and
 * CloudHelpers for vCenter name mapping. vCloudListing walks organizations, their VDCs, vApps and
 * VMs into a _Vcloud object graph that XmlUtils.ObjToXML serializes. The smaller listings append
 * attribute-only elements, escaped through escapeXmlAttr, to a StringBuilder. Methods that query
 * vCloud catch VCloudException, log it at debug level and still return the enclosing element, so
 * callers get partial or empty lists instead of an exception.
 */
package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.VmType;
import com.vmware.vcloud.api.rest.schema.extension.VimObjectRefType;
import com.vmware.vcloud.sdk.Organization;
import com.vmware.vcloud.sdk.ReferenceResult;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VM;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;
import com.vmware.vcloud.sdk.admin.AdminVdc;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuiListing {

	private VcloudClient vClient   = null;
	private CloudHelpers vHelpers  = null;
	private Logger       vLogger   = null;

	public GuiListing (VcloudClient vClient, CloudHelpers vHelpers, Logger vLogger) {
		this.vClient = vClient;
		this.vHelpers = vHelpers;
		this.vLogger = vLogger;
	}

	/**
	 * Each organization, VDC and vApp is attached to its parent only after its own children are
	 * built. An exception midway therefore drops the item in progress and everything after it,
	 * keeps earlier complete ones, and records the message on the result through setException.
	 */
	public String vCloudListing() {
		_Vcloud vcloud_xml = new _Vcloud();
		try {
			HashMap<String, ReferenceType> orgsMap = vClient.getOrgRefsByName();
			if (!(orgsMap.isEmpty())) {
				// Loaded at most once per call, at the first VM, so a listing with no VMs never
				// touches the vCenter cache.
				Map<String,String> vCenterMap = null;
				for (String orgName : orgsMap.keySet()) {
					// The System organization is left out here, although organizationListing
					// includes it.
					if (orgName.equals("System"))
						continue;
					_Org org_xml = new _Org();
					ReferenceType orgRef = orgsMap.get(orgName);
					org_xml.name = orgName;
					org_xml.link = orgRef.getHref();	
					Organization organization = Organization.getOrganizationByReference(vClient, orgRef);
					org_xml.id = organization.getReference().getId();
					Collection<ReferenceType> vdcReferences = organization.getVdcRefs();
					for (ReferenceType vdcRef : vdcReferences) {
						_Vdc vdc_xml = new _Vdc();
						Vdc vdc = Vdc.getVdcByReference(vClient, vdcRef);
						vdc_xml.name = vdcRef.getName();
						vdc_xml.id = vdc.getReference().getId();
						vdc_xml.link = vdcRef.getHref();
						HashMap<String, ReferenceType> vAppReferencesByName = vdc.getVappRefsByName();
						if(!(vAppReferencesByName.isEmpty())) {
							for (String vAppName : vAppReferencesByName.keySet()) {
								_Vapp vapp_xml = new _Vapp();
								ReferenceType vAppRef = vAppReferencesByName.get(vAppName);
								vapp_xml.name = vAppName;
								vapp_xml.link = vAppRef.getHref();
								Vapp vapp = Vapp.getVappByReference(vClient, vAppRef);
								vapp_xml.id = vapp.getReference().getId();
								List<VM> vms = vapp.getChildrenVms();
								for (VM vm : vms) {
									_Entity vm_xml = new _Entity();
									vm_xml.name = ((VmType) vm.getResource()).getName();
									vm_xml.id = ((VmType) vm.getResource()).getId();
									vm_xml.link = ((VmType) vm.getResource()).getHref();
									vm_xml.status = vm.getVMStatus().toString();
									vm_xml.vmMoRef = vm.getVMVimRef().getMoRef();
									VimObjectRefType vimVCRef = vm.getVMVimRef();
									ReferenceType vcRef = vimVCRef.getVimServerRef();
									if (vCenterMap == null) {
										vCenterMap = vHelpers.getVcloudVcenterName_To_VsphereVcenterName_inMap(); 
									}
									// vCenterName stays unset when the VM's vim server name is not
									// a key in the map, for example when the helper's query failed
									// and the map is empty.
									if (vCenterMap.containsKey(vcRef.getName())) {
										vm_xml.vCenterName = vCenterMap.get(vcRef.getName());
									}

									vapp_xml.addVM(vm_xml);
								}
								vdc_xml.addVapp(vapp_xml);
							}
						}
						org_xml.addVdc(vdc_xml);
					}	
					vcloud_xml.addOrganization(org_xml);
				}
			}
		} catch (VCloudException e) {
			vcloud_xml.setException("Failed to retrieve details",e.getMessage());
			vLogger.debug("Exception : {}", e);
		}
		return XmlUtils.ObjToXML(vcloud_xml);
	}

	public String vCenterListing() {
		StringBuilder vCenterNames_xml  = new StringBuilder();

		vCenterNames_xml.append("<vCenters>");

		for(String vCenterName : vHelpers.getVsphereVcenterNames_inSet()) {
			// Names come from the helper's cached table, which it queries on first use; an empty
			// cache yields just an empty vCenters element.
			vCenterNames_xml.append("<vCenter name =\"" + escapeXmlAttr(vCenterName) +"\"/>");
		}

		vCenterNames_xml.append("</vCenters>");

		return vCenterNames_xml.toString();
	}

	public String organizationListing() {
		StringBuilder orgNames_xml  = new StringBuilder();

		orgNames_xml.append("<Organizations>");

		try {
			for (final Map.Entry<String, ReferenceType> org : vClient.getOrgRefsByName().entrySet()) {
				// The id is what CloudUtils.hrefToId extracts from the organization href. If the
				// organization lookup itself throws, the result is only the empty Organizations
				// element.
				orgNames_xml.append("<Organization name =\"" + escapeXmlAttr(org.getKey()) +"\" id=\"" + escapeXmlAttr(CloudUtils.hrefToId(org.getValue().getHref())) +"\"/>");
			}
		} catch (VCloudException e) {
			vLogger.debug("Exception :{}", e);
		}
		orgNames_xml.append("</Organizations>");

		return orgNames_xml.toString();
	}

	public String orgVdcListing(String orgId) {
		StringBuilder orgVdcs_xml  = new StringBuilder();

		orgVdcs_xml.append("<OrgVdcs>");

		try {
			// A failure to look up the organization is caught below and yields an empty OrgVdcs
			// element.
			Organization org = Organization.getOrganizationById(vClient, orgId);

			for (final Map.Entry<String, ReferenceType> orgVdc : org.getVdcRefsByName().entrySet()) {
				orgVdcs_xml.append("<OrgVdc name =\"" + escapeXmlAttr(orgVdc.getKey()) +"\" id=\"" + escapeXmlAttr(CloudUtils.hrefToId(orgVdc.getValue().getHref())) +"\"/>");
			}
		} catch (VCloudException e) {
			vLogger.debug("Exception :{}", e);
		}

		orgVdcs_xml.append("</OrgVdcs>");

		return orgVdcs_xml.toString();
	}

	public String storageProfileListing(String oVdcId) {
		StringBuilder storageProfiles_xml  = new StringBuilder();
		storageProfiles_xml.append("<StorageProfiles>");

		try {
			Vdc oVdc = Vdc.getVdcById(vClient, oVdcId);

			for (final ReferenceType storageProfileRef : oVdc.getVdcStorageProfileRefs()) {
				// Only the profile name is emitted; storage profiles carry no id attribute.
				storageProfiles_xml.append("<StorageProfile name =\"" + escapeXmlAttr(storageProfileRef.getName()) +
						"\"/>");
			}
		} catch (VCloudException e) {
			vLogger.debug("Exception :", e);
		}

		storageProfiles_xml.append("</StorageProfiles>");

		return storageProfiles_xml.toString();
	}

	public String orgNetworkListing(String oVdcId) {
		StringBuilder orgNetworks_xml  = new StringBuilder();
		orgNetworks_xml.append("<OrgNetworks>");

		try {
			Vdc oVdc = Vdc.getVdcById(vClient, oVdcId);
			// Network references come from the admin view of the VDC, so the VDC reference is
			// first converted by CloudUtils and then the AdminVdc is fetched.
			ReferenceType adminVdcRef = CloudUtils.convertVdcToAdminVdcRef(oVdc.getReference());
			AdminVdc adminVdc = AdminVdc.getAdminVdcByReference(vClient, adminVdcRef);
			ReferenceResult refRst = adminVdc.getOrgVdcNetworkRefs();

			for (final ReferenceType orgNwRef : refRst.getReferences()) {
				// Unlike the other listings, the id attribute carries the full network href rather
				// than a hrefToId value.
				orgNetworks_xml.append("<OrgNw name =\"" + escapeXmlAttr(orgNwRef.getName()) + "\" id=\"" + escapeXmlAttr(orgNwRef.getHref()) +"\"/>");
			}
		} catch (VCloudException e) {
			vLogger.debug("Exception :", e);
		}

		orgNetworks_xml.append("</OrgNetworks>");

		return orgNetworks_xml.toString();
	}

	// Escapes a value for use inside a double-quoted XML attribute; null stays null
	private static String escapeXmlAttr(String value) {
		if (value == null) {
			// Null is returned unchanged; string concatenation in the callers then writes it as
			// the text null, e.g. name ="null".
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		// For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;; all other characters are
		// copied unchanged.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&':  escaped.append("&amp;");  break;
				case '<':  escaped.append("&lt;");   break;
				case '>':  escaped.append("&gt;");   break;
				case '"':  escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default:   escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
