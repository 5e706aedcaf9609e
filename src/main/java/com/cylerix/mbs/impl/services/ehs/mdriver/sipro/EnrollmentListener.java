/*
 * Callback contract reporting a device's id, type and serial number.
 */
package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

public interface EnrollmentListener {
	public void handleDeviceAvailability(byte dev_id, short dev_type, int serial_num);
}
