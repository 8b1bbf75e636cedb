/*
 * Computes a countdown text and a percentage since a start time for each of twenty fixed
 * milestones, and publishes them as observable properties for data binding. refreshProgress turns
 * each entry of the milestones array into an offset in seconds from startTime and compares it with
 * the current time. It passes the results to applyProgress, whose setters each call
 * notifyPropertyChanged. tickRunnable repeats this every second on handler while timerRunning is
 * true. The caller sets startTime and timerRunning and must post tickRunnable the first time,
 * after which it reposts itself.
 */
package de.dormelio.nichtraucher.model;

import android.content.Context;
import android.os.Handler;

import androidx.databinding.BaseObservable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import de.dormelio.nichtraucher.R;

public class MilestoneModel extends BaseObservable {

	/**
	 * Used only to look up the two status strings in refreshProgress.
	 */
	Context context;
	JSONArray milestones;
	/**
	 * Each milestone has a Time string (a countdown or the done text) and a Progress string (a
	 * whole-number percentage). They stay null until refreshProgress runs, which the constructor
	 * does once.
	 */
	String milestone10Progress;
	String milestone11Progress;
	String milestone12Progress;
	String milestone11Time;
	String milestone12Time;
	String milestone13Time;
	String milestone14Time;
	String milestone15Time;
	String milestone16Time;
	String milestone17Time;
	String milestone18Time;
	String milestone19Time;
	String milestone2Time;
	String milestone20Time;
	String milestone3Time;
	String milestone4Time;
	String milestone5Time;
	String milestone6Time;
	String milestone7Time;
	String milestone8Time;
	String milestone9Time;
	String milestone1Progress;
	String milestone1Time;
	String milestone10Time;
	String milestone8Progress;
	String milestone9Progress;
	String milestone6Progress;
	String milestone7Progress;
	String milestone5Progress;
	String milestone4Progress;
	String milestone3Progress;
	String milestone2Progress;
	String milestone20Progress;
	String milestone19Progress;
	String milestone18Progress;
	String milestone17Progress;
	String milestone15Progress;
	String milestone16Progress;
	String milestone13Progress;
	String milestone14Progress;

	public MilestoneModel(Context context) {
		super();

		this.context = context;

		// The twenty values are in ascending order. applyProgress numbers them from 1 in this
		// order, so inserting or reordering one shifts the properties of every later milestone.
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

		// Runs with startTime still 0, because the field initializers below run before the
		// constructor body. Each remaining value is then the offset minus the current epoch
		// second, so every milestone whose offset is below that shows as done.
		refreshProgress();

	}

	/**
	 * Handler() binds to the Looper of the thread that creates the model, so construction must
	 * happen on a thread with a Looper; tickRunnable then runs on that thread.
	 */
	public Handler handler = new Handler();

	/**
	 * Epoch time in seconds, since refreshProgress subtracts it from the current milliseconds
	 * divided by 1000.
	 */
	public long startTime = 0;
	/**
	 * Only gates the refresh; tickRunnable keeps reposting itself while this is false.
	 */
	public boolean timerRunning = false;

	private void refreshProgress() {

		for (int i = 0; i < milestones.length(); i++) {
			// If getInt fails, the milestone stays 0, which gives an offset of -1123200 seconds.
			int milestone = 0;
			try {
				milestone = milestones.getInt(i);
			} catch (JSONException e) { }
			// Integer division of the milliseconds already yields whole seconds, so floor and
			// round leave the value as it is.
			long now = Math.round(Math.floor((new Date().getTime() / 1000)));

			// A milestone's offset is its value minus 1123200; for example, the first gives 1200
			// seconds and the last 472975200. remaining is the number of seconds left until
			// startTime plus that offset.
			long remaining = (startTime * 1) + ((milestone - 1123200) * 1) - now;
			String progress;
			String time;
			// A remaining of exactly 0 counts as reached and shows the done text with "100".
			if (remaining > 0) {
				String freigeschaltetin = context.getResources().getString(R.string.freigeschaltetin);
				time = freigeschaltetin + "\n" + formatRemaining(remaining);
				// Elapsed seconds over the offset, as a rounded percentage. With startTime 600
				// seconds ago and the first offset of 1200, remaining is 600 and progress is "50".
				// A startTime in the future also takes this branch and gives zero or a negative
				// percentage.
				progress = "" + Math.round((now - startTime) / ((double) (milestone - 1123200)) * 100);
			} else {
				time = context.getResources().getString(R.string.erledigt);
				progress = "100";
			}
			// Array index i becomes milestone i + 1, which is the numbering applyProgress expects.
			applyProgress(i + 1, time, progress);
		}

	}

