/*
 * Sends a text message for one trip to the server in the background and reports the outcome in an
 * alert dialog, while a progress dialog follows the request timer. onPreExecute builds that
 * dialog, then doInBackground builds the request and sends it, with this object as both its reply
 * listener and its timer listener. Timer ticks arrive through onProgressUpdate(int), which
 * republishes them so that the UI-thread overload can move the bar. The success callback shows one
 * dialog, and the two error callbacks also dismiss the progress dialog.
 */
package digital.dispatch.mobilebooker.Task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.requests.SendDriverMsgRequest;
import digital.dispatch.soaplibraryv2.responses.SendDriverMsgResponse;

public class SendDriverMsgTask extends AsyncTask<Void, Integer, Void> implements SendDriverMsgRequest.ISendDriverMsgResponseListener, Request.IRequestTimerListener {
	
	private static String TAG = "SendDriverMsgTask"; 

	
	private String trID, msg;
	
	private Context ctx;
	private SendDriverMsgRequest sdmReq;
	/**
	 * Created in onPreExecute; every later callback that touches it expects it to exist already.
	 */
	private ProgressDialog progressDialog;
	
	public SendDriverMsgTask(String taxiRideID, String message, Context c) {
		trID = taxiRideID;
		msg = message;
		ctx = c;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(ctx.getResources().getString(R.string.loadingTitle));
		progressDialog.setMessage(ctx.getResources().getString(R.string.loadingMsg));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		// A maximum of 100 matches the threshold in onProgressUpdate(int), at which the dialog
		// closes.
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.negative_button), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            // sdmReq is only assigned inside doInBackground, so a tap before the background
	            // work starts finds it null and just closes the dialog.
	            if (sdmReq != null) sdmReq.cancelProgress();
	        }
	    });
		progressDialog.show();	
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			// Passing this twice routes both the reply callbacks and the timer ticks back to this
			// task.
			sdmReq = new SendDriverMsgRequest(this, this);
			sdmReq.setSysID(MBDefinition.SYSTEM_ID);
			sdmReq.setDestination(trID);
			sdmReq.setDestinationTypeID("9");
			sdmReq.setMessage(msg);
			sdmReq.setDeliveryTime("");
			sdmReq.setPriority("H");
			
			sdmReq.sendRequest(MBDefinition.NAME_SPACE,
					"https://mb.booking-service.example:7443/service.asmx?wsdl");
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread; values[0] is the single value passed to publishProgress below.
		progressDialog.setProgress(values[0]);
    }
	

	@Override
	public void onResponseReady(SendDriverMsgResponse response) {
		
		AlertDialog ad = new AlertDialog.Builder(ctx)
			.setTitle(R.string.title_send_driver_msg)
			.setMessage(R.string.track_send_msg_success)
			.setPositiveButton(R.string.positive_button, null)
			.create();
		ad.show();
		
	}

	@Override
	public void onErrorResponse(String errorString) {
		AlertDialog ad = new AlertDialog.Builder(ctx)
			.setTitle(R.string.err_error_response)
			.setMessage(R.string.err_msg_no_response)
			.setPositiveButton(R.string.positive_button, null)
			.create();
		ad.show();
		
		Logger.v(TAG, "error response: " + errorString);
		
		// The timer has already closed the progress dialog; this closes it for certain.
		progressDialog.dismiss();
	}

	@Override
	public void onError() {
		AlertDialog ad = new AlertDialog.Builder(ctx)
			.setTitle(R.string.err_no_response_error)
			.setMessage(R.string.err_msg_no_response)
			.setPositiveButton(R.string.positive_button, null)
			.create();
		ad.show();
		
		Logger.v(TAG, "no response");
		
		progressDialog.dismiss();
	}

	@Override
	public void onProgressUpdate(int progress) {
		// The value is passed on to onProgressUpdate(Integer...).
		publishProgress(Integer.valueOf(progress));
		
		// The test is >= rather than ==, so a tick that jumps past 100 still closes the dialog.
		if (progress >= 100)
			progressDialog.dismiss();
	}
	
}
