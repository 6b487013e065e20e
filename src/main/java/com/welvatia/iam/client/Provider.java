/*
 * Fetches an OpenID Connect provider's discovery document when constructed and exposes its fields
 * through getters. The constructor stores the issuer URL and calls loadMetadataFromProvider, which
 * builds the well-known configuration URL, performs a GET through HttpClient under the
 * OPEN_ID_ENDPOINT probe, and parses the body into OIDCProviderMetadata. Every getter reads only
 * from that parsed metadata and makes no network call. A failed fetch or parse throws IAMException
 * from the constructor, so a successfully built Provider always holds metadata.
 */
package com.welvatia.iam.client;

import com.welvatia.iam.core.IAMException;
import com.welvatia.iam.core.constants.Probes;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Provider gets information from the OpenID Connect provider and holds that information handy for lookup.
 */
public class Provider {
    private final Logger logger = LoggerFactory.getLogger(Provider.class);
    /**
     * Used only for the discovery request; each Provider creates its own instance.
     */
    private HttpClient client;
    private String issuerURL;
    /**
     * Set once during construction by loadMetadataFromProvider and read by every getter; nothing
     * reloads it afterwards.
     */
    private OIDCProviderMetadata metadata;

    /**
     * A provider can be initialized with a custom base URL.
     *
     * @param issuerURL
     * @throws IAMException
     */
    public Provider(String issuerURL) throws IAMException {
    	this.client = new HttpClient();
        this.issuerURL = issuerURL;
        // Called last so issuerURL is already set when the discovery URL is built from it.
        loadMetadataFromProvider();
    }

    private void loadMetadataFromProvider() throws IAMException {

        try {
            // removeEnd drops a single trailing slash so an issuer ending in "/" does not produce
            // a doubled slash before ".well-known"; an issuer ending in two slashes still keeps
            // one. A malformed issuer raises MalformedURLException, an IOException handled below.
            URL url = new URL(StringUtils.removeEnd(this.issuerURL, "/") + "/.well-known/openid-configuration");
            logger.debug("Using dynamic discovery to retrieve server configuration from [{}]", url);
            Request metadataRequest = new Request.Builder().url(url).get().build();

            // The response status is not inspected, so an error page from the server reaches the
            // parser and fails there as a ParseException.
            Response metadataResponse = client.executeRequest(metadataRequest, Probes.OPEN_ID_ENDPOINT);
            // body().string() reads the whole response body; parse rejects text that is not valid
            // JSON or that lacks the fields the library requires.
            this.metadata = OIDCProviderMetadata.parse(metadataResponse.body().string());

            logger.debug("Authorization endpoint is [{}]", this.metadata.getAuthorizationEndpointURI());
            logger.debug("Token endpoint is [{}]", this.metadata.getTokenEndpointURI());
            logger.debug("JWK endpoint is [{}]", this.metadata.getJWKSetURI());
            logger.debug("Introspection endpoint is [{}]", this.metadata.getIntrospectionEndpointURI());
        } catch (IOException | ParseException e) {
            throw new IAMException("Could not load OpenID provider metadata from server.", e);
        }
    }
    
    /**
     * This and the other getters return the discovery document as fetched; a list the document
     * omits comes back empty.
     */
    public String getIssuer(){
        // Returns the plain string form of the issuer identifier from the document.
        return this.metadata.getIssuer().getValue();
    }

    public URI getAuthorizationEndpoint(){
        return this.metadata.getAuthorizationEndpointURI();
    }

    public URI getTokenEndpoint(){
        return this.metadata.getTokenEndpointURI();
    }

    public URI getUserInfoEndpoint(){
        return this.metadata.getUserInfoEndpointURI();
    }

    public URI getJWKSetURI(){
        return this.metadata.getJWKSetURI();
    }

    public URI getRegistrationEndpoint(){
        return this.metadata.getRegistrationEndpointURI();
    }

    public URI getIntrospectionEndpoint(){
        return this.metadata.getIntrospectionEndpointURI();
    }

    public List<String> getScopes(){
        // A document without scopes yields an empty list instead of null.
        return this.metadata.getScopes() == null ? Collections.emptyList() : this.metadata.getScopes().toStringList();
    }

