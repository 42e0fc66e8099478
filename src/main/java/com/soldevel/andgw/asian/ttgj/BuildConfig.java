package com.soldevel.andgw.asian.ttgj;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
