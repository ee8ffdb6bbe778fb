package digital.dispatch.mobilebooker;

public class DebugConfig {

    /**
     * Both flags follow BuildConfig.DEBUG, so a release build has both false.
     */
    public static final boolean LOG_ENABLED = BuildConfig.DEBUG;
    public static final boolean USE_DEV_URL = LOG_ENABLED && BuildConfig.DEBUG;

    // Use this variable to change the URL when the app
    // is running in DEBUG mode.
    // Note: make sure this is the correct URL before
    // release the application!
    public static final String DEV_URL = "";
}
