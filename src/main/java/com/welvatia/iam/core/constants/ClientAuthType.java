/*
 * String names for two client authentication modes, basic and post.
 */
package com.welvatia.iam.core.constants;

public class ClientAuthType {

  public static final String BASIC = "basic";
  public static final String POST = "post";

}
