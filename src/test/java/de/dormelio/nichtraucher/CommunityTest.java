package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;


import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 7, 8, 11 and 15 of NOTES.md: the community feed, likes and favourites, own posts and favourites feeds, the feed bell. */
public class CommunityTest extends AppTest {

    static final String AD = "Anzeige: Das könnte dich interessieren";

    // ---- job 7: the community feed

    /** Also the paging rule: pages of 40, each next one older, nothing more after the oldest post. */
    @Test
    public void feedLoadsPullsNewPostsAndPagesOlderOnesToTheEnd() throws Exception {
        registerWithoutLogin();
        JSONObject author = registerAuthor("Autorin");
        postMany(author, 1, 85);
        openFeed();
        assertEquals(expected(85, 46), posts());

        backendPost(author, "Beitrag 86", "1");
        pullToRefresh();
        assertEquals(expected(86, 47), posts());

        scrollToEnd();
        assertEquals(expected(86, 7), posts());
        scrollToEnd();
        assertEquals(expected(86, 1), posts());
        scrollToEnd();
        scrollToEnd();
        assertEquals(expected(86, 1), posts());
    }

    @Test
    public void languagePopupShowsTheFeedInTheChosenLanguage() throws Exception {
        registerWithoutLogin();
        JSONObject author = registerAuthor("Autorin");
        backendPost(author, "Hello", "1");
        backendPost(author, "Bonjour", "2");
        openFeed();
        assertEquals(List.of("Hello"), posts());
        assertEquals(R.drawable.flag_1, drawableOf("footerButton5Language"));

        host.click("footerButton5LanguageButton");
        assertTrue(host.top() instanceof LanguagePopUp);
        host.clickText("Français");
        waitForFeed();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(List.of("Bonjour"), posts());
        assertEquals(R.drawable.flag_2, drawableOf("footerButton5Language"));

        host.click("footerButton5LanguageButton");
        host.clickText("Deutsch");
        waitForFeed();
        assertEquals(List.of(), posts());
        assertTrue(host.findText("Hier gibt es noch keine Beiträge.").isShown());
    }

    // ---- job 8: like, favourite (premium)

    @Test
    public void likeAPostAndFavouriteItOnlyAsPremium() throws Exception {
        registerWithoutLogin();
        backendPost(registerAuthor("Autorin"), "Beitrag 1", "1");
        openFeed();
        assertEquals("0", rowView(0, R.id.likeText));
        tapInRow(0, R.id.likeImgae);
        assertEquals("1", rowView(0, R.id.likeText));
        assertEquals(R.drawable.ic_like_1, rowIcon(0, R.id.likeImgae));
        tapInRow(0, R.id.likeImgae);
        assertEquals("0", rowView(0, R.id.likeText));
        assertEquals(R.drawable.ic_like_0, rowIcon(0, R.id.likeImgae));

        tapInRow(0, R.id.favImage);
        assertTrue(host.top() instanceof AboPage);
        buyPremium();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(R.drawable.ic_fav_0, rowIcon(0, R.id.favImage));
        tapInRow(0, R.id.favImage);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(R.drawable.ic_fav_1, rowIcon(0, R.id.favImage));
    }

    // ---- job 11: own posts, favourites (premium)

    @Test
    public void ownPostsFeedAndFavouritesFeed() throws Exception {
        registerWithoutLogin();
        backendPost(registerAuthor("Autorin"), "Fremder Beitrag", "1");
        openFeed();
        writePost("Mein Beitrag");

        host.click("footerButton2Button");
        waitForFeed();
        assertEquals("Eigene Beiträge", title());
        assertEquals(List.of("Mein Beitrag"), posts());

        host.click("footerButton4Button");
        assertTrue(host.top() instanceof AboPage);
        buyPremium();
        host.click("footerButton4Button");
        waitForFeed();
        assertEquals("Favoriten", title());
        assertTrue(host.findText("Hier gibt es noch keine Beiträge.").isShown());

        host.click("footerButton1Button");
        waitForFeed();
        tapInRow(posts().indexOf("Fremder Beitrag"), R.id.favImage);
        host.click("footerButton4Button");
        waitForFeed();
        assertEquals(List.of("Fremder Beitrag"), posts());
    }

