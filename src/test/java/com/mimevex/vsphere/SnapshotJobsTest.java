/*
 * Exercises SphereManager's snapshot, power and failover calls on one VM, with reset() restoring a
 * common starting state before each test. The helpers read the VM back through a fresh inventory
 * search: snapshots() flattens the snapshot tree into names depth-first, current() gives the
 * current snapshot's managed object id, and power() gives the power state string. The tests
 * compare the manager's answers (XML, booleans, status codes) with what the inventory shows
 * afterwards. Some cases pass a UUID that matches no VM, so that calls given a VM name must find
 * the VM by that name instead.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Snapshot, power and failover jobs of SphereManager on one VM of the vCenter stand-in. */
public class SnapshotJobsTest {
	private static final String VM = "DC0_C0_RP0_VM1";
	/**
	 * Used where the tests expect no VM to match by UUID.
	 */
	private static final String UNKNOWN = "00000000-0000-0000-0000-000000000000";
	private static SphereManager manager;
	private static String uuid;

	@BeforeClass
	public static void login() throws Exception {
		manager = StandIn.login();
		uuid = vm().getConfig().getInstanceUuid();
	}

	@AfterClass
	public static void logout() throws Exception {
		manager.logout();
	}

	/** Each test starts on the VM powered on and without snapshots. */
	@Before
	public void reset() throws Exception {
		// Removes the whole tree in one task, so leftovers of any shape from an earlier test are
		// cleared.
		if (vm().getSnapshot() != null) {
			vm().removeAllSnapshots_Task().waitForTask();
		}
		// Tests that suspend or power off the VM rely on this step to start powered on again.
		if (!power().equals("poweredOn")) {
			vm().powerOnVM_Task(null).waitForTask();
		}
	}

	private static VirtualMachine vm() throws Exception {
		return (VirtualMachine) new InventoryNavigator(manager.getServiceInstance().getRootFolder())
				.searchManagedEntity("VirtualMachine", VM);
	}

	private static String power() throws Exception {
		// The enum's string form gives values such as poweredOn, poweredOff and suspended, which
		// the assertions compare against.
		return vm().getRuntime().getPowerState().toString();
	}

	private static List<String> snapshots() throws Exception {
		List<String> names = new ArrayList<String>();
		if (vm().getSnapshot() != null) {
			// getSnapshot() is null when the VM has no snapshots, and that case yields the empty
			// list the assertions expect.
			collect(vm().getSnapshot().getRootSnapshotList(), names);
		}
		return names;
	}

	private static void collect(VirtualMachineSnapshotTree[] trees, List<String> names) {
		// A null child list counts as empty. Each parent is added before its children, so a chain
		// created as s1 then s2 reads s1, s2.
		for (VirtualMachineSnapshotTree t : trees == null ? new VirtualMachineSnapshotTree[0] : trees) {
			names.add(t.getName());
			collect(t.getChildSnapshotList(), names);
		}
	}

	private static String current() throws Exception {
		// Returns the managed object id so two snapshots can be compared by value. It throws
		// NullPointerException when there is no current snapshot.
		return vm().getCurrentSnapShot().getMOR().getVal();
	}

	@Test
	public void createRevertAndDeleteSnapshots() throws Exception {
		assertTrue(manager.createSnapshotforIPMapping("s1", uuid).contains("responseStatus=\"Success\""));
		String s1 = current();
		assertTrue(manager.createSnapshotforIPMapping("s2", uuid).contains("responseStatus=\"Success\""));
		// s2 is created while s1 is current, so it sits under s1, and the depth-first walk lists
		// s1 before s2.
		assertEquals(Arrays.asList("s1", "s2"), snapshots());

		String paths = manager.getVmdkFilePath(uuid);
		// The answer must name the current snapshot's id and the VM's disk path on LocalDS_0.
		assertTrue(paths, paths.contains("Snapmor = \"" + current() + "\"")
				&& paths.contains("vmdkpath = \"[LocalDS_0] " + VM + "/disk1.vmdk\""));

		assertTrue(manager.revertToSnapshot(uuid, "s1"));
		assertEquals(s1, current());
		// Reverting to a name that is not in the tree returns false instead of throwing.
		assertFalse(manager.revertToSnapshot(uuid, "missing"));
		assertTrue(manager.deleteSnapshot(uuid, "s2"));
		// s1 is removed even though the UUID matches no VM, because the name argument is enough.
		// Afterwards both snapshots are gone, so each false result that follows holds whether the
		// cause is the UUID or the missing name.
		assertTrue(manager.deleteSnapshot(UNKNOWN, "s1", VM));
		assertEquals(new ArrayList<String>(), snapshots());
		assertFalse(manager.deleteSnapshot(UNKNOWN, "s1"));
		assertFalse(manager.deleteSnapshot(uuid, "s1"));
		String missing = manager.createSnapshotforIPMapping("s3", UNKNOWN);
		// For an unmatched UUID the create call answers with VM_UUID_NOT_FOUND's code rather than
		// throwing.
		assertTrue(missing, missing.contains("statusCode=\"" + ErrorCodes.VM_UUID_NOT_FOUND.getErrorCode() + "\""));
	}

