package de.dormelio.nichtraucher;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import de.dormelio.nichtraucher.host.BackendServer;
import de.dormelio.nichtraucher.host.PlayBillingStandIn;
import de.dormelio.nichtraucher.launcher.Host;
import de.dormelio.nichtraucher.launcher.TextToastShadow;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The app as a person runs it: MainActivity on the host, the backend replacement on server_url's
 * port; and the steps the tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TextToastShadow.class)
public abstract class AppTest {

    /**
     * The password every account in these tests gets, both through the register page and through
     * account().
     */
    static final String PASSWORD = "geheim1";

    protected BackendServer backend;
    protected Host host;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backend takes the port out of server_url, so the app's own requests reach it;
        // URI.getPort gives -1 when the URL names no port.
        backend = BackendServer.start(java.net.URI.create(app.getString(R.string.server_url)).getPort());
        PlayBillingStandIn.connect(app);
        host = new Host();
        host.start(MainActivity.class, null);
    }

    @After
    public void stopApp() {
        try {
            // Closes activities from the top down and pumps after each, so the next one down
            // becomes top; stops when none is left.
            while (host.top() != null) {
                host.top().finish();
                host.pump();
            }
        } finally {
            backend.stop(); // the next test needs the port, whatever happened here
        }
    }

    protected void waitFor(java.util.function.BooleanSupplier condition) {
        // Every wait gives up after 10000 ms and fails the test.
        assertTrue("timed out", host.waitFor(condition, 10000));
    }

    /** The host's clock jumps on (the pages' tickers run). */
    protected void passTime(long ms) {
        // idleFor moves the paused main looper's clock on and runs what falls due in that time;
        // the pump then handles whatever those tasks posted.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    /** Waits until the AsyncTasks started so far have run. */
    protected void backgroundDone() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in the order given, so this countdown only runs
        // after every AsyncTask queued there before it; tasks sent to another executor are not
        // waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
    }

    // ---- what the screen shows

    /** A view with this id name, or else with this text, is shown. */
    protected boolean shown(String idOrText) {
        // The id name is tried first; an unknown name throws IllegalArgumentException, and then
        // the text is tried.
        try {
            return host.find(idOrText).isShown();
        } catch (IllegalArgumentException e) {
            try {
                // A view found by its text counts even if it is hidden.
                return host.findText(idOrText) != null;
            } catch (IllegalArgumentException e2) {
                return false;
            }
        }
    }

    protected String string(int id) {
        return app.getString(id);
    }

    /** The text of the view with this id name. */
    protected String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** All text on screen (top window first), one view a line. */
    protected String screen() {
        StringBuilder b = new StringBuilder();
        for (View root : host.windows()) {
            collect(root, b);
        }
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // A hidden view is skipped with its whole subtree.
        if (!v.isShown()) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** The list row that shows this text. */
    protected View row(String text) {
        View v = host.findText(text);
        // Climbs to the direct child of the RecyclerView, the row's item view; text that is not
        // inside a list ends in a null parent and throws.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    // ---- steps in the app

    /** Registers through the start and register pages, then leaves the consumption page with "later". */
    protected void register(String name) {
        host.click("register_button");
        host.type("loginName", name);
        host.type("registerPassword", PASSWORD);
        host.type("registerPassword2", PASSWORD);
        host.click("checkBoxRegister");
        host.click("register_button");
        // Registering goes through the backend, so the consumption page only shows once the reply
        // has come back.
        waitFor(() -> shown("spaeterSpeichern"));
        host.click("spaeterSpeichern");
    }

    /** Logs in through the login page (opened from the start page when that shows). */
    protected void login(String name, String password) {
        // Only the start page shows "ohne_login"; on the login page itself the first click is
        // skipped.
        if (shown("ohne_login")) {
            host.click("login_button");
        }
        host.type("loginName", name);
        host.type("loginPassword", password);
        host.click("login_button");
    }

    protected void openFeed() {
        host.menu("menuCommunity");
        waitFor(() -> shown("sendButton"));
    }

    /** A purchase as Play reports it, handed to a page behind the library's licence check. */
    protected TransactionDetails purchase(String productId, String payload, String token) throws Exception {
        JSONObject data = new JSONObject().put("orderId", "GPA.1234-5678").put("packageName", app.getPackageName())
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).put("autoRenewing", true);
        return new TransactionDetails(new PurchaseInfo(data.toString(), "signature"));
    }

    /** The subscription bought on the premium page (a gate's, else the drawer's), as the billing library reports it. */
    protected void buyPremium() throws Exception {
        // When a gate has already opened the premium page, that one is used; otherwise the drawer
        // opens it.
        if (!(host.top() instanceof AboPage)) {
            host.menu("menuPremium");
        }
        waitFor(() -> shown("buttonPremium"));
        ((AboPage) host.top()).onProductPurchased("adfree", purchase("adfree", "adfree_true", "token-1"));
        host.pump();
    }

    // ---- other members, through the backend as the app talks to it

    /**
     * One request as the app sends it (form field "post", Base64 of the JSON); the reply's first
     * object, or the object it is, or null for an empty reply.
     */
    protected JSONObject api(JSONObject request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + "/api_v1.php").openConnection();
        c.setDoOutput(true);
        // The JSON is sent as UTF-8 and Base64, then URL-encoded, because Base64's '+', '/' and
        // '=' are not safe in a form field.
        String post = Base64.getEncoder().encodeToString(request.toString().getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("post=" + URLEncoder.encode(post, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Object value = reply.isEmpty() ? null : new JSONTokener(reply).nextValue();
        // An empty array throws here, and a reply that is neither array nor object fails the cast.
        return value instanceof JSONArray ? ((JSONArray) value).getJSONObject(0) : (JSONObject) value;
    }

    /** An account registered as the register page does it (password hashed); the account object. */
    protected JSONObject account(String name) throws Exception {
        // BigInteger(1, …) reads the digest as positive; %064x pads it to 64 hex digits, so a
        // digest starting with zero bytes keeps its full length.
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(PASSWORD.getBytes(StandardCharsets.UTF_8))));
        return api(new JSONObject().put("index", "register").put("accountName", name).put("email", "")
                .put("passwort", hash).put("userLanguage", "1"));
    }

    /** What SendPage sends for the author's post (feedId "0") or comment on post feedId, in the English device's feed language. */
    protected JSONObject postRequest(JSONObject author, String feedId, String text) throws Exception {
        return new JSONObject().put("index", "sendPost").put("userId", author.getString("userId"))
                .put("userPw", author.getString("userPw")).put("userLanguage", "1").put("image", "0")
                .put("feedId", feedId).put("text", text).put("frindsObject", "");
    }

    /** The consumption values as the consumption page saves them: the quit time, 7 EUR a pack of 20, 20 a day, 7 minutes each. */
    protected void quitAt(JSONObject account, long stopSmokeData) throws Exception {
        api(new JSONObject().put("index", "syncKonsum").put("userId", account.getString("userId"))
                .put("userPw", account.getString("userPw")).put("stopSmokeData", "" + stopSmokeData)
                .put("preisProSchachtel", "700").put("zigarettenProSchachtel", "20").put("zigarettenProTag", "20")
                .put("zeitProZigarette", "7").put("plan", "1"));
    }

    /** What the server holds for the account (its profile). */
    protected JSONObject profile(String userId) throws Exception {
        // The profile comes back as a JSON string under key "2" and is parsed a second time.
        return new JSONObject(api(new JSONObject().put("index", "getProfile").put("userId", userId)).getString("2"));
    }
}
