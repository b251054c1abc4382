package com.mimevex.vsphere;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Starts the vCenter stand-in (stubs/vcsim/start.sh) once for the test JVM; it stops when the
 * JVM ends (it exits when its standard input closes).
 */
final class StandIn {
	static final String HOST = "127.0.0.1";
	static final int PORT = 443;
	static final String USER = "administrator@vsphere.local";
	static final String PASSWORD = "secret";
	/** datastore name to its local folder */
	static final Map<String, File> DATASTORES = new HashMap<String, File>();
	/** the checkout; the tests run in target/work, the product's working folder */
	static final File BASE = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
	static final File STANDIN = new File(BASE, "target/standin");
	private static Process process;

	private StandIn() {
	}

	static synchronized void start() throws Exception {
		if (process != null) {
			return;
		}
		ProcessBuilder pb = new ProcessBuilder("bash", new File(BASE, "stubs/vcsim/start.sh").getPath(), STANDIN.getPath(),
				"-exit-on-eof");
		pb.redirectErrorStream(true);
		process = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder seen = new StringBuilder();
		for (String line; (line = out.readLine()) != null;) {
			seen.append(line).append('\n');
			if (line.startsWith("datastore ")) {
				String[] f = line.split(" ", 3);
				DATASTORES.put(f[1], new File(f[2]));
			}
			if (line.startsWith("READY")) {
				Thread drain = new Thread(() -> {
					try {
						while (out.readLine() != null) {
						}
					} catch (Exception e) {
					}
				});
				drain.setDaemon(true);
				drain.start();
				return;
			}
		}
		throw new IllegalStateException("the stand-in did not start:\n" + seen);
	}

	/** A SphereManager logged in to the stand-in, as the product makes one. */
	static SphereManager login() throws Exception {
		start();
		SphereManager manager = new SphereManager("test");
		String xml = manager.login(HOST, USER, PASSWORD, PORT, true);
		if (!xml.contains("responseStatus=\"Success\"")) {
			throw new IllegalStateException(xml);
		}
		return manager;
	}

	/** Writes one 4 KB block of the byte value at offset into a disk file on the datastore. */
	static void writeBlock(File disk, long offset, int value) throws Exception {
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(disk, "rw")) {
			f.seek(offset);
			byte[] data = new byte[4096];
			java.util.Arrays.fill(data, (byte) value);
			f.write(data);
		}
	}

	/** One call to the stand-in's vAPI endpoint; returns the answer's text. */
	static String rest(String method, String path, String session, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://" + HOST + "/rest" + path).openConnection();
		conn.setRequestMethod(method);
		if (session == null) {
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		} else {
			conn.setRequestProperty("vmware-api-session-id", session);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** The "value" string of a vAPI answer such as {"value":"…"}. */
	static String value(String json) {
		return json.replaceAll("(?s).*\"value\"\\s*:\\s*\"([^\"]*)\".*", "$1");
	}
}
