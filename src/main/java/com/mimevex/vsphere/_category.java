/*
 * Category element with a name, a type number defaulting to 0 and a list of child nodes that
 * starts empty rather than null.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;

@XStreamAlias("Category")
class _category {
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected int ctype = 0;
	@XStreamAsAttribute
	protected ArrayList<_children> children;

	public _category() {
		name = null;
		children = new ArrayList<_children>();
	}
}
