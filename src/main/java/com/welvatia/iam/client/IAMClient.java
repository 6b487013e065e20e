package com.welvatia.iam.client;

import com.welvatia.iam.core.IAMException;
import com.welvatia.iam.core.domain.OIDCTokens;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * IAMClient implements user authentication and handles requests for tokens from OIDC provider.
 * <p/>
 * The interface should not be implemented by client applications directly.  Client applications should use
 * <code>com.welvatia.iam.client.BaseIAMClient</code>.
 */
public interface IAMClient {

    /**
     * This method will be called by the redirect endpoint of the client application.
     * <p/>
     * The redirect endpoint should not have any protected resources behind it, because we don't want to give
     * the application an opportunity to say "you're not authenticated yet!" This method will validate the tokens
     * normally.  If the tokens are not valid, then an IAMException is thrown.
     *
     * @param authenticationResponse an HttpServletRequest received by the redirect endpoint.  Should have the auth code and state.
     * @return an OIDCTokens object
     * @throws IAMException
     */
    public OIDCTokens processAuthenticationResponse(HttpServletRequest authenticationResponse) throws IAMException;

    /**
     * This method requests an access token for Client Credentials Grant requests.
     *
     * @return the new access token
     * @throws IAMException
     */
    public String requestClientCredentialsAccessToken() throws IAMException;

    /**
     * Redirects the response to the authorization endpoint using the configured scopes.
     *
     * @param response the client's HttpServletResponse response
     * @throws IAMException
     */
    public void sendAuthorizationCodeRedirect(HttpServletResponse response) throws IAMException;

    /**
     * Redirects the response to the authorization endpoint using the given scopes.
     *
     * @param response the client's HttpServletResponse response
     * @param scopes   the list of scopes we want to request auth for
     * @throws IAMException
     */
    public void sendAuthorizationCodeRedirect(HttpServletResponse response, String... scopes) throws IAMException;

}
