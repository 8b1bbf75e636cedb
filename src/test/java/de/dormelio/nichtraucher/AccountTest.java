/*
 * Drives the account flows from the start page through the `host` helper of `AppTest`: it clicks
 * views by id, types into fields, and waits until a view id or text is shown. It checks results on
 * screen, in `MainActivity.userSession`, or in the "userSession" preferences. Later steps often
 * rely on earlier ones. Logout makes the start page reachable again, and the `back` calls close
 * the dialog of a refused step.
 */
package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** The account jobs: an account without login, register, login, logout and the re-login of an old account. */
public class AccountTest extends AppTest {

    @Test
    public void withoutLoginRegistersAGeneratedAccountAndOpensTheConsumptionPage() throws Exception {
        host.click("ohne_login");
        waitFor(() -> shown("speichern"));

        String name = MainActivity.userSession.userName;
        // The generated name is "Nichtraucher_" plus 100000 + nextInt(900000), which is always
        // 100000..999999, so exactly six digits match.
        assertTrue(name, name.matches("Nichtraucher_\\d{6}"));
        assertEquals(name, profile(MainActivity.userSession.userId).getString("anzeigeName"));
        host.back(); // the account exists: the consumption page is the first page now
        assertNull(host.top());
    }

    @Test
    public void registerAsksForTheTermsThenSucceedsAndRefusesTheNameTheSecondTime() {
        openRegisterPage();
        fillRegister("anna_b", "", "geheim1", "geheim1");
        host.click("register_button");
        // Without the terms checkbox, the register click shows the terms dialog instead of the
        // consumption page.
        assertTrue(shown(string(R.string.agbCheckBox)));
        host.back();

        host.click("checkBoxRegister");
        host.click("register_button");
        waitFor(() -> shown("speichern"));

        // Leaves the consumption page and logs out, so that the start page's register button can
        // be used again with the same name.
        host.click("spaeterSpeichern");
        host.menu("menuLogout");
        openRegisterPage();
        fillRegister("anna_b", "", "geheim2", "geheim2");
        host.click("checkBoxRegister");
        host.click("register_button");
        // The second register with "anna_b" is refused, and the register page stays open, as the
        // checkbox check below shows.
        waitFor(() -> shown(string(R.string.errorBenutzerNameVergeben)));
        assertTrue(shown("checkBoxRegister"));
    }

    @Test
    public void registerChecksItsRulesInOrder() {
        openRegisterPage();
        // Each row passes every rule of the rows above it, so the dialog shown proves the order.
        // "ab" is one character under the three-character minimum, and the long name is 25
        // characters, one over 24. "abc" is a valid name but a password that is too short, while
        // "abcd" passes the length check and only fails the match.
        String[][] steps = {
                // name, e-mail, password, repeat -> the dialog of the first rule broken
                {"", "", "", "", string(R.string.accountNameEingeben)},
                {"ab", "", "", "", string(R.string.accountNameKurz)},
                {"a234567890123456789012345", "", "", "", string(R.string.errorBenutzernameZuLang)},
                {"anna b", "", "", "", string(R.string.ungultigerAccountName)},
                {"abc", "anna@", "", "", string(R.string.emailUngueltig)},
                {"abc", "anna@example.org", "", "", string(R.string.pweingeben)},
                {"abc", "", "abc", "", string(R.string.pweingeben_)},
                {"abc", "", "abc", "abc", string(R.string.pweingebenKurz)},
                {"abc", "", "abcd", "abce", string(R.string.pweingeben__)},
        };
        // `back` closes each dialog before the next row retypes all four fields.
        for (String[] step : steps) {
            fillRegister(step[0], step[1], step[2], step[3]);
            host.click("register_button");
            assertTrue(step[4], shown(step[4]));
            host.back();
        }
        // Next and done on the password fields do not submit: the register page with its checkbox
        // is still shown afterwards.
        editorAction("registerPassword", EditorInfo.IME_ACTION_NEXT);
        editorAction("registerPassword2", EditorInfo.IME_ACTION_DONE);
        assertTrue(shown("checkBoxRegister"));
    }

