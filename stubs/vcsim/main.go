// vCenter stand-in: govmomi's simulator (Debian's golang-github-vmware-govmomi-dev) in its VPX
// model, with a front that makes it answer as a vSphere 6.0 vCenter and its ESXi hosts answer
// yavijava 6.0.05. vCenter is a server that commands other machines and is not rebuilt here.
//
// It answers on 127.0.0.1:443; each host system is named by a loopback address where the same
// front also answers. Build and start it with stubs/vcsim/start.sh (see the README).
package main

import (
	"bytes"
	"crypto/ecdsa"
	"crypto/elliptic"
	"crypto/rand"
	"crypto/tls"
	"crypto/x509"
	"crypto/x509/pkix"
	"encoding/pem"
	"encoding/xml"
	"flag"
	"fmt"
	"html"
	"io"
	"io/ioutil"
	"log"
	"math/big"
	"net"
	"net/http"
	"net/http/httptest"
	"net/url"
	"os"
	"path/filepath"
	"regexp"
	"sort"
	"strings"
	"time"

	"github.com/vmware/govmomi/simulator"
	_ "github.com/vmware/govmomi/vapi/simulator"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/types"
)

// yavijava's view of the vim25 types: fields[type][field] = field type; returnTypes[name] = return type.
var (
	fields  = map[string]map[string]string{}
	returnTypes = map[string]string{}
)

func loadFields(file string) {
	data, err := ioutil.ReadFile(file)
	if err != nil {
		log.Fatal(err)
	}
	for _, line := range strings.Split(string(data), "\n") {
		f := strings.Fields(line)
		switch {
		case len(f) == 2 && f[0] == "T":
			if fields[f[1]] == nil {
				fields[f[1]] = map[string]string{}
			}
		case len(f) == 4 && f[0] == "F":
			fields[f[1]][f[2]] = f[3]
		case len(f) == 3 && f[0] == "M":
			returnTypes[f[1]] = f[2]
		}
	}
}

// node is one element of a SOAP answer, kept with its raw prefixes.
type node struct {
	name xml.Name
	attr []xml.Attr
	kids []*node
	text string
}

func parse(data []byte) (*node, error) {
	d := xml.NewDecoder(bytes.NewReader(data))
	root := &node{}
	stack := []*node{root}
	for {
		tok, err := d.RawToken()
		if err == io.EOF {
			break
		}
		if err != nil {
			return nil, err
		}
		top := stack[len(stack)-1]
		switch t := tok.(type) {
		case xml.StartElement:
			n := &node{name: t.Name, attr: t.Attr}
			top.kids = append(top.kids, n)
			stack = append(stack, n)
		case xml.EndElement:
			stack = stack[:len(stack)-1]
		case xml.CharData:
			top.text += string(t)
		}
	}
	return root, nil
}

func qname(n xml.Name) string {
	if n.Space == "" {
		return n.Local
	}
	return n.Space + ":" + n.Local
}

// write puts a plain "type" attribute first: yavijava reads the first attribute named type.
func (n *node) write(b *bytes.Buffer) {
	if n.name.Local == "" {
		for _, k := range n.kids {
			k.write(b)
		}
		return
	}
	attrs := append([]xml.Attr{}, n.attr...)
	sort.SliceStable(attrs, func(i, j int) bool {
		return attrs[i].Name.Space == "" && attrs[i].Name.Local == "type" && !(attrs[j].Name.Space == "" && attrs[j].Name.Local == "type")
	})
	b.WriteString("<" + qname(n.name))
	for _, a := range attrs {
		b.WriteString(" " + qname(a.Name) + `="`)
		xml.EscapeText(b, []byte(a.Value))
		b.WriteString(`"`)
	}
	b.WriteString(">")
	if len(n.kids) == 0 {
		xml.EscapeText(b, []byte(n.text))
	}
	for _, k := range n.kids {
		k.write(b)
	}
	b.WriteString("</" + qname(n.name) + ">")
}

func xsiType(n *node) string {
	for _, a := range n.attr {
		if a.Name.Local == "type" && a.Name.Space != "" && a.Name.Space != "xmlns" {
			return a.Value
		}
	}
	return ""
}

func child(n *node, name string) *node {
	for _, k := range n.kids {
		if k.name.Local == name {
			return k
		}
	}
	return nil
}

