package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import com.prosyst.util.hash.HashIntObjNS;
import com.prosyst.util.threadpool.ThreadPoolManager;
import com.prosyst.util.time.Time;

import java.util.Dictionary;
import java.util.Vector;

import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;
import org.welnetra.services.ehs.mdriver.sipro.SiProConstants;
import org.welnetra.services.ehs.util.Queue;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The class that implements the <code>Runnable</code> interface.
 * 
 */
public class SiProCommunicationThread implements Runnable {

    /**
     * Login command.
     */
    private static final byte[] LOGIN_CMD = { 0x01, 0x04 };

    /**
     * Poll command.
     */
    private static final byte[] POLL_CMD = { 0x03, 0x00 };

    // Commands used when the mode is PLINT.
    /**
     * House address creation command.
     */
    private static final byte[] HACREATE_CMD = { 0x08, 0x04, 0x01 };
    
    /**
     * House address acquisition command.
     */
    private static final byte[] HAACQUIRE_CMD = { 0x09, 0x04, 0x01 };
    
    /**
     * Logout command.
     */
    private static final byte[] LOGOUT_CMD = { 0x07, 0x04 };
    
    /**
     * Get installation status command.
     */
    private static final byte[] GETINSTALLATIONSTATUS_CMD = { 0x05, 0x00 };
    
    /**
     * Get registration status command.
     */
    private static final byte[] GETREGISTRATIONSTATUS_CMD = { 0x06, 0x00 };

    /**
     * The device link command.
     */
    private static final byte[] LINK_CMD = { 0x00, 0x00, 0x00, 0x03, 0x73, 0x00, 0x01, 0x01 };

    /**
     * The exception id signalling that the status command should be sent again.
     */
    private int RetransmitExceptionId = 150;

    /**
     * if the exception is with this ID we should restart the startup procedure.
     */
    private int Restart_StartupProcedure = 151;
    
    /**
     * The exception id for Failure_StartupProcedure.
     */
    private int Failure_StartupProcedure = 152;

    /**
     * The mode of the communication.
     */
    private int  mode;

    /**
     * Normal transaction mode.
     */
    private static final int NORMAL_MODE = 0;

    /**
     * Device search mode.
     */
    private static final int SEARCH_MODE = 1;
    
    // The results of a transmission attempt, used by the connection logic in "run".
    private static final int TRANSMISSION_OK = 0;
    /**
     * Run turns DISCONNECT into a fatal stop and TRY_RECONNECT into a new startup procedure.
     */
    private static final int TRANSMISSION_DISCONNECT = 1;
    private static final int TRANSMISSION_TRY_RECONNECT = 2;

    /**
     * Wait time out parameter name.
     */
    private static final String WaitTimeOut = "waitTimeOut";

    /**
     * Transaction trigger rate parameter name.
     */
    private static final String TriggerRate = "trigRate";

    /**
     * Poll rate parameter name.
     */
    private static final String PollRate = "pollRate";

    /**
     * Read rate parameter name.
     */
    private static final String RRRate = "rrRate";

    /**
     * Write rate parameter name.
     */
    private static final String WRRate = "wrRate";

    /**
     * Miscellaneous rate parameter name.
     */
    private static final String MCRate = "mcRate";

    /**
     * Device search rate parameter name.
     */
    private static final String DSRate = "dsRate";

    /**
     * Retry times parameter name.
     */
    private static final String RetryTimes = "retryTimes";

    /**
     * Buffer busy retry times parameter name.
     */
    private static final String BBRetryTimes = "bbRetryTimes";
    
    /**
     * The timeout value for the attach procedure (after modem installation and registration are done).
     */
    private static final String AttachTimeOut = "attachTimeOut";
    
    /**
     * The timeout value for the modem status commands (in case modem installation or registration is in progress or has failure).
     */
    private static final String StatusTimeOut = "statusTimeOut";

    //
    // The constants for the Physical Interface (PLINT).
    //
    
    /**
     * Installation timeout parameter name.
     */
    private static final String InstallationTimeOut = "installationTimeOut";

    /**
     * Registration timeout parameter name.
     */
    private static final String RegistrationTimeOut = "registrationTimeOut";

    /**
     * The message and topic mapping array.
     * There are two elements for each
     * mapping. The first one is the message
     * and the second one is the topic.
     * The elements in the array should
     * correspond '2n' number.
     */
    private static final String MsgTopicMapping = "msgTopicMapping";

