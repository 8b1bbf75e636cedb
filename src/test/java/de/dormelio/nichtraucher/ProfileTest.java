package de.dormelio.nichtraucher;

import static de.dormelio.nichtraucher.PostTest.PASSWORD;
import static de.dormelio.nichtraucher.PostTest.api;
import static de.dormelio.nichtraucher.PostTest.backgroundDone;
import static de.dormelio.nichtraucher.PostTest.becomePremium;
import static de.dormelio.nichtraucher.PostTest.openFeed;
import static de.dormelio.nichtraucher.PostTest.postAs;
import static de.dormelio.nichtraucher.PostTest.registerBertThenAnna;
import static de.dormelio.nichtraucher.PostTest.row;
import static de.dormelio.nichtraucher.PostTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.dormelio.nichtraucher.tools.LanguageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Job 12 (a member's profile), job 13 (the friends page), and the premium gate of friends. */
public class ProfileTest extends AppTest {

    static final long TEN_DAYS_AGO = System.currentTimeMillis() / 1000 - 10 * 86400;

    @Test
    public void profileFromFeedShowsStatisticsAndBlursPremiumBlocks() throws Exception {
        bertPostsAndAnnaOpensHisProfile();
        assertEquals("bert", title());
        assertEquals("Mitglied", text("premium"));
        assertEquals("Rauchfrei seit " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(TEN_DAYS_AGO * 1000)),
                text("aufgehoertam"));
        assertTrue(text("days"), text("days").startsWith("10d 0h "));
        assertEquals("1", text("nachrichten")); // posts
        assertEquals("2", text("kommentare")); // comments
        waitFor(() -> shown(host, "secondContainerPremium") && shown(host, "thirdContainerPremium"));
        assertTrue(shown(host, "Nur für Premium-Mitglieder sichtbar"));
        assertFalse(shown(host, "geld"));
        assertFalse(shown(host, "nichtgeraucht"));
    }

    @Test
    public void friendsPageOpensTheFriendsProfileFromTheServer() throws Exception {
        bertPostsAndAnnaOpensHisProfile();
        becomePremium();
        host.click("fabFrind");
        host.clickText("OK"); // "Als Freund hinzufügen?"
        host.back();
        host.menu("menuFreunde");
        assertTrue(host.top() instanceof FrindPage);
        waitFor(() -> shown(host, "bert"));
        host.clickText("bert");
        assertTrue(host.top() instanceof ProfilePage);
        waitFor(() -> "bert".equals(title()));
        assertTrue(text("days"), text("days").startsWith("10d 0h "));
        assertEquals("1", text("nachrichten"));
        assertEquals("2", text("kommentare"));
    }

    @Test
    public void friendsAndFullStatisticsArePremiumOnly() throws Exception {
        bertPostsAndAnnaOpensHisProfile();
        host.click("fabFrind");
        assertTrue(host.top() instanceof AboPage);
        host.back();
        assertFalse(shown(host, "Als Freund hinzufügen?"));
        becomePremium();
        host.back();
        host.tap(row(host, "Zehn Tage geschafft").findViewById(R.id.benutzerName));
        backgroundDone(host);
        host.pump();
        assertTrue(text("geld"), text("geld").startsWith("70"));
        assertTrue(text("nichtgeraucht"), text("nichtgeraucht").startsWith("200"));
        assertFalse(shown(host, "Nur für Premium-Mitglieder sichtbar"));
        host.click("fabFrind");
        host.clickText("OK"); // "Als Freund hinzufügen?"
        host.click("fabFrind");
        assertTrue(shown(host, "Aus deinen Freunden entfernen?"));
        host.clickText("OK");
        host.back();
        host.menu("menuFreunde");
        assertTrue(shown(host, "Du hast noch keine Freunde hinzugefügt."));
    }

    @After
    public void closePages() {
        while (host.top() != null) {
            host.top().finish();
            host.pump();
        }
    }

    /** bert (quit ten days ago) writes a post and two comments; anna taps his name in the feed. */
    void bertPostsAndAnnaOpensHisProfile() throws Exception {
        registerBertThenAnna(host);
        String server = app.getString(R.string.server_url);
        api(server, new JSONObject().put("index", "syncKonsum").put("userId", "1")
                .put("userPw", new LanguageHelper(null, null, null).encodePassword(PASSWORD))
                .put("stopSmokeData", "" + TEN_DAYS_AGO).put("preisProSchachtel", "700")
                .put("zigarettenProSchachtel", "20").put("zigarettenProTag", "20")
                .put("zeitProZigarette", "7").put("plan", "1"));
        postAs(server, "0", "Zehn Tage geschafft");
        postAs(server, "1", "Danke!");
        postAs(server, "1", "Weiter geht's");
        openFeed(host);
        waitFor(() -> shown(host, "Zehn Tage geschafft"));
        host.tap(row(host, "Zehn Tage geschafft").findViewById(R.id.benutzerName));
        assertTrue(host.top() instanceof ProfilePage);
    }

    String title() {
        return "" + ((ProfilePage) host.top()).getSupportActionBar().getTitle();
    }

    String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
