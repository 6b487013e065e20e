package com.welvatia.iam.core;

/**
 * Thrown to indicate that the key necessary to complete an operation could not
 * be found in the JWKS returned by the OpenID provider.
 */
public class MissingPublicKeyException extends IAMException {

  /**
   * Fixed so that serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = -2089695029005727053L;

  /**
   * Raised when the set has no RSA public key, or none matches the requested key ID.
   */
  public MissingPublicKeyException(String message) {
    super(message);
  }

  public MissingPublicKeyException(Throwable cause) {
    super(cause);
  }

  public MissingPublicKeyException(String message, Throwable cause) {
    super(message, cause);
  }

}
