/*
 * Checks one ConnectionManager job per test against the SiProModem on the other end of the
 * pseudo-terminal. Each test opens through DriverTestBase, calls the manager, and compares the
 * recorded requests and listener events with expected strings. Requests sent by a blocking call
 * are asserted at once, while events and follow-up requests need await.
 */
package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.osgi.service.cm.ManagedService;
import org.welnetra.services.ehs.mdriver.ConnectionManager;

/**
 * One test a job of the driver, through the modem stand-in.
 */
public class SiProJobsTest extends DriverTestBase {

  @Test
  public void startAndStopTheBundle() throws Exception {
    assertNotNull( managed( "sipro.configuration.pid" ) );
    open();
    activator.stop( bc );
    // Stopping the activator alone sends the 07,04 request, fires closed and unregisters both the
    // manager and its ManagedService.
    assertTrue( modem.requests.contains( "07,04" ) );
    assertTrue( events.contains( "closed" ) );
    assertNull( bc.getServiceReference( ConnectionManager.class.getName() ) );
    assertNull( bc.getServiceReferences( ManagedService.class.getName(),
                                         "(service.pid=sipro.configuration.pid)" ) );
  }

  @Test
  public void aPendingOpenConnectsWhenTheConfigurationArrives() throws Exception {
    // Opening before any configuration waits: an empty configuration sends nothing within 300 ms,
    // and the real one then completes the open.
    manager.openConnection();
    managed( "sipro.configuration.pid" ).updated( new Hashtable() );
    Thread.sleep( 300 );
    assertTrue( modem.requests.isEmpty() );
    managed( "sipro.configuration.pid" ).updated( config );
    await( events, "opened" );
  }

  @Test
  public void openTriesTheSearchPortsAfterTheConfiguredPort() throws Exception {
    // The configured port does not exist, so the open can succeed only through the searchPorts
    // list.
    config.put( "comPort", dir + "/none" );
    config.put( "searchModem", Boolean.TRUE );
    config.put( "searchPorts", new Vector( java.util.Arrays.asList( new String[] { port } ) ) );
    open();
    assertEquals( "[01,04, 05,00, 06,00]", modem.requests.subList( 0, 3 ).toString() );
    assertTrue( events.contains( "network 3" ) );
    assertEquals( 3, manager.getModemState() );
  }

  @Test
  public void closeLogsOut() throws Exception {
    open();
    manager.closeConnection();
    assertTrue( modem.requests.contains( "07,04" ) );
    assertTrue( events.contains( "closed" ) );
    assertTrue( events.contains( "network 5" ) );
    assertEquals( 5, manager.getModemState() );
  }

  @Test
  public void sendCommandReturnsOnceTheModemAnswered() throws Exception {
    openWithDevice();
    // The assertion below needs no await, since the test relies on sendCommand returning only
    // after the modem answered.
    manager.sendCommand( device( 1 ), message( 0x012C, 0x10, new byte[] { 5 } ) );
    // The request carries instance id 01, topic bytes 01,2C, service 10 and the data byte 05 from
    // the call.
    assertTrue( modem.requests.contains( "00,01,01,2C,43,10,01,05" ) );
  }

  @Test
  public void deviceAndGroupMessagesReachTheEHSLayer() throws Exception {
    openWithDevice();
    manager.sendCommand( device( 1 ), message( 0x012C, 0x10, new byte[] { 5 } ) );
    // The modem's answer comes back as an event of device 1 with the sent topic, service and data.
    await( events, "event 1 0x012C 0x10 05" );
    manager.sendGroupCommand( 0x90, message( 0x012C, 0x10, new byte[] { 1 } ) );
    await( events, "group 80,90,01,2C,43,10,01,01" );
  }