    /**
     * Flag that allows changing default messages and
     * topics mapping.
     */
    private static final String MsgTopicMappingEnabled = "msgTopicMappingEnabled";

    /**
     * The PLINT Version Modification configuration constant.
     */
    private static final String PLINTVersionModification = "plver";

    /**
     * The PLINT Startup Action configuration constant.
     */
    private static final String PLINTStartupAction = "staction";
    
    // These variables are equivalent to the configurations.
    protected long waitTimeOut, trigRate, pollRate, rrRate, wrRate, mcRate, dsRate;
    protected int retryTimes, bbRetryTimes;
    protected long attachTimeOut, statusTimeOut;
    protected int installationTimeOut;
    protected int registrationTimeOut;
    protected boolean msgTopicEnabled;
    protected HashIntObjNS msgTopicMapping;
    protected int plver;
    protected int staction;

    /**
     * PLINT Modem Version - <code>DEFAULT_VERSION</code>.
     */
    public static final int DEFAULT_VERSION = 1;
    
    /**
     * PLINT Modem Version - <code>MIELE_VERSION</code>.
     */
    public static final int MIELE_VERSION = 2;
    
    /**
     * PLINT Start Up Action - <code>HA_CREATION</code>.
     */
    public static final int HA_CREATION = 1;
    
    /**
     * PLINT Start Up Action - <code>HA_ACQUISITION</code>.
     */
    public static final int HA_ACQUISITION = 2;

    /**
     * Sign that the thread should run.
     */
    private boolean shouldRun;

    /**
     * This flag will be used to prevent, a couple of EHSTableEventHandlers to be set into the MessageDispatcher.
     */
    private boolean isMsgDispatcherStarted = false;

    private long lastPollSent = 0, nextCMDToSend = 0, lastSent = 0, logDblError = 0;
    private long lastCmdTime = 0;

    public static final int COMP_NAME = 3;

    /**
     * Sign for trigger event stream writing.
     */
    private static final int TRIGGER_EVENT = 300;

    private SiProReceiverManager recMan;
    private SiProCommTransport commTransport;
    private SiProConnectionManager cMan;
    private SiProDeviceSearchManager searchMan;

    private Queue queue;
    /**
     * Guards mode, the queue reference, command handling in run, and sendLogOut.
     */
    private Object lock = new Object();
    /**
     * Written by the run thread and read by the search caller after it is woken.
     */
    private EHSException searchException;

    /**
     * Constructs the Communication Thread with given
     * <code>SiProConnectionManager.SiProCommTransport</code>
     * and <code>Queue</code>. Starts the main operation of the
     * physical modem - logging in.
     *
     * @param conMan The <code>SiProConnectionManager</code> object from where will be taken the transport and queue.
     * @param configuration The configuration properties.
     * @throws EHSException If it is not available to login to the physical modem.
     */
    public SiProCommunicationThread(SiProConnectionManager conMan, Dictionary configuration) throws EHSException {
        this.cMan = conMan;
        commTransport = cMan.getTransport();
        queue = cMan.getQueue();
        // Load configurations.
        this.updateConfigurations(configuration);
        // Create the device search thread and assign it to a receive manager.
        searchMan = new SiProDeviceSearchManager(this, dsRate);
        recMan = new SiProReceiverManager(this);
        recMan.getDispatcher().addEnrollmentListener(searchMan);
        // Login to physical modem.
        sendAndReceiveFrame(LOGIN_CMD, true);

        shouldRun = true;

        startThread(this, 9, "SiPro Communication Thread");
    }

