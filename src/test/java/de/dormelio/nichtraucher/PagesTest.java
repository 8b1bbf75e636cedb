/*
 * Opens the terms, privacy, Vier gewinnt and full-size picture pages the way a user reaches them,
 * and checks which activity is on top and what text the screen shows. onScreen searches screen(),
 * the visible TextView texts joined one per line. tapBackArrow taps the toolbar's first
 * ImageButton child, and each test then checks that the page it came from is on top again.
 */
package de.dormelio.nichtraucher;

import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

/** Terms, privacy, Vier gewinnt and full-size picture pages; each back arrow closes its page. */
public class PagesTest extends AppTest {

    /**
     * The toolbar's back arrow is the first ImageButton child found; a toolbar without one fails
     * with "no back arrow".
     */
    private void tapBackArrow() {
        Toolbar toolbar = (Toolbar) host.find("toolbar");
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                host.tap(toolbar.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no back arrow");
    }

    /**
     * screen() ends each view's text with a newline, so a search for "Vier gewinnt\n" matches a
     * view whose text ends there, such as the title, and not the longer sentence.
     */
    private boolean onScreen(String text) {
        return screen().contains(text);
    }

    @Test
    public void termsAndPrivacyFromRegisterPage() {
        host.click("register_button");
        host.click("agb1");
        assertTrue(host.top() instanceof TermsPage);
        assertTrue(onScreen("Nutzungsbedingungen"));
        assertTrue(onScreen("Die Community ist ein Ort der gegenseitigen Unterstützung"));
        tapBackArrow();
        assertTrue(host.top() instanceof MainActivity);

        host.click("agb2");
        assertTrue(host.top() instanceof PrivPage);
        assertTrue(onScreen("Datenschutz"));
        assertTrue(onScreen("Passwort nur als Hash"));
        tapBackArrow();
        assertTrue(host.top() instanceof MainActivity);
        // Closing both pages leaves the register page as it was, with its terms link still
        // showing.
        assertTrue(host.find("agb1").isShown());
    }

    @Test
    public void vierGewinntFromDrawer() {
        register("fritz_g");
        host.menu("menuVierGewinnt");
        assertTrue(host.top() instanceof VierGewinntPage);
        assertTrue(onScreen("Vier gewinnt\n"));
        assertTrue(onScreen("Vier gewinnt ist noch in Arbeit."));
        tapBackArrow();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void pictureOfAPostFullSize() throws Exception {
        register("gerda_h");
        // A blank 64 × 48 JPEG is uploaded as hans over HTTP; its pictureId replaces the "0" image
        // of his post.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        JSONObject hans = account("hans_i");
        JSONObject picture = api(new JSONObject().put("index", "sendImage").put("userId", hans.getString("userId"))
                .put("userPw", hans.getString("userPw")).put("imageData", Base64.getEncoder().encodeToString(jpeg.toByteArray())));
        api(postRequest(hans, "0", "Mein Rauchstopp-Kuchen").put("image", picture.getString("pictureId")));

        host.menu("menuCommunity");
        waitFor(() -> onScreen("Mein Rauchstopp-Kuchen"));
        // The post's picture in the feed opens the post, and the same id inside the post opens the
        // full-size page.
        host.click("textImage");
        // the feed opens the post; the post's picture opens the full-size page
        assertTrue(host.top() instanceof MessagePage);
        waitFor(() -> onScreen("Mein Rauchstopp-Kuchen"));
        host.click("textImage");
        assertTrue(host.top() instanceof PicturePage);
        ImageView fullSize = (ImageView) host.find("pictureImage");
        waitFor(() -> fullSize.getDrawable() != null);
        tapBackArrow();
        // The back arrow closes only the picture page and returns to the post.
        assertTrue(host.top() instanceof MessagePage);
    }
}