// filter drops what yavijava does not know below n, read as type typ; false drops n itself.
func filter(n *node, typ string) bool {
	if x := xsiType(n); x != "" {
		if strings.HasPrefix(x, "xsd:") {
			return true
		}
		if i := strings.LastIndex(x, ":"); i >= 0 {
			x = x[i+1:]
		}
		if fields[x] == nil {
			return false
		}
		typ = x
	}
	known := fields[typ]
	if known == nil {
		return true
	}
	kept := n.kids[:0]
	for _, k := range n.kids {
		if ft, ok := known[k.name.Local]; ok && filter(k, ft) {
			kept = append(kept, k)
		}
	}
	n.kids = kept
	if typ == "ObjectContent" {
		// vCenter answers the properties of an object in name order.
		sort.SliceStable(n.kids, func(i, j int) bool {
			a, b := n.kids[i], n.kids[j]
			if a.name.Local != "propSet" || b.name.Local != "propSet" {
				return false
			}
			return child(a, "name").text < child(b, "name").text
		})
	}
	return true
}

func fixAnswer(data []byte) []byte {
	root, err := parse(data)
	if err != nil || len(root.kids) == 0 {
		return data
	}
	body := child(root.kids[0], "Body")
	if body == nil {
		return data
	}
	for _, res := range body.kids {
		if res.name.Local == "Fault" {
			if detail := child(res, "detail"); detail != nil {
				for _, f := range detail.kids {
					filter(f, strings.TrimSuffix(f.name.Local, "Fault"))
				}
			}
			continue
		}
		m := strings.TrimSuffix(res.name.Local, "Response")
		rt := returnTypes[strings.ToLower(m[:1])+m[1:]]
		for _, rv := range res.kids {
			filter(rv, rt)
		}
	}
	var b bytes.Buffer
	b.WriteString(xml.Header)
	root.write(&b)
	return b.Bytes()
}

var negativeUnit = regexp.MustCompile(`<unitNumber>-[0-9]+</unitNumber>`)

// requestMethod is the method element of a SOAP request, with its parameters as children.
func requestMethod(raw []byte) *node {
	root, err := parse(raw)
	if err != nil || len(root.kids) == 0 {
		return nil
	}
	if body := child(root.kids[0], "Body"); body != nil && len(body.kids) > 0 {
		return body.kids[0]
	}
	return nil
}

// writeAnswer writes the stand-in's own answer to a method, or a fault of the given type.
func writeAnswer(w http.ResponseWriter, method, answer, fault string) {
	w.Header().Set("Content-Type", "text/xml; charset=utf-8")
	body := fmt.Sprintf("<%sResponse xmlns=\"urn:vim25\">%s</%sResponse>", method, answer, method)
	if fault != "" {
		w.WriteHeader(http.StatusInternalServerError)
		body = fmt.Sprintf("<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>%s</faultstring>"+
			"<detail><%sFault xmlns=\"urn:vim25\" xsi:type=\"%s\"></%sFault></detail></soapenv:Fault>", fault, fault, fault, fault)
	}
	fmt.Fprintf(w, "%s<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "+
		"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"+
		"<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>", xml.Header, body)
}

// folderListing answers GET /folder… as an ESXi host does: datacenters, then datastores, then
// the files and folders of a datastore path, each as a link.
func folderListing(w http.ResponseWriter, r *http.Request) bool {
	q := r.URL.Query()
	dc, ds := q.Get("dcPath"), q.Get("dsName")
	rel := strings.TrimPrefix(strings.TrimPrefix(r.URL.Path, "/folder"), "/")
	var links [][2]string // text, href
	switch {
	case dc == "":
		for _, e := range simulator.Map.All("Datacenter") {
			name := e.Entity().Name
			links = append(links, [2]string{name, "/folder?dcPath=" + url.QueryEscape(name)})
		}
	case ds == "":
		for _, e := range simulator.Map.All("Datastore") {
			d := e.(*simulator.Datastore)
			if datacenterOf(d.Self) == dc {
				links = append(links, [2]string{d.Name, "/folder?dcPath=" + url.QueryEscape(dc) + "&dsName=" + url.QueryEscape(d.Name)})
			}
		}
	default:
		dir := datastoreDir(dc, ds)
		if dir == "" {
			return false
		}
		p := filepath.Join(dir, filepath.FromSlash(rel))
		st, err := os.Stat(p)
		if err != nil || !st.IsDir() {
			return false
		}
		infos, _ := ioutil.ReadDir(p)
		for _, fi := range infos {
			href := "/folder/" + hostEscape(strings.TrimPrefix(rel+"/"+fi.Name(), "/")) + "?dcPath=" + url.QueryEscape(dc) + "&dsName=" + url.QueryEscape(ds)
			text := fi.Name()
			if fi.IsDir() {
				text += "/"
			}
			links = append(links, [2]string{text, href})
		}
	}
	var b strings.Builder
	b.WriteString("<html><head><title>Index of Datastore</title></head><body><table>\n")
	for _, l := range links {
		fmt.Fprintf(&b, "<tr><td><a href=\"%s\">%s</a></td></tr>\n", html.EscapeString(l[1]), html.EscapeString(l[0]))
	}
	b.WriteString("</table></body></html>\n")
	w.Header().Set("Content-Type", "text/html")
	io.WriteString(w, b.String())
	return true
}

