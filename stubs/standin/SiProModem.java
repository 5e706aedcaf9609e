/*
 * Stand-in for the SiPro power-line modem (a device): it reads SiPro frames on standard input and
 * answers on standard output, as the table in design.md says. socat gives it a pseudo-terminal.
 * Its devices come as arguments descriptor:uniqueCode (hex or decimal).
 */
package standin;

import com.cylerix.mbs.impl.services.ehs.mdriver.sipro.SiProFrameManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SiProModem {

  private static final byte[] ACK = { 0x06 };

  private int[] descriptors;
  private int[] uniqueCodes;
  // The instance id of each device; 0 while it is not enrolled.
  private int[] ids;
  private boolean loggedIn = false;
  private boolean hasHouseAddress = true;
  private boolean houseAddressMade = false;
  private Vector events = new Vector();

  public SiProModem( String[] devices ) {
    descriptors = new int[devices.length];
    uniqueCodes = new int[devices.length];
    ids = new int[devices.length];
    for (int i = 0; i < devices.length; i++) {
      int colon = devices[i].indexOf( ':' );
      descriptors[i] = Integer.decode( devices[i].substring( 0, colon ) ).intValue();
      uniqueCodes[i] = Long.decode( devices[i].substring( colon + 1 ) ).intValue();
    }
  }

  public static void main( String[] args ) throws IOException {
    new SiProModem( args ).serve( System.in, System.out );
  }

  /**
   * Answers each frame read from the input until the input ends.
   */
  public void serve( InputStream input, OutputStream out ) throws IOException {
    DataInputStream in = new DataInputStream( input );
    int sync;
    while (( sync = in.read() ) >= 0) {
      if (sync != 0xC6) continue;
      byte[] request = new byte[in.readUnsignedByte()];
      in.readFully( request );
      in.readUnsignedByte(); // the checksum
      byte[] answer = answer( request );
      if (answer == null) continue;
      out.write( SiProFrameManager.packFrame( answer ) );
      out.flush();
    }
  }

  private static boolean starts( byte[] request, int[] prefix ) {
    if (request.length < prefix.length) return false;
    for (int i = 0; i < prefix.length; i++)
      if (( request[i] & 0xFF ) != prefix[i]) return false;
    return true;
  }

  /**
   * The answer to one request: the first row of the table that fits; null gives no answer.
   */
  protected byte[] answer( byte[] req ) {
    if (starts( req, new int[] { 0x01, 0x04 } )) {
      loggedIn = true;
      return ACK;
    }
    if (!loggedIn) return new byte[] { 0x01 };
    if (starts( req, new int[] { 0x07, 0x04 } )) {
      loggedIn = false;
      return ACK;
    }
    if (starts( req, new int[] { 0x03, 0x00 } ))
      return events.isEmpty() ? ACK : ( byte[] ) events.remove( 0 );
    if (starts( req, new int[] { 0x05, 0x00 } )) {
      int status = hasHouseAddress ? ( houseAddressMade ? 2 : 0 ) : 1;
      houseAddressMade = false;
      return new byte[] { 0x05, 0x00, ( byte ) status };
    }
    if (starts( req, new int[] { 0x06, 0x00 } )) return new byte[] { 0x06, 0x00, 0x00 };
    if (starts( req, new int[] { 0x08, 0x04, 0x01 } ) || starts( req, new int[] { 0x09, 0x04, 0x01 } )) {
      hasHouseAddress = true;
      houseAddressMade = true;
      return ACK;
    }
    if (starts( req, new int[] { 0x04, 0x04 } ) && req.length > 2) {
      int dev = indexOfId( req[2] & 0xFF );
      if (dev >= 0) {
        queueEvent( dev, 0 );
        ids[dev] = 0;
      } else if (( req[2] & 0xFF ) == 0xFF) {
        hasHouseAddress = false;
        loggedIn = false;
      }
      return ACK;
    }
    if (starts( req, new int[] { 0x00, 0x82, 0x00, 0x01 } ) && req.length > 8) {
      int descriptor = ( ( req[7] & 0xFF ) << 8 ) | ( req[8] & 0xFF );
      for (int i = 0; i < ids.length; i++) {
        if (descriptors[i] != descriptor || ids[i] != 0) continue;
        int id = 1;
        while (indexOfId( id ) >= 0) id++;
        ids[i] = id;
        queueEvent( i, 1 );
      }
      return ACK;
    }
    if (req.length > 3 && req[0] == 0 && req[2] == 0 && ( req[3] == 0x03 || ( req[1] == 0 && req[3] == 0x05 ) ))
      return ACK;
    if (req.length >= 7 && req[0] == 0 && ( req[1] & 0xFF ) >= 0x80) {
      byte[] group = ( byte[] ) req.clone();
      group[0] = ( byte ) 0x80;
      events.addElement( group );
      return new byte[] { ( byte ) 0x80 };
    }
    if (req.length >= 7 && req[0] == 0) {
      if (indexOfId( req[1] & 0xFF ) < 0) return new byte[] { ( byte ) 0x82 };
      events.addElement( req.clone() );
      return new byte[] { ( byte ) 0x80 };
    }
    return new byte[] { 0x03 };
  }

  private int indexOfId( int id ) {
    for (int i = 0; i < ids.length; i++)
      if (id != 0 && ids[i] == id) return i;
    return -1;
  }

  /**
   * Queues the device's event: 00 id 00 02 00 00 07 descH descL uid3 uid2 uid1 uid0 state.
   */
  private void queueEvent( int dev, int state ) {
    int uid = uniqueCodes[dev];
    events.addElement( new byte[] { 0, ( byte ) ids[dev], 0, 0x02, 0, 0, 0x07,
      ( byte ) ( descriptors[dev] >> 8 ), ( byte ) descriptors[dev],
      ( byte ) ( uid >> 24 ), ( byte ) ( uid >> 16 ), ( byte ) ( uid >> 8 ), ( byte ) uid,
      ( byte ) state } );
  }

}
