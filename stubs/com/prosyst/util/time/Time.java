/*
 * Replacement for an outside utility that no registry serves: the clock that the driver reads.
 */
package com.prosyst.util.time;

public class Time {

  /**
   * @return the current time in milliseconds.
   */
  public static long getTick() {
    return System.currentTimeMillis();
  }

}
