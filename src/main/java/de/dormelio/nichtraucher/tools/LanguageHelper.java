package de.dormelio.nichtraucher.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import de.dormelio.nichtraucher.MainActivity;
import de.dormelio.nichtraucher.R;

/**
 * Page helper: keyboard, the feed language (codes 0-8, one per LanguagePopUp button), input checks,
 * the password hash, picture rotation, and the statistics of a member's profile.
 *
 * Language codes, in the order of the popup buttons burron1..burron9:
 * 0 de, 1 en, 2 fr, 3 es, 4 it, 5 nl, 6 pl, 7 pt, 8 tr. A device language outside this list
 * gives 1 (English).
 */
public class LanguageHelper {

    /**
     * The index is the language code. The order must match FLAGS and the popup buttons.
     */
    private static final String[] LANGUAGES = {"de", "en", "fr", "es", "it", "nl", "pl", "pt", "tr"};
    /**
     * Index 1 is "en".
     */
    private static final int DEFAULT_LANGUAGE = 1;

    private static final int[] FLAGS = {
            R.drawable.flag_0, R.drawable.flag_1, R.drawable.flag_2,
            R.drawable.flag_3, R.drawable.flag_4, R.drawable.flag_5,
            R.drawable.flag_6, R.drawable.flag_7, R.drawable.flag_8
    };

    /**
     * matches() needs the whole name to fit, and "+" needs at least one character, so "" and "a b"
     * are invalid.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");
    /**
     * "<" or "</" followed by a letter or "!", up to the next ">". "<b>" and "<!-- x -->" match;
     * "a < b" does not.
     */
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("</?[A-Za-z!][^>]*>");

    private Activity activity;
    private View rootView;
    private Context context;

    public LanguageHelper(Activity activity, View rootView, Context context) {
        this.activity = activity;
        this.rootView = rootView;
        this.context = context;
    }

    /**
     * Hides the soft keyboard of the focused view, or of the page's root view.
     */
    public void hideKeyboard() {
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        // With nothing focused, the root view's window is used, so rootView must be set then.
        IBinder token = focused != null ? focused.getWindowToken() : rootView.getWindowToken();
        inputManager.hideSoftInputFromWindow(token, 0);
    }

    /**
     * The language code chosen in the LanguagePopUp (kept by the session), else the device's.
     */
    public String getLanguagePrefs() {
        // -1 means no language was chosen in the popup.
        if (MainActivity.userSession != null && MainActivity.userSession.language != -1) {
            return "" + MainActivity.userSession.language;
        }
        return getDeviceLanguage();
    }

    /**
     * The language code sent as "userLanguage": the chosen one, else the device's.
     */
    public String getUserLanguage() {
        return getLanguagePrefs();
    }

