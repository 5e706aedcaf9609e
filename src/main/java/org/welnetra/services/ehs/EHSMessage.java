package org.welnetra.services.ehs;

/**
 * A message sent to or received from an EHS device.
 */
public class EHSMessage {

  private short topic;
  private byte service;
  private byte confirmationType;
  private byte[] data;
  private byte messageType;

  public EHSMessage( short topic, byte service, byte confirmationType,
                     byte[] data ) {
    this.topic = topic;
    this.service = service;
    this.confirmationType = confirmationType;
    this.data = data;
  }

  public short getMessageTopic() {
    return topic;
  }

  public byte getService() {
    return service;
  }

  public byte getConfirmationByte() {
    return confirmationType;
  }

  /**
   * @return the data of the message; may be null.
   */
  public byte[] getData() {
    return data;
  }

  public void setMessageType( byte type ) {
    messageType = type;
  }

  public byte getMessageType() {
    return messageType;
  }

}
