/*
 * Stands up an OpenID provider for tests on a MockWebServer, whose dispatcher looks up each
 * request's path in the answers map and returns 404 for unregistered paths. The constructor starts
 * the server before registering discovery, because the discovery document embeds the server's own
 * URL, and then registers a JWKS holding only the public half of the generated key. Tests add or
 * replace answers per path, sign tokens with the same key so validators accept them, and use take
 * to inspect what the library sent. close shuts the server down and has to run after each test.
 */
package com.welvatia.iam;

import com.welvatia.iam.config.IAMClientConfiguration;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * An OpenID provider played by MockWebServer: discovery naming its own endpoints, a JWKS with the
 * public half of a generated RSA key, and whatever answers a test puts on a path.
 */
public class MockProvider implements AutoCloseable {

    public final MockWebServer server = new MockWebServer();
    public final RSAKey key = generateKey();
    /**
     * Keyed by encoded path, such as "/token"; a ConcurrentHashMap because the dispatcher reads it
     * on the server's thread while the test thread writes it.
     */
    public final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    public MockProvider() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the encoded path is looked up, so query strings never affect which answer
                // is served.
                return answers.getOrDefault(request.getRequestUrl().encodedPath(), new MockResponse().setResponseCode(404));
            }
        });
        // Started before the discovery answer is built, since that body reads its endpoint URLs
        // from the running server.
        server.start();
        answers.put("/.well-known/openid-configuration", json(discovery(true)));
        answers.put("/jwks", json(new JWKSet(key.toPublicJWK()).toString()));
    }

    public String location() {
        return server.url("/").toString();
    }

    public String discovery(boolean introspection) {
        // Resolving an empty path gives the base URL ending in a slash, so appending "authorize",
        // "token" or "jwks" yields exactly the paths the dispatcher matches.
        String base = server.url("").toString();
        // With introspection false the introspection_endpoint entry is left out, which lets tests
        // build a validator against a provider without that endpoint; the issuer here is the
        // server base, not the fixed issuer used by claims.
        return "{\"issuer\":\"" + base + "\",\"authorization_endpoint\":\"" + base + "authorize\","
                + "\"token_endpoint\":\"" + base + "token\",\"jwks_uri\":\"" + base + "jwks\","
                + (introspection ? "\"introspection_endpoint\":\"" + base + "introspect\"," : "")
                + "\"scopes_supported\":[\"openid\",\"profile\"],\"response_types_supported\":[\"code\"],"
                + "\"grant_types_supported\":[\"authorization_code\",\"client_credentials\"],"
                + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}";
    }

    /**
     * clientAuthentication is passed through as given, and the tests use "basic" and "post"; the
     * audience equals the client id, so tokens built with claims(..., "client", ...) match it.
     */
    public IAMClientConfiguration config(String clientAuthentication) {
        return new IAMClientConfiguration.Builder().providerLocation(location()).clientId("client")
                .clientSecret("secret").redirectUri("https://app.example/home").clientAuthentication(clientAuthentication)
                .audience("client").scopes("openid profile").build();
    }

    /** The first request received since the last call whose path is the given one. */
    public RecordedRequest take(String path) throws InterruptedException {
        RecordedRequest request;
        // Each takeRequest waits up to one second, and requests on other paths are consumed and
        // dropped, so a later take can no longer see them.
        while ((request = server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                return request;
            }
        }
        // Null means no request on that path arrived before the queue stayed empty for a full
        // second; tests use this to assert that a call was never made.
        return null;
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    public static RSAKey generateKey() {
        try {
            // Key id "k1" is placed in token headers and searched for in the JWKS.
            return new RSAKeyGenerator(2048).keyID("k1").generate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JWTClaimsSet claims(String subject, String audience, long expiresInSeconds) {
        return new JWTClaimsSet.Builder().issuer("issuer").subject(subject).audience(audience)
                .expirationTime(new Date(System.currentTimeMillis() + expiresInSeconds * 1000))
                .issueTime(new Date()).build();
    }

    public static String sign(RSAKey signer, JWTClaimsSet claims) throws Exception {
        // The header carries the signer's key id, so a key generated elsewhere with the same "k1"
        // id makes a validator pick the provider's key and fail only at the signature check.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signer.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(signer));
        return jwt.serialize();
    }

    public String sign(JWTClaimsSet claims) throws Exception {
        return sign(key, claims);
    }

    @Override
    public void close() throws Exception {
        // Stops the server and releases its port; the tests call this after each test.
        server.shutdown();
    }
}
