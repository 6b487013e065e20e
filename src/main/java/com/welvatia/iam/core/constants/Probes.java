/*
 * String keys for probe scopes, one per provider endpoint, plus group, type and name labels for
 * HTTP request timing. JWKS_ENDPOINT is passed along with the JWKS request, and ProbeManager
 * registers the first five scopes in its type map.
 */
package com.welvatia.iam.core.constants;

public class Probes {

  public static final String JWKS_ENDPOINT = "jwksEndpoint";
  public static final String OPEN_ID_ENDPOINT = "openIdEndpoint";
  public static final String TOKEN_ENDPOINT = "tokenEndpoint";
  public static final String AUTH_REDIRECT_ENDPOINT = "redirectEndpoint";
  public static final String CLIENT_CREDENTIALS_ENDPOINT = "clientCredentialsEndpoint";
  public static final String INTROSPECTION_ENDPOINT = "introspectionEndpoint";

  public static final String IAM_PROBE_GROUP = "com.welvatia.iam";
  public static final String IAM_PROBE_TYPE_HTTP_REQUEST_PERFORMANCE = "Http-Request-Performance";
  public static final String IAM_PROBE_NAME_HTTP_TIMER = "http-timer";

}
