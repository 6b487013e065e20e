/*
 * Holds an IAM client's monitoring settings: whether monitoring is on, the live and archive log
 * directories, and how long each kind of log is kept, given as a count plus a TimeUnit. Instances
 * are made only through the nested Builder. The Builder starts from the ConfigurationKey defaults,
 * and each setter overrides one value and returns the builder for chaining. build() then hands all
 * seven values to the private constructor. After that, the getters return the stored values
 * unchanged, and there are no setters on the built object.
 */
package com.welvatia.iam.config;

import java.util.concurrent.TimeUnit;

/**
 * A configuration holder class for the various monitoring configurations of an IAM client.
 */
public final class ClientMonitoringConfiguration implements MonitoringConfiguration {

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so the shown default "true"
     * enables monitoring; any other default string would disable it.
     */
    private boolean monitoringEnabled = Boolean.parseBoolean(ConfigurationKey.MONITORING_ENABLED.getDefaultValue());

    private String monitoringLogDir = ConfigurationKey.MONITORING_LOG_DIR.getDefaultValue();

    private String monitoringArchiveLogDir = ConfigurationKey.MONITORING_ARCHIVE_LOG_DIR.getDefaultValue();

    /**
     * Integer.parseInt turns the default "72" into 72; a non-numeric default would throw
     * NumberFormatException when an instance is created.
     */
    private int monitoringPurgeKeepValue = Integer.parseInt(ConfigurationKey.MONITORING_PURGE_KEEP_VALUE.getDefaultValue());

    private int monitoringArchiveKeepValue = Integer.parseInt(ConfigurationKey.MONITORING_ARCHIVE_KEEP_VALUE.getDefaultValue());

    /**
     * TimeUnit.valueOf needs the exact constant name, so "HOURS" works but "hours" would throw
     * IllegalArgumentException. With the defaults, purge keeps 72 hours and archive keeps 168
     * hours.
     */
    private TimeUnit monitoringPurgeTimeUnit = TimeUnit.valueOf(ConfigurationKey.MONITORING_PURGE_TIME_UNIT.getDefaultValue());

    private TimeUnit monitoringArchiveTimeUnit = TimeUnit.valueOf(ConfigurationKey.MONITORING_ARCHIVE_TIME_UNIT.getDefaultValue());
    
    @Override
    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    @Override
    public String getMonitoringLogDir() {
        return monitoringLogDir;
    }

    @Override
    public String getMonitoringArchiveLogDir() {
        return monitoringArchiveLogDir;
    }

    @Override
    public int getMonitoringPurgeKeepValue() {
        return monitoringPurgeKeepValue;
    }

    @Override
    public int getMonitoringArchiveKeepValue() {
        return monitoringArchiveKeepValue;
    }

    @Override
    public TimeUnit getMonitoringPurgeTimeUnit() {
        return monitoringPurgeTimeUnit;
    }

    @Override
    public TimeUnit getMonitoringArchiveTimeUnit() {
        return monitoringArchiveTimeUnit;
    }

    /**
     * The archive pair comes before the purge pair here, unlike the field order, so a caller must
     * pass arguments in this order, as build() does. The constructor overwrites every field
     * initializer above.
     */
    private ClientMonitoringConfiguration(boolean monitoringEnabled, String logDir, String monitoringArchiveDir,
        int archiveKeep, TimeUnit archiveTimeUnit, int purgeKeep, TimeUnit purgeTimeUnit){
        this.monitoringEnabled = monitoringEnabled;
        this.monitoringLogDir = logDir;
        this.monitoringArchiveLogDir = monitoringArchiveDir;
        this.monitoringArchiveKeepValue = archiveKeep;
        this.monitoringArchiveTimeUnit = archiveTimeUnit;
        this.monitoringPurgeKeepValue = purgeKeep;
        this.monitoringPurgeTimeUnit = purgeTimeUnit;
    }

    public static class Builder{

        private boolean monitoringEnabled = Boolean.parseBoolean(ConfigurationKey.MONITORING_ENABLED.getDefaultValue());

        private String monitoringLogDir = ConfigurationKey.MONITORING_LOG_DIR.getDefaultValue();

        private String monitoringArchiveLogDir = ConfigurationKey.MONITORING_ARCHIVE_LOG_DIR.getDefaultValue();

        private int monitoringPurgeKeepValue = Integer.parseInt(ConfigurationKey.MONITORING_PURGE_KEEP_VALUE.getDefaultValue());

        private int monitoringArchiveKeepValue = Integer.parseInt(ConfigurationKey.MONITORING_ARCHIVE_KEEP_VALUE.getDefaultValue());

        private TimeUnit monitoringPurgeTimeUnit = TimeUnit.valueOf(ConfigurationKey.MONITORING_PURGE_TIME_UNIT.getDefaultValue());

        private TimeUnit monitoringArchiveTimeUnit = TimeUnit.valueOf(ConfigurationKey.MONITORING_ARCHIVE_TIME_UNIT.getDefaultValue());
        
        /**
         * Empty on purpose: the defaults come from the field initializers.
         */
        public Builder(){
            
        }

        /**
         * None of the setters check their input, so null, empty or negative values are stored as
         * given and reach the built object.
         */
        public Builder monitoringEnabled(boolean monitoringEnabled){
            this.monitoringEnabled = monitoringEnabled;
            return this;
        }

        public Builder monitoringLogDir(String monitoringLogDir){
            this.monitoringLogDir = monitoringLogDir;
            return this;
        }

        public Builder monitoringArchiveLogDir(String monitoringArchiveLogDir){
            this.monitoringArchiveLogDir = monitoringArchiveLogDir;
            return this;
        }

        public Builder monitoringPurgeKeepValue(int monitoringPurgeKeepValue) {
            this.monitoringPurgeKeepValue = monitoringPurgeKeepValue;
            return this;
        }

        public Builder monitoringArchiveKeepValue(int monitoringArchiveKeepValue) {
            this.monitoringArchiveKeepValue = monitoringArchiveKeepValue;
            return this;
        }

        public Builder monitoringPurgeTimeUnit(TimeUnit monitoringPurgeTimeUnit) {
            this.monitoringPurgeTimeUnit = monitoringPurgeTimeUnit;
            return this;
        }

        public Builder monitoringArchiveTimeUnit(TimeUnit monitoringArchiveTimeUnit) {
            this.monitoringArchiveTimeUnit = monitoringArchiveTimeUnit;
            return this;
        }
        
        /**
         * Each call creates a new instance from the builder's current values. Later setter calls
         * on the same builder do not change objects already built.
         */
        public ClientMonitoringConfiguration build(){
            return new ClientMonitoringConfiguration(monitoringEnabled, monitoringLogDir, monitoringArchiveLogDir, 
                monitoringArchiveKeepValue, monitoringArchiveTimeUnit, monitoringPurgeKeepValue, monitoringPurgeTimeUnit);
        }
    }
}