// hostEscape escapes a datastore path as the host's links do ("." as %2e, "-" as %2d).
func hostEscape(p string) string {
	var b strings.Builder
	for _, c := range []byte(p) {
		if c == '/' || c == '_' || ('0' <= c && c <= '9') || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') {
			b.WriteByte(c)
		} else {
			fmt.Fprintf(&b, "%%%02x", c)
		}
	}
	return b.String()
}

func datacenterOf(ref types.ManagedObjectReference) string {
	for e := simulator.Map.Get(ref); e != nil; {
		me, ok := e.(mo.Entity)
		if !ok {
			return ""
		}
		if dc, ok := e.(*simulator.Datacenter); ok {
			return dc.Name
		}
		parent := me.Entity().Parent
		if parent == nil {
			return ""
		}
		e = simulator.Map.Get(*parent)
	}
	return ""
}

func datastoreDir(dc, ds string) string {
	for _, e := range simulator.Map.All("Datastore") {
		d := e.(*simulator.Datastore)
		if d.Name == ds && datacenterOf(d.Self) == dc {
			return d.Info.GetDatastoreInfo().Url
		}
	}
	return ""
}

// front wraps the simulator's handler.
func front(inner http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		switch {
		case r.URL.Path == "/" && r.Method == http.MethodGet:
			io.WriteString(w, "<html><head><title>VMware ESXi Welcome</title></head><body><h1>Welcome to VMware ESXi</h1></body></html>\n")
			return
		case strings.HasPrefix(r.URL.Path, "/folder") && r.Method == http.MethodGet:
			if folderListing(w, r) {
				return
			}
		case r.URL.Path == "/guestFile":
			serveGuestFile(w, r)
			return
		case r.ContentLength == 0 && strings.EqualFold(r.Header.Get("Expect"), "100-continue"):
			w.WriteHeader(http.StatusContinue) // as a host does, also for an empty upload
		case r.URL.Path == "/sdk" && r.Method == http.MethodPost:
			raw, _ := ioutil.ReadAll(r.Body)
			r.Body = ioutil.NopCloser(bytes.NewReader(raw))
			req := requestMethod(raw)
			method := ""
			if req != nil {
				method = req.name.Local
			}
			if method == "ReconfigVM_Task" && negativeUnit.Match(raw) {
				raw = assignUnits(raw)
				r.Body = ioutil.NopCloser(bytes.NewReader(raw))
				r.ContentLength = int64(len(raw))
				req = requestMethod(raw)
			}
			refreshGuests()
			if guestMethod[method] {
				answer, fault := guestCall(method, req, r.Host)
				writeAnswer(w, method, answer, fault)
				return
			}
			switch method {
			case "QueryChangedDiskAreas":
				answer, fault := queryChangedDiskAreas(req)
				writeAnswer(w, method, answer, fault)
				return
			case "RegisterVM_Task":
				registerVM(inner, w, r, req, raw)
				return
			case "CreateNasDatastore":
				createNasDatastore(inner, w, r, req, raw)
				return
			case "Reload":
				reloadVM(inner, r, req)
				writeAnswer(w, method, "", "")
				return
			case "RemoveDatastore", "DestroyDatastore":
				writeAnswer(w, method, "", removeDatastore(req, method))
				return
			}
			rec := httptest.NewRecorder()
			inner.ServeHTTP(rec, r)
			if root, err := parse(rec.Body.Bytes()); err == nil && strings.HasSuffix(method, "_Task") {
				if task, ok := simulator.Map.Get(findReturnval(root)).(*simulator.Task); ok && task.Info.Error != nil {
					log.Printf("%s failed: %#v", method, task.Info.Error.Fault)
				}
			}
			if method == "CreateVM_Task" {
				if vm := taskVM(rec.Body.Bytes()); vm != nil {
					hostKeys(vm)
					writeVmx(vm)
				}
			}
			if vm, ok := simulator.Map.Get(ref(child(req, "_this"))).(*simulator.VirtualMachine); ok {
				switch method {
				case "CreateSnapshot_Task":
					afterSnapshot(vm)
					writeVmx(vm)
				case "ReconfigVM_Task":
					hostKeys(vm)
					writeVmx(vm)
				}
			}
			out := fixAnswer(rec.Body.Bytes())
			for k, v := range rec.Header() {
				w.Header()[k] = v
			}
			w.Header().Del("Content-Length")
			w.WriteHeader(rec.Code)
			w.Write(out)
			return
		}
		inner.ServeHTTP(w, r)
	})
}

