package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import java.util.Vector;

import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSGroupMessagesListener;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;
import org.welnetra.services.ehs.util.Queue;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Thread that dispatch messages to the registered device driver handlers.
 */
public class SiProMessageDispatcherThread implements Runnable {

  /**
   * The queue with the received messages.
   */
  private Queue         inQueue = new Queue();

  /**
   * Signal used when we stop main run() cycle.
   */
  private boolean       shouldRun = true;

  /**
   * The connection with underlying Serial Port.
   */
  private SiProCommunicationThread    comThread;

  /**
   * The handler notified about received device events.
   */
  private EHSTableEventHandler        ehsTable;
  
  /**
   * Registered enrollment listeners.
   */
  private Vector          eListeners = new Vector(2);

  /**
   * The log component identifier of this component. 
   */
  public static final int COMP_NAME = 6;

  /**
   * Create the new message dispatcher thread for receiving EHS messages.
   * @param comT SiProCommunicationThread The connection with the Serial Port.
   */
  public SiProMessageDispatcherThread(SiProCommunicationThread comT) {
    comThread = comT;
  }
  
  /**
   * Assign the driver of *primary axis* that will handle received events.
   * @param table The handler for received device events.
   */
  public void setEHSTableEventHandler(EHSTableEventHandler table) {
    ehsTable = table;
  }

  /**
   * Add received frame for handling.
   * @param frame the Received Frame.
   */
  public void addMessage(byte[] frame) {
    inQueue.enqueue(frame);
  }

  /**
   * Dispatch loop: takes frames off the queue and processes each on this thread. An exception from
   * one frame is logged and the loop moves on, so a bad frame does not stop dispatching.
   */
  public void run() {
    while(shouldRun) {
      try {
        byte[] frame = (byte[])inQueue.dequeue();
        // A null entry is the stop signal queued by release(). It ends the loop even if shouldRun
        // is still true.
        if(frame == null) {
          shouldRun = false;
          continue;
        }
        processMessage(frame);        
      }catch(Exception ex) {
        if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
          SiProConnectionManager.error(COMP_NAME, "Error in dispatching message !", ex);
      }
    }
    //clear all enqueued messages
    while(!inQueue.isEmpty()) {
      try {
        inQueue.dequeue();
      } catch(InterruptedException ex) {/*Nothing can happen here.*/}
    }
    comThread = null;
    ehsTable = null;
    inQueue = null;
  }
  
  /**
   * Register a listener for enrollment events.
   * @param eListener The Listener for receiving enrollment events.
   */
  public void addEnrollmentListener(EnrollmentListener eListener) {
    eListeners.addElement(eListener);
  }
  
  /**
   * Inform all enrollment listeners about event for some device. 
   * @param lAddr The instance id of the device. 
   * @param uId The descriptor of the device.
   * @param nwUID The unique Id of the device.
   */
  public void notifyDeviceAvalability(byte lAddr, short uId, int nwUID) {
    // Listeners are called one after another on the dispatcher thread, in registration order. The
    // size is read once before the loop.
    int eListenersSize = eListeners.size();
    for(int i = 0; i < eListenersSize; i++)
      ((EnrollmentListener)eListeners.get(i)).handleDeviceAvailability(lAddr, uId, nwUID);
  }
  
  /**
   * Remove the registered enrollment listener.
   * @param eListener The registered listener for EHS Enrollment
   */
  public void removeEnrollmentListener(EnrollmentListener eListener) {
    eListeners.removeElement(eListener);
  }

  /**
   * Process an event frame received from EHS modem. Depending on the event type, we decide what to do.
   * @param msg byte[] the message received from EHS AC Modem.
   */
  private void modemEvent(byte[] msg) {
    // Rejects frames shorter than 7 bytes and any data length in msg[6] outside 0..9. This keeps
    // the copy below within the 11-byte buffer (2 address bytes plus at most 9 data bytes).
    if (!isDataLengthValid(msg, 9)) {
      if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
        SiProConnectionManager.error(COMP_NAME, "Received event with invalid data length !");
      return;
    }
    byte[] eventDevice = new byte[9 + 2]; 
    eventDevice[0] = msg[0];
    eventDevice[1] = msg[1];
    // Example: msg[6] = 3 copies msg[7..9] into eventDevice[2..4], and the remaining bytes stay
    // zero.
    System.arraycopy(msg, 7, eventDevice, 2, msg[6]); //msg[6] holds the data length
    EHSDeviceProperties prop = new EHSDeviceProperties(eventDevice);
    switch (msg[3]) {//event type
      case 2: //enrollment event
        // The last frame byte holds the enrollment state. A nonzero value falls through to case 4
        // and is reported as availability.
        if (msg[msg.length - 1] == 0x00) {//Unenrollment from network
          ehsTable.notifyDeviceUnenrolled(prop);
          return;
        }
      case 4: //Status ok event
        notifyDeviceAvalability(prop.getInstanceId(), prop.getDeviceDescriptor(), 
                                prop.getDeviceUId());
        return;
      default://received unknown command or event
        if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
          SiProConnectionManager.info(COMP_NAME, "Unknown event from EHS Network !");
    }
  }

