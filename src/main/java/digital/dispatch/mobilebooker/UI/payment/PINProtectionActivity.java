/*
 * Lets the user create, change or remove a PIN whose salted hash is stored through UserAccount.
 * onCreate turns on edit mode when a PIN is already stored. It also wires the length-capped fields
 * to this activity as their shared TextWatcher, and registers a local broadcast receiver that
 * onDestroy unregisters. Each keystroke schedules a delayed length check of that one field through
 * the handler. Save runs a check of all fields, then SavePINTask verifies the old PIN off the UI
 * thread and stores the new hash or an empty string.
 */
package digital.dispatch.mobilebooker.UI.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.mobilebooker.Util.PIN;

public class PINProtectionActivity extends Activity implements TextWatcher {
	private static String TAG = "PIN Protection";

	private EditText edtOldPIN;
	private EditText edtNewPIN;
	private EditText edtConfirm;
	private DatabaseHandler mDb;
	private BroadcastReceiver bcReceiver;
	private boolean notInScreen;

	/**
	 * setContentView must come before any findViewById below. super.onCreate is called only at the
	 * end.
	 */
	public void onCreate(Bundle savedInstanceState) {
		/* Screen won't change */
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		this.setContentView(R.layout.page_pin_protection);

		MobileBookerApp app = (MobileBookerApp) this.getApplication();
		mDb = app.getDatabase();
		if (mDb == null) {
			mDb = new DatabaseHandler(this);
		}

		ActionBar ab = (ActionBar) this.findViewById(R.id.pin_protection_actionbar);
		ab.setTitle(R.string.pin_protection);

		String sPin = UserAccount.ccPIN(this);
		// Any non-empty stored value counts as an existing PIN. isEdit must be set here, before
		// the fields are set up, because checkLength and validatePIN branch on it.
		if (!sPin.equalsIgnoreCase("")) {
			isEdit = true;
		}

		if (isEdit) {
			edtOldPIN = (EditText) this.findViewById(R.id.edt_old_pin);
			edtOldPIN.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_PIN_LENGTH) });
			edtOldPIN.addTextChangedListener(this);

			// Update the instruction text if user can remove PIN code
			String editInstructionString = getResources().getString(R.string.pin_reset_instruction)
					+ "\n"
					+ getResources().getString(R.string.pin_remove_instruction);
			((TextView) this.findViewById(R.id.pin_instruction)).setText(editInstructionString);
		} else {
			// Outside edit mode edtOldPIN is never assigned, so every later use of it sits behind
			// an isEdit check.
			this.findViewById(R.id.ll_old_pin).setVisibility(View.GONE);
		}
		edtNewPIN = (EditText) this.findViewById(R.id.edt_new_pin);
		edtConfirm = (EditText) this.findViewById(R.id.edt_confirm_pin);
		Button btnSave = (Button) this.findViewById(R.id.btn_save);
		Button btnCancel = (Button) this.findViewById(R.id.btn_cancel);

		edtNewPIN.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_PIN_LENGTH) });
		edtConfirm.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_PIN_LENGTH) });

		edtNewPIN.addTextChangedListener(this);
		edtConfirm.addTextChangedListener(this);

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savePIN();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The receiver is kept in a field so that onDestroy can unregister this same instance.
		bcReceiver = CommonUtilities.getGenericReceiver(this, mDb);
		LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver,
				new IntentFilter(CommonUtilities.gcmType.message.toString()));

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		CommonUtilities.checkLateTrip(this, mDb, -1);
		// Dialogs and finish() from SavePINTask are allowed only while this flag is false.
		notInScreen = false;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
		// Set so that a SavePINTask finishing after destruction shows no dialog and does not call
		// finish().
		notInScreen = true;
		super.onDestroy();
	}

	/**
	 * Leaving both new and confirm empty removes the PIN. Only one of them empty is rejected.
	 * Otherwise the two must match, compared ignoring case, and in edit mode the old PIN must be
	 * non-empty.
	 */
	private void savePIN() {
		Editable eOldPIN = null;

		// Passing null makes validatePIN check every visible field at once rather than a single
		// one.
		if (validatePIN(null)) {
			if (isEdit) {
				eOldPIN = edtOldPIN.getEditableText();
			}
			Editable eNewPIN = edtNewPIN.getEditableText();
			Editable eConfirm = edtConfirm.getEditableText();

			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			// In edit mode, new "" and confirm "" pass checkLength. The task then gets {"", old},
			// checks the old PIN and stores "", so onCreate will later see no PIN.
			if (eNewPIN.toString().equalsIgnoreCase("") && eConfirm.toString().equalsIgnoreCase("")) {
				new SavePINTask().execute(new String[] { eNewPIN.toString(), eOldPIN.toString() });
			} else if (eNewPIN.toString().equalsIgnoreCase("") || eConfirm.toString().equalsIgnoreCase("")) {
				pinNotSupportEmpty();
			} else {
				if (isEdit) {
					if (eOldPIN.toString().equalsIgnoreCase("")) {
						pinNotSupportEmpty();
					} else {
						if (eNewPIN.toString().equalsIgnoreCase(eConfirm.toString())) {
							new SavePINTask().execute(new String[] { eNewPIN.toString(), eOldPIN.toString() }); // Do
																												// check
																												// SavePIN
						} else {
							pinNotTheSame();
						}
					}
				} else {
					if (eNewPIN.toString().equalsIgnoreCase(eConfirm.toString())) {
						new SavePINTask().execute(new String[] { eNewPIN.toString() }); // Do
																						// check
																						// SavePIN
					} else {
						pinNotTheSame();
					}
				}
			}
		}
		return;
	}

	private void pinNotSupportEmpty() {
		new AlertDialog.Builder(this).setTitle(R.string.pin_invalid).setMessage(R.string.pin_not_support_empty)
				.setCancelable(false).setPositiveButton(R.string.positive_button, null).show();
	}

	private void pinNotTheSame() {
		new AlertDialog.Builder(this).setTitle(R.string.pin_invalid).setMessage(R.string.pin_not_the_same)
				.setCancelable(false).setPositiveButton(R.string.positive_button, null).show();
	}

	/**
	 * Results: 0 finishes the screen, 1 and 2 show an error dialog, 3 shows nothing.
	 */
	private class SavePINTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			int result = 0; // 0-success, 1-pin not save, 2-original pin not

			// correct, 3 savePIN is processing

			if (isSaving) {
				result = 3;
			} else {
				isSaving = true;
				result = 1;
				// params[1] exists only when savePIN was in edit mode. The typed old PIN is
				// checked against the stored hash before anything is written.
				if (isEdit && params[1] != null) {
					try {
						boolean isPass = PIN.check(params[1], UserAccount.ccPIN(PINProtectionActivity.this));
						if (!isPass) {
							result = 2;
							return result;
						}
					} catch (Exception e) {
						Logger.e(TAG, "Check PIN error: " + e.toString());
						// result is still 1 here, so a failed check reports "not saved" rather
						// than "wrong PIN".
						return result;
					}
				}

				// An empty new PIN writes "", the same value onCreate reads as "no PIN".
				if (params[0].length() == 0) {
					UserAccount.setCreditCardPIN(PINProtectionActivity.this, "");
					result = 0;
				} else {
					try {
						String passwordHash = PIN.getSaltedHash(params[0]);
						UserAccount.setCreditCardPIN(PINProtectionActivity.this, passwordHash);
						result = 0;
					} catch (Exception e) {
						Logger.e(TAG, "Save PIN error: " + e.toString());
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer flag) {
			if (!notInScreen) {
				if (flag == 1) {
					new AlertDialog.Builder(PINProtectionActivity.this).setTitle(R.string.err)
							.setMessage(R.string.pin_not_save).setCancelable(false)
							.setPositiveButton(R.string.positive_button, null).show();
					isSaving = false;
				} else if (flag == 2) {
					new AlertDialog.Builder(PINProtectionActivity.this).setTitle(R.string.err)
							.setMessage(R.string.pin_not_correct).setCancelable(false)
							.setPositiveButton(R.string.positive_button, null).show();
					isSaving = false;
				} else if (flag == 0) {
					finish();
				}
			}
		}
	}

	/**
	 * With a null argument every field is checked. Otherwise the Editable is matched by identity
	 * to its field, and only that field is checked. If nothing matches, checkLength(null) returns
	 * true.
	 */
	private boolean validatePIN(Editable edb) {
		boolean isValid = true;

		if (edb == null) {
			// Because of ||, the confirm field is not checked, and its error is not refreshed,
			// when the new-PIN field fails.
			if (!checkLength(edtNewPIN) || !checkLength(edtConfirm)) {
				isValid = false;
			}

			if (isEdit && isValid) {
				if (!checkLength(edtOldPIN)) {
					isValid = false;
				}
			}
		} else {
			EditText curEdt = null;
			if (edb == edtNewPIN.getEditableText()) {
				curEdt = edtNewPIN;
			} else if (isEdit && edb == edtOldPIN.getEditableText()) {
				curEdt = edtOldPIN;
			} else if (edb == edtConfirm.getEditableText()) {
				curEdt = edtConfirm;
			}
			isValid = checkLength(curEdt);
		}

		return isValid;
	}

	/**
	 * With MIN_PIN_LENGTH 4: "12" fails in any field. An empty new or confirm field passes in edit
	 * mode, which allows removal, but fails in create mode. The old-PIN field fails whenever it is
	 * shorter than 4, even when empty. A field that passes has its error cleared.
	 */
	private boolean checkLength(EditText target) {
		if (target != null) {
			if (target.getText().length() < MIN_PIN_LENGTH) {
				if (!isEdit || target != edtOldPIN) {
					if (target.getText().length() > 0) {
						target.setError(getResources().getString(R.string.pin_too_short));
						return false;
					} else if (!isEdit && target.getText().length() == 0) {
						target.setError(getResources().getString(R.string.pin_too_short));
						return false;
					}
				} else {
					target.setError(getResources().getString(R.string.pin_too_short));
					return false;
				}
			}
			target.setError(null);
		}

		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/*
	 * Setup the delay job when text changed. The job will launch 1 second
	 * later. If there is no key typed in over 1 second, the check logic will
	 * run. Otherwise the former validation message will be overridden
	 */
	@Override
	public void afterTextChanged(Editable s) {
		Message msg = new Message();
		msg.what = VALIDATION;
		msg.obj = s;
		// Only the latest edit inside the one-second window is validated, because any pending
		// check is dropped first.
		handler.removeMessages(VALIDATION);
		handler.sendMessageDelayed(msg, VALIDATION_DELAY_IN_MS);
	}

	private final int VALIDATION = 1;
	private final long VALIDATION_DELAY_IN_MS = 1000; // 1 second
	/**
	 * Set only in onCreate. It decides whether the old-PIN field exists and is validated.
	 */
	private boolean isEdit = false;
	/**
	 * Read and set inside doInBackground, and cleared in onPostExecute.
	 */
	private boolean isSaving = false;
	/**
	 * Used by the LengthFilters on every field (8) and by checkLength (4).
	 */
	private int MAX_PIN_LENGTH = 8;
	private int MIN_PIN_LENGTH = 4;

	/**
	 * The Handler is bound to the thread that builds the activity, so validatePIN and its setError
	 * calls run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VALIDATION:
				validatePIN((Editable) msg.obj);
				break;
			}
		}
	};
}
