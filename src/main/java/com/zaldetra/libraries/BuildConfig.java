package com.zaldetra.libraries;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
