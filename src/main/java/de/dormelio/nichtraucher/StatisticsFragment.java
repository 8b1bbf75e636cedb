/*
 * Shows the statistics page for the current user session and keeps it updated while the page is
 * visible. onCreateView inflates a data-bound layout whose view model is a StatisticsUpdater
 * filled from the session JSON, and wires the plus and minus buttons to the session's consumption
 * counter. onResume and onPause start and stop the updater's handler tick, and onResume also
 * registers a broadcast receiver whose intents go through handleIntent. When a relapse count
 * arrives that way, syncRelapse posts it to the server as Base64-encoded JSON through a
 * NetworkRequest, which reports back via onRequestFinished. onDestroy unregisters the receiver and
 * announces the page's end with a broadcast.
 */
package de.dormelio.nichtraucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.dormelio.nichtraucher.databinding.BaseStatistikPageBinding;
import de.dormelio.nichtraucher.model.StatisticsUpdater;
import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.NetworkCallback;
import de.dormelio.nichtraucher.tools.NetworkRequest;

public class StatisticsFragment extends Fragment implements NetworkCallback {
    /**
     * Holds the most recent relapse sync request, so syncRelapse can cancel it before starting
     * another.
     */
    public NetworkRequest request;
    Context appContext;
    /**
     * Together with cachedView, lets onCreateView hand back the first fully wired view on later
     * calls instead of building the buttons, view model and ad again.
     */
    boolean viewInflated = false;
    StatisticsUpdater statisticsUpdater;
    Button minusButton;
    Button plusButton;
    private View cachedView = null;


    private BaseStatistikPageBinding binding;
    private FloatingActionButton changeConsumptionFab;
    private BroadcastReceiver resultReceiver;
    /**
     * Keeps the receiver from being registered twice across repeated onResume calls, and tells
     * onDestroy whether there is anything to unregister.
     */
    private boolean receiverRegistered = false;
    private AdView adView;

    private LinearLayout adContainer;

