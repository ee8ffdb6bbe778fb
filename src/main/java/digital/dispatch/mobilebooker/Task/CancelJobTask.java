package digital.dispatch.mobilebooker.Task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.soaplibraryv2.requests.CancelJobRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.CancelJobResponse;

/**
 * AsyncTask that sends a cancel request for one trip and, once the server accepts it, marks the
 * local booking cancelled. The request's reply and timer callbacks come back to this object.
 */
public class CancelJobTask extends AsyncTask<Void, Integer, Void> implements CancelJobRequest.ICancelResponseListener, Request.IRequestTimerListener {
	
	private static String TAG = CancelJobTask.class.getSimpleName();

	private String trID;
	
	private DatabaseHandler mDbHandler;
	private MBBookingJobDBHandling mBkDb;
	
	private Context ctx;
	private CancelJobRequest cjReq;
	
	public CancelJobTask(String taxiRideID, DatabaseHandler dbHandler, Context context) {
		trID = taxiRideID;
		mDbHandler = dbHandler;
		ctx = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			cjReq = new CancelJobRequest(this, this);
			cjReq.setSysID(MBDefinition.SYSTEM_ID);
			cjReq.setTaxiRideID(trID);
			cjReq.setReqType("2");
			cjReq.sendRequest(MBDefinition.NAME_SPACE,
					"https://mb.booking-service.example:7443/service.asmx?wsdl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public void onResponseReady(CancelJobResponse response) {
		showResultDialog(R.string.track_cancel_success);
		
		// The server accepted the cancel, so the local booking is marked cancelled.
		try {
			initializeDatabase();
			// parseInt throws on a non-numeric trip ID, and mBkDb stays null when no
			// DatabaseHandler was given. Either throw is caught below and skips the update.
			MBBooking cancelBooking = mBkDb.getBookingJobByTripID(Integer.parseInt(trID));
			cancelBooking.setTripStatus(MBDefinition.MB_STATUS_CANCELLED);
			cancelBooking.setTripCancelledTime("" + System.currentTimeMillis());
			mBkDb.updateBookingJob(cancelBooking);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Tells tracking screens to reload the trip.
		Intent i = new Intent(CommonUtilities.gcmType.refreshTracking.toString());
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
		
		Logger.v(TAG, "Cancel Job: " + response.getStatus() + " :: " + response.getErrorString());
	}

	@Override
	public void onErrorResponse(String errorString) {
		showResultDialog(R.string.track_cancel_unsuccess);
		
		Logger.v(TAG, "cancelJob: ResponseError - " + errorString);
	}

	@Override
	public void onError() {
		showResultDialog(R.string.track_cancel_unsuccess);
		
		Logger.v(TAG, "cancelJob: Error");
	}

	/**
	 * The dialog is not cancelable, so the user must press the positive button. The trip ID is
	 * appended so the user can tell which trip it refers to.
	 */
	private void showResultDialog(int msgID) {
		String msg = ctx.getResources().getString(msgID) + " (Trip " + trID + ")";
		AlertDialog ad = new AlertDialog.Builder(ctx)
			.setTitle(R.string.cancel_job)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(R.string.positive_button, null)
			.create();
		ad.show();
	}
	
	@Override
	public void onProgressUpdate(int progress) {
	}
	
	/**
	 * Builds the booking table handler once, on first use. It stays null when the task was built
	 * without a DatabaseHandler.
	 */
	private void initializeDatabase() {
		if (mBkDb == null) {
			if (mDbHandler != null) {
			    mBkDb = new MBBookingJobDBHandling(mDbHandler);
			}
			else {				
				Logger.v(TAG, "no mDataHandler");
			}
		}
	}
}
