package com.welvatia.iam.client;

import com.google.common.collect.ImmutableMap;
import com.welvatia.iam.config.ClientConfiguration;
import com.welvatia.iam.core.IAMException;
import com.welvatia.iam.core.constants.Probes;
import com.welvatia.iam.core.domain.OIDCTokens;
import com.welvatia.iam.mad.MonitoringUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BaseIAMClient class is a basic implementation of the IAMClient interface.
 * It should be instantiated once during application startup.
 */
public class BaseIAMClient implements IAMClient {
    private final Logger logger = LoggerFactory.getLogger(BaseIAMClient.class);
    private ClientConfiguration clientConfiguration;
    private String redirectUri;
    private String issuer;
    private final static String SESSION_STATE = "jda_iam_oidc_state";
    private final int authenticationTimeout = 3600;
    private HttpClient httpClient = new HttpClient();
    private Provider provider;

    private TokenValidator validator;

    /**
     * Stores the client configuration and initializes monitoring. The provider metadata is retrieved
     * lazily through dynamic discovery on first use.
     *
     * @param config the client configuration
     */
    public BaseIAMClient(ClientConfiguration config) {
        // Rejecting null here keeps the redirect URI, issuer and client settings used by every
        // later call from being null.
        if (config == null) {
            throw new IllegalArgumentException("Configuration object is a required argument of IAMClient constructor");
        }
        this.clientConfiguration = config;
        this.redirectUri = config.getRedirectUri();
        this.issuer = config.getProviderLocation();
        // No provider discovery happens here, so building the client needs no network access; the
        // first call that needs an endpoint does the fetch.
        MonitoringUtils.initializeMonitoring(config);
    }

    /**
     * This method will be called by the redirect endpoint of the client application.  It will compare the state
     * returned from the authentication server with what the client application stored in a cookie, to confirm that
     * the response is not fraudulent.
     * <p></p>
     * Then it will use the authorization code to get the tokens, validate the id token and return the tokens.
     *
     * @param authenticationResponse - HttpServletRequest
     * @return OIDCTokens
     * @throws IAMException
     */
    @Override
    public OIDCTokens processAuthenticationResponse(HttpServletRequest authenticationResponse) throws IAMException {
        // extract, validate, and check the tokens
        try {
            Map<String, String> authResponse = OIDCUtils.parseQueryString(authenticationResponse.getQueryString());

            // An "error" parameter on the callback ends the flow before the state cookie is even
            // looked at.
            if (authResponse.containsKey("error")) {
                throw new IAMException("Error occurred during authentication request. " + OIDCUtils.parseAuthenticationError(authResponse));
            }

            // check the state for integrity
            String requestState = authResponse.get("state");
            // The state cookie lives for authenticationTimeout (3600) seconds, so a callback
            // arriving more than an hour after the redirect finds no cookie and fails here.
            String sessionState = OIDCUtils.getCookieByName(SESSION_STATE, authenticationResponse)
                    .orElseThrow(() -> new IAMException("State cookie not found in authentication response. Probable causes: exceeded authentication timeout of " + authenticationTimeout
                            + " seconds or browser configured to not allow cookies."))
                    .getValue();
            logger.debug("Saved state was [{}]", sessionState);
            logger.debug("Received state was [{}]", requestState);
            // The empty check is needed because two missing values would otherwise count as equal
            // and pass the match.
            if (StringUtils.isEmpty(requestState) || !StringUtils.equals(requestState, sessionState)) {
                throw new IAMException("State returned from authorization service did not match state sent by client. Possible CSRF attack.");
            }

            // get the authorization code, so that we can request tokens
            String code = authResponse.get("code");
            // The code is sent back with the same redirect_uri used in the authorization request,
            // and the client credentials are added according to the configured client
            // authentication method.
            Request request = OIDCUtils.buildClientAuthenticationRequest(getProvider().getTokenEndpoint().toURL(),
                    ImmutableMap.of(),
                    ImmutableMap.of(
                            "grant_type", "authorization_code",
                            "code", code,
                            "redirect_uri", this.redirectUri),
                    this.clientConfiguration);

            logger.debug("Posting token request {}", request.toString());

            Response response = httpClient.executeRequest(request, Probes.TOKEN_ENDPOINT);
            Map<String, String> responseParams = OIDCUtils.parseResponse(response.body().string());

            // The token endpoint reports failures in the JSON body, so the body is checked for an
            // "error" key before any token is read.
            if (responseParams.containsKey("error")) {
                throw new IAMException("Error retrieving tokens from IAM service. " + OIDCUtils.parseAuthenticationError(responseParams));
            }

            // return tokens
            OIDCTokens tokens = new OIDCTokens(responseParams);

            // validate the id token, in accordance with the OpenID Connect spec
            getValidator().validateToken(tokens.getIdToken(), this.clientConfiguration);

            return tokens;
        } catch (IOException e) {
            throw new IAMException("Error processing authentication response.", e);
        }
    }

