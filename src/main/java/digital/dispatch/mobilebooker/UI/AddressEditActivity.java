/*
 * Lets the user correct the unit number and address text picked on a map and sends both back to
 * the caller. Input arrives in the MAP_ADDRESS_BUNDLE extra, and leading spaces are stripped from
 * the address. When the address starts with a numeric token followed by more text, that token is
 * preselected so typing replaces the street number. The first change in either field swaps the
 * Save icon for the active one and sets mModified. Save then returns both strings in a new Bundle,
 * or just finishes when nothing changed. The activity is also the action bar's home action, which
 * hides the keyboard and closes the screen.
 */
package digital.dispatch.mobilebooker.UI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.Util.Logger;

public class AddressEditActivity extends Activity implements ActionBar.Action {
	static final String TAG = "BookingMap";

	private EditText mUnitNumEdit, mAddrEdit;
	
	private DatabaseHandler mDb;
	private BroadcastReceiver bcReceiver;
	
	private String mUnitNum, mAddrDetail;
	private int mAddrType;
	/**
	 * Set by the first change in either field and never cleared; it decides whether onSave returns
	 * a result.
	 */
	private boolean mModified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.page_address_edit);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
	    // Init Database Objects
		MobileBookerApp app = (MobileBookerApp)getApplication();
		mDb = app.getDatabase();
		
		if (mDb == null)
			mDb = new DatabaseHandler(this);

		// The launching intent must carry this bundle, because its fields are read next with no
		// null check.
		Bundle dataBundle = getIntent().getBundleExtra(MBDefinition.MAP_ADDRESS_BUNDLE);
		
		// unpack passed data
		mAddrType = dataBundle.getInt(MBDefinition.MAP_ADDRESS_TYPE);
		mUnitNum = dataBundle.getString(MBDefinition.MAP_ADDRESS_UNIT_NUM);
		String addrDetail = dataBundle.getString(MBDefinition.MAP_ADDRESS_DETAIL);
		Logger.v(TAG, "mUnitNum = " + mUnitNum);
		Logger.v(TAG, "mAddrDetail = " + addrDetail);
		
		if (addrDetail != null) {
			// Removes only leading space characters, so "  12 Main St" becomes "12 Main St"; tabs
			// and trailing spaces are kept.
			mAddrDetail = addrDetail.replaceFirst("^[ ]+", "");
		} else
			mAddrDetail = null;
		
		// get views
		mUnitNumEdit = (EditText)findViewById(R.id.edt_apt_num);
		mAddrEdit = (EditText)findViewById(R.id.edt_address);
		
		// Bind Action bar buttons
		ActionBar actionBar = (ActionBar)findViewById(R.id.address_edit_actionbar);
	    actionBar.addAction(new ActionBar.IntentAction(this, null, R.drawable.save_book_btn_invalid, false, getResources().getString(R.string.save)),
	                new actionBtnListener());
	    actionBar.setTitle(R.string.edit_address);
	    actionBar.setHomeAction(this);
	    
	    Button btnClear = (Button) findViewById(R.id.btn_addr_edit_clr);
	    btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClear();
			}
		});
		
		if (mUnitNum != null)
			mUnitNumEdit.setText(mUnitNum);
		
		if (mAddrDetail != null) {
			String strNum = extractStreetNumFromString(mAddrDetail);
			// do not include 'loading address' string message
			if (!mAddrDetail.equalsIgnoreCase(getResources().getString(R.string.loading_address_msg)))
				mAddrEdit.setText(mAddrDetail);
			// Selects the street number so the next keystroke replaces it; for "12 Main St" the
			// selection is 0 to 2, covering "12".
			if (strNum != null && strNum.length() > 0)
				mAddrEdit.setSelection(0, strNum.length());
		}
		// The watcher is attached after setText so prefilling does not mark the screen
		// modified.
		mAddrEdit.addTextChangedListener(new AddressTextChangeListener());
			
		// Like the address watcher, this one is added after the unit text is prefilled, so the
		// prefill does not count as an edit.
		mUnitNumEdit.addTextChangedListener(new UnitTextChangeListener());
		
		// listen to incoming GCM messages
		bcReceiver = CommonUtilities.getGenericReceiver(this, mDb);
		LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver, new IntentFilter(CommonUtilities.gcmType.message.toString()));
	}
	
	private class actionBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onSave();
		}
	}
	
	private class AddressTextChangeListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			textChanged();
		}
	}
	
	private class UnitTextChangeListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			textChanged();
		}
	}
	
	private void onClear() {
		// When both fields are already empty nothing is set, which keeps a Clear on an empty form
		// from enabling Save.
		if (!mAddrEdit.getText().toString().equalsIgnoreCase("")
				||!mUnitNumEdit.getText().toString().equalsIgnoreCase("")) {
			mAddrEdit.setText("");
			mUnitNumEdit.setText("");
		}
	}
	
	private void onSave() {
		// Hiding the keyboard uses the focused view's window token, so a view must hold focus at
		// this point.
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				getCurrentFocus().getWindowToken(), 0);
		
		Logger.v(TAG, "Unit = " + mUnitNumEdit.getText());
		Logger.v(TAG, "Address = " + mAddrEdit.getText());
		
		// The fields are copied from the edits in both branches, but they reach the caller only
		// when mModified is set.
		mUnitNum = mUnitNumEdit.getText().toString();
		mAddrDetail = mAddrEdit.getText().toString();
		if (mModified) {
			// return to map with new address details
			Intent addrIntent = new Intent();
			Bundle addrBundle = new Bundle();
			addrBundle.putString(MBDefinition.MAP_ADDRESS_UNIT_NUM, mUnitNum);
			addrBundle.putString(MBDefinition.MAP_ADDRESS_DETAIL, mAddrDetail);
			addrIntent.putExtra(MBDefinition.MAP_ADDRESS_EDIT_BUNDLE, addrBundle);
			setResult(RESULT_OK, addrIntent);
			finish();
		} else {
			// With no setResult call, the caller gets the default cancelled result and keeps its
			// previous address.
			finish();
		}
	}
	
	/**
	 * Only the first call does any work: it replaces the inactive Save action with the active one
	 * and sets mModified.
	 */
	public void textChanged() {
		if (!mModified) {
			ActionBar actionBar = (ActionBar) findViewById(R.id.address_edit_actionbar);
			actionBar.removeAllActions();
			actionBar.addAction(new ActionBar.IntentAction(this, null,
						R.drawable.selector_valid_btn_bg, false, getResources()
								.getString(R.string.save)),
						new actionBtnListener());

			mModified = true;
		}
	}
	
	/**
	 * Splits on single spaces and returns the first token only when at least one more token
	 * follows and the first one parses as a number. "12 Main St" gives "12", while "12" alone,
	 * "Main St" and null all give null.
	 */
	private String extractStreetNumFromString(String addrStr) {
		String s = null;
		String streetNum;
		boolean bResult = false;
		
		if (addrStr != null) {
			String addrComp[] = addrStr.split(" ");
			streetNum = addrComp[0];	// pre assign just incase
			if (addrComp.length > 1) {
				streetNum = addrComp[0];
				if (isNumeric(streetNum))
					bResult = true;
			}
			
			if (bResult)
				s = streetNum;
		}
		
		return s;
	}
	
	/**
	 * Anything that Double.parseDouble accepts counts as numeric, so "12.5" and "1e3" pass but
	 * "12A" does not.
	 */
	private boolean isNumeric(String str)
	{
	    boolean bResult = false;
		try {
	        Double.parseDouble(str);
	        bResult = true;
	    } catch(NumberFormatException e){
	    }
	    return bResult;
	}
	
	@Override
	protected void onResume() {
		
		// Assumes the focused view is one of the EditText fields, since the result is cast and
		// then dereferenced by the log lines.
		EditText v = (EditText)getCurrentFocus();
		Logger.v(TAG, "v.class=" + v.getClass());
		Logger.v(TAG, "v.class.name=" + v.getClass().getName());
				
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard's visibility each time the screen resumes.
		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
		
		// check for a late booking to notify user
		CommonUtilities.checkLateTrip(this, mDb, -1);
	
		super.onResume();
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		return super.onCreateView(name, context, attrs);
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
		
		super.onDestroy();
	}

	/**
	 * With performAction, getText and isImageButton, this implements the home action set in
	 * onCreate: a back icon with no text label.
	 */
	@Override
	public int getDrawable() {
		return R.drawable.btn_back;
	}

	/**
	 * Hides the keyboard first, which needs a focused view, then finishes without a result, like
	 * Save when nothing changed.
	 */
	@Override
	public void performAction(View view) {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				getCurrentFocus().getWindowToken(), 0);
		finish();
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public boolean isImageButton() {
		return false;
	}

}