    /**
     * The device locale's language mapped to a code 0-8.
     */
    public String getDeviceLanguage() {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();
        // For example, "fr" gives "2", and a language not in the list, such as "sv", gives "1".
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(language)) {
                return "" + i;
            }
        }
        return "" + DEFAULT_LANGUAGE;
    }

    /**
     * The flag drawable of a language code; an unknown code shows the first flag.
     */
    public int getFlag(int language) {
        // Codes outside 0-8, such as -1, fall back to flag_0.
        if (language < 0 || language >= FLAGS.length) {
            return FLAGS[0];
        }
        return FLAGS[language];
    }

    /**
     * SHA-256 of the UTF-8 password, in lowercase hex.
     */
    public String encodePassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(password.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0-255, and %02x keeps the leading zero, so
                // 0x0a becomes "0a". The 32 bytes give 64 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True unless the name consists of letters (A-Z, a-z), digits, "_" and "-" only.
     */
    public static boolean isInvalidName(String name) {
        // null is invalid too.
        return name == null || !NAME_PATTERN.matcher(name).matches();
    }

    /**
     * True if the text contains an HTML tag (opening, closing, comment or doctype).
     */
    public static boolean containsHtml(String text) {
        // find() searches anywhere in the text; null contains no HTML.
        return text != null && HTML_TAG_PATTERN.matcher(text).find();
    }

    /**
     * The rotation (0, 90, 180 or 270) that the picture's EXIF orientation asks for; 0 if the
     * file has none or cannot be read.
     */
    public static int getRotationDegrees(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            return exif.getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A join time "yyyy-MM-dd HH:mm:ss" (the account's "time") as "dd.MM.yyyy"; "-" if it does
     * not parse.
     */
    public String formatDate(String dateTime) {
        try {
            // Both formats use the device time zone, so the day is taken from the string as
            // written. Locale.GERMANY keeps the output independent of the device locale.
            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
            Date inputDate = inputFormatter.parse(dateTime);
            return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(inputDate);
        } catch (ParseException e) {
            return "-";
        }
    }

    /**
     * Computes a member's statistics the way StatisticsUpdater computes the user's own. Reads the
     * string extras m_wannAufgehoert (quit time, epoch seconds), m_zigarettenAmTag,
     * m_schachtelPreis (cents), m_zigarettenProSchatel, m_ruckfallZigaretten,
     * m_minutenProZigarette and currencyCode; returns the same intent with the string extras
     * rauchStop (dd.MM.yyyy), seitWann ("Xd Xh Xm Xs"), gespartesGeld ("1.234,5 EUR"),
     * zeitGespart ("Xh Ym"), nichtGerauchteZigaretten and ruckfallZigaretten.
     */
    public Intent calculateStats(Intent intent) {
        // Every numeric extra must be present and parse, or NumberFormatException ends the call.
        long stopSmokeTime = Long.parseLong(intent.getStringExtra("m_wannAufgehoert"));
        int cigarettesPerDay = Integer.parseInt(intent.getStringExtra("m_zigarettenAmTag"));
        int pricePerPack = Integer.parseInt(intent.getStringExtra("m_schachtelPreis"));
        int cigarettesPerPack = Integer.parseInt(intent.getStringExtra("m_zigarettenProSchatel"));
        int relapseCigarettes = Integer.parseInt(intent.getStringExtra("m_ruckfallZigaretten"));
        int minutesPerCigarette = Integer.parseInt(intent.getStringExtra("m_minutenProZigarette"));
        String currencyCode = intent.getStringExtra("currencyCode");

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        Date gmtDate = new Date();
        // stopSmokeTime is in Unix seconds and Date needs milliseconds.
        gmtDate.setTime(stopSmokeTime * 1000);
        String quitDateStr = df.format(gmtDate);

        // The current time in whole Unix seconds; the division by 1000 already truncates.
        long currentTime = Math.round(Math.floor(new Date().getTime() / 1000));
        long differTime = currentTime - stopSmokeTime;

        // Whole 365-day years are added back as days, so days is the total count. For example, 400
        // days and 3 h give year 1 and days 35 + 365 = 400.
        long year = differTime / (365 * 60 * 60 * 24);
        differTime = differTime % (365 * 60 * 60 * 24);
        double days = Math.floor(differTime / (60 * 60 * 24)) + (year * 365);
        differTime = differTime % (60 * 60 * 24);

        double hours = Math.floor(differTime / (60 * 60));
        differTime = differTime % (60 * 60);

        double minute = Math.floor(differTime / (60));
        differTime = differTime % 60;

        double sekunde = differTime;

        // Cigarettes per second, times the seconds since quitting, minus the relapses.
        float perSecond = cigarettesPerDay / (24f * 3600f);
        // For example, 20 a day over 2 days (172800 s) gives 40, and minus 5 relapses leaves 35.
        // Before the quit time the value is negative.
        float anzVermiedenZig = (perSecond * (currentTime - stopSmokeTime)) - (relapseCigarettes);
        // For example, a pack of 700 cents with 20 cigarettes is 35 cents per cigarette, so 35
        // cigarettes save 1225 cents, shown as "12,25 EUR". Zero per pack gives Infinity or NaN,
        // not an exception.
        float preisProZigarette = (float) pricePerPack / (float) cigarettesPerPack;

        // German grouping and decimal comma, with at most three decimals: 1234.5 becomes
        // "1.234,5".
        String numberFormat = NumberFormat.getNumberInstance(Locale.GERMANY).format(anzVermiedenZig);
        // The price is in cents, hence the division by 100.
        String numberFormatPrice = NumberFormat.getNumberInstance(Locale.GERMANY).format(preisProZigarette * anzVermiedenZig / 100f) + " " + currencyCode;

        // The (int) cast applies before the multiplication, so 35.9 cigarettes count as 35. At 6
        // minutes each that is 210, shown as "3h 30m".
        int gesamtZeit = (int) anzVermiedenZig * minutesPerCigarette;
        int gesamtZeitH = (int) Math.floor(gesamtZeit / 60);
        int gesamtZeitM = (int) Math.floor(gesamtZeit % 60);
        String gesamtZeitStr = gesamtZeitH + "h " + gesamtZeitM + "m";

        intent.putExtra("rauchStop", quitDateStr);
        intent.putExtra("seitWann", (int) days + "d " + (int) hours + "h " + (int) minute + "m " + (int) sekunde + "s");
        intent.putExtra("gespartesGeld", numberFormatPrice);
        intent.putExtra("zeitGespart", gesamtZeitStr);
        intent.putExtra("nichtGerauchteZigaretten", numberFormat);
        intent.putExtra("ruckfallZigaretten", "" + relapseCigarettes);
        return intent;
    }
}
