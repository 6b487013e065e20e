package com.welvatia.iam.core;

/**
 * Thrown to indicate an error related to the JWKS returned by the OpenID
 * Provider.
 */
public class InvalidKeySetException extends IAMException {

  /**
   * Fixed so that serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = 3555049907488754710L;

  /**
   * Raised when the fetched JWKS is empty or its body is missing.
   */
  public InvalidKeySetException(String message) {
    super(message);
  }

  public InvalidKeySetException(Throwable cause) {
    super(cause);
  }

  public InvalidKeySetException(String message, Throwable cause) {
    super(message, cause);
  }

}
