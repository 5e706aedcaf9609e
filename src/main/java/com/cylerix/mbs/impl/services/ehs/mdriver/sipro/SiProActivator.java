/*
 * Bundle lifecycle hooks: start stores the context statically and registers a
 * SiProConnectionManager as the ConnectionManager service; stop clears the context, closes then
 * releases the manager, unregisters the service and empties the enrollment notifier's shared
 * cache.
 */
package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import org.welnetra.services.ehs.mdriver.ConnectionManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SiProActivator implements BundleActivator {
	/**
	 * Public and static, so it is readable without a reference; null before start and after stop.
	 */
	public static BundleContext context	= null;
	private SiProConnectionManager conManager;
	private ServiceRegistration siproService;
  public void start(BundleContext bc) throws Exception {
  	context=bc;
  	// Registering a ConnectionManager service.
  	this.conManager=new SiProConnectionManager(bc);
  	siproService = bc.registerService(ConnectionManager.class.getName(), this.conManager, null);
  }

  public void stop(BundleContext bc) throws Exception {
  	context=null;
  	conManager.closeConnection();
  	conManager.release();
  	conManager=null;
  	siproService.unregister(); siproService=null;
  	SiProDeviceEnrollNotifier.cache.removeAll();
  }
}
