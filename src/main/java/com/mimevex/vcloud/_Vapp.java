/*
 * The vApp as stored in the backup XML: name, id and link attributes and its VM elements inline.
 * Restore reads vms back in this order.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("vApp")
class _Vapp {
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected String id;
	@XStreamAsAttribute
	protected String link;
	@XStreamImplicit
	protected ArrayList<_Entity> vms = new ArrayList<_Entity>();

	public void addVM(_Entity item) {
		vms.add(item);
	}
}
