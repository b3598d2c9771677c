package com.norlezo.kspr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
