package es.ralrenor.sirde;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.ralrenor.sirde";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 1402;
  public static final String VERSION_NAME = "1.4r02";
}
