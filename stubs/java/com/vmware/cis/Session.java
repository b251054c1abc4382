/*
 * Stand-in for the vSphere Automation SDK (served by no registry here): the vAPI session
 * service that com.mimevex.rest.ServiceManager logs in and out with.
 */
package com.vmware.cis;

import java.io.IOException;

public interface Session {
	/** Logs in with the stub's user and password and returns the new session id. */
	char[] create() throws IOException;

	/** Ends the stub's session. */
	void delete() throws IOException;
}
