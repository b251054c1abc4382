package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup and restore jobs: the test writes blocks into a VM's disk file on the stand-in's
 * datastore, backs the VM up in full, changes a block, backs it up incrementally and restores.
 */
public class BackupRestoreTest {
	private static final String VM = "DC0_H0_VM0";
	private static final File WORK = new File("target/backup-test");
	static final File BACKUP = new File(WORK, "backup");
	static final File DISK_INFO = new File(WORK, "backup_DiskInfo");
	private static SphereManager manager;
	private static String uuid;
	private static String fullAnswer, fullBlocks, incrAnswer, incrBlocks, skippedAnswer, skippedBlocks;

	@BeforeClass
	public static void backUpTwice() throws Exception {
		manager = StandIn.login();
		uuid = vm(VM).getConfig().getInstanceUuid();
		File flat = new File(StandIn.DATASTORES.get("LocalDS_0"), VM + "/disk1-flat.vmdk");
		if (WORK.exists()) {
			FileUtils.deleteFolder(WORK);
		}
		BACKUP.mkdirs();
		DISK_INFO.mkdirs();
		write(flat, 0);
		write(flat, 300000);
		fullAnswer = backup(0);
		fullBlocks = blockInfo("_full.blockinfo");
		write(flat, 600000);
		incrAnswer = backup(1);
		incrBlocks = blockInfo("_incr1.blockinfo");
		Files.copy(new File(BACKUP, "config_incr1.zip").toPath(), new File(WORK, "config_incr1.zip").toPath());
		write(flat, 700000);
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

	private static void write(File file, long offset) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.seek(offset);
			byte[] data = new byte[4096];
			Arrays.fill(data, (byte) 7);
			f.write(data);
		}
	}

	/** backupVM as the product calls it: the values travel by position into Backup.backupVmFiles. */
	private static String backup(int increment) {
		return manager.backupVM(uuid, BACKUP.getAbsolutePath(), DISK_INFO.getAbsolutePath(), increment, "job1", "", "",
				"", "", "", "", 0, 0, 0, 0, false, 1, "", false);
	}

	private static String blockInfo(String suffix) throws Exception {
		for (File f : BACKUP.listFiles()) {
			if (f.getName().endsWith(suffix)) {
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll("\\s", "");
			}
		}
		return null;
	}

	private static String extent(long start, long length) {
		return "<com.vmware.vim25.DiskChangeExtent><start>" + start + "</start><length>" + length + "</length>";
	}

	@Test
	public void fullBackupListsTheAllocatedBlocks() throws Exception {
		assertTrue(fullAnswer, fullAnswer.contains("responseStatus=\"Success\""));
		assertTrue(new File(BACKUP, "config_full.zip").isFile());
		assertTrue(new File(DISK_INFO, "Disks_full.info").isFile());
		assertEquals("<com.vmware.vim25.DiskChangeInfo><startOffset>0</startOffset><length>1048576</length><changedArea>"
				+ extent(0, 65536) + "</com.vmware.vim25.DiskChangeExtent>" + extent(262144, 65536)
				+ "</com.vmware.vim25.DiskChangeExtent></changedArea></com.vmware.vim25.DiskChangeInfo>", fullBlocks);
	}

	@Test
	public void incrementalBackupListsOnlyTheChangedBlock() throws Exception {
		assertTrue(incrAnswer, incrAnswer.contains("responseStatus=\"Success\""));
		assertTrue(new File(BACKUP, "config_incr1.zip").isFile());
		String disks = new String(Files.readAllBytes(new File(DISK_INFO, "Disks_incr1.info").toPath()), StandardCharsets.UTF_8);
		assertTrue(disks, disks.contains("vmDiskPath=\"[LocalDS_0] " + VM + "/disk1.vmdk\""));
		assertEquals("<com.vmware.vim25.DiskChangeInfo><startOffset>0</startOffset><length>1048576</length><changedArea>"
				+ extent(589824, 65536) + "</com.vmware.vim25.DiskChangeExtent></changedArea></com.vmware.vim25.DiskChangeInfo>",
				incrBlocks);
	}

	@Test
	public void incrementalAfterAMissingOneStartsFromTheLatestDiskList() {
		assertTrue(skippedAnswer, skippedAnswer.contains("responseStatus=\"Success\""));
		assertTrue(skippedBlocks, skippedBlocks.contains("<changedArea>" + extent(655360, 65536) + "</com.vmware.vim25.DiskChangeExtent></changedArea>"));
	}

	@Test
	public void changeIdOfAnInterruptedRunComesFromTheHighestIncrement() throws Exception {
		File dir = new File(WORK, "whereItLeft");
		dir.mkdirs();
		for (int n : new int[] { 9, 10 }) {
			VmDiskListing disk = new VmDiskListing();
			disk.vmDiskUUID = "disk-1";
			disk.changeId = "52 aa/" + n;
			FileUtils.writeStringAsFile(XmlUtils.ObjToXML(new java.util.ArrayList<VmDiskListing>(Arrays.asList(disk))),
					new File(dir, "Disks_incr" + n + ".info").getPath());
		}
		Backup backup = new Backup(manager.getServiceInstance(), new SphereLogger("changeId").createLogger());
		assertEquals("52 aa/10", backup.GetChangeID(dir.getPath(), "disk-1"));
	}

	@Test
	public void restoreVmFromTheBackup() throws Exception {
		File unzip = new File(WORK, "unzip");
		unzip.mkdirs();
		String xml = manager.restoreVM("restored1", BACKUP.getAbsolutePath(), unzip.getAbsolutePath(), 1, "DC0",
				"LocalDS_0", "0", "job1", "", "", "", "", "", "VM Network", 0, "", "", "", null);
		assertTrue(xml, xml.contains("<Restore responseStatus=\"Success\" vmName=\"restored1\""));
		VirtualMachine source = vm(VM);
		VirtualMachine restored = vm("restored1");
		assertEquals(source.getConfig().getHardware().getMemoryMB(), restored.getConfig().getHardware().getMemoryMB());
		assertEquals(source.getConfig().getHardware().getNumCPU(), restored.getConfig().getHardware().getNumCPU());
		long disks = 0;
		for (VirtualDevice d : restored.getConfig().getHardware().getDevice()) {
			if (d instanceof VirtualDisk) {
				disks++;
				assertEquals(1024, ((VirtualDisk) d).getCapacityInKB());
			}
		}
		assertEquals(1, disks);
	}

	@Test
	public void restoreWithoutConfigZipAndBackupOfUnknownVmFail() throws Exception {
		File empty = new File(WORK, "empty");
		empty.mkdirs();
		String xml = manager.restoreVM("restored2", empty.getAbsolutePath(), empty.getAbsolutePath(), 0, "DC0",
				"LocalDS_0", "0", "job2", "", "", "", "", "", "VM Network", 0, "", "", "", null);
		assertTrue(xml, xml.contains("statusCode=\"" + ErrorCodes.VM_UNCOMPRESS_ZIP_FILE_FAILED.getErrorCode() + "\""));
		String unknown = manager.backupVM("00000000-0000-0000-0000-000000000000", empty.getAbsolutePath(),
				empty.getAbsolutePath(), 0, "job3", "", "", "", "", "", "", 0, 0, 0, 0, false, 1, "", false);
		assertTrue(unknown, unknown.contains("statusCode=\"" + ErrorCodes.VM_NOT_FOUND.getErrorCode() + "\""));
	}
}
