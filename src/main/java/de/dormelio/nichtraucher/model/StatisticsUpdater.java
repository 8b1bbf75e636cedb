/*
 * Turns a user's quit-smoking settings into display strings that refresh once a second through
 * Android data binding. setUserData copies the settings out of a JSON object. tickRunnable, once
 * posted to handler, reposts itself every 1000 ms and calls updateStatistics while running is
 * true. updateStatistics derives elapsed time, avoided cigarettes, saved money and time, and
 * substance amounts, then hands each string to a setter that notifies observers.
 */
package de.dormelio.nichtraucher.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.databinding.BaseObservable;

import de.dormelio.nichtraucher.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsUpdater extends BaseObservable {


	/**
	 * Used for string resources and for sending the relogin broadcast, and held for this object's
	 * whole lifetime.
	 */
	Context context;
	Locale locale;
	String currencyCode;

	public StatisticsUpdater(Context context, Activity activity) {
		this.context = context;

		// Only the currency choice follows the device locale; every number and date below is
		// formatted with Locale.GERMANY.
		locale = this.context.getResources().getConfiguration().locale;
		// Currency.getInstance throws IllegalArgumentException when the device locale has no
		// supported country; the prices are then shown in euros.
		try {
			currencyCode = Currency.getInstance(locale).getCurrencyCode();
		} catch (IllegalArgumentException e) {
			currencyCode = Currency.getInstance(Locale.GERMANY).getCurrencyCode();
		}
	}

	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so that thread
	 * needs one, and every tick runs there.
	 */
	public Handler handler = new Handler();
	/**
	 * Gates only the recalculation: the runnable keeps rescheduling itself while this is false, so
	 * stopping the loop takes handler.removeCallbacks(tickRunnable).
	 */
	public boolean running = false;

	/**
	 * Expected as "yyyy-MM-dd HH:mm:ss". The empty default fails to parse, which shows "-" as the
	 * join date and starts the relogin path in updateStatistics.
	 */
	public String joinedAt = "";
	/**
	 * Together with updateCount this makes the relogin broadcast fire at most once. A join time
	 * that fails to parse on the first update sets this flag, and the second update, seeing
	 * updateCount 1, sends the broadcast.
	 */
	public boolean isUpdate = false;
	public int updateCount = 0;

	/**
	 * Quit moment in seconds since the epoch; it is multiplied by 1000 only to build a Date.
	 */
	public long stopSmokeTime = 0;
	/**
	 * The saved-money sum divides by 100, so this is held in hundredths of the currency unit.
	 */
	public int pricePerPack = 0;
	public int cigarettesPerDay = 0;
	public int minutesPerCigarette = 0;
	public int relapseCigarettes = 0;
	/**
	 * A value of 0 makes the per-cigarette price Infinity or NaN as a float rather than throwing,
	 * and that result is formatted as is.
	 */
	public int cigarettesPerPack = 0;

	/**
	 * Multipliers per avoided cigarette. Factor 1 feeds tarSavedMg with an extra × 10. Substances
	 * 11, 12 and 13 take factors 13, 14 and 12 in that order.
	 */
	public double substanceFactor1 = 1.4;
	public double substanceFactor2 = 0.97;
	public double substanceFactor3 = 1.3;
	public double substanceFactor4 = 0.64;
	public double substanceFactor5 = 0.61;
	public double substanceFactor6 = 0.04;
	public double substanceFactor7 = 0.05;
	public double substanceFactor8 = 0.02;
	public double substanceFactor9 = 0.041;
	public double substanceFactor10 = 0.18;
	public double substanceFactor11 = 3.91;
	public double substanceFactor12 = 640.14;
	public double substanceFactor13 = 1.31;
	public double substanceFactor14 = 0.041;

	String joinedSinceText;
	String quitDateText;
	String smokeFreeDuration;
	String savedMoneyText;
	String savedTimeText;
	String avoidedCigarettesText;
	String ruckFallCountText;
	String tarSavedMg;
	String substance1Mg;
	String substance2Mg;
	String substance3Mg;
	String substance4Mg;
	String substance5Mg;
	String substance6Mg;
	String substance7Mg;
	String substance8Mg;
	String substance9Mg;
	String substance10Mg;
	String substance11Ug;
	String substance12Ug;
	String substance13Ug;

	JSONObject userData;
	String logTag = "StatistikeModel";

	/**
	 * Must be posted once, for example with handler.post(tickRunnable), to start. Posting it again
	 * starts a second self-repeating chain, so updates then run twice a second.
	 */
	public Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (running) {
				updateStatistics();
			}
			handler.postDelayed(this, 1000);
		}
	};


	/**
	 * Rebuilds every display string from the current fields and passes each through its setter, so
	 * observers are notified on every call even when a value is unchanged. Each call also advances
	 * updateCount, which drives the one-time relogin check.
	 */
	private void updateStatistics() {

		SimpleDateFormat tf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
		String currentDate = tf.format(new Date());
		// On the second call after a failed join-time parse, broadcasts functionName
		// "reloginOldUser" to this package only.
		if (isUpdate && updateCount == 1) {
			//reloginOldUser
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.putExtra("functionName", "reloginOldUser");
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		// Only on the very first call: a join time that cannot be parsed sets isUpdate.
		if (updateCount == 0 && !isUpdate) {
			try {
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
				Date firstDate = sd.parse(joinedAt);
				currentDate = tf.format(firstDate);
			} catch (ParseException e) {

				isUpdate = true;
				Log.e(logTag, "mIsUpdate " + isUpdate);
			}
		}
		updateCount++;
		// beigetretenAm = time in format dd.MM.yyyy
		String beigetretenAm = "-";
		try {
			SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
			Date inputDate = inputFormatter.parse(joinedAt);
			beigetretenAm = tf.format(inputDate);

		} catch (ParseException e) {
			Log.e(logTag, "ParseException " + e);
			Log.e(logTag, "ParseException m_beigetretenAm" + joinedAt);
		}
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

		Date gmtDate = new Date();
		gmtDate.setTime(stopSmokeTime * 1000);

		String quitDateStr = df.format(gmtDate);

		/**
		 Time elapsed since quitting
		 */

		long currentTime = Math.round(Math.floor(new Date().getTime() / 1000));
		// Elapsed whole seconds. If the quit moment lies in the future this is negative, and since
		// / and % truncate toward zero, every part below comes out negative too.
		long differTime = currentTime - stopSmokeTime;

		// Splits off 365-day years, then adds them back as days, so days is the total day count:
		// 90061 s gives 1d 1h 1m 1s.
		long year = differTime / (365 * 60 * 60 * 24);
		differTime = differTime % (365 * 60 * 60 * 24);
		double days = Math.floor(differTime / (60 * 60 * 24)) + (year * 365);
		differTime = differTime % (60 * 60 * 24);

		double hours = Math.floor(differTime / (60 * 60));
		differTime = differTime % (60 * 60);

		double minute = Math.floor(differTime / (60));
		differTime = differTime % 60;

		double sekunde = differTime;

		// Cigarettes per second, so the avoided count grows smoothly with every tick.
		float perDay = cigarettesPerDay / (24f * 3600f);

		// Avoided = rate × elapsed seconds − relapses. For example, 20 a day over 86400 s with 2
		// relapses gives 18. It goes negative when relapses exceed the expected count.
		float anzVermiedenZig = (perDay * (currentTime - stopSmokeTime)) - (relapseCigarettes);
		// With 800 per pack and 20 cigarettes per pack this is 40. The money text is then 40 × 18
		// / 100 = 7.2, shown as "7,2" followed by the currency code.
		float preisProZigarette = (float) pricePerPack / (float) cigarettesPerPack;

		NumberFormat f = NumberFormat.getNumberInstance(Locale.GERMANY);
		String numberFormat = f.format(anzVermiedenZig);
		String numberFormatPrice = NumberFormat.getNumberInstance(Locale.GERMANY).format(preisProZigarette * anzVermiedenZig / 100f) + " " + currencyCode;
		int gesamtZeit = 0;
		// The cast truncates the avoided count before multiplying: 18.7 avoided at 6 minutes each
		// gives 18 × 6 = 108, shown as "1h 48m".
		gesamtZeit = (int) anzVermiedenZig * minutesPerCigarette;
		int gesamtZeitH = (int) Math.floor(gesamtZeit / 60);
		int gesamtZeitM = (int) Math.floor(gesamtZeit % 60);
		String gesamtZeitStr = gesamtZeitH + "h " + gesamtZeitM + "m";

		// Each amount is its factor × the avoided count, formatted with German separators.
		double tarSavedMg = substanceFactor1 * anzVermiedenZig * 10;
		String tarSavedMgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(tarSavedMg);

		double substance1Mg = substanceFactor2 * anzVermiedenZig;
		String substance1MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance1Mg);

		double substance2Mg = substanceFactor3 * anzVermiedenZig;
		String substance2MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance2Mg);

		double substance3Mg = substanceFactor4 * anzVermiedenZig;
		String substance3MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance3Mg);

		double substance4Mg = substanceFactor5 * anzVermiedenZig;
		String substance4MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance4Mg);

		double substance5Mg = substanceFactor6 * anzVermiedenZig;
		String substance5MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance5Mg);

		double substance6Mg = substanceFactor7 * anzVermiedenZig;
		String substance6MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance6Mg);

		double substance7Mg = substanceFactor8 * anzVermiedenZig;
		String substance7MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance7Mg);

		double substance8Mg = substanceFactor9 * anzVermiedenZig;
		String substance8MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance8Mg);

		double substance9Mg = substanceFactor10 * anzVermiedenZig;
		String substance9MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance9Mg);

		double substance10Mg = substanceFactor11 * anzVermiedenZig;
		String substance10MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance10Mg);

		double substance11Mg = substanceFactor13 * anzVermiedenZig;
		String substance11MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance11Mg);

		double substance12Mg = substanceFactor14 * anzVermiedenZig;
		String substance12MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance12Mg);

		double substance13Mg = substanceFactor12 * anzVermiedenZig;
		String substance13MgStr = NumberFormat.getNumberInstance(Locale.GERMANY).format(substance13Mg);

		setJoinedSinceText(context.getResources().getString(R.string.beitritt) + " " + beigetretenAm);
		setQuitDateText(context.getResources().getString(R.string.aufgehoertam) + " " + quitDateStr);
		setSmokeFreeDuration((int) days + "d " + (int) hours + "h " + (int) minute + "m " + (int) sekunde + "s");

		setAvoidedCigarettesText(numberFormat);
		setRuckFallCountText("" + relapseCigarettes);
		setSavedMoneyText("" + numberFormatPrice);
		setSavedTimeText(gesamtZeitStr);

		setTarSavedMg(tarSavedMgStr + " mg");
		setSubstance1Mg(substance1MgStr + " mg");
		setSubstance2Mg(substance2MgStr + " mg");
		setSubstance3Mg(substance3MgStr + " mg");
		setSubstance4Mg(substance4MgStr + " mg");
		setSubstance5Mg(substance5MgStr + " mg");
		setSubstance6Mg(substance6MgStr + " mg");
		setSubstance7Mg(substance7MgStr + " mg");
		setSubstance8Mg(substance8MgStr + " mg");
		setSubstance9Mg(substance9MgStr + " mg");
		setSubstance10Mg(substance10MgStr + " mg");
		// These three are labelled with the micro sign; all the others use mg.
		setSubstance13Ug(substance13MgStr + " \u00B5g");
		setSubstance11Ug(substance11MgStr + " \u00B5g");
		setSubstance12Ug(substance12MgStr + " \u00B5g");

	}


	public String getSubstance8Mg() {
		return substance8Mg;
	}

	/**
	 * Loads the fields but leaves the display strings for the next tick to recompute.
	 */
	public void setUserData(JSONObject userData) {
		Log.e(logTag, "setUserData " + userData);
		this.userData = userData;
		loadUserData();
	}

	public void setSubstance8Mg(String substance8Mg) {
		this.substance8Mg = substance8Mg;
		// notifyPropertyChanged tells observers registered on id 45 to re-read this value; each
		// setter uses its own fixed id.
		notifyPropertyChanged(45);
	}

	public String getSubstance13Ug() {
		return substance13Ug;
	}

	public void setSubstance13Ug(String substance13Ug) {
		this.substance13Ug = substance13Ug;
		notifyPropertyChanged(42);
	}

	/**
	 * Unlike setUserData, this recomputes at once on the calling thread. That advances
	 * updateCount, so it can also trigger the relogin check.
	 */
	public void setRelapseCigarettes(int relapseCigarettes) {
		this.relapseCigarettes = relapseCigarettes;
		updateStatistics();
	}

	public String getJoinedSinceText() {
		return joinedSinceText;
	}

	public void setJoinedSinceText(String joinedSinceText) {
		this.joinedSinceText = joinedSinceText;
		notifyPropertyChanged(55);
	}

	public String getSubstance6Mg() {
		return substance6Mg;
	}

	public void setSubstance6Mg(String substance6Mg) {
		this.substance6Mg = substance6Mg;
		notifyPropertyChanged(5);
	}

	public String getSubstance11Ug() {
		return substance11Ug;
	}

	public void setSubstance11Ug(String substance11Ug) {
		this.substance11Ug = substance11Ug;
		notifyPropertyChanged(49);
	}

	public String getSubstance5Mg() {
		return substance5Mg;
	}

	public void setSubstance5Mg(String substance5Mg) {
		this.substance5Mg = substance5Mg;
		notifyPropertyChanged(4);
	}

	public String getSubstance7Mg() {
		return substance7Mg;
	}

	public void setSubstance7Mg(String substance7Mg) {
		this.substance7Mg = substance7Mg;
		notifyPropertyChanged(35);
	}

	public String getSavedMoneyText() {
		return savedMoneyText;
	}

	public void setSavedMoneyText(String savedMoneyText) {
		this.savedMoneyText = savedMoneyText;
		notifyPropertyChanged(9);
	}

	public String getRuckFallCountText() {
		return ruckFallCountText;
	}

	public void setRuckFallCountText(String ruckFallCountText) {
		this.ruckFallCountText = ruckFallCountText;
		notifyPropertyChanged(17);
	}

	public String getSubstance2Mg() {
		return substance2Mg;
	}

	public void setSubstance2Mg(String substance2Mg) {
		this.substance2Mg = substance2Mg;
		notifyPropertyChanged(28);
	}

	public String getSubstance3Mg() {
		return substance3Mg;
	}

	public void setSubstance3Mg(String substance3Mg) {
		this.substance3Mg = substance3Mg;
		notifyPropertyChanged(26);
	}

	public String getSubstance9Mg() {
		return substance9Mg;
	}

	public void setSubstance9Mg(String substance9Mg) {
		this.substance9Mg = substance9Mg;
		notifyPropertyChanged(43);
	}

	public String getSubstance10Mg() {
		return substance10Mg;
	}

	public void setSubstance10Mg(String substance10Mg) {
		this.substance10Mg = substance10Mg;
		notifyPropertyChanged(38);
	}

	public String getAvoidedCigarettesText() {
		return avoidedCigarettesText;
	}

	public void setAvoidedCigarettesText(String avoidedCigarettesText) {
		this.avoidedCigarettesText = avoidedCigarettesText;
		notifyPropertyChanged(8);
	}

	public String getSubstance1Mg() {
		return substance1Mg;
	}

	public void setSubstance1Mg(String substance1Mg) {
		this.substance1Mg = substance1Mg;
		notifyPropertyChanged(51);
	}

	public String getSmokeFreeDuration() {
		return smokeFreeDuration;
	}

	public void setSmokeFreeDuration(String smokeFreeDuration) {
		this.smokeFreeDuration = smokeFreeDuration;
		notifyPropertyChanged(6);
	}

	public String getSubstance4Mg() {
		return substance4Mg;
	}

	public void setSubstance4Mg(String substance4Mg) {
		this.substance4Mg = substance4Mg;
		notifyPropertyChanged(54);
	}

	public String getQuitDateText() {
		return quitDateText;
	}

	public void setQuitDateText(String quitDateText) {
		this.quitDateText = quitDateText;
		notifyPropertyChanged(61);
	}

	public String getSubstance12Ug() {
		return substance12Ug;
	}

	public void setSubstance12Ug(String substance12Ug) {
		this.substance12Ug = substance12Ug;
		notifyPropertyChanged(40);
	}

	public String getTarSavedMg() {
		return tarSavedMg;
	}

	public void setTarSavedMg(String tarSavedMg) {
		this.tarSavedMg = tarSavedMg;
		notifyPropertyChanged(52);
	}

	public String getSavedTimeText() {
		return savedTimeText;
	}

	public void setSavedTimeText(String savedTimeText) {
		this.savedTimeText = savedTimeText;
		notifyPropertyChanged(10);
	}

	/**
	 * Stops at the first missing key or non-numeric value. Fields read before that keep their new
	 * values, and the rest keep their old ones. A null userData throws NullPointerException.
	 */
	public void loadUserData() {
		try {
			// JSONObject.get throws JSONException for a missing key. toString accepts a value
			// stored either as a JSON number or as a numeric string.
			joinedAt = userData.get("time").toString();
			stopSmokeTime = Long.parseLong(userData.get("stopSmokeData").toString());
			pricePerPack = Integer.parseInt(userData.get("preisProSchachtel").toString());
			cigarettesPerDay = Integer.parseInt(userData.get("zigarettenProTag").toString());
			minutesPerCigarette = Integer.parseInt(userData.get("zeitProZigarette").toString());
			cigarettesPerPack = Integer.parseInt(userData.get("zigarettenProSchachtel").toString());
			relapseCigarettes = Integer.parseInt(userData.get("ruckFallZigarette").toString());
		} catch (JSONException | NumberFormatException e) {
			Log.e(logTag, "setUserDataValues JSONException " + e);
		}


	}
}