    /**
     * Needs adView and adContainer to be set first, which onCreateView does just before calling
     * this. Ad-free sessions return at once, so the container stays hidden. Of the listener
     * callbacks, only onAdLoaded shows the container; the others only log.
     */
    public void setupAd() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (MainActivity.userSession.adFree) {

            return;
        }
        Log.e("StatistikPage", "setAd");
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                Log.e("StatistikPage", "setAd onAdClosed");

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("StatistikPage", "setAd onAdFailedToLoad");
            }

            @Override
            public void onAdLeftApplication() {
                Log.e("StatistikPage", "setAd onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                Log.e("StatistikPage", "setAd onAdLoaded");
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                Log.e("StatistikPage", "setAd onAdOpened");
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated before the session check so that a view can be returned even when there is no
        // session.
        binding = DataBindingUtil.inflate(inflater, R.layout.statistik_page, container, false);
        View view = binding.getRoot();
        appContext = this.getActivity().getApplicationContext();
        // Without a session, a reset broadcast is sent and a bare view is returned. No buttons are
        // wired and statisticsUpdater stays null, which onPause and onResume both check for.
        if (MainActivity.userSession == null) {
            Log.e("StatistikPage", "MainActivity.userData == null");
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.putExtra("functionName", "reset");
            this.appContext.sendBroadcast(intent);
            return view;
        }
        // Reuse the previously inflated view when the fragment is shown again
        if (viewInflated) {
            // The binding inflated just above is not used on this path; the cached root is
            // returned.
            if (cachedView != null) {
                return cachedView;
            }
        }
        Log.e("StatistikPage", "onCreateView tag " + getTag());
        String id = "" + this.hashCode();

        statisticsUpdater = new StatisticsUpdater(appContext, getActivity());
        // The layout's bindings read from this updater, so it must be set before the view is
        // shown.
        binding.setViewModel(statisticsUpdater);

        MainActivity mainActivity = ((MainActivity) getActivity());
        Log.e("StatistikPage", "(((MainActivity) getActivity()).userData.haveUser " + MainActivity.userSession.haveUser);
        // For an existing user, the activity is marked as logged in and the updater gets the
        // session's JSON. Without a user, loggedIn is left as it is and the updater starts with no
        // user data.
        if (MainActivity.userSession.haveUser) {
            mainActivity = ((MainActivity) getActivity());
            mainActivity.loggedIn = true;

            Log.e("StatistikPage", "MainActivity.haveUser " + ((MainActivity) getActivity()).loggedIn);
            mainActivity = ((MainActivity) getActivity());
            JSONObject userData = MainActivity.userSession.toJson();
            Log.e("StatistikPage", "userData " + userData);
            statisticsUpdater.setUserData(userData);
        }
        minusButton = view.findViewById(R.id.buttonMinus);
        // loggedIn is checked at click time, not here, so a login that happens after this view is
        // built still enables the buttons.
        minusButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.DEBUG, "btn_plus", "click");
                if (((MainActivity) getActivity()).loggedIn) {
                    Crashlytics.log(Log.DEBUG, "btn_plus haveUser", "true");
                    MainActivity mainActivity = ((MainActivity) getActivity());
                    // false lowers the consumption count; the plus button below passes true.
                    mainActivity.userSession.adjustConsumption(false);
                }
            }
        });
        plusButton = view.findViewById(R.id.buttonPlus);
        plusButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.DEBUG, "btn_minus", "click");
                if (((MainActivity) getActivity()).loggedIn) {
                    Crashlytics.log(Log.DEBUG, "btn_plus haveUser", "true");
                    MainActivity mainActivity = ((MainActivity) getActivity());
                    mainActivity.userSession.adjustConsumption(true);
                }
            }
        });

        changeConsumptionFab = null;
        changeConsumptionFab = (FloatingActionButton) view.findViewById(R.id.fabChangeKonsum);
        changeConsumptionFab.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity) getActivity()).showConsumptionPage();
            }
        });
        // Sets the floating button's tint from the darkBlue color resource.
        changeConsumptionFab.setBackgroundTintList(appContext.getResources().getColorStateList(R.color.darkBlue));
        adContainer = (LinearLayout) view.findViewById(R.id.adContainerStatistikPage);
        // Hidden until the ad listener's onAdLoaded makes it visible, so no empty ad space shows
        // if loading fails.
        adContainer.setVisibility(View.GONE);
        adView = (AdView) view.findViewById(R.id.adViewStatistikPage);
        setupAd();
        viewInflated = true;
        cachedView = view;

        return view;
    }

    @Override
    public void onRequestFinished() {

        // Runs through the NetworkCallback interface when a request ends; the result array is read
        // only if a request exists.
        if (this.request != null) {
            JSONArray result = this.request.result;
        }
    }

    public void handleIntent(Intent intent) {
        String functionName = intent.getStringExtra("functionName");

        String message = "onHasResivedIntent functionName " + functionName;
        // Every intent sent to this receiver must carry a functionName extra, since equals is
        // called on it directly. On "reloginDone", the updater is reloaded from the refreshed
        // session.
        if (functionName.equals("reloginDone")) {
            MainActivity mainActivity = ((MainActivity) getActivity());
            JSONObject userData = MainActivity.userSession.toJson();
            Log.e("StatistikPage", "userData " + userData);
            statisticsUpdater.setUserData(userData);
        }

        if (functionName.equals("gerauchteZigarettenChanged")) {

            // The extra must hold a decimal integer string, or parseInt throws. The same string is
            // then sent to the server unchanged.
            statisticsUpdater.setRelapseCigarettes(Integer.parseInt(intent.getStringExtra("ruckfallZigaretten")));
            syncRelapse(intent.getStringExtra("ruckfallZigaretten"));
        }


    }

    public void syncRelapse(String ruckfallZAhl) {
        Log.e("StatistikPage", "syncRuckfall " + ruckfallZAhl);

        // Only one sync can be in flight: a running request is cancelled and replaced, so the
        // server gets the latest count.
        if (this.request != null && this.request.isRunning) {

            this.request.cancel();
        }
        this.request = new NetworkRequest(this, this.appContext);
        this.request.context = this.appContext;
        this.request.setActivity(this.getActivity());
        this.request.url = this.appContext.getString(R.string.server_url) + "/api_v1.php";
        // Converts milliseconds to whole seconds. For example, 5,500 ms gives 5, because the long
        // division already truncates before floor and round.
        long timeNow = Math.round(Math.floor(new Date().getTime() / 1000L));
        JSONObject userData = new JSONObject();

        try {
            userData.put("index", "syncRuckfall");
            userData.put("ruckfallZahl", ruckfallZAhl);
            userData.put("timeNow", "" + timeNow);
            userData.put("userId", ((MainActivity) this.getActivity()).userSession.userId);
            userData.put("userPw", ((MainActivity) this.getActivity()).userSession.userPw);
            userData.put("ruckfall", true);
            String jsonString = userData.toString();
            this.request.params = new HashMap();
            // The JSON payload, which includes the session's user id and password fields, is
            // Base64-encoded with NO_WRAP so it stays on one line. It is sent as the single "post"
            // parameter.
            byte[] base64 = Base64.encode(jsonString.getBytes(), Base64.NO_WRAP);
            String jsonStringEncoded = new String(base64, Charset.forName("UTF-8"));
            this.request.params.put("post", jsonStringEncoded);
            String message = "mNetworkRequest.params jsonString " + jsonString;
            message = "mNetworkRequest.params jsonStringEncoded " + jsonStringEncoded;
            this.request.execute();
        } catch (JSONException e) {
        }
    }

    @Override
    public void onDestroy() {
        Log.e("StatistikPage", "onDestroy");
        // The catch covers the IllegalArgumentException that unregisterReceiver throws for a
        // receiver it does not know. The flags are reset in either case.
        if (this.resultReceiver != null && this.receiverRegistered) {
            try {
                this.appContext.unregisterReceiver(this.resultReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
        this.receiverRegistered = false;
        this.resultReceiver = null;
        // Broadcasts to the same MAIN action used for the reset request, this time telling
        // listeners that the statistics page is gone.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.putExtra("functionName", "statisticPageDestroyed");
        this.appContext.sendBroadcast(intent);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("StatistikPage", "onPause");
        // without a session no updater was made
        if (statisticsUpdater != null) {
            // Both steps are needed to stop the ticker: clearing running and removing any tick
            // already posted, so nothing updates while the page is paused.
            statisticsUpdater.running = false;
            statisticsUpdater.handler.removeCallbacks(statisticsUpdater.tickRunnable);
        }
    }

    @Override
    public void onResume() {
        // while logging out, or without a session (no updater was made), nothing is refreshed
        if (MainActivity.loggingOut || statisticsUpdater == null) {

            // super.onResume must still run on this early return.
            super.onResume();
            return;
        }
        MainActivity mainActivity = ((MainActivity) getActivity());
        // The updater is reloaded from the session on every resume, so changes made while the page
        // was paused are shown.
        JSONObject userData = MainActivity.userSession.toJson();
        Log.e("StatistikPage", "userData " + userData);
        statisticsUpdater.setUserData(userData);
        Log.e("StatistikPage", "onResume");
        ((MainActivity) this.getActivity()).getSupportActionBar().setTitle(R.string.title_activity_statistik_page);
        ((MainActivity) this.getActivity()).navigationView.setCheckedItem(R.id.menuStatistik);
        statisticsUpdater.running = true;
        // Restarts the updater's tick loop after a 1 ms delay, the counterpart of what onPause
        // removes.
        statisticsUpdater.handler.postDelayed(statisticsUpdater.tickRunnable, 1);
        if (!receiverRegistered) {
            // The receiver stays registered across pause and resume and is removed only in
            // onDestroy. RECEIVER_NOT_EXPORTED means other apps cannot deliver to it.
            IntentFilter filter = new IntentFilter("android.intent.action.STATISTIKPAGE");
            this.resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleIntent(intent);
                }
            };

            this.appContext.registerReceiver(this.resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        ((MainActivity) getActivity()).reloadUserState();
        super.onResume();
    }

}
