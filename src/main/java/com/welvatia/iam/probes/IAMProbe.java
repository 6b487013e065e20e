/*
 * Start and stop hooks that ProbeManager calls on each stored probe instance.
 */
package com.welvatia.iam.probes;

public interface IAMProbe {

  public abstract void startTracking();

  public abstract void stopTracking();

}