  @Test
  public void searchEnrollsDevicesAndBuffersASecondSearch() throws Exception {
    // Searching before open fails with ID 1; after open, a second search issued while the first
    // runs still enrolls 0x0202 as instance 2.
    assertId( 1, () -> manager.startDeviceSearchOperation( ( short ) 0x0101 ) );
    open();
    manager.startDeviceSearchOperation( ( short ) 0x0101 );
    manager.startDeviceSearchOperation( ( short ) 0x0202 );
    await( events, "enrolled 1 0x0101 0x12345678" );
    await( events, "enrolled 2 0x0202 0x0A0B0C0D" );
    await( events, "search finished" );
    assertTrue( events.containsAll( java.util.Arrays.asList( new String[] { "search started",
      "network 20", "network 21", "network 22", "network 23" } ) ) );
  }

  @Test
  public void pingIsSentToTheDevice() throws Exception {
    openWithDevice();
    manager.sendDevicePingCommand( device( 1 ) );
    assertTrue( modem.requests.contains( "00,01,0E,84,43,40,00" ) );
  }

  @Test
  public void removeUnenrollsTheDevice() throws Exception {
    openWithDevice();
    manager.removeDevice( device( 1 ) );
    // Removal and reset share the 04,04 prefix; the last byte is the instance id here and the
    // reset mode in the reset tests, as in 04,04,64.
    assertTrue( modem.requests.contains( "04,04,01" ) );
    await( events, "unenrolled 1 0x0101 0x12345678" );
  }

  @Test
  public void resetWithPlver2AcquiresAHouseAddress() throws Exception {
    config.put( "plver", Integer.valueOf( 2 ) );
    open();
    // Cleared so that the await below sees the reopen after the reset, not the first open.
    events.clear();
    manager.resetModem( ( byte ) 0x64 );
    assertTrue( modem.requests.contains( "04,04,FF" ) );
    await( modem.requests, "09,04,01" );
    await( events, "opened" );
  }

  @Test
  public void groupCommandIsSent() throws Exception {
    open();
    manager.sendGroupCommand( 0x90, message( 0x012C, 0x10, new byte[] { 1 } ) );
    assertTrue( modem.requests.contains( "00,90,01,2C,43,10,01,01" ) );
  }

  @Test
  public void distributeAndCreateTheHouseAddress() throws Exception {
    config.put( "plver", Integer.valueOf( 2 ) );
    open();
    manager.distributeHouseAddress();
    assertTrue( modem.requests.contains( "00,00,00,05,73,27,00" ) );
    events.clear();
    manager.createHouseAddress();
    // Creating the house address goes through the same 04,04,FF request as the reset, followed by
    // 08,04,01 where the reset with plver 2 sends 09,04,01.
    assertTrue( modem.requests.contains( "04,04,FF" ) );
    await( modem.requests, "08,04,01" );
    await( events, "opened" );
  }

  @Test
  public void aLateCommandFiresThePollTimeDelay() throws Exception {
    // A command timeout of 0 makes a command late enough for network event 25.
    config.put( "commandTimeOut", Integer.valueOf( 0 ) );
    open();
    await( events, "network 25" );
  }

  @Test
  public void loggingIsSwitchedPerComponent() throws Exception {
    Hashtable levels = new Hashtable();
    levels.put( "DEBUG", Boolean.TRUE );
    levels.put( "PRINT_ON_CONSOLE", Boolean.TRUE );
    levels.put( "LOG_CONNECTION_MANAGER", Boolean.TRUE );
    managed( "sipro.log.pid" ).updated( levels );
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Console output is captured while the connection manager's logging is on for the open and off
    // again before the close, so only the open's message may appear.
    System.setOut( new PrintStream( out, true ) );
    try {
      open();
      levels.put( "LOG_CONNECTION_MANAGER", Boolean.FALSE );
      managed( "sipro.log.pid" ).updated( levels );
      manager.closeConnection();
    } finally {
      System.setOut( console );
    }
    assertTrue( out.toString().contains( "Connecting to port " + port ) );
    assertFalse( out.toString().contains( "Connection closed by request" ) );
  }

}
