/*
 * Writes posts and comments through SendPage and reads back what the feed, the post thread and the
 * backend's stored pictures show. Native graphics mode makes Robolectric decode and scale the
 * picked JPEGs as real bitmaps, so stored sizes can be checked. Picture steps follow one order:
 * the first button click asks for permission, host.allow grants it, a second click opens the
 * picker, and backgroundDone waits for the picture task before posting. openBertsThread sets up
 * bert's post with one comment over HTTP, stores his account in bert and opens the thread as anna.
 */
package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import de.dormelio.nichtraucher.host.BackendServer;

/** Writing a post and the post thread, with the HTML refusal and the reply gate. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTest extends AppTest {

    /**
     * Set by openBertsThread and used for bert's later comments; tests that do not call it leave
     * it null.
     */
    private JSONObject bert;

    @Test
    public void postWithTextAndGalleryPictureShowsInFeed() throws Exception {
        register("anna");
        openFeed();
        host.click("sendButton");
        assertEquals("Neuer Beitrag", ((SendPage) host.top()).getSupportActionBar().getTitle());
        host.type("editText", "Tag 3 ohne Rauch");
        host.click("galleryFoto");
        host.allow();
        host.click("galleryFoto");
        // 3200 × 2400 is above that limit, so the server should hold 1600 × 1200.
        host.pick(writeJpeg(3200, 2400)); // above 1920 × 1080 the picture is read at half size
        backgroundDone();
        host.menu("action_post");
        waitFor(() -> host.top() instanceof MainActivity && shown("Tag 3 ohne Rauch"));
        ImageView picture = row("Tag 3 ohne Rauch").findViewById(R.id.textImage);
        waitFor(() -> picture.isShown() && picture.getDrawable() != null);
        // The stored picture is read back from the backend's image path to check its size.
        BufferedImage stored = ImageIO.read(new URL(app.getString(R.string.server_url) + "/bilder/1_c_c.jpg"));
        assertEquals(1600, stored.getWidth());
        assertEquals(1200, stored.getHeight());
    }

    @Test
    public void cameraPictureWithoutTextIsPostedAfterAsking() throws Exception {
        register("anna");
        openFeed();
        host.click("sendButton");
        host.click("captureFoto");
        for (int i = 0; i < 3; i++) { // camera, storage write, storage read
            host.allow();
        }
        host.click("captureFoto");
        host.pick(writeJpeg(40, 30)); // the Host's camera writes it to the request's EXTRA_OUTPUT
        backgroundDone();
        host.menu("action_post");
        // With no text, the page asks before posting the picture alone, and the row is then found
        // by the author's name.
        host.clickText("OK"); // "Nur das Bild ohne Text posten?"
        waitFor(() -> host.top() instanceof MainActivity && shown("anna"));
        ImageView picture = row("anna").findViewById(R.id.textImage);
        waitFor(() -> picture.isShown() && picture.getDrawable() != null);
        // 40 × 30 is below the halving limit, so the width arrives unchanged.
        assertEquals(40, ImageIO.read(new URL(app.getString(R.string.server_url) + "/bilder/1_c_c.jpg")).getWidth());
    }

    @Test
    public void sendPageRefusesHtmlAndAsksBeforeLeaving() throws Exception {
        register("anna");
        openFeed();
        host.click("sendButton");
        host.type("editText", "<b>Hallo</b>");
        host.menu("action_post");
        // The HTML check refuses the post before anything is sent.
        assertTrue(shown("HTML ist in Beiträgen nicht erlaubt."));
        host.back(); // closes the message
        host.back();
        // Cancelling the leave prompt keeps the page and the typed text.
        host.clickText("Abbrechen"); // "Seite verlassen? Dein Text geht verloren."
        assertTrue(host.top() instanceof SendPage);
        host.back();
        assertTrue(shown("Seite verlassen? Dein Text geht verloren."));
        host.clickText("Ja");
        assertTrue(host.top() instanceof MainActivity);
        // api returns null for an empty reply, which the server sends when the feed holds no post.
        assertNull(api(new JSONObject().put("index", "getFeed").put("userLanguage", "1"))); // nothing was posted
    }

    @Test
    public void threadShowsRefreshesAndTakesComments() throws Exception {
        openBertsThread();
        // Feed id "1" adds a comment to bert's post, which the thread shows only after its refresh
        // button.
        api(postRequest(bert, "1", "Weiter so"));
        host.click("buttonRefresh");
        waitFor(() -> shown("Weiter so"));
        host.click("sendButton");
        assertEquals("Neuer Kommentar", ((SendPage) host.top()).getSupportActionBar().getTitle());
        host.type("editText", "Danke euch");
        host.menu("action_post");
        waitFor(() -> host.top() instanceof MessagePage && shown("Danke euch"));
        // The comment bubble counts bert's first comment, "Weiter so" and "Danke euch": 3 in the
        // thread's header row and again in the feed after going back.
        waitFor(() -> "3".contentEquals(((TextView) row("Wer hält durch?").findViewById(R.id.bubbleText)).getText()));
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        waitFor(() -> "3".contentEquals(((TextView) row("Wer hält durch?").findViewById(R.id.bubbleText)).getText()));
    }

    @Test
    public void replyToCommentIsPremiumOnly() throws Exception {
        openBertsThread();
        host.tap(row("Ich, seit 5 Tagen").findViewById(R.id.replayButton));
        assertTrue(host.top() instanceof AboPage);
        // The purchase returns to the thread, so the same reply button is tapped again.
        buyPremium(); // back to the thread
        host.tap(row("Ich, seit 5 Tagen").findViewById(R.id.replayButton));
        assertTrue(host.top() instanceof SendPage);
        assertTrue(shown("Antwort an:"));
        // The reply page names the author of the comment being answered.
        assertEquals("bert", ((TextView) host.find("replayUserLayout").findViewById(R.id.benutzerName)).getText().toString());
        host.type("editText", "Gern geschehen");
        host.menu("action_post");
        waitFor(() -> host.top() instanceof MessagePage && shown("Gern geschehen"));
    }

    @Test
    public void refusedPictureAndCommentShowTheErrorInsteadOfTheProgress() throws Exception {
        openBertsThread();
        host.click("sendButton");
        host.type("editText", "Danke euch");
        host.click("galleryFoto");
        host.allow();
        host.click("galleryFoto");
        host.pick(writeJpeg(40, 30));
        backgroundDone();
        // The restarted backend on the same port is empty, so the picture upload is refused.
        backend.stop(); // a new server, which knows neither anna nor bert's post
        backend = BackendServer.start(java.net.URI.create(app.getString(R.string.server_url)).getPort());
        host.menu("action_post");
        waitFor(() -> shown(string(R.string.error)));
        // The error replaces the upload progress message instead of showing beside it.
        assertFalse(shown(string(R.string.bildhochladen)));
        host.back();

        account("bert");
        // Registered in the same order as in openBertsThread, bert first, so the retry can pass
        // anna's account but finds no post to comment on.
        account("anna"); // anna is known again, bert's post is not
        host.menu("action_post");
        waitFor(() -> shown(string(R.string.error)));
        assertFalse(shown(string(R.string.kommentarwirderstellt)));
        // The refused comment leaves the user on SendPage with the error, not on the thread.
        assertTrue(host.top() instanceof SendPage);
    }

    /** bert's post with his comment; anna opens it from the feed by its comments button. */
    private void openBertsThread() throws Exception {
        bert = account("bert");
        api(postRequest(bert, "0", "Wer hält durch?"));
        // Comment on feed id "1", bert's post; anna is then registered in the app and opens it by
        // its comments bubble.
        api(postRequest(bert, "1", "Ich, seit 5 Tagen"));
        register("anna");
        openFeed();
        waitFor(() -> shown("Wer hält durch?"));
        host.tap(row("Wer hält durch?").findViewById(R.id.bubbleImgae));
        assertTrue(host.top() instanceof MessagePage);
        waitFor(() -> shown("Ich, seit 5 Tagen"));
    }

    private File writeJpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Colour changes with x and y, so the JPEG is not one flat colour.
                image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x40);
            }
        }
        File file = File.createTempFile("bild", ".jpg");
        // The temporary file is deleted when the test JVM exits.
        file.deleteOnExit();
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