    public List<String> getResponseTypes(){
        // Each response type becomes its string form, for example a provider listing only the code
        // flow gives ["code"].
        return this.metadata.getResponseTypes().stream().map(r->r.toString()).collect(Collectors.toList());
    }

    public List<String> getResponseModes(){
        // Response modes, grant types and ACRs are converted with getValue, which gives the
        // identifier string for each entry.
        return ListUtils.emptyIfNull(this.metadata.getResponseModes()).stream().map(r->r.getValue()).collect(Collectors.toList());
    }

    public List<String> getGrantTypes(){
        return ListUtils.emptyIfNull(this.metadata.getGrantTypes()).stream().map(g->g.getValue()).collect(Collectors.toList());
    }

    public List<String> getAuthenticationConextClassReferences(){
        return ListUtils.emptyIfNull(this.metadata.getACRs()).stream().map(a->a.getValue()).collect(Collectors.toList());
    }

    public List<String> getSubjectTypes(){
        return this.metadata.getSubjectTypes().stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getIDTokenJWSAlgs(){
        // Algorithm objects are converted with toString, which gives their names as listed in the
        // document.
        return this.metadata.getIDTokenJWSAlgs().stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getIDTokenJWEAlgs(){
        return ListUtils.emptyIfNull(this.metadata.getIDTokenJWEAlgs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getIDTokenJWEEncs(){
        return ListUtils.emptyIfNull(this.metadata.getIDTokenJWEEncs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getUserInfoJWSAlgs(){
        return ListUtils.emptyIfNull(this.metadata.getUserInfoJWSAlgs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getUserInfoJWEAlgs(){
        return ListUtils.emptyIfNull(this.metadata.getUserInfoJWEAlgs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getUserInfoJWEEncs(){
        return ListUtils.emptyIfNull(this.metadata.getUserInfoJWEEncs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getRequestObjectJWSAlgs(){
        return ListUtils.emptyIfNull(this.metadata.getRequestObjectJWSAlgs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getRequestObjectJWEAlgs(){
        return ListUtils.emptyIfNull(this.metadata.getRequestObjectJWEAlgs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getRequestObjectJWEEncs(){
        return ListUtils.emptyIfNull(this.metadata.getRequestObjectJWEEncs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getTokenEndpointAuthenticationMethods(){
        // Each client authentication method becomes its identifier, for example
        // "client_secret_basic" or "client_secret_post".
        return ListUtils.emptyIfNull(this.metadata.getTokenEndpointAuthMethods()).stream().map(s->s.getValue()).collect(Collectors.toList());
    }

    public List<String> getTokenEndpointJWSAlgs(){
        return ListUtils.emptyIfNull(this.metadata.getTokenEndpointJWSAlgs()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getDisplayParameters(){
        return ListUtils.emptyIfNull(this.metadata.getDisplays()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getClaimTypes(){
        return ListUtils.emptyIfNull(this.metadata.getClaimTypes()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getClaims(){
        // Returned as the metadata holds it, with no mapping to strings and no empty-list
        // substitution.
        return this.metadata.getClaims();
    }

    public URI getServiceDocumenationURI(){
        return this.metadata.getServiceDocsURI();
    }

    public List<String> getClaimsLocales() {
        // Locales are turned into strings with toString, one entry per locale the document lists.
        return ListUtils.emptyIfNull(this.metadata.getClaimsLocales()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public List<String> getUILocales(){
        return ListUtils.emptyIfNull(this.metadata.getUILocales()).stream().map(s->s.toString()).collect(Collectors.toList());
    }

    public boolean isClaimsParamSupported(){
        // This flag and the three below are returned exactly as parsed from the discovery
        // document.
        return this.metadata.supportsClaimsParam();
    }

    public boolean isRequestParamSupported(){
        return this.metadata.supportsRequestParam();
    }

    public boolean isRequestURIParamSupported(){
        return this.metadata.supportsRequestURIParam();
    }

    public boolean isRequestURIRegistrationRequired(){
        return this.metadata.requiresRequestURIRegistration();
    }

    public URI getPolicyURI(){
        // Policy and terms URIs come straight from the document, with no conversion.
        return this.metadata.getPolicyURI();
    }

    public URI getTermsOfServiceURI(){
        return this.metadata.getTermsOfServiceURI();
    }

}
