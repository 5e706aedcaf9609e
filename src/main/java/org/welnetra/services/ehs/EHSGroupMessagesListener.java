package org.welnetra.services.ehs;

/**
 * Service of the EHS layer that receives the group messages of the network.
 */
public interface EHSGroupMessagesListener {

  public void groupMessageReceived( byte[] msg );

}
