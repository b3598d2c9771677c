package com.norlezo.kval;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
