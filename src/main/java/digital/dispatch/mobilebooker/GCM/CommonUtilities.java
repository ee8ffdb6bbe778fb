/*
 * Relays push messages from the intent service to the screen through local broadcasts and dialogs,
 * and manages a comma-separated list of late trip IDs kept in the "mobile_booker" preferences.
 * displayMessage packs a message into a local broadcast whose action is a gcmType name.
 * getGenericReceiver builds the receiver that reacts to those broadcasts by opening payment,
 * refreshing tracking or showing a dialog. Late trip IDs stored by the service are consumed either
 * by checkLateTrip or by the receiver's message dialog, and each of them clears the key
 * afterwards. Dialog buttons cancel jobs through CancelJobTask and dismiss the matching status-bar
 * notification.
 */
package digital.dispatch.mobilebooker.GCM;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.Task.CancelJobTask;
import digital.dispatch.mobilebooker.UI.map.TrackingMapActivity;
import digital.dispatch.mobilebooker.UI.payment.PaymentActivity;
import digital.dispatch.mobilebooker.UserAccount;

import java.util.List;

/**
 * Helper class providing methods and constants common to other classes in the
 * app.
 */
public final class CommonUtilities {

	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "GCM";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";
	
	/**
	 * Extra keys sent alongside EXTRA_MESSAGE: the notification id, event id and trip id, which
	 * the receiver reads back under the same names.
	 */
	public static final String GCM_ID = "gcmID";
	public static final String EID = "eID";
	public static final String TID = "tID";
	
