/*
 * Stand-in for the EHS layer, the program that loads the driver: it starts Apache Felix with Felix
 * Configuration Admin, installs and starts the driver's bundle jar, sets comPort to the given port,
 * prints what the driver reports and runs typed commands, one a line.
 * Arguments: PORT BUNDLE_JAR SETTINGS_DIR
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.felix.cm.impl.Activator;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSGroupMessagesListener;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.mdriver.ConnectionListener;
import org.welnetra.services.ehs.mdriver.ConnectionManager;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;

public class EHSLayer implements ConnectionListener, EHSGroupMessagesListener, EHSTableEventHandler {

  /**
   * The packages that the driver's bundle takes from this program.
   */
  public static final String PACKAGES = "org.welnetra.services.ehs,org.welnetra.services.ehs.mdriver,"
    + "org.welnetra.services.ehs.util,org.osgi.service.cm;version=1.6,com.prosyst.util.hash,"
    + "com.prosyst.util.ref,com.prosyst.util.threadpool,com.prosyst.util.time,javax.comm";

  public static void main( String[] args ) throws Exception {
    Path tmp = Files.createTempDirectory( "ehs-layer" );
    Path cm = tmp.resolve( "cm" );
    Path settings = new File( args[2] ).toPath();
    Iterator files = Files.walk( settings ).iterator();
    while (files.hasNext()) {
      Path file = ( Path ) files.next();
      Files.copy( file, cm.resolve( settings.relativize( file ).toString() ) );
    }

    Map config = new HashMap();
    config.put( Constants.FRAMEWORK_STORAGE, tmp.resolve( "cache" ).toString() );
    config.put( Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PACKAGES );
    config.put( "felix.cm.dir", cm.toString() );
    config.put( "felix.systembundle.activators", Arrays.asList( new Object[] { new Activator() } ) );
    Felix felix = new Felix( config );
    felix.start();
    BundleContext bc = felix.getBundleContext();

    ConfigurationAdmin ca = ( ConfigurationAdmin ) bc.getService(
      bc.getServiceReference( ConfigurationAdmin.class.getName() ) );
    Configuration c = ca.getConfiguration( "sipro.configuration.pid", null );
    Dictionary props = c.getProperties();
    props.put( "comPort", args[0] );
    c.update( props );

    EHSLayer layer = new EHSLayer();
    bc.registerService( new String[] { ConnectionListener.class.getName(),
      EHSGroupMessagesListener.class.getName() }, layer, null );
    bc.installBundle( new File( args[1] ).toURI().toString() ).start();
    ConnectionManager manager = ( ConnectionManager ) bc.getService(
      bc.getServiceReference( ConnectionManager.class.getName() ) );
    manager.setEHSTableEventHandler( layer );

    System.out.println( "Ready: open, close, state, search DESC..., send ID TOPIC SERVICE [DATA...], "
      + "ping ID, remove ID, reset MODE, group ADDR TOPIC SERVICE [DATA...], distribute, create, quit" );
    BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
    String line;
    while (( line = in.readLine() ) != null && !line.trim().equals( "quit" )) {
      StringTokenizer words = new StringTokenizer( line );
      if (!words.hasMoreTokens()) continue;
      String cmd = words.nextToken();
      try {
        System.out.println( cmd + ": " + run( manager, cmd, words ) );
      } catch (EHSException e) {
        System.out.println( cmd + ": EHSException " + e.getMessage() + " (ID " + e.getID() + ")" );
      } catch (RuntimeException e) {
        System.out.println( cmd + ": " + e );
      }
    }
    felix.stop();
    felix.waitForStop( 10000 );
    System.out.println( "Stopped." );
    System.exit( 0 );
  }

  private static String run( ConnectionManager manager, String cmd, StringTokenizer words )
    throws EHSException {
    if (cmd.equals( "open" )) manager.openConnection();
    else if (cmd.equals( "close" )) manager.closeConnection();
    else if (cmd.equals( "state" ))
      return "state " + manager.getModemState() + ", connected " + manager.isConnected();
    else if (cmd.equals( "search" )) {
      short[] descriptors = new short[words.countTokens()];
      for (int i = 0; i < descriptors.length; i++)
        descriptors[i] = ( short ) number( words );
      manager.startDeviceSearchOperation( descriptors );
    } else if (cmd.equals( "send" )) manager.sendCommand( device( number( words ) ), message( words ) );
    else if (cmd.equals( "ping" )) manager.sendDevicePingCommand( device( number( words ) ) );
    else if (cmd.equals( "remove" )) manager.removeDevice( device( number( words ) ) );
    else if (cmd.equals( "reset" )) manager.resetModem( ( byte ) number( words ) );
    else if (cmd.equals( "group" )) manager.sendGroupCommand( number( words ), message( words ) );
    else if (cmd.equals( "distribute" )) manager.distributeHouseAddress();
    else if (cmd.equals( "create" )) manager.createHouseAddress();
    else return "unknown command";
    return "done";
  }

  private static int number( StringTokenizer words ) {
    return Integer.decode( words.nextToken() ).intValue();
  }

  private static EHSDevice device( int id ) {
    final EHSDeviceProperties props = new EHSDeviceProperties( ( byte ) id, ( short ) 0 );
    return new EHSDevice() {
      public EHSDeviceProperties getEHSDeviceProperties() {
        return props;
      }
    };
  }

  /**
   * TOPIC SERVICE [DATA...]
   */
  private static EHSMessage message( StringTokenizer words ) {
    short topic = ( short ) number( words );
    byte service = ( byte ) number( words );
    byte[] data = new byte[words.countTokens()];
    for (int i = 0; i < data.length; i++)
      data[i] = ( byte ) number( words );
    return new EHSMessage( topic, service, ( byte ) 0, data );
  }

  private static String describe( EHSDeviceProperties dev ) {
    return "instance id " + dev.getInstanceId() + ", descriptor 0x"
      + EHSDeviceProperties.toHexString( dev.getDeviceDescriptor(), 4 ) + ", unique code 0x"
      + EHSDeviceProperties.toHexString( dev.getDeviceUId(), 8 );
  }

  private static String hex( byte[] bytes ) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < bytes.length; i++)
      buf.append( ' ' ).append( EHSDeviceProperties.toHexString( bytes[i], 2 ) );
    return buf.toString();
  }

  public void connectionOpened() {
    System.out.println( "> connection opened" );
  }

  public void connectionClosed() {
    System.out.println( "> connection closed" );
  }

  public void connectionBroken() {
    System.out.println( "> connection broken" );
  }

  public void networkEvent( byte eventId ) {
    System.out.println( "> network event " + eventId );
  }

  public void searchStarted() {
    System.out.println( "> search started" );
  }

  public void searchFinished() {
    System.out.println( "> search finished" );
  }

  public void groupMessageReceived( byte[] msg ) {
    System.out.println( "> group message:" + hex( msg ) );
  }

  public void notifyDevicesEnrolled( EHSDeviceProperties[] devices ) {
    for (int i = 0; i < devices.length; i++)
      System.out.println( "> notifyDevicesEnrolled: " + describe( devices[i] ) );
  }

  public void notifyDeviceUnenrolled( EHSDeviceProperties device ) {
    System.out.println( "> notifyDeviceUnenrolled: " + describe( device ) );
  }

  public void notifyDeviceEvent( EHSDeviceProperties device, EHSMessage msg ) {
    System.out.println( "> notifyDeviceEvent: instance id " + device.getInstanceId() + ", topic 0x"
      + EHSDeviceProperties.toHexString( msg.getMessageTopic(), 4 ) + ", service 0x"
      + EHSDeviceProperties.toHexString( msg.getService(), 2 ) + ", data" + hex( msg.getData() ) );
  }

}
