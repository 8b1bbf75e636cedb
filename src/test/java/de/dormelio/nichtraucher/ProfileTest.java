/*
 * Checks a member's profile as another account sees it in the app. Each test first runs a shared
 * setup: it makes a poster account on the server whose quit time is ten days back, and gives it
 * one post and two comments. It then registers a viewer through the app and opens the poster's
 * profile from the feed. The first test covers a viewer without premium: the counts are shown and
 * the premium blocks are blurred. The other tests cover buying premium through the friend button,
 * then adding and removing a friend, opening a friend from the friends page, and the full
 * statistics.
 */
package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/** A member's profile, the friends page, and the premium gate of friends and of the full statistics. */
public class ProfileTest extends AppTest {

    /**
     * Epoch seconds fixed once when the class loads (10 × 86400 = 864000 seconds back). Later
     * checks match only the "10d 0h " prefix, so minutes and seconds that pass after loading don't
     * matter.
     */
    static final long TEN_DAYS_AGO = System.currentTimeMillis() / 1000 - 10 * 86400;

    @Test
    public void profileFromFeedShowsStatisticsAndBlursPremiumBlocks() throws Exception {
        bertPostsAndAnnaOpensHisProfile();
        assertEquals("bert", title());
        assertEquals("Mitglied", text("premium"));
        // The seconds are turned back into milliseconds and formatted in the default time zone,
        // the same day the app shows.
        assertEquals("Rauchfrei seit " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(TEN_DAYS_AGO * 1000)),
                text("aufgehoertam"));
        assertTrue(text("days"), text("days").startsWith("10d 0h "));
        assertEquals("1", text("nachrichten")); // posts
        assertEquals("2", text("kommentare")); // comments
        // The premium blocks appear only after the profile has loaded, so the check for the blur
        // message waits for them.
        waitFor(() -> shown("secondContainerPremium") && shown("thirdContainerPremium"));
        assertTrue(shown("Nur für Premium-Mitglieder sichtbar"));
        // Without premium, neither the money figure nor the count of cigarettes not smoked is
        // visible.
        assertFalse(shown("geld"));
        assertFalse(shown("nichtgeraucht"));
    }

    @Test
    public void friendsPageOpensTheFriendsProfileFromTheServer() throws Exception {
        bertPostsAndAnnaOpensHisProfile();
        // Without premium, the friend button opens the premium page instead of the add-friend
        // question, so buyPremium runs there.
        host.click("fabFrind");
        buyPremium(); // on the page the friend button opened
        // With premium, the same button now asks whether to add a friend, and OK confirms it.
        host.click("fabFrind");
        host.clickText("OK"); // "Als Freund hinzufügen?"
        host.back();
        host.menu("menuFreunde");
        assertTrue(host.top() instanceof FrindPage);
        waitFor(() -> shown("bert"));
        host.clickText("bert");
        assertTrue(host.top() instanceof ProfilePage);
        // The title is set only once the server answers, so it is polled rather than read at once.
        waitFor(() -> "bert".equals(title()));
        assertTrue(text("days"), text("days").startsWith("10d 0h "));
        assertEquals("1", text("nachrichten"));
        assertEquals("2", text("kommentare"));
    }

    @Test
    public void friendsAndFullStatisticsArePremiumOnly() throws Exception {
        bertPostsAndAnnaOpensHisProfile();
        // Before premium, the friend button leads to AboPage, and going back shows no add-friend
        // dialog.
        host.click("fabFrind");
        assertTrue(host.top() instanceof AboPage);
        host.back();
        assertFalse(shown("Als Freund hinzufügen?"));
        host.click("fabFrind");
        buyPremium();
        host.back();
        // Reopens the profile from the feed so that it loads again with premium; the background
        // work and a pump must finish before the figures are read.
        host.tap(row("Zehn Tage geschafft").findViewById(R.id.benutzerName));
        backgroundDone();
        host.pump();
        // quitAt sets the consumption that StatisticsTest's loginWith describes: 700 cents a pack
        // of 20 and 20 a day. Ten days then give 200 not smoked and 200 × 700 / 20 = 7000 cents,
        // shown as 70.
        assertTrue(text("geld"), text("geld").startsWith("70"));
        assertTrue(text("nichtgeraucht"), text("nichtgeraucht").startsWith("200"));
        assertFalse(shown("Nur für Premium-Mitglieder sichtbar"));
        host.click("fabFrind");
        host.clickText("OK"); // "Als Freund hinzufügen?"
        // On someone already a friend, the button offers removal instead, and after OK the friends
        // page is empty.
        host.click("fabFrind");
        assertTrue(shown("Aus deinen Freunden entfernen?"));
        host.clickText("OK");
        host.back();
        host.menu("menuFreunde");
        assertTrue(shown("Du hast noch keine Freunde hinzugefügt."));
    }

    /** bert (quit ten days ago) writes a post and two comments; anna taps his name in the feed. */
    private void bertPostsAndAnnaOpensHisProfile() throws Exception {
        JSONObject bert = account("bert");
        quitAt(bert, TEN_DAYS_AGO);
        // These three requests produce the one post and the two comments that the profile counts.
        api(postRequest(bert, "0", "Zehn Tage geschafft"));
        api(postRequest(bert, "1", "Danke!"));
        api(postRequest(bert, "1", "Weiter geht's"));
        register("anna");
        openFeed();
        waitFor(() -> shown("Zehn Tage geschafft"));
        // The tap goes to the author-name view inside the post's row, which opens the profile.
        host.tap(row("Zehn Tage geschafft").findViewById(R.id.benutzerName));
        assertTrue(host.top() instanceof ProfilePage);
    }

    private String title() {
        // Prefixing "" turns a null title into the text "null" instead of throwing, so a wait on
        // the title keeps polling until it is set.
        return "" + ((ProfilePage) host.top()).getSupportActionBar().getTitle();
    }
}
