/*
 * Runs one replication chain entirely inside @BeforeClass and keeps each job's XML answer in
 * static fields. The tests only inspect those answers and the resulting inventory, so they can run
 * in any order. The source disk gets block writes before each job, and the source's memory is
 * raised before the incremental run. This lets the tests check that exactly the changed extent and
 * the new configuration reach the replica. Changed-block files from both incremental runs are
 * copied under WORK for changedAreas. The unknown-VM, compatibility and migration tests make their
 * own calls; the migration reuses Disks_full.info left by the full run.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Replication, failback and migration on the vCenter stand-in, which is both the source
 * (login) and the target (replica_login). The chain runs as the product runs it: replicate in
 * full, mark the target's replication point, replicate incrementally, then fail back in full
 * and incrementally from the replica.
 */
public class ReplicationTest {
	private static final String SOURCE = "DC0_C0_RP0_VM0";
	/**
	 * Absolute, so the paths handed to the jobs do not depend on the folder they are resolved
	 * against.
	 */
	private static final File WORK = new File("target/replication-test").getAbsoluteFile();
	private static SphereManager manager;
	private static String sourceUuid, replicaUuid;
	/**
	 * Answers of the four chain jobs, filled in replicateAndFailBack and read by the tests through
	 * attribute() and contains checks.
	 */
	private static String fullAnswer, incrAnswer, failbackFull, failbackIncr;

	@BeforeClass
	public static void replicateAndFailBack() throws Exception {
		manager = StandIn.login();
		manager.replica_login(StandIn.HOST, StandIn.USER, StandIn.PASSWORD, StandIn.PORT, true);
		// Clearing WORK matters because copy() calls Files.copy without REPLACE_EXISTING, which
		// throws if a blockinfo copy from a previous run is still there.
		if (WORK.exists()) {
			FileUtils.deleteFolder(WORK);
		}
		File work = new File(WORK, "replica");
		File diskInfo = new File(WORK, "replica_DiskInfo");
		work.mkdirs();
		diskInfo.mkdirs();
		sourceUuid = vm(SOURCE).getConfig().getInstanceUuid();
		File sourceDisk = new File(StandIn.DATASTORES.get("LocalDS_0"), SOURCE + "/disk1-flat.vmdk");
		// These two writes happen before the full run and travel with it. The incremental check
		// expects exactly one extent, so neither may show up there.
		StandIn.writeBlock(sourceDisk, 0, 9);
		StandIn.writeBlock(sourceDisk, 200000, 9);
		fullAnswer = replicate(work, diskInfo, 0, "", "");
		// The new VM's UUID comes back in the full answer and addresses the replica in every later
		// call.
		replicaUuid = attribute(fullAnswer, "tarVMInstUuid");
		// the product marks the replication point on the target once the data is written
		manager.SnapshotOps(attribute(fullAnswer, "tarVMSnapName"), "", replicaUuid, "replica1", 0, false);
		// 700000 lies in the 65536-byte extent that starts at 655360 (10 × 65536) and ends before
		// 720896 (11 × 65536). That extent is the one the incremental test expects.
		StandIn.writeBlock(sourceDisk, 700000, 9);
		VirtualMachineConfigSpec memory = new VirtualMachineConfigSpec();
		// Raising memory by 16 MB between the runs makes the incremental run carry configuration
		// as well as data. The tests require replica and source memory to match afterwards.
		memory.setMemoryMB(vm(SOURCE).getConfig().getHardware().getMemoryMB() + 16L);
		vm(SOURCE).reconfigVM_Task(memory).waitForTask();
		// Increment 1 targets the existing replica by UUID and passes the snapshot name from the
		// full answer as the target snapshot.
		incrAnswer = replicate(work, diskInfo, 1, replicaUuid, attribute(fullAnswer, "tarVMSnapName"));
		// Saves the work folder's file ending in _incr1.blockinfo, skipping ReStOrEd- files, under
		// a fixed name in WORK for changedAreas.
		copy(work, "_incr1.blockinfo", "replicate_incr1.blockinfo");

		File back = new File(WORK, "failback");
		File backInfo = new File(WORK, "failback_DiskInfo");
		back.mkdirs();
		backInfo.mkdirs();
		File replicaDisk = new File(StandIn.DATASTORES.get("LocalDS_0"), "replica1/disk1-flat.vmdk");
		// This write happens before change tracking is turned on and before the full failback, and
		// the incremental failback must not report it.
		StandIn.writeBlock(replicaDisk, 100000, 9);
		manager.SnapshotOps("", "", replicaUuid, "replica1", 5, false); // CBT on the failed-over replica
		// The full failback creates failback1, and its answer's tarVMInstUuid becomes the target
		// of the incremental failback. 800000 falls in the extent at 786432 (12 × 65536), the only
		// extent the incremental failback may report.
		failbackFull = manager.failbackVM("replica1", replicaUuid, sourceUuid, back.getPath(), backInfo.getPath(),
				"failback1", "DC0", "LocalDS_0", 0, true);
		StandIn.writeBlock(replicaDisk, 800000, 9);
		failbackIncr = manager.failbackVM("replica1", replicaUuid, attribute(failbackFull, "tarVMInstUuid"),
				back.getPath(), backInfo.getPath(), "failback1", "DC0", "LocalDS_0", 1, false);
		copy(back, "_incr1.blockinfo", "failback_incr1.blockinfo");
	}

