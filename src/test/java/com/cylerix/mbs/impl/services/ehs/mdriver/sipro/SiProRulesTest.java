/*
 * Tests the pieces that the driver's jobs rest on, one at a time: frame packing, the serial
 * transport, the receiver's error IDs, the dispatcher, startup with and without a house address,
 * modem errors reaching blocked senders, and the Queue. Most tests shape the modem's answers with
 * polls or overriding before opening. The frame, receiver and queue tests call those classes
 * directly.
 */
package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import static org.junit.Assert.*;

import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.welnetra.services.ehs.util.Queue;

/**
 * The rules and error paths that the driver's jobs rest on.
 */
public class SiProRulesTest extends DriverTestBase {

  @Test
  public void framesArePackedAndCheckedOnUnpacking() {
    byte[] frame = SiProFrameManager.packFrame( new byte[] { 0x01, 0x04 } );
    // Packing {01,04} gives C6, the length 2, the payload and a last byte; unpacking returns the
    // payload, and a changed last or first byte makes it return null.
    assertArrayEquals( new byte[] { ( byte ) 0xC6, 2, 1, 4, ( byte ) 0xB1 }, frame );
    assertArrayEquals( new byte[] { 0x01, 0x04 }, SiProFrameManager.unpackFrame( frame ) );
    frame[4]++;
    assertNull( SiProFrameManager.unpackFrame( frame ) );
    frame[4]--;
    frame[0] = 0;
    assertNull( SiProFrameManager.unpackFrame( frame ) );
  }

  @Test
  public void transportKeepsTheLastOfTwoFramesThatArriveTogether() throws Exception {
    SiProCommTransport transport = new SiProCommTransport( port, 9600, 8, 1, 0 );
    FileOutputStream out = new FileOutputStream( modemEnd );
    byte[] first = SiProFrameManager.packFrame( new byte[] { 0x06 } );
    byte[] last = SiProFrameManager.packFrame( new byte[] { 0x05, 0x00, 0x00 } );
    byte[] both = new byte[first.length + last.length];
    System.arraycopy( first, 0, both, 0, first.length );
    System.arraycopy( last, 0, both, first.length, last.length );
    out.write( both );
    long start = System.currentTimeMillis();
    // Both frames go out in one write, and waitForData gives the payload of the second.
    assertArrayEquals( new byte[] { 0x05, 0x00, 0x00 }, transport.waitForData( 5000 ) );
    // It returns once the frames are there, not at the timeout.
    assertTrue( System.currentTimeMillis() - start < 2500 );
    transport.closeComm();
  }

  @Test
  public void receiverRaisesNoResponseAndModemErrors() throws Exception {
    SiProReceiverManager receiver = new SiProReceiverManager( null );
    // Frames starting with 06, 80 and 82 pass without an exception; a missing frame gives ID 12,
    // and 03 and 04 give 13 and 14.
    receiver.analyzeReceivedFrame( null, new byte[] { 0x06 }, true, true );
    receiver.analyzeReceivedFrame( null, new byte[] { ( byte ) 0x80 }, true, true );
    receiver.analyzeReceivedFrame( null, new byte[] { ( byte ) 0x82 }, true, true );
    assertId( 12, () -> receiver.analyzeReceivedFrame( null, null, true, true ) );
    assertId( 13, () -> receiver.analyzeReceivedFrame( null, new byte[] { 0x03 }, true, true ) );
    assertId( 14, () -> receiver.analyzeReceivedFrame( null, new byte[] { 0x04 }, true, true ) );
  }

  @Test
  public void dispatcherMapsTopicsSkipsBroadcastsAndLinksUnlinkedDevices() throws Exception {
    config.put( "msgTopicMappingEnabled", Boolean.TRUE );
    // Topics are listed in pairs: 0x012C is delivered to the EHS layer as 0x0200, as the event of
    // instance 5 shows.
    config.put( "msgTopicMapping", new Vector( java.util.Arrays.asList( new String[] {
      "0x012C", "0x0200" } ) ) );
    // Queued answers to the first three polls: one from 0x82 that must yield no event, one from
    // instance 5 with topic 012C, and one from instance 6 with 4B where the others have 43.
    modem.polls.addElement( new byte[] { 0, ( byte ) 0x82, 1, 0x30, 0x43, 0x10, 0 } );
    modem.polls.addElement( new byte[] { 0, 5, 1, 0x2C, 0x43, 0x10, 1, 7 } );
    modem.polls.addElement( new byte[] { 0, 6, 1, 0x30, 0x4B, 0x10, 1, 0x7D } );
    open();
    await( events, "event 5 0x0200 0x10 07" );
    await( events, "event 6 0x0130 0x10 7D" );
    // For instance 6 the driver also sends its own request to device 6.
    await( modem.requests, "00,06,00,03,73,00,01,01" );
    assertFalse( events.toString().contains( "event -126" ) );
  }

  @Test
  public void startupWithoutAHouseAddressFailsWithPlver1AndCreatesOneWithPlver2() throws Exception {
    // These two requests go to the modem directly, before the driver connects, and are recorded in
    // requests too.
    modem.answer( new byte[] { 0x01, 0x04 } );
    modem.answer( new byte[] { 0x04, 0x04, ( byte ) 0xFF } );
    managed( "sipro.configuration.pid" ).updated( config );
    manager.openConnection();
    await( events, "broken" );
    assertEquals( 5, manager.getModemState() );
    // With the default plver the startup ends broken in state 5 without 08,04,01; with plver 2 the
    // same manager sends it and opens.
    assertFalse( modem.requests.contains( "08,04,01" ) );

    config.put( "plver", Integer.valueOf( 2 ) );
    open();
    assertTrue( modem.requests.contains( "08,04,01" ) );
  }

