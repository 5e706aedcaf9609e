package com.cylerix.mbs.impl.services.ehs.mdriver.sipro;

import com.prosyst.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.welnetra.services.ehs.EHSException;

/**
 * Frames a request, writes it to a serial port and polls the port for a complete reply frame.
 */
public class SiProCommTransport{

  /* Buffers for receiving and reading bytes */
  private byte[] readBuffer    = new byte[100];
  
  /** Init for waiting data point in time */
  private long   startOfReceive;
  
  /* Component id used for logging. */
  public static final int COMP_NAME   = 2;
  
  /** SerialPort variables */
  protected CommPortIdentifier portId;
  protected SerialPort         serialPort;
  protected InputStream        inputStream;
  protected OutputStream       outputStream;
  
  /**
  * <p>
  * Creates a SiProCommTransport object.
  * </p>
  * <p>
  * The <code>portName</code> is a string that specifies the serial port name
  * for the settings of the transport, e.g COM1.</p>
  */
  public SiProCommTransport(String portName, int baudRate, int dataBits, int stopBits, int parity) throws EHSException {
    // open serial communication port on particular device (e.g COM1 COM2 COM3 and so on)
    try {
      // If opening fails partway, closeComm releases whatever was already opened before the
      // exception is rethrown.
      openComm( portName, baudRate, dataBits, stopBits, parity );
    } catch(EHSException ex) {
      closeComm();
      throw ex;
    }

    try {
      // Reads block at most 50 ms. If this setting is unsupported it is only logged, and
      // construction still succeeds.
      serialPort.enableReceiveTimeout(50);
    } catch(UnsupportedCommOperationException UCOE) {
      SiProConnectionManager.error(COMP_NAME,"Unsupported serial port operation !\n", UCOE);
    }
  }
  
  
  /**
  * <p>
  * Open/configure the serial port.</p>
  * <p>
  * port the port name.</p>
  * <p>
  * Throws IllegalArgumentException if the port name is null or empty.</p>
  * <p>
  * Throws EHSException if the port does not exist, is in use by another
  * application, its streams cannot be obtained or its settings are
  * unsupported.</p>
  */
  public void openComm(String port, int baudRate, int dataBits, int stopBits, int parity) throws EHSException{
    // if port name is null or its length is 0 throw illegal argument exception
    if ((port == null) || (port.length() == 0)) 
      throw new IllegalArgumentException("illegal com port: " + port);
    
    // get identifier for the serial port
    try {
      // Error codes: 1 no such port, 2 port in use, 3 unsupported settings, 4 and 5 stream
      // failures.
      portId = CommPortIdentifier.getPortIdentifier(port);
    }
    catch(NoSuchPortException ex) {
      throw new EHSException("No such serial port : '" + port + "' !", 1);
    }
    
    // open the port
    try {
      // Waits up to 2000 ms for the port to be given up by its current owner.
      serialPort = (SerialPort) portId.open("EHSLayer", 2000);
    }
    catch (PortInUseException ex) {
      throw new EHSException("Port '" + port + "' is in use !", 2);
    }
    catch (UnsatisfiedLinkError ule) {
    	// A missing native serial library is reported the same way as an absent port.
    	throw new EHSException("No such serial port : '" + port + "' !", 1);
    }
    
    // get access to the streams
    try {
      inputStream = serialPort.getInputStream();
    } 
    catch (IOException ex) {
      throw new EHSException("Cannot get input stream !", 4);
    }
    
    try {
      outputStream = serialPort.getOutputStream();
    } 
    catch (IOException ex) {
      throw new EHSException("Cannot get output stream !", 5);
    }
    
    // enable event notification on receiving data
    serialPort.notifyOnDataAvailable(true);
    
    // set parameters
    try {
      serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    }
    catch (UnsupportedCommOperationException ex) {
      throw new EHSException("Unsupported serial port operation !", 3);
    }
  }
  
  
     
  /**
  * <p>
  * Writes bytes to the serial port.</p>
  * <p>
  * Param writeBuffer is the buffer that will be send.</p>
  * <p>
  * Throws EHSException when cannot send bytes to the serial port.</p>
  */
  public void writeComm(byte[] writeBuffer) throws EHSException {
    // write bytes to the serial port
    try {
      outputStream.write(writeBuffer);
    }
    catch(IOException ex) {
      String exMessage=ex.getMessage();
      // A vanished device maps to code 2. Any other write failure maps to code 11.
      if((exMessage != null)&&(exMessage.startsWith("No such device"))) {
        throw new EHSException("No such device exception !", 2);
      }
      else {
        throw new EHSException("Cannot send bytes through the serial port !", 11);
      }
    }
  }
  
  
  /**
  * <p>
  * Writes a single byte to the serial port.</p>
  * <p>
  * Param byte_to_write is the byte that will be send.</p>
  * <p>
  * Throws EHSException when cannot send the byte to the serial port.</p>
  */
  public void writeCommByte(byte byte_to_write) throws EHSException {
    // write bytes to the serial port
    try {
      outputStream.write(byte_to_write);
    }
    catch(IOException ex) {
      String exMessage=ex.getMessage();
      if((exMessage != null)&&(exMessage.startsWith("No such device"))) {
        throw new EHSException("No such device exception !", 2);
      }
      else {
        throw new EHSException("Cannot send bytes through the serial port !", 11);
      }
    }    
  }
  
  
  /**
  * <p>
  * Closes the serial port.</p>
  * <p>
  * Throws EHSException when cannot properly close the serial port.</p>
  */
  public void closeComm() throws EHSException {
    // Streams are closed before the port. An IOException from either stream skips the remaining
    // closes and is reported as code 7.
    try {
      if(inputStream != null) {
        inputStream.close();
      }
      if(outputStream != null) {
        outputStream.close();
      }
      if(serialPort != null) {
        serialPort.close();
      }
    } catch (IOException ex) {
      throw new EHSException("Cannot properly close the serial port !", 7);
    }
  }


