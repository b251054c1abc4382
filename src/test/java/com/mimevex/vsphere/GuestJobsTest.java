/*
 * Runs SphereManager's guest-side jobs against one VM whose guest is a folder under
 * StandIn.STANDIN, where a guest path such as C:\Restored maps to guest/C/Restored. The
 * @BeforeClass step logs in and reads the VM's instance UUID, which every job is addressed by. It
 * also writes the guest's .guest settings and copies the guest programs into plugins/ of the
 * working folder. Tests then call jobs through the shared manager and check both the returned XML
 * and the files the jobs leave in the guest folder.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Guest jobs on a VM whose guest is the stand-in's guest folder. The product's guest programs
 * are test stand-ins (src/test/guest) that the jobs upload from plugins/ of the
 * working folder, as the product uploads its own.
 */
public class GuestJobsTest {
	private static final String VM = "DC0_H0_VM2";
	/**
	 * Set once in makeTheGuest and shared by all tests. Nothing resets the guest folder between
	 * tests, so files one test writes are still there for the next.
	 */
	private static File guest;
	private static SphereManager manager;
	private static String uuid;

	@BeforeClass
	public static void makeTheGuest() throws Exception {
		manager = StandIn.login();
		// Jobs take the instance UUID, not the name, so it is read once here. vm() does a fresh
		// inventory search on each call.
		uuid = vm().getConfig().getInstanceUuid();
		guest = new File(StandIn.STANDIN, "guests/" + VM);
		// Creates the folder named by env.TEMP below before any job runs.
		new File(guest, "C/Windows/Temp").mkdirs();
		// Each value here is one the tests assert on. admin/secret are the credentials
		// validateGuestCredentials accepts, ipAddress comes back as guestMachineIp for restore
		// process type 6, and the two registry.* entries are what registryValuesFromTheGuest
		// expects under HKEY_LOCAL_MACHINE\SOFTWARE\Mimevex.
		Files.write(new File(guest, ".guest").toPath(), ("user=admin\npassword=secret\n"
				+ "guestFullName=Microsoft Windows Server 2012 (64-bit)\nipAddress=127.0.0.5\ndisks=C:\\\n"
				+ "env.windir=C:\\Windows\nenv.TEMP=C:\\Windows\\Temp\n"
				+ "registry.HKEY_LOCAL_MACHINE\\SOFTWARE\\Mimevex\\Version=5.0.0\n"
				+ "registry.HKEY_LOCAL_MACHINE\\SOFTWARE\\Mimevex\\Home=C:\\Mimevex\n").getBytes(StandardCharsets.UTF_8));
		// The relative path resolves against the JVM's working folder, which is where the jobs
		// upload guest programs from.
		File plugins = new File("plugins");
		plugins.mkdirs();
		for (File program : new File(StandIn.BASE, "src/test/guest").listFiles()) {
			// REPLACE_EXISTING lets the class run again in the same working folder. Without it,
			// Files.copy would throw FileAlreadyExistsException on the second run.
			Files.copy(program.toPath(), new File(plugins, program.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@AfterClass
	public static void logout() throws Exception {
		manager.logout();
	}

	private static VirtualMachine vm() throws Exception {
		// Searches the whole inventory from the root folder on each call, so callers see the VM's
		// current state. The cast relies on the name belonging to a VirtualMachine.
		return (VirtualMachine) new InventoryNavigator(manager.getServiceInstance().getRootFolder())
				.searchManagedEntity("VirtualMachine", VM);
	}

	/**
	 * Reads a guest file by its path relative to the guest folder, for example
	 * "C/Windows/AppAwareOracle/runs.log", and decodes it as UTF-8.
	 */
	private static String read(String guestPath) throws Exception {
		return new String(Files.readAllBytes(new File(guest, guestPath).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void validateGuestCredentials() throws Exception {
		// Only the password differs between the two calls, so the failure text depends on the
		// password check against the .guest settings alone.
		assertEquals("Success::Valid credentials", manager.validateGuestMachineCredentials(uuid, "admin", "secret"));
		assertEquals("Failed::Username/Password you entered for guest credentials is invalid",
				manager.validateGuestMachineCredentials(uuid, "admin", "wrong"));
	}

	@Test
	public void driveDetailsThatTheGuestProgramWrote() throws Exception {
		// Only the C: drive is declared in .guest, so that is the drive letter the returned XML
		// must contain.
		String xml = manager.gettingDriveDetailsOfVM(uuid, "admin", "secret", "drives", "");
		assertTrue(xml, xml.contains("Drive Letter=") && xml.contains("C:"));
	}

	@Test
	public void applicationAwareProcessingThroughVssAndOracle() throws Exception {
		// The first call must report the guest tool as installed and a writer in STABLE status,
		// and it must leave ApplicationDetails_full.xml under the appaware name.
		String vss = manager.performApplicationsLogTruncateOnVM(uuid, "admin", "secret", "appaware", "", "", 0, 0, 0, 1, 0,
				0, 0, 0, 0, 0, "", false);
		assertTrue(vss, vss.contains("isGuestToolInstalled=\"1\"") && vss.contains("writerstatus=\"STABLE\""));
		assertTrue(new File("appaware\\ApplicationDetails_full.xml").isFile());

		installOracleClient(); // a log-truncation-only run (checkWriters 0) uses the installed client
		// The second call passes the SID "orcl" and its password. The runs.log check pins the
		// exact arguments of the client's first logged run, including the /DIR of its install
		// folder.
		String oracle = manager.performApplicationsLogTruncateOnVM(uuid, "admin", "secret", "appaware", "orcl", "secret", 0,
				0, 0, 0, 1, 1, 1, 1, 0, 0, "", false);
		assertTrue(oracle, oracle.contains("isOracleToolInstalled=\"1\"") && !oracle.contains("<Exception"));
		assertTrue(read("C/Windows/AppAwareOracle/runs.log").startsWith("1 orcl secret 0 0 /DIR=C:\\Windows\\AppAwareOracle\\"));
	}

	/** The Oracle client as an earlier job installed it in the guest, with no runs logged yet. */
	private static void installOracleClient() throws Exception {
		File oracle = new File(guest, "C/Windows/AppAwareOracle");
		oracle.mkdirs();
		Files.copy(new File(StandIn.BASE, "src/test/guest/MimevexOracleClient.exe").toPath(),
				new File(oracle, "MimevexOracleClient.exe").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Deleting runs.log gives each caller an empty log, so any lines counted later come only
		// from that test's job.
		new File(oracle, "runs.log").delete();
	}

	@Test
	public void backupWithGuestProcessingRunsTheOracleClientAroundTheSnapshot() throws Exception {
		installOracleClient();
		File backup = new File("guest-backup");
		// The disk-info folder is the backup folder's path plus "_DiskInfo", which is the same
		// form passed as the second path argument below.
		new File("guest-backup_DiskInfo").mkdirs();
		backup.mkdirs();
		String xml = manager.backupVM(uuid, backup.getAbsolutePath(), backup.getAbsolutePath() + "_DiskInfo", 0, "job6",
				"admin", "secret", "", "", "orcl", "service", 1, 0, 0, 0, false, 1, "", false);
		assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("isOracleException=\"0\""));
		// Two lines means the Oracle client ran twice during one backup. The count is only
		// meaningful because installOracleClient removed the old log first.
		assertEquals(2, read("C/Windows/AppAwareOracle/runs.log").split("\n").length);
	}

	@Test
	public void registryValuesFromTheGuest() throws Exception {
		// HashMap equality ignores order, but the returned map must hold exactly these two entries
		// and no others.
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Version", "5.0.0");
		expected.put("Home", "C:\\Mimevex");
		assertEquals(expected, SphereTester.CheckRegistryValues(vm(), "admin", "secret", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Mimevex"));
	}

	/**
	 * Builds a new FileRestoreToSource on each call and sets the logger, settings XML, server
	 * session and VM UUID before Run. path and password are concatenated into attribute values, so
	 * they must not contain double quotes or other XML-special characters.
	 */
	private static String restore(int processType, String path, String password, byte[] data) throws Exception {
		FileRestoreToSource restore = new FileRestoreToSource();
		restore.SetLoggerObject(new SphereLogger("flr").createLogger());
		restore.Initialize("<FlrToSourceRestore SourceGuestUserName=\"admin\" SourceGuestPassword=\"" + password
				+ "\" FilePath=\"" + path + "\" ProcessType=\"" + processType + "\" SourceRestoreTypeForFlr=\"1\" "
				+ "vmTempFolder=\"\" NeedToCreateFile=\"1\" FileCreationTime=\"1\" FileAccessTime=\"1\" "
				+ "FileModificationTime=\"1\" FATAttribute=\"32\"/>");
		restore.SetServerInstanceObject(manager.getServiceInstance());
		restore.SetVmUuid(uuid);
		// null means no payload, and in that case SetDataAndItsLength is skipped rather than
		// called with a zero length.
		if (data != null) {
			restore.SetDataAndItsLength(data, data.length);
		}
		return restore.Run();
	}

	@Test
	public void fileRestoreToSourceForEachProcessType() throws Exception {
		// Process type 1 creates a folder. The space in "Year End" checks that such paths arrive
		// intact as guest/C/Restored/Year End.
		assertTrue(restore(1, "C:\\Restored\\Year End", "secret", null).contains("status=\"Success\""));
		assertTrue(new File(guest, "C/Restored/Year End").isDirectory());
		// Type 2 without data leaves an empty file.
		assertTrue(restore(2, "C:\\Restored\\Year End\\empty.txt", "secret", null).contains("status=\"Success\""));
		assertEquals("", read("C/Restored/Year End/empty.txt"));
		byte[] data = "restored bytes".getBytes(StandardCharsets.UTF_8);
		// Type 3 writes the payload. "restored bytes" is 14 UTF-8 bytes, hence bytesWritten="14".
		String written = restore(3, "C:\\Restored\\Year End\\data.txt", "secret", data);
		assertTrue(written, written.contains("status=\"Success\"") && written.contains("bytesWritten=\"14\""));
		assertEquals("restored bytes", read("C/Restored/Year End/data.txt"));
		// Type 4 is only checked for a success status; the file's state afterwards is not
		// asserted.
		assertTrue(restore(4, "C:\\Restored\\Year End\\data.txt", "secret", null).contains("status=\"Success\""));
		String volumes = restore(5, "C:\\", "secret", null);
		// Type 5 on the C:\ root must succeed, and its answer must contain the fixed string
		// checked here.
		assertTrue(volumes, volumes.contains("status=\"Success\"") && volumes.contains("5A2B-11C4"));
		// Type 6 returns the guest IP from the ipAddress entry in .guest.
		assertTrue(restore(6, "C:\\", "secret", null).contains("guestMachineIp=\"127.0.0.5\""));
		// Type 7 succeeds with the right password and fails with a wrong one. This is the same
		// credential check as validateGuestCredentials, but reached through the restore path.
		assertTrue(restore(7, "C:\\", "secret", null).contains("status=\"Success\""));
		assertTrue(restore(7, "C:\\", "wrong", null).contains("status=\"Failed\""));
	}
}
