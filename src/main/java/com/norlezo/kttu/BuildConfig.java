package com.norlezo.kttu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
