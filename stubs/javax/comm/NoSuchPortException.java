/*
 * Replacement for the javax.comm API, whose jar no registry serves.
 */
package javax.comm;

public class NoSuchPortException extends Exception {

  public NoSuchPortException( String message ) {
    super( message );
  }

}
