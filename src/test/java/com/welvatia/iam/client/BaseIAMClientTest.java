/*
 * Exercises the library client against MockProvider, covering the authorization redirect with its
 * state cookie, the callback that exchanges a code at the token endpoint, and the client
 * credentials grant. Callbacks are Mockito requests carrying only a query string and the state
 * cookie. Token answers are registered on /token before the call that needs them. JUnit creates a
 * fresh instance, and so a fresh provider, for each test, and shuts the provider down afterwards;
 * provider.take then shows what the client actually sent.
 */
package com.welvatia.iam.client;

import static com.welvatia.iam.MockProvider.claims;
import static com.welvatia.iam.MockProvider.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.welvatia.iam.MockProvider;
import com.welvatia.iam.config.IAMClientConfiguration;
import com.welvatia.iam.core.IAMException;
import com.welvatia.iam.core.domain.OIDCTokens;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class BaseIAMClientTest {

    private final MockProvider provider = new MockProvider();

    /**
     * An explicit constructor is needed to declare the checked exception that MockProvider's
     * constructor throws from the field initializer.
     */
    BaseIAMClientTest() throws Exception {
    }

    @AfterEach
    void close() throws Exception {
        provider.close();
    }

    /**
     * A null state makes getCookies return null, as for a request without cookies; otherwise the
     * request carries one state cookie with the given value.
     */
    private static HttpServletRequest callback(String query, String state) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getQueryString()).thenReturn(query);
        when(request.getCookies()).thenReturn(state == null ? null : new Cookie[] {new Cookie("jda_iam_oidc_state", state)});
        return request;
    }

    /**
     * The ID token is signed with the provider key and expires in 60 seconds, while the audience
     * argument lets a test make it name another client.
     */
    private String tokenAnswer(String audience) throws Exception {
        return "{\"id_token\":\"" + provider.sign(claims("alice", audience, 60)) + "\",\"access_token\":\"at\","
                + "\"token_type\":\"Bearer\",\"expires_in\":3600}";
    }

    @Test
    void redirectsToAuthorizationEndpointWithStateCookie() throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // No scopes are passed, so the configured "openid profile" should appear in the redirect.
        new BaseIAMClient(provider.config("basic")).sendAuthorizationCodeRedirect(response);

        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
        verify(response).addCookie(cookie.capture());
        verify(response).sendRedirect(location.capture());
        assertEquals("jda_iam_oidc_state", cookie.getValue().getName());
        assertTrue(cookie.getValue().isHttpOnly());
        // Secure is set because the configured redirect URI is https; the next test covers an http
        // one.
        assertTrue(cookie.getValue().getSecure());
        assertEquals("/", cookie.getValue().getPath());
        // The state cookie lasts one hour and applies to every path of the application.
        assertEquals(3600, cookie.getValue().getMaxAge());

        HttpUrl url = HttpUrl.parse(location.getValue());
        assertEquals("/authorize", url.encodedPath());
        assertEquals("code", url.queryParameter("response_type"));
        assertEquals("client", url.queryParameter("client_id"));
        assertEquals("openid profile", url.queryParameter("scope"));
        assertEquals("https://app.example/home", url.queryParameter("redirect_uri"));
        // The nonce is only checked for being present and non-empty, since its value is random.
        assertFalse(url.queryParameter("nonce").isEmpty());
        // The state in the URL equals the cookie value, and that pair is what
        // processAuthenticationResponse compares later.
        assertEquals(cookie.getValue().getValue(), url.queryParameter("state"));
    }

    @Test
    void redirectTakesGivenScopesAndPlainCookieForHttp() throws Exception {
        // No audience, scopes or authentication method are set, so defaults apply, and the http
        // redirect URI should yield a cookie without Secure.
        IAMClientConfiguration config = new IAMClientConfiguration.Builder().providerLocation(provider.location())
                .clientId("client").clientSecret("secret").redirectUri("http://localhost/home").build();
        HttpServletResponse response = mock(HttpServletResponse.class);
        // The varargs scopes are joined with a space and replace the configured ones.
        new BaseIAMClient(config).sendAuthorizationCodeRedirect(response, "openid", "email");

        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
        verify(response).addCookie(cookie.capture());
        verify(response).sendRedirect(location.capture());
        assertFalse(cookie.getValue().getSecure());
        assertEquals("openid email", HttpUrl.parse(location.getValue()).queryParameter("scope"));
    }

    @Test
    void finishesLoginWithBasicCredentials() throws Exception {
        provider.answers.put("/token", json(tokenAnswer("client")));
        // The query state s1 matches the cookie s1, so the client goes on to post code c1 to
        // /token.
        OIDCTokens tokens = new BaseIAMClient(provider.config("basic")).processAuthenticationResponse(callback("code=c1&state=s1", "s1"));

        assertEquals("alice", tokens.getIdToken().getSubject());
        assertEquals("at", tokens.getAccessToken());
        RecordedRequest token = provider.take("/token");
        assertEquals(Credentials.basic("client", "secret"), token.getHeader("Authorization"));
        // Under basic authentication the form carries only the grant, the code and the
        // form-encoded redirect URI, with the credentials in the header.
        assertEquals("grant_type=authorization_code&code=c1&redirect_uri=https%3A%2F%2Fapp.example%2Fhome",
                token.getBody().readUtf8());
    }

    @Test
    void postsCredentialsInFormForPostAuthentication() throws Exception {
        provider.answers.put("/token", json(tokenAnswer("client")));
        new BaseIAMClient(provider.config("post")).processAuthenticationResponse(callback("code=c1&state=s1", "s1"));

        RecordedRequest token = provider.take("/token");
        assertNull(token.getHeader("Authorization"));
        // With "post" the credentials move out of the header and are appended at the end of the
        // form body.
        assertTrue(token.getBody().readUtf8().endsWith("&client_id=client&client_secret=secret"));
    }

    @Test
    void refusesBadAuthenticationResponses() throws Exception {
        BaseIAMClient client = new BaseIAMClient(provider.config("basic"));
        // error and error_description from the callback query are copied into the exception
        // message.
        assertEquals("Error occurred during authentication request. Code: [access_denied], Description: [no]",
                assertThrows(IAMException.class, () -> client.processAuthenticationResponse(
                        callback("error=access_denied&error_description=no&state=s1", "s1"))).getMessage());
        // A null cookie array gives the missing-cookie error even though the query is otherwise
        // valid.
        assertTrue(assertThrows(IAMException.class, () -> client.processAuthenticationResponse(callback("code=c1&state=s1", null)))
                .getMessage().startsWith("State cookie not found"));
        String mismatch = "State returned from authorization service did not match state sent by client. Possible CSRF attack.";
        assertEquals(mismatch, assertThrows(IAMException.class,
                () -> client.processAuthenticationResponse(callback("code=c1&state=s2", "s1"))).getMessage());
        // A state and cookie that are equal but empty are refused with the same mismatch message.
        assertEquals(mismatch, assertThrows(IAMException.class,
                () -> client.processAuthenticationResponse(callback("code=c1&state=", ""))).getMessage());
        // None of the refused callbacks reached the token endpoint: take waits a second and finds
        // no /token request.
        assertNull(provider.take("/token"));
    }

    @Test
    void refusesTokenErrorAndIdTokenForAnotherAudience() throws Exception {
        BaseIAMClient client = new BaseIAMClient(provider.config("basic"));
        provider.answers.put("/token", json("{\"error\":\"invalid_grant\",\"error_description\":\"expired\"}"));
        // An error body from the token endpoint becomes an IAMException carrying its code and
        // description.
        assertEquals("Error retrieving tokens from IAM service. Code: [invalid_grant], Description: [expired]",
                assertThrows(IAMException.class, () -> client.processAuthenticationResponse(callback("code=c1&state=s1", "s1")))
                        .getMessage());

        provider.answers.put("/token", json(tokenAnswer("other")));
        // An ID token whose aud is "other" is refused because the configured audience is "client".
        assertTrue(assertThrows(IAMException.class, () -> client.processAuthenticationResponse(callback("code=c1&state=s1", "s1")))
                .getMessage().startsWith("Access token audience claim [other] is invalid"));
    }

    @Test
    void requestsClientCredentialsToken() throws Exception {
        BaseIAMClient client = new BaseIAMClient(provider.config("basic"));
        provider.answers.put("/token", json("{\"access_token\":\"cc\",\"expires_in\":60}"));
        // Only the access_token value is returned, and the answer needs no id_token for this
        // grant.
        assertEquals("cc", client.requestClientCredentialsAccessToken());
        RecordedRequest token = provider.take("/token");
        // The body carries just the grant type; no scope is sent.
        assertEquals("grant_type=client_credentials", token.getBody().readUtf8());
        assertEquals(Credentials.basic("client", "secret"), token.getHeader("Authorization"));

        provider.answers.put("/token", json("{\"error\":\"invalid_client\"}"));
        // Without error_description the message ends right after the code.
        assertEquals("Error retrieving tokens from IAM service. Code: [invalid_client]",
                assertThrows(IAMException.class, client::requestClientCredentialsAccessToken).getMessage());
    }
}
