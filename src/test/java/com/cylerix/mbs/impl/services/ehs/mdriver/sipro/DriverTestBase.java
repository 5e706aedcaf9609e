/*
 * Gives each driver test a running Felix framework with the driver's activator started on it, and
 * a socat pseudo-terminal pair that joins the driver's port to a SiProModem answering requests.
 * Each test also gets a copy of the shipped configuration. The test instance registers itself as
 * ConnectionListener, EHSGroupMessagesListener and the manager's EHSTableEventHandler, and turns
 * every callback into a string in events. Tests change config, call open or openWithDevice, drive
 * the ConnectionManager, then check events and modem.requests with await, because results arrive
 * on the driver's own threads.
 */
package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.felix.cm.file.ConfigurationHandler;
import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSGroupMessagesListener;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.mdriver.ConnectionListener;
import org.welnetra.services.ehs.mdriver.ConnectionManager;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;

import standin.SiProModem;

/**
 * Starts a Felix framework with the driver's activator on its context, the modem stand-in on a
 * pseudo-terminal that socat makes, and records what reaches the EHS layer's listeners.
 */
public abstract class DriverTestBase
  implements ConnectionListener, EHSGroupMessagesListener, EHSTableEventHandler {

  /**
   * The modem stand-in, recording each request; a test may answer polls first or override answers.
   */
  static class TestModem extends SiProModem {
    /**
     * Each request as the comma-separated hex text that tests compare with, such as 07,04; a
     * request is recorded even when its answer is overridden.
     */
    Vector requests = new Vector();
    /**
     * Answers handed out in order, one per request whose first byte is 3; once they run out the
     * modem's own answer takes over again.
     */
    Vector polls = new Vector();
    /**
     * While set, every request gets override, which stays null unless a test sets it.
     */
    boolean overriding;
    byte[] override;

    TestModem() {
      // The two devices that the search tests expect to see enrolled, with descriptors 0x0101 and
      // 0x0202.
      super( new String[] { "0x0101:0x12345678", "0x0202:0x0A0B0C0D" } );
    }

    protected byte[] answer( byte[] req ) {
      requests.addElement( SiProCommTransport.byteArrayToString( req ) );
      if (overriding) return override;
      if (req[0] == 3 && !polls.isEmpty()) return ( byte[] ) polls.remove( 0 );
      return super.answer( req );
    }
  }

  interface Call {
    void run() throws Exception;
  }

  protected File dir;
  protected Felix felix;
  protected BundleContext bc;
  protected SiProActivator activator = new SiProActivator();
  protected ConnectionManager manager;
  protected Process socat;
  protected TestModem modem = new TestModem();
  /** The driver's end of the pseudo-terminal and the modem's. */
  protected String port, modemEnd;
  protected Hashtable config = new Hashtable();
  /**
   * One string per listener or handler callback; Vector methods are synchronized, so driver
   * threads can add while the test thread reads.
   */
  protected Vector events = new Vector();

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDirectory( "sipro" ).toFile();
    Map props = new HashMap();
    props.put( Constants.FRAMEWORK_STORAGE, new File( dir, "cache" ).getPath() );
    felix = new Felix( props );
    felix.start();
    bc = felix.getBundleContext();
    // Registered before the activator starts, so the driver's lookup of ConnectionListener
    // services finds this instance from the first event on.
    bc.registerService( new String[] { ConnectionListener.class.getName(),
      EHSGroupMessagesListener.class.getName() }, this, null );
    activator.start( bc );
    manager = ( ConnectionManager ) bc.getService( bc.getServiceReference(
      ConnectionManager.class.getName() ) );
    manager.setEHSTableEventHandler( this );

    port = dir + "/driver";
    modemEnd = dir + "/modem";
    // The driver opens port and the modem serves modemEnd; raw with echo off, so bytes pass
    // unchanged and are not echoed back.
    socat = new ProcessBuilder( "socat", "PTY,link=" + port + ",raw,echo=0",
                                "PTY,link=" + modemEnd + ",raw,echo=0" ).start();
    // Waits up to 500 times 10 ms, about 5 s, for socat to create both links; it does not fail
    // here if they never appear.
    for (int i = 0; i < 500 && !( new File( port ).exists() && new File( modemEnd ).exists() ); i++)
      Thread.sleep( 10 );
    Thread serve = new Thread( () -> {
      try {
        modem.serve( new FileInputStream( modemEnd ), new FileOutputStream( modemEnd ) );
      } catch (IOException e) {}
    } );
    serve.setDaemon( true );
    serve.start();

    // The shipped settings, with this port and a short attachment phase.
    Dictionary shipped = ConfigurationHandler.read(
      new FileInputStream( "src/main/config/sipro/configuration/pid.config" ) );
    for (Enumeration keys = shipped.keys(); keys.hasMoreElements();) {
      Object key = keys.nextElement();
      Object value = shipped.get( key );
      config.put( key, value instanceof Collection ? new Vector( ( Collection ) value ) : value );
    }
    config.put( "comPort", port );
    config.put( "dsRate", Long.valueOf( 300 ) );
  }

  @After
  public void tearDown() throws Exception {
    if (SiProActivator.context != null) activator.stop( bc );
    felix.stop();
    felix.waitForStop( 10000 );
    socat.destroy();
  }

  protected ManagedService managed( String pid ) throws Exception {
    // Takes the first service with the given service.pid; when none is registered
    // getServiceReferences returns null and the index throws.
    return ( ManagedService ) bc.getService( bc.getServiceReferences(
      ManagedService.class.getName(), "(service.pid=" + pid + ")" )[0] );
  }

  protected void open() throws Exception {
    managed( "sipro.configuration.pid" ).updated( config );
    manager.openConnection();
    await( events, "opened" );
  }

  /**
   * Opens the connection and enrolls the device 0x0101 as instance id 1.
   */
  protected void openWithDevice() throws Exception {
    open();
    manager.startDeviceSearchOperation( ( short ) 0x0101 );
    await( events, "enrolled 1 0x0101 0x12345678" );
  }

  /**
   * Only the instance id is set; tests refer to devices by it.
   */
  static EHSDevice device( int id ) {
    return () -> new EHSDeviceProperties( ( byte ) id, ( short ) 0 );
  }

  static EHSMessage message( int topic, int service, byte[] data ) {
    return new EHSMessage( ( short ) topic, ( byte ) service, ( byte ) 0, data );
  }

  /**
   * Polls up to 1000 times 10 ms, about 10 s, then fails showing the collection's contents; used
   * on events and on modem.requests.
   */
  static void await( Vector v, String s ) throws InterruptedException {
    for (int i = 0; i < 1000 && !v.contains( s ); i++)
      Thread.sleep( 10 );
    assertTrue( s + " not in " + v, v.contains( s ) );
  }

  /**
   * Passes only when the call throws an EHSException with the given ID; any other exception
   * propagates out of the test.
   */
  static void assertId( int id, Call call ) throws Exception {
    try {
      call.run();
      fail( "no EHSException" );
    } catch (EHSException e) {
      assertEquals( id, e.getID() );
    }
  }

  /**
   * Gives, for example, 1 0x0101 0x12345678: the instance id in decimal, so a byte 0x82 prints as
   * -126, then 4 and 8 hex digits.
   */
  static String describe( EHSDeviceProperties dev ) {
    return dev.getInstanceId() + " 0x" + EHSDeviceProperties.toHexString( dev.getDeviceDescriptor(), 4 )
      + " 0x" + EHSDeviceProperties.toHexString( dev.getDeviceUId(), 8 );
  }

  public void connectionOpened() {
    events.addElement( "opened" );
  }

  public void connectionClosed() {
    events.addElement( "closed" );
  }

  public void connectionBroken() {
    events.addElement( "broken" );
  }

  public void networkEvent( byte eventId ) {
    events.addElement( "network " + eventId );
  }

  public void searchStarted() {
    events.addElement( "search started" );
  }

  public void searchFinished() {
    events.addElement( "search finished" );
  }

  public void groupMessageReceived( byte[] msg ) {
    events.addElement( "group " + SiProCommTransport.byteArrayToString( msg ) );
  }

  public void notifyDevicesEnrolled( EHSDeviceProperties[] devices ) {
    for (int i = 0; i < devices.length; i++)
      events.addElement( "enrolled " + describe( devices[i] ) );
  }

  public void notifyDeviceUnenrolled( EHSDeviceProperties device ) {
    events.addElement( "unenrolled " + describe( device ) );
  }

  public void notifyDeviceEvent( EHSDeviceProperties device, EHSMessage msg ) {
    // For example event 1 0x012C 0x10 05; empty data leaves the string ending in a space.
    events.addElement( "event " + device.getInstanceId() + " 0x"
      + EHSDeviceProperties.toHexString( msg.getMessageTopic(), 4 ) + " 0x"
      + EHSDeviceProperties.toHexString( msg.getService(), 2 ) + " "
      + ( msg.getData().length == 0 ? "" : SiProCommTransport.byteArrayToString( msg.getData() ) ) );
  }

}
