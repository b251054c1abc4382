/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): only what
 * com.mimevex.rest calls. Creates the service stubs, each of which sends real HTTPS requests
 * to the vCenter's /rest endpoints (JSON answers wrapped in "value").
 */
package com.vmware.vapi.bindings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.cis.Session;
import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagModel;
import com.vmware.vapi.std.DynamicID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class StubFactory {
	private static final String TAGGING = "/com/vmware/cis/tagging/";
	private final String restUrl;

	/** restUrl: the vAPI endpoint, such as https://vcenter/rest */
	public StubFactory(String restUrl) {
		this.restUrl = restUrl;
	}

	public Object createStub(Class<?> service, final StubConfiguration config) {
		if (service == Session.class) {
			return new Session() {
				public char[] create() throws IOException {
					return call("POST", "/com/vmware/cis/session", null, config).getAsString().toCharArray();
				}
				public void delete() throws IOException {
					call("DELETE", "/com/vmware/cis/session", null, config);
				}
			};
		}
		if (service == Category.class) {
			return new Category() {
				public List<String> list() throws IOException {
					return strings(call("GET", TAGGING + "category", null, config));
				}
				public CategoryModel get(String id) throws IOException {
					return new CategoryModel(name(call("GET", TAGGING + "category/id:" + id, null, config)));
				}
			};
		}
		if (service == Tag.class) {
			return new Tag() {
				public List<String> listTagsForCategory(String categoryId) throws IOException {
					return strings(call("POST", TAGGING + "tag/id:" + categoryId + "?~action=list-tags-for-category", null, config));
				}
				public TagModel get(String id) throws IOException {
					return new TagModel(name(call("GET", TAGGING + "tag/id:" + id, null, config)));
				}
			};
		}
		if (service == TagAssociation.class) {
			return new TagAssociation() {
				public List<DynamicID> listAttachedObjects(String tagId) throws IOException {
					JsonElement value = call("POST", TAGGING + "tag-association/id:" + tagId + "?~action=list-attached-objects", "{}", config);
					List<DynamicID> ids = new ArrayList<DynamicID>();
					if (value != null) {
						for (JsonElement e : value.getAsJsonArray()) {
							JsonObject o = e.getAsJsonObject();
							ids.add(new DynamicID(o.get("type").getAsString(), o.get("id").getAsString()));
						}
					}
					return ids;
				}
			};
		}
		// Only these four services are built; any other class gives IllegalArgumentException in
		// this stub, unlike the SDK's StubFactory, which builds a stub for any generated service
		// interface.
		throw new IllegalArgumentException("no stub for " + service.getName());
	}

	private static List<String> strings(JsonElement value) {
		List<String> list = new ArrayList<String>();
		if (value != null) {
			for (JsonElement e : value.getAsJsonArray()) {
				list.add(e.getAsString());
			}
		}
		return list;
	}

	private static String name(JsonElement value) {
		return value.getAsJsonObject().get("name").getAsString();
	}

	/** Sends one request and returns its "value", or null when the answer has none. */
	private JsonElement call(String method, String path, String body, StubConfiguration config) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(restUrl + path).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Accept", "application/json");
		if (config.sessionId != null) {
			conn.setRequestProperty("vmware-api-session-id", config.sessionId);
		} else if (config.user != null) {
			String auth = config.user + ":" + config.password;
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = conn.getResponseCode();
		// Every non-2xx answer becomes an IOException in this stub, unlike the SDK, which throws
		// typed unchecked errors such as Unauthenticated or NotFound.
		if (status / 100 != 2) {
			conn.disconnect();
			throw new IOException(method + " " + path + " answered " + status);
		}
		String text = read(conn.getInputStream());
		conn.disconnect();
		if (text.trim().isEmpty()) {
			return null;
		}
		return JsonParser.parseString(text).getAsJsonObject().get("value");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
