// Part of the vCenter stand-in (stubs/vcsim): what a host does with a VM's files and that the
// simulator lacks. Each VM gets a .vmx that describes it and a disk descriptor; RegisterVM
// registers what the .vmx describes; each snapshot hands out a change id per disk and keeps a
// fingerprint of the disk's blocks then, so that QueryChangedDiskAreas answers from the disk
// file itself.
package main

import (
	"bufio"
	"bytes"
	"encoding/xml"
	"fmt"
	"hash/fnv"
	"io"
	"io/ioutil"
	"log"
	"net/http"
	"net/http/httptest"
	"os"
	"path"
	"path/filepath"
	"sort"
	"strconv"
	"strings"
	"sync"

	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
	vxml "github.com/vmware/govmomi/vim25/xml"
)

const blockSize = 64 * 1024

var (
	cbtLock sync.Mutex
	// fingerprints[flat file][change sequence] = hash of each block (0 for an all-zero block)
	fingerprints = map[string]map[int][]uint64{}
	changeSeq    = 0
)

// localPath turns "[ds] dir/file" into the file under the datastore's folder.
func localPath(dsPath string) string {
	var p object.DatastorePath
	if !p.FromString(dsPath) {
		return ""
	}
	for _, e := range simulator.Map.All("Datastore") {
		d := e.(*simulator.Datastore)
		if d.Name == p.Datastore {
			return filepath.Join(d.Info.GetDatastoreInfo().Url, filepath.FromSlash(p.Path))
		}
	}
	return ""
}

// flatFile is the data file of a disk: x-flat.vmdk beside the descriptor x.vmdk.
func flatFile(descriptor string) string {
	flat := strings.TrimSuffix(descriptor, ".vmdk") + "-flat.vmdk"
	if _, err := os.Stat(flat); err == nil {
		return flat
	}
	return descriptor
}

func blockHashes(file string) []uint64 {
	f, err := os.Open(file)
	if err != nil {
		return nil
	}
	defer f.Close()
	var hashes []uint64
	buf := make([]byte, blockSize)
	for {
		n, err := io.ReadFull(f, buf)
		if n > 0 {
			zero := true
			for _, b := range buf[:n] {
				if b != 0 {
					zero = false
					break
				}
			}
			var h uint64
			if !zero {
				hf := fnv.New64a()
				hf.Write(buf[:n])
				h = hf.Sum64() | 1
			}
			hashes = append(hashes, h)
		}
		if err != nil {
			return hashes
		}
	}
}

func disks(devices []types.BaseVirtualDevice) []*types.VirtualDisk {
	var out []*types.VirtualDisk
	for _, d := range devices {
		if disk, ok := d.(*types.VirtualDisk); ok {
			out = append(out, disk)
		}
	}
	return out
}

func diskFile(disk *types.VirtualDisk) string {
	if b, ok := disk.Backing.(types.BaseVirtualDeviceFileBackingInfo); ok {
		return b.GetVirtualDeviceFileBackingInfo().FileName
	}
	return ""
}

// afterSnapshot hands out a new change id for each disk of the VM's current snapshot.
func afterSnapshot(vm *simulator.VirtualMachine) {
	if vm.Snapshot == nil || vm.Snapshot.CurrentSnapshot == nil {
		return
	}
	snap, ok := simulator.Map.Get(*vm.Snapshot.CurrentSnapshot).(*simulator.VirtualMachineSnapshot)
	if !ok {
		return
	}
	cbtLock.Lock()
	defer cbtLock.Unlock()
	devices := make([]types.BaseVirtualDevice, len(snap.Config.Hardware.Device))
	copy(devices, snap.Config.Hardware.Device)
	for i, d := range devices {
		disk, ok := d.(*types.VirtualDisk)
		if !ok {
			continue
		}
		backing, ok := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo)
		if !ok {
			continue
		}
		changeSeq++
		flat := flatFile(localPath(backing.FileName))
		if fingerprints[flat] == nil {
			fingerprints[flat] = map[int][]uint64{}
		}
		fingerprints[flat][changeSeq] = blockHashes(flat)
		id := fmt.Sprintf("52 %s/%d", strings.ReplaceAll(backing.Uuid, "-", " "), changeSeq)
		nd, nb := *disk, *backing
		nb.ChangeId = id
		nd.Backing = &nb
		devices[i] = &nd
		if live, ok := findDevice(vm.Config.Hardware.Device, disk.Key).(*types.VirtualDisk); ok {
			if lb, ok := live.Backing.(*types.VirtualDiskFlatVer2BackingInfo); ok {
				lb.ChangeId = id
			}
		}
	}
	snap.Config.Hardware.Device = devices
}