    protected void updateConfigurations(Dictionary configuration) {

        // A missing key fails with NullPointerException and a value of the wrong type with
        // ClassCastException; no defaults are applied.
        waitTimeOut = ((Long) configuration.get(WaitTimeOut)).longValue();

        pollRate = ((Long) configuration.get(PollRate)).longValue();

        trigRate = ((Long) configuration.get(TriggerRate)).longValue();

        rrRate = ((Long) configuration.get(RRRate)).longValue();
        wrRate = ((Long) configuration.get(WRRate)).longValue();
        mcRate = ((Long) configuration.get(MCRate)).longValue();
        dsRate = ((Long) configuration.get(DSRate)).longValue();
        retryTimes = ((Integer) configuration.get(RetryTimes)).intValue();
        bbRetryTimes = ((Integer) configuration.get(BBRetryTimes)).intValue();

        attachTimeOut = ((Long) configuration.get(AttachTimeOut)).longValue();
        statusTimeOut = ((Long) configuration.get(StatusTimeOut)).longValue();
        // Configured in seconds; 30 becomes 30000 before it is compared with tick differences in
        // getStatusCommand.
        installationTimeOut = ((Integer) configuration.get(InstallationTimeOut)).intValue()*1000;
        registrationTimeOut = ((Integer) configuration.get(RegistrationTimeOut)).intValue()*1000;
        msgTopicEnabled = ((Boolean) configuration.get(MsgTopicMappingEnabled)).booleanValue();
        Vector array = (Vector) configuration.get(MsgTopicMapping);
        plver = ((Integer) configuration.get(PLINTVersionModification)).intValue();
        staction = ((Integer) configuration.get(PLINTStartupAction)).intValue();

        if (array == null) {
            msgTopicEnabled = false;
        } else if (((array.size() / 2) * 2) != array.size()){
            Exception e = new Exception("The 'Message Topic Mapping' array shoud contain even number of elements.");
            e.printStackTrace();
            msgTopicEnabled = false;
        } else {
            if (msgTopicMapping == null) {
                msgTopicMapping = new HashIntObjNS();
            }
            // The map is reused across updates, so old entries are cleared first.
            msgTopicMapping.removeAll();
            for (int i = 0; i < array.size(); i = i + 2) {
                // Short.decode accepts decimal, 0x, # and leading-zero octal forms. A non-numeric
                // entry throws NumberFormatException and leaves the map partly filled.
                short msg = Short.decode(array.elementAt(i).toString()).shortValue();
                Short topic = Short.decode(array.elementAt(i + 1).toString());
                msgTopicMapping.put(msg, topic);
            }
        }
    }

    void setEHSTableEventHandler(EHSTableEventHandler eventHandler) {
        // Only the first handler is used; later calls are ignored, so only one dispatcher thread
        // is ever started.
        if (!isMsgDispatcherStarted) {
            searchMan.setEHSTableEventHandler(eventHandler);
            recMan.setEHSTableEventHandler(eventHandler);
            // Start a new thread which will execute the message dispatcher of current receive manager.
            startThread(recMan.getDispatcher(), "SiPro Message Dispatcher");
            isMsgDispatcherStarted = true;
        }
    }

    /**
     * Starts the parameter as new thread and assigns it normal priority.
     *
     * @param r Runnable
     * @param name Thread name
     * @see Thread#MIN_PRIORITY
     * @see Thread#MAX_PRIORITY
     * @see Thread#NORM_PRIORITY
     */
    void startThread(Runnable r, String name) {
        startThread(r, Thread.NORM_PRIORITY, name);
    }

    /**
     * Starts the parameter as new thread and assigns it given priority.
     *
     * @param r Runnable
     * @param priority Thread priority
     * @param name Thread name
     * @see Thread#MIN_PRIORITY
     * @see Thread#MAX_PRIORITY
     * @see Thread#NORM_PRIORITY
     */
    void startThread(Runnable r, int priority, String name) {
        BundleContext bc = cMan.getBundleContext();
        ServiceReference thpReference = bc.getServiceReference(ThreadPoolManager.class.getName());
        if (thpReference != null) {
            // Using ThreadPoolManager.
            ThreadPoolManager thpManager = (ThreadPoolManager) bc.getService(thpReference);
            thpManager.execute(r, priority, name);
            bc.ungetService(thpReference);
            thpReference = null;
            thpManager = null;
        } else {
            // Using standard threading.
            Thread th = new Thread(r, name);
            th.setPriority(priority);
            th.start();
        }
    }

    /**
     * Run procedure for PLINT modem.
     */
    private void startUpProcedure(boolean sendLogin) throws EHSException {
        if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
            SiProConnectionManager.info(COMP_NAME, "Begin Start Up Procedure ...");
        }
        
