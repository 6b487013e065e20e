/*
 * Read-only view of monitoring settings: the enabled flag, the live and archive log directories,
 * and each retention period as a count and time unit.
 */
package com.welvatia.iam.config;

import java.util.concurrent.TimeUnit;

/**
 * The various monitoring configurations of an IAM client.
 */
public interface MonitoringConfiguration {

    boolean isMonitoringEnabled();

    String getMonitoringLogDir();

    String getMonitoringArchiveLogDir();

    int getMonitoringPurgeKeepValue();

    int getMonitoringArchiveKeepValue();

    TimeUnit getMonitoringPurgeTimeUnit();

    TimeUnit getMonitoringArchiveTimeUnit();
}
