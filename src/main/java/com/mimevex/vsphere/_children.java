/*
 * Tree node in which each child holds its own list of further children, so nodes nest to any
 * depth. name, refid and uuid start null, while the child and tpid lists start empty.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("children")
class _children {
	@XStreamAsAttribute
	protected String name = null;
	@XStreamAsAttribute
	protected String refid;
	@XStreamAsAttribute
	protected String uuid;
	@XStreamAsAttribute
	protected List<String> tpid;
	@XStreamAsAttribute
	protected ArrayList<_children> children;

	@XStreamAsAttribute
	protected int type = 0;

	public _children() {
		refid = null;
		tpid = null;
		uuid = null;
		children = new ArrayList<_children>();
		tpid = new ArrayList<String>();
	}
}
