/*
 * EntityList element with a name, a numeric type and lists of tpid strings, categories and VM
 * entries.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("EntityList")
class _EntityList {
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected int type;
	@XStreamAsAttribute
	protected List<String> tpid = new ArrayList<String>();
	@XStreamAsAttribute
	protected ArrayList<_category> category = new ArrayList<_category>();
	@XStreamAsAttribute
	protected ArrayList<_VMList>  vmlist = new ArrayList<_VMList>();
	
	/**
	 * tpid is reset to null after its initializer made a list, so only category and vmlist start
	 * as empty lists.
	 */
	public _EntityList() {
		tpid = null;
		type = 0;
		name = null;
	}
}
