package com.mimevex.vsphere;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Properties;

/**
 * A Properties that keeps its keys in the order they were read or put, so that a descriptor
 * (.vmsd, .vmdk) written back with store() keeps its line order.
 */
class OrderedProperties extends Properties {
	private static final long serialVersionUID = 1L;
	private final Map<Object, Object> ordered = new LinkedHashMap<Object, Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		ordered.put(key, value);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		ordered.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(ordered.keySet());
	}

	@Override
	public Set<Object> keySet() {
		return Collections.unmodifiableSet(ordered.keySet());
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return new AbstractSet<Map.Entry<Object, Object>>() {
			public Iterator<Map.Entry<Object, Object>> iterator() {
				return Collections.unmodifiableSet(ordered.entrySet()).iterator();
			}
			public int size() {
				return ordered.size();
			}
		};
	}
}
