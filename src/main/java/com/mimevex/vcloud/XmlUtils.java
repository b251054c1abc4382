package com.mimevex.vcloud;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Map;

public class XmlUtils {

	public static String ObjToXML(Object obj) {
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		return xstream.toXML(obj);
	}

	/**
	 * Only types in this package and the alias targets may be read; aliases must match those
	 * used when writing.
	 */
	public static Object XMLtoObj(String xmlstr, Map<String, Class> aliases) {
		XStream xstream = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { XmlUtils.class.getPackage().getName() + ".*" });
		for (Map.Entry<String, Class> entry : aliases.entrySet()) {
			xstream.alias(entry.getKey(), entry.getValue());
			xstream.processAnnotations(entry.getValue());
		}
		return xstream.fromXML(xmlstr);
	}
}
