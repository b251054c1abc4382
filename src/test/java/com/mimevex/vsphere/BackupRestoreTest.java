/*
 * Exercises SphereManager's backup, restore and recovery jobs on the StandIn vSphere inventory.
 * Setup logs in once, empties the work folder, writes blocks into the VM's flat disk and runs a
 * full backup, incremental 1 and incremental 3, keeping each reply and block list in static fields
 * that the first tests only inspect. Later tests reuse the zips and Disks_*.info files those runs
 * left in BACKUP and DISK_INFO, so setup must finish before any of them, and some tests change the
 * shared inventory by adding VMs or disks.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.VirtualMachine;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup and restore jobs: the test writes blocks into a VM's disk file on the stand-in's
 * datastore, backs the VM up in full, changes a block, backs it up incrementally and restores.
 */
public class BackupRestoreTest {
	private static final String VM = "DC0_H0_VM0";
	/**
	 * Removed and recreated at each setup, so files from an earlier run cannot alter the results.
	 */
	private static final File WORK = new File("target/backup-test");
	static final File BACKUP = new File(WORK, "backup");
	static final File DISK_INFO = new File(WORK, "backup_DiskInfo");
	static SphereManager manager;
	static String uuid;
	private static String fullAnswer, fullBlocks, incrAnswer, incrBlocks, skippedAnswer, skippedBlocks;