    // ---- job 15: the feed bell

    @Test
    public void feedBellSubscribesAndUnsubscribes() throws Exception {
        registerWithoutLogin();
        openFeed();
        assertEquals(R.drawable.ic_bell_0, drawableOf("footerButton6Image"));
        host.click("footerButton6Button");
        assertTrue(host.findText("Benachrichtigungen für neue Beiträge abonnieren?").isShown());
        host.clickText("Abonnieren");
        assertEquals(R.drawable.ic_bell_1, drawableOf("footerButton6Image"));

        host.click("footerButton6Button");
        host.clickText("Abbrechen");
        assertEquals(R.drawable.ic_bell_1, drawableOf("footerButton6Image"));
        host.click("footerButton6Button");
        assertTrue(host.findText("Benachrichtigungen für neue Beiträge kündigen?").isShown());
        host.clickText("Kündigen");
        assertEquals(R.drawable.ic_bell_0, drawableOf("footerButton6Image"));
    }

    // ---- rules: new posts on top and paging, ad spacing

    @Test
    public void writtenPostsGoOnTopOnceAndLoadMoreGoesOnBelow() throws Exception {
        registerWithoutLogin();
        JSONObject author = registerAuthor("Autorin");
        postMany(author, 1, 45);
        openFeed();
        backendPost(author, "Beitrag 46", "1");
        pullToRefresh();
        writePost("Mein Beitrag 1");
        writePost("Mein Beitrag 2");
        scrollToEnd();
        List<String> all = new ArrayList<>(List.of("Mein Beitrag 2", "Mein Beitrag 1"));
        all.addAll(expected(46, 1));
        assertEquals(all, posts());
    }

    @Test
    public void adsComeAfterTwoPostsThenEveryFourteenRowsAndNotWhenAdFree() throws Exception {
        registerWithoutLogin();
        postMany(registerAuthor("Autorin"), 1, 60);
        openFeed();
        scrollToEnd();
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            if (AD.equals(rowText(i))) {
                ads.add(i);
                ViewGroup banner = boundRow(i).findViewById(R.id.adViewFeedPage);
                assertEquals("Anzeige", ((TextView) banner.getChildAt(0)).getText().toString());
            }
        }
        // the first after two posts, then one for each further 14 rows (the first counts for 14)
        assertEquals(List.of(2, 28, 42, 56), ads);
        assertEquals(64, rowCount());

