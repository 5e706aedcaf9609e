/*
 * Replacement for the javax.comm API, whose jar no registry serves: an open serial port, handing
 * on to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

  private com.fazecast.jSerialComm.SerialPort port;

  SerialPort( com.fazecast.jSerialComm.SerialPort port ) {
    this.port = port;
  }

  public InputStream getInputStream() throws IOException {
    return port.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return port.getOutputStream();
  }

  /**
   * The caller reads the available bytes itself and registers no listener, so there is nothing
   * to notify.
   */
  public void notifyOnDataAvailable( boolean enable ) {
  }

  public void setSerialPortParams( int baudRate, int dataBits, int stopBits, int parity )
    throws UnsupportedCommOperationException {
    if (!port.setComPortParameters( baudRate, dataBits, stopBits, parity ))
      throw new UnsupportedCommOperationException( "Cannot set the port parameters" );
  }

  public void enableReceiveTimeout( int millis ) throws UnsupportedCommOperationException {
    if (!port.setComPortTimeouts( com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                                  millis, 0 ))
      throw new UnsupportedCommOperationException( "Cannot set the receive timeout" );
  }

  public void close() {
    port.closePort();
  }

}
