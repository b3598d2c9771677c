package com.norlezo.kvhp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