	@Test
	public void failoverRevertPowersOffAndRevertDeletePowersOn() throws Exception {
		manager.createSnapshotforIPMapping("sgRepsnap", uuid);
		String xml = manager.revertToSnapshotforFailOver(uuid, "sgRepsnap");
		assertTrue(xml, xml.contains("responseStatus=\"Success\""));
		// Reverting for failover leaves the VM powered off.
		assertEquals("poweredOff", power());

		// Revert-and-delete powers the VM back on and removes sgRepsnap. A second call then finds
		// no such snapshot and returns SNAP_REVERT_FAILED's code.
		xml = manager.revertandDeleteSnapshot(uuid, "sgRepsnap", VM, "", true);
		assertTrue(xml, xml.contains("<Restore responseStatus=\"Success\""));
		assertEquals("poweredOn", power());
		assertEquals(new ArrayList<String>(), snapshots());

		xml = manager.revertandDeleteSnapshot(uuid, "sgRepsnap", VM, "", true);
		assertTrue(xml, xml.contains("statusCode=\"" + ErrorCodes.SNAP_REVERT_FAILED.getErrorCode() + "\""));
	}

	@Test
	public void suspendPowerOnAndBootStatus() throws Exception {
		assertTrue(manager.suspendVM(uuid, true).contains("responseStatus=\"Success\""));
		assertEquals("suspended", power());
		// Suspending a VM that is already suspended returns an empty string instead of status XML.
		// poweronVM does the same on a running VM.
		assertEquals("", manager.suspendVM(uuid, true));
		assertTrue(manager.poweronVM(uuid, true).contains("responseStatus=\"Success\""));
		assertEquals("poweredOn", power());
		assertEquals("", manager.poweronVM(uuid, true));
		// Returns 2 for the running VM and 0 for an unmatched UUID. After a power-off it returns 2
		// again and the VM is on afterwards, so this call also powers the VM on.
		assertEquals(2, manager.CheckQVRBootedVmStatus(uuid));
		assertEquals(0, manager.CheckQVRBootedVmStatus(UNKNOWN));

		vm().powerOffVM_Task().waitForTask();
		assertEquals(2, manager.CheckQVRBootedVmStatus(uuid));
		assertEquals("poweredOn", power());
	}

	@Test
	public void powerOnAfterInstantBootFollowsItsFirstState() throws Exception {
		manager.suspendVM(uuid, true); // remembers that the VM was powered on
		// Brings the suspended VM back on. After a plain power-off, the second call also ends with
		// the VM on.
		manager.PerformPowerOnVMTaskBasedOnQVRVMState(true, vm());
		assertEquals("poweredOn", power());

		vm().powerOffVM_Task().waitForTask();
		manager.PerformPowerOnVMTaskBasedOnQVRVMState(true, vm());
		assertEquals("poweredOn", power());
	}

	@Test
	public void snapshotOpsForEachOperation() throws Exception {
		// Operation 0 creates a snapshot. With the unmatched UUID it still succeeds by going
		// through the VM name.
		assertTrue(manager.SnapshotOps("sgsnap", "", uuid, VM, 0, false));
		assertTrue(manager.SnapshotOps("sgRepsnap", "", UNKNOWN, VM, 0, false));
		assertTrue(manager.SnapshotOps("sgsnap", "", uuid, VM, 2, false));
		// After operation 2 on sgsnap and operation 4 naming both snapshots, only sgsnap is left.
		// Operation 3 then removes it.
		assertTrue(manager.SnapshotOps("sgRepsnap", "sgsnap", uuid, VM, 4, false));
		assertEquals(Arrays.asList("sgsnap"), snapshots());
		assertTrue(manager.SnapshotOps("sgsnap", "", uuid, VM, 3, false));
		assertEquals(new ArrayList<String>(), snapshots());

		manager.SnapshotOps("a", "", uuid, VM, 0, false);
		manager.SnapshotOps("b", "", uuid, VM, 0, false);
		// Operation 1 on b followed by operation 6 on a leaves no snapshots.
		assertTrue(manager.SnapshotOps("b", "", uuid, VM, 1, false));
		assertTrue(manager.SnapshotOps("a", "", uuid, VM, 6, false));
		assertEquals(new ArrayList<String>(), snapshots());

		// Operation 5 ignores the names and turns on change tracking, which the next line checks.
		// Operation 7 returns false, and so does an unmatched UUID paired with an unknown name.
		assertTrue(manager.SnapshotOps("", "", uuid, VM, 5, false));
		assertTrue(vm().getConfig().getChangeTrackingEnabled());
		assertFalse(manager.SnapshotOps("x", "", uuid, VM, 7, false));
		assertFalse(manager.SnapshotOps("x", "", UNKNOWN, "nope", 0, false));
	}

	@Test
	public void permanentFailoverAndFailbackKeepOnlyForeignSnapshots() throws Exception {
		// Permanent failover and failback remove the snapshots named BDR_replica_* and keep
		// "user". Undo failback removes sgFailbackSnap and sgstununstun and also keeps "user".
		manager.SnapshotOps("BDR_replica_1", "", uuid, VM, 0, false);
		manager.SnapshotOps("user", "", uuid, VM, 0, false);
		String xml = manager.performPermanentFailover(uuid);
		assertTrue(xml, xml.contains("responseStatus=\"Success\""));
		assertEquals(Arrays.asList("user"), snapshots());

		manager.SnapshotOps("BDR_replica_2", "", uuid, VM, 0, false);
		xml = manager.performPermanentFailback(uuid);
		assertTrue(xml, xml.contains("responseStatus=\"Success\""));
		assertEquals(Arrays.asList("user"), snapshots());

		manager.SnapshotOps("sgFailbackSnap", "", uuid, VM, 0, false);
		manager.SnapshotOps("sgstununstun", "", uuid, VM, 0, false);
		assertTrue(manager.performvmundofailback(uuid));
		assertEquals(Arrays.asList("user"), snapshots());
	}
}
