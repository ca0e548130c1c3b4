package com.mibedex.networkconn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
