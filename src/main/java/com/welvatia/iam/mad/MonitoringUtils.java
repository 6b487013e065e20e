/*
 * Monitoring switch and setup hooks that do no monitoring work: monitoringEnabled returns false,
 * and every other method only logs a warning. Because ProbeManager checks monitoringEnabled first,
 * its start and stop calls do nothing.
 */
package com.welvatia.iam.mad;

import com.welvatia.iam.config.ClientConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringUtils {

  private static final Logger logger = LoggerFactory.getLogger(MonitoringUtils.class);

  public static boolean monitoringEnabled() {
    return false;
  }

  public static void initializeMonitoring(ClientConfiguration settings) {
    logger.warn("Monitoring is not implemented");
  }

  protected static void setConfiguration(ClientConfiguration configuration) {
    logger.warn("Monitoring is not implemented");
  }

  protected static void csvReporter() {
    logger.warn("Monitoring is not implemented");
  }

  protected static void reporterScheduler() {
    logger.warn("Monitoring is not implemented");
  }

}