func makeCert(dir string, ips []string) (tls.Certificate, error) {
	certFile, keyFile := filepath.Join(dir, "standin.pem"), filepath.Join(dir, "standin.key")
	if c, err := tls.LoadX509KeyPair(certFile, keyFile); err == nil {
		return c, nil
	}
	key, err := ecdsa.GenerateKey(elliptic.P256(), rand.Reader)
	if err != nil {
		return tls.Certificate{}, err
	}
	tmpl := &x509.Certificate{
		SerialNumber:          big.NewInt(time.Now().UnixNano()),
		Subject:               pkix.Name{CommonName: "localhost", Organization: []string{"vCenter stand-in"}},
		NotBefore:             time.Now().Add(-time.Hour),
		NotAfter:              time.Now().AddDate(5, 0, 0),
		KeyUsage:              x509.KeyUsageDigitalSignature | x509.KeyUsageCertSign,
		ExtKeyUsage:           []x509.ExtKeyUsage{x509.ExtKeyUsageServerAuth},
		BasicConstraintsValid: true,
		IsCA:                  true,
		DNSNames:              []string{"localhost"},
	}
	for _, ip := range ips {
		tmpl.IPAddresses = append(tmpl.IPAddresses, net.ParseIP(ip))
	}
	der, err := x509.CreateCertificate(rand.Reader, tmpl, tmpl, &key.PublicKey, key)
	if err != nil {
		return tls.Certificate{}, err
	}
	kb, _ := x509.MarshalECPrivateKey(key)
	ioutil.WriteFile(certFile, pem.EncodeToMemory(&pem.Block{Type: "CERTIFICATE", Bytes: der}), 0644)
	ioutil.WriteFile(keyFile, pem.EncodeToMemory(&pem.Block{Type: "EC PRIVATE KEY", Bytes: kb}), 0600)
	return tls.LoadX509KeyPair(certFile, keyFile)
}

// heartbeat reports a VM's guest heartbeat as a host does, from its power and tools state
// (the simulator never sets it).
type heartbeat struct{}

func (heartbeat) Reference() types.ManagedObjectReference {
	return types.ManagedObjectReference{Type: "StandInHeartbeat", Value: "heartbeat"}
}

func (heartbeat) PutObject(o mo.Reference) { setHeartbeat(o) }

func (heartbeat) UpdateObject(o mo.Reference, _ []types.PropertyChange) { setHeartbeat(o) }

func (heartbeat) RemoveObject(types.ManagedObjectReference) {}

func setHeartbeat(o mo.Reference) {
	vm, ok := o.(*simulator.VirtualMachine)
	if !ok {
		return
	}
	status := types.ManagedEntityStatusGray
	if vm.Runtime.PowerState == types.VirtualMachinePowerStatePoweredOn && vm.Guest != nil &&
		vm.Guest.ToolsRunningStatus == string(types.VirtualMachineToolsRunningStatusGuestToolsRunning) {
		status = types.ManagedEntityStatusGreen
	}
	vm.GuestHeartbeatStatus = status
}

// hostIPs are the loopback addresses that name the model's host systems.
func hostIPs(n int) []string {
	ips := []string{}
	for i := 0; i < n; i++ {
		ips = append(ips, fmt.Sprintf("127.0.1.%d", i+1))
	}
	return ips
}

