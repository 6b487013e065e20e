package com.welvatia.iam.config;

import org.apache.commons.lang3.Validate;

/**
 * A configuration holder class for the IAM Client, created through its builder.
 * <p>
 * The following are required values within the configuration when validated on build:
 * <ul>Provider</ul>
 * <ul>Client Id</ul>
 * <ul>Client Secret</ul>
 * <ul>Redirect URL</ul>
 * <ul>Scope string (must contain "openid")</ul>
 * </p>
 * <p>
 * The class provides for the following optional values:
 * <ul>Client Authentication type</ul>
 * <ul>Audience</ul>
 * </p>
 * <p>
 * Default values can be found in ConfigurationKey.
 * </p>
 */
public final class IAMClientConfiguration implements ClientConfiguration {

    /**
     * No setters exist; values are fixed once the Builder creates the instance.
     */
    private String providerLocation;

    private String clientId;

    private String clientSecret;

    private String redirectUri;
    
    private String clientAuthentication;

    private String audience;

    private String scopes;

    private MonitoringConfiguration monitoringConfiguration;
    
    @Override
    public String getProviderLocation() {
        return providerLocation;
    }

    @Override
    public String getClientId(){
        return this.clientId;
    }

    @Override
    public String getClientSecret(){
        return this.clientSecret;
    }

    @Override
    public String getRedirectUri(){
        return this.redirectUri;
    }

    @Override
    public String getClientAuthentication() {
        return clientAuthentication;
    }

    @Override
    public String getAudience() {
        return audience;
    }

    @Override
    public String getClientScopes() {
        return scopes;
    }

    @Override
    public MonitoringConfiguration getMonitoringConfiguration() {
        return monitoringConfiguration;
    }

    private IAMClientConfiguration(String providerLocation, String clientId, String clientSecret, String redirectUri, 
        String clientAuthentication, String audience, String scopes, MonitoringConfiguration monitoringConfiguration){
        this.providerLocation = providerLocation;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.clientAuthentication = clientAuthentication;
        this.audience = audience;
        this.scopes = scopes;
        this.monitoringConfiguration = monitoringConfiguration;
    }

    public static class Builder{

        /**
         * Provider, client id and client secret default to null, so build() fails unless they are
         * set. Redirect URI and scopes have defaults that pass validation.
         */
        private String providerLocation = ConfigurationKey.PROVIDER.getDefaultValue();

        private String clientId = ConfigurationKey.CLIENT_ID.getDefaultValue();

        private String clientSecret = ConfigurationKey.CLIENT_SECRET.getDefaultValue();

        private String redirectUri = ConfigurationKey.REDIRECT_URI.getDefaultValue();

        private String clientAuthentication = ConfigurationKey.CLIENT_AUTHENTICATION.getDefaultValue();

        private String audience = ConfigurationKey.AUDIENCE.getDefaultValue();
        
        private String scopes = ConfigurationKey.SCOPES.getDefaultValue();

        /**
         * Each Builder starts with its own default monitoring configuration, replaced only if
         * monitoringConfiguration is called.
         */
        private MonitoringConfiguration monitoringConfiguration = new ClientMonitoringConfiguration.Builder().build();
        
    	public Builder() {
    		// Left blank to handle default assignments
    	}

    	/**
         * @param providerLocation the URL location representing the IAM PROVIDER
         * @return
         * Sets the Builder's provider to the provided value
         */
        public Builder providerLocation(String providerLocation){
            this.providerLocation = providerLocation;
            return this;
        }

        /**
         * @param clientId the client_id for the Client represented by the configuration
         * @return
         * Sets the Builder's clientId to the provided value
         */
        public Builder clientId(String clientId){
            this.clientId = clientId;
            return this;
        }

        /**
         * @param clientSecret the client_secret for the Client represented by the configuration
         * @return
         * Sets the Builder's client secret to the provided value
         */
        public Builder clientSecret(String clientSecret){
            this.clientSecret = clientSecret;
            return this;
        }

