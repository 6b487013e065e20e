/*
 * Fetches a JSON Web Key Set over HTTP from one fixed URL, keeps the parsed set in memory and
 * returns RSA keys by key ID. getPublicKeyFor calls fetchKeySet when no set is held or a key ID is
 * not found. fetchKeySet asks useCacheValues first, so repeated misses inside the refresh window
 * reuse the held set instead of calling the provider. The two atomic references hold the set and
 * the earliest time a refetch is allowed, and getPublicKeyFor is synchronized around both.
 */
package com.welvatia.iam.core;

import com.welvatia.iam.client.HttpClient;
import com.welvatia.iam.core.constants.Probes;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for retrieving and caching the JWKS from the configured
 * provider.
 */
public class JWKSService {

  private final Logger logger = LoggerFactory.getLogger(JWKSService.class);
  /**
   * Minimum age of a fetched set before a refetch is allowed; it is also the value shown in the
   * skip log message.
   */
  private static final Duration JWKS_REFRESH_INTERVAL = Duration.ofSeconds(30);
  /**
   * Exclusive upper bound of the random extra delay added once the refresh interval has passed.
   */
  private static final int FETCH_INTERVAL_MILLIS = 10000;

  private static Random random = new Random();

  private final URL serviceURL;
  private final HttpClient client;

  private AtomicReference<JWKSet> jwks = new AtomicReference<>();
  /**
   * Starts at the epoch, and is only consulted once a set is held.
   */
  private AtomicReference<Instant> nextFetchTime = new AtomicReference<>(Instant.EPOCH);

  public JWKSService(URL serviceURL) {
    this.serviceURL = serviceURL;
    this.client = new HttpClient();
  }

  /**
   * Returns the RSA key whose key ID matches, refetching the set once if it is not found. Throws
   * IAMException subtypes for an empty set, a set with no RSA public key, or an unknown key ID.
   * Calls are serialized, so one call never reads a set that another call has just cleared.
   */
  public synchronized RSAKey getPublicKeyFor(String keyId) throws IAMException {
    logger.debug("Retrieving key from JWKS...");
    if (jwks.get() == null) {
      logger.debug("Local JWKS has not been initialized and will need to be fetched from the provider.");
      fetchKeySet();
    }

    // Non-null here, because fetchKeySet either stores a set, finds one already held, or throws.
    List<JWK> keys = jwks.get().getKeys();
    if (keys.isEmpty()) {
      // Clearing the set makes useCacheValues return false, so the next call fetches whatever the
      // refresh window says.
      jwks.set(null);
      String msg = "Empty JWKS.";
      logger.error(msg);
      throw new InvalidKeySetException(msg);
    }
    if (keys.stream().noneMatch(k -> !k.isPrivate() && k instanceof RSAKey)) {
      jwks.set(null);
      String msg = "Could not find any RSA public key in the JWKS.";
      logger.error(msg);
      throw new MissingPublicKeyException(msg);
    }

    JWK jwk = jwks.get().getKeyByKeyId(keyId);
    // instanceof is false for null, so this branch covers both an unknown key ID and a non-RSA key
    // stored under that ID.
    if (!(jwk instanceof RSAKey)) {
      logger.debug("Key not found in current local JWKS. Attempting to refresh the JWKS from the provider...");
      // Inside the refresh window this fetch is skipped, and the lookup below repeats against the
      // same set.
      fetchKeySet();
      jwk = jwks.get().getKeyByKeyId(keyId);
      if (!(jwk instanceof RSAKey)) {
        String msg = "Key not found in current local JWKS, even after attempting to refresh the set from the provider.";
        logger.error(msg);
        throw new MissingPublicKeyException(msg);
      }
    }

    logger.debug("Key has been found in local JWKS.");
    return (RSAKey) jwk;
  }

  /**
   * Returns true when the held set may be reused. After the interval passes, each call draws a
   * random offset from 0 to 9999 ms that stretches the window. For a set fetched at T,
   * nextFetchTime is T+30s; a check at T+35s with offset 7000 stays cached, with offset 3000 it
   * refetches, and from T+40s on every check refetches.
   */
  private boolean useCacheValues() {
    if (jwks.get() == null) {
      return false;
    }
    if (Instant.now().isBefore(nextFetchTime.get())) {
      return true;
    }
    int offsetMillis = random.nextInt(FETCH_INTERVAL_MILLIS);
    return Instant.now().isBefore(nextFetchTime.get().plusMillis(offsetMillis));
  }

  private void fetchKeySet() throws IAMException {
    if (useCacheValues()) {
      logger.debug("JWKS has already been fetched within the last {}. Ignoring.", JWKS_REFRESH_INTERVAL);
      return;
    }

    logger.debug("Requesting JWKS from OpenID provider...");
    Request request = new Request.Builder()
        .url(serviceURL)
        .get()
        .build();
    try (Response response = client.executeRequest(request, Probes.JWKS_ENDPOINT)) {
      if (response.body() == null) {
        String msg = "No JKWS content was returned from the provider.";
        logger.error(msg);
        throw new InvalidKeySetException(msg);
      }

      logger.debug("Parsing response body for JWKS...");
      jwks.set(JWKSet.parse(response.body().string()));
      // Set only after a successful parse, so a failed fetch leaves both the old set and its
      // window unchanged.
      nextFetchTime.set(Instant.now().plus(JWKS_REFRESH_INTERVAL));
      logger.debug("JWKS has been fetched.");
    } catch (ParseException | IOException e) {
      String msg = "Error fetching JWKS.";
      logger.error(msg, e);
      // The InvalidKeySetException thrown above is not a caught type, so it propagates unwrapped.
      throw new IAMException(msg, e);
    }
  }

}
