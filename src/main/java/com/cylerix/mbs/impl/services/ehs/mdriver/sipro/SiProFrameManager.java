package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSMessage;

/**
 * Some supporting operations with the SiPro frames.
 */
public class SiProFrameManager {

  public static final byte SYNC_BYTE = ( byte ) 0xC6;
  public static final byte INITIAL_CHK = ( byte ) 0xAA;

  /*
   | SYNC | l | data bytes ..... | cs | 
  */
  /**
   * Packs the given frame by new one in SiPro protocol.
   * @param bFrame the framework specific data.
   * @return the new packed frame.
   */
  public static byte[] packFrame( byte[] bFrame ) {
    byte[] nFrame = new byte[bFrame.length + 3];

    nFrame[0] = SYNC_BYTE;
    nFrame[1] = ( byte ) bFrame.length;

    nFrame[nFrame.length - 1] = INITIAL_CHK;
    nFrame[nFrame.length - 1] += nFrame[1];

    for (int i = 0; i < bFrame.length; i++) {
      nFrame[i + 2] = bFrame[i];
      nFrame[nFrame.length - 1] += nFrame[i + 2];
    }

    return nFrame;
  }

  /**
   * UnPacks the given frame from SiPro protocol.
   * @param bFrame the SiPro frame.
   * @return the data of the frame.
   */
  public static byte[] unpackFrame( byte[] bFrame ) {
    byte[] nFrame = new byte[bFrame.length - 3];

    byte bCHK = bFrame[bFrame.length - 1];
    bCHK -= bFrame[1];
    if (bFrame[0] != SYNC_BYTE) return null;

    for (int i = 0; i < nFrame.length; i++) {
      nFrame[i] = bFrame[i + 2];
      bCHK -= nFrame[i];
    }
    if (bCHK != INITIAL_CHK) return null;

    return nFrame;
  }

  /**
   * Makes SiPro command from the given <code>EHSMessage</code>.
   * @param device the device to which the command will be send.
   * @param cmd the object who's data will be transfered to
   *				the resultable SiPro command.
   */
  public static byte[] makeFrame( EHSDevice device, EHSMessage cmd ) {
    return makeFrame( device.getEHSDeviceProperties().getInstanceId(), cmd );
  }

  /**
   * Header: 0, instanceId, topic high, topic low, confirmation OR 0x43, service, data length,
   * followed by the data. Null data counts as length 0.
   */
  public static byte[] makeFrame( byte instanceId, EHSMessage cmd ) {
    int dataLen = 0;
    if (cmd.getData() != null) dataLen = cmd.getData().length;

    byte[] frame = new byte[7 + dataLen];
    frame[0] = 0x00;
    frame[1] = instanceId;
    frame[2] = ( byte ) ( ( cmd.getMessageTopic() & 0xFF00 ) >> 8 );
    frame[3] = ( byte ) ( cmd.getMessageTopic() & 0xFF );
    frame[4] = ( byte ) ( cmd.getConfirmationByte() | 0x43 );
    frame[5] = cmd.getService();
    frame[6] = ( byte ) dataLen;
    if (dataLen > 0)
      System.arraycopy( cmd.getData(), 0, frame, 7, dataLen );

    return frame;
  }

}
