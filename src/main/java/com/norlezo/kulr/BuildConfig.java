package com.norlezo.kulr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
