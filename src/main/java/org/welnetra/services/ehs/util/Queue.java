package org.welnetra.services.ehs.util;

import java.util.Vector;

/**
 * A first in, first out queue of objects; null is queued too.
 */
public class Queue {

  private Vector elements = new Vector();

  public synchronized void enqueue( Object obj ) {
    elements.addElement( obj );
    notifyAll();
  }

  /**
   * Puts the object at the front of the queue.
   */
  public synchronized void insert( Object obj ) {
    elements.insertElementAt( obj, 0 );
    notifyAll();
  }

  /**
   * Takes the first element, waiting until there is one.
   */
  public synchronized Object dequeue() throws InterruptedException {
    while (elements.isEmpty())
      wait();
    return elements.remove( 0 );
  }

  /**
   * Takes the first element without waiting.
   * @return the first element, or null if the queue is empty.
   */
  public synchronized Object getNextElement() {
    return elements.isEmpty() ? null : elements.remove( 0 );
  }

  public synchronized boolean isEmpty() {
    return elements.isEmpty();
  }

}
