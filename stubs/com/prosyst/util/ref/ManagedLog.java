/*
 * Replacement for an outside logging utility that no registry serves. It is a ManagedService
 * under the given pid: the Boolean keys DEBUG, PRINT_ON_CONSOLE and the components' names switch
 * the logging, which goes to the console.
 */
package com.prosyst.util.ref;

import java.util.Dictionary;
import java.util.Hashtable;

import com.prosyst.util.hash.HashIntObjNS;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;

public class ManagedLog implements ManagedService {

  private HashIntObjNS components;
  private Dictionary config = new Hashtable();

  public ManagedLog( BundleContext bc, HashIntObjNS components, String pid, Object owner ) {
    this.components = components;
    Hashtable props = new Hashtable();
    props.put( Constants.SERVICE_PID, pid );
    bc.registerService( ManagedService.class.getName(), this, props );
  }

  public void updated( Dictionary properties ) {
    config = ( properties == null ) ? new Hashtable() : properties;
  }

  private boolean isSet( Object key ) {
    return key != null && Boolean.TRUE.equals( config.get( key ) );
  }

  /**
   * @return true when DEBUG and the component's key are set.
   */
  public boolean getLevel( int component ) {
    return isSet( "DEBUG" ) && isSet( components.get( component ) );
  }

  public void logDebug( String header, int component, String message, Throwable t ) {
    print( "DEBUG", header, message, t );
  }

  public void logInfo( String header, int component, String message ) {
    print( "INFO", header, message, null );
  }

  public void logError( String header, int component, String message, Throwable t ) {
    print( "ERROR", header, message, t );
  }

  private void print( String level, String header, String message, Throwable t ) {
    if (!isSet( "PRINT_ON_CONSOLE" )) return;
    System.out.println( "[" + level + "] " + header + ": " + message );
    if (t != null) t.printStackTrace( System.out );
  }

}
