/*
 * Checks the static helpers of OIDCUtils with mocked requests and literal maps: reading the bearer
 * token from the Authorization header, decoding a query string into a map, and formatting an
 * authentication error.
 */
package com.welvatia.iam.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;
import com.welvatia.iam.core.IAMException;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class OIDCUtilsTest {

    @Test
    void readsBearerTokenOfAuthorizationHeader() {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("Authorization")).thenReturn("Bearer abc.def");
        assertEquals("abc.def", OIDCUtils.getAuthorizationHeaderToken(request));
        // An unstubbed mock returns null for the header, and the helper then returns null instead
        // of throwing.
        assertNull(OIDCUtils.getAuthorizationHeaderToken(mock(HttpServletRequest.class)));
    }

    @Test
    void parsesQueryStringAndErrors() throws Exception {
        // A plus sign decodes to a space, as in form encoding.
        assertEquals(ImmutableMap.of("code", "a b", "state", "1"), OIDCUtils.parseQueryString("code=a+b&state=1"));
        // %zz is not a valid percent escape, so decoding fails and surfaces as IAMException with a
        // fixed message.
        assertEquals("Failed to parse query string",
                assertThrows(IAMException.class, () -> OIDCUtils.parseQueryString("code=%zz")).getMessage());
        assertEquals("Code: [invalid_request], Description: [bad], See: [https://docs]", OIDCUtils.parseAuthenticationError(
                ImmutableMap.of("error", "invalid_request", "error_description", "bad", "error_uri", "https://docs")));
        // Missing description and URI parts are left out of the message entirely.
        assertEquals("Code: [invalid_request]", OIDCUtils.parseAuthenticationError(ImmutableMap.of("error", "invalid_request")));
    }
}