  @Test
  public void aSilentModemEndsInASenderErrorAndABrokenConnection() throws Exception {
    openQuiet();
    // No override is set, so every request is answered with null; the sender gets ID 2 and the
    // connection is reported broken.
    modem.overriding = true;
    assertId( 2, () -> manager.sendCommand( device( 1 ), message( 0x012C, 0x10, null ) ) );
    await( events, "broken" );
    assertEquals( 5, manager.getModemState() );
  }

  /**
   * The timeout fails the test instead of hanging if a sender is never woken.
   */
  @Test( timeout = 30000 )
  public void modemErrorsReachTheSender() throws Exception {
    openQuiet();
    modem.overriding = true;
    modem.override = new byte[] { 0x03 };
    // A failed ping reaches its sender too, and the communication thread goes on.
    assertId( 13, () -> manager.sendDevicePingCommand( device( 1 ) ) );
    assertId( 13, () -> manager.sendCommand( device( 1 ), message( 0x012C, 0x10, null ) ) );
    modem.override = new byte[] { 0x05 };
    // An answer 05 gives the sender ID 41; with overriding off the driver then opens again by
    // itself, which the cleared events show.
    assertId( 41, () -> manager.sendCommand( device( 1 ), message( 0x012C, 0x10, null ) ) );
    // A busy modem is logged into again.
    modem.overriding = false;
    events.clear();
    await( events, "opened" );
  }

  @Test( timeout = 30000 )
  public void oneRetryOpensAndAResetFrameWithoutByte3IsNoPing() throws Exception {
    // One retry must still reach state 3; then the reset request 04,04,0E, whose mode equals the
    // third byte of a ping request, must leave later commands working.
    config.put( "retryTimes", Integer.valueOf( 1 ) );
    openQuiet();
    assertEquals( 3, manager.getModemState() );
    manager.resetModem( ( byte ) 0x0E );
    manager.sendCommand( device( 1 ), message( 0x012C, 0x10, new byte[] { 5 } ) );
    assertTrue( modem.requests.contains( "00,01,01,2C,43,10,01,05" ) );
    assertFalse( events.contains( "broken" ) );
  }

  @Test
  public void searchModemWithoutASearchPortListOpensTheConfiguredPort() throws Exception {
    // With searchModem on and no searchPorts, the open falls back to the configured port.
    config.remove( "searchPorts" );
    config.put( "searchModem", Boolean.TRUE );
    open();
  }

  @Test( timeout = 30000 )
  public void pingsAndResetsQueuedTogetherKeepTheirOwnTargets() throws Exception {
    // A slow communication thread, so that the four frames wait in the queue together.
    config.put( "trigRate", Long.valueOf( 300 ) );
    open();
    // Four blocking calls on their own threads; each request must keep its own target: 01 and 02
    // in the pings, 03 and 64 at the end of the 04,04 requests.
    Call[] calls = { () -> manager.sendDevicePingCommand( device( 1 ) ),
      () -> manager.sendDevicePingCommand( device( 2 ) ), () -> manager.removeDevice( device( 3 ) ),
      () -> manager.resetModem( ( byte ) 0x64 ) };
    Thread[] threads = new Thread[calls.length];
    for (int i = 0; i < calls.length; i++) {
      Call call = calls[i];
      threads[i] = new Thread( () -> {
        try {
          call.run();
        } catch (Exception e) {}
      } );
      threads[i].start();
    }
    for (int i = 0; i < threads.length; i++)
      threads[i].join();
    assertTrue( modem.requests.toString(), modem.requests.containsAll( java.util.Arrays.asList(
      new String[] { "00,01,0E,84,43,40,00", "00,02,0E,84,43,40,00", "04,04,03", "04,04,64" } ) ) );
  }

  /**
   * Opens with no polls after the first, so that the next request is the test's own.
   */
  private void openQuiet() throws Exception {
    // A 600000 ms poll rate, ten minutes, leaves the 03,00 request awaited below as the only poll
    // during the test.
    config.put( "pollRate", Long.valueOf( 600000 ) );
    open();
    await( modem.requests, "03,00" );
  }

  @Test
  public void queueKeepsOrderInsertsFirstAndWaitsOnDequeue() throws Exception {
    Queue queue = new Queue();
    queue.enqueue( "a" );
    queue.enqueue( "b" );
    // insert puts its element ahead of the two enqueued ones; getNextElement returns null on an
    // empty queue, while dequeue waits until the other thread enqueues after 100 ms.
    queue.insert( "first" );
    assertEquals( "first", queue.dequeue() );
    assertEquals( "a", queue.getNextElement() );
    assertEquals( "b", queue.dequeue() );
    assertNull( queue.getNextElement() );
    assertTrue( queue.isEmpty() );
    new Thread( () -> {
      try {
        Thread.sleep( 100 );
      } catch (InterruptedException e) {}
      queue.enqueue( "late" );
    } ).start();
    assertEquals( "late", queue.dequeue() );
  }

}