func findDevice(devices []types.BaseVirtualDevice, key int32) types.BaseVirtualDevice {
	for _, d := range devices {
		if d.GetVirtualDevice().Key == key {
			return d
		}
	}
	return nil
}

func changeSeqOf(id string) (int, bool) {
	i := strings.LastIndex(id, "/")
	if i < 0 {
		return 0, false
	}
	n, err := strconv.Atoi(id[i+1:])
	return n, err == nil
}

// queryChangedDiskAreas answers QueryChangedDiskAreas from the disk file's fingerprints.
func queryChangedDiskAreas(req *node) (string, string) {
	vm, _ := simulator.Map.Get(ref(child(req, "_this"))).(*simulator.VirtualMachine)
	snap, _ := simulator.Map.Get(ref(child(req, "snapshot"))).(*simulator.VirtualMachineSnapshot)
	if vm == nil || snap == nil {
		return "", "ManagedObjectNotFound"
	}
	key, _ := strconv.Atoi(text(req, "deviceKey"))
	start, _ := strconv.ParseInt(text(req, "startOffset"), 10, 64)
	changeID := text(req, "changeId")
	disk, _ := findDevice(snap.Config.Hardware.Device, int32(key)).(*types.VirtualDisk)
	if disk == nil {
		return "", "FileFault"
	}
	backing, _ := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo)
	if backing == nil {
		return "", "FileFault"
	}
	snapSeq, ok := changeSeqOf(backing.ChangeId)
	flat := flatFile(localPath(backing.FileName))
	cbtLock.Lock()
	now := fingerprints[flat][snapSeq]
	var before []uint64
	if changeID != "*" {
		seq, ok2 := changeSeqOf(changeID)
		var found bool
		before, found = fingerprints[flat][seq]
		ok = ok && ok2 && found
	}
	cbtLock.Unlock()
	if !ok {
		return "", "FileFault"
	}
	capacity := disk.CapacityInKB * 1024
	var b strings.Builder
	fmt.Fprintf(&b, "<returnval><startOffset>%d</startOffset><length>%d</length>", start, capacity-start)
	for i := 0; i < len(now); {
		changed := func(i int) bool {
			if i >= len(now) {
				return false
			}
			if changeID == "*" {
				return now[i] != 0
			}
			return i >= len(before) || now[i] != before[i]
		}
		if !changed(i) || int64(i+1)*blockSize <= start {
			i++
			continue
		}
		j := i
		for changed(j) {
			j++
		}
		from, to := int64(i)*blockSize, int64(j)*blockSize
		if from < start {
			from = start
		}
		if to > capacity {
			to = capacity
		}
		fmt.Fprintf(&b, "<changedArea><start>%d</start><length>%d</length></changedArea>", from, to-from)
		i = j
	}
	b.WriteString("</returnval>")
	return b.String(), ""
}

func ref(n *node) types.ManagedObjectReference {
	if n == nil {
		return types.ManagedObjectReference{}
	}
	r := types.ManagedObjectReference{Value: strings.TrimSpace(n.text)}
	for _, a := range n.attr {
		if a.Name.Local == "type" && a.Name.Space == "" {
			r.Type = a.Value
		}
	}
	return r
}

func text(n *node, name string) string {
	if c := child(n, name); c != nil {
		return strings.TrimSpace(c.text)
	}
	return ""
}

// hostKeys numbers a VM's controllers, disks and NICs as a host does (SCSI controller 1000+bus,
// its disks 2000+16*bus+unit, IDE 200+bus and 3000+2*bus+unit, SATA 15000+bus and
// 16000+30*bus+unit, NICs 4000+n), where the simulator draws them at random.
func hostKeys(vm *simulator.VirtualMachine) {
	devices := vm.Config.Hardware.Device
	keys := map[int32]int32{}
	bus := map[int32]int32{}
	base := map[int32]int32{}
	nic := int32(0)
	for _, d := range devices {
		v := d.GetVirtualDevice()
		switch c := d.(type) {
		case types.BaseVirtualSCSIController:
			b := c.GetVirtualSCSIController().BusNumber
			keys[v.Key], bus[v.Key], base[v.Key] = 1000+b, b, 2000+16*b
		case *types.VirtualIDEController:
			keys[v.Key], bus[v.Key], base[v.Key] = 200+c.BusNumber, c.BusNumber, 3000+2*c.BusNumber
		case *types.VirtualAHCIController:
			keys[v.Key], bus[v.Key], base[v.Key] = 15000+c.BusNumber, c.BusNumber, 16000+30*c.BusNumber
		case types.BaseVirtualEthernetCard:
			keys[v.Key] = 4000 + nic
			nic++
		}
	}
	for _, d := range devices {
		v := d.GetVirtualDevice()
		if _, ok := d.(*types.VirtualDisk); ok && v.UnitNumber != nil {
			if b, ok := base[v.ControllerKey]; ok {
				keys[v.Key] = b + *v.UnitNumber
			}
		}
	}
	for _, d := range devices {
		v := d.GetVirtualDevice()
		if k, ok := keys[v.ControllerKey]; ok {
			v.ControllerKey = k
		}
		if c, ok := d.(types.BaseVirtualController); ok {
			vc := c.GetVirtualController()
			for i, k := range vc.Device {
				if nk, ok := keys[k]; ok {
					vc.Device[i] = nk
				}
			}
		}
	}
	for _, d := range devices {
		v := d.GetVirtualDevice()
		if k, ok := keys[v.Key]; ok {
			v.Key = k
		}
	}
	if vm.Layout != nil {
		for i := range vm.Layout.Disk {
			if k, ok := keys[vm.Layout.Disk[i].Key]; ok {
				vm.Layout.Disk[i].Key = k
			}
		}
	}
	if vm.LayoutEx != nil {
		for i := range vm.LayoutEx.Disk {
			if k, ok := keys[vm.LayoutEx.Disk[i].Key]; ok {
				vm.LayoutEx.Disk[i].Key = k
			}
		}
	}
}

