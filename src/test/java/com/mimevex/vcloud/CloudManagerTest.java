/*
 * Runs CloudManager's jobs end to end. Setup describes organizations System and Org1 in JSON,
 * where Org1's VDC1 holds Gold, net1 and vapp1 around one VM from StandInAccess's inventory, then
 * starts StandInCloud and logs one shared manager in. The tests cut ids out of XML listings and
 * feed them into later calls, so each listing must work before the calls built on it can.
 */
package com.mimevex.vcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vcloud.sdk.StandInCloud;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.constants.Version;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CloudManager's jobs on the vCloud stand-in (an in-process vCloud loaded from the file that
 * vcloud.standin names), whose vCenter record is the vCenter stand-in.
 */
public class CloudManagerTest {
	/**
	 * Must equal the url written into the JSON; the network id pattern further down also expects
	 * this host and port.
	 */
	private static final String URL = "https://127.0.0.1:9443";
	private static final String USER = "administrator@System";
	private static final String PASSWORD = "secret";
	private static CloudManager manager;

	@BeforeClass
	public static void login() throws Exception {
		ServiceInstance si = com.mimevex.vsphere.StandInAccess.serviceInstance();
		// Copying this VM's managed object reference into the JSON ties the vCloud VM to a VM that
		// the vSphere inventory really holds.
		String moRef = new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", "DC0_H0_VM0")
				.getMOR().getVal();
		File cloud = new File("vcloud-standin.json").getAbsoluteFile();
		Files.write(cloud.toPath(), ("{\"url\": \"" + URL + "\", \"user\": \"" + USER + "\", \"password\": \"" + PASSWORD + "\","
				+ " \"version\": \"5.5\", \"description\": \"vCloud Director stand-in 5.5\","
				+ " \"vcenters\": [{\"name\": \"vc1\", \"url\": \"https://127.0.0.1:443/sdk\","
				+ " \"user\": \"administrator@vsphere.local\", \"password\": \"secret\"}],"
				+ " \"orgs\": [{\"name\": \"System\"}, {\"name\": \"Org1\", \"vdcs\": [{\"name\": \"VDC1\","
				+ " \"storageProfiles\": [\"Gold\"], \"networks\": [\"net1\"], \"vapps\": [{\"name\": \"vapp1\","
				+ " \"vms\": [{\"name\": \"DC0_H0_VM0\", \"vcenter\": \"vc1\", \"moRef\": \"" + moRef + "\","
				+ " \"status\": \"POWERED_ON\"}]}]}]}]}").getBytes(StandardCharsets.UTF_8));
		// Set before start, which reads the file this property names.
		System.setProperty("vcloud.standin", cloud.getPath());
		StandInCloud.start();
		manager = new CloudManager("cloud");
		String xml = manager.login(URL, USER, PASSWORD);
		assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("token="));
		assertTrue(xml, xml.contains("apiSupportedVersions=\"5.5\""));
	}

	@AfterClass
	public static void logout() {
		manager.logout();
	}

	private static String id(String xml, String element, String name) {
		// Pulls one id out of a flat listing. DOTALL and the greedy .* let the pattern span lines,
		// and the space before = matches how these listings write name. For an OrgVdc element with
		// name VDC1 and id urn:vcloud:vdc:7 it returns urn:vcloud:vdc:7; with no match, replaceAll
		// hands back the whole listing unchanged.
		return xml.replaceAll("(?s).*<" + element + " name =\"" + name + "\" id=\"([^\"]*)\".*", "$1");
	}

	@Test
	public void loginRefusesHttpWrongCredentialsAndUnreachableUrls() {
		CloudManager other = new CloudManager("cloud2");
		// Each failure has its own message: a plain http URL, a wrong password, and port 9444
		// instead of the configured 9443.
		assertTrue(other.login("http://127.0.0.1:9443", USER, PASSWORD).contains("message=\"Supports only HTTPS Protocol\""));
		assertTrue(other.login(URL, USER, "wrong").contains("message=\"Invalid Login Credentials\""));
		assertTrue(other.login("https://127.0.0.1:9444", USER, PASSWORD).contains("message=\"Host Not Reachable / Connection Refused\""));
	}

	@Test
	public void listingsOfTheVcloud() throws Exception {
		String tree = manager.listVcloudEntities();
		assertTrue(tree, tree.contains("<Organization name=\"Org1\"") && tree.contains("<Vdc name=\"VDC1\"")
				&& tree.contains("<vApp name=\"vapp1\"") && tree.contains("name=\"DC0_H0_VM0\"")
				&& tree.contains("vCenterName=\"127.0.0.1\"") && !tree.contains("name=\"System\""));
		assertEquals("<vCenters><vCenter name =\"127.0.0.1\"/></vCenters>", manager.listVcenterEntities());

		String orgs = manager.listOrganizations();
		assertTrue(orgs, orgs.contains("<Organization name =\"System\" id=\"urn:vcloud:org:"));
		// Ids move from one listing into the next call: Org1's id selects its VDCs, and VDC1's id
		// selects its storage profiles.
		String vdcs = manager.listOrgVdc(id(orgs, "Organization", "Org1"));
		assertTrue(vdcs, vdcs.contains("<OrgVdc name =\"VDC1\" id=\"urn:vcloud:vdc:"));
		String vdcId = id(vdcs, "OrgVdc", "VDC1");
		assertEquals("<StorageProfiles><StorageProfile name =\"Gold\"/></StorageProfiles>", manager.listStorageProfile(vdcId));

		// The network listing is reached through GuiListing, built here with its own logged-in
		// client, CloudHelpers and logger.
		VcloudClient client = new VcloudClient(URL, Version.V5_5);
		client.login(USER, PASSWORD);
		ch.qos.logback.classic.Logger logger = new CloudLogger("network").createLogger();
		String networks = new GuiListing(client, new CloudHelpers(client, logger), logger).orgNetworkListing(vdcId);
		// Network ids are admin API hrefs under the same URL, not urns; the pattern accepts any
		// hex-and-dash suffix.
		assertTrue(networks, networks.matches("<OrgNetworks><OrgNw name =\"net1\" id=\"https://127.0.0.1:9443/api/admin/network/[-0-9a-f]+\"/></OrgNetworks>"));
	}

	@Test
	public void backupThenRestoreIntoANewAndAnExistingVapp() throws Exception {
		String orgId = id(manager.listOrganizations(), "Organization", "Org1");
		String vdcId = id(manager.listOrgVdc(orgId), "OrgVdc", "VDC1");
		String tree = manager.listVcloudEntities();
		// vApp and VM tags in the tree write name= with no space, so id() would not match them and
		// the regex is written out here instead.
		String vappId = tree.replaceAll("(?s).*<vApp name=\"vapp1\" id=\"([^\"]*)\".*", "$1");
		String vmId = tree.replaceAll("(?s).*<VM name=\"DC0_H0_VM0\" id=\"([^\"]*)\".*", "$1");
		File metadata = new File("vapp1.xml");
		// An empty VM list must make the backup return false.
		assertFalse(manager.backupVapp(vappId, "<BackupVappVmNames/>", metadata.getPath()));
		assertTrue(manager.backupVapp(vappId, "<BackupVappVmNames><vmCuids>" + vmId + "</vmCuids></BackupVappVmNames>",
				metadata.getPath()));
		String saved = new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("id=\"" + vmId + "\"") && saved.contains("vCenterName=\"127.0.0.1\""));

		assertTrue(manager.restoreVapp(orgId, vdcId, "restoredVapp", "<RestoreVappVmNames><vmNames cuid=\"" + vmId
				+ "\" restoredName=\"DC0_H0_VM1\"/></RestoreVappVmNames>", "127.0.0.1", "Gold", metadata.getPath(), ""));
		assertTrue(manager.restoreVmsToExistingVapp(orgId, vdcId, vappId, "<RestoreVappVmNames><vmNames cuid=\"" + vmId
				+ "\" restoredName=\"DC0_C0_RP0_VM1\"/></RestoreVappVmNames>", "127.0.0.1", "Gold", metadata.getPath()));
		// A restoredName of no-such-vm must make the restore return false.
		assertFalse(manager.restoreVapp(orgId, vdcId, "missing", "<RestoreVappVmNames><vmNames cuid=\"" + vmId
				+ "\" restoredName=\"no-such-vm\"/></RestoreVappVmNames>", "127.0.0.1", "Gold", metadata.getPath(), ""));
		String after = manager.listVcloudEntities();
		// The first pattern needs DC0_H0_VM1 to be the first VM after restoredVapp opens; the
		// second needs only DC0_C0_RP0_VM1 somewhere between vapp1's opening tag and a later
		// closing vApp tag.
		assertTrue(after, after.matches("(?s).*<vApp name=\"restoredVapp\"[^>]*>\\s*<VM name=\"DC0_H0_VM1\".*")
				&& after.matches("(?s).*<vApp name=\"vapp1\".*<VM name=\"DC0_C0_RP0_VM1\".*</vApp>.*"));
	}
}
