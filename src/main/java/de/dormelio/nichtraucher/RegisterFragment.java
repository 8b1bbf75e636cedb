/*
 * Shows the registration form and sends the account data to the server. A click on the register
 * button runs submitRegistration, which checks the fields in a fixed order and shows an
 * AlertDialog for the first check that fails. When every check passes, it encodes the fields as
 * Base64 JSON, posts them through a new NetworkRequest and shows the progress dialog. The request
 * reports back through onRequestFinished, which passes the result to handleResponse; that method
 * maps the server's status and code to a message or, on success, stores the account and moves on
 * to the consumption page. onCreateView must run before any submit, because it creates the
 * progress dialog, the helper and the context that submitRegistration uses.
 */
package de.dormelio.nichtraucher;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.NetworkCallback;

public class RegisterFragment extends Fragment implements NetworkCallback {

    /**
     * A new request is created for each valid submit, so onRequestFinished reads the result of the
     * request that has just finished.
     */
    de.dormelio.nichtraucher.tools.NetworkRequest networkRequest;
    TextView subtitleView;
    Button registerButton;
    TextView loginNameField;
    TextView emailField;
    TextView passwordField;
    TextView passwordRepeatField;
    CheckBox termsCheckBox;
    /**
     * The application context, set in onCreateView and passed to each NetworkRequest and to the
     * Intents for the terms and privacy pages.
     */
    Context context;
    /**
     * Supplies the user language and the password encoding for the payload, and hides the keyboard
     * after the last password field.
     */
    LanguageHelper accountHelper;

    // Dialogs for missing fields / errors
    AlertDialog nameEmptyDialog;
    /**
     * All three name checks (too short, too long, invalid) store their dialog here, so only the
     * most recent one is dismissed in onPause.
     */
    AlertDialog nameErrorDialog;
    AlertDialog emailErrorDialog;
    AlertDialog shortPasswordDialog;
    AlertDialog passwordEmptyDialog;
    AlertDialog passwordRepeatEmptyDialog;
    AlertDialog passwordMismatchDialog;
    AlertDialog termsDialog;
    /**
     * Holds the most recent dialog built from a server response or a parse error; onPause
     * dismisses it.
     */
    AlertDialog responseDialog;
    /**
     * Created once in onCreateView and reused for every submit; it must exist before
     * submitRegistration runs.
     */
    ProgressDialog progressDialog;

    public RegisterFragment() {
    }

