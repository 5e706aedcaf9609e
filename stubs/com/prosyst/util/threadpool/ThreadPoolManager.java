/*
 * Replacement for an outside service interface that no registry serves. Nothing registers such a
 * service here, so the driver starts plain threads.
 */
package com.prosyst.util.threadpool;

public interface ThreadPoolManager {

  public void execute( Runnable job, int priority, String name );

}
