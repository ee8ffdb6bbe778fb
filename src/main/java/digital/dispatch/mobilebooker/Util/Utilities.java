package digital.dispatch.mobilebooker.Util;

import com.google.android.gcm.GCMRegistrar;

import digital.dispatch.mobilebooker.MobileBookerApp;

public class Utilities {

    /**
     * Returns null before the app context exists. A null registration id is returned as "" so
     * callers can tell the two cases apart.
     */
    public static String getGCMId() {
        String gcmId = null;

        if (MobileBookerApp.getContext() == null) {
            return null;
        } else {
            gcmId = GCMRegistrar.getRegistrationId(MobileBookerApp.getContext());

            if (gcmId == null) {
                gcmId = "";
            }
        }

        return gcmId;
    }

    public static boolean checkStringIsEmpty(String str) {
        // Whitespace-only strings count as empty.
        if (str == null || str.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Check if the constant values has been updated, and recompile the app to
     * set up the right values
     *
     * @param reference
     * @throws NullPointerException
     */
    public static void checkNotNull(Object reference, String name) {
        // The message names the constant that must be set.
        if (reference == null) {
            throw new NullPointerException(
                    "Please set the " + name + " constant and recompile the app.");
        }
    }

}
