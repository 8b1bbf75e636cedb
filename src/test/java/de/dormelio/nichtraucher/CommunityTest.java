/*
 * Drives the community feed of MainActivity through the Host, while a second account writes posts
 * over HTTP with api(), as another member would. Each action ends in waitForFeed, which waits
 * until MainActivity is on top, the list is shown, the swipe container is not refreshing and the
 * CommunityFragment's loadingFeed flag is false. Rows are read through the RecyclerView's adapter:
 * rowText binds a detached view holder, so reading never scrolls or pages. rowOf scrolls the real
 * row into view for taps and icon checks. Post lists are compared with expected(), which builds
 * "Beitrag n" texts, newest first, and posts() leaves ad rows out.
 */
package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The community feed, likes and favourites, the own posts and favourites feeds, the feed bell. */
public class CommunityTest extends AppTest {

    /**
     * The benutzerText of an ad row; posts() skips rows with this text, and the ad test records
     * their positions.
     */
    static final String AD = "Anzeige: Das könnte dich interessieren";

    // ---- the community feed

    /** Also the paging rule: pages of 40, each next one older, nothing more after the oldest post. */
    @Test
    public void feedLoadsPullsNewPostsAndPagesOlderOnesToTheEnd() throws Exception {
        register("anna_b");
        JSONObject author = account("Autorin");
        postMany(author, 1, 85);
        openFeed();
        // 85 posts on the server and a page of 40, so the first load holds posts 85 down to 46.
        assertEquals(expected(85, 46), posts());

        backendPost(author, "Beitrag 86", "1");
        pullToRefresh();
        // The pull reloads only the first page, which now starts at the new post: 86 down to 47,
        // still 40 posts.
        assertEquals(expected(86, 47), posts());

        scrollToEnd();
        // The next page appends the 40 posts older than 47: 46 down to 7.
        assertEquals(expected(86, 7), posts());
        scrollToEnd();
        // Only 6 older posts remain, so this page is short: 6 down to 1.
        assertEquals(expected(86, 1), posts());
        scrollToEnd();
        scrollToEnd();
        // Past the oldest post, further scrolls add no rows and repeat none.
        assertEquals(expected(86, 1), posts());
    }

    @Test
    public void languagePopupShowsTheFeedInTheChosenLanguage() throws Exception {
        register("anna_b");
        JSONObject author = account("Autorin");
        backendPost(author, "Hello", "1");
        backendPost(author, "Bonjour", "2");
        openFeed();
        assertEquals(List.of("Hello"), posts());
        // Only the post in language "1" shows, with that language's flag on the footer button.
        assertEquals(R.drawable.flag_1, drawableOf("footerButton5Language"));

        chooseLanguage("Français");
        assertTrue(host.top() instanceof MainActivity);
        // Choosing French reloads the feed in MainActivity with only the language "2" post and its
        // flag.
        assertEquals(List.of("Bonjour"), posts());
        assertEquals(R.drawable.flag_2, drawableOf("footerButton5Language"));

        chooseLanguage("Deutsch");
        assertEquals(List.of(), posts());
        // No post was written in German, so the list is empty and the empty-feed text shows.
        assertTrue(host.findText("Hier gibt es noch keine Beiträge.").isShown());
    }

    // ---- like, favourite (premium)

    @Test
    public void likeAPostAndFavouriteItOnlyAsPremium() throws Exception {
        register("anna_b");
        backendPost(account("Autorin"), "Beitrag 1", "1");
        openFeed();
        assertEquals("0", rowView(0, R.id.likeText));
        tapInRow(0, R.id.likeImgae);
        // The tap updates the counter and icon in the row at once, without waiting for the server.
        assertEquals("1", rowView(0, R.id.likeText));
        assertEquals(R.drawable.ic_like_1, rowIcon(0, R.id.likeImgae));
        // the like reaches the server: the author's feed counts it, and so does a reload
        waitFor(() -> "1".equals(likesOnServer()));
        // Reloading the feed in the same language reads the like back from the server into the
        // row.
        chooseLanguage("English");
        assertEquals("1", rowView(0, R.id.likeText));
        assertEquals(R.drawable.ic_like_1, rowIcon(0, R.id.likeImgae));
        tapInRow(0, R.id.likeImgae);
        assertEquals("0", rowView(0, R.id.likeText));
        assertEquals(R.drawable.ic_like_0, rowIcon(0, R.id.likeImgae));
        waitFor(() -> "0".equals(likesOnServer()));

        tapInRow(0, R.id.favImage);
        // Without premium, the favourite tap opens the premium page instead of marking the post.
        assertTrue(host.top() instanceof AboPage);
        buyPremium();
        assertTrue(host.top() instanceof MainActivity);
        // The purchase only returns to the feed; the post is not yet a favourite.
        assertEquals(R.drawable.ic_fav_0, rowIcon(0, R.id.favImage));
        tapInRow(0, R.id.favImage);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(R.drawable.ic_fav_1, rowIcon(0, R.id.favImage));
    }

