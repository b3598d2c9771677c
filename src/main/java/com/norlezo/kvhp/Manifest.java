/*
 * Exposes this package's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.norlezo.kvhp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.norlezo.kvhp.permission.C2D_MESSAGE";
  }
}
