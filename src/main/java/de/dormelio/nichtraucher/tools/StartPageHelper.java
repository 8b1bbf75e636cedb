package de.dormelio.nichtraucher.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;

import de.dormelio.nichtraucher.MainActivity;
import de.dormelio.nichtraucher.R;

/**
 * "Ohne Login" on the start page: registers an account with a generated name and password and
 * reports to the start page ("android.intent.action.StartPage", extra "functionName"):
 * showLoading, then registered (the account object is in {@link #accountJson}),
 * registerWithNewName (the name was taken; the page calls {@link #registerWithoutLogin()} again)
 * or errorWhileRegister.
 */
public class StartPageHelper {

    // static, so that a start page made again while the register runs (e.g. on rotation) finds it
    public static String accountJson;

    private Context context;
    private Activity activity;
    private LanguageHelper languageHelper;
    private NetworkRequest registerRequest;
    private SecureRandom random = new SecureRandom();
    // The start page shows one loading dialog for a register and all its retries with a new name.
    private boolean loadingShown = false;

    private String actionName = "android.intent.action.StartPage";

    public StartPageHelper(Context context, Activity activity, View rootView) {
        this.context = context;
        this.activity = activity;
        this.languageHelper = new LanguageHelper(activity, rootView, context);
    }

    public void registerWithoutLogin() {
        // One showLoading per series. finish() resets the flag, so the next series shows it again.
        if (!loadingShown) {
            loadingShown = true;
            sendToStartPage("showLoading");
        }

        // 3-24 characters of letters, digits and "_", as the register rules ask.
        String accountName = "Nichtraucher_" + (100000 + random.nextInt(900000));
        // 12 random bytes give a 16-character Base64 password (12 / 3 * 4, no padding with
        // NO_WRAP).
        byte[] passwordBytes = new byte[12];
        random.nextBytes(passwordBytes);
        String password = Base64.encodeToString(passwordBytes, Base64.NO_WRAP);

        registerRequest = new NetworkRequest(new NetworkCallback() {
            @Override
            public void onRequestFinished() {
                // Reads the field, not the request that finished. Only result is read, so a
                // "{...}" or empty reply arrives here as null.
                handleResponse(registerRequest.result);
            }
        }, context);
        registerRequest.context = context;
        registerRequest.setActivity(activity);
        registerRequest.url = context.getString(R.string.server_url) + "/api_v1.php";
        registerRequest.requestName = "registerWithoutLogin";

        try {
            JSONObject data = new JSONObject();
            data.put("index", "register");
            data.put("androidAdId", MainActivity.adId);
            data.put("accountName", accountName);
            data.put("email", "");
            data.put("passwort", languageHelper.encodePassword(password));
            data.put("userLanguage", languageHelper.getUserLanguage());

            // The field "post" carries the JSON as Base64 text, which is pure ASCII, so decoding
            // it as UTF-8 loses nothing.
            byte[] encodeJsonString = Base64.encode(data.toString().getBytes(), Base64.NO_WRAP);
            String jsonStringEncoded = new String(encodeJsonString, Charset.forName("UTF-8"));

            registerRequest.params = new HashMap<String, String>();
            registerRequest.params.put("post", jsonStringEncoded);
            registerRequest.execute();
        } catch (JSONException e) {
            // finish() also resets loadingShown, so a later attempt shows the loading dialog
            // again.
            finish("errorWhileRegister");
        }
    }

    /**
     * Element 0 of the reply holds "status" and "code": code 10 on success, 3 when the name is
     * taken.
     */
    private void handleResponse(JSONArray result) {
        // null covers no reply, an HTTP error status, a non-JSON reply, an empty body and an
        // object reply.
        if (result == null) {
            finish("errorWhileRegister");
            return;
        }
        try {
            // An empty array throws JSONException here and so ends as errorWhileRegister.
            String jsonObString = result.get(0).toString();
            JSONObject jsonOb = new JSONObject(jsonObString);
            boolean status = jsonOb.getBoolean("status");
            int code = jsonOb.getInt("code");

            if (status && code == 10) {
                // The raw text of element 0 is kept, as storeAccountData() expects it.
                accountJson = jsonObString;
                finish("registered");
            } else if (!status && code == 3) {
                // Not finish(): loadingShown stays set, so the retry with a new name shows no
                // second dialog.
                sendToStartPage("registerWithNewName");
            } else {
                finish("errorWhileRegister");
            }
        } catch (JSONException e) {
            finish("errorWhileRegister");
        }
    }

    private void finish(String functionName) {
        loadingShown = false;
        sendToStartPage(functionName);
    }

    private void sendToStartPage(String functionName) {
        Intent intent = new Intent(actionName);
        intent.putExtra("functionName", functionName);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