// assignUnits gives each device that a ReconfigVM_Task adds with a negative unit number the
// next free unit of its controller, as a host does (unit 7 of a SCSI controller is its own).
func assignUnits(raw []byte) []byte {
	root, err := parse(raw)
	if err != nil || len(root.kids) == 0 || child(root.kids[0], "Body") == nil {
		return raw
	}
	req := child(child(root.kids[0], "Body"), "ReconfigVM_Task")
	vm, _ := simulator.Map.Get(ref(child(req, "_this"))).(*simulator.VirtualMachine)
	if req == nil || vm == nil {
		return raw
	}
	used := map[string]bool{}
	for _, d := range vm.Config.Hardware.Device {
		if v := d.GetVirtualDevice(); v.UnitNumber != nil {
			used[fmt.Sprintf("%d/%d", v.ControllerKey, *v.UnitNumber)] = true
		}
	}
	spec := child(req, "spec")
	for _, change := range spec.kids {
		device := child(change, "device")
		if change.name.Local != "deviceChange" || device == nil {
			continue
		}
		unit := child(device, "unitNumber")
		if unit == nil || !strings.HasPrefix(strings.TrimSpace(unit.text), "-") {
			continue
		}
		ctl := text(device, "controllerKey")
		for n := 0; ; n++ {
			if n != 7 && !used[ctl+"/"+strconv.Itoa(n)] {
				used[ctl+"/"+strconv.Itoa(n)] = true
				unit.text = strconv.Itoa(n)
				break
			}
		}
	}
	var b bytes.Buffer
	b.WriteString(xml.Header)
	root.write(&b)
	return b.Bytes()
}

// ---- the .vmx and the disk descriptor ----

var controllerDev = map[string]string{
	"*types.VirtualLsiLogicController":    "lsilogic",
	"*types.VirtualLsiLogicSASController": "lsisas1068",
	"*types.ParaVirtualSCSIController":    "pvscsi",
	"*types.VirtualBusLogicController":    "buslogic",
}

var nicDev = map[string]string{
	"*types.VirtualE1000":   "e1000",
	"*types.VirtualE1000e":  "e1000e",
	"*types.VirtualVmxnet3": "vmxnet3",
	"*types.VirtualPCNet32": "vlance",
}

// controllerLabel names a controller as the .vmx does: scsi0, ide1, sata0.
func controllerLabel(devices []types.BaseVirtualDevice, key int32) string {
	d := findDevice(devices, key)
	if d == nil {
		return ""
	}
	switch c := d.(type) {
	case types.BaseVirtualSCSIController:
		return fmt.Sprintf("scsi%d", c.GetVirtualSCSIController().BusNumber)
	case *types.VirtualIDEController:
		return fmt.Sprintf("ide%d", c.BusNumber)
	case *types.VirtualAHCIController:
		return fmt.Sprintf("sata%d", c.BusNumber)
	}
	return ""
}

