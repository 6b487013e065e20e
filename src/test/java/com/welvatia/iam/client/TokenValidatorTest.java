/*
 * Drives TokenValidator against MockProvider, covering local checks of JWT access tokens signed by
 * the provider key, introspection at /introspect for tokens that are not JWTs, and ID token
 * validation. The fields are initialized in order, with the provider first because the validator's
 * constructor reads the provider's discovery. Tokens signed with a freshly generated key reuse key
 * id "k1", so the JWKS lookup succeeds and only the signature check fails. message and cause
 * unwrap the IAMException text, and cause also asserts the fixed outer message that wraps
 * introspection failures.
 */
package com.welvatia.iam.client;

import static com.welvatia.iam.MockProvider.claims;
import static com.welvatia.iam.MockProvider.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatia.iam.MockProvider;
import com.welvatia.iam.config.IAMClientConfiguration;
import com.welvatia.iam.core.IAMException;
import com.welvatia.iam.core.domain.OpenIDConnectIDToken;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Map;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TokenValidatorTest {

    private final MockProvider provider = new MockProvider();
    private final IAMClientConfiguration config = provider.config("basic");
    /**
     * Declared after the provider field because initializers run in declaration order and this
     * constructor fetches discovery from it.
     */
    private final TokenValidator validator = new TokenValidator(provider.location());

    TokenValidatorTest() throws Exception {
    }

    @AfterEach
    void close() throws Exception {
        provider.close();
    }

    private static String message(Executable call) {
        return assertThrows(IAMException.class, call).getMessage();
    }

    /**
     * Signs with the provider key and validates against the configuration whose audience is
     * "client".
     */
    private Map<String, Object> validate(JWTClaimsSet claims) throws Exception {
        return validator.validateAccessToken(provider.sign(claims), config);
    }

    @Test
    void validatesSignedAccessToken() throws Exception {
        assertEquals("alice", validate(claims("alice", "client", 60)).get("sub"));
    }

    @Test
    void refusesAccessTokensBreakingARule() throws Exception {
        // A token made only of whitespace counts as nothing provided.
        assertEquals("Unable to validate access token. Nothing was provided for validation.",
                message(() -> validator.validateAccessToken(" ", config)));
        assertEquals("Access token did not pass signature validation.", message(() -> validator.validateAccessToken(
                MockProvider.sign(MockProvider.generateKey(), claims("alice", "client", 60)), config)));
        // A token without a subject is refused with this message.
        assertEquals("Introspection does not have a subject", message(() -> validate(claims(null, "client", 60))));
        // -60 gives an exp one minute in the past.
        assertEquals("JWT has expired. Unable to proceed.", message(() -> validate(claims("alice", "client", -60))));
        assertEquals("Access token audience claim [other] is invalid. Must contain value from configured audience claim[client].",
                message(() -> validate(claims("alice", "other", 60))));
        // With no audience configured, validation fails even for a token whose aud would otherwise
        // match.
        IAMClientConfiguration noAudience = new IAMClientConfiguration.Builder().providerLocation(provider.location())
                .clientId("client").clientSecret("secret").build();
        assertEquals("An audience must be configured when validating access tokens.", message(
                () -> validator.validateAccessToken(provider.sign(claims("alice", "client", 60)), noAudience)));
    }

    @Test
    void introspectsTokenThatIsNotAJwt() throws Exception {
        // exp is in seconds since the epoch, one minute from now, as in a JWT.
        long exp = System.currentTimeMillis() / 1000 + 60;
        provider.answers.put("/introspect", json("{\"active\":true,\"sub\":\"svc\",\"aud\":\"client\",\"exp\":" + exp + "}"));
        // "opaque" is not a JWT, so validation goes to the introspection endpoint, and the subject
        // comes from the introspection answer.
        assertEquals("svc", validator.validateAccessToken("opaque", config).get("sub"));

        RecordedRequest request = provider.take("/introspect");
        // The token is sent with an access_token type hint, and the call authenticates with the
        // client's basic credentials from the configuration.
        assertEquals("token=opaque&token_type_hint=access_token", request.getBody().readUtf8());
        assertEquals(Credentials.basic("client", "secret"), request.getHeader("Authorization"));
    }

    @Test
    void introspectionChecksAnswer() throws Exception {
        // An application/jwt answer is itself a signed JWT and is checked against the provider's
        // keys before its claims are returned.
        provider.answers.put("/introspect", new MockResponse().setHeader("Content-Type", "application/jwt")
                .setBody(provider.sign(claims("svc", "client", 60))));
        assertEquals("svc", validator.introspectAccessToken("opaque", config).get("sub"));

        provider.answers.put("/introspect", new MockResponse().setHeader("Content-Type", "application/jwt")
                .setBody(MockProvider.sign(MockProvider.generateKey(), claims("svc", "client", 60))));
        assertEquals("Access token did not pass signature validation.", cause(() -> validator.introspectAccessToken("opaque", config)));

        provider.answers.put("/introspect", json("{\"active\":false}"));
        // An answer marked inactive is refused even though its body parsed.
        assertEquals("Introspection result: active = false", cause(() -> validator.introspectAccessToken("opaque", config)));

        provider.answers.put("/introspect", new MockResponse().setResponseCode(401));
        // A non-success status is refused with the code in the message.
        assertEquals("Unable to validate access token. Introspection endpoint returned an unexpected response code[401].",
                cause(() -> validator.introspectAccessToken("opaque", config)));

        // Content types other than JSON and JWT are refused, and the type is named in the message.
        provider.answers.put("/introspect", new MockResponse().setHeader("Content-Type", "text/plain").setBody("x"));
        assertEquals("Unsupported content type[text/plain] in response from access token introspection endpoint.",
                cause(() -> validator.introspectAccessToken("opaque", config)));
    }

    private static String cause(Executable call) {
        IAMException e = assertThrows(IAMException.class, call);
        assertEquals("Error processing access token introspection response.", e.getMessage());
        return e.getCause().getMessage();
    }

    @Test
    void refusesIntrospectionWithoutEndpoint() throws Exception {
        // Replacing the discovery answer before building a second validator gives one without an
        // introspection endpoint, while the field validator keeps the first metadata.
        provider.answers.put("/.well-known/openid-configuration", json(provider.discovery(false)));
        TokenValidator withoutIntrospection = new TokenValidator(provider.location());
        assertEquals("Unable to validate access token. Introspection URL from provider is null.",
                message(() -> withoutIntrospection.validateAccessToken("opaque", config)));
    }

    @Test
    void validatesIdToken() throws Exception {
        // The constructor parses the token and checks its required claims before any validation.
        OpenIDConnectIDToken token = new OpenIDConnectIDToken(provider.sign(claims("alice", "client", 60)));
        validator.validateToken(token, config);
        // Both overloads accept a token signed by the provider key, with and without a
        // configuration.
        validator.validateToken(token);
        assertTrue(validator.isTokenValid(token));
    }

    @Test
    void refusesBadIdTokens() throws Exception {
        OpenIDConnectIDToken forged = new OpenIDConnectIDToken(
                MockProvider.sign(MockProvider.generateKey(), claims("alice", "client", 60)));
        // isTokenValid returns false for a bad signature, while the two validateToken overloads
        // throw, each with its own message.
        assertFalse(validator.isTokenValid(forged));
        assertEquals("ID Token failed signature validation", message(() -> validator.validateToken(forged, config)));
        assertEquals("ID token failed signature validation check.", message(() -> validator.validateToken(forged)));

        OpenIDConnectIDToken expired = new OpenIDConnectIDToken(provider.sign(claims("alice", "client", -60)));
        // An expired token makes isTokenValid throw instead of returning false.
        assertEquals("JWT has expired. Unable to proceed.", message(() -> validator.isTokenValid(expired)));

        assertEquals("Unable to parse ID token.", message(() -> new OpenIDConnectIDToken("not a token")));
        String missing = provider.sign(new JWTClaimsSet.Builder().issuer("issuer").subject("alice").build());
        // All three missing claims are listed together in one message.
        assertEquals("ID token was missing the required claims [aud, exp, iat]", message(() -> new OpenIDConnectIDToken(missing)));
    }
}
