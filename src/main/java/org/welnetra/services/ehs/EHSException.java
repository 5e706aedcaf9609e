package org.welnetra.services.ehs;

/**
 * Exception of the EHS layer. The ID tells the kind of the failure.
 */
public class EHSException extends Exception {

  private int id;

  public EHSException( String message, int id ) {
    super( message );
    this.id = id;
  }

  public EHSException( int id ) {
    this( "EHS error " + id, id );
  }

  public int getID() {
    return id;
  }

}