// writeVmx writes the .vmx that describes the VM, and a descriptor for each disk whose file is
// empty.
// A disk without a UUID gets one, as a host gives it.
func writeVmx(vm *simulator.VirtualMachine) {
	if vm.Config == nil {
		return
	}
	for _, disk := range disks(vm.Config.Hardware.Device) {
		if b, ok := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo); ok && b.Uuid == "" {
			h := fnv.New64a()
			fmt.Fprintf(h, "%s/%s", vm.Config.InstanceUuid, b.FileName)
			x := fmt.Sprintf("%016x", h.Sum64())
			b.Uuid = fmt.Sprintf("6000C29%s-%s-%s-%s-%s%s", x[:1], x[1:5], x[5:9], x[9:13], x[13:16], x[:9])
		}
	}
	file := localPath(vm.Config.Files.VmPathName)
	if file == "" {
		return
	}
	var vmxPath object.DatastorePath
	vmxPath.FromString(vm.Config.Files.VmPathName)
	dir := path.Dir(vmxPath.Path)
	hw := vm.Config.Hardware
	var b strings.Builder
	kv := func(k, v string) { fmt.Fprintf(&b, "%s = \"%s\"\n", k, v) }
	kv(".encoding", "UTF-8")
	kv("config.version", "8")
	kv("virtualHW.version", strings.TrimPrefix(vm.Config.Version, "vmx-"))
	kv("displayName", vm.Name)
	kv("guestOS", vm.Config.GuestId)
	kv("memSize", strconv.Itoa(int(hw.MemoryMB)))
	kv("numvcpus", strconv.Itoa(int(hw.NumCPU)))
	kv("cpuid.coresPerSocket", strconv.Itoa(int(hw.NumCoresPerSocket)))
	kv("uuid.bios", vm.Config.Uuid)
	kv("vc.uuid", vm.Config.InstanceUuid)
	kv("nvram", vm.Name+".nvram")
	if vm.Config.Firmware != "" {
		kv("firmware", vm.Config.Firmware)
	}
	if vm.Config.ChangeTrackingEnabled != nil && *vm.Config.ChangeTrackingEnabled {
		kv("ctkEnabled", "TRUE")
	}
	nic := 0
	for _, d := range hw.Device {
		t := fmt.Sprintf("%T", d)
		if dev, ok := controllerDev[t]; ok {
			label := controllerLabel(hw.Device, d.GetVirtualDevice().Key)
			kv(label+".present", "TRUE")
			kv(label+".virtualDev", dev)
		}
		if c, ok := d.(*types.VirtualAHCIController); ok {
			kv(fmt.Sprintf("sata%d.present", c.BusNumber), "TRUE")
		}
		if disk, ok := d.(*types.VirtualDisk); ok && disk.ControllerKey != 0 && disk.UnitNumber != nil {
			label := fmt.Sprintf("%s:%d", controllerLabel(hw.Device, disk.ControllerKey), *disk.UnitNumber)
			name := diskFile(disk)
			var p object.DatastorePath
			if p.FromString(name) && path.Dir(p.Path) == dir {
				name = path.Base(p.Path)
			}
			kv(label+".present", "TRUE")
			kv(label+".fileName", name)
			writeDescriptor(localPath(diskFile(disk)), disk.CapacityInKB, strings.TrimPrefix(vm.Config.Version, "vmx-"))
		}
		if dev, ok := nicDev[t]; ok {
			card := d.(types.BaseVirtualEthernetCard).GetVirtualEthernetCard()
			label := fmt.Sprintf("ethernet%d", nic)
			nic++
			kv(label+".present", "TRUE")
			kv(label+".virtualDev", dev)
			switch nb := card.Backing.(type) {
			case *types.VirtualEthernetCardNetworkBackingInfo:
				kv(label+".networkName", nb.DeviceName)
			case *types.VirtualEthernetCardDistributedVirtualPortBackingInfo:
				for _, e := range simulator.Map.All("DistributedVirtualPortgroup") {
					if pg := e.(*simulator.DistributedVirtualPortgroup); pg.Key == nb.Port.PortgroupKey {
						kv(label+".networkName", pg.Name)
					}
				}
			}
			kv(label+".addressType", "generated")
			kv(label+".generatedAddress", card.MacAddress)
		}
	}
	ioutil.WriteFile(file, []byte(b.String()), 0644)
}

func writeDescriptor(file string, capacityKB int64, hwVersion string) {
	if file == "" {
		return
	}
	if st, err := os.Stat(file); err != nil || st.Size() > 0 {
		return // no disk file, or one that already describes itself
	}
	flat := strings.TrimSuffix(file, ".vmdk") + "-flat.vmdk"
	if f, err := os.OpenFile(flat, os.O_CREATE|os.O_WRONLY, 0644); err == nil {
		if st, _ := f.Stat(); st != nil && st.Size() < capacityKB*1024 {
			f.Truncate(capacityKB * 1024)
		}
		f.Close()
	}
	desc := fmt.Sprintf("# Disk DescriptorFile\nversion=1\nencoding=\"UTF-8\"\nCID=fffffffe\nparentCID=ffffffff\n"+
		"createType=\"vmfs\"\n\n# Extent description\nRW %d VMFS \"%s\"\n\n# The Disk Data Base\n#DDB\n\n"+
		"ddb.adapterType = \"lsilogic\"\nddb.virtualHWVersion = \"%s\"\n", capacityKB*2, filepath.Base(flat), hwVersion)
	ioutil.WriteFile(file, []byte(desc), 0644)
}

