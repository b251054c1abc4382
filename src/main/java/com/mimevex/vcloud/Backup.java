package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.VmType;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VM;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VcloudClient;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Backs up a vApp's metadata; the VMs' disks are backed up on the vSphere side. */
public class Backup {
	private VcloudClient vClient = null;
	private CloudHelpers vHelpers = null;
	private Logger vLogger = null;

	public Backup(VcloudClient vClient, CloudHelpers vHelpers, Logger vLogger) {
		this.vClient = vClient;
		this.vHelpers = vHelpers;
		this.vLogger = vLogger;
	}

	/**
	 * Writes the vApp and the chosen VMs (id, name, href, status, VM reference and vSphere
	 * vCenter name) to xmlFileLocation; false when the vApp cannot be read or the file written.
	 */
	public boolean backupVappMetadata(String vAppId, List<String> vmCuids, String xmlFileLocation) {
		try {
			Vapp vapp = Vapp.getVappById(vClient, vAppId);
			_Vapp vapp_xml = new _Vapp();
			vapp_xml.name = vapp.getReference().getName();
			vapp_xml.id = vapp.getReference().getId();
			vapp_xml.link = vapp.getReference().getHref();
			Map<String, String> vCenterMap = vHelpers.getVcloudVcenterName_To_VsphereVcenterName_inMap();
			for (VM vm : vapp.getChildrenVms()) {
				VmType vmType = vm.getResource();
				if (!vmCuids.contains(vmType.getId())) {
					continue;
				}
				_Entity vm_xml = new _Entity();
				vm_xml.name = vmType.getName();
				vm_xml.id = vmType.getId();
				vm_xml.link = vmType.getHref();
				vm_xml.status = vm.getVMStatus().toString();
				vm_xml.vmMoRef = vm.getVMVimRef().getMoRef();
				ReferenceType vcRef = vm.getVMVimRef().getVimServerRef();
				vm_xml.vCenterName = vCenterMap.get(vcRef.getName());
				vapp_xml.addVM(vm_xml);
			}
			Files.write(XmlUtils.ObjToXML(vapp_xml), new File(xmlFileLocation), Charsets.UTF_8);
			return true;
		} catch (VCloudException | IOException e) {
			vLogger.debug("backupVappMetadata : Exception - {}", e);
			return false;
		}
	}
}