	@BeforeClass
	public static void backUpTwice() throws Exception {
		manager = StandIn.login();
		uuid = vm(VM).getConfig().getInstanceUuid();
		// The VM's flat extent on LocalDS_0; writing here is what the backups later see as
		// changed.
		File flat = new File(StandIn.DATASTORES.get("LocalDS_0"), VM + "/disk1-flat.vmdk");
		if (WORK.exists()) {
			FileUtils.deleteFolder(WORK);
		}
		BACKUP.mkdirs();
		DISK_INFO.mkdirs();
		// The block lists report 65536-byte extents, so offset 0 falls in the extent at 0 and
		// 300000 falls in the one at 4 × 65536 = 262144.
		StandIn.writeBlock(flat, 0, 7);
		StandIn.writeBlock(flat, 300000, 7);
		fullAnswer = backup(0);
		fullBlocks = blockInfo("_full.blockinfo");
		// 600000 lies in the extent at 9 × 65536 = 589824, the only one that incremental 1 must
		// list.
		StandIn.writeBlock(flat, 600000, 7);
		incrAnswer = backup(1);
		incrBlocks = blockInfo("_incr1.blockinfo");
		// config_incr1.zip is set aside here and copied back after the increment-3 run, so
		// restoreVM with increment 1 finds it as the first incremental wrote it.
		Files.copy(new File(BACKUP, "config_incr1.zip").toPath(), new File(WORK, "config_incr1.zip").toPath());
		// 700000 lies in the extent at 10 × 65536 = 655360; increment 2 never runs, so increment 3
		// must start from the latest disk list, Disks_incr1.info.
		StandIn.writeBlock(flat, 700000, 7);
		skippedAnswer = backup(3); // the product retries with the next number after a failed run
		skippedBlocks = blockInfo("_incr3.blockinfo");
		Files.copy(new File(WORK, "config_incr1.zip").toPath(), new File(BACKUP, "config_incr1.zip").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	@AfterClass
	public static void logout() throws Exception {
		manager.logout();
	}

	static VirtualMachine vm(String name) throws Exception {
		return (VirtualMachine) new InventoryNavigator(manager.getServiceInstance().getRootFolder())
				.searchManagedEntity("VirtualMachine", name);
	}

	/** backupVM as the product calls it: the values travel by position into Backup.backupVmFiles. */
	private static String backup(int increment) {
		// Only the increment differs between the three setup runs; the job name job1 and every
		// other value stay the same.
		return manager.backupVM(uuid, BACKUP.getAbsolutePath(), DISK_INFO.getAbsolutePath(), increment, "job1", "", "",
				"", "", "", "", 0, 0, 0, 0, false, 1, "", false);
	}

	/**
	 * Reads the first file in BACKUP whose name ends with the suffix and strips all whitespace, so
	 * comparisons ignore XStream's indentation; returns null when no file matches.
	 */
	private static String blockInfo(String suffix) throws Exception {
		for (File f : BACKUP.listFiles()) {
			if (f.getName().endsWith(suffix)) {
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll("\\s", "");
			}
		}
		return null;
	}

	/**
	 * Builds only the opening of one serialized extent; callers append the closing tag, so the
	 * same text also works inside contains checks.
	 */
	private static String extent(long start, long length) {
		return "<com.vmware.vim25.DiskChangeExtent><start>" + start + "</start><length>" + length + "</length>";
	}

	@Test
	public void fullBackupListsTheAllocatedBlocks() throws Exception {
		assertTrue(fullAnswer, fullAnswer.contains("responseStatus=\"Success\""));
		assertTrue(new File(BACKUP, "config_full.zip").isFile());
		assertTrue(new File(DISK_INFO, "Disks_full.info").isFile());
		// Only the two extents written in setup appear, although the length covers the whole
		// 1048576-byte disk.
		assertEquals("<com.vmware.vim25.DiskChangeInfo><startOffset>0</startOffset><length>1048576</length><changedArea>"
				+ extent(0, 65536) + "</com.vmware.vim25.DiskChangeExtent>" + extent(262144, 65536)
				+ "</com.vmware.vim25.DiskChangeExtent></changedArea></com.vmware.vim25.DiskChangeInfo>", fullBlocks);
	}

	@Test
	public void incrementalBackupListsOnlyTheChangedBlock() throws Exception {
		assertTrue(incrAnswer, incrAnswer.contains("responseStatus=\"Success\""));
		assertTrue(new File(BACKUP, "config_incr1.zip").isFile());
		String disks = new String(Files.readAllBytes(new File(DISK_INFO, "Disks_incr1.info").toPath()), StandardCharsets.UTF_8);
		// Disk paths use the datastore form, [LocalDS_0] folder/file, and name the descriptor
		// rather than the flat file.
		assertTrue(disks, disks.contains("vmDiskPath=\"[LocalDS_0] " + VM + "/disk1.vmdk\""));
		assertEquals("<com.vmware.vim25.DiskChangeInfo><startOffset>0</startOffset><length>1048576</length><changedArea>"
				+ extent(589824, 65536) + "</com.vmware.vim25.DiskChangeExtent></changedArea></com.vmware.vim25.DiskChangeInfo>",
				incrBlocks);
	}

	@Test
	public void incrementalAfterAMissingOneStartsFromTheLatestDiskList() {
		assertTrue(skippedAnswer, skippedAnswer.contains("responseStatus=\"Success\""));
		// The changedArea must hold exactly the 655360 extent, not the one at 589824 that
		// increment 1 already listed.
		assertTrue(skippedBlocks, skippedBlocks.contains("<changedArea>" + extent(655360, 65536) + "</com.vmware.vim25.DiskChangeExtent></changedArea>"));
	}

	@Test
	public void changeIdOfAnInterruptedRunComesFromTheHighestIncrement() throws Exception {
		// Two disk lists whose change ids end in 9 and 10; as text, Disks_incr10 sorts before
		// Disks_incr9, so the expected /10 rules out picking the file by plain name order.
		File dir = new File(WORK, "whereItLeft");
		dir.mkdirs();
		for (int n : new int[] { 9, 10 }) {
			VmDiskListing disk = new VmDiskListing();
			disk.vmDiskUUID = "disk-1";
			disk.changeId = "52 aa/" + n;
			FileUtils.writeStringAsFile(XmlUtils.ObjToXML(new java.util.ArrayList<VmDiskListing>(Arrays.asList(disk))),
					new File(dir, "Disks_incr" + n + ".info").getPath());
		}
		// Backup is built directly on the manager's ServiceInstance, so GetChangeID can be called
		// without a backup run.
		Backup backup = new Backup(manager.getServiceInstance(), new SphereLogger("changeId").createLogger());
		assertEquals("52 aa/10", backup.GetChangeID(dir.getPath(), "disk-1"));
	}

	@Test
	public void restoreVmFromTheBackup() throws Exception {
		File unzip = new File(WORK, "unzip");
		unzip.mkdirs();
		// Restores increment 1 from BACKUP, which needs config_incr1.zip as setup put it back, and
		// unzips into a folder of its own.
		String xml = manager.restoreVM("restored1", BACKUP.getAbsolutePath(), unzip.getAbsolutePath(), 1, "DC0",
				"LocalDS_0", "0", "job1", "", "", "", "", "", "VM Network", 0, "", "", "", null);
		assertTrue(xml, xml.contains("<Restore responseStatus=\"Success\" vmName=\"restored1\""));
		VirtualMachine source = vm(VM);
		VirtualMachine restored = vm("restored1");
		assertEquals(source.getConfig().getHardware().getMemoryMB(), restored.getConfig().getHardware().getMemoryMB());
		assertEquals(source.getConfig().getHardware().getNumCPU(), restored.getConfig().getHardware().getNumCPU());
		assertNotEquals(source.getConfig().getUuid(), restored.getConfig().getUuid());
		long disks = 0;
		for (VirtualDevice d : restored.getConfig().getHardware().getDevice()) {
			if (d instanceof VirtualDisk) {
				disks++;
				// 1024 KB is the 1048576-byte disk: 1048576 / 1024.
				assertEquals(1024, ((VirtualDisk) d).getCapacityInKB());
			}
		}
		assertEquals(1, disks);
	}

	@Test
	public void restoreWithoutConfigZipAndBackupOfUnknownVmFail() throws Exception {
		File empty = new File(WORK, "empty");
		empty.mkdirs();
		// An empty folder holds no config zip, so the restore must report the uncompress failure
		// code.
		String xml = manager.restoreVM("restored2", empty.getAbsolutePath(), empty.getAbsolutePath(), 0, "DC0",
				"LocalDS_0", "0", "job2", "", "", "", "", "", "VM Network", 0, "", "", "", null);
		assertTrue(xml, xml.contains("statusCode=\"" + ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED.getErrorCode() + "\""));
		String unknown = manager.backupVM("00000000-0000-0000-0000-000000000000", empty.getAbsolutePath(),
				empty.getAbsolutePath(), 0, "job3", "", "", "", "", "", "", 0, 0, 0, 0, false, 1, "", false);
		assertTrue(unknown, unknown.contains("statusCode=\"" + ErrorCodes.VM_NOT_FOUND.getErrorCode() + "\""));
	}

	private static int diskCount(VirtualMachine vm) {
		int disks = 0;
		for (VirtualDevice d : vm.getConfig().getHardware().getDevice()) {
			disks += d instanceof VirtualDisk ? 1 : 0;
		}
		return disks;
	}

	@Test
	public void restoreVmDiskIntoAnExistingVm() throws Exception {
		int before = diskCount(vm("DC0_H0_VM1"));
		// Restores the disk with device key 2000 from increment 1 onto this VM, so the VM must
		// gain exactly one disk.
		String xml = manager.restoreVMDisk("DC0_H0_VM1", BACKUP.getAbsolutePath(), "2000", 1, "DC0", "LocalDS_0", "0");
		assertTrue(xml, xml.contains("<Restore responseStatus=\"Success\" vmName=\"DC0_H0_VM1\""));
		assertEquals(before + 1, diskCount(vm("DC0_H0_VM1")));
		String again = manager.restoreVMDisk("DC0_H0_VM1", BACKUP.getAbsolutePath(), "2000", 1, "DC0", "LocalDS_0", "0");
		// Counts Mapper elements: split with limit -1 keeps trailing empty pieces, so pieces minus
		// one equals the matches, e.g. text with one Mapper element splits into 2 pieces, giving
		// 1. A repeated restore must still report a single one.
		assertEquals(again, 1, again.split("<Mapper ", -1).length - 1);
	}

	@Test
	public void createVirtualMachineForBareMetalRecovery() throws Exception {
		File temp = new File(WORK, "bmr");
		temp.mkdirs();
		Files.write(new File(temp, "source.vmx").toPath(), ("virtualHW.version = \"13\"\nmemSize = \"64\"\n"
				+ "ethernet0.networkName = \"VM Network\"\nvc.uuid = \"\"\ndisplayName = \"bmr1\"\n").getBytes(StandardCharsets.UTF_8));
		String disks = new String(Files.readAllBytes(new File(DISK_INFO, "Disks_full.info").toPath()), StandardCharsets.UTF_8);
		String xml = manager.createVirtualMachineforBMR(temp.getAbsolutePath(), "Microsoft Windows Server 2008 R2 (64-bit), 64-bit",
				"bmr1", "DC0", "LocalDS_0", 0, "job4", disks);
		assertTrue(xml, xml.contains("<Restore responseStatus=\"Success\" vmName=\"bmr1\""));
		VirtualMachine bmr = vm("bmr1");
		assertEquals(1, diskCount(bmr));
		// The VM gets 2048 MB even though the vmx file says memSize 64.
		assertEquals(2048, bmr.getConfig().getHardware().getMemoryMB());
	}

	@Test
	public void instantRecoveryRegistersTheVmFromAnNfsShare() throws Exception {
		File share = new File(WORK, "share").getAbsoluteFile();
		new File(share, VM).mkdirs();
		// A 1 MiB flat file and a descriptor whose RW 2048 line counts 512-byte sectors: 2048 ×
		// 512 = 1048576, the flat file's size.
		Files.write(new File(share, VM + "/disk1-flat.vmdk").toPath(), new byte[1048576]);
		Files.write(new File(share, VM + "/disk1.vmdk").toPath(),
				"# Disk DescriptorFile\nversion=1\ncreateType=\"vmfs\"\nRW 2048 VMFS \"disk1-flat.vmdk\"\n".getBytes(StandardCharsets.UTF_8));
		File location = new File(WORK, "instant").getAbsoluteFile();
		new File(location, "conf").mkdirs();
		// Names are relative to the share and written with a backslash; the device key matches the
		// source disk's 2000.
		String disks = "<VmDKFiles><VMDK Controller=\"scsi0:0\" DeviceKey=\"2000\" Name=\"" + VM
				+ "\\disk1.vmdk\" controllerNumber=\"0\" controllerLocation=\"0\"/></VmDKFiles>";
		String xml = manager.InstantRecoveryofVMonESXI("DC0", "LocalDS_0", VM, "instant1",
				"<NFSServerIP><IP address=\"127.0.0.1\"/></NFSServerIP>", share.getPath(), "BDRNFS", location.getPath(),
				new File(BACKUP, "config_full.zip").getAbsolutePath(), disks, "127.0.1.4", 1, 0, 1, 12, 1, "");
		assertTrue(xml, xml.contains("<Restore responseStatus=\"Success\" vmName=\"instant1_"));
		// The VM name gets a suffix after instant1_, so it is read back from the reply.
		String name = xml.replaceAll("(?s).*vmName=\"(instant1_[^\"]*)\".*", "$1");
		VirtualMachine instant = vm(name);
		assertEquals("poweredOn", instant.getRuntime().getPowerState().toString());
		// The disk's backing file must sit on the BDRNFS datastore named in the call.
		assertEquals("[BDRNFS] " + VM + "/disk1.vmdk", ((com.vmware.vim25.VirtualDeviceFileBackingInfo) ((VirtualDisk) Arrays
				.stream(instant.getConfig().getHardware().getDevice()).filter(d -> d instanceof VirtualDisk).findFirst().get())
				.getBacking()).getFileName());
	}

	@Test
	public void failedInstantRecoveryOfAPlainVmxKeepsItsFolder() throws Exception {
		File source = new File(WORK, "plain/" + VM).getAbsoluteFile();
		source.mkdirs();
		File vmx = new File(source, VM + ".vmx");
		Files.write(vmx.toPath(), "virtualHW.version = \"13\"\nmemSize = \"64\"\n".getBytes(StandardCharsets.UTF_8));
		File share = new File(WORK, "share").getAbsoluteFile();
		share.mkdirs();
		File location = new File(WORK, "instant-plain").getAbsoluteFile();
		new File(location, "conf").mkdirs();
		String disks = "<VmDKFiles><VMDK Controller=\"scsi0:0\" DeviceKey=\"2000\" Name=\"" + VM
				+ "\\disk1.vmdk\" controllerNumber=\"0\" controllerLocation=\"0\"/></VmDKFiles>";
		// Passes a bare vmx where the other recovery passes config_full.zip, and an empty share
		// with no disk files.
		String xml = manager.InstantRecoveryofVMonESXI("DC0", "LocalDS_0", VM, "instant2",
				"<NFSServerIP><IP address=\"127.0.0.1\"/></NFSServerIP>", share.getPath(), "BDRNFS",
				location.getPath(), vmx.getPath(), disks, "127.0.1.99", 0, 0, 0, 14, 0, "");
		assertTrue(xml, xml.contains("responseStatus=\"Failed\""));
		// After the failure, the source vmx, and so its folder, must still exist.
		assertTrue(vmx.isFile());
	}

	@Test
	public void downloadVmFilesAndQvmConfigNeedTheReplicaSession() throws Exception {
		SphereManager both = StandIn.login();
		// A second manager adds a replica session on the same host; the download and QVM calls
		// need both sessions.
		both.replica_login(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, StandIn.PORT, true);
		VirtualMachine target = vm("DC0_H0_VM1");
		File local = new File(WORK, "download");
		new File(local, "QVM").mkdirs(); // as restoreVM leaves it in the backup folder
		// Copies the source VM's files with extensions .vmx@@.nvram into the local folder, named
		// after the target VM given by its instance uuid.
		assertTrue(both.downloadVMFilesFromServer(uuid, local.getAbsolutePath(), target.getConfig().getInstanceUuid(),
				"LocalDS_0", ".vmx@@.nvram", "DC0", false));
		assertTrue(Arrays.toString(new File(local, "QVM").list()), new File(local, "QVM/DC0_H0_VM1.vmx").isFile());

		String qvm = both.getQvmConfigDetails(uuid, "127.0.1.4", "newName", true);
		assertTrue(qvm, qvm.contains("<VmsHardwareInfo HostName=\"127.0.1.4\">") && qvm.contains("vmName=\"" + VM + "\""));
		both.replicalogout();
		both.logout();
	}

	@Test
	public void configDetailsFromTheBackup() throws Exception {
		File dump = new File(WORK, "dump");
		dump.mkdirs();
		String zip = new File(BACKUP, "config_full.zip").getAbsolutePath();
		// Reads the configuration from config_full.zip given as BackupDirectory and extracts into
		// dump; ram 32 and the disk name come from the backed-up configuration.
		String xml = manager.getVmConfigDetails("<VirtualMachines><VirtualMachine BackupDirectory=\"" + zip
				+ "\" TargetDirectory=\"" + dump.getAbsolutePath() + "\" GuestOsName=\"otherGuest\" VmUuid=\"" + uuid
				+ "\"/></VirtualMachines>", true);
		assertTrue(xml, xml.contains("ram=\"32\"") && xml.contains("<Harddisk Name=\"disk1.vmdk\""));
		// a target host newer than 7.0 takes the hardware versions it supports, not none
		assertEquals(Integer.valueOf(21), new GuiListing(null, null).GetMaxSupportedVmHwVersionFromTargetEsxiServer("8.0.2.0"));
		assertEquals("20", SphereUtils.getMaxSupportedVmHwVersion("8.0.1.0"));
		assertEquals("bios", manager.GetVMFirmwareDetailsFromVMX(zip, new File(WORK, "dump2").getAbsolutePath()));
		String disks = manager.GetVMDiskDetails(uuid);
		// Queried live by uuid: the 1 MiB disk reports 1024 KB and device key 2000.
		assertTrue(disks, disks.contains("<Disk CapacityInKB=\"1024\"") && disks.contains("DeviceKey=\"2000\""));
	}

	@Test
	public void downloadAndUnzipAToolFromAnHttpServer() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The zip is built in memory; closing the stream at the end of the try writes the central
		// directory, without which the bytes are not a readable archive.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("nfs/tool.txt"));
			out.write("tool".getBytes(StandardCharsets.UTF_8));
		}
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/nfs.zip", exchange -> {
			exchange.sendResponseHeaders(200, zip.size());
			exchange.getResponseBody().write(zip.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			File dump = new File(WORK, "tool");
			dump.mkdirs();
			assertTrue(manager.DownloadAndUnzipNfsExe("http://127.0.0.1:" + server.getAddress().getPort() + "/nfs.zip",
					dump.getPath()));
			assertEquals("tool", new String(Files.readAllBytes(new File(dump, "nfs/tool.txt").toPath()), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sphereTesterFileHelpers() throws Exception {
		File blocks = null;
		// Keeps the last matching file; if none matches, blocks stays null and the call below
		// throws.
		for (File f : BACKUP.listFiles()) {
			if (f.getName().endsWith("_incr3.blockinfo")) {
				blocks = f;
			}
		}
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SphereTester.PrintBlockNumbers(blocks.getPath());
		} finally {
			System.setOut(stdout);
		}
		// For the increment-3 list, which holds one extent, the printed output must be exactly 1.
		assertEquals("1", printed.toString("UTF-8").trim());
		assertEquals("RW 2048 VMFS \"disk2-flat.vmdk\"", SphereTester.UpdateRawFileName("RW 2048 VMFS \"disk1-flat.vmdk\"", "disk2"));
		assertEquals("ab", SphereTester.convert(new byte[] { 'a', 'b' }));
		File vmx = new File(WORK, "source.vmx");
		Files.write(vmx.toPath(), new byte[200]);
		File head = new File(WORK, "head.vmx");
		SphereTester.WriteBufferData(vmx.getPath(), head.getPath());
		assertEquals(120, head.length());
	}
}