	/**
	 * Preference key for the pending late trip IDs joined by commas, e.g. "123,456"; the empty
	 * string means none are pending.
	 */
	public static final String LATE_TRIP_TRID = "lateTripTRID";
	public static final String APP_NAME = "appName";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void displayMessage(Context context, gcmType type, String message, int gcmID, String eID, String tID) {
		// The action is the enum constant's name, e.g. "message", so the receiver can recognise
		// message broadcasts with filterEquals.
		Intent intent = new Intent(type.toString());
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(GCM_ID, gcmID);
		intent.putExtra(EID, eID);
		intent.putExtra(TID,  tID);
		// A local broadcast reaches only receivers registered with this app's
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Shows one non-cancelable prompt per trip. Wait only dismisses the notification, while No
	 * wait also starts a CancelJobTask for trID. A gcmID of -1 means there is no notification to
	 * remove.
	 */
	public static void lateTripNotification(final Context context, final String trID, final DatabaseHandler mDb, final int gcmID) {
		String msg = context.getResources().getString(R.string.late_trip_msg);
  		// Appends the trip in parentheses, e.g. "<late_trip_msg> (Trip 123)".
  		msg += " " + "(" + "Trip" + " " + trID + ")";
  		new AlertDialog.Builder(context)
  		.setTitle(R.string.late_trip)
  		.setMessage(msg)
  		.setCancelable(false)
  		.setPositiveButton(R.string.late_trip_wait, new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				if (gcmID != -1)
  					removeNotification(gcmID, context);
  			}
  		})
  		.setNegativeButton(R.string.late_trip_no_wait, new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				new CancelJobTask(trID, mDb, context).execute();
  				if (gcmID != -1)
  					removeNotification(gcmID, context);
  			}
  		}).show();
	}
	
	/**
	 * Returns true when stored late trips existed. It queues one dialog per ID, e.g. "123,456"
	 * gives two dialogs that share the same gcmID.
	 */
	public static boolean checkLateTrip(final Context ctx, final DatabaseHandler mDb, final int gcmID) {
		boolean hasLateTrips = false;
  		SharedPreferences sharedPref = 
  				ctx.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
  		SharedPreferences.Editor prefEditor = sharedPref.edit();
  		String LateTripTRID = sharedPref.getString(LATE_TRIP_TRID, "");
  		if (!LateTripTRID.equalsIgnoreCase("")) {
  			//multiple late trips are separated by ,
  			String[] lateTRIDList = LateTripTRID.split(",");
  			for (int i = 0; i < lateTRIDList.length; i++) {
  				lateTripNotification(ctx, lateTRIDList[i], mDb, gcmID);
  			}
  			// Clearing the key right after the dialogs are built keeps the same trips from being
  			// prompted again on the next check; apply() writes in the background.
  			prefEditor.putString(LATE_TRIP_TRID, "");
  			prefEditor.apply();
  			hasLateTrips = true;
  		}	
		return hasLateTrips;
	}
	
	/**
	 * Returns false only when the user has no account (empty number or ACC_NO_ACCOUNT) and also
	 * either has no stored card or has card payment disabled. For example, no account plus one
	 * card with ccPayEnable gives true.
	 */
	public static boolean checkPaymentRegistered(Context ctx) {
		boolean check = true;
		if (UserAccount.accountNum(ctx).equalsIgnoreCase("") || MBConfig.useAccountPassword(ctx) == MBDefinition.ACC_NO_ACCOUNT) {
			DatabaseHandler mDb = new DatabaseHandler(ctx);
			if (mDb != null) {
				MBCreditCardDBHandling mCCDb = new MBCreditCardDBHandling(mDb);
				List<MBCreditCard> cardList = mCCDb.getAllCreditCards();
				// The card list is already loaded, so the database can be closed before the
				// checks.
				mDb.close();
				if ((cardList.size() > 0) && MBConfig.ccPayEnable(ctx)) {
					return check;
				}	
			}
			check = false;
		}
		return check;
	}
	
	/**
	 * Dialogs and activities use the captured ctx, not the context passed to onReceive, so the
	 * receiver can start PaymentActivity or call the tracking map from that ctx.
	 */
	public static BroadcastReceiver getGenericReceiver(final Context ctx, final DatabaseHandler mDb) {	
		return new BroadcastReceiver() {	
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            
	            String eID = intent.getStringExtra(EID);
  				// Event "97" opens PaymentActivity and passes the trip id under "trID".
  				if (eID.equalsIgnoreCase("97")) {
  					String tID = intent.getStringExtra(TID);
  					Intent paymentIntent = new Intent(ctx, PaymentActivity.class);
  					paymentIntent.putExtra("trID", tID);
  					ctx.startActivity(paymentIntent);
  				}
  				else if(eID.equalsIgnoreCase("11")) {
  					// Event "11" restarts tracking only when the captured context is the tracking
  					// map screen.
  					if (ctx instanceof TrackingMapActivity) {
	  					((TrackingMapActivity) ctx).startGetTrackingInfo();
  					}
  				}
  				
	        	// Show a dialog for plain GCM messages
	            if (intent.filterEquals(new Intent(gcmType.message.toString()))) {       
	            	String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
	            	// A missing id falls back to -1, which removeNotification treats as nothing to
	            	// cancel.
	            	final int gcmID = intent.getIntExtra(GCM_ID,-1);
            	
            		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            		builder.setTitle(R.string.gcm);	
            		builder.setMessage(newMessage);
            		builder.setCancelable(false);
            		builder.create();
            		// Check for a pending late trip
            		SharedPreferences sharedPref = 
            				ctx.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
            		final SharedPreferences.Editor prefEditor = sharedPref.edit();
            		final String lateID = sharedPref.getString(LATE_TRIP_TRID, "");
            		// If a late trip is pending, a message dialog also serves as the late-trip
            		// prompt, and No cancels each stored trip. The key is cleared only when that
            		// dialog is shown, so a message without text leaves it for a later prompt.
            		if (!lateID.equalsIgnoreCase("") && !TextUtils.isEmpty(newMessage)) {
            			builder
            			.setPositiveButton(R.string.late_trip_wait, new DialogInterface.OnClickListener() {

	            			public void onClick(android.content.DialogInterface dialog,
	            					int which) {
	            				removeNotification(gcmID, ctx);
	            			};
	            		})
	            		.setNegativeButton(R.string.late_trip_no_wait, new DialogInterface.OnClickListener() {
	            			public void onClick(android.content.DialogInterface dialog,
	        						int which) {
	            				//multiple late trips are separated by ,
	            				for (String trID : lateID.split(","))
	            					new CancelJobTask(trID, mDb, ctx).execute();
	            				removeNotification(gcmID, ctx);
	            			};
	            		});
            			prefEditor.putString(LATE_TRIP_TRID, "");
            			prefEditor.apply();
            		}
            		else {    		
		           		 // With no pending late trip the dialog has a single button that only
		           		 // dismisses the notification.
		           		 builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
		           			 @Override
		           			 public void onClick(DialogInterface dialog, int which) {
		           				 removeNotification(gcmID, ctx);
		           			 }
		           		 });
            		}
            		 
            		 // An empty message shows no dialog.
            		 if (!TextUtils.isEmpty(newMessage)) {
            			 AlertDialog dialog = builder.create();
            			 dialog.show();
            		 }
	            }
	        }
	    };	
	}
	
  	/**
  	 * Cancels the status-bar notification posted under gcmID; the ids come from GCMIntentService's
  	 * counter.
  	 */
  	private static void removeNotification(int gcmID, Context ctx) {
  		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (gcmID != -1)
			notificationManager.cancel(gcmID);
  	}
  	
	/**
	 * Each constant's name doubles as a local broadcast action string.
	 */
	public enum gcmType {
		register,
	    unregister, 
	    message, 
	    deletedMsg, 
	    error, 
	    recoverableError,
	    refreshTracking
	}

}
