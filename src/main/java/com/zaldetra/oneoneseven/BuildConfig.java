package com.zaldetra.oneoneseven;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
