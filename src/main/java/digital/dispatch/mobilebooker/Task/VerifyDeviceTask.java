/*
 * Sends the phone number, hardware id and SMS code as a VerifyDevice request from the background
 * thread, and the library calls back into this object. On success the registration flags in the
 * "mobile_booker" preferences are set to verified. Then, only when the context is MainActivity, a
 * shown settings screen is refreshed and registerDevice runs. Both error paths log and show an
 * alert that cannot be cancelled, leaving the stored flags untouched.
 */
package digital.dispatch.mobilebooker.Task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.SettingFragment;
import digital.dispatch.mobilebooker.Util.Installation;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.requests.VerifyDeviceRequest;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;
import digital.dispatch.soaplibraryv2.responses.VerifyDeviceResponse;

/**
 * Sends the SMS code for a phone number. When dispatch accepts it the device is verified
 * (REGISTER_DONE set, REGISTER_WAITING cleared), the settings screen switches to its verified
 * state and MainActivity logs in. A refused code only shows an alert. Callbacks arrive on the UI
 * thread.
 */
public class VerifyDeviceTask extends AsyncTask<Void, Void, Void> implements VerifyDeviceRequest.IVerifyDeviceResponseListener, Request.IRequestTimerListener {

	private static final String TAG = "VerifyDeviceTask";

	private Context ctx;
	private String code, phone;

	/**
	 * code and phone are sent exactly as given, with no trimming.
	 */
	public VerifyDeviceTask(Context context, String code, String phone) {
		ctx = context;
		this.code = code;
		this.phone = phone;
	}

	@Override
	protected Void doInBackground(Void... params) {
		VerifyDeviceRequest vdReq = new VerifyDeviceRequest(this, this);
		vdReq.setPhoneNum(phone);
		vdReq.setHardwareID(Installation.id(ctx));
		vdReq.setVerifyCode(code);
		// The result comes only through the callbacks; the return value is always null.
		vdReq.sendRequest("http://soap.service.example/",
				"https://mb.booking.example:7443/service.asmx?wsdl");
		return null;
	}

	@Override
	public void onResponseReady(VerifyDeviceResponse response) {
		SharedPreferences.Editor prefEditor = ctx.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE).edit();
		// Both flags are committed before the settings screen and registerDevice run below, so
		// both see the verified state.
		prefEditor.putBoolean(MBDefinition.REGISTER_DONE, true);
		prefEditor.putBoolean(MBDefinition.REGISTER_WAITING, false);
		prefEditor.commit();
		Toast.makeText(ctx, R.string.verify_success, Toast.LENGTH_SHORT).show();

		// With any other context the flags are still saved, but no settings refresh or login
		// starts here.
		if (ctx instanceof MainActivity) {
			MainActivity activity = (MainActivity) ctx;
			SettingFragment settings = activity.getSettingFragment();
			if (settings != null && settings.getView() != null) {
				settings.setUpAlreadyVerifyUI();
			}
			// Logs in (RegDev), which now goes ahead because REGISTER_DONE is set.
			activity.registerDevice();
		}
	}

	@Override
	public void onErrorResponse(ResponseWrapper rWrapper) {
		// A refused code leaves the registration flags as they were, so the waiting state stays in
		// place for another attempt.
		Logger.v(TAG, "VerifyDevice: ResponseError - " + rWrapper.getErrorString());
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.verify_failed)
			.setMessage(R.string.err_msg_verify_code)
			.setCancelable(false)
			.setPositiveButton(R.string.positive_button, null)
			.show();
	}

	@Override
	public void onError() {
		Logger.v(TAG, "VerifyDevice: no response");
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.err_no_response_error)
			.setMessage(R.string.err_msg_no_response)
			.setCancelable(false)
			.setPositiveButton(R.string.positive_button, null)
			.show();
	}

	/**
	 * Timer progress from the request is ignored.
	 */
	@Override
	public void onProgressUpdate(int progress) {
	}
}
