/*
 * Lists the calls that the EHS layer makes on a modem driver: opening and closing the connection,
 * sending device and group commands, pings, device search and removal, modem reset and the house
 * address.
 */
package org.welnetra.services.ehs.mdriver;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;

/**
 * The service of a modem driver that the EHS layer calls.
 */
public interface ConnectionManager {

  public void setEHSTableEventHandler( EHSTableEventHandler table );

  public void openConnection( short[] devDesc ) throws EHSException;

  public void openConnection() throws EHSException;

  public void closeConnection();

  public boolean isConnected();

  public byte getModemState();

  public int getHouseAddress();

  public String getEHSModemInformation();

  /**
   * AbstractConnectionManager implements this by building the frame with createCommand, then
   * blocking until the frame's result is reported and rethrowing a reported EHSException.
   */
  public void sendCommand( EHSDevice device, EHSMessage msg ) throws EHSException;

  public void sendDevicePingCommand( EHSDevice device ) throws EHSException;

  public void removeDevice( EHSDevice device ) throws EHSException;

  public void resetModem( byte rMode ) throws EHSException;

  public void startDeviceSearchOperation( short[] dDescriptor ) throws EHSException;

  public void startDeviceSearchOperation( short dDescriptor ) throws EHSException;

  public void sendGroupCommand( int groupAddress, EHSMessage msg ) throws EHSException;

  public void distributeHouseAddress() throws EHSException;

  public void createHouseAddress() throws EHSException;

}
