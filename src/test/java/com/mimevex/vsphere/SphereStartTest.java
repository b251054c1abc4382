/*
 * Tests SphereManager's session and inventory calls against the vCenter that StandIn starts,
 * comparing the product's XML and JSON answers with what yavijava reads from the same inventory.
 * One shared manager is logged in once before all tests and logged out after them. Tests that log
 * in or out themselves use a separate manager, so the shared session stays open. Expected counts
 * are either fixed inventory figures, such as four hosts, or live reads through the shared
 * session's ServiceInstance. Every assertion passes the whole answer as its message, so a failure
 * prints it.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start: sessions and inventory jobs of SphereManager on the vCenter stand-in. */
public class SphereStartTest {
	/**
	 * Set in login; StandIn.login throws IllegalStateException when the login answer is not a
	 * success, so every test then fails.
	 */
	private static SphereManager manager;

	@BeforeClass
	public static void login() throws Exception {
		manager = StandIn.login();
	}

	@AfterClass
	public static void logout() throws Exception {
		manager.logout();
	}

	/**
	 * Counts non-overlapping regex matches, so callers must escape dots and other regex
	 * characters; count("a=1 a=2", "a=") gives 2.
	 */
	private static int count(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	/** How many VMs the stand-in holds now, as yavijava reads them. */
	private static int vmCount() throws Exception {
		// Read at call time, so the expected VM count follows whatever the inventory holds now,
		// rather than a fixed number.
		return new InventoryNavigator(manager.getServiceInstance().getRootFolder())
				.searchManagedEntities("VirtualMachine").length;
	}

	private static VirtualMachine vm(String name) throws Exception {
		return (VirtualMachine) new InventoryNavigator(manager.getServiceInstance().getRootFolder())
				.searchManagedEntity("VirtualMachine", name);
	}

	@Test
	public void loginAndLogout() throws Exception {
		// A separate manager, so its logout does not end the shared session.
		SphereManager other = new SphereManager("loginTest");
		String xml = other.login(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, StandIn.PORT, true);
		assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("isEsxiServer=\"false\""));
		other.logout();
	}

	@Test
	public void loginRefusesEmptyAndWrongPasswords() throws Exception {
		// start returns at once when the process already runs; an empty password is expected to
		// give a different status code from a wrong one.
		StandIn.start();
		String empty = new SphereManager("loginTest").login(StandIn.HOST, StandIn.USER, "", StandIn.PORT, true);
		assertTrue(empty, empty.contains("statusCode=\"" + ErrorCodes.NO_SERVERS_AVAILABLE_TO_LIST.getErrorCode() + "\""));
		String wrong = new SphereManager("loginTest").login(StandIn.HOST, StandIn.USER, "wrong", StandIn.PORT, true);
		assertTrue(wrong, wrong.contains("statusCode=\"" + ErrorCodes.INVALID_LOGIN_CREDENTIALS.getErrorCode() + "\""));
	}