    // ---- own posts, favourites (premium)

    @Test
    public void ownPostsFeedAndFavouritesFeed() throws Exception {
        register("anna_b");
        backendPost(account("Autorin"), "Fremder Beitrag", "1");
        openFeed();
        writePost("Mein Beitrag");

        // The second footer button shows the own posts feed, titled "Eigene Beiträge", with only
        // the post anna wrote.
        host.click("footerButton2Button");
        waitForFeed();
        assertEquals("Eigene Beiträge", title());
        assertEquals(List.of("Mein Beitrag"), posts());

        // The favourites feed is also behind premium: the first tap opens AboPage, and only after
        // buying does it show the empty list.
        host.click("footerButton4Button");
        assertTrue(host.top() instanceof AboPage);
        buyPremium();
        host.click("footerButton4Button");
        waitForFeed();
        assertEquals("Favoriten", title());
        assertTrue(host.findText("Hier gibt es noch keine Beiträge.").isShown());

        host.click("footerButton1Button");
        waitForFeed();
        // The feed is looked up by text because anna's own post sits above the other one.
        tapInRow(posts().indexOf("Fremder Beitrag"), R.id.favImage);
        host.click("footerButton4Button");
        waitForFeed();
        assertEquals(List.of("Fremder Beitrag"), posts());
    }

    // ---- the feed bell

    @Test
    public void feedBellSubscribesAndUnsubscribes() throws Exception {
        register("anna_b");
        openFeed();
        assertEquals(R.drawable.ic_bell_0, drawableOf("footerButton6Image"));
        host.click("footerButton6Button");
        assertTrue(host.findText("Benachrichtigungen für neue Beiträge abonnieren?").isShown());
        host.clickText("Abonnieren");
        // Confirming the dialog switches the bell icon to the subscribed drawable.
        assertEquals(R.drawable.ic_bell_1, drawableOf("footerButton6Image"));

        host.click("footerButton6Button");
        host.clickText("Abbrechen");
        // Cancelling the unsubscribe dialog leaves the subscription and icon unchanged.
        assertEquals(R.drawable.ic_bell_1, drawableOf("footerButton6Image"));
        host.click("footerButton6Button");
        assertTrue(host.findText("Benachrichtigungen für neue Beiträge kündigen?").isShown());
        host.clickText("Kündigen");
        assertEquals(R.drawable.ic_bell_0, drawableOf("footerButton6Image"));
    }

    // ---- rules: new posts on top and paging, ad spacing

    @Test
    public void writtenPostsGoOnTopOnceAndLoadMoreGoesOnBelow() throws Exception {
        register("anna_b");
        JSONObject author = account("Autorin");
        postMany(author, 1, 45);
        openFeed();
        backendPost(author, "Beitrag 46", "1");
        // After the pull the first page holds 46 down to 7, so the next page must start at 6.
        pullToRefresh();
        writePost("Mein Beitrag 1");
        writePost("Mein Beitrag 2");
        scrollToEnd();
        List<String> all = new ArrayList<>(List.of("Mein Beitrag 2", "Mein Beitrag 1"));
        all.addAll(expected(46, 1));
        // The written posts appear only on top, and the page loaded at the end still continues at
        // 6 down to 1, with no gap and no repeat.
        assertEquals(all, posts());
    }

    @Test
    public void adsComeAfterTwoPostsThenEveryFourteenRowsAndNotWhenAdFree() throws Exception {
        register("anna_b");
        postMany(account("Autorin"), 1, 60);
        openFeed();
        scrollToEnd();
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            if (AD.equals(rowText(i))) {
                ads.add(i);
            }
        }
        // the first after two posts, then one for each further 14 rows (the first counts for 14)
        assertEquals(List.of(2, 28, 42, 56), ads);
        // 60 posts plus the 4 ad rows found above.
        assertEquals(64, rowCount());

