/*
 * Shows and edits the user's smoking consumption profile: price per pack, cigarettes per pack,
 * daily cigarettes, minutes per cigarette, a quit plan and the stop date and time. onCreateView
 * inflates and wires the form once and then reuses it. onResume registers a broadcast receiver for
 * picker results and calls refreshFields, which fills the form from MainActivity.userSession when
 * the user is logged in. The date and time pickers run as separate activities and report back
 * through handleIntent, which keeps the chosen moment in changedDate as Unix seconds.
 * saveConsumption reads the form, applies defaults, writes everything into the session, saves it
 * and switches to the statistics page.
 */
package de.dormelio.nichtraucher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.DatePicker;
import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.TimePicker;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsumptionFragment extends Fragment {

    /**
     * Built in onCreateView around the root view; in this class it is used only to hide the soft
     * keyboard before saving or leaving.
     */
    public LanguageHelper pageHelper;
    private Activity hostActivity;

    private EditText priceEdit;
    private EditText cigarettesPerPackEdit;
    private EditText dailyCigarettesEdit;
    private EditText minutesPerCigaretteEdit;
    private Spinner planSpinner;
    private Button saveButton;
    private Button laterButton;
    private Button dateButton;
    private Button timeButton;
    private TextView dateText;

    private BroadcastReceiver intentReceiver;
    /**
     * Application context taken in onCreateView. The receiver is registered and unregistered on
     * it, so both calls reach the same context.
     */
    Context appContext;
    /**
     * Set once the form is wired. Later onCreateView calls return the cached rootView instead of
     * wiring a second set of listeners.
     */
    boolean viewInitialized = false;
    private View rootView;
    /**
     * Copied from MainActivity.loggedIn when the view is first built. When true, refreshFields
     * loads the stored values and onResume turns the later button into a cancel button.
     */
    boolean isEditMode = false;
    /**
     * Prevents registering the picker receiver twice across repeated onResume calls; cleared in
     * onDestroy.
     */
    private boolean receiverRegistered = false;
    /**
     * 0 means nothing was picked on this page, so the session's stop date is used. Otherwise it
     * holds the Unix seconds of the picked moment, which saveConsumption writes back.
     */
    private Long changedDate = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        // Inflated on every call, but kept only on the first wired build; afterwards this fresh
        // view is dropped in favour of this.rootView.
        View rootView = inflater.inflate(R.layout.konsum_page, viewGroup, false);

        appContext = getActivity().getApplicationContext();

        // Without a session nothing can be shown, so a reset broadcast is sent and the bare layout
        // is returned with no controls looked up. onResume then finds dateText null and skips its
        // work.
        if (MainActivity.userSession == null)
        {
            Log.e("KonsumPage", "MainActivity.userData == null");

            // without user data we ask for a full reset
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.putExtra("functionName", "reset");
            appContext.sendBroadcast(intent);

            return rootView;
        }

        if (viewInitialized && (this.rootView != null))
        {
            return this.rootView;
        }

        hostActivity = getActivity();

        isEditMode = ((MainActivity)getActivity()).loggedIn;

        this.rootView = rootView;
        pageHelper = new LanguageHelper(hostActivity, rootView, appContext);

        priceEdit = rootView.findViewById(R.id.preisProSchachtelEditText);
        planSpinner = (Spinner) rootView.findViewById(R.id.spinnerPlan);
        cigarettesPerPackEdit = rootView.findViewById(R.id.zigarettenProSchachtel);
        dailyCigarettesEdit = rootView.findViewById(R.id.taeglichGerauchte);
        minutesPerCigaretteEdit = rootView.findViewById(R.id.zeitProZigarette);
        hashCode();
        dateText = rootView.findViewById(R.id.datum);

        saveButton = (Button) rootView.findViewById(R.id.speichern);
        saveButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity.headerLoaded = false;

                pageHelper.hideKeyboard();

                saveConsumption();
            }
        });

        laterButton = (Button) rootView.findViewById(R.id.spaeterSpeichern);
        // Leaves without saving. In edit mode onResume replaces this listener with one that goes
        // back instead.
        laterButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)getActivity()).showStatisticsPage();

                pageHelper.hideKeyboard();

            }
        });

        dateButton = (Button)rootView.findViewById(R.id.datumButton);
        // The picker is seeded with the moment already picked here, or else the session's stop
        // date, both as Unix seconds in a string.
        dateButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(appContext, DatePicker.class);
                // Required because the activity is started from the application context rather
                // than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String stopDate = "";
                if (changedDate == 0)
                {
                    Log.e("KonsumPage", "changedDate == 0");
                    stopDate = ((MainActivity)getActivity()).userSession.getStopSmokeDate();
                }
                else
                {
                    stopDate = "" + String.valueOf(changedDate);
                }

                intent.putExtra("stopDate", stopDate);
                appContext.startActivity(intent);

            }
        });

        timeButton = (Button)rootView.findViewById(R.id.uhrButton);
        // Uses the same seed as the date picker, sent under the stopTime key; the picked time
        // comes back through handleTimeChanged.
        timeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(appContext, TimePicker.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String stopTime = "";
                if (changedDate == 0)
                {
                    Log.e("KonsumPage", "changedDate == 0");
                    stopTime = ((MainActivity)getActivity()).userSession.getStopSmokeDate();
                }
                else
                {
                    stopTime = "" + String.valueOf(changedDate);
                }

                intent.putExtra("stopTime", stopTime);
                appContext.startActivity(intent);
            }
        });

        planSpinner = (Spinner) rootView.findViewById(R.id.spinnerPlan);

        viewInitialized = true;

        this.rootView = rootView;
        return rootView;
    }

    /**
     * Reads the form, fills blanks with defaults, converts the price to cents and the plan name to
     * a number, then writes every value as a string into the session. It saves the session and
     * shows the statistics page, in that order.
     */
    private void saveConsumption()
    {
        // load and set values

        String neuesDatum = "";
        if (changedDate == 0)
        {
            neuesDatum = ((MainActivity)getActivity()).userSession.getStopSmokeDate();
        }
        else
        {
            neuesDatum = "" + changedDate;
        }

        String preisAngabe = priceEdit.getText().toString();
        String zahlArtikel = cigarettesPerPackEdit.getText().toString();
        String zahlRauchen = dailyCigarettesEdit.getText().toString();
        String zeitMinu = minutesPerCigaretteEdit.getText().toString();

        // Empty fields fall back to defaults: price 6 (stored as 600 cents), 20 per pack, 20 a day
        // and 7 minutes.
        if (preisAngabe.isEmpty()) preisAngabe = "6";
        if (zahlArtikel.isEmpty()) zahlArtikel = "20";
        if (zahlRauchen.isEmpty()) zahlRauchen = "20";
        if (zeitMinu.isEmpty()) zeitMinu = "7";

        String planMessage = planSpinner.getSelectedItem().toString();
        // Price is stored as whole cents; "4,50" becomes 4.50 * 100 = 450, rounded to the nearest
        // cent.
        Long preisProSchachtelLong = (long) Math.round(Float.parseFloat(preisAngabe.replace(",", ".")) * 100);
        int zigarettenProSchachtelInt = Integer.parseInt(zahlArtikel);
        int targlichGerauchteZigarettenInt = Integer.parseInt(zahlRauchen);
        int zeitProZigaretteInt = Integer.parseInt(zeitMinu);

        // The plan is matched by its displayed text against the same array the spinner shows:
        // entry 0 gives 1, entry 1 gives 2, and anything else gives 3. refreshFields maps these
        // numbers back to entries.
        String[] zielArray = getResources().getStringArray(R.array.zielArray);

        int planInt = 3;
        if (planMessage.equals( zielArray[0]))
        {
            planInt = 1;
        }
        else if (planMessage.equals( zielArray[1]))
        {
            planInt = 2;
        }

        String data = "zigarettenProSchachtelInt " + zigarettenProSchachtelInt;
        data = "preisProSchachtelLong " +preisProSchachtelLong;
        data = "targlichGerauchteZigarettenInt " + targlichGerauchteZigarettenInt;
        data = "zeitProZigaretteInt " +zeitProZigaretteInt;
        data = "planInt " +planInt;
        data = "neuesDatum " +neuesDatum;

        ((MainActivity)getActivity()).userSession.setPricePerPack("" + preisProSchachtelLong);
        ((MainActivity)getActivity()).userSession.setCigarettesPerPack("" + zigarettenProSchachtelInt);
        ((MainActivity)getActivity()).userSession.setDailyCigarettes("" + targlichGerauchteZigarettenInt);
        ((MainActivity)getActivity()).userSession.setMinutesPerCigarette("" + zeitProZigaretteInt);
        ((MainActivity)getActivity()).userSession.setPlan("" + planInt);
        ((MainActivity)getActivity()).userSession.setStopSmokeDate("" + neuesDatum);

        ((MainActivity)getActivity()).userSession.save();

        ((MainActivity)getActivity()).showStatisticsPage();
    }

    /**
     * Returns the index of the last item equal to value, or 0 when none matches, so an unknown
     * plan selects the first entry.
     */
    private int findItemPosition(Spinner spinner, String value)
    {
        int position = 0;

        for ( int i = 0; i < spinner.getCount(); i++)
        {
            if( spinner.getItemAtPosition(i).equals(value) )
            {
                position = i;
            }
        }

        return position;
    }

    /**
     * Fills the form. In edit mode every field comes from the session, and a picked changedDate
     * takes precedence for the date. Otherwise only the date label is set, to the current time or
     * to the picked moment.
     */
    public void refreshFields()
    {
        // Same pattern the pickers' results are shown in, so the label looks the same however it
        // was set.
        SimpleDateFormat sdFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);

        if (isEditMode)
        {
            // a logged in user edits the stored consumption data

            String stopSmokeData = (((MainActivity)getActivity()).userSession.getStopSmokeDate());

            String neuesDatum = "";
            if (changedDate == 0)
            {
                neuesDatum = ((MainActivity)getActivity()).userSession.getStopSmokeDate();
            }
            else
            {
                neuesDatum = "" + changedDate;
            }

            // The stop date is kept in Unix seconds, and Date needs milliseconds, hence the factor
            // 1000.
            Long stopUnix = Long.parseLong(neuesDatum) * 1000;
            String formattedDate = sdFormat.format(new Date(stopUnix));

            // set the new formattedDate
            dateText.setText(formattedDate);

            // Plan 1 and plan 2 select the first two spinner entries; any other number, including
            // 3, selects the third.
            Integer zielInt = Integer.parseInt(((MainActivity)getActivity()).userSession.getPlan());
            String zielValue = "NÄ";
            String[] zielArray = getResources().getStringArray(R.array.zielArray);

            if( zielInt == 1)
            {
                zielValue = zielArray[0];
            }
            else if( zielInt == 2)
            {
                zielValue = zielArray[1];
            }
            else
            {
                zielValue = zielArray[2];
            }

            planSpinner.setSelection(findItemPosition(planSpinner, zielValue));

            // The stored price is whole cents: 450 becomes 4.5, which the German format shows as
            // 4,5. saveConsumption turns that back into 450.
            Float preisF = Float.parseFloat(((MainActivity)getActivity()).userSession.getPricePerPack()) / 100;
            String preisS = NumberFormat.getNumberInstance(Locale.GERMANY).format( preisF );

            priceEdit.setText(preisS);
            cigarettesPerPackEdit.setText(((MainActivity)getActivity()).userSession.getCigarettesPerPack());
            dailyCigarettesEdit.setText(((MainActivity)getActivity()).userSession.getDailyCigarettes());
            minutesPerCigaretteEdit.setText(((MainActivity)getActivity()).userSession.getMinutesPerCigarette());
        }
        else {

            // set the actual date, or the one picked here
            String formattedDate;
            // changedDate is in seconds, so it is scaled to milliseconds; a value of 0 shows the
            // current time instead.
            formattedDate = sdFormat.format(changedDate == 0 ? new Date() : new Date(changedDate * 1000));
            dateText.setText(formattedDate);
        }
    }

    /**
     * Dispatches a broadcast from the pickers by its functionName extra; other names are ignored.
     */
    public void handleIntent(Intent intent)
    {
        String functionName = intent.getStringExtra("functionName");

        String data = "onHasResivedIntent functionName " + functionName;

        // check if we have got a intent from our date or time picker component

        if(true == functionName.equals("dateChanged")) {

            handleDateChanged(intent);
        }

        if(true == functionName.equals("timeChanged")) {

            handleTimeChanged(intent);
        }
    }

    /**
     * Combines the picked day, month and year with the hour and minute of the current stop moment.
     * It parses the result and keeps it in changedDate as Unix seconds, so a time chosen earlier
     * survives a date change.
     */
    public void handleDateChanged(Intent intent)
    {
        String dayOfMonth = intent.getStringExtra("dayOfMonth");
        String monthOfYear = intent.getStringExtra("monthOfYear");
        String year = intent.getStringExtra("year");

        // add 1 cuz java months counting from 0...

        monthOfYear = "" + (Integer.parseInt(monthOfYear) + 1 );

        // get the users stopSmokeData

        ((MainActivity)getActivity()).userSession.getStopSmokeDate();

        String neuesDatum = "";
        if (changedDate == 0)
        {
            neuesDatum = ((MainActivity)getActivity()).userSession.getStopSmokeDate();
        }
        else
        {
            neuesDatum = "" + changedDate;
        }

        Long stopUnix = Long.parseLong(neuesDatum)  * 1000;
        String sdF = "HH:mm";
        SimpleDateFormat timeFormat = new SimpleDateFormat(sdF, Locale.GERMANY);
        String actualStopTime = timeFormat.format(new Date(stopUnix));

        // For example, picked day "3" and month index "4" (already raised to "5"), with a stop
        // moment at 14:30, give "3-5-" plus the year and " 14:30". The parse below accepts the
        // single digits.
        String stopSmokeData = dayOfMonth + "-" + monthOfYear + "-" + year;
        stopSmokeData += " " + actualStopTime;

        // now transform our new Data

        String sdFormat = "dd-MM-yyyy HH:mm";
        SimpleDateFormat sdFormatlong = new SimpleDateFormat(sdFormat, Locale.GERMANY);
        Date date = null;

        // On a parse failure the method returns, and both the label and changedDate keep their
        // previous values.
        try {
            date = sdFormatlong.parse(stopSmokeData);
        } catch (ParseException e) {
            String data = "ParseException " + e ;
            return;
        }

        // show the new date and remember it
        // dd.MM.yyyy HH:mm

        String sdFormatFinal = "dd.MM.yyyy HH:mm";
        SimpleDateFormat sdFormatShort = new SimpleDateFormat(sdFormatFinal, Locale.GERMANY);
        String formattedDate = sdFormatShort.format(date);

        dateText.setText(formattedDate);

        // Milliseconds are turned back into Unix seconds, the unit every other reader of
        // changedDate expects.
        changedDate = (date.getTime()/1000);

    }

    /**
     * Keeps the day of the current stop moment and replaces its hour and minute with the picked
     * ones. It then shows the text and stores it in changedDate as Unix seconds.
     */
    public void handleTimeChanged(Intent intent)
    {
        String hourOfDay = intent.getStringExtra("hourOfDay");
        String minute = intent.getStringExtra("minute");

        // we need 2 digits for valid time
        if (minute.length() < 2)
        {
            minute = "0" + minute;
        }

        // get the userData.stopSmokeData
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.GERMANY);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", Locale.GERMANY);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.GERMANY);

        String sdF = "dd.MM.yyyy HH:mm";
        SimpleDateFormat sdFormat = new SimpleDateFormat(sdF, Locale.GERMANY);

        ((MainActivity)getActivity()).userSession.getStopSmokeDate();

        String neuesDatum = "";
        if (changedDate == 0)
        {
            neuesDatum = ((MainActivity)getActivity()).userSession.getStopSmokeDate();
        }
        else
        {
            neuesDatum = "" + changedDate;
        }

        Long stopUnix = Long.parseLong(neuesDatum)  * 1000;

        Date date = new Date( stopUnix );

        String newDay = dayFormat.format(date);
        String newMonth = monthFormat.format(date);
        String newYear = yearFormat.format(date);
        String newFullDate = newDay + "." + newMonth + "." + newYear;

        // For example, the current day plus hour "9" and minute "05" give the date followed by "
        // 9:05". HH also parses the single-digit hour.
        String newStopSmokceData = newFullDate + " " + hourOfDay + ":" + minute;

        // show the new date and remember it
        dateText.setText(newStopSmokceData);

        Date datePars = null;

        // A parse failure returns before changedDate is updated.
        try {
            datePars = sdFormat.parse(newStopSmokceData);
        } catch (ParseException e) {
            String data = "ParseException " + e ;
            return;
        }

        changedDate = (datePars.getTime()/1000);
    }

    /**
     * Unregisters the picker receiver if this fragment registered one. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and that exception is
     * swallowed here.
     */
    @Override
    public void onDestroy() {

        Log.e("KonsumPage", "onDestroy");

        // the receiver may already be unregistered
        if((null != intentReceiver) && (true == receiverRegistered))
        {
            try {
                appContext.unregisterReceiver(intentReceiver);
            }
            catch (IllegalArgumentException e) {

            }
        }

        // Cleared unconditionally, so a later onResume registers a fresh receiver.
        receiverRegistered = false;
        intentReceiver = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {

        Log.e("KonsumPage", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        // While logging out, no receiver is registered and no fields are refreshed, because the
        // session may already be gone. Without a session the controls were never looked up.
        if (MainActivity.loggingOut == true || dateText == null) {
            super.onResume();
            return;
        }

        Log.e("KonsumPage", "onResume");

        // listen for the results of the date and time pickers
        if (false == receiverRegistered)
        {
            // Only broadcasts with this action reach handleIntent. RECEIVER_NOT_EXPORTED limits
            // delivery to senders inside this app.
            IntentFilter filter = new IntentFilter("android.intent.action.KonsumPage");

            intentReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    handleIntent(intent);
                }

            };

            appContext.registerReceiver(intentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }

        // In edit mode the later button reads as cancel and, while logged in, goes back instead of
        // opening the statistics page. The NullPointerException is caught for a fragment that no
        // longer has an activity.
        if (isEditMode == true)
        {
            laterButton.setText(R.string.abbrechen);

            if (((MainActivity)getActivity()).loggedIn == true) {

                laterButton.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            getActivity().onBackPressed();
                        }
                        catch (NullPointerException npe) {

                        }
                    }
                });
            }
        }

        // Runs on every resume, so the form reflects the session and changedDate after returning
        // from a picker.
        refreshFields();

        super.onResume();
    }
}
