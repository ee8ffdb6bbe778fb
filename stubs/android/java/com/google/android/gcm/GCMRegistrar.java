// Stand-in for Google's legacy GCM client library (gcm.jar), class GCMRegistrar.
// There is no Google service here: register() makes a random registration id, keeps it in
// SharedPreferences and hands it to the app's own receiver with the same REGISTRATION broadcast
// that Google's GCM service would send; deliverMessage() does the same for a push (RECEIVE).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import java.security.SecureRandom;

public final class GCMRegistrar {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    public static final String EXTRA_SPECIAL_MESSAGE = "message_type";
    public static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException on devices too old for GCM (API level below 8). */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException unless the manifest defines <package>.permission.C2D_MESSAGE
     * and has a receiver, guarded by the c2dm SEND permission, for both GCM actions.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permissionName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
        for (String action : new String[] {ACTION_REGISTRATION, ACTION_RECEIVE}) {
            boolean found = false;
            for (ResolveInfo ri : pm.queryBroadcastReceivers(new Intent(action).setPackage(packageName), 0)) {
                ActivityInfo receiver = ri.activityInfo;
                found |= PERMISSION_GCM_INTENTS.equals(receiver.permission);
            }
            if (!found) {
                throw new IllegalStateException("No receiver with permission " + PERMISSION_GCM_INTENTS
                        + " for action " + action);
            }
        }
    }

    /**
     * Registers the app: keeps the stored id (or makes a new random one on first use) and delivers
     * it asynchronously to the app's receiver as a REGISTRATION broadcast, which leads to
     * GCMBaseIntentService.onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String regId = getRegistrationId(context);
        if (regId.isEmpty()) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder("APA91b");
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            regId = sb.toString();
            setRegistrationId(context, regId);
        }
        send(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Nothing to release: the stand-in keeps no receivers or connections between calls. */
    public static void onDestroy(Context context) {
    }

    /**
     * Delivers a push to the app as Google would: a RECEIVE broadcast to the app's package carrying
     * the message data as String extras (e.g. "message", "eId", "tId"). For a deleted-messages
     * notice pass message_type="deleted_messages" and total_deleted="<n>".
     */
    public static void deliverMessage(Context context, Bundle extras) {
        send(context, new Intent(ACTION_RECEIVE).putExtras(extras));
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static void send(Context context, Intent intent) {
        String packageName = context.getPackageName();
        context.sendBroadcast(intent.setPackage(packageName).addCategory(packageName));
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
