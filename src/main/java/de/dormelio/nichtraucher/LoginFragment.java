/*
 * Collects an account name and password, sends them as a Base64-encoded JSON login request and
 * reacts to the server's answer. attemptLogin checks both fields, builds the request and shows a
 * progress dialog the user cannot cancel. NetworkRequest then calls onRequestFinished, which
 * closes that dialog and passes the result array to handleLoginResponse. A successful response
 * with stop-smoke data is stored in the session, the statistics page is shown and a Firebase token
 * is fetched; other outcomes show a dialog chosen by the failing step or the response's code.
 */
package de.dormelio.nichtraucher;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.NetworkCallback;
import de.dormelio.nichtraucher.tools.NetworkRequest;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements NetworkCallback {


    Button loginButton;
    TextView nameField;
    TextView passwordField;

    AlertDialog accountNameDialog;
    AlertDialog passwordDialog;
    AlertDialog resultDialog;
    /**
     * Created once per view, shown while a request runs and closed in onRequestFinished.
     */
    ProgressDialog progressDialog;

    /**
     * Kept in a field because onRequestFinished reads its result when the request completes.
     */
    NetworkRequest loginRequest;

    /**
     * Wraps the root view; in this class it only hides the soft keyboard.
     */
    LanguageHelper pageHelper;
    Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.login_page, viewGroup, false);
        appContext = getActivity().getApplicationContext();

        pageHelper = new LanguageHelper(getActivity(), rootView, appContext);
        hashCode();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.ladeDaten));
        // Not cancelable, so the back key cannot dismiss it while the request runs.
        progressDialog.setCancelable(false);

        loginButton = (Button)rootView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                attemptLogin();
            }
        });

        nameField = (EditText)rootView.findViewById(R.id.loginName);
        passwordField = (EditText)rootView.findViewById(R.id.loginPassword);

        // Lets the keyboard's action key submit the form without pressing the button. Returning
        // true consumes the event.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                String data = "mPasswort actionId " + actionId;
                data = "mPasswort event " + event;

                // The event is null for IME actions other than a key. Both send and any key-down
                // start a login.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {

                    pageHelper.hideKeyboard();

                    attemptLogin();
                    return true;
                }

                return false;

            }

        });

        return rootView;
    }

    /**
     * Checks that both fields are filled and returns after showing a dialog on the first empty
     * one, name before password. Otherwise it builds and starts the login request.
     */
    private void attemptLogin() {

        pageHelper.hideKeyboard();

        String accountNameString = nameField.getText().toString();
        String passwortString = passwordField.getText().toString();

        if (accountNameString.isEmpty())
        {
            accountNameDialog = new AlertDialog.Builder(getActivity()).create();
            accountNameDialog.setMessage(getResources().getString(R.string.accountNameEingeben));
            accountNameDialog.show();
            return;
        }

        if (passwortString.isEmpty())
        {
            passwordDialog = new AlertDialog.Builder(getActivity()).create();
            passwordDialog.setMessage(getResources().getString(R.string.pweingeben));
            passwordDialog.show();
            return;
        }

        // A new request object is created for each attempt, with this fragment as its callback.
        loginRequest = new NetworkRequest(this, appContext);
        loginRequest.context = appContext;
        loginRequest.setActivity(getActivity());

        // Posted to the endpoint path under the server_url resource.
        loginRequest.url = getString(R.string.server_url) + "/endpoint_v1.php";

        try {
            // The payload carries the request index, the advertising id and both credentials.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("index", "login");
            jsonObject.put("androidAdId", MainActivity.adId);
            jsonObject.put("accountName", accountNameString);
            jsonObject.put("passwort", passwortString);

            String jsonString = jsonObject.toString();
            byte[] jsonBytes = jsonString.getBytes();
            // NO_WRAP keeps the Base64 text on one line. The encoded text is sent as the single
            // form parameter post.
            byte[] base64 = Base64.encode(jsonBytes, Base64.NO_WRAP);
            String jsonStringEncoded = new String(base64, Charset.forName("UTF-8"));

            loginRequest.params = new HashMap<>();
            loginRequest.params.put("post", jsonStringEncoded);

            String data = "mNetworkRequest.params jsonString " + jsonString;
            data = "mNetworkRequest.params jsonStringEncoded " + jsonStringEncoded;

            //then show our loading screen
            progressDialog.show();

            // start the request
            loginRequest.execute();

        } catch (JSONException e) {

            // Only building the JSON can fail here, and in that case no request is started.
            progressDialog.hide();
        }
    }

    /**
     * This is called when loginRequest finishes. The response is read from
     * loginRequest.result.
     */
    @Override
    public void onRequestFinished()
    {
        // now we can hide our loading dialog
        progressDialog.hide();
        // Closed before the response is examined, so every outcome dialog appears without the
        // progress dialog in front of it.
        progressDialog.dismiss();

        handleLoginResponse( loginRequest.result );
    }

    /**
     * Reads the first element of the response array as a JSON object and picks an outcome. Success
     * with stop data logs the user in. Success without stop data, or a parse failure, shows the
     * generic error. A failure status chooses a message by its code.
     */
    private void handleLoginResponse(JSONArray requestData) {

        String jsonObString = "";
        JSONObject jsonObject = null;

        try {
            // Probes the first element: a null array gives a NullPointerException and an empty
            // array a JSONException, and both end with the generic error dialog.
            jsonObString = requestData.get(0).toString();
        } catch (NullPointerException e) {

            // reder status dialog

            resultDialog = new AlertDialog.Builder(getActivity()).create();
            resultDialog.setMessage(getResources().getString(R.string.error));
            resultDialog.show();
            return;
        } catch (JSONException e) {

            String data = "JSONException " + e;

            // reder status dialog

            resultDialog = new AlertDialog.Builder(getActivity()).create();
            resultDialog.setMessage(getResources().getString(R.string.error));
            resultDialog.show();
            return;
        }

        try {
            jsonObString = requestData.get(0).toString();
            jsonObject = new JSONObject(jsonObString);

            // status must be a JSON boolean for this cast.
            boolean status = (Boolean) jsonObject.get("status");

            String data = "jsonObString " + jsonObString;
            data = "json_obj " + jsonObject;
            data = "status " + status;

            if (status)
            {
                String checkData = "";
                String benutzerName = "";

                try {
                    // Both benutzerName and stopSmokeData must be present; if either is missing,
                    // the generic error is shown.
                    benutzerName = jsonObject.get("benutzerName").toString();
                }
                catch (JSONException e) {

                    // reder status dialog

                    resultDialog = new AlertDialog.Builder(getActivity()).create();
                    resultDialog.setMessage(getResources().getString(R.string.error));
                    resultDialog.show();
                    return;
                }

                try {
                    checkData = jsonObject.get("stopSmokeData").toString();
                }
                catch (JSONException e) {

                    // reder status dialog

                    resultDialog = new AlertDialog.Builder(getActivity()).create();
                    resultDialog.setMessage(getResources().getString(R.string.error));
                    resultDialog.show();
                    return;
                }

                data = "checkData " + checkData;

                // JSONObject.NULL prints as "null", so a key that is present but holds JSON null
                // counts as missing, just like an empty string.
                if (checkData.equals("null") == false && checkData.isEmpty() == false)
                {
                    // reder status dialog
                    resultDialog = new AlertDialog.Builder(getActivity()).create();
                    // The greeting is shown first. The raw first element is then stored as account
                    // data, the statistics page opens and the token fetch starts.
                    resultDialog.setMessage(getResources().getString(R.string.hallo) + " " + benutzerName + " =)" );
                    resultDialog.show();

                    // save that to our local userData!
                    ((MainActivity)getActivity()).userSession.storeAccountData(jsonObString);

                    ((MainActivity)getActivity()).showStatisticsPage();

                    // we are finished with login progress of a exist user
                    ((MainActivity)getActivity()).fetchFirebaseToken();
                }
                else
                {
                    // reder status dialog

                    resultDialog = new AlertDialog.Builder(getActivity()).create();
                    resultDialog.setMessage(getResources().getString(R.string.error));
                    resultDialog.show();
                }
            }
            else
            {
                // Codes 11 and 4 show the account name error and codes 12 and 5 the password
                // error; any other code shows nothing.
                int code = 0;

                // we make sure we have a code in our json Response
                try
                {
                    code = (int) jsonObject.get("code");
                }
                catch (JSONException e) {

                    data = "JSONException " + e;
                    // A failure response without a code returns without any dialog.
                    return;
                }

                if ((code == 11) || (code == 4))
                {
                    // reder status dialog

                    resultDialog = new AlertDialog.Builder(getActivity()).create();
                    resultDialog.setMessage(getResources().getString(R.string.errorBenutzerName));
                    resultDialog.show();
                }
                // code ==5 means password is wrong
                else if ((code == 12) || (code == 5))
                {
                    // reder status dialog

                    resultDialog = new AlertDialog.Builder(getActivity()).create();
                    resultDialog.setMessage(getResources().getString(R.string.errorPwFalsch));
                    resultDialog.show();
                }
            }
        }
        catch (JSONException e) {

            // Reached when the first element is not a JSON object or when status is missing.
            String data = "JSONException " + e;

            // reder status dialog

            resultDialog = new AlertDialog.Builder(getActivity()).create();
            resultDialog.setMessage(getResources().getString(R.string.error));
            resultDialog.show();

            return;
        }
    }

}
