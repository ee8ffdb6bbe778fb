/*
 * Points the GCM broadcast receiver at GCMIntentService to handle incoming push intents.
 */
package digital.dispatch.mobilebooker.GCM;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	 @Override
	    protected String getGCMIntentServiceClassName(Context context) {
	        return GCMIntentService.class.getName();
	    }
}