    /**
     * The checks run in this order and only the first failure is shown. For example, the name "ab"
     * with an empty password shows accountNameKurz, because name checks come before password
     * checks.
     */
    private void submitRegistration() {

        String accountName = loginNameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String passwordRepeat = passwordRepeatField.getText().toString();

        // Every validation branch assigns this. The success branch returns before it is read, so
        // it is never shown unassigned.
        Dialog dialog;

        // Missing field / errors
        if (accountName.isEmpty()) {
            nameEmptyDialog = new AlertDialog.Builder(getActivity()).create();
            nameEmptyDialog.setMessage(getResources().getString(R.string.accountNameEingeben));
            dialog = nameEmptyDialog;
        } else if (accountName.length() < 3) {
            nameErrorDialog = new AlertDialog.Builder(getActivity()).create();
            nameErrorDialog.setMessage(getResources().getString(R.string.accountNameKurz));
            dialog = nameErrorDialog;
        } else if (accountName.length() > 24) {
            nameErrorDialog = new AlertDialog.Builder(getActivity()).create();
            nameErrorDialog.setMessage(getResources().getString(R.string.errorBenutzernameZuLang));
            dialog = nameErrorDialog;
        } else if (LanguageHelper.isInvalidName(accountName)) {
            nameErrorDialog = new AlertDialog.Builder(getActivity()).create();
            nameErrorDialog.setMessage(getResources().getString(R.string.ungultigerAccountName));
            dialog = nameErrorDialog;
        } else if (!email.isEmpty() && !isValidEmail(email)) {
            emailErrorDialog = new AlertDialog.Builder(getActivity()).create();
            emailErrorDialog.setMessage(getResources().getString(R.string.emailUngueltig));
            dialog = emailErrorDialog;
        } else if (password.isEmpty()) {
            passwordEmptyDialog = new AlertDialog.Builder(getActivity()).create();
            passwordEmptyDialog.setMessage(getResources().getString(R.string.pweingeben));
            dialog = passwordEmptyDialog;
        } else if (passwordRepeat.isEmpty()) {
            passwordRepeatEmptyDialog = new AlertDialog.Builder(getActivity()).create();
            passwordRepeatEmptyDialog.setMessage(getResources().getString(R.string.pweingeben_));
            dialog = passwordRepeatEmptyDialog;
        } else if (password.length() < 4) {
            shortPasswordDialog = new AlertDialog.Builder(getActivity()).create();
            shortPasswordDialog.setMessage(getResources().getString(R.string.pweingebenKurz));
            dialog = shortPasswordDialog;
        } else if (!password.equals(passwordRepeat)) {
            passwordMismatchDialog = new AlertDialog.Builder(getActivity()).create();
            passwordMismatchDialog.setMessage(getResources().getString(R.string.pweingeben__));
            dialog = passwordMismatchDialog;
        } else if (!termsCheckBox.isChecked()) {
            termsDialog = new AlertDialog.Builder(getActivity()).create();
            termsDialog.setMessage(getResources().getString(R.string.agbCheckBox));
            dialog = termsDialog;
        } else {

            // Have valid credentials don't show error msgs anymore.
            networkRequest = new de.dormelio.nichtraucher.tools.NetworkRequest(this, context);

            // The request receives the application context and the hosting activity before its URL
            // and params are set.
            networkRequest.context = context;
            networkRequest.setActivity(getActivity());

            // The endpoint is the server_url resource with the backend path appended.
            networkRequest.url = getString(R.string.server_url) + "/backend_v1.php";
            try {

                String userLanguage = accountHelper.getUserLanguage();

                // The password travels in the "passwort" key as encoded by
                // accountHelper.encodePassword, not as typed. The ad id is read from a static
                // field on MainActivity.
                JSONObject data = new JSONObject();
                data.put("index", "register");
                data.put("androidAdId", MainActivity.adId);
                String adIdMessage = "androidAdId " + MainActivity.adId;
                data.put("accountName", accountName);
                data.put("email", email);
                data.put("passwort", accountHelper.encodePassword(password));
                data.put("userLanguage", userLanguage);

                String jsonString = data.toString();
                // NO_WRAP keeps the Base64 text on a single line. For example, the JSON "{}" gives
                // the bytes 0x7B 0x7D, which encode to "e30=".
                byte[] jsonByte = jsonString.getBytes();
                byte[] base64 = Base64.encode(jsonByte, Base64.NO_WRAP);

                // Base64 output is plain ASCII, so reading it back as UTF-8 gives the same
                // characters.
                String jsonStringEncoded = new String(base64, Charset.forName("UTF-8"));

                // The whole payload is sent as a single parameter named "post".
                networkRequest.params = new HashMap<>();
                networkRequest.params.put("post", jsonStringEncoded);

                String jsonStringMessage = "mNetworkRequest.params jsonString " + jsonString;
                String encodedMessage = "mNetworkRequest.params jsonStringEncoded " + jsonStringEncoded;

                // The progress dialog is not cancelable. It is hidden again only in
                // onRequestFinished or when building the JSON fails.
                progressDialog.show();
                // Completion is reported through onRequestFinished, because this fragment passed
                // itself to the constructor as the NetworkCallback.
                networkRequest.execute();
            } catch (JSONException e) {
                // A failure while building the JSON ends here, before the request is sent.
                progressDialog.hide();
            }
            // Returning here skips dialog.show, since no validation dialog was built on this path.
            return;
        }
        dialog.show();
    }

