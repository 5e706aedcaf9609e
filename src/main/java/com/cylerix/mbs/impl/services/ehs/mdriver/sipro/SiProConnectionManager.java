/*
 * Drives the serial link to the SiPro modem and is configured through the OSGi ManagedService
 * registered in the constructor. Calls to openConnection made before the first usable
 * configuration only record a wish to connect, and updated later acts on it. createConnection
 * opens a SiProCommTransport and a SiProCommunicationThread on the first port that works.
 * closeConnection and closeConnectionByModem tear both down again. Outgoing frames pass through
 * sendData, which refuses to send unless modemState is 3. Ping results come back through
 * setResultException and are handed to sendDevicePingCommand through a table keyed by the frame
 * array.
 */
package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import com.prosyst.util.hash.HashIntObjNS;
import com.prosyst.util.ref.ManagedLog;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;
import org.welnetra.services.ehs.mdriver.sipro.SiProConstants;
import org.welnetra.services.ehs.util.AbstractConnectionManager;
import org.welnetra.services.ehs.util.Queue;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * Class to manage the communication with the SiPro modem.
 */
public class SiProConnectionManager extends AbstractConnectionManager
  implements ManagedService {

  /**
   * Keys read by updated. Once comPort is present, every other key except searchPorts must be
   * present with the matching wrapper type, because updated unboxes the values without a null
   * check.
   */
  private static final String COMPort = "comPort";
  private static final String COMBaudRate = "comBaudRate";
  private static final String COMParity = "comParity";
  private static final String commandTimeOutS = "commandTimeOut";
  private static final String searchPortsS = "searchPorts";
  private static final String searchModemS = "searchModem";
  private static final String PLINTVersionModification = "plver";
  private static final String pingCommandFirstS = "sendPingFirst";

  private String port;
  private int baudrate = 9600;
  private int databits = 8;
  private int stopbits = 1;
  private int parity = 0;
  protected int commandTimeOut = 0;
  protected java.util.Vector searchPorts = new Vector();
  protected boolean searchModem = true;
  /**
   * The last dictionary that contained a port; createConnection hands it to each new
   * SiProCommunicationThread.
   */
  private java.util.Dictionary config = null;
  /**
   * Becomes true on the first configuration that contains a port; until then openConnection only
   * sets shouldConnect.
   */
  private boolean isUpdated = false;
  private boolean pingCommandFirst = false;
  protected int plver;

  public static final int DEFAULT_VERSION = 1;
  public static final int MIELE_VERSION = 2;

  /**
   * Guarded by connObject: openConnection sets it before the first configuration, closeConnection
   * clears it while disconnected, and updated reads it to decide whether to connect.
   */
  private boolean shouldConnect = false;
  private Object connObject = new Object();

  // 5 = disconnected, 3 = connected
  private byte modemState = 5;

  private SiProCommTransport siproTrans;
  private SiProCommunicationThread commThread;
  private EHSTableEventHandler ehsTable;

  private static final String DEBUG_HDR = "SiProModemDriver";

  private static final String SIPRO_DEBUG = "sipro.log.pid";
  private static final String SIPRO_CONFIGURATION = "sipro.configuration.pid";

  /**
   * ID for the connection manager logging component
   */
  public static final int COMP_NAME = 3;

  private ServiceRegistration reg;

  /**
   * Log object for debugging at the following components: CONNECTION_MANAGER
   */
  protected static ManagedLog mLog;

  private HashIntObjNS mapping;

  /**
   * Laid out like a makeFrame result with no data: byte 1 gets the instance id on each copy, and
   * bytes 2 and 3 are the pair that setResultException matches to recognise a ping.
   */
  private static byte[] PING_CMD = { 0, 0x00, 0x0E,
				     (byte) 0x84, 0x43,
				     0x40, 0 };
  /**
   * Sent as this shared array, not as a copy, through sendDataFirst.
   */
  private static byte[] DISTRHA_CMD = { 0, 0, 0, 0x05, 0x73, 0x27, 0 };
  /**
   * Byte 2 is overwritten on a cloned copy by both resetModem and removeDevice.
   */
  private static byte[] RESET_CMD = { 0x04, 0x04, 0 };
  /**
   * Array keys hash and compare by identity, so only the exact clone that was sent finds its
   * entry; setResultException fills the table and sendDevicePingCommand empties it.
   */
  private Hashtable invokersExceptionsPingCmd = new Hashtable();
  /**
   * Stays -1 unless createHouseAddress sets it to 1 or resetModem sets it to 2 in MIELE_VERSION.
   */
  int nextStartupCommand = -1;

  /**
   * Constructor
   */
  public SiProConnectionManager( BundleContext bc ) {
    super(bc);

    // Key 3 matches COMP_NAME here and key 4 matches SiProDeviceSearchManager.COMP_NAME, so each
    // component's getLevel checks address these entries.
    mapping = new HashIntObjNS( 7 ) ;
    mapping.put( 0, "DEBUG" ) ;
    mapping.put( 1, "PRINT_ON_CONSOLE" ) ;
    mapping.put( 2, "LOG_EHS_SIPRO_COMMTRANSPORT" ) ;
    mapping.put( 3, "LOG_CONNECTION_MANAGER" ) ;
    mapping.put( 4, "LOG_EHS_SIPRO_DEVICE_SEARCH_MANAGER" ) ;
    mapping.put( 5, "LOG_EHS_SIPRO_RECEIVER_MANAGER" ) ;
    mapping.put( 6, "LOG_EHS_SIPRO_MESSAGE_DISPATCHER" ) ;
    // mLog is static and is replaced by each construction; the static debug, info and error
    // helpers all write through it.
    mLog = new ManagedLog( bc, mapping, SIPRO_DEBUG, this ); 

    // The registration is kept so that release can unregister it.
    reg = setConfig( SIPRO_CONFIGURATION );
  }


  private ServiceRegistration setConfig( String pid ) {
    Hashtable conf = new Hashtable( 3 );
    conf.put( Constants.SERVICE_PID, pid );
    return super.bc.registerService( ManagedService.class.getName(), this, conf);

  }


  public void setEHSTableEventHandler( EHSTableEventHandler table ) {
    ehsTable = table;
    // createConnection also passes the stored table to each thread it creates, so setting it
    // before connecting is enough.
    if (commThread != null) commThread.setEHSTableEventHandler( table );
  }

  /**
   * The descriptor is ignored; this is the same as the no-argument form.
   */
  public void openConnection( short[] devDesc ) throws EHSException {
    openConnection();
  }

  /**
   * Once configured, it connects only while modemState is 5, so a repeated call on a live link
   * does nothing.
   */
  public synchronized void openConnection() throws EHSException {
    if (isUpdated) {
      if (modemState == 5)
        createConnection();
    } else {
      synchronized (connObject) {
        shouldConnect = true;
      }
    }
  }

  private synchronized void createConnection() throws EHSException {

    String[] portNames;
    // The configured port is tried first, then each search port. For example, port COM1 with
    // search ports [COM2, COM3] tries COM1, COM2 and COM3, stopping at the first that opens.
    if (searchModem) {
      portNames = new String[searchPorts.size() + 1];
      portNames[0] = port;
      for (int i = 0; i < searchPorts.size(); i++)
        portNames[i + 1] = (String) searchPorts.elementAt( i );
    } else {
      portNames = new String[] { port };
    }

    boolean isConnected = false;
    EHSException exception = null;
    for (int i = 0; i < portNames.length; i++) {
      try {
        if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
          info( COMP_NAME, "Connecting to port " + portNames[i] );
        }

        siproTrans = new SiProCommTransport( portNames[i], baudrate,
                                             databits, stopbits, parity );
        commThread = new SiProCommunicationThread( this, config );
        isConnected = true;
        break;
      } catch (EHSException ex) {
        if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
          error( COMP_NAME, "Error in opening port: " +
                 portNames[i], ex );
        }
        // Only the exception for the configured port is kept, and it is what gets thrown when no
        // port opens.
        if (i == 0) exception = ex;
        // Undoes a half-built attempt, for example a transport that opened before the thread
        // constructor failed.
        if (siproTrans != null) {
          siproTrans.closeComm();
          siproTrans = null;
        }
        if (commThread != null) {
          commThread.release();
          commThread = null;
        }
      }
    }
    
    if (isConnected) {
      if (ehsTable != null)
        commThread.setEHSTableEventHandler( ehsTable );
    } else {
      throw exception;
    }

  }

  public void closeConnection() {
    // Only acts when not already disconnected. Setting state 5 first makes sendData reject new
    // frames before the thread and port are released and listeners are told.
    if (modemState != 5) {
      changeModemState( (byte) 5 );
      super.connectionClosed();
      commThread.releaseThread();
      closePhysicalConnection();
if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
      info( COMP_NAME, "Connection closed by request !" );
}
      fireConnectionClosed();
      fireNetworkEvent( (byte) 5 );
    } else
      synchronized (connObject) {
	shouldConnect = false;
      }
  }

  /**
   * The commThread check makes a second call after teardown do nothing. Listeners are told the
   * connection broke rather than closed.
   */
  void closeConnectionByModem() {
    if (commThread != null) {
      changeModemState( (byte) 5 );
      super.connectionClosed();
      closePhysicalConnection();
      if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
        info( COMP_NAME, "Connection closed by Physical Modem !" );
      }
      fireConnectionBroken();
      fireNetworkEvent( (byte) 5 );
    }
  }

  /**
   * Sends the logout, then waits up to 1500 ms on this monitor before closing the port; an
   * interrupt ends the wait early. Both references are cleared even when closeComm fails.
   */
  private void closePhysicalConnection() {
    commThread.sendLogOut();
    try {
      synchronized (this) {
        wait( 1500 );
      }
    } catch (InterruptedException e) {}

    try {
      siproTrans.closeComm();
    } catch (EHSException ex) {
      if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
        error( COMP_NAME, "Cannot close connection !", ex );
      }
    }
    siproTrans = null;
    commThread = null;
  }

  protected byte[] createCommand( EHSDevice device, EHSMessage msg ) {
    return SiProFrameManager.makeFrame( device, msg );
  }

  protected void changeModemState( byte mState ) {
    modemState = mState;
  }

  public byte getModemState() {
    return modemState;
  }

  public int getHouseAddress() {
    return -1;
  }

  public String getEHSModemInformation() {
    return "SiPro Modem";
  }

  public void sendDevicePingCommand( EHSDevice device )
    throws EHSException {
    // Byte 1 of each call's copy of the ping frame carries the target instance id. sendDataFirst
    // does not pass through the sendData override below, so the connection is checked here.
    byte[] ping = ( byte[] ) PING_CMD.clone();
    ping[1] = device.getEHSDeviceProperties().getInstanceId();
    if (pingCommandFirst) {
      if (!this.isConnected()) throw new EHSException( 1 );
      super.sendDataFirst( ping );
    } else {
      sendData( ping );
    }
    // Any exception that setResultException stored for this exact array is removed and rethrown;
    // with no entry the ping returns normally.
    EHSException ex = ( EHSException ) invokersExceptionsPingCmd.remove( ping );
    if (ex != null) throw ex;
  }

  public void removeDevice( EHSDevice device ) throws EHSException {
    // Byte 2 of the reset frame carries the instance id, the same slot where resetModem puts the
    // mode. Each call sends its own copy.
    byte[] reset = ( byte[] ) RESET_CMD.clone();
    reset[2] = device.getEHSDeviceProperties().getInstanceId();
    sendData( reset );
  }

  public void resetModem( byte rMode )
    throws EHSException {

    // Example: with plver 2 and rMode 0x64, the reset goes out with 0xFF and nextStartupCommand
    // becomes 2. In any other case the mode is sent unchanged.
    if (plver == MIELE_VERSION && rMode == ( byte ) 0x64) {
      nextStartupCommand = 2;
      rMode = ( byte ) 0xFF;
    }

    byte[] reset = ( byte[] ) RESET_CMD.clone();
    reset[2] = rMode;
    sendData( reset );
  }

  public void startDeviceSearchOperation( short[] dDescriptor )
    throws EHSException {

    if (!this.isConnected())
      throw new EHSException( "There is no connection to the Physical modem !",
                              1 );
    commThread.deviceSearch( dDescriptor );
  }

  public void startDeviceSearchOperation( short dDescriptor )
    throws EHSException {

    // Wraps a single descriptor in a one-element array.
    startDeviceSearchOperation( new short[] { dDescriptor } );
  }

  public void sendGroupCommand( int groupAddress, EHSMessage msg )
    throws EHSException {

    // The group address is narrowed to a byte, so 0x1A5 goes out as 0xA5 in the instance id slot.
    byte[] cmd = SiProFrameManager.makeFrame( ( byte ) groupAddress, msg );
    sendData( cmd );
  }

  public boolean isConnected() {
    return ( modemState == 3 );
  }

  public void distributeHouseAddress()
    throws EHSException {

    info( COMP_NAME, "Sending distribute HOUSE ADDRESS command." );
    // DISTRHA_CMD goes through sendDataFirst, which bypasses the check in sendData, so the
    // connection is checked here.
    if (!this.isConnected()) throw new EHSException( 1 );
    super.sendDataFirst( DISTRHA_CMD );
  }

  public void createHouseAddress() throws EHSException {
    if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
      debug( COMP_NAME, "Sending create HOUSE ADDRESS command. Reset 0xFF." );
    }
    // Since 0xFF never equals 0x64, resetModem leaves this value at 1 in every version.
    nextStartupCommand = 1;
    resetModem(( byte ) 0xff);
  }

  /**
   * Each frame sent through this method fails with error code 1 unless modemState is 3.
   */
  protected void sendData( byte[] data ) throws EHSException {
    if (!this.isConnected()) throw new EHSException( 1 );
    super.sendData( data );
  }

  protected void setResultException( byte[] cmd, EHSException ex ) {
    // Any frame with the ping's bytes 2 and 3 is routed here, including a makeFrame result with
    // the same topic. Other frames go to the superclass.
    if (cmd.length > 3 && cmd[2] == PING_CMD[2] && cmd[3] == PING_CMD[3]) {
      if (cmd != null) {
        if (ex != null)
          invokersExceptionsPingCmd.put( cmd, ex );
        // Wakes a thread waiting on this array's monitor.
        synchronized (cmd) {
          cmd.notify();
        }
      }
    } else
      super.setResultException( cmd, ex );
  }

  /**
   * Calls the <code>super.fireConnectionOpened()</code> and logs info
   */
  protected void fireConnectionOpened() {
    if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
      info( COMP_NAME, "The connection to the Physical Modem has been "
            + "established." );
    }

    super.fireConnectionOpened();
  }

  protected void fireEnrollmentStart() {
    super.fireNetworkEvent( SiProConstants.DEVICE_ENROLLMENT_STARTED );
  }

  protected void fireEnrollmentFinished() {
    super.fireNetworkEvent( SiProConstants.DEVICE_ENROLLMENT_FINISHED );
  }

  protected void fireAttachmentStart() {
    super.fireNetworkEvent( SiProConstants.DEVICE_ATTACHMENT_STARTED );
  }

  protected void fireAttachmentFinished() {
    super.fireNetworkEvent( SiProConstants.DEVICE_ATTACHMENT_FINISHED );
  }

  protected void fireSearchStart() {
    super.fireSearchStarted();
  }

  protected void fireSearchFinished() {
    super.fireSearchFinished();
  }

  protected void fireDuplicateInstanceId( EHSDeviceProperties dev ) {
    super.fireNetworkEvent( SiProConstants.DUPLICATE_INSTANCE_IDS );
  }

  protected void firePollTimeDelay( long ms ) {
error( COMP_NAME, "Poll Time Delay Occured: " + ms + " ms." );
    super.fireNetworkEvent( SiProConstants.POLL_TIME_DELAYED );
  }

  protected void fireNetworkEvent( byte eventId ) {
    super.fireNetworkEvent( eventId );
  }

  /**
   * The level argument is a component id from the mapping table; callers usually check
   * mLog.getLevel for it first.
   */
  public static void debug( int level, String message ) {
    mLog.logDebug( DEBUG_HDR, level, message, null );
  }

  public static void info( int level, String message ) {
    mLog.logInfo( DEBUG_HDR, level, message );
  }

  public static void error( int level, String message ) {
    mLog.logError( DEBUG_HDR, level, message, null );
  }

  public static void error( int level, String message, Exception exc ) {
    mLog.logError( DEBUG_HDR, level, message, exc );
  }

  /**
   * Returns null before the first connection and after a teardown or a failed connect.
   */
  SiProCommTransport getTransport() { return siproTrans ; }

  Queue getQueue() { return super.qSend; }

  BundleContext getBundleContext() { return super.bc; }

  /**
   * Closes the link first, while the superclass still holds its state, then unregisters the
   * configuration service.
   */
  public void release() {
    closeConnection();
    reg.unregister();
    super.release();
  }

  /**
   * Synchronized with openConnection and createConnection, so connecting and reconfiguring do not
   * interleave. Dictionaries without comPort are ignored.
   */
  public synchronized void updated(java.util.Dictionary dictionary) {
    if (dictionary != null) {
      if (dictionary.get( COMPort ) != null) {
        config = dictionary;
        port = (String) dictionary.get( COMPort );
        baudrate = ((Integer) dictionary.get( COMBaudRate )).intValue();
        parity = ((Integer) dictionary.get( COMParity )).intValue();
        commandTimeOut = ((Integer) dictionary.get(
                             commandTimeOutS )).intValue();
        // A missing search port list becomes empty, so createConnection tries only the configured
        // port.
        searchPorts = (Vector) dictionary.get( searchPortsS );
        if (searchPorts == null) searchPorts = new Vector();
        searchModem = (( Boolean) dictionary.get(
                          searchModemS )).booleanValue();
        plver = ((Integer) dictionary.get(
                   PLINTVersionModification )).intValue();
        pingCommandFirst = (( Boolean) dictionary.get(
                             pingCommandFirstS )).booleanValue();
        // A running thread gets the new settings, but port, baud rate and parity only take effect
        // at the next createConnection.
        if (commThread != null) {
          commThread.updateConfigurations( dictionary );
        }

        if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
          info( COMP_NAME, "Configuration has been updated !!!" );
        }
        
        // Only the first applied configuration carries out a deferred connect. A failure is
        // reported through fireConnectionBroken and the log, not thrown to the caller.
        if (!isUpdated) {
          isUpdated = true;
          synchronized (connObject) {
            if (shouldConnect)
              try {
                createConnection();
              } catch (EHSException ex) {
                fireConnectionBroken();
                if (mLog.getLevel( SiProConnectionManager.COMP_NAME ))
                  error( COMP_NAME, "Cannot create connection !", ex );
              }
          }
        }

      }

    } else {
      if (mLog.getLevel( SiProConnectionManager.COMP_NAME )) {
        info( COMP_NAME, "Null dictionary !!!" );
      }
    }
  }

}