        host.menu("menuPremium");
        buyPremium();
        pullToRefresh();
        scrollToEnd();
        // After the purchase and a full reload, the rows are exactly the 60 posts, in order and
        // with no ad rows.
        assertEquals(60, rowCount());
        assertEquals(expected(60, 1), posts());
    }

    // ---- steps

    @Override
    protected void openFeed() {
        // Waits for the feed to finish loading, not only for its send button to show.
        host.menu("menuCommunity");
        waitForFeed();
    }

    /** The language popup of the feed; the feed loads again in that language. */
    private void chooseLanguage(String language) {
        // The footer language button opens LanguagePopUp; the picked entry is clicked by its
        // visible name.
        host.click("footerButton5LanguageButton");
        assertTrue(host.top() instanceof LanguagePopUp);
        host.clickText(language);
        waitForFeed();
    }

    /** The likes of the newest post as the server sends them to anyone's feed. */
    private String likesOnServer() {
        try {
            // The reply is read as an object keyed "0" for the newest post; checked exceptions
            // become an AssertionError because the BooleanSupplier polled by waitFor cannot throw
            // them.
            return api(new JSONObject().put("index", "getFeed").put("userLanguage", "1")).getJSONObject("0").getString("likes");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the shown feed page has no request and no parsing running. */
    private void waitForFeed() {
        // All four conditions must hold together; the refresh spinner and loadingFeed cover both
        // the request and the parsing of its reply.
        waitFor(() -> host.top() instanceof MainActivity && shown("recyclerView")
                && !((SwipeRefreshLayout) host.find("swipeContainer")).isRefreshing() && !feedPage().loadingFeed);
    }

    private CommunityFragment feedPage() {
        // The feed page is the fragment in MainActivity's fragmentContainer; the cast fails if
        // another fragment is shown there.
        return (CommunityFragment) ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** A person's pull: the page's refresh listener runs, as SwipeRefreshLayout calls it at the end of the pull. */
    private void pullToRefresh() throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
        // directly, as the layout does when a pull ends; a change to that field's name breaks this
        // step.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.find("swipeContainer"))).onRefresh();
        waitForFeed();
    }

    /** Scrolls to the last row; the page may then load more. */
    private void scrollToEnd() {
        RecyclerView list = list();
        // Jumps to the last row, then scrolls one pixel further so the list reports a scroll from
        // the end before waitForFeed waits for any load it starts.
        list.scrollToPosition(rowCount() - 1);
        list.scrollBy(0, 1);
        waitForFeed();
    }

    /** Writes a feed post through the write page; it shows on top of the feed. */
    private void writePost(String text) {
        // The written post must appear as row 0 once the feed has loaded again.
        host.click("sendButton");
        host.type("editText", text);
        host.menu("action_post");
        waitForFeed();
        assertEquals(text, rowText(0));
    }

    private String title() {
        return ((MainActivity) host.top()).getSupportActionBar().getTitle().toString();
    }

    private int drawableOf(String id) {
        // The Robolectric shadow reports the resource id the shown drawable was created from, so
        // icons are compared by R.drawable ids.
        return shadowOf(((ImageView) host.find(id)).getDrawable()).getCreatedFromResId();
    }

    private RecyclerView list() {
        return (RecyclerView) host.find("recyclerView");
    }

    private int rowCount() {
        // The adapter's count, which includes ad rows.
        return list().getAdapter().getItemCount();
    }

    /** The row at this position, scrolled into view. */
    private View rowOf(int position) {
        RecyclerView list = list();
        // pump lets the list lay out after the scroll; without it the holder lookup returns null
        // for a row that was off screen.
        list.scrollToPosition(position);
        host.pump();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row at this position as the list shows it, without scrolling there (scrolling may load more). */
    @SuppressWarnings("unchecked")
    private View boundRow(int position) {
        RecyclerView list = list();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder of the row's view type, bound but never attached to the list, so it can
        // be read but not tapped.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        host.pump();
        return holder.itemView;
    }

    private String rowText(int position) {
        // For an ad row this is the ad text.
        return ((TextView) boundRow(position).findViewById(R.id.benutzerText)).getText().toString();
    }

    private String rowView(int position, int id) {
        return ((TextView) rowOf(position).findViewById(id)).getText().toString();
    }

    private int rowIcon(int position, int id) {
        return shadowOf(((ImageView) rowOf(position).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void tapInRow(int position, int id) {
        // The row is scrolled into view first so the tap reaches a view attached to the list; pump
        // then runs what the tap posted.
        host.tap(rowOf(position).findViewById(id));
        host.pump();
    }

    /** The post texts of the list, top to bottom, ads left out. */
    private List<String> posts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            // Binds each row once, ads included, and keeps only post texts.
            String text = rowText(i);
            if (!AD.equals(text)) {
                texts.add(text);
            }
        }
        return texts;
    }

    /**
     * Counts down inclusively, so expected(86, 47) gives the 40 texts "Beitrag 86" to "Beitrag
     * 47", and newest below oldest gives an empty list.
     */
    private static List<String> expected(int newest, int oldest) {
        List<String> texts = new ArrayList<>();
        for (int i = newest; i >= oldest; i--) {
            texts.add("Beitrag " + i);
        }
        return texts;
    }

    // ---- a second member, writing through HTTP as the app would

    private void postMany(JSONObject author, int first, int last) throws Exception {
        // Posts in rising order, so a higher number is a newer post.
        for (int i = first; i <= last; i++) {
            backendPost(author, "Beitrag " + i, "1");
        }
    }

    private void backendPost(JSONObject author, String text, String language) throws Exception {
        // Feed id "0" makes a new post rather than a comment; the language overrides postRequest's
        // "1", and the server must answer with status true.
        assertTrue(api(postRequest(author, "0", text).put("userLanguage", language)).getBoolean("status"));
    }
}
