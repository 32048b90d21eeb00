package app.galtatix.galtatix.watch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.galtatix.galtatix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "0.1.3";
}