    /**
     * This method requests an access token for Client Credentials Grant requests.
     *
     * @return the new access token
     * @throws IAMException
     */
    @Override
    public String requestClientCredentialsAccessToken() throws IAMException {
        try {
            // Unlike the code exchange, this call also sets an explicit form Content-Type header
            // in addition to the one the form body carries.
            Request request = OIDCUtils.buildClientAuthenticationRequest(getProvider().getTokenEndpoint().toURL(),
                    ImmutableMap.of(
                            "Content-Type", OIDCUtils.FORM_URL_ENCODED_CONTENT_TYPE
                    ),
                    ImmutableMap.of(
                            "grant_type", "client_credentials"
                    ),
                    this.clientConfiguration);

            Response response = httpClient.executeRequest(request, Probes.CLIENT_CREDENTIALS_ENDPOINT);
            Map<String, String> responseParams = OIDCUtils.parseResponse(response.body().string());

            if (responseParams.containsKey("error")) {
                throw new IAMException("Error retrieving tokens from IAM service. " + OIDCUtils.parseAuthenticationError(responseParams));
            }

            // Yields null when the response has neither "error" nor "access_token".
            return responseParams.get("access_token");
        } catch (IOException e) {
            throw new IAMException("Error processing authentication response.", e);
        }
    }

    /**
     * This method builds the redirect to the authenticate endpoint using scopes defined in the config.
     *
     * @param response the client's HttpServletResponse response
     * @throws IAMException
     */
    @Override
    public void sendAuthorizationCodeRedirect(HttpServletResponse response) throws IAMException {
        sendAuthorizationCodeRedirect(response, this.clientConfiguration.getClientScopes());
    }

    /**
     * Stores a state cookie and redirects the response to the authorization endpoint.
     *
     * @param response the client's HttpServletResponse response
     * @param scopes   the scopes to request for this authorization
     * @throws IAMException
     */
    @Override
    public void sendAuthorizationCodeRedirect(HttpServletResponse response, String... scopes) throws IAMException {
        // The same value goes into the cookie and the "state" query parameter; the callback
        // handler requires the two to match.
        String state = OIDCUtils.createIdentifier();

        // save the value of state in a cookie, so that we can later confirm it came from the authentication server, and not from somewhere else.
        Cookie cookie = new Cookie(SESSION_STATE, state);

        // Cookie setting best practices prevent some replay attacks
        // Force secure cookies when using HTTPS
        if (HttpUrl.parse(redirectUri).isHttps()) {
            cookie.setSecure(true);
        }

        // Set cookies to HTTP only, as they are not used client side
        cookie.setHttpOnly(true);
        // Matches the timeout quoted in the missing-cookie error of processAuthenticationResponse.
        cookie.setMaxAge(this.authenticationTimeout);
        // Path "/" lets the redirect endpoint receive the cookie whatever path it is mounted on.
        cookie.setPath("/");
        // The cookie must be added before the redirect is sent, because headers can no longer
        // change once the response is committed.
        response.addCookie(cookie);

        // build a request to Authorization Endpoint
        HttpUrl url = HttpUrl.parse(getProvider().getAuthorizationEndpoint().toString())
                .newBuilder()
                .addQueryParameter("response_type", "code")
                .addQueryParameter("client_id", clientConfiguration.getClientId())
                .addQueryParameter("scope", OIDCUtils.merge(scopes))
                .addQueryParameter("redirect_uri", redirectUri)
                .addQueryParameter("nonce", OIDCUtils.createIdentifier())
                .addQueryParameter("state", state).build();
        logger.debug("Authorization URI: {}", url.toString());

        // our redirect happens here to send the user to the authentication server
        try {
            httpClient.sendHttpRedirect(response, url.toString(), Probes.AUTH_REDIRECT_ENDPOINT);
        } catch (IOException e) {
            throw new IAMException("Error building redirect for authorization request.", e);
        }
    }

    /**
     * Initializes the provider object used to retrieve the endpoints
     *
     * @return the provider object
     * @throws IAMException
     */
    private Provider getProvider() throws IAMException {
        // The field is set only after the Provider constructor returns, so a failed discovery
        // leaves it null and the next call retries.
        if (this.provider == null) {
            this.provider = new Provider(issuer);
        }
        return this.provider;
    }

    private TokenValidator getValidator() throws IAMException {
        // Built from the same provider, so discovery is fetched once and shared by token requests
        // and id token validation.
        if (this.validator == null) {
            this.validator = new TokenValidator(getProvider());
        }
        return this.validator;
    }

}
