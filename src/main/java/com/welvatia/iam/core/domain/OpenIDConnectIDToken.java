/*
 * Parses a compact signed JWT string and checks that the iss, sub, aud, exp and iat claims are
 * present, throwing IAMException otherwise. The constructor reads the claims set once into a
 * field, and most getters read from that field. getKid reads the key ID from the JWT header
 * instead. hasSameClaims re-reads the claims set from both JWTs.
 */
package com.welvatia.iam.core.domain;

import com.welvatia.iam.core.IAMException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class OpenIDConnectIDToken {

  private final List<String> requiredClaims = Arrays.asList("iss", "sub", "aud", "exp", "iat");

  private SignedJWT idToken;
  private JWTClaimsSet claims;

  public OpenIDConnectIDToken(String idToken) throws IAMException {
    try {
      this.idToken = SignedJWT.parse(idToken);
      this.claims = this.idToken.getJWTClaimsSet();
    } catch (ParseException e) {
      throw new IAMException("Unable to parse ID token.");
    }

    // Every missing name is collected, so one exception lists all of them, for example [exp, iat].
    List<String> missingClaims = requiredClaims.stream()
        .filter(c -> !claims.getClaims().containsKey(c))
        .collect(Collectors.toList());
    if (CollectionUtils.isNotEmpty(missingClaims)) {
      throw new IAMException("ID token was missing the required claims " + missingClaims);
    }
  }

  public SignedJWT getJWT() {
    return idToken;
  }

  public String getKid() {
    return idToken.getHeader().getKeyID();
  }

  public String getSubject() {
    return claims.getSubject();
  }

  public String getIssuer() {
    return claims.getIssuer();
  }

  public List<String> getAudience() {
    return claims.getAudience();
  }

  public Date getExpirationTime() {
    return claims.getExpirationTime();
  }

  public Date getIssueTime() {
    return claims.getIssueTime();
  }

  /**
   * Empty when the claim is absent, and also when its value is not a string, because Nimbus throws
   * ParseException for that case.
   */
  public Optional<String> getStringClaim(String claim) {
    try {
      return Optional.ofNullable(claims.getStringClaim(claim));
    } catch (ParseException e) {
      return Optional.empty();
    }
  }

  public Optional<Object> getClaim(String claim) {
    return Optional.ofNullable(claims.getClaim(claim));
  }

  /**
   * Compares the full claim maps with Map equals, so key order does not matter but every key and
   * value must match. A parse failure on either side yields false.
   */
  public boolean hasSameClaims(OpenIDConnectIDToken otherToken) {
    try {

      return getJWT().getJWTClaimsSet().getClaims()
              .equals(otherToken.getJWT().getJWTClaimsSet().getClaims());
    } catch (ParseException e) {
      return false;
    }
  }

}
