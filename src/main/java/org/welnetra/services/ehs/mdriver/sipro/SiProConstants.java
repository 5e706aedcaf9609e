/*
 * Holds the numeric codes for this driver: consecutive byte event codes and two int status codes,
 * which any implementing class can use by name.
 */
package org.welnetra.services.ehs.mdriver.sipro;

public interface SiProConstants {

  /**
   * Interface fields are implicitly static, so each code is shared; values run 20 through 26
   * without gaps.
   */
  public final byte DEVICE_ENROLLMENT_STARTED       = 20;
  public final byte DEVICE_ENROLLMENT_FINISHED      = 21;
  public final byte DEVICE_ATTACHMENT_STARTED       = 22;
  public final byte DEVICE_ATTACHMENT_FINISHED      = 23;
  public final byte DUPLICATE_INSTANCE_IDS          = 24;
  public final byte POLL_TIME_DELAYED               = 25;
  public final byte EHS_COMMUNICATION_FAILED        = 26;

  /** Login error Code */
  public final int LOGIN_ERROR_CODE = 0x28;

  /** Buffer busy Code */
  public final int BUFFER_BUSY_CODE = 0x29;

}
