/*
 * Replacement for the javax.comm API, whose jar no registry serves: it hands on to jSerialComm.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

public class CommPortIdentifier {

  private com.fazecast.jSerialComm.SerialPort port;

  private CommPortIdentifier( com.fazecast.jSerialComm.SerialPort port ) {
    this.port = port;
  }

  /**
   * @throws NoSuchPortException if jSerialComm can make no port of that name.
   */
  public static CommPortIdentifier getPortIdentifier( String name ) throws NoSuchPortException {
    try {
      return new CommPortIdentifier( com.fazecast.jSerialComm.SerialPort.getCommPort( name ) );
    } catch (SerialPortInvalidPortException e) {
      throw new NoSuchPortException( name );
    }
  }

  /**
   * @throws PortInUseException if the port cannot be opened.
   */
  public SerialPort open( String owner, int timeout ) throws PortInUseException {
    if (!port.openPort()) throw new PortInUseException( port.getSystemPortPath() );
    return new SerialPort( port );
  }

}
