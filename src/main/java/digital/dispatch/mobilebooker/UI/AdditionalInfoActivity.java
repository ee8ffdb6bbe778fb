/*
 * Lets the user edit the free-text additional info for a booking and hands it back to the calling
 * screen. The text arrives and leaves in a Bundle stored under the same extra and key names. The
 * Save action starts with the inactive icon, and the first text change replaces it with the active
 * one and sets isModified. Saving returns RESULT_OK with the text only when the field was
 * modified; otherwise a dialog says nothing changed. While the screen is open it listens for local
 * GCM message broadcasts and checks for late trips on each resume.
 */
package digital.dispatch.mobilebooker.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;

public class AdditionalInfoActivity extends Activity {

	/**
	 * Taken from the application if it has one, otherwise a new handler is built; it is used only
	 * by the GCM receiver and the late-trip check.
	 */
	private DatabaseHandler mDb;
	
	/**
	 * Flips to true once, on the first text change, and is never reset, so text edited back to its
	 * start still counts as modified.
	 */
	private boolean isModified = false;
	private BroadcastReceiver bcReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_additional_info);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		MobileBookerApp app = (MobileBookerApp)getApplication();
		mDb = app.getDatabase();
		
		if (mDb == null)
			mDb = new DatabaseHandler(this);
		
		// May be null when the caller sends no bundle; the field then simply starts empty.
		Bundle dataBundle = getIntent().getBundleExtra(MBDefinition.ADDITIONAL_INFO_BUNDLE);
		
		final EditText addInfo = (EditText)findViewById(R.id.edt_additional_info);
		final Button btnClear = (Button)findViewById(R.id.btn_clear);
		final Button btnCancel = (Button)findViewById(R.id.btn_cancel);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.additional_info_actionbar);
	    actionBar.addAction(new ActionBar.IntentAction(this, null, R.drawable.save_book_btn_invalid, false, getResources().getString(R.string.save)),
	                new actionBtnListener());
	    actionBar.setTitle(getResources().getString(R.string.additional_info));
	    
	    if (addInfo != null) {
	    	if (dataBundle != null) {
	    		addInfo.setText(dataBundle.getString(MBDefinition.ADDITIONAL_INFO_TEXT));
	    	}
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			// The watcher is added after the prefilled setText above, so the initial text does not
			// mark the screen modified.
			addInfo.addTextChangedListener(new InfoTextChangeListener());
	    }
			
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearText();		
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller receives the default cancelled result
				// and keeps its old text.
				finish();
			}
		});
	    
		// listen to incoming GCM messages
		bcReceiver = CommonUtilities.getGenericReceiver(this, mDb);
		// Registered here and unregistered in onDestroy; both calls must stay paired to the same
		// receiver object.
		LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver, new IntentFilter(CommonUtilities.gcmType.message.toString()));
	    
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// check for a late booking to notify user
		CommonUtilities.checkLateTrip(this, mDb, -1);
		
		super.onResume();
	}
	
	/**
	 * Clears only when there is text, so Clear on an empty field fires no text change and does not
	 * enable Save.
	 */
	private void clearText() {
		if (!((EditText)findViewById(R.id.edt_additional_info)).getText().toString().equalsIgnoreCase(""))
				((EditText)findViewById(R.id.edt_additional_info)).setText("");
	}
	
	/**
	 * Called on every keystroke, but only the first call rebuilds the action bar: it removes the
	 * inactive Save action and adds one with the valid background.
	 */
	public void textChanged() {
		if (!isModified) {
			ActionBar actionBar = (ActionBar)findViewById(R.id.additional_info_actionbar);
			actionBar.removeAllActions();
		    actionBar.addAction(new ActionBar.IntentAction(this, null, R.drawable.selector_valid_btn_bg, false, getResources().getString(R.string.save)),
		                new actionBtnListener());
		    
		    isModified = true;
		}
	}
	
	private class InfoTextChangeListener implements TextWatcher {
		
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
	
	private class actionBtnListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			saveAndBack();
		}

	}
	
	/**
	 * Returns RESULT_OK with the text in a Bundle, for example "Ring twice" under
	 * ADDITIONAL_INFO_TEXT, but only once the field has changed.
	 */
	private void saveAndBack() {
		if (isModified) {
			Intent InfoIntent = new Intent();
			Bundle InfoBundle = new Bundle();
			String info = ((EditText) findViewById(R.id.edt_additional_info))
					.getText().toString();
			InfoBundle.putString(MBDefinition.ADDITIONAL_INFO_TEXT, info);
			InfoIntent.putExtra(MBDefinition.ADDITIONAL_INFO_BUNDLE, InfoBundle);

			setResult(RESULT_OK, InfoIntent);

			finish();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.not_change)
					.setMessage(R.string.add_info_unchange)
					.setPositiveButton(R.string.positive_button, null).show();
		}
	}
	
}
