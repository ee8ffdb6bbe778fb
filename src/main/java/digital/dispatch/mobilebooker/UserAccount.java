/*
 * Static accessors for the user's profile: name, phone, account number and password, and the card
 * PIN hash, each under its own key in one preference file. Every call opens the file through the
 * given Context, so no state is kept between calls.
 */
package digital.dispatch.mobilebooker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's own data, kept in the private preference file "user_account". Every getter returns
 * "" when nothing is stored, so callers can compare the result without a null check.
 */
public class UserAccount {

    private static final String PREFS = "user_account";
    private static final String USER_NAME = "user_name";
    private static final String PHONE_NUM = "phone_num";
    private static final String ACCOUNT_NUM = "account_num";
    private static final String ACCOUNT_PASSWORD = "account_password";
    // Holds the salted hash from PIN.getSaltedHash, never the typed PIN; "" = no PIN.
    private static final String CC_PIN = "cc_pin";

    /**
     * Missing keys read as "", which is also what set stores for null, so a cleared value and one
     * never set look the same.
     */
    private static String get(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    private static void set(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(key, value == null ? "" : value);
        // commit saves to disk before returning, so the value is on disk as soon as the setter
        // returns.
        editor.commit();
    }

    public static String userName(Context context) {
        return get(context, USER_NAME);
    }

    public static void setUserName(Context context, String name) {
        set(context, USER_NAME, name);
    }

    public static String phoneNum(Context context) {
        return get(context, PHONE_NUM);
    }

    public static void setPhoneNum(Context context, String phone) {
        set(context, PHONE_NUM, phone);
    }

    // "" = no account
    public static String accountNum(Context context) {
        return get(context, ACCOUNT_NUM);
    }

    public static void setAccountNum(Context context, String accountNum) {
        set(context, ACCOUNT_NUM, accountNum);
    }

    public static String accountPassword(Context context) {
        return get(context, ACCOUNT_PASSWORD);
    }

    public static void setAccountPassword(Context context, String password) {
        set(context, ACCOUNT_PASSWORD, password);
    }

    /**
     * A typed PIN is verified by passing it with this value to PIN.check, which returns false for
     * "" because it has no ':' separator.
     */
    public static String ccPIN(Context context) {
        return get(context, CC_PIN);
    }

    /**
     * Expects the output of PIN.getSaltedHash; passing null clears the PIN to "".
     */
    public static void setCreditCardPIN(Context context, String pinHash) {
        set(context, CC_PIN, pinHash);
    }
}
