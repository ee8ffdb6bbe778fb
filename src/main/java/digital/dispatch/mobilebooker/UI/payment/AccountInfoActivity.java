/*
 * Edits the stored account number and password. The form is shaped by the password policy, which
 * is read once in onCreate and reused when saving. Save validates and normalises the input, writes
 * it through UserAccount, then finishes with a result; Cancel finishes without setting one, so the
 * caller sees RESULT_CANCELED. While the screen exists, a local broadcast receiver handles push
 * messages, and each resume runs the late-trip check, using the app's database or a new handler.
 */
package digital.dispatch.mobilebooker.UI.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UserAccount;

/**
 * Account number for paying by account, with a password as MBConfig.useAccountPassword asks:
 * ACC_ALWAYS_PASSWORD requires one, ACC_PASSWORD_OPTIONAL shows the field, any other value hides
 * it. An empty number clears the account. On save the screen returns RESULT_OK, with the caller's
 * PAYMENTBDL bundle when there is one.
 */
public class AccountInfoActivity extends Activity {

	private DatabaseHandler mDb;
	private BroadcastReceiver bcReceiver;
	private EditText edtAccNum;
	private EditText edtPassword;
	private int policy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.page_account_info);

		mDb = ((MobileBookerApp) getApplication()).getDatabase();
		// When the application holds no database, the screen creates its own handler.
		if (mDb == null)
			mDb = new DatabaseHandler(this);

		ActionBar ab = (ActionBar) findViewById(R.id.account_info_actionbar);
		ab.setTitle(R.string.account_info);

		edtAccNum = (EditText) findViewById(R.id.edt_account_num);
		edtPassword = (EditText) findViewById(R.id.edt_account_password);
		// The fields open with the stored values, so saving without edits writes the same values
		// back.
		edtAccNum.setText(UserAccount.accountNum(this));
		edtPassword.setText(UserAccount.accountPassword(this));

		// The policy stays in a field because saveAccount must apply the same rule the form was
		// built with.
		policy = MBConfig.useAccountPassword(this);
		if (policy == MBDefinition.ACC_PASSWORD_OPTIONAL)
			((TextView) findViewById(R.id.txt_account_password)).setText(R.string.account_password_optional);
		else if (policy != MBDefinition.ACC_ALWAYS_PASSWORD)
			findViewById(R.id.ll_account_password).setVisibility(View.GONE);

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAccount();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This registration and the one in onDestroy must stay paired, or the receiver outlives
		// the activity.
		bcReceiver = CommonUtilities.getGenericReceiver(this, mDb);
		LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver,
				new IntentFilter(CommonUtilities.gcmType.message.toString()));
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate.
		CommonUtilities.checkLateTrip(this, mDb, -1);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
		super.onDestroy();
	}

	private void saveAccount() {
		// The number is trimmed but the password is not, so "  1234 " is saved as "1234" while
		// spaces in a password are kept.
		String accNum = edtAccNum.getText().toString().trim();
		String password = edtPassword.getText().toString();
		// Example: with ACC_ALWAYS_PASSWORD, number "1234" and an empty password, the alert shows
		// and nothing is saved. An empty number passes under every policy.
		if (!accNum.equals("") && policy == MBDefinition.ACC_ALWAYS_PASSWORD && password.equals("")) {
			new AlertDialog.Builder(this).setTitle(R.string.invalid_input).setMessage(R.string.account_password_required)
					.setCancelable(false).setPositiveButton(R.string.positive_button, null).show();
			return;
		}
		// No password is kept without an account or where the policy hides the field.
		if (accNum.equals("")
				|| (policy != MBDefinition.ACC_ALWAYS_PASSWORD && policy != MBDefinition.ACC_PASSWORD_OPTIONAL))
			password = "";
		// An empty number is saved as "" together with an empty password, which clears the
		// account.
		UserAccount.setAccountNum(this, accNum);
		UserAccount.setAccountPassword(this, password);

		Intent data = new Intent();
		// The caller's bundle is passed back as received; without one, the result carries an
		// intent with no extras.
		Bundle paymentBundle = getIntent().getBundleExtra(MBDefinition.PAYMENT_BUNDLE);
		if (paymentBundle != null)
			data.putExtra(MBDefinition.PAYMENT_BUNDLE, paymentBundle);
		setResult(RESULT_OK, data);
		finish();
	}
}