  /**
   * Formats bytes as comma-separated two-digit hex, e.g. {0x05, (byte)0xC6} gives "05,C6". The
   * array must not be empty, since the trailing comma is deleted unconditionally.
   */
  public static String byteArrayToString(byte[] bytes) {
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<bytes.length; i++)
    {
    	// toHexString sign-extends negative bytes, e.g. 0xC6 gives "FFFFFFC6", so only the last
    	// two digits are kept.
    	String sByte=Integer.toHexString(bytes[i]).toUpperCase();
    	if(sByte.length()==1) {
    		buf.append("0").append(sByte).append(",");
    	}
    	else {
    		buf.append(sByte.substring(sByte.length()-2)).append(",");
    	}      
    }
    buf.deleteCharAt(buf.length()-1);
    return buf.toString();
  }


  /*
  * <p>
  * Waits up to timeout for a complete frame and returns its unpacked bytes,
  * or null if none arrived.
  * <p/>
  */
  
  public byte[] waitForData(long timeout) 
  {
    byte[] unBytes=null;
    
    // Variables for waiting 
    int        DBC;  // Data Bytes Count (waiting bytes)
    int        iAv;  // available bytes in Input Stream
    int        bufferIndex=0;
    
    // Init for waiting data point in time        
    startOfReceive = Time.getTick();
    // Clearing the count byte keeps a value left from an earlier call from matching. The loop
    // runs until the first frame is complete, even when more bytes than that frame arrived.
    readBuffer[1]  = 0;
    
    // waiting data for defined timeout interval
    while((bufferIndex < 2 || readBuffer[1] > (bufferIndex-3))&&(Time.getTick() - startOfReceive < timeout)) {
      
      synchronized(this) {
        try {
           // Pauses about 10 ms between polls of the input stream.
           this.wait(10);
        }
        catch(InterruptedException ie) {}
      }
      
      try {
        iAv = inputStream.available();
        // read everything currently available
        while(iAv > 0 && bufferIndex < readBuffer.length) {
          int bytesRead = inputStream.read(readBuffer, bufferIndex, Math.min(iAv, readBuffer.length - bufferIndex));
          if(bytesRead < 0) {
            break;
          }
          bufferIndex += bytesRead;
	        iAv = inputStream.available();	        
        }
      }
      catch (IOException ex) {
        // Other read errors are logged and polling continues until the frame completes or the
        // timeout ends.
        if(SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
          SiProConnectionManager.error(COMP_NAME,"IOException while reading bytes !\n",ex);
        }
		    String exMessage=ex.getMessage();
		    if((exMessage!=null)&&(exMessage.startsWith("No such device"))) {
		      // No such device anymore...
          return null;
        }
      }        
    }
    // A timeout without a complete frame returns null; more bytes than one frame go on below.
    if(readBuffer[1] > (bufferIndex-3)) {
      return null;
    }
    else if(bufferIndex>=2) {  

        DBC = readBuffer[1];    

        if (DBC == (bufferIndex-3)) {
          byte[] bytesReaded=new byte[bufferIndex];
          for (int i=0; i<bufferIndex; i++)
          {
            bytesReaded[i]=readBuffer[i];              
          }                        
          
          unBytes=SiProFrameManager.unpackFrame(bytesReaded);            
        }
        else if (DBC < (bufferIndex-3)) {
          int indexOfLastMessage=0;
          
          if(SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
            SiProConnectionManager.info(COMP_NAME,"More messages received !\n");
          }
          
          byte[] bytesReaded=new byte[bufferIndex];
          System.arraycopy(readBuffer,0,bytesReaded,0,bufferIndex);
          
          if(SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
            SiProConnectionManager.info(COMP_NAME,"Received bytes : " + byteArrayToString(bytesReaded) + "\n\nOnly last received frame will be processed !!!");
          }
          
          // find the start of the last frame (frames begin with 0xC6)
          int i=0;
          while(i<bufferIndex) {
            if(readBuffer[i]==SiProFrameManager.SYNC_BYTE && i+1<bufferIndex && readBuffer[i+1]>=0) {
              indexOfLastMessage=i;
              i+=readBuffer[i+1]+3;
            }
            else {
              i++;          
            }
          }          
          
          int frameLength=readBuffer[indexOfLastMessage+1]+3;
          if(frameLength<0 || indexOfLastMessage+frameLength>bufferIndex) {
            return null;
          }
          
          byte[] frameReaded=new byte[frameLength];
          
          for (int i1=0; i1<frameReaded.length; i1++)
          {
            frameReaded[i1]=readBuffer[i1+indexOfLastMessage];              
          }
          
          unBytes=SiProFrameManager.unpackFrame(frameReaded);
        }
    }    
      
    return unBytes;
  }
  
  /**
   * Returns the unpacked reply, or null if no complete frame arrived in time.
   */
  public byte[] sendAndReceive(byte[] sndBytes, long timeout)  throws EHSException 
  {
    byte[] pckBytes = SiProFrameManager.packFrame(sndBytes);
    writeComm(pckBytes);
    
    return waitForData(timeout);
  }
  
  /**
  * <p>
  * Release communication resources.</p>
  */
  public void release()
  {
    // close the communication port before quit
    try {
      closeComm();
    } catch (EHSException ex) {
      if(SiProConnectionManager.mLog.getLevel(COMP_NAME)) {
        SiProConnectionManager.error(COMP_NAME,"Exception while closing Serial Communication Port !",ex);
      }
    }
     
    // After release, waitForData must not be called again, because the read buffer is gone.
    readBuffer    = null;
  }
}
