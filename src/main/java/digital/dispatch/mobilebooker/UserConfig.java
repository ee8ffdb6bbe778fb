package digital.dispatch.mobilebooker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App state kept in the private preference file "user_config". Times are epoch milliseconds,
 * 0 when never set.
 */
public class UserConfig {

    private static final String PREFS = "user_config";
    private static final String LAST_LOGIN = "last_login";
    private static final String LAST_CHECK_PARAM = "last_check_param";
    private static final String FIRST_TIME_LOGIN = "first_time_login";
    private static final String FIRST_TIME_MAP = "first_time_map";
    private static final String AM_PM = "am_pm";
    private static final String LAST_CREDIT_CARD = "last_credit_card";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Time of the last successful device registration; 0 = never logged in.
    public static long lastLoginTime(Context context) {
        return prefs(context).getLong(LAST_LOGIN, 0);
    }

    public static void setLastLogin(Context context, long time) {
        prefs(context).edit().putLong(LAST_LOGIN, time).commit();
    }

    // Time of the last GetMBParam attempt.
    public static long lastCheckParamTime(Context context) {
        return prefs(context).getLong(LAST_CHECK_PARAM, 0);
    }

    public static void setLastCheckParam(Context context, long time) {
        prefs(context).edit().putLong(LAST_CHECK_PARAM, time).commit();
    }

    // True until the first successful registration after install.
    public static boolean isFirstTimeLogin(Context context) {
        return prefs(context).getBoolean(FIRST_TIME_LOGIN, true);
    }

    public static void setFirstTimeLogin(Context context, boolean first) {
        prefs(context).edit().putBoolean(FIRST_TIME_LOGIN, first).commit();
    }

    // True until the map info dialog is confirmed.
    public static boolean isFirstTimeMap(Context context) {
        return prefs(context).getBoolean(FIRST_TIME_MAP, true);
    }

    public static void setFirstTimeMap(Context context, boolean first) {
        prefs(context).edit().putBoolean(FIRST_TIME_MAP, first).commit();
    }

    // 12-hour time display; false (24-hour) unless stored.
    public static boolean isAmPM(Context context) {
        return prefs(context).getBoolean(AM_PM, false);
    }

    // MBCreditCard id of the last card that paid; -1 (no card) when unset.
    public static int lastCreditCard(Context context) {
        return prefs(context).getInt(LAST_CREDIT_CARD, -1);
    }

    public static void setLastCreditCard(Context context, int cardId) {
        prefs(context).edit().putInt(LAST_CREDIT_CARD, cardId).commit();
    }
}
