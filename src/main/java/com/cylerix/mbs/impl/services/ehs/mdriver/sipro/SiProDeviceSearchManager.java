package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import java.util.Vector;

import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;
import org.welnetra.services.ehs.util.Queue;

/**
 * Class to manage the device search process in the SiPro implementation.
 * 
 */
public class SiProDeviceSearchManager implements EnrollmentListener,
	Runnable {

  /**
   * currentMode is this mode
   */
  protected static final int NOT_RUNNING_MODE = 0;

  /**
   * currentMode is this mode
   */
  protected static final int DEVICE_SEARCH_MODE = 1;

  /**
   * currentMode is this mode
   */
  protected static final int DEVICE_ATTACH_MODE = 2;

  // The timeout of the searching process
  private long search_timeout;

  private int currentMode;

  /**
   * The command for the device search
   */
  public static final short DEVICE_SEARCH_CMD = 1;

  // Helping objects for synchronizing the concurrency access to the
  // various process objects in the class
  private Object lock = new Object();
  private Object buffLock = new Object();
  private Object searchLock = new Object();

  // The occured EHSException
  private EHSException searchException = null;

  // The search queue into which the commands are stored
  private Queue searchQueue;

  // SiPro communication Thread
  private SiProCommunicationThread comThread;

  // EHSTableEventHandler where the devices will be added
  private EHSTableEventHandler ehsTable;

  /**
   * Vector for the buffered Device Search requests
   */
  private Vector bufferedDescriptors;
  // The search commands for the current search
  private Vector searchCmds;

  private boolean areSearchCommandsSent;

  public static final int COMP_NAME = 4;

  /**
   * Main constructor.
   */
  public SiProDeviceSearchManager( SiProCommunicationThread cThread,
                                   long searchTimeout ) {
    comThread = cThread;
    currentMode = NOT_RUNNING_MODE;
    search_timeout = searchTimeout;
    bufferedDescriptors = new Vector();
    searchCmds = new Vector();
  }

  /**
   * Suplies the corresponding object which will be used
   * for synchronizing devices
   * @param table EHSTableEventHandler
   */
  public void setEHSTableEventHandler( EHSTableEventHandler table ) {
    ehsTable = table;
  }

  /**
   * Creates an <code>EHSDeviceProperties</code> object according to
   * given attributes (instanceId, descriptor), sets the corresponding
   * uniqueCode to it, and notifies the <code>EHSTableEventHandler</code>
   * about it in a separate thread.
   * 
   * @param instanceId the instance id of the device.
   * @param descriptor the descriptor of the device.
   * @param uniqueCode the unique code of the device.
   */
  public void handleDeviceAvailability( byte instanceId,
                                        short descriptor,
                                        int uniqueCode ) {
    // Listeners are notified on a separate thread. SiProDeviceEnrollNotifier drops repeats for an
    // instance id still being notified.
    EHSDeviceProperties prop = new EHSDeviceProperties( instanceId, descriptor );
    prop.setUniqueCode( uniqueCode );

    SiProDeviceEnrollNotifier devNotifier = new SiProDeviceEnrollNotifier(
      ehsTable, prop );

    comThread.startThread( devNotifier,
      "SiProDeviceEnrollNotifier: 0x" +
      EHSDeviceProperties.toHexString( instanceId, 2 ) );
  }

  /**
   * Starts the process of searching for devices.
   * If the device search operation is already running registers the given
   * request to be processed later.
   * 
   * @exception EHSException if an exception occurs during the searching
   * process.
   */
  public void startDeviceSearchOperation( short[] descriptors ) throws
      EHSException {

    // buffLock serializes callers. While a search runs, the descriptors are queued and the call
    // returns at once. Otherwise it blocks until the search thread has sent its commands or
    // failed, then rethrows that failure.
    synchronized (buffLock) {
      if (currentMode != NOT_RUNNING_MODE) {
        Thread.dumpStack();
        bufferedDescriptors.addElement( descriptors );
      } else {
        searchException = null;
        startDeviceSearch( descriptors );

        synchronized (searchLock) {
          // The flag covers a notify that arrives before this wait starts. It is reset in
          // startDeviceSearch before the thread is started, so a stale true cannot skip the wait.
          if (!areSearchCommandsSent) {
            try {
              searchLock.wait();
            } catch (InterruptedException e) {}
          }
        }

        // If there was exception throw it
        if (searchException != null)
          throw searchException;
      }
    }
  }

  /**
   * Changes the current mode to the corresponding one,
   * prepares the search commands and starts the thread
   * which runs the search process.
   */
  private void startDeviceSearch( short[] descriptors ) {

    if (SiProConnectionManager.mLog.getLevel( SiProDeviceSearchManager.COMP_NAME )) {
      SiProConnectionManager.info( COMP_NAME, "Starting device search operation by request" );
    }

    currentMode = DEVICE_SEARCH_MODE;

    searchQueue = new Queue();
    prepareSearchCommandsFor( descriptors );
    // Reset before the thread starts so that the waiting caller cannot see the value left by the
    // previous search.
    areSearchCommandsSent = false;

    comThread.setSearchQueue( searchQueue );

    comThread.startThread( this, "SiProDeviceSearchManager" );
  }

  /**
   * Method executed from separate thread and separate queue <br>
   * Sends the search commands if the current mode is
   * <code>DEVICE_SEARCH_MODE</code>, runs the attachment phase for
   * <code>search_timeout</code> and then starts the next buffered
   * search request, if any.
   */
  public void run() {

    // Kept for the end of the search: release may clear comThread once the lock below is left.
    SiProCommunicationThread cThread = comThread;
    comThread.searchStart();
    if (SiProConnectionManager.mLog.getLevel( SiProDeviceSearchManager.COMP_NAME )) {
      SiProConnectionManager.info( COMP_NAME, "Device Search operation started. " +
        "---------------------------------------" );
    }

    boolean hadFatalExceptions = false;
    synchronized (lock) {
      try {
        // Search commands are sent only in DEVICE_SEARCH_MODE. The attachment phase runs in either
        // case.
        if (currentMode == DEVICE_SEARCH_MODE) {
          if (SiProConnectionManager.mLog.getLevel( SiProDeviceSearchManager.COMP_NAME )) {
            SiProConnectionManager.info( COMP_NAME, "Enrollment phase started. " +
              "--------------------------------------" );
          }

          comThread.sendSearchCommands( searchCmds );

          // Notify the main thread that all search commands are sent
          synchronized (searchLock) {
            areSearchCommandsSent = true;
            searchLock.notify();
          }

          if (SiProConnectionManager.mLog.getLevel( SiProDeviceSearchManager.COMP_NAME )) {
            SiProConnectionManager.info( COMP_NAME, "Enrollment phase finished. " +
              "-------------------------------------" );
          }
        }
        if (SiProConnectionManager.mLog.getLevel( SiProDeviceSearchManager.COMP_NAME )) {
          SiProConnectionManager.info( COMP_NAME, "Attachment phase started. " +
            "--------------------------------------" );
        }

        comThread.deviceAttachStart();
        synchronized (this) {
          try {
            // A search_timeout of 0 waits until this object is notified.
            wait( search_timeout );
          } catch (InterruptedException e) {}
        }

        comThread.deviceAttachEnd();

        if (SiProConnectionManager.mLog.getLevel( SiProDeviceSearchManager.COMP_NAME )) {
          SiProConnectionManager.info( COMP_NAME, "Attachment phase finished. " +
            "-------------------------------------" );
        }

      } catch (EHSException ex) {
        // Notify the main thread that there is exception
        synchronized (searchLock) {
          // Wakes the blocked caller with the failure. An error with ID 2 is treated as fatal.
          areSearchCommandsSent = true;
          searchException = ex;
          searchLock.notify();
        }

        if (SiProConnectionManager.mLog.getLevel( SiProDeviceSearchManager.COMP_NAME )) {
          SiProConnectionManager.error( COMP_NAME, "Error in enrolling and attaching devices !", ex );
        }

        if (ex.getID() == 2) hadFatalExceptions = true;
      }
    }

    // clean the current queue
    while (!searchQueue.isEmpty()) searchQueue.getNextElement();
    searchQueue = null;

    synchronized (buffLock) {
      currentMode = NOT_RUNNING_MODE;

      // After a fatal error, buffered requests are discarded and the normal queue is not restored.
      // After a release, or with nothing buffered, the normal queue is restored. Otherwise the
      // oldest buffered request starts a new search thread, and its errors reach no caller.
      if (hadFatalExceptions || comThread == null || bufferedDescriptors.size() <= 0) {
        if (!hadFatalExceptions)
          cThread.restoreQueue();
        bufferedDescriptors.removeAllElements();
      } else {
        short[] descs = ( short[] ) bufferedDescriptors.remove( 0 );
        startDeviceSearch( descs );
      }
    }
    cThread.searchEnd();
    if (SiProConnectionManager.mLog.getLevel( SiProDeviceSearchManager.COMP_NAME )) {
      SiProConnectionManager.info( COMP_NAME, "Device Search operation finished. " +
                       "--------------------------------------" );
    }

  }

  /**
   * Returns the current search queue.
   * @return Queue
   */
  public Queue getCurrentQueue() {
    return searchQueue;
  }

  /**
   * Makes the SiPro search commands for the given descriptors.<br>
   * and stores the corresponding data.
   */
  private void prepareSearchCommandsFor( short[] descriptors ) {
    searchCmds.removeAllElements();
    byte[] cmd;
    for (int i = 0; i < descriptors.length; i++) {
      byte[] data = new byte[2];
      data[0] = ( byte ) ( descriptors[i] >> 8 );
      data[1] = ( byte ) ( descriptors[i] & 0xFF );
      EHSMessage deviceSearch = new EHSMessage( ( short ) 1, ( byte )
        DEVICE_SEARCH_CMD, ( byte ) 0x30, data );
      cmd = SiProFrameManager.makeFrame( ( byte ) 0x82, deviceSearch );
      searchCmds.addElement( cmd );
    }

  }

  /**
   * Sets below the fields to null
   */
  public void release() {
    // Takes lock, so it waits until a running search leaves its enrollment and attachment phases.
    synchronized (lock) {
      comThread = null;
      ehsTable = null;
    }
  }

}
