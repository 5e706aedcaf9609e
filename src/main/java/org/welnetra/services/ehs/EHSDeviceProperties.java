package org.welnetra.services.ehs;

/**
 * The properties of an EHS device: instance id, descriptor and unique code.
 */
public class EHSDeviceProperties {

  private byte instanceId;
  private short descriptor;
  private int uniqueCode;

  public EHSDeviceProperties( byte instanceId, short descriptor ) {
    this.instanceId = instanceId;
    this.descriptor = descriptor;
  }

  /**
   * Reads the layout that the driver's dispatcher hands on: byte 1 the instance id, bytes 2-3 the
   * descriptor and bytes 4-7 the unique code, big-endian.
   */
  public EHSDeviceProperties( byte[] dev ) {
    this( dev[1], ( short ) ( ( ( dev[2] & 0xFF ) << 8 ) | ( dev[3] & 0xFF ) ) );
    for (int i = 4; i < 8; i++)
      uniqueCode = ( uniqueCode << 8 ) | ( dev[i] & 0xFF );
  }

  public byte getInstanceId() {
    return instanceId;
  }

  public short getDeviceDescriptor() {
    return descriptor;
  }

  public int getDeviceUId() {
    return uniqueCode;
  }

  public void setUniqueCode( int code ) {
    uniqueCode = code;
  }

  /**
   * @return the lowest <code>digits</code> hex digits of the value.
   */
  public static String toHexString( int value, int digits ) {
    StringBuffer buf = new StringBuffer();
    for (int i = digits - 1; i >= 0; i--)
      buf.append( Character.forDigit( ( value >> ( i * 4 ) ) & 0xF, 16 ) );
    return buf.toString().toUpperCase();
  }

}
