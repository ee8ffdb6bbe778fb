/*
 * Wraps the private SharedPreferences file "mobile_booker" as static getter and setter pairs for
 * booking and payment parameters, keyed mostly by GetMBParamResponse constants. Each call opens
 * the file from the given Context. Getters return a hard-coded default when a key has never been
 * written, and setters save with apply(). Each setter writes the same key and type that its getter
 * reads, so a stored value reads back unchanged.
 */
package digital.dispatch.mobilebooker;

import android.content.Context;
import android.content.SharedPreferences;

import digital.dispatch.soaplibraryv2.responses.GetMBParamResponse;

/**
 * The class keeps no state of its own, and the file name is repeated as a literal in every method;
 * if one copy differs, that getter or setter reads or writes a separate file and stops seeing the
 * others' values.
 */
public class MBConfig {


    //Base rate property
    public static int baseRate(Context context){
        // getSharedPreferences returns the same cached instance for a name within the process, so
        // reopening it on every call costs a lookup rather than a fresh file read after the first
        // load.
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
        // -1 means no base rate has been stored yet, and callers must treat it as absent rather
        // than as a real rate. If this key ever held a non-int value, getInt would throw
        // ClassCastException instead of returning the default.
        return sharedPref.getInt(GetMBParamResponse.BASE_RATE, -1);
    }

    //Rate per distance property
    public static int ratePerDist(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
        // Uses the same -1 "never stored" sentinel as the base rate.
        return sharedPref.getInt(GetMBParamResponse.RATE_PER_DIST, -1);
    }

    // Credit card payment enabled
    public static boolean ccPayEnable(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
        // Reads false when unset, so credit card payment stays off until setCCPayEnable stores
        // true.
        return sharedPref.getBoolean(GetMBParamResponse.CC_PAYMENT, false);
    }

    // Drop off address mandatory
    public static boolean dropOffMandatory(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
        // An unset value reads false, so a drop off address is not required until true is stored.
        return sharedPref.getBoolean(GetMBParamResponse.DROP_OFF_MANDATORY, false);
    }

    // Can book multi job
    public static boolean multiBookAllow(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(GetMBParamResponse.MULTI_BOOK_ALLOWED, false);
    }

    // Can book with same pick up and drop off location
    public static boolean sameLocBookAllow(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
        // The key constant SAME_LOG_BOOK_ALLOWED is the one setSameLocBookAllow writes, so the
        // pair stays matched.
        return sharedPref.getBoolean(GetMBParamResponse.SAME_LOG_BOOK_ALLOWED, false);
    }

    // Send message to the driver when booked
    public static boolean sendMsgToDriver(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
        // Unlike most flags here, this one defaults to true, so the message is sent unless false
        // has been stored.
        return sharedPref.getBoolean(GetMBParamResponse.SND_MSG_DRV, true);
    }

    // Allow payment for multi booking
    public static boolean multiPayAllow(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
        // Also defaults to true, so paying for multiple bookings is allowed until false is stored.
        return sharedPref.getBoolean(GetMBParamResponse.MULTI_PAY_ALLOW, true);
    }

    // Credit card is mandatory or not
    public static int mandatoryCC(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        // Defaults to 0 rather than the -1 used by the other int settings, so an unset value
        // cannot be told apart from a stored 0.
        return sharedPref.getInt(GetMBParamResponse.MANDATORY_CC, 0);
    }

    // Use account and password
    public static int useAccountPassword(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        return sharedPref.getInt(GetMBParamResponse.USE_ACCT_PW, -1);
    }

    // Payment time out setting
    public static int paymentTimeOut(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        // -1 when unset. The unit is not fixed here; it is whatever value setPaymentTimeOut was
        // given.
        return sharedPref.getInt(GetMBParamResponse.PAYMENT_TMOUT, -1);
    }


    // Button 1 tip setting
    public static int tip1Btn(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        return sharedPref.getInt(GetMBParamResponse.TIP_BUTTON1, -1);
    }


    // Default tip setting
    public static int tipDefault(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        // The key is the literal "tipDefault", not a response constant, and it must match the
        // literal in setTipDefault character for character.
        return sharedPref.getInt("tipDefault", -1);
    }

    // Only allow ASAP  booking
    public static boolean isAsapOnly(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        // Reads false when unset, so scheduled bookings stay allowed until true is stored.
        return sharedPref.getBoolean(GetMBParamResponse.ASAP_ONLY, false);
    }

