/*
 * Replacement for the javax.comm API, whose jar no registry serves.
 */
package javax.comm;

public class PortInUseException extends Exception {

  public PortInUseException( String message ) {
    super( message );
  }

}
