package de.dormelio.nichtraucher.model;

import android.content.Context;
import android.os.Handler;

import androidx.databinding.BaseObservable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import de.dormelio.nichtraucher.R;

/**
 * Observable model that turns the quit start time into remaining time and a percentage for each of
 * 20 milestones and pushes them into bound properties.
 */
public class MilestoneModel extends BaseObservable {

	Context context;
	JSONArray milestones;
	String oxygenText;
	String tarText;
	String carbonText;
	String statusText;
	String sinceText;
	String moneySavedText;
	String cravingText;
	String healthText;
	String nextMilestoneText;
	String progressText;
	String lungText;
	String heartText;
	String cigarettesPerDayText;
	String priceText;
	String timeText;
	String ageText;
	String ratioText;
	String ticketText;
	String nicotineFreeText;
	String bodyText;
	String bloodText;
	String circulationText;
	String totalText;
	String weeklyText;
	String longestText;
	String premiumText;
	String nicotineText;
	String lifeText;
	String secondsText;
	String minutesText;
	String hoursText;
	String daysText;
	String moneyText;
	String yearsSavedText;
	String weeksSavedText;
	String secondsSavedText;
	String recoveryText;
	String cigarettesText;
	String sleepText;
	String tasteText;

	public MilestoneModel(Context context) {
		super();

		this.context = context;

		// Entries are offsets in seconds with 1123200 added; refreshProgress subtracts 1123200
		// again. E.g. 1209600 - 1123200 = 86400 s, one day after the start. The list must stay
		// ascending for progress to grow in order, and its length must match the 20 cases in
		// applyProgress.
		milestones = new JSONArray();
		milestones.put(1124400);
		milestones.put(1152000);
		milestones.put(1209600);
		milestones.put(1306800);
		milestones.put(1404000);
		milestones.put(1407000);
		milestones.put(1490400);
		milestones.put(1576800);
		milestones.put(6532440);
		milestones.put(13064880);
		milestones.put(19597320);
		milestones.put(26129760);
		milestones.put(31713120);
		milestones.put(32662200);
		milestones.put(63426240);
		milestones.put(95139360);
		milestones.put(126852480);
		milestones.put(158565600);
		milestones.put(316332000);
		milestones.put(474098400);

		// Runs once at construction with startTime still 0, so the first values are computed
		// against the epoch and stay that way until setStartTime and the next tick.
		refreshProgress();

	}

	/**
	 * Created on the constructing thread, so the tick posts to that thread's looper; the object
	 * must be built on a thread that has one, normally the main thread.
	 */
	public Handler handler = new Handler();

	public long startTime = 0;
	public boolean timerRunning = false;

	private void refreshProgress() {

		for (int i = 0; i < milestones.length(); i++) {
			int milestone = 0;
			try {
				milestone = milestones.getInt(i);
			} catch (JSONException e) { }
			// Seconds since the epoch; startTime must be in seconds too, or the difference is off
			// by a factor of 1000.
			long now = Math.round(Math.floor((new Date().getTime() / 1000)));

			long remaining = (startTime * 1) + ((milestone - 1123200) * 1) - now;
			String progress;
			String time;
			if (remaining > 0) {
				String freigeschaltetin = context.getResources().getString(R.string.freigeschaltetin);
				time = freigeschaltetin + "\n" + formatRemaining(remaining);
				// Elapsed share of the milestone span as a whole percent. E.g. offset 86400 and
				// 43200 s elapsed gives 50. If startTime is in the future the value goes negative.
				progress = "" + Math.round((now - startTime) / ((double) (milestone - 1123200)) * 100);
			} else {
				// A remaining time of exactly 0 already counts as reached.
				time = context.getResources().getString(R.string.erledigt);
				progress = "100";
			}
			// Passes a 1-based index, so the first entry of the list goes to case 1.
			applyProgress(i + 1, time, progress);
		}

	}