    /**
     * Called by the NetworkRequest when it finishes. It hides the progress dialog before parsing,
     * so the dialog also closes when the response turns out to be unusable.
     */
    @Override
    public void onRequestFinished() {
        progressDialog.hide();
        handleResponse(networkRequest.result);
    }

    /**
     * Expects an array whose first element is a JSON object with a boolean "status" and an integer
     * "code". Both are cast directly, so they must have exactly those JSON types.
     */
    private void handleResponse(JSONArray result) {
        String jsonObString;
        JSONObject jsonOb;
        boolean status;
        try {
            // The first element is turned into a string and parsed again, so this works whether
            // the array holds a JSONObject or a JSON string. An empty array makes get(0) throw a
            // JSONException.
            jsonObString = result.get(0).toString();
            jsonOb = new JSONObject(jsonObString);

            status = (boolean) jsonOb.get("status");
            String jsonObMessage = "jsonObString " + jsonObString;
            String jsonObjMessage = "json_obj " + jsonOb;
            String statusMessage = "status " + status;
        } catch (JSONException e) {
            String errorMessage = "JSONException " + e;
            // Any parse failure shows the generic error and returns before status is read.
            responseDialog = new AlertDialog.Builder(getActivity()).create();
            responseDialog.setMessage(getResources().getString(R.string.error));
            responseDialog.show();
            return;
        }
        // On failure, only codes 3, 7 and 9 produce a message (errorBenutzerNameVergeben,
        // errorEmailVergeben, errorEmail). Any other code returns without a dialog, and the form
        // stays as it is.
        if (!status) {
            try {
                int code = (int) jsonOb.get("code");
                if (code == 3) {
                    responseDialog = new AlertDialog.Builder(getActivity()).create();
                    responseDialog.setMessage(getResources().getString(R.string.errorBenutzerNameVergeben));
                } else if (code == 7) {
                    responseDialog = new AlertDialog.Builder(getActivity()).create();
                    responseDialog.setMessage(getResources().getString(R.string.errorEmailVergeben));
                } else if (code == 9) {
                    responseDialog = new AlertDialog.Builder(getActivity()).create();
                    responseDialog.setMessage(getResources().getString(R.string.errorEmail));
                } else {
                    return;
                }
                responseDialog.show();
            } catch (JSONException e) {
                String errorMessage = "JSONException " + e;
                // A failed response without a readable "code" shows the generic error.
                responseDialog = new AlertDialog.Builder(getActivity()).create();
                responseDialog.setMessage(getResources().getString(R.string.error));
                responseDialog.show();
            }
        } else {
            // On success, only code 10 logs the user in. Any other code does nothing.
            try {
                int code = (int) jsonOb.get("code");
                if (code == 10) {

                    String benutzerName;
                    try {
                        // The greeting needs the "benutzerName" field. Without it the generic
                        // error is shown and no account data is stored.
                        benutzerName = jsonOb.get("benutzerName").toString();
                    } catch (JSONException e) {
                        responseDialog = new AlertDialog.Builder(getActivity()).create();
                        responseDialog.setMessage(getResources().getString(R.string.error));
                        responseDialog.show();
                        return;
                    }

                    responseDialog = new AlertDialog.Builder(getActivity()).create();
                    // The greeting is the hallo string, a space, the name and " =)". For example,
                    // the name "x1" gives "<hallo> x1 =)".
                    responseDialog.setMessage(getResources().getString(R.string.hallo) + " " + benutzerName + " =)");

                    responseDialog.show();

                    MainActivity activity = (MainActivity) getActivity();

                    // The whole response object is stored as the account data, not only the name.
                    // After that the activity switches to the consumption page and then fetches
                    // the Firebase token.
                    MainActivity.userSession.storeAccountData(jsonObString);
                    String jsonObMessage = "jsonObString " + jsonObString;

                    ((MainActivity) getActivity()).showConsumptionPage();
                    ((MainActivity) getActivity()).fetchFirebaseToken();
                }
            } catch (JSONException e) {
                String errorMessage = "JSONException " + e;
                // Success without a readable "code" shows the generic error.
                responseDialog = new AlertDialog.Builder(getActivity()).create();
                responseDialog.setMessage(getResources().getString(R.string.error));
                responseDialog.show();
            }
        }
    }

