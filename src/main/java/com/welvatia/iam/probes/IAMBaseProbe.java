/*
 * Base class that ProbeManager requires of every probe type. Its constructor takes a scope and an
 * interval and only logs a warning.
 */
package com.welvatia.iam.probes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IAMBaseProbe implements IAMProbe {

  private String scope;
  private int reportingInterval;

  private static Logger logger = LoggerFactory.getLogger(ProbeManager.class);

  public IAMBaseProbe(String scope, int interval) {
    logger.warn("Monitoring is not implemented");
  }

}
