/*
 * Replacement for the javax.comm API, whose jar no registry serves.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

  public UnsupportedCommOperationException( String message ) {
    super( message );
  }

}