    @Test
    public void loginRefusesAWrongPasswordAndReachesTheStatisticsPage() throws Exception {
        account("bert");
        login("bert", "falsch1");
        waitFor(() -> shown(string(R.string.errorPwFalsch)));
        host.back();

        login("bert", "geheim1");
        waitFor(() -> shown("fabChangeKonsum"));
        assertTrue(shown(string(R.string.hallo) + " bert =)"));
        assertEquals("bert", text("headerName")); // the drawer's header
    }

    @Test
    public void loginShowsTheTextOfEachRefusal() throws Exception {
        host.click("login_button"); // start page
        host.click("login_button"); // login page, fields empty
        assertTrue(shown(string(R.string.accountNameEingeben)));
        host.back();
        host.type("loginName", "carla");
        host.click("login_button");
        assertTrue(shown(string(R.string.pweingeben)));
        host.back();

        host.type("loginPassword", "geheim1");
        editorAction("loginPassword", EditorInfo.IME_ACTION_DONE); // not the field's send key
        host.click("login_button");
        waitFor(() -> shown(string(R.string.errorBenutzerName))); // code 4 from the server
    }

    @Test
    public void logoutReturnsToTheStartPageAndTheSessionStaysGone() throws Exception {
        account("dora");
        login("dora", "geheim1");
        waitFor(() -> shown("fabChangeKonsum"));

        host.menu("menuLogout");
        assertTrue(shown("ohne_login"));
        // The start page shows again after a fresh `MainActivity`, so the logout also cleared what
        // is kept across a restart.
        restartApp();
        assertTrue(shown("ohne_login"));
    }

    @Test
    public void anOldAccountWhoseJoinTimeDoesNotParseIsLoggedInAgain() throws Exception {
        JSONObject account = account("emil");
        login("emil", "geheim1");
        waitFor(() -> shown("fabChangeKonsum"));

        host.top().finish();
        host.pump();
        SharedPreferences prefs = app.getSharedPreferences("userSession", 0);
        // Blanks "time" in the stored account so the join time cannot parse. `commit` writes
        // synchronously, before the activity starts again.
        prefs.edit().putString("account", new JSONObject(prefs.getString("account", "")).put("time", "").toString()).commit();
        host.start(MainActivity.class, null);
        passTime(10);
        // A join time that does not parse is shown as "-".
        assertTrue(shown(string(R.string.beitritt) + " -"));

        // StatisticsUpdater asks for reloginOldUser on its second tick; reloginDone refreshes the page
        String time = account.getString("time");
        // Advances time in steps of `passTime(1000)` until the re-login has stored the account's
        // original time again.
        waitFor(() -> {
            passTime(1000);
            return prefs.getString("account", "").contains("\"time\":\"" + time + "\"");
        });
        passTime(1000);
        // Characters 8-9, 5-6 and 0-3 of a "yyyy-MM-dd..." time give the "dd.MM.yyyy" text shown
        // after the join label.
        String joined = time.substring(8, 10) + "." + time.substring(5, 7) + "." + time.substring(0, 4);
        assertTrue(shown(string(R.string.beitritt) + " " + joined));
    }

    // ---- steps

    // a keyboard's action key other than the field's own, which comes without a key event
    private void editorAction(String field, int action) {
        ((TextView) host.find(field)).onEditorAction(action);
        host.pump();
    }

    private void openRegisterPage() {
        host.click("register_button");
        assertTrue(shown("checkBoxRegister"));
    }

    private void fillRegister(String name, String email, String password, String repeat) {
        host.type("loginName", name);
        host.type("email", email);
        host.type("registerPassword", password);
        host.type("registerPassword2", repeat);
    }

    private void restartApp() {
        host.top().finish();
        host.pump();
        host.start(MainActivity.class, null);
    }
}
