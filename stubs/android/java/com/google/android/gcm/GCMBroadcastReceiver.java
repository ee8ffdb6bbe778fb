// Stand-in for Google's legacy GCM client library (gcm.jar), class GCMBroadcastReceiver.
// Receives the GCM broadcasts (REGISTRATION, RECEIVE) and starts the app's intent service with them.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    /** Class name of the app's GCMBaseIntentService; by default <package>.GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