  private void ehsCommand(byte[] msg) {
    EHSDeviceProperties prop;
    // Both address bytes with the high bit set mark a group message. It is handed to every
    // registered EHSGroupMessagesListener service, and a failure for one listener is logged while
    // the rest are still called. This test comes first, so such a frame is never taken as a
    // broadcast even if one byte is 0x82.
    if(((msg[0] & 0xFF) & 0x80) > 0 && ((msg[1] & 0xFF) & 0x80) > 0) {
      try {
        BundleContext bc = SiProActivator.context;
        ServiceReference[] refs = bc.getServiceReferences(EHSGroupMessagesListener.class.getName(),
                                                          null);
        EHSGroupMessagesListener listener;
        if(refs != null) {
          for(int i = 0; i < refs.length; i++) {
            try {
              listener = (EHSGroupMessagesListener)bc.getService(refs[i]);
              listener.groupMessageReceived(msg);
            } catch (Exception th) {
              if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                SiProConnectionManager.error(COMP_NAME, "Cannot send group comamnd to " + refs[i] + ": " + th, th);
            } finally {
              bc.ungetService(refs[i]);
            }
          }
        }
      } catch (Exception th) {
        if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
          SiProConnectionManager.error(COMP_NAME, "Cannot send group comamnd: " + th, th);
      }
    } else if((msg[0] & 0xFF) == 0x82 || (msg[1] & 0xFF) == 0x82){
      if (SiProConnectionManager.mLog.getLevel(COMP_NAME))//Broadcast event, 
        SiProConnectionManager.info(COMP_NAME, "Broadcast event received.");
      return;
    } else {
      // No upper bound applies here beyond what fits in the frame.
      if (!isDataLengthValid(msg, Integer.MAX_VALUE)) {
        if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
          SiProConnectionManager.error(COMP_NAME, "Received message with invalid data length !");
        return;
      }
      // The topic is big-endian in msg[2..3]: 0x01, 0x2C gives 0x012C (300).
      short topic = (short)(((msg[2] << 8) & 0xFF00) + (msg[3] & 0xFF));
      if(comThread.msgTopicEnabled) {
        // The short key is boxed as a Short, so mapping keys must be Short for a lookup to match.
        Short mappedTopic = (Short)comThread.msgTopicMapping.get(topic);
        if(mappedTopic != null)
          topic = mappedTopic.shortValue();
      }
      byte service = msg[5];
      // Both fields keep their bit positions unshifted: msg[4] = 0x38 gives confirmationType 0x30
      // and msgType 0x08.
      byte confirmationType = (byte)(0x30 & msg[4]);
      byte msgType = (byte)(0x0C & msg[4]);
      byte[] data = new byte[msg[6]];
      System.arraycopy(msg, 7, data, 0, msg[6]);
      EHSMessage message = new EHSMessage(topic, service, confirmationType, data);
      message.setMessageType(msgType);
      prop = new EHSDeviceProperties(msg[1], (short)0);
      // A type-8 message whose data starts with 0x7D reports an unlinked device. A link command is
      // sent, and the event is still delivered below.
      if(message.getMessageType() == 8
          && message.getData().length > 0 && message.getData()[0] == 0x7D) {
        if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
          SiProConnectionManager.error(COMP_NAME, "The device with Instance Id #" + msg[1] + "# is not linked.");
        comThread.sendDeviceLinkCommand(msg[1]);
      }
      ehsTable.notifyDeviceEvent(prop, message);
    }
  }
  
