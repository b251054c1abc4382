/*
 * Plain stand-in for vCloud Director, which is a server that commands other machines and is not
 * rebuilt: an in-process vCloud loaded from the JSON file that the system property
 * vcloud.standin names (organizations, VDCs with storage profiles and networks, vApps, VMs and
 * the vCenter records, whose URLs are the vCenter stand-in's). start() loads it and answers
 * vCloud's versions request over plain HTTP. Ids and hrefs take vCloud's
 * shapes: urn:vcloud:org:<uuid> and <url>/api/org/<uuid>, and so on. Imported VMs live as long
 * as the JVM.
 */
package com.vmware.vcloud.sdk;

import com.google.gson.Gson;
import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInCloud {
	String url;
	String user;
	String password;
	String version;
	String description;
	List<VCenter> vcenters = new ArrayList<VCenter>();
	List<Org> orgs = new ArrayList<Org>();

	static class VCenter {
		String name, url, user, password, uuid;
	}

	static class Org {
		String name, uuid;
		List<VdcData> vdcs = new ArrayList<VdcData>();
	}

	static class VdcData {
		String name, uuid;
		List<String> storageProfiles = new ArrayList<String>();
		List<String> networks = new ArrayList<String>();
		List<VappData> vapps = new ArrayList<VappData>();
	}

	static class VappData {
		String name, uuid;
		List<VmData> vms = new ArrayList<VmData>();
	}

	static class VmData {
		String name, uuid, vcenter, moRef, status;
	}

	private static final Map<String, StandInCloud> LOADED = new HashMap<String, StandInCloud>();

	/**
	 * Starts the vCloud that vcloud.standin names: it is loaded, and it answers
	 * http://<host of its url>/api/versions on port 80 with its version.
	 */
	public static synchronized StandInCloud start() {
		String file = System.getProperty("vcloud.standin");
		if (file == null) {
			throw new VCloudRuntimeException("Connection refused: no vCloud stand-in is set (vcloud.standin)");
		}
		StandInCloud cloud = LOADED.get(file);
		if (cloud == null) {
			try (Reader in = new FileReader(file)) {
				cloud = new Gson().fromJson(in, StandInCloud.class);
			} catch (Exception e) {
				throw new VCloudRuntimeException("Connection refused: " + e.getMessage());
			}
			cloud.fillIds();
			cloud.serveVersions();
			LOADED.put(file, cloud);
		}
		return cloud;
	}

	/** The vCloud that answers at url; an unreachable URL gives VCloudRuntimeException. */
	static synchronized StandInCloud at(String url) {
		StandInCloud cloud = start();
		if (!sameHost(cloud.url, url)) {
			throw new VCloudRuntimeException("Connection refused: " + url);
		}
		return cloud;
	}

	/** Answers GET /api/versions over plain HTTP with vCloud's versions document. */
	private void serveVersions() {
		final ServerSocket server;
		try {
			server = new ServerSocket(80, 50, InetAddress.getByName(new URL(url).getHost()));
		} catch (IOException e) {
			System.err.println("vCloud stand-in: /api/versions is not answered: " + e);
			return;
		}
		final byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SupportedVersions xmlns=\"http://www.vmware.com/vcloud/versions\">"
				+ "<VersionInfo><Version>" + version + "</Version><LoginUrl>" + api() + "/sessions</LoginUrl>"
				+ "</VersionInfo></SupportedVersions>").getBytes(StandardCharsets.UTF_8);
		Thread answering = new Thread(() -> {
			while (true) {
				try (Socket client = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
					String request = in.readLine();
					String header = request;
					while (header != null && !header.isEmpty()) {
						header = in.readLine(); // the headers are not needed
					}
					boolean found = request != null && request.matches("GET /api/versions/? HTTP/1\\.[01]");
					OutputStream out = client.getOutputStream();
					out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: application/xml\r\nContent-Length: "
							+ (found ? body.length : 0) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					if (found) {
						out.write(body);
					}
				} catch (IOException e) {
					// the next request is answered
				}
			}
		}, "vCloud stand-in /api/versions");
		answering.setDaemon(true);
		answering.start();
	}

	private static boolean sameHost(String a, String b) {
		try {
			URL x = new URL(a), y = new URL(b);
			return x.getHost().equalsIgnoreCase(y.getHost()) && x.getPort() == y.getPort();
		} catch (Exception e) {
			return false;
		}
	}

	static String uuid(String uuid, String path) {
		return uuid != null ? uuid : UUID.nameUUIDFromBytes(path.getBytes()).toString();
	}

	private void fillIds() {
		for (VCenter vc : vcenters) {
			vc.uuid = uuid(vc.uuid, "vc/" + vc.name);
		}
		for (Org org : orgs) {
			org.uuid = uuid(org.uuid, "org/" + org.name);
			for (VdcData vdc : org.vdcs) {
				vdc.uuid = uuid(vdc.uuid, "vdc/" + org.name + "/" + vdc.name);
				for (VappData vapp : vdc.vapps) {
					vapp.uuid = uuid(vapp.uuid, "vapp/" + vdc.uuid + "/" + vapp.name);
					for (VmData vm : vapp.vms) {
						vm.uuid = uuid(vm.uuid, "vm/" + vapp.uuid + "/" + vm.name);
					}
				}
			}
		}
	}

	String api() {
		return url.replaceAll("/+$", "") + "/api";
	}

	ReferenceType ref(Org o) {
		return new ReferenceType(api() + "/org/" + o.uuid, "urn:vcloud:org:" + o.uuid, o.name, "application/vnd.vmware.vcloud.org+xml");
	}

	ReferenceType ref(VdcData v) {
		return new ReferenceType(api() + "/vdc/" + v.uuid, "urn:vcloud:vdc:" + v.uuid, v.name, "application/vnd.vmware.vcloud.vdc+xml");
	}

	ReferenceType ref(VappData v) {
		return new ReferenceType(api() + "/vApp/vapp-" + v.uuid, "urn:vcloud:vapp:" + v.uuid, v.name, "application/vnd.vmware.vcloud.vApp+xml");
	}

	ReferenceType ref(VmData v) {
		return new ReferenceType(api() + "/vApp/vm-" + v.uuid, "urn:vcloud:vm:" + v.uuid, v.name, "application/vnd.vmware.vcloud.vm+xml");
	}

	ReferenceType ref(VCenter v) {
		return new ReferenceType(api() + "/admin/extension/vimServer/" + v.uuid, "urn:vcloud:vimserver:" + v.uuid, v.name,
				"application/vnd.vmware.admin.vmwvirtualcenter+xml");
	}

	/** The uuid in an id (urn:vcloud:kind:uuid) or an href (…/kind/[prefix-]uuid). */
	static String uuidOf(String idOrHref) {
		if (idOrHref == null) {
			return "";
		}
		String last = idOrHref.substring(Math.max(idOrHref.lastIndexOf(':'), idOrHref.lastIndexOf('/')) + 1);
		return last.replaceFirst("^(vapp|vm)-", "");
	}

	Org org(String idOrHref) throws VCloudException {
		for (Org o : orgs) {
			if (o.uuid.equals(uuidOf(idOrHref))) {
				return o;
			}
		}
		throw new VCloudException("404 Not Found: organization " + idOrHref);
	}

	VdcData vdc(String idOrHref) throws VCloudException {
		for (Org o : orgs) {
			for (VdcData v : o.vdcs) {
				if (v.uuid.equals(uuidOf(idOrHref))) {
					return v;
				}
			}
		}
		throw new VCloudException("404 Not Found: vdc " + idOrHref);
	}

	VappData vapp(String idOrHref) throws VCloudException {
		for (Org o : orgs) {
			for (VdcData v : o.vdcs) {
				for (VappData a : v.vapps) {
					if (a.uuid.equals(uuidOf(idOrHref))) {
						return a;
					}
				}
			}
		}
		throw new VCloudException("404 Not Found: vApp " + idOrHref);
	}

	VCenter vcenter(String idOrHrefOrName) throws VCloudException {
		for (VCenter v : vcenters) {
			if (v.uuid.equals(uuidOf(idOrHrefOrName)) || v.name.equals(idOrHrefOrName)) {
				return v;
			}
		}
		throw new VCloudException("404 Not Found: vCenter " + idOrHrefOrName);
	}
}