        /**
         * @param redirectUri the redirect_uri for the Client represented by the configuration
         * @return
         * Sets the Builder's redirect_uri to the provided value
         */
        public Builder redirectUri(String redirectUri){
            this.redirectUri = redirectUri;
            return this;
        }

        /**
         * @param clientAuthentication the client authorization type represented by the configuration
         * @return
         * Sets the Builder's client_authentication to the provided value
         */
        public Builder clientAuthentication(String clientAuthentication){
            // Not validated on build; any string, including null, is stored as given.
            this.clientAuthentication = clientAuthentication;
            return this;
        }

        /**
         * @param audience the audience for this configuration
         */
        public Builder audience(String audience) {
            // Optional and not validated; null leaves TokenValidator accepting only tokens without
            // an audience.
            this.audience = audience;
            return this;
        }

        /**
         * @param scopes the scopes for the Client represented in the configuration
         * @return
         * Sets the Builder's scopes to the provided value
         */
        public Builder scopes(String scopes){
            this.scopes = scopes;
            return this;
        }

        /**
         * @param monitoringConfiguration the monitoring configuration values to be used
         * @return
         * Sets the Builder's monitoring configuration to the provided value
         */
        public Builder monitoringConfiguration(MonitoringConfiguration monitoringConfiguration){
            this.monitoringConfiguration = monitoringConfiguration;
            return this;
        }
        
        /**
         * Builds an IAMClientConfiguration and will perform a check for required values.
         * @return IAMClientConfiguration with whatever was explicitly provided to the builder, or the defaults.
         * Throws an exception if the configuration is not valid (as per
         * {@link Builder#validateRequiredConfigsForAuthentication() validateRequiredConfigs})
         */
        public IAMClientConfiguration build(){
            return build(true);
        }

        /**
         * Builds an IAMClientConfiguration with the option of not validating required values on build
         * @param validateRequiredConfigsOnBuild with true to validate required values on build or false to
         *                                       skip the validation
         * @return IAMClientConfiguration with what was explicitly provided to the builder, or the defaults.
         * Throws an exception if validateRequiredConfigsOnBuild is set to true and the configuration is not
         * valid (as per {@link Builder#validateRequiredConfigsForAuthentication() validateRequiredConfigs})
         */
        public IAMClientConfiguration build(boolean validateRequiredConfigsOnBuild){
            // With false, no value is checked, so required fields may remain null in the built
            // configuration.
            if(validateRequiredConfigsOnBuild){
                validateRequiredConfigsForAuthentication();
            }

            return new IAMClientConfiguration(providerLocation, clientId, clientSecret, 
                redirectUri, clientAuthentication, audience, scopes, monitoringConfiguration);
        }
        
        /**
         * Validates that values required for authentication have been provided within this config builder.
         * <p>
         * Throws an exception naming the offending property if a required value is missing or invalid.
         */
        private void validateRequiredConfigsForAuthentication() {

            // Validate.notBlank throws NullPointerException for null and IllegalArgumentException
            // for empty or whitespace, each with the property-specific message.
            Validate.notBlank(providerLocation, ConfigurationKey.PROVIDER.generatePropertyErrorMessage(providerLocation));

            Validate.notBlank(clientId, ConfigurationKey.CLIENT_ID.generatePropertyErrorMessage(clientId));

            Validate.notBlank(clientSecret, ConfigurationKey.CLIENT_SECRET.generatePropertyErrorMessage(clientSecret));

            Validate.notBlank(redirectUri, ConfigurationKey.REDIRECT_URI.generatePropertyErrorMessage(redirectUri));

            // Ensure that the scopes field is not null and openid is included within the value
            Validate.notBlank(scopes, ConfigurationKey.SCOPES.generatePropertyErrorMessage(scopes));
            // Runs after the notBlank check so contains never sees null. This is a substring test,
            // so "openid profile" passes and so does any value containing those six characters.
            Validate.isTrue(scopes.contains("openid"), ConfigurationKey.SCOPES.generatePropertyContainsErrorMessage(scopes, "openid"));
        }
    }
}