        while (true) {
            
            try {    
                    if (sendLogin) {
                        sendAndReceiveFrame(LOGIN_CMD, true);
                    }
                    
                    getStatusCommand(GETINSTALLATIONSTATUS_CMD, installationTimeOut);
                    
                    // Cleared before the registration check so a value left over from the
                    // installation phase does not choose the house address command there.
                    cMan.nextStartupCommand = -1; // Reset the nextStartupcommand.
                    getStatusCommand(GETREGISTRATIONSTATUS_CMD, registrationTimeOut);
                    
                    // Changed the Modem state.
                    cMan.changeModemState((byte) 3);
                    
                    // Fire event that connection is opened !!
                    cMan.fireConnectionOpened();
                    cMan.fireNetworkEvent((byte) 3);
                 
                break; 
                
            }catch(EHSException ex) {
                // Only a restart request logs out and loops; every other failure goes back to run,
                // which counts it against retryTimes.
                if (ex.getID() == Restart_StartupProcedure) {
                    sendAndReceiveFrame(LOGOUT_CMD, true);
                    sendLogin = true; // Logged out, so the next round logs in again.
                } else {
                    throw ex;
                }
            }
        }
    }
    
    /**
     * Sends a status command until it gets a plain answer. A retransmit reply waits statusTimeOut
     * and tries again. On a failure reply, DEFAULT_VERSION gives up with ID 2, while MIELE_VERSION
     * sends a house address command and retries. If plver is neither version, a failure reply is
     * retried like a retransmit. Any other exception ID is rethrown. Once statusTimer has passed
     * since the first attempt, Restart_StartupProcedure is thrown.
     */
    private void getStatusCommand(byte[] data, long statusTimer) throws EHSException {
        long startTime = Time.getTick(); 
        int nextCommand;
       
        while(shouldRun) { 
            try {
                sendAndReceiveFrame(data, true);
                return;
            }catch(EHSException ex) {
                if (ex.getID() == Failure_StartupProcedure) {
                    // SendHA and GetStart and getReg.
                    if (plver == DEFAULT_VERSION) {
                        throw new EHSException("The EHS Modem is in FAILURE state", 2);
                    } else if (plver == MIELE_VERSION) {
                        
                       // A pending cMan.nextStartupCommand takes priority over the configured
                       // staction and is used up here. Values other than HA_CREATION and
                       // HA_ACQUISITION send nothing.
                       nextCommand = staction;   
                       if (cMan.nextStartupCommand != -1) {
                          nextCommand = cMan.nextStartupCommand;
                          cMan.nextStartupCommand = -1;
                       }
                       
                       if (nextCommand == HA_CREATION) {
                           if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                               SiProConnectionManager.info(COMP_NAME, "Sending 'House address creation'...");
                           }
                           sendAndReceiveFrame(HACREATE_CMD, true);
                       } else if (nextCommand == HA_ACQUISITION) {
                           if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                               SiProConnectionManager.info(COMP_NAME, "Sending 'House address acquisition'...");
                           }
                           sendAndReceiveFrame(HAACQUIRE_CMD, true);
                       } 
                    }
                } else if (ex.getID() != RetransmitExceptionId) {
                    throw ex;
                }
                
                if ((Time.getTick() - startTime) > statusTimer) {
                    cMan.fireNetworkEvent(SiProConstants.EHS_COMMUNICATION_FAILED);
                    if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                        SiProConnectionManager.info(COMP_NAME, "Timer[" + data[0] + "] has expired restart login procedure...");
                    }
                    throw new EHSException(Restart_StartupProcedure);
                }
                
                // The state change and its event fire only on the first retry, not on every wait.
                if (cMan.getModemState() != 4) {
                    // Changed the Modem state.
                    cMan.changeModemState((byte) 4);
                    cMan.fireNetworkEvent((byte) 4);
                }
                waitFor(statusTimeOut);
            }
         
        }
        
        // Reached only after releaseThread; ID 2 makes run treat this as a disconnect rather than
        // a retry.
        throw new EHSException("Exit get status command.", 2);
        
    }
    
    /**
     * Searches for devices. The corresponding manager's <code>EHSDevices</code> container become filled with
     * the found devices.
     *
     * @param supportedTypes Device types.
     * @throws EHSException If the command cannot be executed correctly.
     */
    public void deviceSearch(short[] supportedTypes) throws EHSException {
        searchMan.startDeviceSearchOperation(supportedTypes);
    }

    /**
     * Sets new queue to receive commands. Also switch the Physical Modem mode to <code>SEARCH_MODE</code>.
     * The mode will be switched back to <code>NORMAL_MODE</code> in restoreQueue() method.
     * This and restoreQueue() methods should be accessible only from the SiProDeviceSearchManager.
     *
     * @param q The queue for the search commands.
     */
    void setSearchQueue(Queue q) {
        synchronized(lock) {
            mode = SEARCH_MODE;
            queue = q;
        }
    }

    /**
     * Asks for the searched devices one by one.
     *
     * @param cmds The generated commands asking for the devices.
     * @throws EHSException In case of not successful device search operation.
     */
    void sendSearchCommands(Vector cmds) throws EHSException {
        searchException = null;
        cMan.fireEnrollmentStart();

        Object cmd = null;
        for (int i = 0 ; i < cmds.size() ; i++) {
            cmd = cmds.elementAt(i);
            try {
                // Blocks until the run thread notifies this command after sending it, or wakes it
                // during shutdown. It is queued under the command's lock, so that notify cannot
                // come before the wait.
                synchronized(cmd) {
                    queue.enqueue(cmd);
                    cmd.wait();
                }
                if (searchException != null) {
                    cMan.fireEnrollmentFinished();
                    // After ID 2 the run thread ends, so the search queue is left as it is; for
                    // other IDs normal mode is restored before rethrowing.
                    if (searchException.getID() != 2) {
                        restoreQueue();
                    }
                    throw searchException;
                }
            } catch (InterruptedException e) {}
        }
        cMan.fireEnrollmentFinished();
    }

    /**
     * Notifies the Connection Manager that the device attachment procedure has been started.
     */
    void deviceAttachStart() {
        searchException = null;
        cMan.fireAttachmentStart();
    }

    /**
     * Notifies the Connection Manager that the device attachment procedure has been finished.
     */
    void deviceAttachEnd() {
        searchException = null;
        cMan.fireAttachmentFinished();
    }

    /**
     * Notifies the Connection Manager that the device search procedure has been started.
     */
    void searchStart() {
        cMan.fireSearchStart();
    }

    /**
     * Notifies the Connection Manager that the device search procedure has been finished.
     */
    void searchEnd() {
        cMan.fireSearchFinished();
    }

    void restoreQueue() {
        synchronized(lock) {
            mode = NORMAL_MODE;
            queue = cMan.getQueue();
        }
    }

    EHSException getSearchException() {
        return searchException;
    }

    /**
     * Sends poll or get commands to the physical modem.
     */
    public void run() {
        mode = NORMAL_MODE;
        boolean hasFatalException = false;
        nextCMDToSend = Time.getTick();

        // BEGIN Connection logic.
        int status = TRANSMISSION_TRY_RECONNECT;
        boolean sendLogin = false;
        int retryCounter = 0;

        while (shouldRun) {
    
            // TRY_RECONNET
            retryCounter = 0;
            while ((status == TRANSMISSION_TRY_RECONNECT) && (retryCounter < retryTimes)) {
                retryCounter++;
                try {
                    // Executing statup procedure.
                    startUpProcedure(sendLogin);
                    status = TRANSMISSION_OK;
                } catch (EHSException e) {
                    // Retry reconnect
                    if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                        SiProConnectionManager.error(COMP_NAME, "Exception while executing startUpProcedure !!!", e);
                    }
    
                    // ID 2 stops the retries at once; other failures use up one of retryTimes
                    // attempts.
                    if (e.getID() == 2) {
                        status = TRANSMISSION_DISCONNECT;
                    }
                }
                sendLogin = true; // Login is sent on every attempt after the first one.
            }
    
            if (status == TRANSMISSION_TRY_RECONNECT) {
                status = TRANSMISSION_DISCONNECT;
            }
    
            // DISCONNECT
            if (status == TRANSMISSION_DISCONNECT) {
                hasFatalException = true;
                shouldRun = false;
            }
            // END Connection logic.
    
            waitFor(trigRate);
            if (!shouldRun) {
                break;
            }
    
            // Held so setSearchQueue, restoreQueue and sendLogOut cannot switch the queue or send
            // a logout in the middle of a transaction.
            synchronized(lock) {
                status = handleNextCommand();
            }
            lastSent = Time.getTick();
        }

        // Commands still queued during a search have callers blocked in sendSearchCommands.
        // Setting searchException before notifying makes each caller wake and throw instead of
        // waiting forever.
        if (mode == SEARCH_MODE) {
            searchException = new EHSException("There is no connection to the Physical modem !", 1);
            searchException.fillInStackTrace();
            Object obj;
            while (!queue.isEmpty()) {
                try {
                    obj = queue.dequeue();
                    synchronized(obj) {
                        obj.notify();
                    }
                } catch (InterruptedException e) {}
            }
        }

        if (hasFatalException) {
            // Because this thread (run) is the one that connects to the modem,
            // it is responsible for disconnecting in case of a fatal exception.
            cMan.closeConnectionByModem();
        }
        release();
    }

    private int handleNextCommand() {
        if (queue.isEmpty()) {
            return sendPollCommand();
        } else {
            return sendNextCommand();
        }
    }

    /**
     * If the pacing delay has not passed, a poll is tried instead, and that poll is itself limited
     * by pollRate.
     */
    private int sendNextCommand() {
        long startTime = Time.getTick();
        if (startTime >= nextCMDToSend) {
            byte[] data = (byte[]) queue.getNextElement();
            try {
                lastSent = Time.getTick();
                sendAndReceiveFrame(data, true);

                // Wakes the sendSearchCommands caller waiting on this command object.
                if (mode == SEARCH_MODE) {
                    synchronized(data) {
                        data.notify();
                    }
                }
                cMan.setResultException(data, null);
            } catch (EHSException e) {
                if (mode == SEARCH_MODE) {
                    searchException = e;
                    synchronized(data) {
                        data.notify();
                    }
                }
                cMan.setResultException(data, e);
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                    SiProConnectionManager.error(COMP_NAME, "Error in sending last command !", e);
                }
                // Exception IDs other than 2, 40 and 41 are reported through setResultException,
                // and the thread carries on as if the send had succeeded.
                if (e.getID() == 2) {
                    return TRANSMISSION_DISCONNECT;
                } else if (e.getID() == SiProConstants.LOGIN_ERROR_CODE) {
                    return TRANSMISSION_TRY_RECONNECT;
                } else if (e.getID() == SiProConstants.BUFFER_BUSY_CODE) {
                    return TRANSMISSION_TRY_RECONNECT;
                }
            }
            // Sets the pacing before the next queued command may go out. Frames longer than 5
            // bytes with bytes 2 and 3 equal to 0 and 1 use dsRate, those with byte 5 equal to
            // 0x40 use rrRate, and other long frames use wrRate. Frames of 5 bytes or fewer use
            // mcRate. For example, a link command {0, id, 0, 3, 0x73, 0, 1, 1} has byte 3 = 3 and
            // byte 5 = 0, so it waits wrRate.
            if (data.length > 5) {
                if (data[2] == 0 && data[3] == 1) {
                    nextCMDToSend = Time.getTick() + dsRate;
                } else {
                    if (data[5] == 0x40) {
                        nextCMDToSend = Time.getTick() + rrRate;
                    } else {
                        nextCMDToSend = Time.getTick() + wrRate;
                    }
                }
            } else {
                nextCMDToSend = Time.getTick() + mcRate;
            }
            return TRANSMISSION_OK;
        } else {
            return sendPollCommand();
        }
    }

    /**
     * Sends poll command if needed.
     */
    private int sendPollCommand() {
        long poll = Time.getTick();
        if ((poll - lastPollSent) >= pollRate) {
            // Don't fire exception to the EHS.
            try {
                sendAndReceiveFrame(POLL_CMD, false);
            } catch (EHSException e) {
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                    SiProConnectionManager.error(COMP_NAME, "Error in sending poll command: !!!", e);
                }

                if (e.getID() == 2) {
                    return TRANSMISSION_DISCONNECT;
                } else if (e.getID() == SiProConstants.LOGIN_ERROR_CODE) {
                    return TRANSMISSION_TRY_RECONNECT;
                } else if (e.getID() == SiProConstants.BUFFER_BUSY_CODE) {
                    return TRANSMISSION_TRY_RECONNECT;
                }
            }
            // Also updated after a non-fatal poll error, so the next poll still waits a full
            // pollRate.
            lastPollSent = Time.getTick();
        }
        return TRANSMISSION_OK;
    }

    /**
     * Send a frame with given bytes.
     * <p>
     *
     * @param frame The frame to send.
     * @param doLog if the method should log the frame.
     * @throws EHSException if the send and receive frame method is not successful.
     */
    protected void sendAndReceiveFrame(byte[] frame, boolean doLog) throws EHSException {
        if (SiProConnectionManager.mLog.getLevel(COMP_NAME) && doLog) {
            SiProConnectionManager.info(COMP_NAME, "Sending bytes: " + SiProCommTransport.byteArrayToString(frame));
        }
        
        // Print time from the end of last command.
        if (lastCmdTime == 0) {
            lastCmdTime = Time.getTick();
        }
        lastCmdTime = Time.getTick() - lastCmdTime;
        if (lastCmdTime > cMan.commandTimeOut) {
            cMan.firePollTimeDelay(lastCmdTime);
        }
        lastCmdTime = Time.getTick();

        // Try to send the frame retryTimes.
        byte[] receivedFrame = null;
        long logSpentTime = 0;
        int buffBusyCounter = 0;
        int retryCounter = 0;
        // Each pass either retries a silent modem or backs off on a buffer busy reply. A null
        // response adds to retryCounter and clears the busy count, and a busy reply does the
        // reverse, so only an unbroken run of one kind reaches its limit. With retryTimes 3, three
        // null responses in a row end the loop with ID 2. If retryTimes is 0 the loop never runs
        // and ID 2 is thrown at once; if only bbRetryTimes is 0, ID 41 is thrown.
        while ((retryCounter < retryTimes) && (buffBusyCounter < bbRetryTimes)) {
            // Start counter to log how much time will be spent to do the request.
            if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                logSpentTime = Time.getTick();
            }

            // Send the frame and get the response.
            receivedFrame = commTransport.sendAndReceive(frame, waitTimeOut);

            // Calculate exact time spent for the request to be done.
            if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                logSpentTime = Time.getTick() - logSpentTime;
            }

            if (receivedFrame == null) {
                // Log retry report.
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                    SiProConnectionManager.error(COMP_NAME, "Try to send last command again " + (retryCounter + 1) +
                            ". Failed in " + logSpentTime + " millis." + "Bytes to be resent: " +
                            SiProCommTransport.byteArrayToString(frame));
                }

                // Prepare the next request.
                retryCounter++;
                buffBusyCounter = 0;
                waitFor(waitTimeOut);
            } else if (isBuffBusy(receivedFrame)) {
                // Check for buffer busy and wait timeout
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                    SiProConnectionManager.error(COMP_NAME, "Received warning: <##BUFFER BUSY##> !!!");
                }
                retryCounter = 0;
                buffBusyCounter++;
                waitFor(waitTimeOut);
            } else {
                break;
            }
        }

        // Logs out with a short timeout before giving up. Run turns ID 2 into a disconnect and ID
        // 41 into a reconnect attempt.
        if (retryCounter >= retryTimes) {
            // Log off from the modem.
            commTransport.sendAndReceive(LOGOUT_CMD, 10);
            // Cannot communicate with modem. Transition to OFF mode.
            throw new EHSException("There is no response from EHS Modem", 2);
        } else if (buffBusyCounter >= bbRetryTimes) {
            // Logout from modem.
            commTransport.sendAndReceive(LOGOUT_CMD, 10);
            // There is a large amount of time spent for this event (Buffer Busy). Transition to OFF mode.
            throw new EHSException("Buffer Busy Retry Times exceeded !!!", SiProConstants.BUFFER_BUSY_CODE);
        } else if (isLogInError(receivedFrame)) {
            if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                SiProConnectionManager.error(COMP_NAME, "Received 'Log In Error' !!!");
            }
            throw new EHSException("Log In Error !!!", SiProConstants.LOGIN_ERROR_CODE);
        } else if (receivedFrame.length == 3 && receivedFrame[0] == 5) {
            if (receivedFrame[2] == 2) {
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                    SiProConnectionManager.info(COMP_NAME, "Received Installation in progress...");
                }
                throw new EHSException(RetransmitExceptionId);
            } else if (receivedFrame[2] == 1) {
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                     SiProConnectionManager.error(COMP_NAME, "The EHS Modem is in Failure state !");
                }
                throw new EHSException(Failure_StartupProcedure);
            } else if (receivedFrame[2] == 0 || receivedFrame[2] == 3) {
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                     SiProConnectionManager.info(COMP_NAME, "Received Installation OK.");
                }
                return;
            } else {
                SiProConnectionManager.error(COMP_NAME, "Received unknown installation status code " + receivedFrame[2] + "!");
            }
        } else if (receivedFrame.length == 3 && receivedFrame[0] == 6) {
            if (receivedFrame[2] == 1) {
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                    SiProConnectionManager.info(COMP_NAME, "Received Not Registered...");
                }
                throw new EHSException(RetransmitExceptionId);
            } else if (receivedFrame[2] == 0) {
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                     SiProConnectionManager.info(COMP_NAME, "Received Registration OK.");
                }
                return;
            } else {
                SiProConnectionManager.error(COMP_NAME, "Received unknown registration status code " + receivedFrame[2] + "!");
            }
        }

        // The device link is sent by a nested call before the original reply is analysed. The link
        // reply goes through the same checks, so it can trigger another link in turn.
        boolean hasDeviceAvail = isDeviceAvailability(receivedFrame);
        // DEVICE NOTIFY RECEIVED OR DEVICE AVAILABILITY RECEIVED: Send device link message.
        if (hasDeviceAvail) {
            if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                SiProConnectionManager.info(SiProReceiverManager.COMP_NAME, "Receiving bytes: " + SiProCommTransport.byteArrayToString(receivedFrame));
                if (receivedFrame[3] == 2) {
                    SiProConnectionManager.info(COMP_NAME, "Device availability received.\r\nSending device link for instance id: " + receivedFrame[1]);
                } else {
                    SiProConnectionManager.info(COMP_NAME, "Device notify received.\r\nSending device link for instance id: " + receivedFrame[1]);
                }
            }
            // Same layout as LINK_CMD, with the instance id from byte 1 of the reply placed at
            // index 1.
            byte[] devLinkCMD = {0, receivedFrame[1], 0, 3, 0x73, 0, 1, 1};
            sendAndReceiveFrame(devLinkCMD, true);
        }

        // Now analyze received frame.
        if (hasDeviceAvail) {
            recMan.analyzeReceivedFrame(frame, receivedFrame, doLog, false);
        } else {
            recMan.analyzeReceivedFrame(frame, receivedFrame, doLog, true);
        }
    }
    
    /**
     * Checks if a device is available in the received frame.
     *
     * @param rec received frame
     * @return true if device attach finished. False otherwise
     */
    private boolean isDeviceAvailability(byte[] rec) {
        if (rec == null) {
            return false;
        }
        // Only frames longer than 5 bytes count. Byte 3 equal to 2 also needs the last byte to be
        // 1; byte 3 equal to 4 always counts.
        if (rec.length > 5) {
            switch (rec[3]) {
                case 2: return rec[rec.length - 1] == 1;
                case 4: return true;
                default: return false;
            }
        }
        return false;
    }

    /**
     * Inserts a device link command at the front of the queue.
     *
     * @param instanceID instanceID of the device placed in the command.
     */
    protected void sendDeviceLinkCommand(byte instanceID) {
        // Each queued command gets its own copy so pending commands are not overwritten.
        byte[] linkCmd = (byte[]) LINK_CMD.clone();
        linkCmd[1] = instanceID;
        queue.insert(linkCmd);
    }

    /**
     * Checks if there is a buffer busy warning.
     *
     * @param frame received frame
     * @return true if the buffer busy warning is received. False otherwise
     */
    private boolean isBuffBusy(byte[] frame) {
        // A single byte 5 means buffer busy; a 3-byte reply starting with 5 is handled as
        // installation status instead.
        return (frame.length == 1) && (frame[0] == 5);
    }

    /**
     * Checks if the received frame constains log in error.
     *
     * @param frame received frame
     * @return true if the log in error is received. False otherwise
     */
    private boolean isLogInError(byte[] frame) {
        return (frame.length == 1) && (frame[0] == 1);
    }

    /**
     * Waits for as many milliseconds or until notified.
     *
     * @param millis time in milliseconds to wait for
     */
    private void waitFor(long millis) {
        // InterruptedException is swallowed, so the wait can end early with no signal.
        synchronized(this) {
            try {
                wait(millis);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Called once at the end of run; later use of recMan, searchMan or queue fails with
     * NullPointerException.
     */
    public void release() {
        recMan.getDispatcher().removeEnrollmentListener(searchMan);
        recMan.release();
        recMan = null;
        searchMan.release();
        searchMan = null;
        queue = null;
    }

    void sendLogOut() {
        synchronized(lock) {
            try {
                if (SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
                    SiProConnectionManager.info(COMP_NAME, "Sending logout.");
                }
                commTransport.sendAndReceive(LOGOUT_CMD, 10);
            } catch (EHSException e) {}    // Ignore.
        }
        // After this any send through commTransport fails, so it must not be followed by further
        // commands.
        commTransport = null;
    }

    public void releaseThread() {
        // Only clears the flag; run stops after its current wait or command, and getStatusCommand
        // ends with ID 2.
        shouldRun = false;
    }

    protected void fireDuplicateInstanceId(EHSDeviceProperties desc) {
        cMan.fireDuplicateInstanceId(desc);
    }

}
