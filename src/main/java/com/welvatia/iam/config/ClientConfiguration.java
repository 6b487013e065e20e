package com.welvatia.iam.config;

/**
 * Interface ClientConfiguration provides the minimum information required by
 * a client to perform the client primary responsibilities of accessing protected
 * resources hosted by a provider.
 */
public interface ClientConfiguration {

    public String getProviderLocation();

    public String getClientId();

    public String getClientSecret();

    public String getRedirectUri();

    public String getClientAuthentication();

    /**
     * Defaults to null, which TokenValidator treats as no audience: only tokens with an empty aud
     * claim then pass.
     */
    default String getAudience(){
        return null;
    }

    public String getClientScopes();
    
    public MonitoringConfiguration getMonitoringConfiguration();
}
