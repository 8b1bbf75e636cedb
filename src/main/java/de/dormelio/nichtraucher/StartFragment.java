/*
 * Shows the start page with login, register, offline and Google buttons. Login and register ask
 * MainActivity to switch pages, the offline button starts StartPageHelper.registerWithoutLogin,
 * and the Google button is dimmed and only shows a styled toast. While the fragment is alive, a
 * receiver registered in onResume listens for broadcasts with actionName and passes each one to
 * handleIntent. handleIntent uses the "functionName" extra to show or close the loading dialog, to
 * run the offline registration again, or to finish it by storing startPageHelper.accountJson and
 * opening the consumption page. onDestroy unregisters the receiver and resets its state.
 */
package de.dormelio.nichtraucher;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.SignInButton;

import de.dormelio.nichtraucher.tools.StartPageHelper;

public class StartFragment extends Fragment {
    Button loginButton;
    Button registerButton;
    Button offlineButton;
    SignInButton googleButton;

    Context context;
    /**
     * Null until the first "showLoading" broadcast; each showLoading call replaces it with a new
     * dialog.
     */
    ProgressDialog progressDialog;
    StartPageHelper startPageHelper;

    /**
     * The receiver and filter are created in onResume. receiverRegistered prevents a second
     * registration and tells onDestroy whether to unregister.
     */
    public BroadcastReceiver receiver;
    public IntentFilter intentFilter;
    public String actionName = "android.intent.action.StartPage";
    public boolean receiverRegistered = false;
    /**
     * Holds this fragment's own hashCode and is used only in the click-handler strings.
     */
    public int activityHashCode = 0;

    public StartFragment() {
    }

    public void showLoading() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.ladeDaten));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.start_page, container, false);
        activityHashCode = hashCode();

        // The application context is used to register the receiver and to build the Google-button
        // toast.
        context = getActivity().getApplicationContext();

        startPageHelper = new StartPageHelper(context, getActivity(), rootView);

        loginButton = (Button) rootView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new de.dormelio.nichtraucher.tools.ClickListener() {
            @Override
            public void onClick(View v) {
                String string = "btn_login activityHashCode:" + activityHashCode;
                ((MainActivity) getActivity()).showLoginPage();
            }
        });

        registerButton = (Button) rootView.findViewById(R.id.register_button);
        registerButton.setOnClickListener(new de.dormelio.nichtraucher.tools.ClickListener() {
            @Override
            public void onClick(View v) {
                String string = "btn_register activityHashCode:" + activityHashCode;
                ((MainActivity) getActivity()).showRegisterPage();
            }
        });

        offlineButton = (Button) rootView.findViewById(R.id.ohne_login);
        offlineButton.setOnClickListener(new de.dormelio.nichtraucher.tools.ClickListener() {
            @Override
            public void onClick(View v) {
                String string = "btn_wihoutLogin activityHashCode:" + activityHashCode;
                // Offline registration runs through the helper; its progress comes back as
                // StartPage broadcasts.
                startPageHelper.registerWithoutLogin();
            }
        });

        googleButton = (SignInButton) rootView.findViewById(R.id.google_login);
        googleButton.setOnClickListener(new de.dormelio.nichtraucher.tools.ClickListener() {
            @Override
            public void onClick(View v) {
                // The toast background is tinted darkBlue and its message text is set to white.
                Toast toast = Toast.makeText(context, R.string.unterbeareitung, Toast.LENGTH_LONG);
                View view = toast.getView();
                view.getBackground().setColorFilter(getResources().getColor(R.color.darkBlue), PorterDuff.Mode.SRC_IN);
                TextView text = (TextView) view.findViewById(android.R.id.message);
                text.setTextColor(Color.parseColor("#ffffff"));
                toast.show();
            }
        });
        // Dims the Google button to a third of full opacity over 100 ms.
        googleButton.animate().alpha(0.33f).setDuration(100).start();
        return rootView;
    }

    /**
     * The broadcast must carry a "functionName" extra, because the value is compared with equals.
     * The checks are independent ifs, and a name that matches none of the four does nothing.
     */
    public void handleIntent(Intent intent) {

        String functionName = intent.getStringExtra("functionName");
        String string = "onHasResivedIntent functionName:" + functionName;

        if (functionName.equals("showLoading")) {
            showLoading();
        }
        if (functionName.equals("errorWhileRegister")) {
            // A page made again while the register ran (e.g. on rotation) has no loading dialog.
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
            }
        }
        // Runs the offline registration again through the same helper call as the offline button.
        if (functionName.equals("registerWithNewName")) {
            startPageHelper.registerWithoutLogin();
        }
        // Closes the loading dialog if one exists, stores the helper's account JSON, switches to
        // the consumption page and then fetches the Firebase token. This is the same order as the
        // successful register path.
        if (functionName.equals("registered")) {
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
            }

            MainActivity activity = (MainActivity) getActivity();

            MainActivity.userSession.storeAccountData(startPageHelper.accountJson);
            String jsonObString = startPageHelper.accountJson;
            String string2 = "jsonObString " + jsonObString;

            ((MainActivity) getActivity()).showConsumptionPage();
            ((MainActivity) getActivity()).fetchFirebaseToken();
        }
    }

    /**
     * Unregisters only when registration is recorded, and ignores the IllegalArgumentException
     * thrown for a receiver that is not registered. Resetting the flag and the filter lets
     * onResume register again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiver != null && receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        receiverRegistered = false;
        intentFilter = null;
        receiver = null;
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions must hold, so a filter that is still set blocks re-registration even
        // when the flag is false.
        if (!receiverRegistered && intentFilter == null) {
            intentFilter = new IntentFilter(actionName);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleIntent(intent);
                }
            };
            // onDestroy sets context to null, so it is fetched again here before registering.
            if (context == null)
                context = getActivity().getApplicationContext();

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
    }

}
