package de.dormelio.nichtraucher;

import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Job 18: terms, privacy, Vier gewinnt and full-size picture pages; each back arrow closes its page. */
public class PagesTest extends AppTest {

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

    private boolean onScreen(String text) {
        return PushTest.screen(this).contains(text);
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
        assertTrue(host.find("agb1").isShown());
    }

    @Test
    public void vierGewinntFromDrawer() {
        PushTest.register(this, "fritz_g");
        host.menu("menuVierGewinnt");
        assertTrue(host.top() instanceof VierGewinntPage);
        assertTrue(onScreen("Vier gewinnt\n"));
        assertTrue(onScreen("Vier gewinnt ist noch in Arbeit."));
        tapBackArrow();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void pictureOfAPostFullSize() throws Exception {
        PushTest.register(this, "gerda_h");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        PushTest.postAsOther(this, "hans_i", "Mein Rauchstopp-Kuchen", jpeg.toByteArray());

        host.menu("menuCommunity");
        waitFor(() -> onScreen("Mein Rauchstopp-Kuchen"));
        host.click("textImage");
        // the feed opens the post; the post's picture opens the full-size page
        assertTrue(host.top() instanceof MessagePage);
        waitFor(() -> onScreen("Mein Rauchstopp-Kuchen"));
        host.click("textImage");
        assertTrue(host.top() instanceof PicturePage);
        ImageView picture = (ImageView) host.find("pictureImage");
        waitFor(() -> picture.getDrawable() != null);
        tapBackArrow();
        assertTrue(host.top() instanceof MessagePage);
    }
}
