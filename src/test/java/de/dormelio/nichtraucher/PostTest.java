package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dormelio.nichtraucher.launcher.Host;
import de.dormelio.nichtraucher.tools.LanguageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 9 (writing a post) and job 10 (the post thread), with the HTML refusal and the reply gate. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTest extends AppTest {

    static final String PASSWORD = "geheim1";

    @Test
    public void postWithTextAndGalleryPictureShowsInFeed() throws Exception {
        register(host, "anna");
        openFeed(host);
        host.click("sendButton");
        assertEquals("Neuer Beitrag", ((SendPage) host.top()).getSupportActionBar().getTitle());
        host.type("editText", "Tag 3 ohne Rauch");
        host.click("galleryFoto");
        backgroundDone(host);
        host.allow();
        host.click("galleryFoto");
        host.pick(writeJpeg(64, 48));
        backgroundDone(host);
        host.menu("action_post");
        waitFor(() -> host.top() instanceof MainActivity && shown(host, "Tag 3 ohne Rauch"));
        ImageView picture = row(host, "Tag 3 ohne Rauch").findViewById(R.id.textImage);
        waitFor(() -> picture.isShown() && picture.getDrawable() != null);
        BufferedImage stored = ImageIO.read(new URL(server() + "/bilder/1_c_c.jpg"));
        assertEquals(64, stored.getWidth());
        assertEquals(48, stored.getHeight());
    }

    @Test
    public void cameraPictureWithoutTextIsPostedAfterAsking() throws Exception {
        register(host, "anna");
        openFeed(host);
        host.click("sendButton");
        // the phone's storage as on a device (app files under external storage) and a camera app
        File storage = app.getExternalFilesDir(null);
        while (!storage.getName().equals("Android")) {
            storage = storage.getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.getParentFile().toPath());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        host.click("captureFoto");
        for (int i = 0; i < 3; i++) { // camera, storage write, storage read
            backgroundDone(host);
            host.allow();
        }
        host.click("captureFoto");
        // the camera app writes its photo where the page's request says (EXTRA_OUTPUT)
        File photo = writeJpeg(40, 30);
        Uri output = shadowOf(host.top()).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        host.pick(photo);
        backgroundDone(host);
        host.menu("action_post");
        host.clickText("OK"); // "Nur das Bild ohne Text posten?"
        waitFor(() -> host.top() instanceof MainActivity && shown(host, "anna"));
        ImageView picture = row(host, "anna").findViewById(R.id.textImage);
        waitFor(() -> picture.isShown() && picture.getDrawable() != null);
        assertEquals(40, ImageIO.read(new URL(server() + "/bilder/1_c_c.jpg")).getWidth());
    }

    @Test
    public void sendPageRefusesHtmlAndAsksBeforeLeaving() throws Exception {
        for (String html : new String[] {"<b>fett</b>", "ein <a href=\"x\">Link", "</p>", "<!-- x -->", "<br/>"}) {
            assertTrue(html, LanguageHelper.containsHtml(html));
        }
        for (String text : new String[] {"3 < 5 und 7 > 4", "ich <3 dich", "a<5>", "", null}) {
            assertFalse(text, LanguageHelper.containsHtml(text));
        }
        register(host, "anna");
        openFeed(host);
        host.click("sendButton");
        host.type("editText", "<b>Hallo</b>");
        host.menu("action_post");
        assertTrue(shown(host, "HTML ist in Beiträgen nicht erlaubt."));
        host.back();
        host.clickText("Abbrechen"); // "Seite verlassen? Dein Text geht verloren."
        assertTrue(host.top() instanceof SendPage);
        host.back();
        assertTrue(shown(host, "Seite verlassen? Dein Text geht verloren."));
        host.clickText("Ja");
        assertTrue(host.top() instanceof MainActivity);
        String feed = api(server(), new JSONObject().put("index", "getFeed").put("userLanguage", "1"));
        assertEquals("", feed); // nothing was posted
    }

    @Test
    public void threadShowsRefreshesAndTakesComments() throws Exception {
        openBertsThread();
        postAs(server(), "1", "Weiter so");
        host.click("buttonRefresh");
        waitFor(() -> shown(host, "Weiter so"));
        host.click("sendButton");
        assertEquals("Neuer Kommentar", ((SendPage) host.top()).getSupportActionBar().getTitle());
        host.type("editText", "Danke euch");
        host.menu("action_post");
        waitFor(() -> host.top() instanceof MessagePage && shown(host, "Danke euch"));
        waitFor(() -> "3".contentEquals(((TextView) row(host, "Wer hält durch?").findViewById(R.id.bubbleText)).getText()));
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        waitFor(() -> "3".contentEquals(((TextView) row(host, "Wer hält durch?").findViewById(R.id.bubbleText)).getText()));
    }

    @Test
    public void replyToCommentIsPremiumOnly() throws Exception {
        openBertsThread();
        host.tap(row(host, "Ich, seit 5 Tagen").findViewById(R.id.replayButton));
        assertTrue(host.top() instanceof AboPage);
        host.back();
        becomePremium();
        host.tap(row(host, "Ich, seit 5 Tagen").findViewById(R.id.replayButton));
        assertTrue(host.top() instanceof SendPage);
        assertTrue(shown(host, "Antwort an:"));
        assertEquals("bert", ((TextView) host.find("replayUserLayout").findViewById(R.id.benutzerName)).getText().toString());
        host.type("editText", "Gern geschehen");
        host.menu("action_post");
        waitFor(() -> host.top() instanceof MessagePage && shown(host, "Gern geschehen"));
    }

    /** bert's post with his comment; anna opens it from the feed by its comments button. */
    void openBertsThread() throws Exception {
        registerBertThenAnna(host);
        postAs(server(), "0", "Wer hält durch?");
        postAs(server(), "1", "Ich, seit 5 Tagen");
        openFeed(host);
        waitFor(() -> shown(host, "Wer hält durch?"));
        host.tap(row(host, "Wer hält durch?").findViewById(R.id.bubbleImgae));
        assertTrue(host.top() instanceof MessagePage);
        waitFor(() -> shown(host, "Ich, seit 5 Tagen"));
    }

    // ---- helpers, also used by ProfileTest

    @After
    public void closePages() {
        while (host.top() != null) {
            host.top().finish();
            host.pump();
        }
    }

    String server() {
        return app.getString(R.string.server_url);
    }

    static void await(Host host, java.util.function.BooleanSupplier condition) {
        assertTrue("timed out", host.waitFor(condition, 10000));
    }

    /** Registers through the start page and leaves the consumption page with "later". */
    static void register(Host host, String name) {
        host.click("register_button");
        host.type("loginName", name);
        host.type("registerPassword", PASSWORD);
        host.type("registerPassword2", PASSWORD);
        host.click("checkBoxRegister");
        host.click("register_button");
        await(host, () -> shown(host, "spaeterSpeichern"));
        host.click("spaeterSpeichern");
    }

    /** "bert" (user 1) registers and logs out, then "anna" registers. */
    static void registerBertThenAnna(Host host) {
        register(host, "bert");
        host.menu("menuLogout");
        register(host, "anna");
    }

    static void openFeed(Host host) {
        host.menu("menuCommunity");
        await(host, () -> shown(host, "sendButton"));
    }

    static void becomePremium() {
        // what AboPage.onProductPurchased hands the session after a purchase
        Intent bought = new Intent();
        bought.putExtra("developerPayload", "adfree_true");
        bought.putExtra("orderId", "GPA.1234");
        bought.putExtra("token", "token-1");
        bought.putExtra("autoRenewing", true);
        MainActivity.userSession.handlePurchase(bought);
    }

    /** bert's post (feedId "0") or comment on post feedId, sent as the app's SendPage sends it. */
    static void postAs(String server, String feedId, String text) throws Exception {
        JSONObject post = new JSONObject().put("index", "sendPost").put("userId", "1")
                .put("userPw", new LanguageHelper(null, null, null).encodePassword(PASSWORD))
                .put("userLanguage", "1").put("image", "0").put("feedId", feedId).put("text", text)
                .put("frindsObject", "");
        String reply = api(server, post);
        assertTrue(reply, reply.contains("\"status\":true"));
    }

    static String api(String server, JSONObject json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/service_v1.php").openConnection();
        c.setDoOutput(true);
        String body = "post=" + URLEncoder.encode(Base64.getEncoder().encodeToString(
                json.toString().getBytes(StandardCharsets.UTF_8)), "UTF-8");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static boolean shown(Host host, String idOrText) {
        try {
            return host.find(idOrText).isShown();
        } catch (IllegalArgumentException e) {
            try {
                return host.findText(idOrText) != null;
            } catch (IllegalArgumentException e2) {
                return false;
            }
        }
    }

    /** The list row that shows this text. */
    static View row(Host host, String text) {
        View v = host.findText(text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Waits until the AsyncTasks started so far have run. */
    static void backgroundDone(Host host) {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(host, () -> done.getCount() == 0);
    }

    static File writeJpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x40);
            }
        }
        File file = File.createTempFile("bild", ".jpg");
        file.deleteOnExit();
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
