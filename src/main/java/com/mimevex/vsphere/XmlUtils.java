/*
 * Static helpers that turn model objects into XML or JSON text with XStream and parse XML text
 * back into objects. Each call builds a fresh XStream instance, so aliases registered in one call
 * do not carry over into the next.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Map;

public class XmlUtils {

	public static String ObjToXML(Object obj) {
	
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		return xstream.toXML(obj);
	}

	public static String ObjToJson(Object obj, String Rootname, Class clazz) {
		XStream xstream = new XStream(new JsonHierarchicalStreamDriver() );
		// The alias is registered only when Rootname is not the empty string and clazz is
		// non-null; otherwise XStream uses its default element names.
		if(!"".equals(Rootname) && clazz != null) {
			xstream.alias(Rootname,clazz);
			
		}
		
		return xstream.toXML(obj);
	}
	
	public static String ObjToXML(Object obj, Map<String, Class> aliases) {
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		for (Map.Entry<String, Class> entry : aliases.entrySet()) {
			xstream.alias(entry.getKey(), entry.getValue());
		}
		return xstream.toXML(obj);
	}

	public static Object XMLtoObj(String xmlstr, Map<String, ? extends Class> aliases) {
		XStream xstream = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(xstream);
		// Deserialization is limited to classes of this package plus the alias target classes
		// allowed below, and both are added after the default security setup so they extend it; a
		// null aliases map throws at the loop.
		xstream.allowTypesByWildcard(new String[] { XmlUtils.class.getPackage().getName() + ".*" });
		xstream.autodetectAnnotations(true);
		for (Map.Entry<String, ? extends Class> entry : aliases.entrySet()) {
			xstream.alias(entry.getKey(), entry.getValue());
		}
		xstream.allowTypes(aliases.values().toArray(new Class[0]));
		return xstream.fromXML(xmlstr);
	}
	
}
