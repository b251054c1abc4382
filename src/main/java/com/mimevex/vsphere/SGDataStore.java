/*
 * Holds one datastore's accessibility, capacity, free space, name, type and URL for XML
 * serialization through XStream.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * XStream names the element SGDataStore, not the qualified class name, and writes each field as an
 * attribute.
 */
@XStreamAlias("SGDataStore")
class SGDataStore {
	@XStreamAsAttribute
	protected boolean accessible;
	@XStreamAsAttribute
	protected long capacity;
	@XStreamAsAttribute
	protected long freeSpace;
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected String type;
	@XStreamAsAttribute
	protected String url;
}
