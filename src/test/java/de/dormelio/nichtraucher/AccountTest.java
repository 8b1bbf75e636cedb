package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs 1, 2, 3 and 19 of NOTES.md (account without login, register, login, logout and re-login). */
public class AccountTest extends AppTest {

    @Test
    public void withoutLoginRegistersAGeneratedAccountAndOpensTheConsumptionPage() throws Exception {
        host.click("ohne_login");
        waitFor(() -> onPage("speichern"));

        String name = MainActivity.userSession.userName;
        assertTrue(name, name.matches("Nichtraucher_\\d{6}"));
        assertEquals(name, profile(MainActivity.userSession.userId).getString("anzeigeName"));
    }

    @Test
    public void registerAsksForTheTermsThenSucceedsAndRefusesTheNameTheSecondTime() {
        openRegisterPage();
        fillRegister("anna_b", "", "geheim1", "geheim1");
        host.click("register_button");
        assertTrue(shows(text(R.string.agbCheckBox)));
        closeDialog();

        host.click("checkBoxRegister");
        host.click("register_button");
        waitFor(() -> onPage("speichern"));

        host.click("spaeterSpeichern");
        host.menu("menuLogout");
        openRegisterPage();
        fillRegister("anna_b", "", "geheim2", "geheim2");
        host.click("checkBoxRegister");
        host.click("register_button");
        waitFor(() -> shows(text(R.string.errorBenutzerNameVergeben)));
        assertTrue(onPage("checkBoxRegister"));
    }

    @Test
    public void registerChecksItsRulesInOrder() {
        openRegisterPage();
        String[][] steps = {
                // name, e-mail, password, repeat -> the dialog of the first rule broken
                {"", "", "", "", text(R.string.accountNameEingeben)},
                {"ab", "", "", "", text(R.string.accountNameKurz)},
                {"a234567890123456789012345", "", "", "", text(R.string.errorBenutzernameZuLang)},
                {"anna b", "", "", "", text(R.string.ungultigerAccountName)},
                {"abc", "anna@", "", "", text(R.string.emailUngueltig)},
                {"abc", "anna@example.org", "", "", text(R.string.pweingeben)},
                {"abc", "", "abc", "", text(R.string.pweingeben_)},
                {"abc", "", "abc", "abc", text(R.string.pweingebenKurz)},
                {"abc", "", "abcd", "abce", text(R.string.pweingeben__)},
                {"abc", "", "abcd", "abcd", text(R.string.agbCheckBox)},
        };
        for (String[] step : steps) {
            fillRegister(step[0], step[1], step[2], step[3]);
            host.click("register_button");
            assertTrue(step[4], shows(step[4]));
            closeDialog();
        }
    }

    @Test
    public void loginRefusesAWrongPasswordAndReachesTheStatisticsPage() throws Exception {
        account("bert", "geheim1");
        login("bert", "falsch1");
        waitFor(() -> shows(text(R.string.errorPwFalsch)));
        closeDialog();

        login("bert", "geheim1");
        waitFor(() -> onPage("fabChangeKonsum"));
        assertTrue(shows(text(R.string.hallo) + " bert =)"));
    }

    @Test
    public void loginShowsTheTextOfEachRefusal() throws Exception {
        host.click("login_button"); // start page
        host.click("login_button"); // login page, fields empty
        assertTrue(shows(text(R.string.accountNameEingeben)));
        closeDialog();
        host.type("loginName", "carla");
        host.click("login_button");
        assertTrue(shows(text(R.string.pweingeben)));
        closeDialog();

        host.type("loginPassword", "geheim1");
        host.click("login_button");
        waitFor(() -> shows(text(R.string.errorBenutzerName))); // code 4 from the server
        closeDialog();

        // codes 11 and 12 (the backend answers 4 and 5), handed to the page as NetworkRequest does
        LoginFragment page = (LoginFragment) ((MainActivity) host.top()).loginFragment;
        page.loginRequest.result = new JSONArray("[{\"status\":false,\"code\":11}]");
        page.onRequestFinished();
        assertTrue(shows(text(R.string.errorBenutzerName)));
        closeDialog();
        page.loginRequest.result = new JSONArray("[{\"status\":false,\"code\":12}]");
        page.onRequestFinished();
        assertTrue(shows(text(R.string.errorPwFalsch)));
    }

