package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import de.dormelio.nichtraucher.tools.MyFirebaseMessagingService;
import de.dormelio.nichtraucher.tools.NoOpJobService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 14: a push message handed over by FCM, the feed's badge, the notifications page, the post it opens. */
public class PushTest extends AppTest {

    /** Registers an account through the start and register pages, then skips the consumption page. */
    static void register(AppTest t, String name) {
        t.host.click("register_button");
        t.host.type("loginName", name);
        t.host.type("registerPassword", "geheim1");
        t.host.type("registerPassword2", "geheim1");
        t.host.click("checkBoxRegister");
        t.host.click("register_button");
        t.waitFor(() -> screen(t).contains(t.app.getString(R.string.spaeter)));
        t.host.click("spaeterSpeichern");
    }

    /** A request as the app sends it (form field "post", Base64 of the JSON) and its reply. */
    static JSONArray api(AppTest t, JSONObject request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(t.app.getString(R.string.server_url) + "/api_v1.php").openConnection();
        c.setDoOutput(true);
        String post = Base64.getEncoder().encodeToString(request.toString().getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("post=" + URLEncoder.encode(post, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONArray(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * A second account (registered over HTTP) writes a post, with a picture when jpeg isn't null, in
     * the feed language of the host's English device (code 1); returns the post's id.
     */
    static String postAsOther(AppTest t, String name, String text, byte[] jpeg) throws Exception {
        JSONObject account = api(t, new JSONObject().put("index", "register").put("accountName", name)
                .put("email", "").put("passwort", "x").put("userLanguage", "1")).getJSONObject(0);
        JSONObject auth = new JSONObject().put("userId", account.getString("userId")).put("userPw", account.getString("userPw"));
        String image = jpeg == null ? "0" : api(t, new JSONObject(auth.toString()).put("index", "sendImage")
                .put("imageData", Base64.getEncoder().encodeToString(jpeg))).getJSONObject(0).getString("pictureId");
        return api(t, auth.put("index", "sendPost").put("userLanguage", "1").put("image", image)
                .put("feedId", "0").put("text", text)).getJSONObject(0).getString("id");
    }

    private String badge() {
        return ((TextView) host.find("footerButton7Text")).getText().toString();
    }

    /** All text on screen (top window first), one view a line. */
    static String screen(AppTest t) {
        StringBuilder b = new StringBuilder();
        for (View root : t.host.windows()) collect(root, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (!v.isShown()) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    private void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private void openFeed() {
        host.menu("menuCommunity");
        waitFor(() -> host.find("footerButton7Text").isShown());
        assertEquals("0", badge());
    }

    @Test
    public void pushIsCountedListedAndOpensThePost() throws Exception {
        register(this, "anna_b");
        String postId = postAsOther(this, "bernd_c", "Tag 3 ohne Zigarette", null);
        openFeed();

        push("v1", "1", "messageId", postId, "message", "Weiter so!", "userBildId", "0", "userId", "2",
                "userAnzeigeName", "bernd_c", "feedAbo", "0");
        Intent job = shadowOf(app).peekNextStartedService();
        assertEquals(NoOpJobService.class.getName(), job.getComponent().getClassName());
        host.pump();
        assertEquals("1", badge());

        host.click("footerButton7Button");
        assertTrue(host.top() instanceof NotificationPage);
        waitFor(() -> screen(this).contains("bernd_c hat dir geantwortet."));
        host.tap(host.find("benutzerName"));
        assertTrue(host.top() instanceof MessagePage);
        waitFor(() -> screen(this).contains("Tag 3 ohne Zigarette"));

        host.back();
        assertTrue(host.top() instanceof NotificationPage);
        assertTrue(host.find("keineBenachrichtigungen").isShown());
        host.back();
        assertEquals("0", badge());
    }

    @Test
    public void pushWithoutV1IsDropped() {
        register(this, "clara_d");
        openFeed();
        push("messageId", "1", "message", "Hallo", "userBildId", "0", "userId", "2", "userAnzeigeName", "bernd_c");
        assertNull(shadowOf(app).peekNextStartedService());
        host.pump();
        assertEquals("0", badge());
        host.click("footerButton7Button");
        assertTrue(host.find("keineBenachrichtigungen").isShown());
    }
}