	// Ergebnis eines Meilensteins (1-basiert) in die passenden Felder schreiben
	private void applyProgress(int index, String time, String progress) {
		// Each case writes the countdown and the percentage into its milestone's pair of
		// properties. An index outside 1 to 20 is ignored.
		switch (index) {
			case 1:
				setMilestone1Time(time);
				setMilestone1Progress(progress);
				break;
			case 2:
				setMilestone2Time(time);
				setMilestone2Progress(progress);
				break;
			case 3:
				setMilestone3Time(time);
				setMilestone3Progress(progress);
				break;
			case 4:
				setMilestone4Time(time);
				setMilestone4Progress(progress);
				break;
			case 5:
				setMilestone5Time(time);
				setMilestone5Progress(progress);
				break;
			case 6:
				setMilestone6Time(time);
				setMilestone6Progress(progress);
				break;
			case 7:
				setMilestone7Time(time);
				setMilestone7Progress(progress);
				break;
			case 8:
				setMilestone8Time(time);
				setMilestone8Progress(progress);
				break;
			case 9:
				setMilestone9Time(time);
				setMilestone9Progress(progress);
				break;
			case 10:
				setMilestone10Time(time);
				setMilestone10Progress(progress);
				break;
			case 11:
				setMilestone11Time(time);
				setMilestone11Progress(progress);
				break;
			case 12:
				setMilestone12Time(time);
				setMilestone12Progress(progress);
				break;
			case 13:
				setMilestone13Time(time);
				setMilestone13Progress(progress);
				break;
			case 14:
				setMilestone14Time(time);
				setMilestone14Progress(progress);
				break;
			case 15:
				setMilestone15Time(time);
				setMilestone15Progress(progress);
				break;
			case 16:
				setMilestone16Time(time);
				setMilestone16Progress(progress);
				break;
			case 17:
				setMilestone17Time(time);
				setMilestone17Progress(progress);
				break;
			case 18:
				setMilestone18Time(time);
				setMilestone18Progress(progress);
				break;
			case 19:
				setMilestone19Time(time);
				setMilestone19Progress(progress);
				break;
			case 20:
				setMilestone20Time(time);
				setMilestone20Progress(progress);
				break;
		}
	}

	// Zeit richtig formaitieren
	private String formatRemaining(long remaining) {
		// The input is in seconds, as the divisors 86400, 3600 and 60 show. E.g.
		// 90061 gives "1d 1h 1m 1s". The int cast limits the input to about 68 years.
		int remainingSekunden = (int) remaining;
		// The division by 86400 is already integer division, so floor only receives the truncated
		// result; the same holds for 3600 and 60.
		int tage = (int) Math.floor(remainingSekunden / 86400);
		remainingSekunden = remainingSekunden % 86400;
		int stunden = (int) Math.floor(remainingSekunden / 3600);
		remainingSekunden = remainingSekunden % 3600;
		int minuten = (int) Math.floor(remainingSekunden / 60);
		int sekunden = (remainingSekunden % 60);

		return tage + "d " + stunden + "h " + minuten + "m " + sekunden + "s";
	}

	/**
	 * Stores the start without refreshing; the new values appear on the next tick that finds
	 * timerRunning true.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Every setter below stores its string and calls notifyPropertyChanged with a property id that
	 * a bound view compares against. The ids do not follow milestone order; for example, progress
	 * 10 to 12 use ids 1 to 3 and time 1 uses id 27. Each id must stay the one its listener
	 * checks.
	 */
	public String getMilestone15Progress() {
		return milestone15Progress;
	}

	public void setMilestone15Progress(String milestone15Progress) {
		this.milestone15Progress = milestone15Progress;
		notifyPropertyChanged(62);
	}

	public String getMilestone16Progress() { return milestone16Progress; }

	public void setMilestone16Progress(String milestone16Progress) {
		this.milestone16Progress = milestone16Progress;
		notifyPropertyChanged(63);
	}

	public String getMilestone17Progress() { return milestone17Progress; }

	public void setMilestone17Progress(String milestone17Progress) {
		this.milestone17Progress = milestone17Progress;
		notifyPropertyChanged(56);
	}

