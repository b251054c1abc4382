package com.mimevex.vcloud;

import com.vmware.vcloud.sdk.VcloudClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a vCloud session alive: every ten minutes it asks vCloud for the organizations, which
 * resets the session's idle timeout.
 */
public class SessionManager {
	private static final long PERIOD = 10 * 60 * 1000;
	private Timer sessionTimer;

	public SessionManager(final VcloudClient vClient) {
		sessionTimer = new Timer(true);
		sessionTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					vClient.getOrgRefsByName();
				} catch (Exception e) {
					System.out.println(SessionManager.class.getSimpleName() + " :: keep alive, " + e.getMessage());
				}
			}
		}, PERIOD, PERIOD);
	}

	public void closeSession() {
		if (sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer = null;
		}
	}
}
