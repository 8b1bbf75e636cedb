/*
 * Activity that shows a 24-hour radial time picker preset to the hour and minute of a quit time
 * and broadcasts the chosen time. onCreate redirects to MainActivity when there is no session.
 * Otherwise it reads the "stopTime" extra as epoch seconds, formats the hour and minute in the
 * default time zone and shows the dialog through MainActivity.fragmentManager. onResume then
 * finishes the activity.
 */
package de.dormelio.nichtraucher.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import de.dormelio.nichtraucher.MainActivity;
import de.dormelio.nichtraucher.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimePicker extends AppCompatActivity implements RadialTimePickerDialogFragment.OnTimeSetListener {

	private RadialTimePickerDialogFragment _timepicker;
	private Intent _intent;
	private Context appContext;

	@Override
	public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
		Log.e("TimePicker", "onDateSet");
		Log.e("TimePicker", "hourOfDay " + hourOfDay);
		Log.e("TimePicker", "minute " + minute);

		// hourOfDay runs from 0 to 23. Both values travel as strings under the same action the
		// date picker uses, told apart only by functionName.
		Intent intent = new Intent("android.intent.action.KonsumPage");
		intent.putExtra("functionName", "timeChanged");
		intent.putExtra("hourOfDay", "" + hourOfDay);
		intent.putExtra("minute", "" + minute);
		intent.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(intent);
	}


	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MainActivity.userSession == null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		_intent = getIntent();
		appContext = getApplicationContext();
		findViewById(android.R.id.content);
		String dateSrt = _intent.getStringExtra("stopTime");
		// A missing extra makes parseLong throw; the seconds become milliseconds here.
		Long unixTime = Long.parseLong(dateSrt) * 1000;

		// Locale.GERMANY fixes only the digits; the hour comes from the device's default time
		// zone.
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.GERMANY);
		SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.GERMANY);

		Date gmtDate = new Date();
		gmtDate.setTime(unixTime);

		String _hours = hourFormat.format(gmtDate);
		String _minut = minuteFormat.format(gmtDate);

		_timepicker = new RadialTimePickerDialogFragment();

		_timepicker.setForced24hFormat();
		_timepicker.setStartTime(Integer.parseInt(_hours), Integer.parseInt(_minut));
		_timepicker.setOnTimeSetListener(this);
		_timepicker.setThemeCustom(R.style.PickersRadialTimePickerDialogLight);
		_timepicker.show(MainActivity.fragmentManager, "TimePicker");


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {

		// Close this helper activity whenever it returns to the foreground
		Log.e("TimePicker", "onResume");

		// This closes the activity on its first resume, while the dialog lives in MainActivity's
		// fragment manager.
		onBackPressed();
		super.onResume();
	}
}
