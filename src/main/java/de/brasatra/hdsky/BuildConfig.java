package de.brasatra.hdsky;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.brasatra.hdsky.tv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.26";
  public static final int VERSION_CODE = 28;
}
