package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.MonthView;
import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Consumption data, the statistics page and the achievements page, with the figures behind them. */
public class StatisticsTest extends AppTest {

    /**
     * The server account that stored() reads. Each test sets it before the first call to stored().
     */
    private String userId;

    @Test
    public void consumptionDataChosenWithThePickersIsSavedShownAndStored() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00")); // a phone west of UTC
        // The finally restores the default zone so later tests in the same JVM are not run west of
        // UTC.
        try {
            host.click("ohne_login");
            waitFor(() -> shown("speichern"));
            // The guest account has no login, so its id comes from the session.
            userId = MainActivity.userSession.userId;
            // A German decimal comma; the server keeps the price in cents, which is the 850
            // checked further down.
            host.type("preisProSchachtelEditText", "8,50");
            host.type("zigarettenProSchachtel", "25");
            host.type("taeglichGerauchte", "10");
            host.type("zeitProZigarette", "6");
            host.click("spinnerPlan");
            // The second entry of zielArray; the server stores it as plan 2.
            View plan = host.findText(app.getResources().getStringArray(R.array.zielArray)[1]);
            // A dropdown entry is hit by a touch at its centre, not by performClick.
            touch(plan, plan.getWidth() / 2f, plan.getHeight() / 2f);

            // the calendar opens at the stored quit date (today); another day, then 15:30 on the clock
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1;
            // day is always 1..28, so it exists in every month and is never today. On the 31st it
            // gives 4, on the 28th it gives 1.
            host.click("datumButton");
            tapDay(day);
            host.click("done_button");
            host.click("uhrButton");
            // 90° is the 3 on the hour face, shown as 15. Then 180° on the minute face is 30.
            tapClock(90);
            tapClock(180); // the clock has turned to the minutes
            assertEquals("15:30", ((TextView) host.find("hours")).getText() + ":" + ((TextView) host.find("minutes")).getText());
            host.click("done_button");
            Calendar quit = Calendar.getInstance();
            // Milliseconds are left from now, but the / 1000 in the stored check drops them.
            quit.set(quit.get(Calendar.YEAR), quit.get(Calendar.MONTH), day, 15, 30, 0);
            String quitShown = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(quit.getTime());
            assertEquals(quitShown, text("datum"));
            host.click("datumButton"); // opened again and closed, the calendar keeps the day
            host.back();
            assertEquals(quitShown, text("datum"));
            host.click("datumButton");
            host.click("done_button");
            assertEquals(quitShown, text("datum"));

            host.click("speichern");
            assertTrue(shown("fabChangeKonsum"));
            // The first ten characters are the date alone (dd.MM.yyyy).
            assertTrue(shown(string(R.string.aufgehoertam) + " " + quitShown.substring(0, 10)));
            // Waits until the save has reached the server; later values are read once this one is
            // there.
            waitFor(() -> "850".equals(stored("preisProSchachtel")));
            assertEquals("" + quit.getTimeInMillis() / 1000, stored("stopSmokeData"));
            assertEquals("25 10 6 2", stored("zigarettenProSchachtel") + " " + stored("zigarettenProTag")
                    + " " + stored("zeitProZigarette") + " " + stored("plan"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void statisticsTickCountRelapsesAndOpenTheConsumptionPage() throws Exception {
        // Five seconds past two whole days, so the duration starts with "2d 0h 0m" while login
        // takes less than a minute.
        loginWith("fritz", now() - 2 * 86400 - 5);
        String duration = value(R.string.label_rauchfreie_zeit);
        assertTrue(duration, duration.startsWith("2d 0h 0m "));
        assertEquals(40, number(value(R.string.label_vermieden)), 0.01); // 2 days × 20
        assertEquals(14, number(value(R.string.label_geld)), 0.01); // 40 × 700 cents / 20
        assertTrue(value(R.string.label_geld).endsWith(" " + Currency.getInstance(Locale.getDefault()).getCurrencyCode()));
        assertEquals("4h 40m", value(R.string.label_zeit)); // 40 × 7 minutes
        // A wider tolerance than the other figures.
        assertEquals(40 * 14, number(value(R.string.label_teer)), 0.2); // 14 mg each
        aSecondLater();
        // The duration ticks once a second.
        assertNotEquals(duration, value(R.string.label_rauchfreie_zeit));

        View plus = host.find("buttonPlus");
        plus.performClick(); // two quick taps: the second comes before the first sync is answered
        host.tap(plus);
        // Each relapse takes one from avoided: 40 − 2 = 38.
        assertEquals("2", value(R.string.label_rueckfaelle));
        assertEquals(38, number(value(R.string.label_vermieden)), 0.01);
        // Waiting for 2 on the server means both syncs arrived, the late one last.
        waitFor(() -> "2".equals(stored("ruckFallZigarette")));
        host.click("buttonMinus");
        assertEquals("1", value(R.string.label_rueckfaelle));
        waitFor(() -> "1".equals(stored("ruckFallZigarette")));

        host.click("fabChangeKonsum");
        assertTrue(shown("speichern"));
        // 700 cents shows as 7.
        assertEquals("7", text("preisProSchachtelEditText"));
        host.back(); // opened from the statistics page, it goes back there
        assertTrue(shown("fabChangeKonsum"));
    }

    @Test
    @Config(qualifiers = "de") // a language without a country
    public void achievementsCountDownTheTwentyMilestones() throws Exception {
        loginWith("gina", now() - 86400 - 5);
        host.menu("menuErfolge");
        passTime(10);
        for (int k = 1; k <= 3; k++) { // 20 minutes, 8 hours, 24 hours
            assertEquals(string(R.string.erledigt), milestone(k, 1));
            assertEquals("100", milestone(k, 2));
        }
        // Just over 24 hours have passed, so 51 − 24 = 27 hours remain, minus seconds: 1d 2h 59m.
        String countdown = milestone(4, 1); // 51 hours
        assertTrue(countdown, countdown.startsWith(string(R.string.freigeschaltetin) + "\n1d 2h 59m "));
        // 24 / 51 is 47.06 %, shown as 47.
        assertEquals("47", milestone(4, 2)); // 24 of 51 hours
        for (int k = 5; k <= 20; k++) {
            assertTrue(milestone(k, 1).startsWith(string(R.string.freigeschaltetin) + "\n"));
        }
        assertEquals("0", milestone(20, 2));
        aSecondLater();
        assertNotEquals(countdown, milestone(4, 1));
    }

    // ---- steps

    // an account on the server with these consumption values, logged in through the login page
    // (700 cents a pack of 20, 20 a day, 7 minutes each)
    private void loginWith(String name, long quit) throws Exception {
        // userId is set here so stored() reads this account.
        JSONObject account = account(name);
        userId = account.getString("userId");
        quitAt(account, quit);
        login(name, PASSWORD);
        waitFor(() -> shown("fabChangeKonsum"));
        assertTrue(shown(string(R.string.hallo) + " " + name + " =)"));
        // The greeting sits on top of the statistics page until back closes it.
        host.back(); // closes the greeting
        passTime(10);
    }

    // taps the day where the date dialog's month view draws it
    private void tapDay(int day) {
        // Scans in 4 px steps for a spot whose point 20 px down and right is still on the same
        // day. The touch at +10 then lands inside that day's cell. The method throws when the day
        // is absent.
        MonthView month = find(host.windows().get(0), MonthView.class);
        for (int y = 0; y < month.getHeight(); y += 4) {
            for (int x = 0; x < month.getWidth(); x += 4) {
                if (month.getDayFromLocation(x, y) == day && month.getDayFromLocation(x + 20, y + 20) == day) {
                    touch(month, x + 10, y + 10);
                    return;
                }
            }
        }
        throw new AssertionError("no day " + day);
    }

    // taps the time dialog's clock face at this angle (clockwise from 12) once the screen has drawn it
    private void tapClock(double degrees) {
        View window = host.windows().get(0);
        // An offscreen draw, so the clock face has been drawn before the touch reaches it.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        RadialPickerLayout clock = find(window, RadialPickerLayout.class);
        // The radius is 35 % of the smaller side. The minus on cos is there because screen y grows
        // downward, so 0° points up and 90° to the right.
        double r = Math.min(clock.getWidth(), clock.getHeight()) * 0.35, a = Math.toRadians(degrees);
        touch(clock, (float) (clock.getWidth() / 2.0 + r * Math.sin(a)), (float) (clock.getHeight() / 2.0 - r * Math.cos(a)));
    }

    /**
     * x and y are relative to v and are moved into window coordinates. A second of looper time
     * then lets the pickers' animations finish.
     */
    private void touch(View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        host.touch(at[0] + x, at[1] + y);
        passTime(1000);
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth first, stopping as soon as v itself matches. It returns the first match in child
        // order, or null.
        for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    // the figure beside a label of the statistics page
    private String value(int label) {
        ViewGroup row = (ViewGroup) host.findText(string(label)).getParent();
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    // milestone k of the achievements page: part 1 its countdown, part 2 its percentage
    private String milestone(int k, int part) {
        View title = host.findText(string(app.getResources().getIdentifier("milestone_" + k, "string", app.getPackageName())));
        ViewGroup list = (ViewGroup) title.getParent();
        // The countdown is the view right after the title. The percentage row comes one later and
        // holds the figure as its second child.
        View next = list.getChildAt(list.indexOfChild(title) + part);
        return ((TextView) (part == 1 ? next : ((ViewGroup) next).getChildAt(1))).getText().toString();
    }

    private static double number(String shown) throws Exception {
        // Only the part before the first space is parsed, with German separators, so "14,00 EUR"
        // gives 14.0.
        return NumberFormat.getNumberInstance(Locale.GERMANY).parse(shown.split(" ")[0]).doubleValue();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // over a second of real time passes before the pages' tickers run again
    private void aSecondLater() throws InterruptedException {
        // More than a second, so the ticking seconds figure is certain to differ.
        Thread.sleep(1100);
        host.pump();
    }

    // a value the server holds for the account
    private String stored(String key) {
        // Checked exceptions are wrapped so stored() can be called inside waitFor's
        // BooleanSupplier.
        try {
            return profile(userId).getString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
