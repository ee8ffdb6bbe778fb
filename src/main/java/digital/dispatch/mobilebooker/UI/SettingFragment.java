/*
 * Settings screen where the user enters a name and phone number, registers the device by SMS and
 * later saves changes. onCreateView binds the layout, records the stored name and phone as a
 * baseline, and picks one of three button layouts from the registration flags in shared
 * preferences. onResume fills the fields and attaches this fragment as their TextWatcher.
 * afterTextChanged compares the fields with the baseline, gives the save button its valid look and
 * shows inline errors. The click handlers run validate() and then start a registration or
 * verification task, or store the new values, while the info, email, privacy, terms and payment
 * buttons open dialogs, a chooser, a browser or payment screens.
 */
package digital.dispatch.mobilebooker.UI;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.BindString;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gcm.GCMRegistrar;

import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.Task.RegisterDeviceTask;
import digital.dispatch.mobilebooker.Task.VerifyDeviceTask;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UI.map.BookingMapActivity;
import digital.dispatch.mobilebooker.UI.payment.AccountInfoActivity;
import digital.dispatch.mobilebooker.UI.payment.CreditCardListActivity;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.mobilebooker.Util.Utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingFragment extends Fragment implements TextWatcher
{

	/**
	 * Views bound by ButterKnife in onCreateView; they are null until that binding has run.
	 */
	@Bind(R.id.btn_credit_card)
	Button					btnCreditCard;
	@Bind(R.id.btn_account_info)
	Button					btnAccount;
	@Bind(R.id.btn_save_setting)
	Button					btnSaveSetting;
	@Bind(R.id.payment_methods_text)
	TextView				txtPaymentMethodText;
	@Bind(R.id.edt_userName)
	public EditText			edtUserName;
	@Bind(R.id.edt_phoneNum)
	public EditText			edtPhoneNum;
	@Bind(R.id.txt_ip)
	Button					btnIP;
	@Bind(R.id.txt_version)
	TextView				txtVersion;
	@Bind(R.id.settings_actionbar)
	ActionBar				actionBar;
	@Bind(R.id.btn_register)
	Button					btnRegister;
	@Bind(R.id.btn_verify_sms)
	Button					btnVerify;
	@Bind(R.id.ll_setting)
	LinearLayout			llSetting;
	@Bind(R.id.ll_verify)
	LinearLayout			llVerify;
	@Bind(R.id.edt_sms_verify)
	public EditText			edtSmsVerify;
	@Bind(R.id.btn_request_again)
	Button					btnRequestAgain;
	@Bind(R.id.txt_email)
	Button					btnEmail;
	@Bind(R.id.txt_privacy_policy)
	Button					btnPrivacyPolicy;
	@Bind(R.id.txt_terms_of_use)
	Button					btnTermsOfUse;

	/**
	 * Messages loaded at bind time and used by afterTextChanged to build inline errors for the
	 * name and phone fields.
	 */
	@BindString(R.string.setting_usr_name_too_long)
	String					errorUserNameTooLong;
	@BindString(R.string.setting_usr_name_empty)
	String					errorUserNameEmpty;
	@BindString(R.string.setting_usr_name_invalid_chracter)
	String					errorUserNameInvalidChar;
	@BindString(R.string.setting_phone_too_long)
	String					errorPhoneNumTooLong;
	@BindString(R.string.setting_phone_too_short)
	String					errorPhoneNumTooShort;

	/**
	 * Name and phone as they were when the view was created; afterTextChanged compares the fields
	 * against them, and a save that keeps the phone number moves them to the saved values.
	 */
	private String			mUserName, mPhoneNum;
	/**
	 * Set to true once an edit differs from the baseline and the save button shows its valid
	 * background. onSaveClick stores values only while it is true, and only the save path that
	 * keeps the phone number sets it back to false.
	 */
	private boolean			isGreen					= false;
	private URLListener		mUrlBtnListener, mTermsOfUseListener;
	private SpannableString	spURLString;
	private View			fragmentView;
	private SettingOKListener	mSettingOKListener;
	private CreditCardBtnListener mCCButtonListener;
	private AccountBtnListener	mAccountButtonListener;

	/**
	 * Limits are in characters.
	 */
	private int				mMaxPhNumLen		= FlavorConfig.SETTING_PHONE_MAX_LENGTH;
	/**
	 * Phone length is accepted when it lies between the minimum and the maximum, both inclusive,
	 * in afterTextChanged and in validate alike.
	 */
	private int				mMinPhNumLen		= FlavorConfig.SETTING_PHONE_MIN_LENGTH;
	private int				mMaxUserNameLen		= FlavorConfig.SETTING_NAME_MAX_LENGTH;
	

	/**
	 * Plain factory with no arguments; all state is set up in onCreate and onCreateView.
	 */
	public static SettingFragment newInstance()
	{
		SettingFragment f = new SettingFragment();

		return f;
	}

	/**
	 * Creates the click listeners once per fragment instance, so onCreateView can attach them each
	 * time the view is rebuilt, and prepares the underlined website text shown on btnIP.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mCCButtonListener = new CreditCardBtnListener();
		mAccountButtonListener = new AccountBtnListener();
		mSettingOKListener = new SettingOKListener();
		mUrlBtnListener = new URLListener("http://www.northwind-cab.example/");
		mTermsOfUseListener = new URLListener(getResources().getString(R.string.google_terms_of_use_url));

		String str = "http://www.northwind-cab.example/";
		spURLString = new SpannableString(str);
		// The underline spans from 0 to the full length, so the whole address reads as a link.
		spURLString.setSpan(new UnderlineSpan(), 0, spURLString.length(), 0);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		Logger.v(TAG, "++setting:onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		fragmentView = inflater.inflate(R.layout.page_settings, container, false);
	
		ButterKnife.bind(this, fragmentView);

		// The baseline is read before onResume fills the fields, so a later edit is judged against
		// the stored values, not against whatever the fields held.
		mUserName = UserAccount.userName(getActivity());
		mPhoneNum = UserAccount.phoneNum(getActivity());

		actionBar.removeAllActions();
		// Adds the single info action, whose click builds the company information text and shows
		// it in a dialog.
		actionBar.addAction(new ActionBar.IntentAction(getActivity(), null, R.drawable.btn_info, true, null),
				onActionBarInfoClickListerner());

		actionBar.setTitle(R.string.settings);

		btnIP.setText(spURLString);
		btnIP.setOnClickListener(mUrlBtnListener);

		btnTermsOfUse.setText(R.string.google_terms_of_use);
		btnTermsOfUse.setOnClickListener(mTermsOfUseListener);

		btnPrivacyPolicy.setText(R.string.privacy_policy);

		String emailString = "contact@northwind-cab.example";
		
		// With an empty address the email button is removed from llSetting; otherwise it shows the
		// address underlined, with a mailto: prefix.
		if (emailString.isEmpty())
		{
			llSetting.removeView(btnEmail);
		} else
		{
			SpannableString spEmailString = new SpannableString("mailto:" + emailString);
			spEmailString.setSpan(new UnderlineSpan(), 0, spEmailString.length(), 0);
			btnEmail.setText(spEmailString);
		}

		// Hides the payment buttons that the current configuration does not support before the
		// view is shown.
		checkPaymentMethod();

		String versionInfoString = "Northwind Cab Company";
		try
		{
			// A successful lookup appends " (v" + versionName + ")" to the company name. If the
			// lookup throws, the error is only logged and the text keeps the name alone before the
			// powered-by line is added.
			String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			versionInfoString = versionInfoString.concat( " (v" + versionName + ")" );
		} catch (Exception e)
		{
			Logger.v( TAG,e.toString());
		}
		versionInfoString = versionInfoString.concat( "\n" + getResources().getString(R.string.powered_by_DDS));
		txtVersion.setText(versionInfoString);

		// REGISTER_DONE takes priority over REGISTER_WAITING; if neither is set, the register UI is shown.
		SharedPreferences sharedPref = getActivity().getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);

		boolean alreadyVerify = sharedPref.getBoolean(MBDefinition.REGISTER_DONE, false);
		boolean waitingVerify = sharedPref.getBoolean(MBDefinition.REGISTER_WAITING, false);
		if (alreadyVerify)
		{
			Logger.d(TAG, "setUpAlreadyVerifyUI");
			setUpAlreadyVerifyUI();
		} else
		{
			if (waitingVerify)
			{
				Logger.d(TAG, "setUpWaitingUI");
				setUpWaitingUI();
			} else
			{
				Logger.d(TAG, "setUpRegisterUI");
				setUpRegisterUI();
			}
		}

		return fragmentView;
	}

	/**
	 * Takes one of three paths. With no GCM token yet, it shows a toast and asks GCMRegistrar to
	 * register, and sends nothing to the server on this call. With a token and a connection, it
	 * runs RegisterDeviceTask with the token and params {name, phone} in that order. Otherwise it
	 * shows the no-internet toast. Each caller in this class runs validate() first.
	 */
	public void registerWithSMSVerify(String name, String phone)
	{
		String GCMId = Utilities.getGCMId();
		if ((GCMId == null) || (GCMId.isEmpty()))
		{
			Logger.e(TAG, GCMId);
			Toast.makeText(getActivity(), "No GCM token yet, registering...", Toast.LENGTH_LONG).show();
			GCMRegistrar.register(getActivity(), FlavorConfig.SENDER_ID);
		} else if (MobileBookerApp.isInternetConnected())
		{
			RegisterDeviceTask task = new RegisterDeviceTask(getActivity(), GCMId, true);
			String[] params = new String[2];
			params[0] = name;
			params[1] = phone;
			task.execute(params);
		} else
		{
			Toast.makeText(getActivity(), getString(R.string.err_no_internet), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the entered code together with the phone number through VerifyDeviceTask, or shows the
	 * no-internet toast when offline.
	 */
	public void verifySMS(String code, String phone)
	{
		if (MobileBookerApp.isInternetConnected())
		{
			new VerifyDeviceTask(getActivity(), code, phone).execute();
		} else
		{
			Toast.makeText(getActivity(), getString(R.string.err_no_internet), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Unverified state: only the register button is shown; the SMS code block, the verify,
	 * request-again and save buttons are hidden.
	 */
	public void setUpRegisterUI()
	{
		btnRegister.setVisibility(View.VISIBLE);

		llVerify.setVisibility(View.GONE);
		btnVerify.setVisibility(View.GONE);
		btnRequestAgain.setVisibility(View.GONE);
		btnSaveSetting.setVisibility(View.GONE);
	}

	/**
	 * Waiting state after a registration request: the code entry, verify and request-again buttons
	 * are shown, while register and save are hidden.
	 */
	public void setUpWaitingUI()
	{
		btnRegister.setVisibility(View.GONE);

		llVerify.setVisibility(View.VISIBLE);
		btnVerify.setVisibility(View.VISIBLE);
		btnRequestAgain.setVisibility(View.VISIBLE);
		btnSaveSetting.setVisibility(View.GONE);
	}

	/**
	 * Verified state: only the save button remains, so name and phone changes go through
	 * onSaveClick.
	 */
	public void setUpAlreadyVerifyUI()
	{
		btnRegister.setVisibility(View.GONE);

		llVerify.setVisibility(View.GONE);
		btnVerify.setVisibility(View.GONE);
		btnRequestAgain.setVisibility(View.GONE);
		btnSaveSetting.setVisibility(View.VISIBLE);
	}

	// ======================== Life Cycle callback from here ==============
	@Override
	public void onResume()
	{
		// The previous resume's listeners go first, so each field keeps one and the fill below
		// does not trigger validation.
		edtUserName.removeTextChangedListener(this);
		edtPhoneNum.removeTextChangedListener(this);

		// With no stored phone, the field is prefilled from the device's line number cut to its
		// last 10 characters, or left empty when the device reports none.
		if (UserAccount.phoneNum(getActivity()).equalsIgnoreCase(""))
		{
			edtPhoneNum.setText(getMy10DigitPhoneNumber());
		} else
		{
			edtPhoneNum.setText(UserAccount.phoneNum(getActivity()));
		}

		edtUserName.setText(UserAccount.userName(getActivity()));
		edtUserName.addTextChangedListener(this);
		edtPhoneNum.addTextChangedListener(this);

		super.onResume();
	}

	/**
	 * Runs after either field changes and rereads both fields, whichever one s belongs to. The
	 * name error is always cleared first. Only when a field differs from the baseline does it mark
	 * the save button valid and set errors, so reverting both fields leaves the phone error, the
	 * valid background and isGreen as they were.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		String editUsrName = edtUserName.getText().toString();
		String editPhNum = edtPhoneNum.getText().toString();
		int usrNameLen = editUsrName.length();
		int phNumLen = editPhNum.length();
		String errorStrPhone, errorStrName;
		edtUserName.setError(null);
		if ((!mUserName.equals(editUsrName)) || (!mPhoneNum.equals(editPhNum)))
		{
			btnSaveSetting.setBackgroundResource(R.drawable.selector_valid_btn_bg_long);
			isGreen = true;
			
			// checking for phone number length
			errorStrPhone = null;
			// Bounds are inclusive. With a maximum of 10, for example, a 12-digit entry gets the
			// too-long message followed by " 10 " and the digits label, while an entry shorter
			// than the minimum gets the short message with no number.
			if (phNumLen < mMinPhNumLen)
			{
				errorStrPhone = errorPhoneNumTooShort;
			} else if (phNumLen > mMaxPhNumLen)
			{
				errorStrPhone = errorPhoneNumTooLong + " " + mMaxPhNumLen + " " + getActivity().getResources().getString(R.string.setting_phone_digits);
			}

			if (errorStrPhone != null)
			{
				Logger.d(TAG, errorStrPhone);
			}
			// Passing null clears an earlier phone error once the length is back in range.
			edtPhoneNum.setError(errorStrPhone);
			
			// Checking for Username length
			errorStrName = null;
			// Checks run in order and stop at the first hit: too long, then empty, then a
			// character outside ASCII letters, digits, underscore, space and hyphen, so accented
			// letters also count as invalid.
			if (usrNameLen > mMaxUserNameLen)
			{
				// username is too long.
				errorStrName = errorUserNameTooLong + " " + mMaxUserNameLen + " " + getActivity().getResources().getString(R.string.setting_usr_name_characters);
			} else if (usrNameLen == 0)
			{
				// username is empty, must enter username
				errorStrName = errorUserNameEmpty;
			} else if (!verifyUserName(editUsrName))
			{
				// username has invalid character
				errorStrName = errorUserNameInvalidChar;
			}

			if (errorStrName != null)
			{
				Logger.d(TAG, errorStrName);
			}			
			edtUserName.setError(errorStrName);
		}

		super.onResume();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	// ========================UI helper from here

	// *Information
	private View.OnClickListener onActionBarInfoClickListerner()
	{
		// Builds the info text as company name, phone and website separated by blank lines, and
		// shows it through onInfo, whose dialog can also place a call.
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				final String taxiCopmanyName = "Northwind Cab Company";
				String taxiCopmanyUrl = "http://www.northwind-cab.example/";
				String tmpStr;

				tmpStr = taxiCopmanyName;
				tmpStr += "\n\n(555) 010-0199";
				tmpStr += "\n\n" + taxiCopmanyUrl;

				onInfo(R.string.information, tmpStr);
			}
		};
	}

	/**
	 * The account button stays only when useAccountPassword is neither ACC_NO_ACCOUNT nor -1, and
	 * the credit card button only when ccPayEnable is true; the payment heading is hidden when
	 * both are off. The method hides views and sets listeners but never makes a view visible
	 * again, so a button hidden once stays hidden for this view even if the later call from
	 * onSaveClick finds the option enabled.
	 */
	public void checkPaymentMethod()
	{
		boolean hasPaymentMethod = false;

		if (MBConfig.useAccountPassword(getActivity()) != MBDefinition.ACC_NO_ACCOUNT && MBConfig.useAccountPassword(getActivity()) != -1)
		{
			hasPaymentMethod = true;
			btnAccount.setOnClickListener(mAccountButtonListener);
		} else
		{
			btnAccount.setVisibility(View.GONE);
		}

		if (!MBConfig.ccPayEnable(getActivity()))
		{
			btnCreditCard.setVisibility(View.GONE);
		} else
		{
			hasPaymentMethod = true;
			btnCreditCard.setOnClickListener(mCCButtonListener);
		}

		if (!hasPaymentMethod)
		{
			txtPaymentMethodText.setVisibility(View.GONE);
		}

	}

	// Buttons

	@OnClick(R.id.btn_register)
	void registerOnClick()
	{
		// On failure, validate shows its own dialog, so the false path needs nothing else.
		if (validate())
		{
			registerWithSMSVerify(edtUserName.getText().toString(), edtPhoneNum.getText().toString());
		}
	}

	@OnClick(R.id.btn_request_again)
	void requestAgainOnClick()
	{
		// Same path as register, used from the waiting layout to ask for a new code.
		if (validate())
		{
			registerWithSMSVerify(edtUserName.getText().toString(), edtPhoneNum.getText().toString());
		}
	}

	/**
	 * Hides the keyboard first. If nothing differs from the baseline, it only warns that the
	 * values are already saved, or stays silent when both stored values are empty. Otherwise it
	 * validates, stores the trimmed name and phone, and then either restarts SMS registration when
	 * the phone changed or confirms the save and resets the button when only the name changed.
	 * Payment buttons are rechecked at the end.
	 */
	@OnClick(R.id.btn_save_setting)
	void onSaveClick()
	{
		Editable userNameText = this.edtUserName.getEditableText();
		Editable phoneNumText = this.edtPhoneNum.getEditableText();

		// to hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can be null when no view has focus, so the keyboard is hidden only when
		// one does.
		if (getActivity().getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

		if (isGreen)
		{
			if (validate())
			{
				boolean phoneNumberChanged = false;
				// The change test runs before the new values are stored, comparing the trimmed
				// field with the stored phone and ignoring case.
				if (!this.edtPhoneNum.getText().toString().trim().equalsIgnoreCase(UserAccount.phoneNum(getActivity())))
				{
					// phone number changed, need the full verify process
					phoneNumberChanged = true;
				}

				UserAccount.setPhoneNum(getActivity(), phoneNumText.toString().trim());
				UserAccount.setUserName(getActivity(), userNameText.toString().trim());

				String phone = UserAccount.phoneNum(getActivity());
				String userName = UserAccount.userName(getActivity());
				if (phone.equalsIgnoreCase("") || userName.equalsIgnoreCase(""))
				{
					// checking for empty phone number or user name
					new AlertDialog.Builder(getActivity()).setTitle(R.string.save_unsuccess).setMessage(R.string.setting_not_save).setCancelable(false).setPositiveButton(R.string.positive_button, null).show();
				} else
				{
					// When the phone changed, REGISTER_DONE is cleared, so onCreateView will not
					// choose the verified layout next time; isGreen and the baseline stay as they
					// were.
					if (phoneNumberChanged)
					{
						// phone number changed
						registerWithSMSVerify(userName, phone);

						SharedPreferences sharedPref = getActivity().getSharedPreferences("mobile_booker", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefEditor = sharedPref.edit();
						prefEditor.putBoolean(MBDefinition.REGISTER_DONE, false);
						prefEditor.apply();
					} else
					{
						// only usrname changed, don't need to verify
						String tmpStr  = getActivity().getResources().getString(R.string.name) + " " + (userName) + "\n" + getActivity().getResources().getString(R.string.phone) + " " + (phone);
						// The dialog's OK button goes through SettingOKListener to
						// MainActivity.registerDevice. The save button then returns to its invalid
						// look, and the baseline becomes the saved values, so further edits are
						// judged against them.
						new AlertDialog.Builder(getActivity()).setTitle(R.string.save_success).setMessage(tmpStr).setCancelable(false).setPositiveButton(R.string.positive_button, mSettingOKListener).show();
						btnSaveSetting.setBackgroundResource(R.drawable.save_book_btn_invalid_long);
						isGreen = false;

						mUserName = userName;
						mPhoneNum = phone;
					}
				}
			}
		} else
		{
			// if phone number or name is already set, alert that it is already saved
			if (UserAccount.phoneNum(getActivity()).equalsIgnoreCase("") && UserAccount.userName(getActivity()).equalsIgnoreCase(""))
			{
			} else
			{
				new AlertDialog.Builder(getActivity()).setTitle(R.string.already_saved).setMessage(R.string.setting_already_saved).setCancelable(false).setPositiveButton(R.string.positive_button, null).show();
			}
		}

		checkPaymentMethod();
	}

	@OnClick(R.id.btn_verify_sms)
	void onVerifyClick()
	{
		// The name and phone must still pass validate before the code is checked; an empty code
		// gets an inline error instead of a dialog.
		if (validate())
		{
			if (edtSmsVerify.getText().toString().length() == 0)
			{
				edtSmsVerify.setError(getString(R.string.setting_usr_sms_empty));
			} else
			{
				verifySMS(edtSmsVerify.getText().toString(), edtPhoneNum.getText().toString());
			}
		}
	}

	@OnClick(R.id.txt_email)
	void onEmailClick()
	{
		// The message/rfc822 type asks for email apps, and the chooser lets the user pick one; an
		// ActivityNotFoundException is turned into a short toast.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@northwind-cab.example" });
		try
		{
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex)
		{
			Toast.makeText(getActivity(), R.string.setting_no_email_client, Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.txt_privacy_policy)
	public void onPrivacyPolicyClick(View view)
	{
		// Both placeholders in the policy text are replaced, one with the app name from resources
		// and one with the company name.
		String pp = getActivity().getResources().getString(R.string.privacy_policy_content).replace("{name of app}", getActivity().getResources().getString(R.string.app_name)).replace("{name of taxi dispatching company}", "Northwind Cab Company");

		SpannableString s = new SpannableString( pp);
		Linkify.addLinks(s, Linkify.WEB_URLS);
		// The link movement method is set after show(), because the dialog's message view exists
		// only once the dialog is shown; without it the linkified URLs would not respond to taps.
		AlertDialog d = new AlertDialog.Builder(getActivity()).setTitle(R.string.privacy_policy).setMessage(s).setCancelable(false).setPositiveButton(R.string.positive_button, null).show();
		((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Used by URLListener for the website and terms-of-use buttons.
	 */
	private void onURLClick(String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	/**
	 * Reached from the OK button of the save-success dialog; the cast requires the host activity
	 * to be a MainActivity.
	 */
	private void onConfirmDialogOK(int which)
	{
		Logger.v(TAG, "**onConfirmDialogOK " + which);

		MainActivity act = ((MainActivity) getActivity());
		act.registerDevice();
	}

	// ====================Utilities
	private void onInfo(int titleId, String msg)
	{
		// Cancelable info dialog. Its negative button places a call with ACTION_CALL, which dials
		// directly and needs the CALL_PHONE permission, and FLAG_ACTIVITY_NEW_TASK is set on that
		// intent.
		new AlertDialog.Builder(getActivity()).setTitle(titleId).setMessage(msg).setCancelable(true).setPositiveButton(R.string.positive_button, null)
				.setNegativeButton(R.string.call, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						Uri uri = Uri.fromParts("tel", "(555) 010-0199", null);
						Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
						callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(callIntent);
					}
				}).create().show();
	}

	/**
	 * Checks the trimmed name first, then the phone length, then that the phone is numeric
	 * according to BookingMapActivity.isNumeric, and shows a dialog for the first failure only.
	 * Returns true only when every check passes, so callers do not report errors themselves.
	 */
	private boolean validate()
	{
		boolean valid = false;
		String userName = edtUserName.getEditableText().toString().trim();
		String phoneNum = edtPhoneNum.getEditableText().toString().trim();
		if (userName.equalsIgnoreCase("") || userName.length() > mMaxUserNameLen || userName.length() == 0 || !verifyUserName(userName))
		{
			// username is invalid
			new AlertDialog.Builder(getActivity()).setTitle(R.string.invalid_input).setMessage(R.string.setting_invalid_name).setCancelable(false).setPositiveButton(R.string.positive_button, null)
					.show();
		} else if (phoneNum.equalsIgnoreCase("") || phoneNum.length() < mMinPhNumLen || phoneNum.length() > mMaxPhNumLen)
		{
			// phone number is invalid
			new AlertDialog.Builder(getActivity()).setTitle(R.string.invalid_input).setMessage(R.string.setting_invalid_phone).setCancelable(false).setPositiveButton(R.string.positive_button, null)
					.show();
		} else if (!BookingMapActivity.isNumeric(phoneNum))
		{
			// phone number contains alphabet
			new AlertDialog.Builder(getActivity()).setTitle(R.string.invalid_input).setMessage(R.string.setting_numeric_only_phone).setCancelable(false).setPositiveButton(R.string.positive_button, null)
					.show();
		} else
		{
			valid = true;
		}
		return valid;
	}

	private String getMyPhoneNumber()
	{
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}

	/**
	 * Keeps at most the last 10 characters of the line number: a 12-character "+15550123456"
	 * becomes "5550123456". Shorter numbers are returned whole, and null or empty gives "".
	 */
	private String getMy10DigitPhoneNumber()
	{
		String s = getMyPhoneNumber();
		return s != null && !getMyPhoneNumber().equalsIgnoreCase("") ? getMyPhoneNumber().substring(Math.max(0, getMyPhoneNumber().length() - 10), getMyPhoneNumber().length()) : "";
	}

	/**
	 * Click listener bound to one URL fixed at construction; onClick opens it through onURLClick.
	 */
	private class URLListener implements View.OnClickListener
	{
		private String	URL;

		public URLListener(String url)
		{
			URL = url;
		}

		@Override
		public void onClick(View v)
		{
			onURLClick(URL);

		}

	}

	/**
	 * Opens the credit card list only when MainActivity reports that a user account is set up;
	 * otherwise it shows an error dialog.
	 */
	private class CreditCardBtnListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Intent creditCardListIntent;
			MainActivity act = (MainActivity) getActivity();
			if (act.isUserAccountSet())
			{
				creditCardListIntent = new Intent(getActivity(), CreditCardListActivity.class);
				startActivity(creditCardListIntent);
			} else
			{
				new AlertDialog.Builder(getActivity()).setTitle(R.string.err).setMessage(R.string.setting_inst_not_setup_cc).setCancelable(false)
						.setPositiveButton(R.string.positive_button, null).show();
			}

		}

	}

	/**
	 * Same check as the credit card listener, opening AccountInfoActivity when an account is set
	 * up.
	 */
	private class AccountBtnListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Intent accountInfoIntent;

			ArrayList<String> arraySpinner = new ArrayList<String>();
			MainActivity act = (MainActivity) getActivity();
			if (act.isUserAccountSet())
			{
				accountInfoIntent = new Intent(getActivity(), AccountInfoActivity.class);
				startActivity(accountInfoIntent);
			} else
			{
				new AlertDialog.Builder(getActivity()).setTitle(R.string.err).setMessage(R.string.setting_inst_not_setup_acc).setCancelable(false)
						.setPositiveButton(R.string.positive_button, null).show();
			}

		}

	}

	/**
	 * Forwards the save-success dialog's OK click to onConfirmDialogOK with the clicked button id.
	 */
	private class SettingOKListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			onConfirmDialogOK(which);
		}

	};

	// ****Utilities

	private boolean verifyUserName(String usrName)
	{
		// Returns false only when usrNamePattern finds a forbidden character, so null and empty
		// names pass here and callers check emptiness themselves. For example, "Ann-Lee" passes,
		// while "A.B" fails on the dot.
		boolean valid = true;

		if (usrName == null)
		{
			return valid;
		}

		if (usrName.length() == 0)
		{
			return valid;
		}

		Matcher matcher = usrNamePattern.matcher(usrName);
		if (matcher.find())
		{
			valid = false;
		}

		return valid;
	}
	
	private static final String TAG = SettingFragment.class.getSimpleName();
	/**
	 * Matches any single character that is not a word character, a space or a hyphen; \w here
	 * covers only ASCII letters, digits and underscore.
	 */
	private Pattern usrNamePattern = Pattern.compile("[^\\w -]");

}
