/*
 * Activity that shows a calendar date picker preselected at the day of a quit time and broadcasts
 * the chosen date. onCreate sends the user back to MainActivity when there is no session.
 * Otherwise it reads the "stopDate" extra as epoch seconds, cuts it to the start of its local day
 * and shows the dialog through MainActivity.fragmentManager. onResume then finishes the activity,
 * and onDateSet broadcasts the picked day, month and year as strings to this package.
 */
package de.dormelio.nichtraucher.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import de.dormelio.nichtraucher.MainActivity;
import de.dormelio.nichtraucher.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DatePicker extends AppCompatActivity implements CalendarDatePickerDialogFragment.OnDateSetListener {

	private com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment _datepicker;
	private Intent _intent;
	private Context appContext;


	@Override
	public void onDateSet(CalendarDatePickerDialogFragment view, int year, int monthOfYear, int dayOfMonth) {
		Log.e("DatePicker", "onDateSet");
		Log.e("DatePicker", "dayOfMonth " + dayOfMonth);
		Log.e("DatePicker", "monthOfYear " + monthOfYear);
		Log.e("DatePicker", "year " + year);

		// monthOfYear is zero-based, matching the minus one at setPreselectedDate. appContext
		// stays usable after this activity has finished.
		Intent intent = new Intent("android.intent.action.KonsumPage");
		intent.putExtra("functionName", "dateChanged");
		intent.putExtra("dayOfMonth", "" + dayOfMonth);
		intent.putExtra("monthOfYear", "" + monthOfYear);
		intent.putExtra("year", "" + year);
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
		_datepicker = new CalendarDatePickerDialogFragment();
		_datepicker.setThemeCustom(R.style.PickersRadialTimePickerDialogLight);
		_datepicker.setOnDateSetListener(this);

		// A missing extra makes parseLong throw; the value is in seconds and becomes milliseconds
		// here.
		String dateSrt = _intent.getStringExtra("stopDate");

		Long dateLong = Long.parseLong(dateSrt) * 1000;

		Long daysInMilliseconds = DateUtils.DAY_IN_MILLIS;

		// Truncate the timestamp to the start of its day in the device's default time zone, which
		// the formatters below use
		int zoneOffset = TimeZone.getDefault().getOffset(dateLong);
		// Example: with offset 3600000 and dateLong 90000000, the day index is 93600000 / 86400000
		// = 1, and the start of that day is 86400000 − 3600000 = 82800000.
		int dateDays = (int) Math.floor((dateLong + zoneOffset) / daysInMilliseconds);
		daysInMilliseconds = dateDays * daysInMilliseconds - zoneOffset;

		String str_dateLong = "" + daysInMilliseconds;

		// Without a locale argument these use the default locale and time zone, the same zone
		// whose offset was removed above.
		SimpleDateFormat format_yyyy = new SimpleDateFormat("yyyy");
		SimpleDateFormat format_MM = new SimpleDateFormat("MM");
		SimpleDateFormat format_dd = new SimpleDateFormat("dd");

		Date gmtDate = new Date();
		gmtDate.setTime(Long.parseLong(str_dateLong));

		String str_yyyy = format_yyyy.format(gmtDate);
		String str_MM = format_MM.format(gmtDate);
		String str_dd = format_dd.format(gmtDate);

		// The picker counts months from 0, so "03" becomes 2.
		_datepicker.setPreselectedDate(Integer.parseInt(str_yyyy), Integer.parseInt(str_MM) - 1, Integer.parseInt(str_dd));
		// Shown through MainActivity's fragment manager rather than this activity's own, because
		// onResume finishes this activity right away.
		_datepicker.show(MainActivity.fragmentManager, "DatePicker");


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {

		// Close this helper activity whenever it returns to the foreground
		Log.e("DatePicker", "onResume");

		onBackPressed();
		super.onResume();
	}

}
