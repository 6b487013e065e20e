/*
 * Pairs a parsed ID token with a raw access token from an OIDC authentication response. The map
 * and string constructors reject a blank ID token and then parse it, so parse and required-claim
 * errors from OpenIDConnectIDToken surface here. The access token is stored unchecked and may be
 * null.
 */
package com.welvatia.iam.core.domain;

import com.welvatia.iam.core.IAMException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Contains the tokens returned by an OIDC OP after a successful authentication
 * request.
 */
public class OIDCTokens {

  private OpenIDConnectIDToken idToken;
  private String accessToken;

  public OIDCTokens(Map<String, String> authenticationResponse) throws IAMException {
    this(authenticationResponse.get("id_token"), authenticationResponse.get("access_token"));
  }

  public OIDCTokens(String idToken, String accessToken) throws IAMException {
    if (StringUtils.isBlank(idToken)) {
      throw new IAMException("Must provide an ID token.");
    }

    this.idToken = new OpenIDConnectIDToken(idToken);
    this.accessToken = accessToken;
  }

  /**
   * Takes an already built token as it is, without the blank check.
   */
  public OIDCTokens(OpenIDConnectIDToken idToken, String accessToken) {
    this.idToken = idToken;
    this.accessToken = accessToken;
  }

  public OpenIDConnectIDToken getIdToken() {
    return idToken;
  }

  public String getAccessToken() {
    return accessToken;
  }

}
