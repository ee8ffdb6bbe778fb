/*
 * Receives GCM callbacks and turns them into database updates, status-bar notifications and local
 * broadcasts for CommonUtilities' receiver. onMessage branches on the "eId" extra. "11" moves the
 * stored booking to a new trip id, and "97" records an amount and prompts for payment when a
 * payment method exists and the trip is unpaid. Any other message goes through checkDisplayMsg,
 * which parses a trip number, queues late trips in preferences and marks supervisor cancellations.
 * A static counter supplies notification ids and travels in each broadcast, so dialogs can dismiss
 * the matching notification.
 */
package digital.dispatch.mobilebooker.GCM;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.Util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();
	/**
	 * Static counter shared across calls; after it passes 2,000,000,000 it resets to 0, which
	 * keeps it inside int range.
	 */
	private static int id = 0;

	public GCMIntentService() {
		// Registers with the sender ID taken from the build flavour.
		super(FlavorConfig.SENDER_ID);
	}
	
	@SuppressLint("NewApi")
	public static void generateNotification(Context context, String message) {
		if (id > 2000000000) {
			id = 0;
		}
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Request code 0 with no flags, so tapping any of these notifications opens MainActivity.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification noti = new NotificationCompat.Builder(context)
        .setContentTitle(context.getString(R.string.app_name))
        .setSmallIcon(getNotificationIcon())
        .setDefaults(Notification.DEFAULT_SOUND)
        .setAutoCancel(true).setContentIntent(intent).setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .build();
		
        // Posts under the current id and then increments it, so a broadcast sent just before with
        // the same id matches this notification.
        notificationManager.notify(id, noti);
        id++;
	}
	
	private static int getNotificationIcon() {
    	// Android 5.0 and later get the silhouette icon; older versions get the launcher icon.
    	boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    	return useWhiteIcon ? R.drawable.icon_silhouette : R.mipmap.ic_launcher;
    }
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Logger.v(TAG, "Device registered: regId = " + registrationId);
		CommonUtilities.displayMessage(context,
				CommonUtilities.gcmType.register, registrationId, id, "", "");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.v(TAG, "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Logger.e(TAG, "Received message " + intent.toString());
		String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
		// These incoming keys are spelled "eId" and "tId", unlike the "eID" and "tID" used on the
		// local broadcast.
		String eid = intent.getStringExtra("eId");
		String tid = intent.getStringExtra("tId");
		if (eid != null && eid.equals("11") && tid != null && !tid.isEmpty()) {
			DatabaseHandler mDb = new DatabaseHandler(context);
			if (mDb != null) {
				MBBookingJobDBHandling mBkDb = new MBBookingJobDBHandling(mDb);
				MBBooking mBooking = mBkDb.getBookingJobByTripID(Integer.parseInt(tid));
				String redispatchId = intent.getStringExtra("newJobId");
				Logger.e(TAG, "newJobId: " + redispatchId);
				// -1 means no new job id. The booking is changed only when it exists and one is
				// given, e.g. tId "500" with newJobId "612" sets taxi ride id 612 on trip 500's
				// booking.
				int newTid = -1;
				if (redispatchId != null && !redispatchId.isEmpty()) {
					newTid = Integer.parseInt(redispatchId);
				}
				if (mBooking != null && newTid != -1) {
					mBooking.setTaxiRideID(newTid);
					mBkDb.updateBookingJob(mBooking);
				}
				mDb.close();
			}
			// The broadcast is sent even when no booking was updated; the receiver then only
			// refreshes tracking.
			CommonUtilities.displayMessage(context,
					CommonUtilities.gcmType.message, message, id, eid, tid);
		}
		else if (eid != null && eid.equals("97") && tid != null && !tid.isEmpty()) {
			DatabaseHandler mDb = new DatabaseHandler(context);
			if (mDb != null) {
				MBBookingJobDBHandling mBkDb = new MBBookingJobDBHandling(mDb);
				MBBooking mBooking = mBkDb.getBookingJobByTripID(Integer.parseInt(tid));
				String amt = intent.getStringExtra("amt");
				Log.e(TAG, "amt: " + amt);
				if (mBooking != null && !TextUtils.isEmpty(amt)) {
					mBooking.setPaidAmount(amt);
					mBkDb.updateBookingJob(mBooking);

					// The prompt and notification appear only if a payment method is registered
					// and getAlready_paid() is 0.
					if(CommonUtilities.checkPaymentRegistered(context) && mBooking.getAlready_paid() == 0) {
						Logger.e(TAG, "show payment");
						CommonUtilities.displayMessage(context,
							CommonUtilities.gcmType.message, message, id, eid, tid);
						generateNotification(context, message);
					}
				}
				mDb.close();
			}
		} else {
			// All other messages are shown, notified, wake-locked and followed by a 500 ms
			// vibration, unless checkDisplayMsg rejects them.
			if (message != null && checkDisplayMsg(context, message)) {
				CommonUtilities.displayMessage(context,
						CommonUtilities.gcmType.message, message, id, "", tid);
				generateNotification(context, message);
				WakeLocker.acquire(context);
				Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				mVibrator.vibrate(500);
			}
		}
		
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Logger.v(TAG, "Received deleted messages notification");
		// The deleted-count message is formatted with total.
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context,
				CommonUtilities.gcmType.deletedMsg, message, id,"","");
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Logger.v(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Logger.v(TAG, "Received recoverable error: " + errorId);
		// The retry decision is left to the base class.
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Returns false only when the message names a trip whose local booking was already cancelled.
	 * The text is split on single spaces, and the token after any token containing "Trip" supplies
	 * its first digit run; e.g. "Trip 123." gives 123, and a later match overwrites an earlier
	 * one.
	 */
	private boolean checkDisplayMsg(Context ctx, String msg) {
		boolean displayMsg = true;
		boolean isJobCancelled = false;
		boolean isCancelJobBySupervisor = false;
		Logger.v(TAG, "GCM msg: " + msg);
		if (msg.contains("Trip")) {
		
			int trID = 0;
			String delims = "[ ]";
			String[] tokens = msg.split(delims);
			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i].contains("Trip")) {
					if (i+1 < tokens.length) {
						Pattern pattern = Pattern.compile("\\d+");
			            Matcher matcher = pattern.matcher(tokens[i+1]);

			            if(matcher.find())
			            	trID = Integer.parseInt(matcher.group(0));
					}
					
				}
				// Any token containing "cancelled" marks the job as cancelled by a supervisor.
				if (tokens[i].contains("cancelled")) {
					isCancelJobBySupervisor = true;
				}
			}
			
			// 0 means no trip number was found, so preferences and the database are left alone.
			if (trID != 0) {
				// Late trips are appended to the stored list, e.g. "123" then "123,456"; commit()
				// writes synchronously before the receiver reads it.
				if (msg.contains(getResources().getString(R.string.gcm_late_trip_format))) {
		  			Log.e(TAG, "late trip:" + trID);
		  			SharedPreferences sharedPref = 
		  					ctx.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
		  			SharedPreferences.Editor prefEditor = sharedPref.edit();
		  			String curLateTripTRID = trID + "";
		  			String prevLateTripTRID = sharedPref.getString(CommonUtilities.LATE_TRIP_TRID, "");
		  			if(!prevLateTripTRID.equalsIgnoreCase("")) {
		  				curLateTripTRID = prevLateTripTRID + "," + curLateTripTRID;
		  			}
		  			prefEditor.putString(CommonUtilities.LATE_TRIP_TRID, curLateTripTRID);
		  			prefEditor.commit();	
		  		}
				
				 DatabaseHandler mDb = new DatabaseHandler(ctx);
		    	 if (mDb != null) {
			    	 MBBookingJobDBHandling mBkDb = new MBBookingJobDBHandling(mDb);
			    	 MBBooking mBooking = mBkDb.getBookingJobByTripID(trID);
			    	 if (mBooking != null) {
			    		 // The status is read before the supervisor update, so a message that
			    		 // itself cancels the job is still displayed; only an earlier cancellation
			    		 // hides it.
			    		 if (mBooking.getTripStatus() == MBDefinition.MB_STATUS_CANCELLED) {
			    			 isJobCancelled = true;
			    		 }
			    		 
			    		 if (isCancelJobBySupervisor) {
			    			 mBooking.setTripStatus(MBDefinition.MB_STATUS_CANCELLED);
			    			 mBkDb.updateBookingJob(mBooking);
			    		 }
			    	 }
			    	 mDb.close();
		    	 }
			}
			
		}
		if (isJobCancelled) {
			displayMsg = false;
		}
		return displayMsg;
	}

}
