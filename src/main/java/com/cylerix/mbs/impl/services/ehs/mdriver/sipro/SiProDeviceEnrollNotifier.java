/*
 * Reports one device to the table as enrolled. It uses a static cache keyed by instance id so that
 * concurrent notifiers for the same id skip their notification while one is still running.
 */
package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import com.prosyst.util.hash.HashIntObjNS;

import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;

/**
 * Class to cache and notify the enrolled SiPro devices.
 *
 */
public class SiProDeviceEnrollNotifier implements Runnable {

  static HashIntObjNS cache = new HashIntObjNS( 5 );

  private EHSDeviceProperties device;
  private EHSTableEventHandler ehsTable;

  public SiProDeviceEnrollNotifier( EHSTableEventHandler table,
                                    EHSDeviceProperties dev ) {
    device = dev;
    ehsTable = table;
  }

  public void run() {
    synchronized (cache) {
      if (cache.get( device.getInstanceId() ) != null) return;

      cache.put( device.getInstanceId(), "" );
    }
    ehsTable.notifyDevicesEnrolled( new EHSDeviceProperties[] { device } );
    // The entry is removed outside the cache monitor, after notifyDevicesEnrolled returns.
    cache.remove( device.getInstanceId() );
  }

}