    /**
     * Inflates the form and wires every listener. It also creates the progress dialog, the helper
     * and the context that a later submit depends on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.register_page, container, false);

        // The application context is kept rather than the activity, so stored references do not
        // hold the activity alive. Dialogs still need getActivity() because they require an activity window.
        context = getActivity().getApplicationContext();
        accountHelper = new LanguageHelper(getActivity(), rootView, context);

        int test = hashCode();

        termsCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxRegister);

        registerButton = (Button) rootView.findViewById(R.id.register_button);
        // Every check and the network call run through this click.
        registerButton.setOnClickListener(new de.dormelio.nichtraucher.tools.ClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        subtitleView = (TextView) rootView.findViewById(R.id.appSubText);
        // Tapping the subtitle only ticks the terms box; it never unticks it.
        subtitleView.setOnClickListener(new de.dormelio.nichtraucher.tools.ClickListener() {
            @Override
            public void onClick(View v) {
                termsCheckBox.setChecked(true);
            }
        });

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.ladeDaten));
        progressDialog.setCancelable(false);

        loginNameField = (EditText) rootView.findViewById(R.id.loginName);
        emailField = (EditText) rootView.findViewById(R.id.email);
        passwordField = (EditText) rootView.findViewById(R.id.registerPassword);
        passwordRepeatField = (EditText) rootView.findViewById(R.id.registerPassword2);

        // The Done action, or any key-down event from a hardware key, moves focus from the
        // password field to the repeat field.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                String actionIdMessage = "m_passwort actionId " + actionId;
                String eventMessage = "m_passwort event " + keyEvent;
                // keyEvent is null for most soft-keyboard actions.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    passwordField.clearFocus();
                    passwordRepeatField.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // The Send action, or any key-down event, clears focus and hides the keyboard. It does not
        // submit the form.
        passwordRepeatField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                String actionIdMessage = "m_passwort actionId " + actionId;
                String eventMessage = "m_passwort event " + keyEvent;
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    passwordRepeatField.clearFocus();
                    accountHelper.hideKeyboard();

                    handled = true;
                }
                return handled;
            }
        });

        // agb1 opens TermsPage and agb2 opens PrivPage; the same local variable is reused for both
        // views.
        TextView clickAbleTextView = (TextView) rootView.findViewById(R.id.agb1);
        clickAbleTextView.setOnClickListener(new de.dormelio.nichtraucher.tools.ClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TermsPage.class);
                startActivity(intent);
            }
        });

        clickAbleTextView = (TextView) rootView.findViewById(R.id.agb2);
        clickAbleTextView.setOnClickListener(new de.dormelio.nichtraucher.tools.ClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PrivPage.class);
                startActivity(intent);
            }
        });
        return rootView;
    }

    boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Dismisses every dialog that has been created so none stays attached to a paused window. The
     * null checks cover dialogs that were never built.
     */
    @Override
    public void onPause() {
        Log.e("Register", "onPause");
        if (nameEmptyDialog != null) {
            nameEmptyDialog.dismiss();
        }
        if (nameErrorDialog != null) {
            nameErrorDialog.dismiss();
        }
        if (emailErrorDialog != null) {
            emailErrorDialog.dismiss();
        }
        if (shortPasswordDialog != null) {
            shortPasswordDialog.dismiss();
        }
        if (passwordEmptyDialog != null) {
            passwordEmptyDialog.dismiss();
        }
        if (passwordRepeatEmptyDialog != null) {
            passwordRepeatEmptyDialog.dismiss();
        }
        if (passwordMismatchDialog != null) {
            passwordMismatchDialog.dismiss();
        }
        if (termsDialog != null) {
            termsDialog.dismiss();
        }
        if (responseDialog != null) {
            responseDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }
}
