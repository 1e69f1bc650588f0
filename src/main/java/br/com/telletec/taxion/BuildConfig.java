package br.com.telletec.taxion;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.telletec.taxion.cs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cs";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "5.0.7";
}
