/*
 * Probe type that ProbeManager registers for the endpoint scopes. Its constructor passes scope and
 * interval to IAMBaseProbe, and initialize, startTracking and stopTracking only log a warning.
 */
package com.welvatia.iam.probes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestTimer extends IAMBaseProbe {

  private static final Logger logger = LoggerFactory.getLogger(HttpRequestTimer.class);

  public HttpRequestTimer(String scope, int interval) {
    super(scope, interval);
  }

  public void initialize() {
    logger.warn("Monitoring is not implemented");
  }

  @Override
  public void startTracking() {
    logger.warn("Monitoring is not implemented");

  }

  @Override
  public void stopTracking() {
   logger.warn("Monitoring is not implemented");
  }

}
