// Part of the vCenter stand-in (stubs/vcsim): a plain stand-in for the guest OS of a VM. The
// simulator's VMs have no guest; here a VM has one when its guest folder exists:
// <stand-in folder>/guests/<VM name>/. The file .guest there holds the guest's settings, one
// key=value a line: user, password, guestFullName, ipAddress, hostName, disks (drive roots such
// as C:\,D:\), env.<NAME> (read by ReadEnvironmentVariableInGuest; env.TEMP is where
// CreateTemporaryDirectoryInGuest makes its folders) and registry.<key path>\<value name>
// (string values listed by
// ListRegistryValuesInGuest). Guest paths map under the folder: C:\a\b is C/a/b, /a/b is a/b.
// StartProgramInGuest runs the program file found there with /bin/sh, in the guest folder, with
// GUEST_ROOT set to it; the programs are those that a test or try put there.
package main

import (
	"bufio"
	"crypto/rand"
	"encoding/hex"
	"fmt"
	"io"
	"log"
	"net/http"
	"net/url"
	"os"
	"os/exec"
	"path/filepath"
	"regexp"
	"sort"
	"strconv"
	"strings"
	"sync"
	"time"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

var (
	guestDir    string
	guestLock   sync.Mutex
	processes   = map[string][]*guestProcess{} // VM name to its processes
	nextPid     = int64(1000)
	transfers   = map[string]string{} // token to local file
	drivePath   = regexp.MustCompile(`^([A-Za-z]):[\\/]?(.*)$`)
	guestMethod = map[string]bool{
		"ValidateCredentialsInGuest": true, "MakeDirectoryInGuest": true, "DeleteFileInGuest": true,
		"DeleteDirectoryInGuest": true, "ListFilesInGuest": true, "InitiateFileTransferToGuest": true,
		"InitiateFileTransferFromGuest": true, "StartProgramInGuest": true, "ListProcessesInGuest": true,
		"TerminateProcessInGuest": true, "ReadEnvironmentVariableInGuest": true, "ListRegistryValuesInGuest": true,
		"CreateTemporaryDirectoryInGuest": true,
	}
)

type guestProcess struct {
	pid      int64
	name     string
	cmdLine  string
	owner    string
	start    time.Time
	end      time.Time
	exitCode int
	done     bool
	cmd      *exec.Cmd
}

// guestSettings reads a VM's .guest file; nil when the VM has no guest folder.
func guestSettings(name string) map[string]string {
	root := filepath.Join(guestDir, name)
	if st, err := os.Stat(root); err != nil || !st.IsDir() {
		return nil
	}
	settings := map[string]string{}
	f, err := os.Open(filepath.Join(root, ".guest"))
	if err != nil {
		return settings
	}
	defer f.Close()
	sc := bufio.NewScanner(f)
	for sc.Scan() {
		if i := strings.Index(sc.Text(), "="); i > 0 {
			settings[strings.TrimSpace(sc.Text()[:i])] = strings.TrimSpace(sc.Text()[i+1:])
		}
	}
	return settings
}

// refreshGuests gives each VM with a guest folder running tools and the guest's identity.
func refreshGuests() {
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		settings := guestSettings(vm.Name)
		if settings == nil || vm.Guest == nil {
			continue
		}
		running := vm.Runtime.PowerState == types.VirtualMachinePowerStatePoweredOn
		vm.Guest.ToolsStatus = types.VirtualMachineToolsStatusToolsOk
		vm.Guest.ToolsVersionStatus2 = string(types.VirtualMachineToolsVersionStatusGuestToolsCurrent)
		vm.Guest.ToolsRunningStatus = string(types.VirtualMachineToolsRunningStatusGuestToolsNotRunning)
		vm.Guest.GuestState = "notRunning"
		if running {
			vm.Guest.ToolsRunningStatus = string(types.VirtualMachineToolsRunningStatusGuestToolsRunning)
			vm.Guest.GuestState = "running"
		}
		vm.Guest.GuestOperationsReady = types.NewBool(running)
		vm.Guest.GuestFullName = settings["guestFullName"]
		if vm.Guest.GuestFullName == "" && vm.Config != nil {
			vm.Guest.GuestFullName = vm.Config.GuestFullName
		}
		vm.Guest.Disk = nil
		for _, d := range strings.Split(settings["disks"], ",") {
			if d = strings.TrimSpace(d); d != "" {
				vm.Guest.Disk = append(vm.Guest.Disk, types.GuestDiskInfo{DiskPath: d, Capacity: 1 << 30, FreeSpace: 1 << 29})
			}
		}
		vm.Guest.IpAddress = settings["ipAddress"]
		vm.Guest.HostName = settings["hostName"]
		vm.Summary.Guest = &types.VirtualMachineGuestSummary{
			GuestFullName: vm.Guest.GuestFullName, ToolsStatus: vm.Guest.ToolsStatus,
			ToolsRunningStatus: vm.Guest.ToolsRunningStatus, IpAddress: vm.Guest.IpAddress, HostName: vm.Guest.HostName,
		}
		setHeartbeat(vm)
	}
}

