/*
 * Defines the package-scoped MIPUSH_RECEIVE permission name as a string constant.
 */
package com.kwai.game.shop;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.kwai.game.shop.permission.MIPUSH_RECEIVE";
  }
}
