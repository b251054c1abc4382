/*
 * Opens a vSphere connection through ServiceInstance, then schedules a SessionExtender for it on a
 * repeating timer. connect must come first, since it sets the instance the extender gets;
 * endSession cancels the timer and logs out.
 */
package com.mimevex.vsphere;

import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Timer;

public class SessionManager {
	ServiceInstance si;
	Timer sessionTimer = null;
	SessionExtender sessionExtd = null;
	final static int DELAY = 10;

	public ServiceInstance connect(String address, String user, String pwd)throws RemoteException, MalformedURLException{
		si = new ServiceInstance(new URL(address), user, pwd, true);
		System.out.println(this.getClass().getSimpleName()+" :: connect, ApiType --> "+si.getAboutInfo().getApiType()+", AboutInfo --> "+si.getAboutInfo().getApiVersion());
		openSession();
		return si;
	}

	private void openSession()  {
		// A repeat connect cancels the earlier extender and timer before replacing them.
		if (sessionExtd != null) {
			closeSession();
		}
		sessionTimer = new Timer();
		sessionExtd = new SessionExtender(si);
		// First run and period are both 10 * 10 * 6000 = 600000 ms, that is ten minutes.
		sessionTimer.scheduleAtFixedRate(sessionExtd, 10 * DELAY * 6000, 10 * DELAY * 6000 );
	}

	private void closeSession()  {
		if (sessionExtd != null) {
			try {
				sessionExtd.cancel();
				sessionTimer.cancel();
			} catch (Exception  e) {
			}
		}
	}

	protected void endSession() {
		if(si != null) {
			closeSession();
			si.getServerConnection().logout();
		}
		si = null;
	}
}
