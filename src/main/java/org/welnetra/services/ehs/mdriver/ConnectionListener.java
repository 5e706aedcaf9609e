package org.welnetra.services.ehs.mdriver;

/**
 * Service of the EHS layer that a modem driver notifies about its connection and network.
 */
public interface ConnectionListener {

  public void connectionOpened();

  public void connectionClosed();

  public void connectionBroken();

  public void networkEvent( byte eventId );

  public void searchStarted();

  public void searchFinished();

}
