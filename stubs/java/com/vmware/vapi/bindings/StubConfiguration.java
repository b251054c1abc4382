/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): only what
 * com.mimevex.rest calls. Holds how a stub authenticates: user and password for the session
 * login, then the session id for every other call.
 */
package com.vmware.vapi.bindings;

public class StubConfiguration {
	final String user;
	final String password;
	final String sessionId;

	public StubConfiguration(String user, String password) {
		this.user = user;
		this.password = password;
		this.sessionId = null;
	}

	public StubConfiguration(String sessionId) {
		this.user = null;
		this.password = null;
		this.sessionId = sessionId;
	}
}
