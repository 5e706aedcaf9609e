/*
 * Replacement for an outside utility that no registry serves: a map of int keys to objects,
 * with the members that the driver calls.
 */
package com.prosyst.util.hash;

import java.util.Hashtable;

public class HashIntObjNS {

  private Hashtable table;

  public HashIntObjNS() {
    table = new Hashtable();
  }

  public HashIntObjNS( int capacity ) {
    table = new Hashtable( capacity );
  }

  public synchronized void put( int key, Object value ) {
    table.put( new Integer( key ), value );
  }

  public synchronized Object get( int key ) {
    return table.get( new Integer( key ) );
  }

  public synchronized Object remove( int key ) {
    return table.remove( new Integer( key ) );
  }

  public synchronized void removeAll() {
    table.clear();
  }

}
