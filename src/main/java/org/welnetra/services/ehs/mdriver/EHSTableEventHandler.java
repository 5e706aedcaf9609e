package org.welnetra.services.ehs.mdriver;

import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSMessage;

/**
 * Handler of the EHS layer that a modem driver notifies about its devices.
 */
public interface EHSTableEventHandler {

  public void notifyDevicesEnrolled( EHSDeviceProperties[] devices );

  public void notifyDeviceUnenrolled( EHSDeviceProperties device );

  public void notifyDeviceEvent( EHSDeviceProperties device, EHSMessage msg );

}