// readVmx reads a .vmx into its keys and values.
func readVmx(file string) map[string]string {
	data, err := ioutil.ReadFile(file)
	if err != nil {
		return nil
	}
	vmx := map[string]string{}
	sc := bufio.NewScanner(bytes.NewReader(data))
	for sc.Scan() {
		line := strings.TrimSpace(sc.Text())
		i := strings.Index(line, "=")
		if i < 0 || strings.HasPrefix(line, "#") {
			continue
		}
		vmx[strings.ToLower(strings.TrimSpace(line[:i]))] = strings.Trim(strings.TrimSpace(line[i+1:]), "\"")
	}
	return vmx
}

// diskCapacityKB reads a disk's size from its data file, else from its descriptor.
func diskCapacityKB(descriptor string) int64 {
	if st, err := os.Stat(flatFile(descriptor)); err == nil && flatFile(descriptor) != descriptor {
		return st.Size() / 1024
	}
	data, _ := ioutil.ReadFile(descriptor)
	for _, line := range strings.Split(string(data), "\n") {
		f := strings.Fields(line)
		if len(f) >= 2 && (f[0] == "RW" || f[0] == "RDONLY") {
			n, _ := strconv.ParseInt(f[1], 10, 64)
			return n / 2
		}
	}
	return 0
}

// pendingDisk is a disk of the .vmx whose file is missing, with its controller's label.
type pendingDisk struct {
	controller string
	disk       *types.VirtualDisk
}

// vmxSpec is the reconfiguration that gives a registered VM what its .vmx describes, and the
// disks whose files are missing, which are attached after it.
func vmxSpec(vm *simulator.VirtualMachine, vmx map[string]string, vmxPath string) (spec types.VirtualMachineConfigSpec, missing []pendingDisk) {
	if v := vmx["guestos"]; v != "" {
		spec.GuestId = v
	}
	if v, err := strconv.Atoi(vmx["memsize"]); err == nil {
		spec.MemoryMB = int64(v)
	}
	if v, err := strconv.Atoi(vmx["numvcpus"]); err == nil {
		spec.NumCPUs = int32(v)
	}
	if v, err := strconv.Atoi(vmx["cpuid.corespersocket"]); err == nil {
		spec.NumCoresPerSocket = int32(v)
	}
	if vmx["ctkenabled"] != "" {
		spec.ChangeTrackingEnabled = types.NewBool(strings.EqualFold(vmx["ctkenabled"], "true"))
	}
	if v := vmx["firmware"]; v != "" {
		spec.Firmware = v
	}
	// the devices the simulator gave the VM make way for those of the .vmx
	for _, d := range vm.Config.Hardware.Device {
		t := fmt.Sprintf("%T", d)
		_, isNic := nicDev[t]
		_, isScsi := controllerDev[t]
		_, isDisk := d.(*types.VirtualDisk)
		if isNic || isScsi || isDisk {
			spec.DeviceChange = append(spec.DeviceChange, &types.VirtualDeviceConfigSpec{
				Operation: types.VirtualDeviceConfigSpecOperationRemove, Device: d})
		}
	}
	var p object.DatastorePath
	p.FromString(vmxPath)
	key := int32(-100)
	controllers := map[string]int32{}
	for _, d := range vm.Config.Hardware.Device {
		if c, ok := d.(*types.VirtualIDEController); ok {
			controllers[fmt.Sprintf("ide%d", c.BusNumber)] = c.Key
		}
	}
	var labels []string
	for k := range vmx {
		labels = append(labels, k)
	}
	sort.Strings(labels)
	add := func(d types.BaseVirtualDevice) {
		spec.DeviceChange = append(spec.DeviceChange, &types.VirtualDeviceConfigSpec{
			Operation: types.VirtualDeviceConfigSpecOperationAdd, Device: d})
	}
	for _, k := range labels {
		for bus := 0; bus < 4; bus++ {
			label := fmt.Sprintf("scsi%d", bus)
			if k != label+".present" || !strings.EqualFold(vmx[k], "true") {
				continue
			}
			base := types.VirtualSCSIController{SharedBus: types.VirtualSCSISharingNoSharing, ScsiCtlrUnitNumber: 7}
			base.Key, base.BusNumber = key, int32(bus)
			controllers[label] = key
			key--
			switch vmx[label+".virtualdev"] {
			case "pvscsi":
				add(&types.ParaVirtualSCSIController{VirtualSCSIController: base})
			case "lsisas1068":
				add(&types.VirtualLsiLogicSASController{VirtualSCSIController: base})
			case "buslogic":
				add(&types.VirtualBusLogicController{VirtualSCSIController: base})
			default:
				add(&types.VirtualLsiLogicController{VirtualSCSIController: base})
			}
		}
	}
	for _, k := range labels {
		if !strings.HasSuffix(k, ".filename") || !strings.Contains(k, ":") {
			continue
		}
		label := strings.TrimSuffix(k, ".filename")
		if !strings.EqualFold(vmx[label+".present"], "true") || strings.EqualFold(vmx[label+".devicetype"], "cdrom-image") {
			continue
		}
		parts := strings.SplitN(label, ":", 2)
		ctl, ok := controllers[parts[0]]
		unit, err := strconv.Atoi(parts[1])
		if !ok || err != nil || !strings.HasSuffix(strings.ToLower(vmx[k]), ".vmdk") {
			continue
		}
		name := vmx[k]
		if !strings.HasPrefix(name, "[") {
			name = fmt.Sprintf("[%s] %s", p.Datastore, path.Join(path.Dir(p.Path), name))
		}
		disk := &types.VirtualDisk{CapacityInKB: diskCapacityKB(localPath(name))}
		disk.Key, disk.ControllerKey, disk.UnitNumber = key, ctl, types.NewInt32(int32(unit))
		key--
		disk.Backing = &types.VirtualDiskFlatVer2BackingInfo{
			VirtualDeviceFileBackingInfo: types.VirtualDeviceFileBackingInfo{FileName: name},
			DiskMode:                     string(types.VirtualDiskModePersistent),
			ThinProvisioned:              types.NewBool(true),
		}
		if _, err := os.Stat(localPath(name)); err != nil {
			// a host registers a disk whose file is missing too; the simulator would refuse it
			missing = append(missing, pendingDisk{parts[0], disk})
			continue
		}
		add(disk)
	}
	for n := 0; n < 10; n++ {
		label := fmt.Sprintf("ethernet%d", n)
		if !strings.EqualFold(vmx[label+".present"], "true") {
			continue
		}
		card := types.VirtualEthernetCard{AddressType: string(types.VirtualEthernetCardMacTypeGenerated)}
		card.Key = key
		key--
		card.Backing = &types.VirtualEthernetCardNetworkBackingInfo{
			VirtualDeviceDeviceBackingInfo: types.VirtualDeviceDeviceBackingInfo{DeviceName: vmx[label+".networkname"]}}
		if v := vmx[label+".generatedaddress"]; v != "" {
			card.MacAddress = v
		}
		switch vmx[label+".virtualdev"] {
		case "vmxnet3":
			add(&types.VirtualVmxnet3{VirtualVmxnet: types.VirtualVmxnet{VirtualEthernetCard: card}})
		case "e1000e":
			add(&types.VirtualE1000e{VirtualEthernetCard: card})
		case "vlance":
			add(&types.VirtualPCNet32{VirtualEthernetCard: card})
		default:
			add(&types.VirtualE1000{VirtualEthernetCard: card})
		}
	}
	return spec, missing
}