	@AfterClass
	public static void logout() throws Exception {
		// Closes the replica session first, the reverse of the login order.
		manager.replicalogout();
		manager.logout();
	}

	private static VirtualMachine vm(String name) throws Exception {
		return (VirtualMachine) new InventoryNavigator(manager.getServiceInstance().getRootFolder())
				.searchManagedEntity("VirtualMachine", name);
	}

	/** replicateVM as the product calls it: the values travel by position into Replicate.replicateVm. */
	private static String replicate(File work, File diskInfo, int increment, String target, String targetSnapshot)
			throws Exception {
		// Passes the VM's managed object id alongside its UUID. The run of empty strings and zeros
		// must keep this order, because replicateVM takes them by position.
		return manager.replicateVM(vm(SOURCE).getMOR().getVal(), sourceUuid, work.getPath(), diskInfo.getPath(),
				"replica1", "DC0", "127.0.1.1", "LocalDS_0", increment, target, targetSnapshot, "", "", "", "", "", "", 0,
				0, false, 1, "");
	}

	private static long diskCount(VirtualMachine vm) {
		// Counts only VirtualDisk devices, so other hardware such as controllers or NICs does not
		// affect the check.
		return Arrays.stream(vm.getConfig().getHardware().getDevice()).filter(d -> d instanceof VirtualDisk).count();
	}

	private static String attribute(String xml, String name) {
		// (?s) lets . span newlines. The lazy prefix stops at the first name="..." and the greedy
		// tail drops the rest, so ' tarVMName="replica1" ' with name tarVMName gives replica1. If
		// the attribute is absent nothing matches, and the whole XML comes back unchanged.
		return xml.replaceAll("(?s).*?" + name + "=\"([^\"]*)\".*", "$1");
	}

	private static void copy(File dir, String suffix, String to) throws Exception {
		for (File f : dir.listFiles()) {
			// If two files matched, the second Files.copy would throw, because both target the
			// same name in WORK.
			if (f.getName().endsWith(suffix) && !f.getName().startsWith("ReStOrEd-")) {
				Files.copy(f.toPath(), new File(WORK, to).toPath());
			}
		}
	}

	private static String changedAreas(String file) throws Exception {
		String xml = new String(Files.readAllBytes(new File(WORK, file).toPath()), StandardCharsets.UTF_8);
		// Whitespace is stripped first so the pattern, which lacks (?s), sees one line. The greedy
		// .* before <changedArea> then selects the content of the last such element, and spacing
		// in the file cannot affect the comparison with extent().
		return xml.replaceAll("\\s", "").replaceAll(".*<changedArea>(.*)</changedArea>.*", "$1");
	}

	private static String extent(long start) {
		// The serialized form of one 65536-byte DiskChangeExtent, as changedAreas returns it for a
		// single changed extent.
		return "<com.vmware.vim25.DiskChangeExtent><start>" + start + "</start><length>65536</length></com.vmware.vim25.DiskChangeExtent>";
	}

