package com.mimevex.vcloud;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CloudUtils {

	/**
	 * The API versions that vCloud's versions document lists, comma-separated, such as
	 * "1.5,5.1,5.5"; null on any failure.
	 */
	public static String getSupportedVersions(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			Document doc;
			try (InputStream in = conn.getInputStream()) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				doc = dbf.newDocumentBuilder().parse(in);
			}
			NodeList versions = doc.getElementsByTagNameNS("*", "Version");
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < versions.getLength(); i++) {
				list.append(list.length() == 0 ? "" : ",").append(versions.item(i).getTextContent().trim());
			}
			return list.length() == 0 ? null : list.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The vCenter's name on the vSphere side: the host of the record's URL, or the URL itself. */
	public static String getVcenterName(String vcUrl) {
		if (vcUrl == null) {
			return "";
		}
		try {
			return new URL(vcUrl).getHost();
		} catch (Exception e) {
			return vcUrl;
		}
	}

	/** The id of an entity from its href: …/api/org/<uuid> gives urn:vcloud:org:<uuid>. */
	public static String hrefToId(String href) {
		String[] parts = href.split("/");
		String kind = parts[parts.length - 2].toLowerCase();
		String uuid = parts[parts.length - 1].replaceFirst("^(vapp|vm)-", "");
		if (kind.equals("vapp") && parts[parts.length - 1].startsWith("vm-")) {
			kind = "vm";
		}
		return "urn:vcloud:" + kind + ":" + uuid;
	}

	/** The admin view of a VDC reference: …/api/vdc/<uuid> becomes …/api/admin/vdc/<uuid>. */
	public static ReferenceType convertVdcToAdminVdcRef(ReferenceType vdcRef) {
		ReferenceType adminRef = new ReferenceType();
		adminRef.setHref(vdcRef.getHref().replace("/api/vdc/", "/api/admin/vdc/"));
		adminRef.setId(vdcRef.getId());
		adminRef.setName(vdcRef.getName());
		adminRef.setType("application/vnd.vmware.admin.vdc+xml");
		return adminRef;
	}
}