    @Test
    public void logoutReturnsToTheStartPageAndTheSessionStaysGone() throws Exception {
        account("dora", "geheim1");
        login("dora", "geheim1");
        waitFor(() -> onPage("fabChangeKonsum"));

        host.menu("menuLogout");
        assertTrue(onPage("ohne_login"));
        restartApp();
        assertTrue(onPage("ohne_login"));
    }

    @Test
    public void anOldAccountWhoseJoinTimeDoesNotParseIsLoggedInAgain() throws Exception {
        JSONObject account = account("emil", "geheim1");
        login("emil", "geheim1");
        waitFor(() -> onPage("fabChangeKonsum"));

        host.top().finish();
        host.pump();
        SharedPreferences prefs = app.getSharedPreferences("userSession", 0);
        prefs.edit().putString("account", new JSONObject(prefs.getString("account", "")).put("time", "").toString()).commit();
        host.start(MainActivity.class, null);
        passTime(10);
        assertTrue(shows(text(R.string.beitritt) + " -"));

        // StatisticsUpdater asks for reloginOldUser on its second tick; reloginDone refreshes the page
        String time = account.getString("time");
        waitFor(() -> {
            passTime(1000);
            return prefs.getString("account", "").contains("\"time\":\"" + time + "\"");
        });
        passTime(1000);
        String joined = time.substring(8, 10) + "." + time.substring(5, 7) + "." + time.substring(0, 4);
        assertTrue(shows(text(R.string.beitritt) + " " + joined));
    }

    // ---- steps (server, account and exists are used by StatisticsTest too)

    private void openRegisterPage() {
        host.click("register_button");
        assertTrue(onPage("checkBoxRegister"));
    }

    private void fillRegister(String name, String email, String password, String repeat) {
        host.type("loginName", name);
        host.type("email", email);
        host.type("registerPassword", password);
        host.type("registerPassword2", repeat);
    }

    private void login(String name, String password) {
        if (onPage("ohne_login")) {
            host.click("login_button");
        }
        host.type("loginName", name);
        host.type("loginPassword", password);
        host.click("login_button");
    }

    private void restartApp() {
        host.top().finish();
        host.pump();
        host.start(MainActivity.class, null);
    }

    // back pressed on the dialog on top
    private void closeDialog() {
        View dialog = host.windows().get(0);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.pump();
    }

    // the host's clock moves on (the pages' tickers run)
    private void passTime(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private String text(int id) {
        return app.getString(id);
    }

    private boolean shows(String text) {
        return exists(() -> host.findText(text));
    }

    private boolean onPage(String idName) {
        return exists(() -> host.find(idName));
    }

    static boolean exists(Supplier<View> view) {
        try {
            return view.get().isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // an account on the server as the register page makes it (password hashed); the server's account object
    static JSONObject account(String name, String password) throws Exception {
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes())));
        return ((JSONArray) server(new JSONObject().put("index", "register").put("accountName", name)
                .put("email", "").put("passwort", hash).put("userLanguage", "de"))).getJSONObject(0);
    }

    // what the server holds for the account (its profile)
    static JSONObject profile(String userId) throws Exception {
        return new JSONObject(((JSONObject) server(new JSONObject().put("index", "getProfile").put("userId", userId))).getString("2"));
    }

    // one request to the backend as the app sends it; the parsed reply
    static Object server(JSONObject request) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url) + "/api_v1.php";
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("post=" + URLEncoder.encode(Base64.getEncoder().encodeToString(request.toString().getBytes()), "UTF-8")).getBytes());
        }
        return new JSONTokener(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).nextValue();
    }
}
