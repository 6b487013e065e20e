package com.welvatia.iam.config;

/**
 * A holder enumeration for the configuration keys for the IAM Client and Monitoring. The enumeration
 * encapsulates a key string along with an optional default value.
 * <p>
 *  <b>Configuration Properties</b>
 *  <p>
 *  <tt>PROVIDER</tt>
 *  <ul>location of the provider</ul>
 *  </p>
 *  <p>
 *  <tt>CLIENT_ID</tt><br>
 *  <ul>client_id provided to client representing the client id for the currently hosted service</ul>
 *  </p>
 *  <p>
 *  <tt>CLIENT_SECRET</tt><br>
 *  <ul>client_secret provided to client representing the client secret for the currently hosted service</ul>
 *  </p>
 *  <p>
 *  <tt>REDIRECT_URI</tt><br>
 *  <ul>redirect_uri provided to client representing the redirect_uri for the currently hosted service</ul>
 *  </p>
 *  <p>
 *  <tt>CLIENT_AUTHENTICATION</tt><br>
 *  <ul>The type of client authentication used by the requests made by the client (default: basic).</ul>
 *  </p>
 *  <p>
 *  <tt>AUDIENCE</tt><br>
 *  <ul>the audience expected in validated tokens</ul>
 *  </p>
 *  <p>
 *  <tt>SCOPES</tt><br>
 *  <ul>the scope string to use for all interactions with the OIDC provider.
 *  Note: the scope string must contain the "openid" scope.
 *  </ul>
 *  </p>
 *  <p>
 *  <tt>MONITORING_LOG_DIR</tt><br>
 *  <ul>Log directory for monitoring event logs</ul>
 *  </p>
 *  <p>
 *  <tt>MONITORING_ARCHIVE_LOG_DIR</tt><br>
 *  <ul>Directory for archived monitoring event logs</ul>
 *  </p>
 *  <p>
 *  <tt>MONITORING_PURGE_KEEP_VALUE</tt><br>
 *  <ul>expressed as a positive integer - indicates how long to keep monitoring log events</ul>
 *  <p>
 *  <tt>MONITORING_ARCHIVE_KEEP_VALUE</tt><br>
 *  <ul>expressed as a positive integer - indicates how long to keep archived monitoring log events</ul>
 *  </p>
 *  <p>
 *   <tt>MONITORING_PURGE_TIME_UNIT</tt><br>
 *   <ul>field representing the unit of time used by the purge keep value</ul>
 *   </p>
 *  <p>
 *  <tt>MONITORING_ARCHIVE_TIME_UNIT</tt><br>
 *  <ul>field representing the unit of time used by the archive keep value</ul>
 *  </p>
 *  <p>
 *  <tt>MONITORING_ENABLED</tt><br>
 *  <ul>enable monitoring for http requests/responses</ul>
 *  </p>
 */
public enum ConfigurationKey {

    /**
     * Keys with a null default have no fallback; IAMClientConfiguration.Builder requires PROVIDER,
     * CLIENT_ID and CLIENT_SECRET to be set explicitly.
     */
    PROVIDER("jda.platform.iam.provider", null),
    CLIENT_ID("jda.platform.iam.clientId", null),
    CLIENT_SECRET("jda.platform.iam.clientSecret", null),
    REDIRECT_URI("jda.platform.iam.redirectUri", "https://localhost:8080/home"),
    CLIENT_AUTHENTICATION("jda.platform.iam.clientAuthentication", "basic"),
    AUDIENCE("jda.platform.iam.audience", null),
    SCOPES("jda.platform.iam.scopes", "openid"),
    MONITORING_LOG_DIR("jda.platform.iam.monitoring.logDir", ""),
    MONITORING_ARCHIVE_LOG_DIR("jda.platform.iam.monitoring.archiveDir", ""),
    /**
     * Read with Integer.parseInt by ClientMonitoringConfiguration, so this default must stay an
     * integer string.
     */
    MONITORING_PURGE_KEEP_VALUE("jda.platform.iam.monitoring.purgeKeepValue", "72"),
    MONITORING_ARCHIVE_KEEP_VALUE("jda.platform.iam.monitoring.archiveKeepValue", "168"),
    /**
     * Read with TimeUnit.valueOf, so this default must exactly match a TimeUnit constant name such
     * as HOURS.
     */
    MONITORING_PURGE_TIME_UNIT("jda.platform.iam.monitoring.purgeTimeUnit", "HOURS"),
    MONITORING_ARCHIVE_TIME_UNIT("jda.platform.iam.monitoring.archiveTimeUnit", "HOURS"),
    /**
     * Read with Boolean.parseBoolean: any value other than "true" in some case disables
     * monitoring.
     */
    MONITORING_ENABLED("jda.platform.iam.monitoring.enabled","true");

    private final String key;
    private final String defaultValue;

    ConfigurationKey(String key, String defaultValue){
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey(){
        return this.key;
    }

    public String getDefaultValue() { return this.defaultValue; }

    /**
     * E.g. CLIENT_ID with null gives "Required Config Property: [jda.platform.iam.clientId] Value
     * passed: [null]".
     */
    public String generatePropertyErrorMessage(String value){
        return String.format("Required Config Property: [%s] Value passed: [%s]", this.getKey(), value);
    }

    /**
     * E.g. SCOPES with "profile" and "openid" gives "[jda.platform.iam.scopes] provided: [profile]
     * does not contain [openid]".
     */
    public String generatePropertyContainsErrorMessage(String value, String containsString){
        return String.format("[%s] provided: [%s] does not contain [%s]", this.getKey(), value, containsString);
    }

}