// attachMissing attaches the disks whose files are missing to their controllers.
func attachMissing(vm *simulator.VirtualMachine, missing []pendingDisk) {
	for i, p := range missing {
		for _, d := range vm.Config.Hardware.Device {
			c, ok := d.(types.BaseVirtualController)
			if !ok || controllerLabel(vm.Config.Hardware.Device, d.GetVirtualDevice().Key) != p.controller {
				continue
			}
			p.disk.Key = int32(1<<20 + i)
			p.disk.ControllerKey = d.GetVirtualDevice().Key
			c.GetVirtualController().Device = append(c.GetVirtualController().Device, p.disk.Key)
			vm.Config.Hardware.Device = append(vm.Config.Hardware.Device, p.disk)
			break
		}
	}
}

// call sends one SOAP request to the simulator with the caller's cookies and returns the
// method's answer.
func call(inner http.Handler, orig *http.Request, body interface{}, res soap.HasFault) error {
	var b bytes.Buffer
	b.WriteString(xml.Header)
	if err := vxml.NewEncoder(&b).Encode(soap.Envelope{Body: body}); err != nil {
		return err
	}
	r := httptest.NewRequest(http.MethodPost, "/sdk", &b)
	for _, c := range orig.Cookies() {
		r.AddCookie(c)
	}
	r.Header.Set("Content-Type", "text/xml")
	r.Header.Set("SOAPAction", "urn:vim25/6.0")
	rec := httptest.NewRecorder()
	inner.ServeHTTP(rec, r)
	dec := vxml.NewDecoder(rec.Body)
	dec.TypeFunc = types.TypeFunc()
	env := soap.Envelope{Body: res}
	if err := dec.Decode(&env); err != nil {
		return err
	}
	if f := res.Fault(); f != nil {
		return fmt.Errorf("%s", f.String)
	}
	return nil
}

