/*
 * Organization element of the listing XML with name, id and link attributes; addVdc appends _Vdc
 * entries, which XStream writes inline with no wrapper element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("Organization")
class _Org {
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected String id;
	@XStreamAsAttribute
	protected String link;
	@XStreamImplicit
	protected ArrayList<_Vdc> vdcs = new ArrayList<_Vdc>();

	public void addVdc(_Vdc item) {
		vdcs.add(item);
	}
}
