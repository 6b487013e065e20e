/*
 * Tests JWKSService against the /jwks answer of MockProvider. Keys are fetched once and cached,
 * and bad key sets are refused with distinct exceptions. An unknown key id leads to a refetch only
 * once the stored next fetch time has passed. provider.take counts how many times the service
 * called /jwks.
 */
package com.welvatia.iam.core;

import static com.welvatia.iam.MockProvider.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welvatia.iam.MockProvider;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JWKSServiceTest {

    private final MockProvider provider = new MockProvider();
    /**
     * The service gets the JWKS URL directly and performs no discovery.
     */
    private final JWKSService service = new JWKSService(provider.server.url("/jwks").url());

    JWKSServiceTest() throws Exception {
    }

    @AfterEach
    void close() throws Exception {
        provider.close();
    }

    @Test
    void fetchesAndCachesKeys() throws Exception {
        assertEquals(provider.key.toPublicJWK(), service.getPublicKeyFor("k1"));
        assertEquals(provider.key.toPublicJWK(), service.getPublicKeyFor("k1"));
        // Two lookups cause one fetch: the first take finds it, and the second times out with
        // null.
        assertNotNull(provider.take("/jwks"));
        assertNull(provider.take("/jwks"));
    }

    @Test
    void refusesEmptySetSetWithoutRsaPublicKeyAndNonRsaKey() throws Exception {
        provider.answers.put("/jwks", json("{\"keys\":[]}"));
        assertEquals("Empty JWKS.", assertThrows(InvalidKeySetException.class, () -> service.getPublicKeyFor("k1")).getMessage());

        // Serialized with private parameters included, so the only key in the set is a private key
        // and the service finds no public RSA key.
        RSAKey privateOnly = new RSAKeyGenerator(2048).keyID("k1").generate();
        provider.answers.put("/jwks", json(new JWKSet(privateOnly).toJSONObject(false).toString()));
        assertEquals("Could not find any RSA public key in the JWKS.",
                assertThrows(MissingPublicKeyException.class, () -> service.getPublicKeyFor("k1")).getMessage());

        // The set holds RSA k1 and EC k2, and asking for k2 fails because only RSA public keys are
        // used.
        JWKSet mixed = new JWKSet(Arrays.asList(provider.key.toPublicJWK(), new ECKeyGenerator(Curve.P_256).keyID("k2").generate().toPublicJWK()));
        provider.answers.put("/jwks", json(mixed.toString()));
        assertThrows(MissingPublicKeyException.class, () -> service.getPublicKeyFor("k2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void refetchesOnceForUnknownKeyOutsideRefreshWindow() throws Exception {
        // The first call fetches a set that holds only k1.
        service.getPublicKeyFor("k1");
        String notFound = "Key not found in current local JWKS, even after attempting to refresh the set from the provider.";
        // Asking for the unknown k2 right after that fetch is refused with this message.
        assertEquals(notFound, assertThrows(MissingPublicKeyException.class, () -> service.getPublicKeyFor("k2")).getMessage());
        provider.take("/jwks");
        // Only the initial fetch reached /jwks, so the refused k2 lookup caused no second request
        // while still inside the refresh window.
        assertNull(provider.take("/jwks"));

        // Relies on a private field named nextFetchTime that holds an AtomicReference of Instant.
        Field nextFetchTime = JWKSService.class.getDeclaredField("nextFetchTime");
        nextFetchTime.setAccessible(true);
        ((AtomicReference<Instant>) nextFetchTime.get(service)).set(Instant.EPOCH);
        // Setting the time to the epoch puts it in the past, which permits a refetch without
        // waiting; the answer then offers only the new k2 key.
        RSAKey second = new RSAKeyGenerator(2048).keyID("k2").generate();
        provider.answers.put("/jwks", json(new JWKSet(second.toPublicJWK()).toString()));
        // The unknown k2 now triggers a refetch that finds the new key, and the take below
        // confirms that the request was made.
        assertEquals(second.toPublicJWK(), service.getPublicKeyFor("k2"));
        assertNotNull(provider.take("/jwks"));
    }
}