// registerVM registers the VM that the .vmx describes: the simulator registers a VM of that
// name, then it takes the .vmx's hardware.
func registerVM(inner http.Handler, w http.ResponseWriter, r *http.Request, req *node, raw []byte) {
	vmxPath := text(req, "path")
	file := localPath(vmxPath)
	vmx := readVmx(file)
	name := text(req, "name")
	if name == "" && vmx["displayname"] != "" {
		raw = bytes.Replace(raw, []byte("</path>"), []byte("</path><name>"+xmlEscape(vmx["displayname"])+"</name>"), 1)
	}
	if file != "" {
		if name == "" {
			name = vmx["displayname"]
		}
		// the simulator opens <name>.nvram and vmware.log beside the .vmx; a host needs neither
		for _, f := range []string{filepath.Join(filepath.Dir(file), name+".nvram"), filepath.Join(filepath.Dir(file), "vmware.log")} {
			if _, err := os.Stat(f); err != nil {
				ioutil.WriteFile(f, nil, 0644)
			}
		}
	}
	r.Body = ioutil.NopCloser(bytes.NewReader(raw))
	r.ContentLength = int64(len(raw))
	rec := httptest.NewRecorder()
	inner.ServeHTTP(rec, r)
	out := rec.Body.Bytes()
	if vm := taskVM(out); vm != nil && vmx != nil {
		takeVmx(inner, r, vm, vmx, vmxPath)
	}
	for k, v := range rec.Header() {
		w.Header()[k] = v
	}
	w.Header().Del("Content-Length")
	w.WriteHeader(rec.Code)
	w.Write(fixAnswer(out))
}

// takeVmx gives the VM what its .vmx describes, as a host does when it registers or reloads it.
func takeVmx(inner http.Handler, r *http.Request, vm *simulator.VirtualMachine, vmx map[string]string, vmxPath string) {
	spec, missing := vmxSpec(vm, vmx, vmxPath)
	res := &methods.ReconfigVM_TaskBody{}
	reconfigure := func() error {
		err := call(inner, r, &methods.ReconfigVM_TaskBody{Req: &types.ReconfigVM_Task{This: vm.Self, Spec: spec}}, res)
		if err == nil && res.Res != nil {
			if task, ok := simulator.Map.Get(res.Res.Returnval).(*simulator.Task); ok && task.Info.Error != nil {
				err = fmt.Errorf("%#v", task.Info.Error.Fault)
			}
		}
		return err
	}
	err := reconfigure()
	if err != nil && spec.GuestId != "" {
		spec.GuestId = "" // a .vmx may name its guest in a form the simulator does not know
		err = reconfigure()
	}
	if err != nil {
		log.Printf("%s: reconfigure from the .vmx: %s", vmxPath, err)
	}
	attachMissing(vm, missing)
	// a host takes the VM's UUIDs from the .vmx; vCenter keeps instance UUIDs unique
	if v := vmxUUID(vmx["uuid.bios"]); v != "" {
		vm.Config.Uuid = v
	}
	if v := vmxUUID(vmx["vc.uuid"]); v != "" && !instanceUUIDTaken(v) {
		vm.Config.InstanceUuid = v
	}
	hostKeys(vm)
	writeVmx(vm)
}

// reloadVM re-reads the VM's .vmx, as a host does on Reload.
func reloadVM(inner http.Handler, r *http.Request, req *node) {
	vm, ok := simulator.Map.Get(ref(child(req, "_this"))).(*simulator.VirtualMachine)
	if !ok || vm.Config == nil {
		return
	}
	if vmx := readVmx(localPath(vm.Config.Files.VmPathName)); vmx != nil {
		takeVmx(inner, r, vm, vmx, vm.Config.Files.VmPathName)
	}
}

// taskVM is the VM that the task named in a method's answer made.
func taskVM(answer []byte) *simulator.VirtualMachine {
	root, err := parse(answer)
	if err != nil {
		return nil
	}
	task, ok := simulator.Map.Get(findReturnval(root)).(*simulator.Task)
	if !ok || task.Info.Result == nil {
		return nil
	}
	vmRef, ok := task.Info.Result.(types.ManagedObjectReference)
	if !ok {
		return nil
	}
	vm, _ := simulator.Map.Get(vmRef).(*simulator.VirtualMachine)
	return vm
}

