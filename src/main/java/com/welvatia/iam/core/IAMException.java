package com.welvatia.iam.core;

/**
 * Thrown to indicate some error in the IAM runtime client.
 */
public class IAMException extends Exception {

  /**
   * Fixed so that serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = 1630089403625937865L;

  /**
   * Base type for InvalidKeySetException and MissingPublicKeyException, so catching it covers
   * both.
   */
  public IAMException(String message) {
    super(message);
  }

  public IAMException(Throwable cause) {
    super(cause);
  }

  public IAMException(String message, Throwable cause) {
    super(message, cause);
  }

}