// guestPath maps a guest path to its file under the VM's guest folder.
func guestPath(vmName, p string) string {
	root := filepath.Join(guestDir, vmName)
	if m := drivePath.FindStringSubmatch(p); m != nil {
		return filepath.Join(root, strings.ToUpper(m[1]), filepath.FromSlash(strings.ReplaceAll(m[2], `\`, "/")))
	}
	return filepath.Join(root, filepath.FromSlash(strings.TrimPrefix(p, "/")))
}

// guestCall answers a guest operation; the second result is a fault type, "" on success.
func guestCall(method string, req *node, host string) (string, string) {
	vm, ok := simulator.Map.Get(ref(child(req, "vm"))).(*simulator.VirtualMachine)
	if !ok {
		return "", "ManagedObjectNotFound"
	}
	settings := guestSettings(vm.Name)
	if settings == nil || vm.Runtime.PowerState != types.VirtualMachinePowerStatePoweredOn {
		return "", "GuestOperationsUnavailable"
	}
	auth := child(req, "auth")
	if auth == nil || text(auth, "username") != settings["user"] || text(auth, "password") != settings["password"] {
		return "", "InvalidGuestLogin"
	}
	guestLock.Lock()
	defer guestLock.Unlock()
	switch method {
	case "ValidateCredentialsInGuest":
		return "", ""
	case "MakeDirectoryInGuest":
		dir := guestPath(vm.Name, text(req, "directoryPath"))
		if _, err := os.Stat(dir); err == nil {
			return "", "FileAlreadyExists"
		}
		if _, err := os.Stat(filepath.Dir(dir)); err != nil && text(req, "createParentDirectories") != "true" {
			return "", "FileNotFound"
		}
		if os.MkdirAll(dir, 0755) != nil {
			return "", "CannotAccessFile"
		}
		return "", ""
	case "DeleteFileInGuest", "DeleteDirectoryInGuest":
		p := guestPath(vm.Name, text(req, "filePath")+text(req, "directoryPath"))
		st, err := os.Stat(p)
		if err != nil || st.IsDir() != (method == "DeleteDirectoryInGuest") {
			return "", "FileNotFound"
		}
		if text(req, "recursive") == "true" {
			err = os.RemoveAll(p)
		} else {
			err = os.Remove(p)
		}
		if err != nil {
			return "", "DirectoryNotEmpty"
		}
		return "", ""
	case "CreateTemporaryDirectoryInGuest":
		parent := text(req, "directoryPath")
		if parent == "" {
			if parent = settings["env.TEMP"]; parent == "" {
				parent = "/tmp"
			}
		}
		b := make([]byte, 4)
		rand.Read(b)
		sep := `\`
		if strings.HasPrefix(parent, "/") {
			sep = "/"
		}
		dir := strings.TrimRight(parent, `\/`) + sep + text(req, "prefix") + hex.EncodeToString(b) + text(req, "suffix")
		if os.MkdirAll(guestPath(vm.Name, dir), 0755) != nil {
			return "", "CannotCreateFile"
		}
		return "<returnval>" + xmlEscape(dir) + "</returnval>", ""
	case "ListFilesInGuest":
		return listFiles(vm.Name, req)
	case "InitiateFileTransferToGuest":
		p := guestPath(vm.Name, text(req, "guestFilePath"))
		if _, err := os.Stat(p); err == nil && text(req, "overwrite") != "true" {
			return "", "FileAlreadyExists"
		}
		if _, err := os.Stat(filepath.Dir(p)); err != nil {
			return "", "FileNotFound"
		}
		return "<returnval>" + xmlEscape(transferURL(host, p)) + "</returnval>", ""
	case "InitiateFileTransferFromGuest":
		p := guestPath(vm.Name, text(req, "guestFilePath"))
		st, err := os.Stat(p)
		if err != nil || st.IsDir() {
			return "", "FileNotFound"
		}
		return fmt.Sprintf(`<returnval><attributes xsi:type="GuestFileAttributes"><modificationTime>%s</modificationTime></attributes>`+
			`<size>%d</size><url>%s</url></returnval>`, st.ModTime().UTC().Format(time.RFC3339), st.Size(), xmlEscape(transferURL(host, p))), ""
	case "StartProgramInGuest":
		return startProgram(vm.Name, settings, child(req, "spec"))
	case "ListProcessesInGuest":
		var pids []string
		for _, k := range req.kids {
			if k.name.Local == "pids" {
				pids = append(pids, strings.TrimSpace(k.text))
			}
		}
		var b strings.Builder
		for _, p := range processes[vm.Name] {
			if len(pids) > 0 && !contains(pids, strconv.FormatInt(p.pid, 10)) {
				continue
			}
			fmt.Fprintf(&b, "<returnval><name>%s</name><pid>%d</pid><owner>%s</owner><cmdLine>%s</cmdLine><startTime>%s</startTime>",
				xmlEscape(p.name), p.pid, xmlEscape(p.owner), xmlEscape(p.cmdLine), p.start.UTC().Format(time.RFC3339))
			if p.done {
				fmt.Fprintf(&b, "<endTime>%s</endTime><exitCode>%d</exitCode>", p.end.UTC().Format(time.RFC3339), p.exitCode)
			}
			b.WriteString("</returnval>")
		}
		return b.String(), ""
	case "TerminateProcessInGuest":
		for _, p := range processes[vm.Name] {
			if strconv.FormatInt(p.pid, 10) == text(req, "pid") {
				if !p.done && p.cmd.Process != nil {
					p.cmd.Process.Kill()
				}
				return "", ""
			}
		}
		return "", "GuestProcessNotFound"
	case "ReadEnvironmentVariableInGuest":
		var names []string
		for _, k := range req.kids {
			if k.name.Local == "names" {
				names = append(names, strings.TrimSpace(k.text))
			}
		}
		var b strings.Builder
		for _, k := range sortedKeys(settings) {
			name := strings.TrimPrefix(k, "env.")
			if name != k && (len(names) == 0 || contains(names, name)) {
				fmt.Fprintf(&b, "<returnval>%s=%s</returnval>", xmlEscape(name), xmlEscape(settings[k]))
			}
		}
		return b.String(), ""
	case "ListRegistryValuesInGuest":
		key := child(req, "keyName")
		path, bitness := text(key, "registryPath"), text(key, "wowBitness")
		var b strings.Builder
		found := false
		for _, k := range sortedKeys(settings) {
			full := strings.TrimPrefix(k, "registry.")
			i := strings.LastIndex(full, `\`)
			if full == k || i < 0 || !strings.EqualFold(full[:i], path) {
				continue
			}
			found = true
			fmt.Fprintf(&b, `<returnval><name><keyName><registryPath>%s</registryPath><wowBitness>%s</wowBitness></keyName>`+
				`<name>%s</name></name><data xsi:type="GuestRegValueStringSpec"><value>%s</value></data></returnval>`,
				xmlEscape(path), xmlEscape(bitness), xmlEscape(full[i+1:]), xmlEscape(settings[k]))
		}
		if !found {
			return "", "GuestRegistryKeyInvalid"
		}
		return b.String(), ""
	}
	return "", "NotSupported"
}

func listFiles(vmName string, req *node) (string, string) {
	p := guestPath(vmName, text(req, "filePath"))
	st, err := os.Stat(p)
	if err != nil {
		return "", "FileNotFound"
	}
	infos := []os.FileInfo{st}
	if st.IsDir() {
		f, _ := os.Open(p)
		infos, _ = f.Readdir(-1)
		f.Close()
		sort.Slice(infos, func(i, j int) bool { return infos[i].Name() < infos[j].Name() })
	}
	pattern, _ := regexp.Compile(text(req, "matchPattern"))
	var b strings.Builder
	b.WriteString("<returnval>")
	for _, fi := range infos {
		if strings.HasPrefix(fi.Name(), ".guest") || (pattern != nil && !pattern.MatchString(fi.Name())) {
			continue
		}
		kind := "file"
		if fi.IsDir() {
			kind = "directory"
		}
		fmt.Fprintf(&b, `<files><path>%s</path><type>%s</type><size>%d</size><attributes xsi:type="GuestFileAttributes">`+
			`<modificationTime>%s</modificationTime></attributes></files>`,
			xmlEscape(fi.Name()), kind, fi.Size(), fi.ModTime().UTC().Format(time.RFC3339))
	}
	b.WriteString("<remaining>0</remaining></returnval>")
	return b.String(), ""
}

// commandLineArgs splits arguments as a Windows command line does: white space parts them,
// and double quotes group words and are not passed on.
func commandLineArgs(line string) []string {
	var args []string
	var arg strings.Builder
	inArg, quoted := false, false
	for _, c := range line {
		switch {
		case c == '"':
			quoted, inArg = !quoted, true
		case (c == ' ' || c == '\t') && !quoted:
			if inArg {
				args = append(args, arg.String())
				arg.Reset()
			}
			inArg = false
		default:
			arg.WriteRune(c)
			inArg = true
		}
	}
	if inArg {
		args = append(args, arg.String())
	}
	return args
}

func startProgram(vmName string, settings map[string]string, spec *node) (string, string) {
	program := guestPath(vmName, text(spec, "programPath"))
	if st, err := os.Stat(program); err != nil || st.IsDir() {
		return "", "FileNotFound"
	}
	args := append([]string{program}, commandLineArgs(text(spec, "arguments"))...)
	cmd := exec.Command("/bin/sh", args...)
	root := filepath.Join(guestDir, vmName)
	cmd.Dir = root
	if wd := text(spec, "workingDirectory"); wd != "" {
		cmd.Dir = guestPath(vmName, wd)
	}
	cmd.Env = append(os.Environ(), "GUEST_ROOT="+root)
	for _, k := range spec.kids {
		if k.name.Local == "envVariables" {
			cmd.Env = append(cmd.Env, strings.TrimSpace(k.text))
		}
	}
	p := &guestProcess{pid: nextPid, name: filepath.Base(program), owner: settings["user"],
		cmdLine: `"` + text(spec, "programPath") + `" ` + text(spec, "arguments"), start: time.Now(), cmd: cmd}
	nextPid++
	if err := cmd.Start(); err != nil {
		return "", "CannotAccessFile"
	}
	processes[vmName] = append(processes[vmName], p)
	go func() {
		err := cmd.Wait()
		guestLock.Lock()
		defer guestLock.Unlock()
		p.done, p.end = true, time.Now()
		if exit, ok := err.(*exec.ExitError); ok {
			p.exitCode = exit.ExitCode()
		} else if err != nil {
			p.exitCode = -1
		}
		log.Printf("guest %s: %s exited with %d", vmName, p.cmdLine, p.exitCode)
	}()
	return fmt.Sprintf("<returnval>%d</returnval>", p.pid), ""
}

// transferURL hands out a URL for one file transfer; its host is "*", as a host's is.
func transferURL(host, file string) string {
	b := make([]byte, 16)
	rand.Read(b)
	token := hex.EncodeToString(b)
	transfers[token] = file
	return "https://*:443/guestFile?id=" + url.QueryEscape(filepath.Base(file)) + "&token=" + token
}

// serveGuestFile answers GET (download) and PUT (upload) of a guest file transfer.
func serveGuestFile(w http.ResponseWriter, r *http.Request) {
	guestLock.Lock()
	file, ok := transfers[r.URL.Query().Get("token")]
	guestLock.Unlock()
	if !ok {
		http.NotFound(w, r)
		return
	}
	switch r.Method {
	case http.MethodGet:
		http.ServeFile(w, r, file)
	case http.MethodPut, http.MethodPost:
		f, err := os.Create(file)
		if err != nil {
			w.WriteHeader(http.StatusInternalServerError)
			return
		}
		io.Copy(f, r.Body)
		f.Close()
	}
}

func contains(list []string, s string) bool {
	for _, v := range list {
		if v == s {
			return true
		}
	}
	return false
}

func sortedKeys(m map[string]string) []string {
	keys := make([]string, 0, len(m))
	for k := range m {
		keys = append(keys, k)
	}
	sort.Strings(keys)
	return keys
}