func main() {
	dir := flag.String("dir", "target/standin", "folder for the certificate and the datastores")
	fieldFile := flag.String("fields", "", "yavijava's field list (FieldList.java)")
	user := flag.String("user", "administrator@vsphere.local", "login user")
	pass := flag.String("password", "secret", "login password")
	genCert := flag.Bool("gencert", false, "only write the certificate and exit")
	watchStdin := flag.Bool("exit-on-eof", false, "exit when standard input closes (its runner ended)")
	flag.Parse()

	model := simulator.VPX()
	model.Machine = 3 // the third VM of each host is the guest jobs' own
	ips := append([]string{"127.0.0.1"}, hostIPs(model.Host+model.Cluster*model.ClusterHost)...)
	os.MkdirAll(*dir, 0755)
	cert, err := makeCert(*dir, ips)
	if err != nil {
		log.Fatal(err)
	}
	if *genCert {
		return
	}
	loadFields(*fieldFile)
	os.Setenv("TMPDIR", *dir)
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	hosts := simulator.Map.All("HostSystem")
	sort.Slice(hosts, func(i, j int) bool { return hosts[i].Entity().Name < hosts[j].Entity().Name })
	for i, e := range hosts {
		h := e.(*simulator.HostSystem)
		h.Name = ips[i+1]
		h.Summary.Config.Name = ips[i+1]
		// a host of its own model points at an ESXi browser that a vCenter does not hold
		h.DatastoreBrowser = simulator.Map.Put(&simulator.HostDatastoreBrowser{}).Reference()
	}
	// each host's local datastore of the same name is one datastore, listed once
	for _, e := range simulator.Map.All("Folder") {
		f := e.(*simulator.Folder)
		seen := map[types.ManagedObjectReference]bool{}
		kept := f.ChildEntity[:0]
		for _, c := range f.ChildEntity {
			if !seen[c] {
				seen[c] = true
				kept = append(kept, c)
			}
		}
		f.ChildEntity = kept
	}
	syncBrowsers()
	guestDir = filepath.Join(*dir, "guests")
	os.MkdirAll(guestDir, 0755)
	if gom, ok := simulator.Map.Get(types.ManagedObjectReference{Type: "GuestOperationsManager", Value: "guestOperationsManager"}).(*simulator.GuestOperationsManager); ok {
		gom.AuthManager = &types.ManagedObjectReference{Type: "GuestAuthManager", Value: "guestOperationsAuthManager"}
		gom.GuestWindowsRegistryManager = &types.ManagedObjectReference{Type: "GuestWindowsRegistryManager", Value: "guestOperationsRegistryManager"}
	}
	simulator.Map.AddHandler(heartbeat{})
	for _, e := range simulator.Map.All("VirtualMachine") {
		setHeartbeat(e)
		hostKeys(e.(*simulator.VirtualMachine))
		writeVmx(e.(*simulator.VirtualMachine))
	}
	simulator.Map.OptionManager().Setting = append(simulator.Map.OptionManager().Setting,
		&types.OptionValue{Key: "config.vpxd.hostnameUrl", Value: "https://127.0.0.1:443/sdk"})

	model.Service.RegisterEndpoints = true
	model.Service.TLS = &tls.Config{Certificates: []tls.Certificate{cert}}
	model.Service.Listen = &url.URL{Host: "127.0.0.1:0", User: url.UserPassword(*user, *pass)}
	server := model.Service.NewServer()
	defer server.Close()
	simulator.Map.SessionManager().ServiceHostName = "127.0.0.1"

	handler := front(model.Service.ServeMux)
	for _, ip := range ips {
		ln, err := tls.Listen("tcp", ip+":443", &tls.Config{Certificates: []tls.Certificate{cert}})
		if err != nil {
			log.Fatal(err)
		}
		go (&http.Server{Handler: handler}).Serve(ln)
	}
	for _, e := range simulator.Map.All("Datastore") {
		d := e.(*simulator.Datastore)
		fmt.Printf("datastore %s %s\n", d.Name, d.Info.GetDatastoreInfo().Url)
	}
	fmt.Println("READY https://127.0.0.1:443/sdk")
	if *watchStdin {
		io.Copy(ioutil.Discard, os.Stdin)
		return
	}
	select {}
}
