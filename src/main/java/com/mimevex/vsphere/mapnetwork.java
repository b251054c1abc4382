/*
 * Holds network names that XStream writes as repeated entries with no wrapping list element.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

class mapnetwork{
	@XStreamImplicit
	protected List<String>  Networks;
	}
