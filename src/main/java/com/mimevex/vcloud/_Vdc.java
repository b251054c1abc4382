/*
 * Vdc element of the listing XML with name, id and link attributes; addVapp appends _Vapp entries,
 * which XStream writes inline as vApp elements.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("Vdc")
class _Vdc {
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected String id;
	@XStreamAsAttribute
	protected String link;
	@XStreamImplicit
	protected ArrayList<_Vapp> vapps = new ArrayList<_Vapp>();

	public void addVapp(_Vapp item) {
		vapps.add(item);
	}
}
