/*
 * Provides error, info, verbose and debug calls. Each two-argument form has an empty body, so no
 * call writes anything. Each one-argument form forwards its message under the fixed base tag.
 */
package digital.dispatch.mobilebooker.Util;

public class Logger {

    private static final boolean IS_OPEN = false;
    private static final String BASE_TAG = "Mobile Booker";
    
    public static void e(String tag, String log) {
    }

    public static void e(String log) {
        e(BASE_TAG, log);
    }
    
    public static void i(String tag, String log) {
    }
    
    public static void i(String log) {
        i(BASE_TAG, log);
    }
    
    public static void v(String tag, String log) {
    }
    
    public static void v(String log) {
        v(BASE_TAG, log);
    }
    
    public static void d(String tag, String log) {
    }
    
    public static void d(String log) {
        d(BASE_TAG, log);
    }
}
