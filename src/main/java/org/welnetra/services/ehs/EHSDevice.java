package org.welnetra.services.ehs;

/**
 * A device of the EHS network; the EHS layer hands devices in.
 */
public interface EHSDevice {

  public EHSDeviceProperties getEHSDeviceProperties();

}