	@Test
	public void replicaLoginAndLogout() throws Exception {
		SphereManager other = new SphereManager("replicaTest");
		String xml = other.replica_login(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, StandIn.PORT, true);
		assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("isEsxiServer=\"false\""));
		other.replicalogout();
		String wrong = new SphereManager("replicaTest").replica_login(StandIn.HOST, StandIn.USER, "wrong", StandIn.PORT, true);
		assertTrue(wrong, wrong.contains("statusCode=\"" + ErrorCodes.INVALID_LOGIN_CREDENTIALS.getErrorCode() + "\""));
	}

	@Test
	public void flatListingHoldsEveryHostAndVmEachTime() throws Exception {
		// The second pass checks that a repeated listing still holds every host and VM, not only
		// the first.
		for (int call = 0; call < 2; call++) {
			String xml = manager.listVsphereEntities(0);
			assertEquals(xml, 4, count(xml, "EntityName=\"HostSystem\""));
			assertEquals(xml, vmCount(), count(xml, "EntityName=\"VirtualMachine\""));
			assertTrue(xml, xml.contains("VmName=\"DC0_H0_VM0\"") && xml.contains("EntityValue=\"DC0_C0\""));
		}
	}

	@Test
	public void jsonListingCarriesTags() throws Exception {
		// The first call authenticates with user and password; value pulls the session id out of
		// the JSON answer, and that id authenticates the later calls.
		String session = StandIn.value(StandIn.rest("POST", "/com/vmware/cis/session", null, null));
		String category = StandIn.value(StandIn.rest("POST", "/com/vmware/cis/tagging/category", session,
				"{\"create_spec\":{\"name\":\"Tier\",\"description\":\"\",\"cardinality\":\"SINGLE\",\"associable_types\":[]}}"));
		String tag = StandIn.value(StandIn.rest("POST", "/com/vmware/cis/tagging/tag", session,
				"{\"create_spec\":{\"name\":\"Gold\",\"category_id\":\"" + category + "\",\"description\":\"\"}}"));
		// The VM's managed object id, which the JSON listing must show as refid.
		String moref = vm("DC0_H0_VM1").getMOR().getVal();
		StandIn.rest("POST", "/com/vmware/cis/tagging/tag-association/id:" + tag + "?~action=attach", session,
				"{\"object_id\":{\"type\":\"VirtualMachine\",\"id\":\"" + moref + "\"}}");

		SphereManager other = StandIn.login();
		String json = other.listVsphereEntities(1);
		other.logout();
		// Takes the 36 characters from index 30, the length of a UUID in text form, which is where
		// the tag id is expected to hold it.
		String tagUuid = tag.substring(30, 66);
		assertTrue(json, json.contains("\"name\": \"Tier\"") && json.contains("\"name\": \"Gold\""));
		// The refid and the tpid array must sit in the same JSON object, since the pattern allows
		// no closing brace between them, and the tag's UUID must come first in the array.
		assertTrue(json, Pattern.compile("\"refid\": \"" + moref + "\",[^}]*\"tpid\": \\[\\s*\"" + tagUuid + "\"")
				.matcher(json).find());
		// As many entries with type 6 as there are VMs.
		assertEquals(json, vmCount(), count(json, "\"type\": 6"));
	}

	@Test
	public void hostListInformation() throws Exception {
		String xml = manager.hostListInformation();
		// vmlen must equal the live VM count, and hstname the SDK URL built from HOST and port
		// 443.
		assertTrue(xml, xml.contains("hstname=\"https://127.0.0.1:443/sdk\"") && xml.contains("vmlen=\"" + vmCount() + "\"")
				&& xml.contains("isvcenter=\"1\""));
	}

	@Test
	public void listDataStoreNetworks() {
		String xml = manager.listDataStoreNetworks(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, true);
		// Host names are 127.0.1. followed by one digit; the dots are escaped because count takes
		// a regex.
		assertEquals(xml, 4, count(xml, "<HostSystem hostName=\"127\\.0\\.1\\.\\d\" isConnected=\"true\">"));
		assertEquals(xml, 4, count(xml, "<Datastore name=\"LocalDS_0\""));
		assertEquals(xml, 4, count(xml, "<Network name=\"VM Network\"/>"));
	}

	@Test
	public void vmsOfOneHost() throws Exception {
		// The name of the host that runs DC0_C0_RP0_VM0, or null when the shared session has no
		// server connection.
		String host = manager.getServiceInstance().getServerConnection() == null ? null
				: new com.vmware.vim25.mo.HostSystem(manager.getServiceInstance().getServerConnection(),
						vm("DC0_C0_RP0_VM0").getRuntime().getHost()).getName();
		// The number of VMs on that host, which the listing below must match.
		int onHost = new com.vmware.vim25.mo.HostSystem(manager.getServiceInstance().getServerConnection(),
				vm("DC0_C0_RP0_VM0").getRuntime().getHost()).getVms().length;
		String xml = manager.getVMListinSelHost(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, "DC0", host, true);
		assertEquals(xml, onHost, count(xml, "<VMName "));
		assertTrue(xml, xml.contains("<VMName name=\"DC0_C0_RP0_VM0\"/>"));

		// Every VM on that host is expected as an excluded entry.
		String excluded = manager.GetExcludedVMs("127.0.1.9", host);
		assertEquals(excluded, onHost, count(excluded, "<ExcludedVUUIDs "));
		assertTrue(excluded, excluded.contains("VMName=\"DC0_C0_RP0_VM0\""));

		// Expected to list every VM in the inventory, not just that host's.
		String all = manager.ListVMsInHost(host);
		assertEquals(all, vmCount(), count(all, "<VMName name=\""));
	}

	@Test
	public void dataCenterOfHostThenListing() throws Exception {
		SphereManager other = StandIn.login();
		StringBuilder dc = new StringBuilder();
		// The datacenter name is written into the StringBuilder, and the call returns true on
		// success.
		assertTrue(other.getDataCenterNameFromtheHost(StandIn.HOST, StandIn.USER, StandIn.PORT, StandIn.PASSWORD, true,
				"127.0.1.1", dc));
		assertEquals("DC0", dc.toString());
		String xml = other.listDataStoreNetworks(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, true);
		assertEquals(xml, 4, count(xml, "<HostSystem "));
		other.logout();
	}

	@Test
	public void datastoresByHost() {
		String xml = manager.GetDatastores(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, true);
		assertTrue(xml, xml.contains("isvcenter=\"1\"") && xml.contains("<Datacenter name=\"DC0\">"));
		assertEquals(xml, 4, count(xml, "<Datastore name=\"LocalDS_0\""));
	}

	@Test
	public void hostInfoOfVm() throws Exception {
		VirtualMachine vm = vm("DC0_H0_VM0");
		com.vmware.vim25.mo.HostSystem host = new com.vmware.vim25.mo.HostSystem(
				manager.getServiceInstance().getServerConnection(), vm.getRuntime().getHost());
		// Looks the VM up by its instance UUID; the host name in the answer carries "_" plus the
		// second argument as a suffix.
		String xml = manager.HostInfo(vm.getConfig().getInstanceUuid(), "local");
		assertTrue(xml, xml.contains("hostName=\"" + host.getName() + "_local\"")
				&& xml.contains("hostUUID=\"" + host.getHardware().systemInfo.uuid + "\""));
		// An instance UUID that no VM carries must give VM_NOT_FOUND.
		String missing = manager.HostInfo("00000000-0000-0000-0000-000000000000", "local");
		assertTrue(missing, missing.contains("statusCode=\"" + ErrorCodes.VM_NOT_FOUND.getErrorCode() + "\""));
	}

	@Test
	public void hostUuidInfo() {
		String xml = manager.HostUUIDInfo("local");
		// The hostUUID is expected to be the vCenter's own instance UUID from its about info.
		assertTrue(xml, xml.contains("hostUUID=\"" + manager.getServiceInstance().getAboutInfo().getInstanceUuid() + "\""));
	}

	@Test
	public void hostMachineInfoReportsHostsThenOnlyChanges() {
		new File("data").mkdirs(); // the product's working folder holds data/
		// Deleting the saved state makes the first call report every host.
		new File("data/hostMachineInfo.conf").delete();
		String all = manager.HostMachineInfo(true, "job1");
		assertEquals(all, 4, count(all, "<HostMachineInfo responseStatus=\"Success\""));
		// Eight physical NICs across the four hosts.
		assertEquals(all, 8, count(all, "<Pnic device="));
		assertTrue(all, all.contains("name=\"LocalDS_0\"") && all.contains("<HostVNic device=\"vmk0\""));
		assertTrue(new File("data/hostMachineInfo.conf").isFile());
		// With the state file written and nothing changed, a second call for the same job returns
		// the empty string.
		assertEquals("", manager.HostMachineInfo(false, "job1"));
	}

	@Test
	public void mapNetworksEachTime() {
		for (int call = 0; call < 2; call++) {
			String xml = manager.MapNetworks("test");
			assertEquals(xml, 4, count(xml, "EntityName=\"HostSystem\""));
			assertEquals(xml, 4, count(xml, "EntityValue=\"VM Network\""));
		}
	}

	@Test
	public void sslThumbPrintIsTheStandInCertificates() throws Exception {
		X509Certificate cert;
		try (FileInputStream in = new FileInputStream(new File(StandIn.STANDIN, "standin.pem"))) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		StringBuilder want = new StringBuilder();
		// SHA-1 of the certificate's DER encoding as upper-case hex pairs joined by colons; bytes
		// 0x0A, 0xFF give "0A:FF".
		for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
			want.append(want.length() == 0 ? "" : ":").append(String.format("%02X", b));
		}
		String xml = manager.SslThumbPrint(StandIn.HOST, StandIn.PORT);
		// sslThumbPrint must follow responseStatus directly, in this order.
		assertTrue(xml, xml.contains("responseStatus=\"Success\" sslThumbPrint=\"" + want + "\""));
	}
}
