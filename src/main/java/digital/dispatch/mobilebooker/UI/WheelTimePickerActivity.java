package digital.dispatch.mobilebooker.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UserConfig;

/**
 * Picks the pickup date and time. It opens at "SELECTEDTIME" (epoch ms) of the "TIMEBDL" bundle
 * it is started with; OK returns RESULT_OK with the chosen minute under the same keys, Cancel or
 * Back returns RESULT_CANCELED. Times in the past are not refused here: validateBooking checks
 * them when the booking is sent.
 */
public class WheelTimePickerActivity extends Activity {

	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_wheel_time_picker);

		ActionBar actionBar = (ActionBar) findViewById(R.id.wheel_time_actionbar);
		actionBar.setTitle(R.string.wheel_time_title);

		Calendar cal = Calendar.getInstance();
		Bundle timeBundle = getIntent().getBundleExtra(MBDefinition.TIME_BUNDLE);
		if (timeBundle != null) {
			cal.setTimeInMillis(timeBundle.getLong(MBDefinition.TIME_SELECTED, cal.getTimeInMillis()));
		}

		mDatePicker = (DatePicker) findViewById(R.id.dp_pickup_date);
		mDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);

		mTimePicker = (TimePicker) findViewById(R.id.tp_pickup_time);
		mTimePicker.setIs24HourView(!UserConfig.isAmPM(this));
		mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		findViewById(R.id.btn_time_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOk();
			}
		});
		findViewById(R.id.btn_time_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void onOk() {
		// Clearing focus commits a value typed into a wheel's text field.
		mDatePicker.clearFocus();
		mTimePicker.clearFocus();

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);

		Bundle timeBundle = new Bundle();
		timeBundle.putLong(MBDefinition.TIME_SELECTED, cal.getTimeInMillis());
		Intent data = new Intent();
		data.putExtra(MBDefinition.TIME_BUNDLE, timeBundle);
		setResult(RESULT_OK, data);
		finish();
	}
}
