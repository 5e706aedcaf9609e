package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;

/**
 * Object used for receiving and processing messages received from EHS Modem.
 */
public class SiProReceiverManager {

  //Possible types of received frames.

  /**
   * Message transmission successfully.
   */
  public static final byte       MES_TRANSMISSION_SUCCESSFULLY = 0x00;

  /**
   * Message transmission error, general error.
   */
  public static final byte       MES_TRANSMISSION_ERROR = 0x01;

  /**
   * Device is not linked
   */
  public static final byte       MES_TRANSMISSION_ERROR_NOTLINKED = 0x02;

  /**
   * EHS Transport Protocol Message.
   */
  public static final byte       MES_EHS                  = 0x03;

  /**
   * ACK for EHS Message.
   */
  public static final byte       MES_ACK                  = 0x04;

  /**
   * Command Not Understood.
   */
  public static final byte       MES_CMD_ERROR            = 0x05;

  /**
   * Mode Not Understood.
   */
  public static final byte       MES_MODE_ERROR           = 0x06;

  //Device event types.

  /**
   * This is event generated when device is Ready.
   */
  public static final byte       DEVICE_AVAILABILITY    = 0x02;

  /**
   * This is event generated when irregular communication is observed.
   */
  public static final byte       DEVICE_NOTIFY          = 0x04;

  /**
   * The log component identifier of this component. 
   */
  public static final int COMP_NAME = 5;
  
  
  /**
   * The dispatcher of the received messages.
   */
  private SiProMessageDispatcherThread    msgDispatcher;

  /**
   * Create the new Receiver Manager for receiving EHS events from EHS Network.
   * @param comT SiProCommunicationThread The connection with the Serial Port.
   */
  public SiProReceiverManager(SiProCommunicationThread comT) {
    // The dispatcher keeps comT for topic mapping and for sending link commands.
    msgDispatcher = new SiProMessageDispatcherThread(comT);
  }

  /**
   * Assign the driver of *primary axis* that will handle received events.
   * @param table The handler for received device events.
   */
  void setEHSTableEventHandler(EHSTableEventHandler table) {
    msgDispatcher.setEHSTableEventHandler(table);
  }

  /**
   * Retrieve the reference to the current message dispatcher.
   */
  SiProMessageDispatcherThread getDispatcher() {
    return msgDispatcher;
  }
  /**
   * Release all occupied resources and exit all local threads.
   */
  public void release() {
    // Stops the dispatcher loop by queuing its stop signal.
    msgDispatcher.release();
  }

  /**
   * Analyze the content of the received frame. From the content depend type of the frame.
   *
   * @param sendFrame byte[] The generated frame related to this answer.
   * @param recFrame byte[] The received frame.
   * @param logACK boolean - do we want to log ACK received.
   * @param logRec boolean - do we want to log received messages.
   *
   * @throws EHSException If there is no response or the modem reports a command or mode error.
   */
  public void analyzeReceivedFrame(byte[] sendFrame, byte[] recFrame,
                                   boolean logACK, boolean logRec) throws EHSException{
    // A null frame means the modem gave no response and raises code 12. Command and mode errors
    // raise codes 13 and 14, and other statuses are only logged.
    if (recFrame != null) {
      boolean doLog = true;
      if (determineFrameType(recFrame) == MES_ACK)
        doLog = logACK;
      switch (determineFrameType(recFrame)) {
        case MES_TRANSMISSION_SUCCESSFULLY:
          if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
            SiProConnectionManager.info(COMP_NAME, "Receiving Message Transmission on EHS "
                                           + "Network.");
          break;
        case MES_TRANSMISSION_ERROR:
          if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
            SiProConnectionManager.error(COMP_NAME, "Error on Message Transmission over EHS "
                                         + "Network.");
          break;
        case MES_TRANSMISSION_ERROR_NOTLINKED:
          if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
            SiProConnectionManager.error(COMP_NAME, "Error on Message Transmission over EHS "
                                         + "Network.(Not Linked)");
          break;
        // Only frames of this type are queued to the dispatcher. Logging them needs both the log
        // level and logRec.
        case MES_EHS:
          if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
            if (logRec)
              SiProConnectionManager.info(COMP_NAME, "Receiving bytes: "
                                          + SiProCommTransport.byteArrayToString(recFrame));
          msgDispatcher.addMessage(recFrame);
          break;
        case MES_ACK:
          if (logACK)
            if (SiProConnectionManager.mLog.getLevel(COMP_NAME))
              SiProConnectionManager.info(COMP_NAME, "Receiving ACK for last sended command !!!");
          break;
        case MES_CMD_ERROR:
          throw new EHSException("Command not understood !", 13);
        case MES_MODE_ERROR:
          throw new EHSException("Mode not understood !", 14);
        default:
          break;
      }
    }
    else
      throw new EHSException("There is no response from EHS Modem",
                             12);
  }

  /**
   * Determine the type of the received frame on EHS Serial bus.
   *
   * @param frame The byte[] representation of the frame received on Serial bus.
   *
   * @return The type of frame represented with constants MES_*.
   */
  private byte determineFrameType(byte[] frame) {
    // Only a single-byte frame can be a status code. Bytes are compared unsigned, so 0x80 is 128.
    // Both 130 and 131 mean not linked.
    if (frame.length == 1) {
      switch (frame[0] & 0xFF) {
        case 128:
          return MES_TRANSMISSION_SUCCESSFULLY;
        case 129:
          return MES_TRANSMISSION_ERROR;
        case 130:
          return MES_TRANSMISSION_ERROR_NOTLINKED;
        case 131:
          return MES_TRANSMISSION_ERROR_NOTLINKED;
        case 6://ACK
          return MES_ACK;
        case 3:
          return MES_CMD_ERROR;
        case 4:
          return MES_MODE_ERROR;
      }
    }
    // Any other frame is treated as an EHS message and queued, including an empty frame or a
    // single byte not listed above such as 0x15. The dispatcher then handles one-byte frames as
    // modem warnings. Because 3 and 4 are claimed above, those one-byte codes do not reach the
    // dispatcher through this method.
    return MES_EHS;
  }
}
