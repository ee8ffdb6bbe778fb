/*
 * Builds a RegDev SOAP request in the background and sends it. The request carries the trimmed
 * name and phone, the push token, app version, locale, hardware id and OS release, and the library
 * calls back into this object as both response and timer listener. On success the callback writes
 * the account and the two registration flags to the "mobile_booker" preferences, updates a shown
 * settings screen and tells the user what comes next. Both error paths only log and show an alert,
 * leaving stored state as it was. name and phone are set in doInBackground and read in
 * onResponseReady, so the response must follow the background step.
 */
package digital.dispatch.mobilebooker.Task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.SettingFragment;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.Util.Installation;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.soaplibraryv2.requests.RegDevRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.RegDevResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

import java.util.Locale;

/**
 * Registers the device with dispatch for a name and phone number (params [0] name, [1] phone).
 * With SMS verification the server texts a code, and on success the app waits for it
 * (REGISTER_WAITING); without it the device counts as verified at once (REGISTER_DONE). The name
 * and phone are stored only once the server has accepted them. Callbacks arrive on the UI thread.
 */
public class RegisterDeviceTask extends AsyncTask<String, Void, Void> implements RegDevRequest.IRegDevResponseListener, Request.IRequestTimerListener {

	private static final String TAG = "RegisterDeviceTask";

	private Context ctx;
	private String gcmId;
	private boolean smsVerify;
	private String name, phone;

	/**
	 * smsVerify decides both the "Y"/"N" flag sent to the server and which registration flag the
	 * success callback sets.
	 */
	public RegisterDeviceTask(Context context, String gcmId, boolean smsVerify) {
		ctx = context;
		this.gcmId = gcmId;
		this.smsVerify = smsVerify;
	}

	@Override
	protected void onPreExecute() {
		Toast.makeText(ctx, R.string.reg_device_start, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected Void doInBackground(String... params) {
		// params must hold at least two non-null strings; trim strips surrounding spaces, so "
		// 6045551234 " is sent and stored as "6045551234".
		name = params[0].trim();
		phone = params[1].trim();
		String versionName = "";
		// A failed package lookup is only logged, and the request then goes out with an empty
		// version name.
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
		RegDevRequest rdReq = new RegDevRequest(this, this);
		rdReq.setToken(gcmId);
		rdReq.setPhoneNum(phone);
		rdReq.setName(name);
		// Same locale choice as MainActivity.registerDevice.
		if (Locale.getDefault().getLanguage().compareToIgnoreCase("de") == 0) {
			rdReq.setLocale("de-DE");
		} else if (Locale.getDefault().getLanguage().compareToIgnoreCase("fr") == 0) {
			rdReq.setLocale("fr-FR");
		} else {
			// Only German and French get their own tag; any other language, for example "es",
			// falls back to en-US.
			rdReq.setLocale("en-US");
		}
		rdReq.setVersion(versionName);
		rdReq.setProtocol(MBDefinition.PROTOCOL);
		rdReq.setHardwareID(Installation.id(ctx));
		rdReq.settype("Android " + Build.VERSION.RELEASE);
		rdReq.setSmsverify(smsVerify ? "Y" : "N");
		// The outcome arrives through onResponseReady, onErrorResponse or onError, not through the
		// return value, which is always null.
		rdReq.sendRequest("http://soap.service.example/",
				"https://mb.booking.example:7443/service.asmx?wsdl");
		return null;
	}

	@Override
	public void onResponseReady(RegDevResponse response) {
		UserAccount.setUserName(ctx, name);
		UserAccount.setPhoneNum(ctx, phone);
		SharedPreferences.Editor prefEditor = ctx.getSharedPreferences("mobile_booker", Context.MODE_PRIVATE).edit();
		// The two flags are always opposite. With smsVerify true, WAITING is true and DONE false;
		// with it false, WAITING is false and DONE true. commit writes them before the UI updates
		// below run.
		prefEditor.putBoolean(MBDefinition.REGISTER_WAITING, smsVerify);
		prefEditor.putBoolean(MBDefinition.REGISTER_DONE, !smsVerify);
		prefEditor.commit();

		// The settings screen reads the state only when its view is created, so switch a shown one now.
		SettingFragment settings = ctx instanceof MainActivity ? ((MainActivity) ctx).getSettingFragment() : null;
		// Nothing is switched when ctx is not MainActivity, when it has no settings fragment, or
		// when that fragment has no view.
		if (settings != null && settings.getView() != null) {
			if (smsVerify) {
				settings.setUpWaitingUI();
			} else {
				settings.setUpAlreadyVerifyUI();
			}
		}
		if (smsVerify) {
			// ctx must be an Activity for this dialog to show. The alert cannot be cancelled, and
			// its button has no listener, so tapping it only closes it.
			new AlertDialog.Builder(ctx)
				.setTitle(R.string.setup)
				.setMessage(R.string.setting_instruction_verify)
				.setCancelable(false)
				.setPositiveButton(R.string.positive_button, null)
				.show();
		} else {
			Toast.makeText(ctx, R.string.reg_device_success, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onErrorResponse(ResponseWrapper rWrapper) {
		Logger.v(TAG, "RegDev: ResponseError - " + rWrapper.getErrorString());
		// The stored name, phone and flags are left unchanged, so the user can try again.
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.err_error_response)
			.setMessage(R.string.err_msg_reg_device)
			.setCancelable(false)
			.setPositiveButton(R.string.positive_button, null)
			.show();
	}

	@Override
	public void onError() {
		Logger.v(TAG, "RegDev: no response");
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
