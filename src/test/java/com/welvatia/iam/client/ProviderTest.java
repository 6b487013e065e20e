/*
 * Checks that Provider reads endpoint URLs and supported value lists from MockProvider's discovery
 * document, and that TokenValidator refuses a discovery body that is not provider metadata. Each
 * test opens its own MockProvider in try-with-resources, so the server shuts down even when an
 * assertion fails.
 */
package com.welvatia.iam.client;

import static com.welvatia.iam.MockProvider.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welvatia.iam.MockProvider;
import com.welvatia.iam.core.IAMException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ProviderTest {

    @Test
    void discoversEndpointsAndLists() throws Exception {
        try (MockProvider mock = new MockProvider()) {
            Provider provider = new Provider(mock.location());
            // Confirms that constructing the Provider fetched discovery straight away.
            assertNotNull(mock.take("/.well-known/openid-configuration"));
            assertEquals(mock.server.url("/token").uri(), provider.getTokenEndpoint());
            assertEquals(mock.server.url("/authorize").uri(), provider.getAuthorizationEndpoint());
            assertEquals(mock.server.url("/jwks").uri(), provider.getJWKSetURI());
            assertEquals(mock.server.url("/introspect").uri(), provider.getIntrospectionEndpoint());
            assertEquals(Arrays.asList("openid", "profile"), provider.getScopes());
            assertEquals(Arrays.asList("authorization_code", "client_credentials"), provider.getGrantTypes());
            // Discovery lists no ACR values, and the getter then returns an empty list rather than
            // null.
            assertEquals(Collections.emptyList(), provider.getAuthenticationConextClassReferences());
        }
    }

    @Test
    void refusesBodyThatIsNotProviderMetadata() throws Exception {
        try (MockProvider mock = new MockProvider()) {
            mock.answers.put("/.well-known/openid-configuration", json("{\"name\":\"nothing\"}"));
            // Metadata is loaded while the validator is constructed, so the bad body makes the
            // constructor itself throw.
            assertEquals("Could not load OpenID provider metadata from server.",
                    assertThrows(IAMException.class, () -> new TokenValidator(mock.location())).getMessage());
        }
    }
}
