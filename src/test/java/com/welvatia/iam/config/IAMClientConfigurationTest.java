/*
 * Checks the defaults and the validation of IAMClientConfiguration.Builder, and that the
 * monitoring builder keeps its archive and purge settings in separate fields. builder() supplies
 * the provider, client id and secret that every case needs, so each case overrides just one value.
 */
package com.welvatia.iam.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class IAMClientConfigurationTest {

    private static IAMClientConfiguration.Builder builder() {
        return new IAMClientConfiguration.Builder().providerLocation("http://idp").clientId("client").clientSecret("secret");
    }

    @Test
    void buildsConfigurationWithDefaults() {
        // Unset values fall back to defaults: an https localhost redirect URI, basic client
        // authentication and the single scope openid.
        IAMClientConfiguration config = builder().audience("client").build();
        assertEquals("http://idp", config.getProviderLocation());
        assertEquals("https://localhost:8080/home", config.getRedirectUri());
        assertEquals("basic", config.getClientAuthentication());
        assertEquals("openid", config.getClientScopes());
        assertEquals("client", config.getAudience());
    }

    @Test
    void refusesMissingOrInvalidValues() {
        // A null required value throws NullPointerException, while a blank or empty one throws
        // IllegalArgumentException; every message names the property key and the value passed.
        assertEquals("Required Config Property: [jda.platform.iam.provider] Value passed: [null]",
                assertThrows(NullPointerException.class, () -> builder().providerLocation(null).build()).getMessage());
        assertEquals("Required Config Property: [jda.platform.iam.clientId] Value passed: [ ]",
                assertThrows(IllegalArgumentException.class, () -> builder().clientId(" ").build()).getMessage());
        assertEquals("Required Config Property: [jda.platform.iam.clientSecret] Value passed: []",
                assertThrows(IllegalArgumentException.class, () -> builder().clientSecret("").build()).getMessage());
        assertEquals("Required Config Property: [jda.platform.iam.redirectUri] Value passed: [null]",
                assertThrows(NullPointerException.class, () -> builder().redirectUri(null).build()).getMessage());
        // Scopes that lack openid are refused.
        assertEquals("[jda.platform.iam.scopes] provided: [profile] does not contain [openid]",
                assertThrows(IllegalArgumentException.class, () -> builder().scopes("profile").build()).getMessage());
        // build(false) skips validation, so an empty builder still builds and its client id stays
        // null.
        assertNull(new IAMClientConfiguration.Builder().build(false).getClientId());
    }

    @Test
    void monitoringBuilderKeepsArchiveAndPurgeApart() {
        // Purge and archive get different values and units, 1 DAYS against 2 MINUTES, so a getter
        // that returned the other setting's field would fail.
        MonitoringConfiguration monitoring = new ClientMonitoringConfiguration.Builder().monitoringEnabled(false)
                .monitoringLogDir("logs").monitoringArchiveLogDir("archive").monitoringPurgeKeepValue(1)
                .monitoringPurgeTimeUnit(TimeUnit.DAYS).monitoringArchiveKeepValue(2)
                .monitoringArchiveTimeUnit(TimeUnit.MINUTES).build();
        assertEquals(false, monitoring.isMonitoringEnabled());
        assertEquals("logs", monitoring.getMonitoringLogDir());
        assertEquals("archive", monitoring.getMonitoringArchiveLogDir());
        assertEquals(1, monitoring.getMonitoringPurgeKeepValue());
        assertEquals(TimeUnit.DAYS, monitoring.getMonitoringPurgeTimeUnit());
        assertEquals(2, monitoring.getMonitoringArchiveKeepValue());
        assertEquals(TimeUnit.MINUTES, monitoring.getMonitoringArchiveTimeUnit());
    }
}