        host.menu("menuPremium");
        buyPremium();
        pullToRefresh();
        scrollToEnd();
        assertEquals(60, rowCount());
        assertEquals(expected(60, 1), posts());
    }

    // ---- steps

    private void registerWithoutLogin() {
        host.click("ohne_login");
        waitFor(() -> shown("spaeterSpeichern"));
        host.click("spaeterSpeichern");
        waitFor(() -> !shown("spaeterSpeichern"));
    }

    private void openFeed() {
        host.menu("menuCommunity");
        waitForFeed();
    }

    /** Waits until the shown feed page has no request and no parsing running. */
    private void waitForFeed() {
        waitFor(() -> host.top() instanceof MainActivity && shown("recyclerView")
                && !((SwipeRefreshLayout) host.find("swipeContainer")).isRefreshing() && !feedPage().loadingFeed);
    }

    private CommunityFragment feedPage() {
        return (CommunityFragment) ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** A person's pull: the page's refresh listener runs, as SwipeRefreshLayout calls it at the end of the pull. */
    private void pullToRefresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.find("swipeContainer"))).onRefresh();
        waitForFeed();
    }

    /** Scrolls to the last row; the page may then load more. */
    private void scrollToEnd() {
        RecyclerView list = list();
        list.scrollToPosition(rowCount() - 1);
        list.scrollBy(0, 1);
        waitForFeed();
    }

    /** Writes a feed post through the write page; it shows on top of the feed. */
    private void writePost(String text) {
        host.click("sendButton");
        host.type("editText", text);
        host.menu("action_post");
        waitForFeed();
        assertEquals(text, rowText(0));
    }

    /** AboPage after a real purchase: the billing library hands the page its TransactionDetails. */
    private void buyPremium() throws Exception {
        assertTrue(host.top() instanceof AboPage);
        waitFor(() -> shown("buttonPremium"));
        host.click("buttonPremium");
        String data = new JSONObject().put("orderId", "GPA.1").put("packageName", app.getPackageName())
                .put("productId", "adfree").put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", "adfree_true").put("purchaseToken", "token-1").put("autoRenewing", true).toString();
        ((AboPage) host.top()).onProductPurchased("adfree", new TransactionDetails(new PurchaseInfo(data, "")));
        host.pump();
    }

    private String title() {
        return ((MainActivity) host.top()).getSupportActionBar().getTitle().toString();
    }

    private boolean shown(String id) {
        try {
            return host.find(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private int drawableOf(String id) {
        return shadowOf(((ImageView) host.find(id)).getDrawable()).getCreatedFromResId();
    }

    private RecyclerView list() {
        return (RecyclerView) host.find("recyclerView");
    }

    private int rowCount() {
        return list().getAdapter().getItemCount();
    }

    /** The row at this position, scrolled into view. */
    private View rowOf(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        host.pump();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row at this position as the list shows it, without scrolling there (scrolling may load more). */
    @SuppressWarnings("unchecked")
    private View boundRow(int position) {
        RecyclerView list = list();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        host.pump();
        return holder.itemView;
    }

    private String rowText(int position) {
        return ((TextView) boundRow(position).findViewById(R.id.benutzerText)).getText().toString();
    }

    private String rowView(int position, int id) {
        return ((TextView) rowOf(position).findViewById(id)).getText().toString();
    }

    private int rowIcon(int position, int id) {
        return shadowOf(((ImageView) rowOf(position).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void tapInRow(int position, int id) {
        host.tap(rowOf(position).findViewById(id));
        host.pump();
    }

    /** The post texts of the list, top to bottom, ads left out. */
    private List<String> posts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            String text = rowText(i);
            if (!AD.equals(text)) {
                texts.add(text);
            }
        }
        return texts;
    }

    private static List<String> expected(int newest, int oldest) {
        List<String> texts = new ArrayList<>();
        for (int i = newest; i >= oldest; i--) {
            texts.add("Beitrag " + i);
        }
        return texts;
    }

    // ---- a second member, writing through HTTP as the app would

    private JSONObject registerAuthor(String name) throws Exception {
        return call(new JSONObject().put("index", "register").put("accountName", name).put("email", "")
                .put("passwort", "0000").put("userLanguage", "1").put("androidAdId", ""));
    }

    private void postMany(JSONObject author, int first, int last) throws Exception {
        for (int i = first; i <= last; i++) {
            backendPost(author, "Beitrag " + i, "1");
        }
    }

    private void backendPost(JSONObject author, String text, String language) throws Exception {
        JSONObject reply = call(new JSONObject().put("index", "sendPost").put("userId", author.getString("userId"))
                .put("userPw", author.getString("userPw")).put("userLanguage", language).put("image", "0")
                .put("feedId", "0").put("text", text).put("frindsObject", "").put("lastMessageId", "0").put("lastPosition", "0"));
        assertTrue(reply.getBoolean("status"));
    }

    private JSONObject call(JSONObject request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + "/api_v1.php").openConnection();
        c.setDoOutput(true);
        String post = Base64.getEncoder().encodeToString(request.toString().getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("post=" + URLEncoder.encode(post, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONArray(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
    }
}