	// Ergebnis eines Meilensteins (1-basiert) in die passenden Felder schreiben
	private void applyProgress(int index, String time, String progress) {
		// Each case writes the countdown and the percentage into a fixed pair of properties; the
		// pairing follows the case number, not the field names. An index outside 1 to 20 is
		// ignored.
		switch (index) {
			case 1:
				setTotalText(time);
				setCirculationText(progress);
				break;
			case 2:
				setCigarettesPerDayText(time);
				setDaysText(progress);
				break;
			case 3:
				setTimeText(time);
				setHoursText(progress);
				break;
			case 4:
				setAgeText(time);
				setMinutesText(progress);
				break;
			case 5:
				setRatioText(time);
				setSecondsText(progress);
				break;
			case 6:
				setTicketText(time);
				setNicotineText(progress);
				break;
			case 7:
				setNicotineFreeText(time);
				setLifeText(progress);
				break;
			case 8:
				setBodyText(time);
				setLongestText(progress);
				break;
			case 9:
				setBloodText(time);
				setPremiumText(progress);
				break;
			case 10:
				setWeeklyText(time);
				setOxygenText(progress);
				break;
			case 11:
				setStatusText(time);
				setTarText(progress);
				break;
			case 12:
				setSinceText(time);
				setCarbonText(progress);
				break;
			case 13:
				setMoneySavedText(time);
				setSleepText(progress);
				break;
			case 14:
				setCravingText(time);
				setTasteText(progress);
				break;
			case 15:
				setHealthText(time);
				setRecoveryText(progress);
				break;
			case 16:
				setNextMilestoneText(time);
				setCigarettesText(progress);
				break;
			case 17:
				setProgressText(time);
				setSecondsSavedText(progress);
				break;
			case 18:
				setLungText(time);
				setWeeksSavedText(progress);
				break;
			case 19:
				setHeartText(time);
				setYearsSavedText(progress);
				break;
			case 20:
				setPriceText(time);
				setMoneyText(progress);
				break;
		}
	}

	// Zeit richtig formaitieren
	private String formatRemaining(long remaining) {
		// Despite the name the input is in seconds, as the divisors 86400, 3600 and 60 show. E.g.
		// 90061 gives "1d 1h 1m 1s". The int cast limits the input to about 68 years.
		int remainingMilisekunden = (int) remaining;
		int tage = (int) Math.floor(remainingMilisekunden / 86400);
		remainingMilisekunden = remainingMilisekunden % 86400;
		int stunden = (int) Math.floor(remainingMilisekunden / 3600);
		remainingMilisekunden = remainingMilisekunden % 3600;
		int minuten = (int) Math.floor(remainingMilisekunden / 60);
		int sekunden = (remainingMilisekunden % 60);

		String remainingText = tage + "d " + stunden + "h " + minuten + "m " + sekunden + "s";
		return remainingText;
	}

