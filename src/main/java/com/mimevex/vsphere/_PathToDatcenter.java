/*
 * Plain holder for a datacenter path string, with no XStream annotations.
 */
package com.mimevex.vsphere;

class _PathToDatcenter {
	public String dataCenterPath = null;

	public _PathToDatcenter() {
	}
}
