package digital.dispatch.mobilebooker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "digital.dispatch.mobilebooker.TaxiSherbrooke";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SampleCab";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "2.0.0.20";
}