	/**
	 * Sets the value only; nothing is recomputed or notified until the next tick with timerRunning
	 * true.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getRecoveryText() {
		return recoveryText;
	}

	public void setRecoveryText(String recoveryText) {
		this.recoveryText = recoveryText;
		notifyPropertyChanged(62);
	}

	public String getCigarettesText() { return cigarettesText; }

	public void setCigarettesText(String cigarettesText) {
		this.cigarettesText = cigarettesText;
		notifyPropertyChanged(63);
	}

	public String getSecondsSavedText() { return secondsSavedText; }

	public void setSecondsSavedText(String secondsSavedText) {
		this.secondsSavedText = secondsSavedText;
		notifyPropertyChanged(56);
	}

	public String getWeeksSavedText() {
		return weeksSavedText;
	}

	public void setWeeksSavedText(String weeksSavedText) {
		this.weeksSavedText = weeksSavedText;
		notifyPropertyChanged(57);
	}

	public String getYearsSavedText() {
		return yearsSavedText;
	}

	public void setYearsSavedText(String yearsSavedText) {
		this.yearsSavedText = yearsSavedText;
		notifyPropertyChanged(58);
	}

	public String getDaysText() {
		return daysText;
	}

	public void setDaysText(String daysText) {
		this.daysText = daysText;
		notifyPropertyChanged(39);
	}

	public String getMoneyText() {
		return moneyText;
	}

	public void setMoneyText(String moneyText) {
		this.moneyText = moneyText;
		notifyPropertyChanged(50);
	}

	public String getHoursText() {
		return hoursText;
	}

	public void setHoursText(String hoursText) {
		this.hoursText = hoursText;
		notifyPropertyChanged(41);
	}

	public String getMinutesText() {
		return minutesText;
	}

	public void setMinutesText(String minutesText) {
		this.minutesText = minutesText;
		notifyPropertyChanged(36);
	}

	public String getSecondsText() {
		return secondsText;
	}

	public void setSecondsText(String secondsText) {
		this.secondsText = secondsText;
		notifyPropertyChanged(37);
	}

	public String getNicotineText() {
		return nicotineText;
	}

	public void setNicotineText(String nicotineText) {
		this.nicotineText = nicotineText;
		notifyPropertyChanged(32);
	}

	public String getLifeText() {
		return lifeText;
	}

	public void setLifeText(String lifeText) {
		this.lifeText = lifeText;
		notifyPropertyChanged(33);
	}

	public String getLongestText() {
		return longestText;
	}

	public void setLongestText(String longestText) {
		this.longestText = longestText;
		notifyPropertyChanged(29);
	}

	public String getPremiumText() {
		return premiumText;
	}

	public void setPremiumText(String premiumText) {
		this.premiumText = premiumText;
		notifyPropertyChanged(31);
	}

	public String getTotalText() {
		return totalText;
	}

	public void setTotalText(String totalText) {
		this.totalText = totalText;
		notifyPropertyChanged(27);
	}

	public String getWeeklyText() {
		return weeklyText;
	}

	public void setWeeklyText(String weeklyText) {
		this.weeklyText = weeklyText;
		notifyPropertyChanged(12);
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
		notifyPropertyChanged(11);
	}

	public String getSinceText() {
		return sinceText;
	}

	public void setSinceText(String sinceText) {
		this.sinceText = sinceText;
		notifyPropertyChanged(14);
	}

	public String getMoneySavedText() {
		return moneySavedText;
	}

	public void setMoneySavedText(String moneySavedText) {
		this.moneySavedText = moneySavedText;
		notifyPropertyChanged(13);
	}

	public String getCravingText() {
		return cravingText;
	}

	public void setCravingText(String cravingText) {
		this.cravingText = cravingText;
		notifyPropertyChanged(16);
	}

	public String getHealthText() {
		return healthText;
	}

	public void setHealthText(String healthText) {
		this.healthText = healthText;
		notifyPropertyChanged(15);
	}

	public String getNextMilestoneText() {
		return nextMilestoneText;
	}

	public void setNextMilestoneText(String nextMilestoneText) {
		this.nextMilestoneText = nextMilestoneText;
		notifyPropertyChanged(46);
	}

	public String getProgressText() {
		return progressText;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
		notifyPropertyChanged(44);
	}

	public String getLungText() {
		return lungText;
	}

	public void setLungText(String lungText) {
		this.lungText = lungText;
		notifyPropertyChanged(48);
	}

	public String getHeartText() {
		return heartText;
	}

	public void setHeartText(String heartText) {
		this.heartText = heartText;
		notifyPropertyChanged(47);
	}

	public String getCigarettesPerDayText() {
		return cigarettesPerDayText;
	}

	public void setCigarettesPerDayText(String cigarettesPerDayText) {
		this.cigarettesPerDayText = cigarettesPerDayText;
		notifyPropertyChanged(25);
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
		notifyPropertyChanged(30);
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
		notifyPropertyChanged(22);
	}

	public String getAgeText() {
		return ageText;
	}

	public void setAgeText(String ageText) {
		this.ageText = ageText;
		notifyPropertyChanged(21);
	}

	public String getRatioText() {
		return ratioText;
	}

	public void setRatioText(String ratioText) {
		this.ratioText = ratioText;
		notifyPropertyChanged(24);
	}

	public String getTicketText() {
		return ticketText;
	}

	public void setTicketText(String ticketText) {
		this.ticketText = ticketText;
		notifyPropertyChanged(23);
	}

	public String getNicotineFreeText() {
		return nicotineFreeText;
	}

	public void setNicotineFreeText(String nicotineFreeText) {
		this.nicotineFreeText = nicotineFreeText;
		notifyPropertyChanged(19);
	}

	public String getBodyText() {
		return bodyText;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
		notifyPropertyChanged(18);
	}

	public String getBloodText() {
		return bloodText;
	}

	public void setBloodText(String bloodText) {
		this.bloodText = bloodText;
		notifyPropertyChanged(20);
	}

	public String getCirculationText() {
		return circulationText;
	}

	public void setCirculationText(String circulationText) {
		this.circulationText = circulationText;
		notifyPropertyChanged(34);
	}

	public String getOxygenText() {
		return oxygenText;
	}

	public void setOxygenText(String oxygenText) {
		this.oxygenText = oxygenText;

		notifyPropertyChanged(1);
	}

	public String getTarText() {

		return tarText;
	}

	public void setTarText(String tarText) {
		this.tarText = tarText;

		notifyPropertyChanged(2);
	}

	public String getCarbonText() {

		return carbonText;
	}

	public void setCarbonText(String carbonText) {
		this.carbonText = carbonText;

		notifyPropertyChanged(3);
	}

	public String getSleepText() { return sleepText; }

	public void setSleepText(String sleepText) {
		this.sleepText = sleepText;
		notifyPropertyChanged(59);
	}

	public String getTasteText() { return tasteText; }

	public void setTasteText(String tasteText) {
		this.tasteText = tasteText;
		notifyPropertyChanged(60);
	}

	/**
	 * Reposts itself every second whether or not timerRunning is set, so it keeps running until
	 * removed from the handler; clearing timerRunning only pauses the refresh.
	 */
	public Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (timerRunning) {
				refreshProgress();
			}
			handler.postDelayed(this, 1000); // jede Sekunde erneut ausführen
		}
	};
}
