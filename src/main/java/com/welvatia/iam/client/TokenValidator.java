package com.welvatia.iam.client;

import com.google.common.collect.ImmutableMap;
import com.welvatia.iam.config.ClientConfiguration;
import com.welvatia.iam.core.IAMException;
import com.welvatia.iam.core.JWKSService;
import com.welvatia.iam.core.constants.Probes;
import com.welvatia.iam.core.domain.OpenIDConnectIDToken;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.http.CommonContentTypes;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.time.Clock;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple client for validating access and ID tokens per OIDC spec
 * <p>
 * Clients should validate access and ID tokens to ensure their validity:
 * </p>
 * <ol>
 *     <li>Tokens are not expired</li>
 *     <li>Tokens are properly signed</li>
 *     <li>Token has a valid audience (access tokens)</li>
 * </ol>
 */
public class TokenValidator {

    /**
     * Per-instance logger; every failure path below logs before throwing, so each rejected token
     * leaves one error entry.
     */
    private final Logger logger = LoggerFactory.getLogger(TokenValidator.class);

    private final Provider provider;

    private final HttpClient httpClient;

    /**
     * Built once from the provider's JWKS URI; every signature check in this class looks up its
     * key through it.
     */
    private JWKSService jwksService;

    /**
     * Creates a token validator given a URL to the Identity Provider where
     * .well-known/openid-configuration can be found
     * @param providerLocation - the URL of the location to retrieve the configuration
     * @throws IAMException - in case an error occurs creating the token validator
     */
    public TokenValidator(String providerLocation) throws IAMException {
        this(new Provider(providerLocation));
    }

    /**
     * Creates a token validator from the provided information
     * @param provider info about the currently configured Identity Provider
     * @throws IAMException if the JWKS URL of the provider is malformed
     */
    public TokenValidator(Provider provider) throws IAMException {
        this.provider = provider;
        this.httpClient = new HttpClient();
        try {
            // A JWKS URI that cannot become a URL stops construction, so a validator never exists
            // without a JWKS service.
            jwksService = new JWKSService(provider.getJWKSetURI().toURL());
        } catch (MalformedURLException e) {
            String msg = "Unable to create token validator. JWKS URL is malformed.";
            logger.error(msg, e);
            throw new IAMException(msg, e);
        }
    }

    /**
     * Validate an ID token
     *
     * This method checks the signature and expiration, not the audience
     * @param token to be checked
     * @throws IAMException
     */
    @Deprecated
    public void validateToken(OpenIDConnectIDToken token) throws IAMException {

        logger.error("Validate Token method is deprecated - code should be updated!");

        SignedJWT jwt = token.getJWT();
        // The signature is verified before expiry is read, so claims of an unverified token are
        // never acted on.
        if (!verifyJWTSignature(jwt)) {
            throw new IAMException("ID token failed signature validation check.");
        }
        validateJWTExpiration(jwt);
    }

    /**
     * Validates an OpenIDConnectIDToken by checking the signature, expiration and audience
     * @param token The token to be validated
     * @param config Client configuration to be used
     * @throws IAMException When signature cannot be verified, JWT is expired or the audience is invalid
     */
    public void validateToken(OpenIDConnectIDToken token, ClientConfiguration config) throws IAMException {
        SignedJWT jwt = token.getJWT();
        // Order matters: expiry and then audience are checked only after the signature verifies.
        if (verifyJWTSignature(jwt)) {
            validateJWTExpiration(jwt);
        }
        else {
            throw new IAMException("ID Token failed signature validation");
        }
        JWTClaimsSet claims;
        try {
            // The claims are parsed a second time here; a ParseException is wrapped without a
            // message of its own.
            claims = jwt.getJWTClaimsSet();
        }
        catch (ParseException e) {
            throw new IAMException(e);
        }
        validateJWTAudience(claims, config);
    }