	public String getMilestone18Progress() {
		return milestone18Progress;
	}

	public void setMilestone18Progress(String milestone18Progress) {
		this.milestone18Progress = milestone18Progress;
		notifyPropertyChanged(57);
	}

	public String getMilestone19Progress() {
		return milestone19Progress;
	}

	public void setMilestone19Progress(String milestone19Progress) {
		this.milestone19Progress = milestone19Progress;
		notifyPropertyChanged(58);
	}

	public String getMilestone2Progress() {
		return milestone2Progress;
	}

	public void setMilestone2Progress(String milestone2Progress) {
		this.milestone2Progress = milestone2Progress;
		notifyPropertyChanged(39);
	}

	public String getMilestone20Progress() {
		return milestone20Progress;
	}

	public void setMilestone20Progress(String milestone20Progress) {
		this.milestone20Progress = milestone20Progress;
		notifyPropertyChanged(50);
	}

	public String getMilestone3Progress() {
		return milestone3Progress;
	}

	public void setMilestone3Progress(String milestone3Progress) {
		this.milestone3Progress = milestone3Progress;
		notifyPropertyChanged(41);
	}

	public String getMilestone4Progress() {
		return milestone4Progress;
	}

	public void setMilestone4Progress(String milestone4Progress) {
		this.milestone4Progress = milestone4Progress;
		notifyPropertyChanged(36);
	}

	public String getMilestone5Progress() {
		return milestone5Progress;
	}

	public void setMilestone5Progress(String milestone5Progress) {
		this.milestone5Progress = milestone5Progress;
		notifyPropertyChanged(37);
	}

	public String getMilestone6Progress() {
		return milestone6Progress;
	}

	public void setMilestone6Progress(String milestone6Progress) {
		this.milestone6Progress = milestone6Progress;
		notifyPropertyChanged(32);
	}

	public String getMilestone7Progress() {
		return milestone7Progress;
	}

	public void setMilestone7Progress(String milestone7Progress) {
		this.milestone7Progress = milestone7Progress;
		notifyPropertyChanged(33);
	}

	public String getMilestone8Progress() {
		return milestone8Progress;
	}

	public void setMilestone8Progress(String milestone8Progress) {
		this.milestone8Progress = milestone8Progress;
		notifyPropertyChanged(29);
	}

	public String getMilestone9Progress() {
		return milestone9Progress;
	}

	public void setMilestone9Progress(String milestone9Progress) {
		this.milestone9Progress = milestone9Progress;
		notifyPropertyChanged(31);
	}

	public String getMilestone1Time() {
		return milestone1Time;
	}

	public void setMilestone1Time(String milestone1Time) {
		this.milestone1Time = milestone1Time;
		notifyPropertyChanged(27);
	}

	public String getMilestone10Time() {
		return milestone10Time;
	}

	public void setMilestone10Time(String milestone10Time) {
		this.milestone10Time = milestone10Time;
		notifyPropertyChanged(12);
	}

	public String getMilestone11Time() {
		return milestone11Time;
	}

	public void setMilestone11Time(String milestone11Time) {
		this.milestone11Time = milestone11Time;
		notifyPropertyChanged(11);
	}

	public String getMilestone12Time() {
		return milestone12Time;
	}

	public void setMilestone12Time(String milestone12Time) {
		this.milestone12Time = milestone12Time;
		notifyPropertyChanged(14);
	}

	public String getMilestone13Time() {
		return milestone13Time;
	}

	public void setMilestone13Time(String milestone13Time) {
		this.milestone13Time = milestone13Time;
		notifyPropertyChanged(13);
	}

	public String getMilestone14Time() {
		return milestone14Time;
	}

	public void setMilestone14Time(String milestone14Time) {
		this.milestone14Time = milestone14Time;
		notifyPropertyChanged(16);
	}

	public String getMilestone15Time() {
		return milestone15Time;
	}

	public void setMilestone15Time(String milestone15Time) {
		this.milestone15Time = milestone15Time;
		notifyPropertyChanged(15);
	}

	public String getMilestone16Time() {
		return milestone16Time;
	}

	public void setMilestone16Time(String milestone16Time) {
		this.milestone16Time = milestone16Time;
		// The time ids for milestones 16 to 19 lie between 44 and 48, apart from the 11 to 30
		// range the other time setters use.
		notifyPropertyChanged(46);
	}