  /**
   * Check that the data length held in msg[6] is not negative, does not exceed the given maximum
   * and fits in the frame.
   */
  private static boolean isDataLengthValid(byte[] msg, int maxLength) {
    // msg[6] is a signed byte, so lengths of 0x80 and above read as negative and are rejected.
    if (msg.length < 7)
      return false;
    int len = msg[6];
    return len >= 0 && len <= maxLength && len <= msg.length - 7;
  }

  /**
   * Reached for 2- and 3-byte frames. Status byte msg[2] is read only when the frame is exactly 3
   * bytes. Any msg[0]/msg[1] combination not handled falls out of the switch to the
   * unknown-message log.
   */
  private void modemIntMessages(byte[] msg) {
    switch(msg[0]) {
      case 0x05: //Internal Message for installation status
        if(msg[1] == 0x06 || msg[1] == 0x02) {
          if(msg.length == 3) {
            switch(msg[2]) {
              case 0x00:
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                  SiProConnectionManager.info(COMP_NAME, "Installation OK.");
                return;
              case 0x01:
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                  SiProConnectionManager.info(COMP_NAME, "Installation FAILURE !");
                return;
              case 0x02:
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                  SiProConnectionManager.info(COMP_NAME, "Installation in progress...");
                return;
              case 0x03:
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                  SiProConnectionManager.info(COMP_NAME, "House Address generated.");
                return;
              default:
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                  SiProConnectionManager.info(COMP_NAME, "Installation status with unknown data !!!");
                return;
            }
          } else {
            if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
              SiProConnectionManager.info(COMP_NAME, "Received installation status without data !");
            return;
          }
        }else break;
      case 0x06: //Internal Message for registration status
        if(msg[1] == 0x06 || msg[1] == 0x02) {
          if(msg.length == 3) {
            switch(msg[2]) {
              case 0x00:
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                  SiProConnectionManager.info(COMP_NAME, "Registration OK.");
                return;
              case 0x01:
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                  SiProConnectionManager.info(COMP_NAME, "Registration in progress...");
                return;
              default:
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
                  SiProConnectionManager.info(COMP_NAME, "Registration status with unknown data !!!");
                return;
            }
          } else {
            if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
              SiProConnectionManager.info(COMP_NAME, "Received registration status without data !");
            return;
          }
        }else break;
      default:
        break;
    }
    if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
      SiProConnectionManager.info(COMP_NAME, "Unknown internal message received !");
  }
	
  private void modemWarnings(byte msg) {
    switch(msg) {
      case 0x01: //LOG IN error
         if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
           SiProConnectionManager.info(COMP_NAME, "Log In ERROR !");
         break;
      case 0x03: //Command Not Understood
         if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
           SiProConnectionManager.error(COMP_NAME, "Command Not Understood !");
         break;
      case 0x04://Mode Not Understood
         if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
           SiProConnectionManager.error(COMP_NAME, "Mode Not Understood !");
         break;
      case 0x05: //Buffer BUSY
         if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
           SiProConnectionManager.error(COMP_NAME, "Buffer BUSY !");
         break;
      case 0x07: //Not installed
         if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
           SiProConnectionManager.error(COMP_NAME, "Not Installed !");
         break;
      case 0x08: //Registration failed
         if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
           SiProConnectionManager.error(COMP_NAME, "Registration failed !");
         break;
      case 0x15: //Receiving NACK of the previously send command
         if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
           SiProConnectionManager.error(COMP_NAME, "Receiving NACK of the previously send command !");
         break;
      default :
         if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
           SiProConnectionManager.info(COMP_NAME, "Unknown command received !");
         break;
    }
  }

  /**
   * Routing is by length. A 1-byte frame is a modem warning code and 2-3 bytes an internal
   * message. Longer frames are an event when msg[2] is 0, otherwise a device command. An empty
   * frame goes to modemIntMessages and fails on msg[0], and run() logs the exception.
   */
  private void processMessage(byte[] msg) throws Exception {
    if(msg.length == 1)
      modemWarnings(msg[0]);
    else if(msg.length < 4)
      modemIntMessages(msg);
    else if(msg[2] == 0)
      modemEvent(msg);
    else
      ehsCommand(msg);
  }
  
  /**
   * Release all resources and reset the state of dispatcher.
   */
  public void release() {
    // The null entry is the stop signal run() checks after each dequeue.
    shouldRun = false;
    inQueue.enqueue(null);
  }
}
