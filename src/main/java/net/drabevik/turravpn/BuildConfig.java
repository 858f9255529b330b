package net.drabevik.turravpn;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.drabevik.turravpn";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.6.10";
  public static final int VERSION_CODE = 51;
}