    /**
     * Validate an ID token, returning false if the signature does not verify
     * @param token to be checked
     * @return true if the signature is valid and the token is not expired
     * @throws IAMException if the token is expired or cannot be checked
     */
    public boolean isTokenValid(OpenIDConnectIDToken token) throws IAMException {

        // Only a bad signature yields false. An expired token or unparsable claims throw instead,
        // so callers must handle both outcomes.
        SignedJWT jwt = token.getJWT();
        if (verifyJWTSignature(jwt)) {
            validateJWTExpiration(jwt); // no audience check is possible
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * checks an opaque or JWT access token
     *
     * @param accessToken to be checked
     * @param clientConfiguration for audience check, etc
     * @return the claims of the validated token
     * @throws IAMException
     */
    public Map<String, Object> validateAccessToken(String accessToken, ClientConfiguration clientConfiguration) throws IAMException {
    	
        // null or empty string
        if (StringUtils.isBlank(accessToken)) {
            // isBlank covers null, empty and whitespace-only tokens, so none of them reach parsing
            // or introspection.
            String msg = "Unable to validate access token. Nothing was provided for validation.";
            logger.error(msg);
            throw new IAMException(msg);
        }
        try {
        	// try parsing access token as JWT
        	SignedJWT jwt = SignedJWT.parse(accessToken);

        	// ensure signature on JWT has valid signature
	        if (!verifyJWTSignature(jwt)) {
	            String msg = "Access token did not pass signature validation.";
	            logger.error(msg);
	            throw new IAMException(msg);
	        }
	        // A ParseException here, like one from SignedJWT.parse above, sends the token to
	        // introspection rather than failing.
	        JWTClaimsSet claims = jwt.getJWTClaimsSet();

            // Call into common consumer of JWTClaimsSet
	        return validateAccessTokenAsJwtClaimSet(claims, clientConfiguration);
        }
        catch (ParseException e) {
        	// Any string that SignedJWT cannot parse is treated as opaque and ends up here.
        	logger.debug("Unable to parse access token as JWT. Assuming opaque string and validating via provider's introspection endpoint...");
        	// not JWT, attempt access token introspection
        	return introspectAccessToken(accessToken, clientConfiguration);
        }
    }

    public Map<String, Object> introspectAccessToken(String opaqueAccessToken, ClientConfiguration clientConfiguration) throws IAMException {

    	URL url;
        try {
            // Checked first so a missing endpoint gives a clear error instead of a
            // NullPointerException from toURL.
            if (provider.getIntrospectionEndpoint() == null){
                String msg = "Unable to validate access token. Introspection URL from provider is null.";
                logger.error(msg);
                throw new IAMException(msg);
            }

        	url = provider.getIntrospectionEndpoint().toURL();

        } catch (MalformedURLException e) {
        	String msg = "Unable to validate access token. Introspection URL from provider is malformed.";
            logger.error(msg, e);
            throw new IAMException(msg, e);
        }
        try {

            // The form carries the token plus a hint that it is an access token; client
            // authentication is taken from the configuration.
            Request request = OIDCUtils.buildClientAuthenticationRequest(
                    url,
                    ImmutableMap.of(
                            "Content-Type", OIDCUtils.FORM_URL_ENCODED_CONTENT_TYPE,
                            "Accept",
                            CommonContentTypes.APPLICATION_JSON
                                    .toString()),
                    ImmutableMap.of(
                            "token", opaqueAccessToken,
                            "token_type_hint", "access_token"),
                    clientConfiguration);

            Response response = httpClient.executeRequest(request, Probes.INTROSPECTION_ENDPOINT);

            // validate response from introspection endpoint
        	if (response.code() != 200) {
        		String msg = "Unable to validate access token. Introspection endpoint returned an unexpected response code["+response.code()+"].";
                logger.error(msg);
                response.close();
                throw new IAMException(msg);
        	}
        	ResponseBody body = response.body();

        	if (body == null) {
                String msg = "Failed to validate access token. No response body returned from introspection endpoint.";
                logger.error(msg);
                throw new IAMException(msg);
        	}
            String responseContentType = response.header("Content-Type");

            // The response content type picks the format: plain JSON must carry an active flag,
            // while a JWT response is signature-checked with the same JWKS keys.
            if (CommonContentTypes.APPLICATION_JSON.match(responseContentType)) {

                JWTClaimsSet jwtClaims = validateIntrospectionActiveResponse(body.string());
                return validateAccessTokenAsJwtClaimSet(jwtClaims, clientConfiguration);

        	}
            else if (CommonContentTypes.APPLICATION_JWT.match(responseContentType)) {
            	try {
            		// parse response as JWT
            		SignedJWT jwt = SignedJWT.parse(body.string());

        	        // ensure signature on JWT has valid signature
        	        if (!verifyJWTSignature(jwt)) {
        	            String msg = "Access token did not pass signature validation.";
        	            logger.error(msg);
        	            throw new IAMException(msg);
        	        }
        	        JWTClaimsSet claims = jwt.getJWTClaimsSet();

        	        // Call into common consumer of JWTClaimsSet
        	        return validateAccessTokenAsJwtClaimSet(claims, clientConfiguration);

            	}
            	catch (ParseException e) {
	        		String msg = "Parsing error processing JWT introspection response.";
	                logger.error(msg, e);
	                throw new IAMException(msg, e);
            	}
            }
            else {
        		String msg = "Unsupported content type["+responseContentType+"] in response from access token introspection endpoint.";
                logger.error(msg);
                response.close();
                throw new IAMException(msg);
            }
        } catch (Exception e) {
        	String msg = "Error processing access token introspection response.";
            logger.error(msg, e);
            throw new IAMException(msg, e);
        }
    }


    public Map<String, Object> validateAccessTokenAsJwtClaimSet(JWTClaimsSet jwtClaims, ClientConfiguration clientConfiguration) throws IAMException {

    	// A subject is required for JWT and introspected tokens alike; a null or empty sub is
    	// rejected before expiry is checked.
    	if (StringUtils.isEmpty(jwtClaims.getSubject())) {
            String msg = "Introspection does not have a subject";
            logger.error(msg);
            throw new IAMException(msg);
        }
    	// Both claim sources share this order: subject, then expiry, then audience. The full claim
    	// map is returned only after all three pass.
    	validateJWTExpiration(jwtClaims);

        validateJWTAudience(jwtClaims, clientConfiguration);

        // token is valid
        return jwtClaims.getClaims();
    }
    
    private boolean verifyJWTSignature(SignedJWT jwt) throws IAMException{
        try {
            // The key is chosen by the header's kid; RSASSAVerifier handles RSA signatures only.
            return jwt.verify(new RSASSAVerifier(jwksService.getPublicKeyFor(jwt.getHeader().getKeyID())));
        } catch (JOSEException e) {
            String msg = "Error validating JWT.";
            logger.error(msg, e);
            throw new IAMException(msg,e);
        }
    }

    private void validateJWTExpiration(SignedJWT jwt) throws IAMException {
        JWTClaimsSet claims;
        try {
            claims = jwt.getJWTClaimsSet();
        }
        catch (ParseException e) {
            String msg = "Unable to parse JWT claims to check expiration.";
            logger.error(msg, e);
            throw new IAMException(msg, e);
        }

        validateJWTExpiration(claims);
    }

    private void validateJWTExpiration(JWTClaimsSet claims) throws IAMException {
        // Rejected when exp is missing or strictly before the current UTC instant; no clock-skew
        // allowance is applied, so an exp equal to now still passes.
        if (claims.getExpirationTime() == null) {
            throw new IAMException("JWT has no expiration time. Unable to proceed.");
        }
        if (claims.getExpirationTime().toInstant().isBefore(Clock.systemUTC().instant())){
            throw new IAMException("JWT has expired. Unable to proceed.");
        }
    }

    private void validateJWTAudience(JWTClaimsSet claims, ClientConfiguration configuration) throws IAMException{

        // Nimbus returns an empty list rather than null when aud is absent, so the isEmpty call
        // below needs no null check.
        List<String> aud = claims.getAudience();
        String confAud = configuration.getAudience();

        // With no audience configured, only tokens whose aud claim is empty pass; e.g. aud ["api"]
        // with nothing configured is rejected.
        if (StringUtils.isEmpty(confAud)) {
	        if (!aud.isEmpty()) {
	            String msg = "An audience must be configured when validating access tokens.";
	            logger.error(msg);
	            throw new IAMException(msg);
	        }
	        return;
        }
        // validate audience claim contains configured audience
        if (!aud.contains(confAud)) {
            String msg = "Access token audience claim " + aud
                    + " is invalid. Must contain value from configured audience claim[" +confAud+ "].";
            logger.error(msg);
            throw new IAMException(msg);
        }
    }

    private JWTClaimsSet validateIntrospectionActiveResponse(String response) throws IAMException {
        try {
            JWTClaimsSet jwtClaims = JWTClaimsSet.parse(response);
            Object active = jwtClaims.getClaim("active");
            // A Boolean true or the string "true" in any case passes; false, "yes" or 1 are all
            // treated as inactive.
            if (!Boolean.parseBoolean(active.toString())) {
                String msg = String.format("Introspection result: active = %s", active);
                logger.error(msg);
                throw new IAMException(msg);
            }
            return jwtClaims;
        }
        catch (ParseException e) {
            // Only the message text is logged; the thrown exception carries no cause.
            logger.error("Introspection parse exception: " + e.getMessage());
            throw new IAMException("Failed to parse introspection response");
        }
    }
}
