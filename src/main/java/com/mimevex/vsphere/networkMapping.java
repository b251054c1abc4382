/*
 * Network element whose names are written directly as repeated children, without a wrapper for the
 * list.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("Network")
class networkMapping {
	@XStreamImplicit
	protected List<String> NetworkNames;
}
