/*
 * Form screen for one payment card. onCreate loads the stored card when an id arrives, fills and
 * locks the fields, and wires save, cancel and delete. Save runs the field checks in saveCard,
 * then sendCardRequest records the type in reqType, shows a blocking progress dialog and sends a
 * CreditCardRequest with this activity as both result and timer listener. Each answer callback
 * dismisses that dialog, and only onResponseReady changes the database and finishes. The
 * notInScreen flag, cleared in onResume and set in onDestroy, stops error dialogs from opening on
 * a destroyed screen.
 */
package digital.dispatch.mobilebooker.UI.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.Util.Installation;
import digital.dispatch.soaplibraryv2.requests.CreditCardRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.CreditCardResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

/**
 * Adds, edits or deletes one card. The card is edited when the intent carries
 * CREDIT_CARD_BUNDLE/CREDIT_CARD_ID (a database id), otherwise a new card is added. Every change
 * goes to dispatch first (CreditCardRequest) and is stored only after dispatch accepted it. On
 * success the screen returns RESULT_OK, with the caller's PAYMENTBDL bundle when there is one.
 */
public class CreditCardInfoActivity extends Activity implements CreditCardRequest.ICreditCardResponseListener,
		Request.IRequestTimerListener {
	/**
	 * Shortest number accepted when adding: a 12-digit entry fails with cc_number_too_short, while
	 * 13 digits pass this check.
	 */
	private static final int MIN_CARD_LENGTH = 13;

	private DatabaseHandler mDb;
	private MBCreditCardDBHandling mCCDb;
	/** The stored card in edit mode, null when adding. */
	private MBCreditCard card;
	private EditText edtNumber;
	private EditText edtExpiry;
	private EditText edtNickname;
	private Spinner spBrand;
	/**
	 * Created in sendCardRequest before the request goes out, so the callbacks that dismiss it
	 * find it in place.
	 */
	private Dialog progressDialog;
	/** Type of the request in flight; onResponseReady stores according to it. */
	private MBDefinition.ccRequestType reqType;
	/**
	 * Generic push-message receiver, registered in onCreate and unregistered in onDestroy so it
	 * does not outlive the screen.
	 */
	private BroadcastReceiver bcReceiver;
	/**
	 * Starts false, is cleared again in each onResume and set in onDestroy; the error callbacks
	 * skip their dialogs while it is true.
	 */
	private boolean notInScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen ignores the rotation sensor, so turning the device does not recreate the
		// activity while a request is pending.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.page_credit_card_info);

		// Reuses the application's database handler; this screen opens its own only when the
		// application has none.
		mDb = ((MobileBookerApp) getApplication()).getDatabase();
		if (mDb == null)
			mDb = new DatabaseHandler(this);
		mCCDb = new MBCreditCardDBHandling(mDb);

		edtNumber = (EditText) findViewById(R.id.edt_card_number);
		edtExpiry = (EditText) findViewById(R.id.edt_card_expiry);
		edtNickname = (EditText) findViewById(R.id.edt_card_nickname);
		spBrand = (Spinner) findViewById(R.id.sp_card_brand);
		// Brand choices come from cc_brand_list, and the same array is read again below to find
		// the stored brand's position.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.cc_brand_list,
				R.layout.selector_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spBrand.setAdapter(adapter);

		// No bundle means add mode and card stays null; a bundle without CREDIT_CARD_ID passes -1
		// as the id.
		Bundle ccBundle = getIntent().getBundleExtra(MBDefinition.CREDIT_CARD_BUNDLE);
		if (ccBundle != null)
			card = mCCDb.getCreditCardById(ccBundle.getInt(MBDefinition.CREDIT_CARD_ID, -1));

		ActionBar ab = (ActionBar) findViewById(R.id.credit_card_info_actionbar);
		Button btnDelete = (Button) findViewById(R.id.btn_delete);
		// Whether card is null is the edit-mode switch used here, in saveCard, in sendCardRequest
		// and in onResponseReady.
		if (card != null) {
			ab.setTitle(R.string.cc_edit);
			// Only the last digits are known here; the number itself cannot be changed.
			edtNumber.setText("..." + card.getCardNumber());
			edtNumber.setEnabled(false);
			edtExpiry.setText(card.getExpiry());
			edtNickname.setText(card.getNickname());
			String[] brands = getResources().getStringArray(R.array.cc_brand_list);
			// Case-insensitive match; with duplicates the last match wins, and with no match the
			// spinner stays on its first item.
			for (int i = 0; i < brands.length; i++) {
				if (brands[i].equalsIgnoreCase(card.getCardBrand()))
					spBrand.setSelection(i);
			}
			// Delete asks for confirmation first; only the positive button sends DeleteCard, and
			// the negative one just closes the dialog.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(CreditCardInfoActivity.this).setTitle(R.string.delete)
							.setMessage(R.string.cc_delete_confirm).setNegativeButton(R.string.negative_button, null)
							.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									sendCardRequest(MBDefinition.ccRequestType.DeleteCard);
								}
							}).show();
				}
			});
		} else {
			ab.setTitle(R.string.cc_add);
			// Adding has nothing to delete, so the button is taken out of the layout.
			btnDelete.setVisibility(View.GONE);
		}

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCard();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel finishes without setting a result, so the caller receives RESULT_CANCELED
				// and nothing is stored.
				finish();
			}
		});

		bcReceiver = CommonUtilities.getGenericReceiver(this, mDb);
		LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver,
				new IntentFilter(CommonUtilities.gcmType.message.toString()));
	}

	@Override
	protected void onResume() {
		// Runs the shared late-trip check each time the screen returns to the front, before the
		// flag is cleared.
		CommonUtilities.checkLateTrip(this, mDb, -1);
		notInScreen = false;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
		// A response arriving after this still stores the card, but shows no dialog.
		notInScreen = true;
		super.onDestroy();
	}

	/** Field checks; the number is checked only when adding (it is fixed in edit mode). */
	private void saveCard() {
		// Checks run in order and stop at the first failure, so only one message shows. For
		// example, adding "12345" gives cc_number_too_short. An edit skips both number checks
		// because the field holds "..." plus the last digits.
		String number = edtNumber.getText().toString().trim();
		if (card == null && number.length() == 0)
			invalidInput(R.string.cc_number_empty);
		else if (card == null && (number.length() < MIN_CARD_LENGTH || !number.matches("[0-9]+")))
			invalidInput(R.string.cc_number_too_short);
		else if (!isExpiryValid(edtExpiry.getText().toString().trim()))
			invalidInput(R.string.cc_expiry_invalid);
		else
			sendCardRequest(card == null ? MBDefinition.ccRequestType.AddCard : MBDefinition.ccRequestType.EditCard);
	}

	/** MMYY with a month from 01 to 12, not before the current month. */
	private boolean isExpiryValid(String expiry) {
		if (!expiry.matches("[0-9]{4}"))
			return false;
		// Both parts are folded into a month count, year*12+month, so one comparison covers year
		// and month; Calendar.MONTH counts from 0, hence the +1. An expiry in the current month
		// passes and the month before fails. "1399" and "0099" fail the 1–12 month range, and the
		// two digits YY always become 2000+YY.
		int month = Integer.parseInt(expiry.substring(0, 2));
		int year = 2000 + Integer.parseInt(expiry.substring(2, 4));
		Calendar now = Calendar.getInstance();
		return month >= 1 && month <= 12
				&& year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
	}

	private void invalidInput(int msgID) {
		// Not cancelable, so the message stays until the positive button is pressed; the form
		// keeps what was typed.
		new AlertDialog.Builder(this).setTitle(R.string.invalid_input).setMessage(msgID).setCancelable(false)
				.setPositiveButton(R.string.positive_button, null).show();
	}

	private void sendCardRequest(MBDefinition.ccRequestType type) {
		// Offline, only a toast shows; reqType and the dialog stay untouched, so no callback is
		// expected.
		if (!MobileBookerApp.isInternetConnected()) {
			Toast.makeText(this, getString(R.string.err_no_internet), Toast.LENGTH_LONG).show();
			return;
		}
		// onResponseReady reads this field, not the response, to choose between deleting and
		// storing.
		reqType = type;
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fully transparent window background, so only the custom_dialog layout is visible.
		Drawable d = new ColorDrawable(Color.BLACK);
		d.setAlpha(0);
		progressDialog.getWindow().setBackgroundDrawable(d);
		progressDialog.setContentView(R.layout.custom_dialog);
		// Back cannot dismiss it, so the form stays blocked until a callback or the progress
		// update closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		// Both listener roles are this activity: results come to onResponseReady/onErrorResponse,
		// and timer events come to onError/onProgressUpdate.
		CreditCardRequest ccReq = new CreditCardRequest(this, this);
		ccReq.setReqType(type.toString());
		// The installation id names this device to dispatch and stays the same across app
		// restarts.
		ccReq.setDeviceID(Installation.id(this));
		ccReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
		// A new card sends its full number; a stored one is named by its token.
		if (type == MBDefinition.ccRequestType.AddCard)
			ccReq.setCardNum(edtNumber.getText().toString().trim());
		else
			ccReq.setToken(card.getToken());
		// Expiry and brand are sent for every type, a delete included.
		ccReq.setExpiry(edtExpiry.getText().toString().trim());
		ccReq.setCardBrand(spBrand.getSelectedItem().toString());
		ccReq.sendRequest(MBDefinition.NAME_SPACE, "https://mb.booking.example:7443/service.asmx?wsdl");
	}

	@Override
	public void onResponseReady(CreditCardResponse response) {
		// Reached only for status 0, since CreditCardRequest.deliver routes every other status to
		// onErrorResponse.
		progressDialog.dismiss();
		if (reqType == MBDefinition.ccRequestType.DeleteCard) {
			// Deletes by the local row id of the card loaded in onCreate; only the edit screen can
			// send DeleteCard, so card is set here.
			mCCDb.deleteCreditCardById(card.getId());
		} else {
			// An edit updates the loaded object in place. Adding builds a new one whose stored
			// number is the one dispatch returns, not the full typed number.
			MBCreditCard c = (card == null) ? new MBCreditCard() : card;
			if (card == null)
				c.setCardNumber(response.getCardNum());
			// An edit keeps the stored token unless dispatch hands out a new one.
			if (card == null || (response.getToken() != null && !response.getToken().equals("")))
				c.setToken(response.getToken());
			// Expiry, brand and nickname are read from the form again; the nickname is never sent
			// to dispatch and exists only in the database.
			c.setExpiry(edtExpiry.getText().toString().trim());
			c.setCardBrand(spBrand.getSelectedItem().toString());
			c.setNickname(edtNickname.getText().toString().trim());
			if (card == null)
				mCCDb.addCreditCard(c);
			else
				mCCDb.updateCreditCard(c);
		}

		Intent data = new Intent();
		Bundle paymentBundle = getIntent().getBundleExtra(MBDefinition.PAYMENT_BUNDLE);
		if (paymentBundle != null)
			data.putExtra(MBDefinition.PAYMENT_BUNDLE, paymentBundle);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onErrorResponse(ResponseWrapper error) {
		progressDialog.dismiss();
		// An error changes no data, so the form keeps its values and Save can be pressed again.
		if (!notInScreen)
			new AlertDialog.Builder(this).setTitle(R.string.err_error_response).setMessage(error.getErrorString())
					.setPositiveButton(R.string.positive_button, null).show();
	}

	@Override
	public void onError() {
		progressDialog.dismiss();
		if (!notInScreen)
			new AlertDialog.Builder(this).setTitle(R.string.err_no_response_error)
					.setMessage(R.string.err_msg_no_response).setPositiveButton(R.string.positive_button, null).show();
	}

	@Override
	public void onProgressUpdate(int progress) {
		// The dialog closes once the timer reports 100 or more, whether or not a response callback
		// has run.
		if (progress >= 100)
			progressDialog.dismiss();
	}
}
