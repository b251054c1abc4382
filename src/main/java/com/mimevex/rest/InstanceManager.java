/*
 * Creates a VcenterTagManager from the inherited stub factory and session stub configuration.
 */
package com.mimevex.rest;

public class InstanceManager extends ServiceManager{
	public VcenterTagManager GetTagInstance(){
		return new VcenterTagManager(vimAuth.getStubFactory(), sessionStubConfig);
	}
}