    // geofencing enabled
    public static boolean geofencingEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        return sharedPref.getBoolean(GetMBParamResponse.GEOFENCE, false);
    }

    //Passenger payment enable
    public static boolean passPayEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        // Defaults to true; setPassengerInitPay is the setter that writes this key.
        return sharedPref.getBoolean(GetMBParamResponse.PASSENGER_PAYMENT, true);
    }

    //Base rate setting
    public static void setBaseRate(Context context, int br) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        // edit() returns a new Editor, and nothing written to it is visible to readers until
        // apply() is called.
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putInt(GetMBParamResponse.BASE_RATE, br);
        // apply() updates the in-memory values at once, so a getter called next in this process
        // sees the new rate. The disk write happens in the background and reports no failure.
        prefEditor.apply();
    }


    //Rate per distance setting
    public static void setRatePerDist(Context context,int ratePerDist) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Writes the key that ratePerDist reads; if the two constants differ, the stored rate is
        // never read back.
        prefEditor.putInt(GetMBParamResponse.RATE_PER_DIST, ratePerDist);
        prefEditor.apply();
    }

    // Credit card payment enabled setting
    public static void setCCPayEnable(Context context, boolean ccPayEn) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Replaces any earlier value under this key; the last call wins.
        prefEditor.putBoolean(GetMBParamResponse.CC_PAYMENT, ccPayEn);
        prefEditor.apply();
    }

    // Drop off address mandatory setting
    public static void setDropOffMandatory(Context context, boolean doMand) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(GetMBParamResponse.DROP_OFF_MANDATORY, doMand);
        prefEditor.apply();
    }

    // Can book multi job setting
    public static void setMultiBookAllow(Context context, boolean multiBook) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Writes the key multiBookAllow reads.
        prefEditor.putBoolean(GetMBParamResponse.MULTI_BOOK_ALLOWED, multiBook);
        prefEditor.apply();
    }

    // Can book with same pick up and drop off location setting
    public static void setSameLocBookAllow(Context context, boolean sameLocBook) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(GetMBParamResponse.SAME_LOG_BOOK_ALLOWED, sameLocBook);
        prefEditor.apply();
    }

    // Send message to the driver when booked setting
    public static void setSendMsgToDriver(Context context, boolean sendMsgAllow) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Storing false here overrides the true default that sendMsgToDriver otherwise returns.
        prefEditor.putBoolean(GetMBParamResponse.SND_MSG_DRV, sendMsgAllow);
        prefEditor.apply();
    }

    // Use account and password setting
    public static void setUseAccPassword(Context context, int useAccPass) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Stored with putInt because useAccountPassword reads it with getInt; writing another type
        // here would make that getter throw ClassCastException.
        prefEditor.putInt(GetMBParamResponse.USE_ACCT_PW, useAccPass);
        prefEditor.apply();
    }

    // Payment time out setting
    public static void setPaymentTimeOut(Context context, int pTimeOut) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Any int is accepted, including the -1 that the getter also uses to mean unset.
        prefEditor.putInt(GetMBParamResponse.PAYMENT_TMOUT, pTimeOut);
        prefEditor.apply();
    }

    // Button 1 tip setting
    public static void setTip1Btn(Context context, int tip) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Writes the key tip1Btn reads, with the same int type.
        prefEditor.putInt(GetMBParamResponse.TIP_BUTTON1, tip);
        prefEditor.apply();
    }

    // Default tip setting
    public static void setTipDefault(Context context, int tip) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Uses the same literal key as tipDefault; renaming either one alone loses the stored
        // value.
        prefEditor.putInt("tipDefault", tip);
        prefEditor.apply();
    }

    // Allow payment for multi booking setting
    public static void setMultiPayAllow(Context context, boolean multiPayAllowed) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Storing false overrides the true default returned by multiPayAllow.
        prefEditor.putBoolean(GetMBParamResponse.MULTI_PAY_ALLOW, multiPayAllowed);
        prefEditor.apply();
    }

    // Credit card is mandatory setting
    public static void setMandatoryCC(Context context, int mandatoryCC) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // An int, not a boolean, to match the getInt in mandatoryCC; storing 0 reads back the same
        // as never storing anything.
        prefEditor.putInt(GetMBParamResponse.MANDATORY_CC, mandatoryCC);
        prefEditor.apply();
    }

    // Only allow ASAP  booking setting
    public static void setASAPOnly(Context context, boolean asap_only) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Writes the key isAsapOnly reads.
        prefEditor.putBoolean(GetMBParamResponse.ASAP_ONLY, asap_only);
        prefEditor.apply();
    }

    // geofencing flag setting
    public static void setGeofencing(Context context, boolean geofence) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Writes the key geofencingEnabled reads.
        prefEditor.putBoolean(GetMBParamResponse.GEOFENCE, geofence);
        prefEditor.apply();
    }

    // passenger initiate payment  setting
    public static void setPassengerInitPay(Context context, boolean passPay) {
        SharedPreferences sharedPref = context.getSharedPreferences("mobile_booker",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Stored under PASSENGER_PAYMENT, the key passPayEnabled reads, even though the method
        // names differ.
        prefEditor.putBoolean(GetMBParamResponse.PASSENGER_PAYMENT, passPay);
        prefEditor.apply();
    }
}