	@Test
	public void fullReplicationCreatesTheReplica() throws Exception {
		assertTrue(fullAnswer, fullAnswer.contains("responseStatus=\"Success\"") && fullAnswer.contains("tarVMName=\"replica1\""));
		VirtualMachine replica = vm("replica1");
		VirtualMachine source = vm(SOURCE);
		assertEquals(replicaUuid, replica.getConfig().getInstanceUuid());
		// Compared after the whole chain, so the replica's memory must also have followed the
		// raise made before the incremental run.
		assertEquals(source.getConfig().getHardware().getMemoryMB(), replica.getConfig().getHardware().getMemoryMB());
		assertEquals(1, diskCount(replica));
	}

	@Test
	public void incrementalReplicationCarriesOnlyTheChangedBlock() throws Exception {
		assertTrue(incrAnswer, incrAnswer.contains("responseStatus=\"Success\""));
		assertEquals(extent(655360), changedAreas("replicate_incr1.blockinfo"));
		assertEquals(vm(SOURCE).getConfig().getHardware().getMemoryMB(), vm("replica1").getConfig().getHardware().getMemoryMB());
	}

	@Test
	public void failbackFullThenIncremental() throws Exception {
		assertTrue(failbackFull, failbackFull.contains("responseStatus=\"Success\"") && failbackFull.contains("tarVMName=\"failback1\""));
		// vm() returns null when no entity has that name, so this only checks that failback1
		// exists.
		assertTrue(vm("failback1") != null);
		assertTrue(failbackIncr, failbackIncr.contains("responseStatus=\"Success\""));
		assertEquals(extent(786432), changedAreas("failback_incr1.blockinfo"));
		assertEquals(1, diskCount(vm("failback1")));
	}

	@Test
	public void replicationOfAnUnknownVmFails() throws Exception {
		File work = new File(WORK, "unknown");
		work.mkdirs();
		String xml = manager.replicateVM("vm-0", "00000000-0000-0000-0000-000000000000", work.getPath(),
				work.getPath() + "_DiskInfo", "replica2", "DC0", "127.0.1.1", "LocalDS_0", 0, "", "", "", "", "", "", "",
				"", 0, 0, false, 1, "");
		// The expected status code is read from ErrorCodes.VM_NOT_FOUND rather than written out as
		// a number.
		assertTrue(xml, xml.contains("responseStatus=\"Failed\"") && xml.contains("statusCode=\"" + ErrorCodes.VM_NOT_FOUND.getErrorCode() + "\""));
	}

	@Test
	public void compatibilityOfSourceVmsWithTheTargetHosts() {
		// The request is a VirtualMachines XML element listing UUIDs. The space after the name in
		// the check stops a longer name with the same prefix from matching.
		String xml = manager.getVmConfigDetails("<VirtualMachines><VirtualMachine VmUuid=\"" + sourceUuid
				+ "\"/></VirtualMachines>", false);
		assertTrue(xml, xml.contains("isvcenter=\"true\"") && xml.contains("vmName=\"" + SOURCE + "\" ")
				&& xml.contains("isCompatible=\"true\""));
	}

	@Test
	public void migrateAnInstantBootedVm() throws Exception {
		File qvr = new File(WORK, "qvr");
		qvr.mkdirs();
		// A small hand-written .vmx whose displayName matches the migrated1 name passed to
		// migrateVM and checked afterwards.
		Files.write(new File(qvr, "source.vmx").toPath(), ("virtualHW.version = \"13\"\nmemSize = \"64\"\n"
				+ "ethernet0.networkName = \"VM Network\"\nvc.uuid = \"\"\ndisplayName = \"migrated1\"\n").getBytes(StandardCharsets.UTF_8));
		// Disks_full.info exists only after the full replication in replicateAndFailBack wrote it
		// into replica_DiskInfo, so this test depends on that setup.
		Files.copy(new File(WORK, "replica_DiskInfo/Disks_full.info").toPath(), new File(qvr, "Disks_full.info").toPath());
		// "VM Network" matches ethernet0.networkName in the .vmx written above.
		String xml = manager.migrateVM("migrated1", qvr.getPath(), sourceUuid, 0, true, "DC0", "LocalDS_0", "0", "job5", "",
				"", "", "", "", "VM Network", "", "", "", null);
		assertTrue(xml, xml.contains("<Restore responseStatus=\"Success\" vmName=\"migrated1\""));
		assertTrue(vm("migrated1") != null);
	}
}
