package org.welnetra.services.ehs.util;

import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.mdriver.ConnectionListener;
import org.welnetra.services.ehs.mdriver.ConnectionManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The common part of the modem drivers: the queue of frames to send, the senders that wait for
 * their result, and the events to the <code>ConnectionListener</code> services.
 */
public abstract class AbstractConnectionManager implements ConnectionManager {

  private static final int OPENED = 0;
  private static final int CLOSED = 1;
  private static final int BROKEN = 2;
  private static final int NETWORK_EVENT = 3;
  private static final int SEARCH_STARTED = 4;
  private static final int SEARCH_FINISHED = 5;

  protected BundleContext bc;

  /**
   * The frames to send; the driver's communication thread takes them.
   */
  protected Queue qSend = new Queue();

  // The frames whose senders wait for their result, and the exceptions reported for them.
  private Vector waiting = new Vector();
  private Hashtable results = new Hashtable();

  public AbstractConnectionManager( BundleContext bc ) {
    this.bc = bc;
  }

  /**
   * Makes the frame of the driver's protocol for the given command.
   */
  protected abstract byte[] createCommand( EHSDevice device, EHSMessage msg );

  public void sendCommand( EHSDevice device, EHSMessage msg ) throws EHSException {
    sendData( createCommand( device, msg ) );
  }

  /**
   * Queues the frame and waits until its result is reported.
   * @throws EHSException the exception reported for the frame.
   */
  protected void sendData( byte[] data ) throws EHSException {
    send( data, false );
  }

  /**
   * The same as <code>sendData</code>, at the front of the queue.
   */
  protected void sendDataFirst( byte[] data ) throws EHSException {
    send( data, true );
  }

  private void send( byte[] data, boolean first ) throws EHSException {
    EHSException ex;
    // The frame's monitor is held until the wait, so its result cannot be reported before.
    synchronized (data) {
      waiting.addElement( data );
      if (first) qSend.insert( data );
      else qSend.enqueue( data );
      try {
        data.wait();
      } catch (InterruptedException e) {}
      waiting.removeElement( data );
      ex = ( EHSException ) results.remove( data );
    }
    if (ex != null) throw ex;
  }

  /**
   * Reports the result of a sent frame and wakes its sender; a frame nobody waits for is left alone.
   */
  protected void setResultException( byte[] cmd, EHSException ex ) {
    report( cmd, ex );
  }

  private void report( byte[] cmd, EHSException ex ) {
    synchronized (cmd) {
      if (!waiting.removeElement( cmd )) return;
      if (ex != null) results.put( cmd, ex );
      cmd.notify();
    }
  }

  /**
   * Empties the queue and wakes every waiting sender with an EHSException (ID 1).
   */
  protected void connectionClosed() {
    while (!qSend.isEmpty()) qSend.getNextElement();
    Object[] cmds = waiting.toArray();
    for (int i = 0; i < cmds.length; i++)
      report( ( byte[] ) cmds[i],
              new EHSException( "There is no connection to the Physical modem !", 1 ) );
  }

  public void release() {
    connectionClosed();
  }

  protected void fireConnectionOpened() {
    fire( OPENED, ( byte ) 0 );
  }

  protected void fireConnectionClosed() {
    fire( CLOSED, ( byte ) 0 );
  }

  protected void fireConnectionBroken() {
    fire( BROKEN, ( byte ) 0 );
  }

  protected void fireNetworkEvent( byte eventId ) {
    fire( NETWORK_EVENT, eventId );
  }

  protected void fireSearchStarted() {
    fire( SEARCH_STARTED, ( byte ) 0 );
  }

  protected void fireSearchFinished() {
    fire( SEARCH_FINISHED, ( byte ) 0 );
  }

  /**
   * Calls every <code>ConnectionListener</code> service; a failing listener does not keep the
   * event from the others.
   */
  private void fire( int event, byte eventId ) {
    ServiceReference[] refs;
    try {
      refs = bc.getServiceReferences( ConnectionListener.class.getName(), null );
    } catch (Exception e) {
      return;
    }
    if (refs == null) return;
    for (int i = 0; i < refs.length; i++) {
      try {
        ConnectionListener listener = ( ConnectionListener ) bc.getService( refs[i] );
        switch (event) {
          case OPENED: listener.connectionOpened(); break;
          case CLOSED: listener.connectionClosed(); break;
          case BROKEN: listener.connectionBroken(); break;
          case NETWORK_EVENT: listener.networkEvent( eventId ); break;
          case SEARCH_STARTED: listener.searchStarted(); break;
          default: listener.searchFinished();
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        bc.ungetService( refs[i] );
      }
    }
  }

}