// vmxUUID turns a .vmx UUID such as "bb a0 8a 86 4c b4 4b 37-b7 79 c3 56 ea da 27 1f" into the
// API's form; "" when it is none.
func vmxUUID(v string) string {
	hex := strings.NewReplacer(" ", "", "-", "").Replace(strings.ToLower(v))
	if len(hex) != 32 || strings.Trim(hex, "0123456789abcdef") != "" {
		return ""
	}
	return hex[:8] + "-" + hex[8:12] + "-" + hex[12:16] + "-" + hex[16:20] + "-" + hex[20:]
}

func instanceUUIDTaken(id string) bool {
	for _, e := range simulator.Map.All("VirtualMachine") {
		if vm := e.(*simulator.VirtualMachine); vm.Config != nil && vm.Config.InstanceUuid == id {
			return true
		}
	}
	return false
}

func findReturnval(n *node) types.ManagedObjectReference {
	if n.name.Local == "returnval" {
		return ref(n)
	}
	for _, k := range n.kids {
		if r := findReturnval(k); r.Value != "" {
			return r
		}
	}
	return types.ManagedObjectReference{}
}

func xmlEscape(s string) string {
	var b bytes.Buffer
	xml.EscapeText(&b, []byte(s))
	return b.String()
}

// ---- NAS datastores ----

// createNasDatastore mounts an NFS share that is a local folder of this machine: the simulator
// mounts the folder that remotePath names, and the datastore takes the name that localPath asks.
func createNasDatastore(inner http.Handler, w http.ResponseWriter, r *http.Request, req *node, raw []byte) {
	spec := child(req, "spec")
	name, share := text(spec, "localPath"), text(spec, "remotePath")
	raw = bytes.Replace(raw, []byte("<localPath>"+xmlEscape(name)+"</localPath>"),
		[]byte("<localPath>"+xmlEscape(share)+"</localPath>"), 1)
	r.Body = ioutil.NopCloser(bytes.NewReader(raw))
	r.ContentLength = int64(len(raw))
	rec := httptest.NewRecorder()
	inner.ServeHTTP(rec, r)
	if answer, err := parse(rec.Body.Bytes()); err == nil {
		if ds, ok := simulator.Map.Get(findReturnval(answer)).(*simulator.Datastore); ok {
			ds.Name = name
			ds.Summary.Name = name
			ds.Info.GetDatastoreInfo().Name = name
		}
	}
	syncBrowsers()
	for k, v := range rec.Header() {
		w.Header()[k] = v
	}
	w.Header().Del("Content-Length")
	w.WriteHeader(rec.Code)
	w.Write(fixAnswer(rec.Body.Bytes()))
}

// removeDatastore unmounts a datastore from one host (RemoveDatastore on its datastore system) or
// from all (DestroyDatastore); a datastore that no host mounts any more leaves the inventory.
func removeDatastore(req *node, method string) string {
	var dsRef types.ManagedObjectReference
	var only *simulator.HostSystem
	if method == "DestroyDatastore" {
		dsRef = ref(child(req, "_this"))
	} else {
		dsRef = ref(child(req, "datastore"))
		for _, e := range simulator.Map.All("HostSystem") {
			if h := e.(*simulator.HostSystem); h.ConfigManager.DatastoreSystem != nil && *h.ConfigManager.DatastoreSystem == ref(child(req, "_this")) {
				only = h
			}
		}
	}
	ds, ok := simulator.Map.Get(dsRef).(*simulator.Datastore)
	if !ok {
		return "ManagedObjectNotFound"
	}
	if len(ds.Vm) > 0 {
		return "ResourceInUse"
	}
	mounted := 0
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		if only == nil || h == only {
			simulator.RemoveReference(&h.Datastore, dsRef)
			if h.ConfigManager.DatastoreSystem != nil {
				if dss, ok := simulator.Map.Get(*h.ConfigManager.DatastoreSystem).(*simulator.HostDatastoreSystem); ok {
					simulator.RemoveReference(&dss.Datastore, dsRef)
				}
			}
		}
		for _, d := range h.Datastore {
			if d == dsRef {
				mounted++
			}
		}
	}
	if mounted == 0 {
		for _, e := range simulator.Map.All("Datacenter") {
			dc := e.(*simulator.Datacenter)
			simulator.RemoveReference(&dc.Datastore, dsRef)
		}
		if ds.Parent != nil {
			if f, ok := simulator.Map.Get(*ds.Parent).(*simulator.Folder); ok {
				simulator.RemoveReference(&f.ChildEntity, dsRef)
			}
		}
		simulator.Map.Remove(dsRef)
	}
	syncBrowsers()
	return ""
}

// syncBrowsers lets each host's datastore browser list the host's datastores.
func syncBrowsers() {
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		if b, ok := simulator.Map.Get(h.DatastoreBrowser).(*simulator.HostDatastoreBrowser); ok {
			b.Datastore = append([]types.ManagedObjectReference(nil), h.Datastore...)
		}
	}
}