	public String getMilestone17Time() {
		return milestone17Time;
	}

	public void setMilestone17Time(String milestone17Time) {
		this.milestone17Time = milestone17Time;
		notifyPropertyChanged(44);
	}

	public String getMilestone18Time() {
		return milestone18Time;
	}

	public void setMilestone18Time(String milestone18Time) {
		this.milestone18Time = milestone18Time;
		notifyPropertyChanged(48);
	}

	public String getMilestone19Time() {
		return milestone19Time;
	}

	public void setMilestone19Time(String milestone19Time) {
		this.milestone19Time = milestone19Time;
		notifyPropertyChanged(47);
	}

	public String getMilestone2Time() {
		return milestone2Time;
	}

	public void setMilestone2Time(String milestone2Time) {
		this.milestone2Time = milestone2Time;
		notifyPropertyChanged(25);
	}

	public String getMilestone20Time() {
		return milestone20Time;
	}

	public void setMilestone20Time(String milestone20Time) {
		this.milestone20Time = milestone20Time;
		notifyPropertyChanged(30);
	}

	public String getMilestone3Time() {
		return milestone3Time;
	}

	public void setMilestone3Time(String milestone3Time) {
		this.milestone3Time = milestone3Time;
		notifyPropertyChanged(22);
	}

	public String getMilestone4Time() {
		return milestone4Time;
	}

	public void setMilestone4Time(String milestone4Time) {
		this.milestone4Time = milestone4Time;
		notifyPropertyChanged(21);
	}

	public String getMilestone5Time() {
		return milestone5Time;
	}

	public void setMilestone5Time(String milestone5Time) {
		this.milestone5Time = milestone5Time;
		notifyPropertyChanged(24);
	}

	public String getMilestone6Time() {
		return milestone6Time;
	}

	public void setMilestone6Time(String milestone6Time) {
		this.milestone6Time = milestone6Time;
		notifyPropertyChanged(23);
	}

	public String getMilestone7Time() {
		return milestone7Time;
	}

	public void setMilestone7Time(String milestone7Time) {
		this.milestone7Time = milestone7Time;
		notifyPropertyChanged(19);
	}

	public String getMilestone8Time() {
		return milestone8Time;
	}

	public void setMilestone8Time(String milestone8Time) {
		this.milestone8Time = milestone8Time;
		notifyPropertyChanged(18);
	}

	public String getMilestone9Time() {
		return milestone9Time;
	}

	public void setMilestone9Time(String milestone9Time) {
		this.milestone9Time = milestone9Time;
		notifyPropertyChanged(20);
	}

	public String getMilestone1Progress() {
		return milestone1Progress;
	}

	public void setMilestone1Progress(String milestone1Progress) {
		this.milestone1Progress = milestone1Progress;
		notifyPropertyChanged(34);
	}

	public String getMilestone10Progress() {
		return milestone10Progress;
	}

	public void setMilestone10Progress(String milestone10Progress) {
		this.milestone10Progress = milestone10Progress;

		notifyPropertyChanged(1);
	}

	public String getMilestone11Progress() {

		return milestone11Progress;
	}

	public void setMilestone11Progress(String milestone11Progress) {
		this.milestone11Progress = milestone11Progress;

		notifyPropertyChanged(2);
	}

	public String getMilestone12Progress() {

		return milestone12Progress;
	}

	public void setMilestone12Progress(String milestone12Progress) {
		this.milestone12Progress = milestone12Progress;

		notifyPropertyChanged(3);
	}

	public String getMilestone13Progress() { return milestone13Progress; }

	public void setMilestone13Progress(String milestone13Progress) {
		this.milestone13Progress = milestone13Progress;
		notifyPropertyChanged(59);
	}

	public String getMilestone14Progress() { return milestone14Progress; }

	public void setMilestone14Progress(String milestone14Progress) {
		this.milestone14Progress = milestone14Progress;
		notifyPropertyChanged(60);
	}

	/**
	 * Reposts itself every 1000 ms whether or not timerRunning is true, so the loop ends only when
	 * the callback is removed from handler. Posting it twice starts two loops that both refresh.
	 */
	public Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			// With the flag false, a tick only reschedules and leaves the properties as they are.
			if (timerRunning) {
				refreshProgress();
			}
			handler.postDelayed(this, 1000); // jede Sekunde erneut ausführen
		}
	};
}
