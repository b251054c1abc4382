package com.mimevex.rest;

import com.vmware.cis.Session;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;

/**
 * A session with the vSphere Automation (vAPI) endpoint of a vCenter, https://<host>/rest.
 * Subclasses create their service stubs from vimAuth's stub factory with sessionStubConfig.
 */
public class ServiceManager {
	protected VapiAuthentication vimAuth = null;
	protected StubConfiguration sessionStubConfig = null;

	/** The vAPI endpoint of one vCenter and the stub factory for it. */
	protected static class VapiAuthentication {
		private final StubFactory stubFactory;
		private Session session = null;

		VapiAuthentication(String host) {
			stubFactory = new StubFactory("https://" + host + "/rest");
		}

		public StubFactory getStubFactory() {
			return stubFactory;
		}
	}

	public void login(String host, String userName, String password) throws Exception {
		VapiAuthentication auth = new VapiAuthentication(host);
		auth.session = (Session) auth.getStubFactory().createStub(Session.class,
				new StubConfiguration(userName, password));
		StubConfiguration config = new StubConfiguration(new String(auth.session.create()));
		auth.session = (Session) auth.getStubFactory().createStub(Session.class, config);
		vimAuth = auth;
		sessionStubConfig = config;
	}

	/** Ends the session; does nothing when there is none (a failed login). */
	public void logout() {
		if (vimAuth == null || vimAuth.session == null) {
			return;
		}
		try {
			vimAuth.session.delete();
		} catch (Exception e) {
			System.out.println(this.getClass().getSimpleName() + " :: logout, " + e.getMessage());
		}
		vimAuth = null;
		sessionStubConfig = null;
	}
}
