/*
 * Shows a scrollable feed of posts from the server, as the community feed, the user's own posts or
 * the favorites, depending on the three feed flags. onResume fires the "start" action, which calls
 * loadFeed. loadFeed sends a Base64-wrapped JSON request through NetworkRequest, and
 * onRequestFinished hands the reply to ParseFeedTask, which turns it into FeedModel items and ad
 * placeholders for feedAdapter. The loadingFeed flag keeps loads from overlapping: loadFeed sets
 * it, and it is cleared only when parsing ends or the load fails. The paging cursors lastMessageId
 * and firstFeedId carry over from one load to the next. Broadcasts on communityAction reach
 * handleIntent through a receiver registered in onResume.
 */
package de.dormelio.nichtraucher;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.NetworkCallback;
import de.dormelio.nichtraucher.tools.NetworkRequest;
import de.dormelio.nichtraucher.adapter.FeedAdapter;
import de.dormelio.nichtraucher.model.FeedModel;

/**
 * Implementing NetworkCallback lets each NetworkRequest built in loadFeed report back through
 * onRequestFinished.
 */
public class CommunityFragment extends Fragment implements NetworkCallback

{
    public Button sendButton;
    public ImageView sendButtonImage;

    public LanguageHelper languageHelper;
    public SwipeRefreshLayout swipeRefresh;
    public TextView emptyText;
    public RecyclerView recyclerView;


    /**
     * The application context, not the activity, is used for intents, colors and the receiver.
     * onDestroy clears it, and onResume fetches it again if it is null.
     */
    Context appContext;
    public Button footerButton1Button;
    public RelativeLayout footerButton1Layout;
    public ImageView footerButton1Image;
    public Button footerButton2Button;
    public RelativeLayout footerButton2Layout;
    public ImageView footerButton2Image;
    public Button footerButton4Button;
    public RelativeLayout footerButton4Layout;
    public ImageView footerButton4Image;
    public Button footerButton5Button;
    public RelativeLayout footerButton5Layout;
    public ImageView languageFlag;
    public Button footerButton6Button;
    public RelativeLayout footerButton6Layout;
    public ImageView footerButton6Image;
    public ProgressBar progressBar;
    public Button footerButton7Button;
    public TextView footerButton7Text;
    /**
     * Besides tagging log lines, this value selects the feed owner: when it equals "OwnPage",
     * onCreateView puts the logged-in user's id into userId.
     */
    public String logTag = "CommunityPage";
    /**
     * The action of the receiver's IntentFilter, also given to every FeedModel through
     * setIntentFilterName. Broadcasts with this action and a "functionName" extra are routed to
     * handleIntent.
     */
    public String communityAction = "android.intent.action.CommunityPage";
    public int layoutId = R.layout.community_page;
    public BroadcastReceiver feedReceiver;
    public IntentFilter receiverFilter;
    /**
     * Set true only after registerReceiver succeeds in onResume and reset in onDestroy; together
     * with receiverFilter it stops the receiver from being registered twice.
     */
    public boolean receiverRegistered = false;
    public int activityHashCode = 0;
    public FeedAdapter feedAdapter;
    public boolean resumed = false;



    // Network
    public NetworkRequest feedRequest;
    /**
     * True from the moment a load starts until ParseFeedTask.onPostExecute has added the items, or
     * until the load fails or returns nothing. handleAction checks it so that swipe refresh and
     * paging cannot start a second load during a parse.
     */
    public boolean loadingFeed = false;
    /**
     * Reply array of the last feed request, stored by handleFeedData just before ParseFeedTask
     * starts and read on the background thread. Element 0 holds the posts object and element 2 the
     * function index.
     */
    public JSONArray feedResult;
    public ParseFeedTask parseFeedTask;
    public UpdatePostTask updatePostTask;
    public View cachedView = null;
    public String userId = "0";    // user id sent with the feed request
    /**
     * The feed flags are read in onCreateView for footer highlighting and in loadFeed and
     * ParseFeedTask, so they must be set before the view is created.
     */
    public boolean isMainFeed = true;  // community feed
    public boolean isOwnFeed = false;  // own posts feed
    public boolean isFavFeed = false;  // favorites feed

    boolean viewCreated = false;   // reuse the cached view once it has been created
    /**
     * Both cursors are written by ParseFeedTask on a background thread and read by loadFeed and
     * the send button on the UI thread, hence volatile.
     */
    volatile int lastMessageId = 0;
    volatile int firstFeedId = 0;
    /**
     * Number of ads placed since the last reloadFeed. The ad-interval check in ParseFeedTask
     * compares it with the item count divided by 14 so that an interval is filled only once.
     */
    volatile int insertedAdCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // A later onCreateView returns the first view unchanged, so listeners, adapter and footer
        // state are set up only once per fragment instance.
        if(viewCreated == true && cachedView != null){
            return cachedView;
        }

        appContext = getActivity().getApplicationContext();

        View rootView = inflater.inflate(layoutId, container, false);

        // Without a session nothing is wired up: a "reset" broadcast goes to the main action and
        // the bare layout is returned. The other methods use userSession without a null check.
        if(MainActivity.userSession == null)
        {
            Intent restartAppIntent = new Intent("android.intent.action.MAIN");
            restartAppIntent.putExtra("functionName", "reset");
            appContext.sendBroadcast(restartAppIntent);

            return rootView;
        }

        if(logTag.equals("OwnPage")){
            userId = "" + MainActivity.userSession.userId;
        }



        // Sprachwahl
        languageHelper = new LanguageHelper(getActivity(), rootView, appContext);

        // Pull refreshing
        swipeRefresh = rootView.findViewById(R.id.swipeContainer);

        // footerLayout
        LinearLayout footerLayout = rootView.findViewById(R.id.footer);

        // Text wenn keine Beiträge vorhanden sind
        emptyText = rootView.findViewById(R.id.keineBeitrage);
        emptyText.setVisibility(View.INVISIBLE);

        // Pull refreshing
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handleAction("swiperefresh");
            }
        });

        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);



        activityHashCode = hashCode();

        // RecyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Up to 50 off-screen rows stay bound in the view cache, so scrolling back within that
        // range does not rebind them.
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext, RecyclerView.VERTICAL, false);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(appContext, RecyclerView.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter keeps this list as feedAdapter.items. Every later change, including clears,
        // parsed pages and like or favorite updates, edits that list directly and then notifies
        // the adapter.
        ArrayList<FeedModel> itemList = new ArrayList<>();

        // FeedAdapter
        feedAdapter = new FeedAdapter(appContext, itemList);
        recyclerView.setAdapter(feedAdapter);
        feedAdapter.notifyDataSetChanged();


        // onScrollListener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Nachladen, wenn das Listenende fast erreicht ist
                LinearLayoutManager listLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = listLayoutManager.getItemCount();
                // Paging starts when the last visible row is within five of the end. Example: with
                // 40 items and row 35 the last one visible, 35 + 5 = 40 >= 40, so more data is
                // requested.
                boolean allowLoadMoreDataScreenDown = (listLayoutManager.findLastVisibleItemPosition() + 5) >= totalItemCount;


                // Lists of 39 items or fewer never page, so a short first page does not trigger
                // repeated loads; the favorites feed never pages at all.
                if (totalItemCount > 39 && allowLoadMoreDataScreenDown)
                {
                    if (!isFavFeed)
                    {
                        handleAction("loadmoredata");
                    }

                }
            }
        });


        // FOOTER
        footerButton1Button = rootView.findViewById(R.id.footerButton1Button);
        footerButton1Layout = rootView.findViewById(R.id.footerButton1);
        footerButton1Image = rootView.findViewById(R.id.footerButton1Image);

        footerButton1Button.setOnClickListener(new ClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // scroll back to top of page

                if(isMainFeed)
                {
                    // Jumping to row 3 first keeps the smooth scroll to the top short, however far
                    // down the list is.
                    recyclerView.scrollToPosition(3);
                    recyclerView.smoothScrollToPosition(0);
                }
                else
                {
                    // open feed page
                    final MainActivity activity = (MainActivity) getActivity();
                    activity.showFeedPage();
                }
            }
        });

        // Icon color handling
        if(isMainFeed)
        {
            footerButton1Image.setColorFilter(ContextCompat.getColor(appContext, R.color.darkBlue), PorterDuff.Mode.SRC_IN);
            footerButton1Layout.setBackgroundColor(getResources().getColor(R.color.white99));
        }

        // SwitchOwnFeed
        footerButton2Button = rootView.findViewById(R.id.footerButton2Button);
        footerButton2Layout = rootView.findViewById(R.id.footerButton2);
        footerButton2Image = rootView.findViewById(R.id.footerButton2Image);

        footerButton2Button.setOnClickListener(new ClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // scroll back to top of page

                if(isOwnFeed)
                {
                    recyclerView.scrollToPosition(3);
                    recyclerView.smoothScrollToPosition(0);
                }
                else
                {
                    // open own posts page
                    final MainActivity activity = (MainActivity) getActivity();
                    activity.showOwnPostsPage();

                }
            }
        });

        // Icon color handling
        if(isOwnFeed)
        {
            footerButton2Image.setColorFilter(ContextCompat.getColor(appContext, R.color.darkBlue), PorterDuff.Mode.SRC_IN);
            footerButton2Layout.setBackgroundColor(getResources().getColor(R.color.white99));
        }

        // Favoriten Feed
        footerButton4Button = rootView.findViewById(R.id.footerButton4Button);
        footerButton4Layout = rootView.findViewById(R.id.footerButton4);
        footerButton4Image = rootView.findViewById(R.id.footerButton4Image);

        footerButton4Button.setOnClickListener(new ClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // scroll back to top of page

                if(isFavFeed)
                {
                    recyclerView.smoothScrollToPosition(0);
                    recyclerView.scrollToPosition(3);
                }
                else
                {
                    final MainActivity activity = (MainActivity) getActivity();

                    // Non-premium users are sent to AboPage instead of the favorites feed.
                    if(!MainActivity.userSession.isPremium())
                    {
                        Intent premiumPageIntent = new Intent(appContext, AboPage.class);
                        startActivity(premiumPageIntent);
                    }
                    else
                    {
                        activity.showFavoritesPage();
                    }
                }


            }
        });

        // bellIcon progress
        progressBar = rootView.findViewById(R.id.ProgressBarButton6);
        // The spinner replaces the bell icon only while a subscription change is pending; see
        // showSubscribeDialog and the bell cases in handleIntent.
        progressBar.setVisibility(View.GONE);

        // Button 6
        footerButton6Button = rootView.findViewById(R.id.footerButton6Button);
        footerButton6Layout = rootView.findViewById(R.id.footerButton6);
        footerButton6Image = rootView.findViewById(R.id.footerButton6Image);

        footerButton6Button.setOnClickListener(new ClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // open subscribe dialog

                if(isMainFeed)
                {
                    showSubscribeDialog();
                }
            }
        });

        // TextView showing notification numbers
        footerButton7Text = rootView.findViewById(R.id.footerButton7Text);

        // Button open NotificationPage
        footerButton7Button = rootView.findViewById(R.id.footerButton7Button);

        RelativeLayout footerButton7Layout = rootView.findViewById(R.id.footerButton7);
        ImageView footerButton7Image = rootView.findViewById(R.id.footerButton7Image);

        footerButton7Button.setOnClickListener(new ClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent notificationPageIntent = new Intent(appContext, NotificationPage.class);
                startActivity(notificationPageIntent);
            }
        });

        // FOOTER LANGUAGE CHOICE
        footerButton5Button = rootView.findViewById(R.id.footerButton5LanguageButton);
        footerButton5Layout = rootView.findViewById(R.id.footerButton5);
        languageFlag = rootView.findViewById(R.id.footerButton5Language);

        footerButton5Button.setOnClickListener(new ClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // open language popup
                if(isMainFeed)
                {
                    Intent languagePopup = new Intent(appContext, LanguagePopUp.class);
                    startActivity(languagePopup);
                }
            }
        });

        // languageHelper and languageFlag are both assigned above, so the flag can be set here.
        updateLanguageFlag();

        // dim language and bell buttons in own or favorites feed
        if(isFavFeed || isOwnFeed)
        {
            footerButton5Button.animate().alpha(0.5f).setDuration(100).start();
            footerButton5Layout.animate().alpha(0.5f).setDuration(100).start();
            languageFlag.animate().alpha(0.5f).setDuration(100).start();

            footerButton6Button.animate().alpha(0.5f).setDuration(100).start();
            footerButton6Layout.animate().alpha(0.5f).setDuration(100).start();
            footerButton6Image.animate().alpha(0.5f).setDuration(100).start();
        }

        // Icon color handling
        if(isFavFeed)
        {
            footerButton4Image.setColorFilter(ContextCompat.getColor(appContext, R.color.darkBlue), PorterDuff.Mode.SRC_IN);
            footerButton4Layout.setBackgroundColor(getResources().getColor(R.color.white99));
        }

        // Send Button
        sendButton = rootView.findViewById(R.id.sendButton);
        sendButtonImage = rootView.findViewById(R.id.sendButtonImage);

        sendButton.setOnClickListener(new ClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // open SendPage for a new feed post

                Intent startSendActivity = new Intent(appContext, SendPage.class);
                // Starting an activity from the application context rather than an activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                startSendActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startSendActivity.putExtra("isFeed", true);
                startSendActivity.putExtra("isMessage", false);
                startSendActivity.putExtra("isSubMessage", false);
                startSendActivity.putExtra("feedId", "0");
                // SendPage receives the current paging cursor as a string; the other ids are fixed
                // at "0" for a new top-level feed post.
                startSendActivity.putExtra("lastMessageId", "" + lastMessageId);
                startSendActivity.putExtra("lastPosition", "0");
                appContext.startActivity(startSendActivity);

            }
        });

        // Setting these last means a view that returned early, such as the missing-session case,
        // is not cached and is rebuilt next time.
        viewCreated = true;
        cachedView = rootView;
        return rootView;
    }

    /**
     * Offers to subscribe when the session's feed subscription is 0, and to unsubscribe otherwise.
     * Confirming hides the bell behind the spinner and passes the new state to the session; the
     * bell comes back only when a setBellDone or setBellFailed broadcast reaches handleIntent.
     */
    public void showSubscribeDialog()
    {
        AlertDialog.Builder dialogBuilder;

        Dialog dialog;


        if(MainActivity.userSession.getFeedSubscription() == 0)
        {
            // abonnieren
            dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setCancelable(true);
            dialogBuilder.setMessage(R.string.feedaboonieren);
            // Cancel only closes the dialog; the subscription and the bell stay unchanged.
            dialogBuilder.setNegativeButton(R.string.abbrechen, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            dialogBuilder.setPositiveButton(R.string.aboonieren, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    footerButton6Image.setVisibility(View.GONE);
                    MainActivity.userSession.setFeedSubscription(true);
                }
            });

            dialog = dialogBuilder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            });

        }
        else
        {
            dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setCancelable(true);
            dialogBuilder.setMessage(R.string.feeddeaboonieren);
            dialogBuilder.setNegativeButton(R.string.abbrechen, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });


            dialogBuilder.setPositiveButton(R.string.aboonierenkuendigen, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    footerButton6Image.setVisibility(View.GONE);
                    MainActivity.userSession.setFeedSubscription(false);
                }
            });

            dialog = dialogBuilder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            });


        }

        // Both branches assign dialog before this point, so show() always has a dialog to display.
        dialog.show();

    }


    /**
     * Sets the footer flag from the session language. When that is -1, the value stored in the
     * language preferences is used instead; Integer.parseInt throws NumberFormatException if that
     * stored string is not a number.
     */
    public void updateLanguageFlag()
    {
        MainActivity activity = (MainActivity) getActivity();

        int userLanguage = MainActivity.userSession.language;

        if(userLanguage == -1)
        {
            String languagePrefsString = languageHelper.getLanguagePrefs();
            userLanguage = Integer.parseInt(languagePrefsString);
        }

        int getFlag = languageHelper.getFlag(userLanguage);

        languageFlag.setImageResource(getFlag);
        String setLanguageFlag = "setLanguageFlag getFlag " + getFlag;

    }

    /**
     * Called by feedRequest when it finishes. It stops the refresh spinner and either ends the
     * load (no data or null result) or hands the array to the parser, which clears loadingFeed
     * later.
     */
    @Override
    public void onRequestFinished()
    {
        swipeRefresh.setRefreshing(false);

        if(feedRequest.hasNoData)
        {
            // The empty-list text appears only if nothing is shown yet; an empty page on top of
            // existing posts leaves the list as it is.
            emptyText.setVisibility(feedAdapter.items.isEmpty() ? View.VISIBLE : View.GONE);
            loadingFeed = false;
        }
        else
        {
            emptyText.setVisibility(View.GONE);

            JSONArray result = this.feedRequest.result;

            if(result == null)
            {
                loadingFeed = false;
            }
            else
            {
                handleFeedData(result);
            }
        }
    }


    /**
     * Stores the array in feedResult, where ParseFeedTask reads it, and starts the parse. A new
     * parse started while one runs would read the same shared field.
     */
    private void handleFeedData(JSONArray result)
    {
        this.feedResult = result;
        parseFeedTask = new ParseFeedTask();
        parseFeedTask.execute();
    }
    /**
     * Asks for posts newer than those shown without clearing the list. Any running request is
     * cancelled, the cursors are kept, and loadFeed(false) sends reloade=false.
     */
    public void refreshNewPosts()
    {
        emptyText.setVisibility(View.GONE);

        if(feedRequest != null)
        {
            if(feedRequest.isRunning) {
                feedRequest.cancel();
            }
        }

        if(feedAdapter.items.isEmpty())
        {

        }

        swipeRefresh.setRefreshing(true);
        loadFeed(false);
    }

    /**
     * Full refresh: the ad counter is reset, any running request is cancelled and, if posts are
     * shown, the list and lastMessageId are cleared so the next request starts from the top.
     * firstFeedId is not reset here.
     */
    public void reloadFeed()
    {
        insertedAdCount = 0;

        emptyText.setVisibility(View.GONE);

        if(feedRequest != null)
        {
            if(feedRequest.isRunning) {
                feedRequest.cancel();
            }
        }

        if(!feedAdapter.items.isEmpty())
        {
            lastMessageId = 0;
            feedAdapter.items.clear();
            feedAdapter.notifyDataSetChanged();

        }

        swipeRefresh.setRefreshing(true);
        // reloade=true is sent here; loadFeed still does nothing if the cancelled request reports
        // isRunning.
        loadFeed(true);
    }

    /**
     * beitragPosition indexes feedAdapter.items directly, ads included, so it must be a valid
     * adapter position or get() throws IndexOutOfBoundsException.
     */
    public void updateLikeState(String beitragId, Integer beitragPosition)
    {
        String likeBeitrag = "likeBeitrag beitragId " + beitragId;
        String likeBeitragPosition = "likeBeitrag beitragPosition " + beitragPosition;


        MainActivity activity = (MainActivity) getActivity();

        // toggleLike returns the new state, which drives both the like count change and the liked
        // flag on the item.
        boolean isLike = MainActivity.userSession.toggleLike(beitragId);

        feedAdapter.items.get(beitragPosition).incrementLikes(isLike);
        feedAdapter.items.get(beitragPosition).setLiked(isLike);

        feedAdapter.notifyItemChanged(beitragPosition);
        feedAdapter.notifyDataSetChanged();
    }

    /**
     * Same indexing rule as updateLikeState. Only the favorite flag changes, taken from the state
     * returned by toggleFavorite.
     */
    public void setFavoriteState(String beitragId, Integer beitragPosition)
    {
        String favBeitrag = "favBeitrag beitragId " + beitragId;
        String favBeitragPosition = "favBeitrag beitragPosition " + beitragPosition;


        MainActivity activity = (MainActivity) getActivity();
        boolean isFav = MainActivity.userSession.toggleFavorite(beitragId);

        String favBeitragIsFav = "favBeitrag isFav " + isFav;

        this.feedAdapter.items.get(beitragPosition).setFavorite(isFav);

        feedAdapter.notifyItemChanged(beitragPosition);
        feedAdapter.notifyDataSetChanged();
    }


    /**
     * Dispatches broadcasts received on communityAction by their "functionName" extra. Every
     * broadcast must carry that extra, since a null value throws on equals; names that match no
     * case are ignored.
     */
    public void handleIntent(Intent intent)
    {
        final String functionName = intent.getStringExtra("functionName");

        String onHasResivedIntent = "onHasResivedIntent functionName " + functionName + " activityHashCode " + activityHashCode;

        if (functionName.equals("reloadeNotification"))
        {
            // The footer badge is refreshed from the session count; the broadcast carries no
            // number itself.
            footerButton7Text.setText("" + MainActivity.userSession.getNotificationCount());
        }

        else if(functionName.equals("setBellFailed"))
        {
            // After a subscription change fails or succeeds, the spinner is removed and the bell
            // drawn from the session's current subscription state, so both cases show what the
            // session now holds.
            progressBar.setVisibility(View.GONE);
            footerButton6Image.setVisibility(View.VISIBLE);
            if (MainActivity.userSession.getFeedSubscription() == 0)
            {
                footerButton6Image.setImageResource(R.drawable.ic_bell_0);
            }
            else
            {
                footerButton6Image.setImageResource(R.drawable.ic_bell_1);
            }
        }

        else if(functionName.equals("setBellDone"))
        {
            progressBar.setVisibility(View.GONE);
            footerButton6Image.setVisibility(View.VISIBLE);

            if (MainActivity.userSession.getFeedSubscription() == 0)
            {
                footerButton6Image.setImageResource(R.drawable.ic_bell_0);
            }
            else
            {
                footerButton6Image.setImageResource(R.drawable.ic_bell_1);
            }
        }

        else if (functionName.equals("likeBeitrag"))
        {
            String beitragId = intent.getStringExtra("beitragId");
            // The position extra arrives as a string and must be numeric, or parseInt throws
            // NumberFormatException.
            Integer beitragPosition = Integer.parseInt(intent.getStringExtra("position"));

            updateLikeState(beitragId, beitragPosition);

        }

        else if(functionName.equals("setLanguage"))
        {
            String languageNumber = intent.getStringExtra("languageNumber");

            MainActivity activity = (MainActivity) getActivity();
            // The new language is stored in the session, the flag is redrawn from it, and the feed
            // is reloaded so the request carries the new userLanguage.
            MainActivity.userSession.setLanguage(languageNumber);

            updateLanguageFlag();
            String bendLanguage = "setLanguage languageNumber " + languageNumber;
            handleAction("swiperefresh");
        }

        else if (functionName.equals("FavBeitrag"))
        {
            MainActivity activity = (MainActivity) getActivity();

            // Favoriting is premium-only; other users are sent to AboPage and the item is left
            // unchanged.
            if (MainActivity.userSession.isPremium())
            {
                String beitragId = intent.getStringExtra("beitragId");
                Integer beitragPosition = Integer.parseInt(intent.getStringExtra("position"));

                setFavoriteState(beitragId, beitragPosition);
            }
            else
            {
                Intent premiumPageIntent = new Intent(appContext, AboPage.class);
                startActivity(premiumPageIntent);
            }
        }

        else if(functionName.equals("reloadFeed"))
        {
            reloadFeed();
        }
        else if(functionName.equals("getNewPosts"))
        {
            refreshNewPosts();
        }
        else if(functionName.equals("setReloadedPost"))
        {
            final String updatedJsonString = intent.getStringExtra("jsonString");
            final String beitragRootPosition = intent.getStringExtra("position");

            String setReloadedPost_updatedJsonString = "setReloadedPost jsonString " + updatedJsonString;
            String setReloadedPost_beitragRootPosition = "setReloadedPost rootPosition " + beitragRootPosition;

            // The updated post JSON and its adapter position are handed to UpdatePostTask, which
            // parses them off the UI thread.
            updatePostTask = new UpdatePostTask();
            updatePostTask.execute(updatedJsonString, beitragRootPosition);
        }
    }

    /**
     * Entry point for user and lifecycle triggers: "start", "swiperefresh", "refreshbutton" and
     * "loadmoredata". Each checks loadingFeed or the request state first, so a trigger during a
     * load is dropped, not queued.
     */
    public void handleAction(String action)
    {
        if(action.equals("start"))
        {
            if(feedAdapter != null)
            {
                feedAdapter.notifyDataSetChanged();
            }

            // An empty list is only loaded when no load is in progress (its parse may still be
            // filling the list), so two loads never overlap.
            if(feedAdapter.items.isEmpty() && !loadingFeed)
            {
                loadFeed(true);
            }
        }
        else if(action.equals("swiperefresh"))
        {
            // loadingFeed is set here before reloadFeed, so another swipe arriving before loadFeed
            // runs is rejected too.
            if(!loadingFeed)
            {
                loadingFeed = true;
                reloadFeed();
            }
            else
            {
                // A swipe during a load only stops the spinner that the swipe gesture started.
                swipeRefresh.setRefreshing(false);
            }
        }
        else if(action.equals("refreshbutton"))
        {
            // The refresh button works only after at least one request has been made and nothing
            // is loading.
            if(feedRequest != null && !loadingFeed &&! feedRequest.isRunning)
            {
                reloadFeed();
            }
        }
        else if(action.equals("loadmoredata"))
        {
            if(!loadingFeed)
            {
                loadingFeed = true;
                // Paging also sends reloade=true; the position in the list comes from the feedId
                // cursor (lastMessageId).
                final boolean reload = true;
                loadFeed(reload);
            }

        }

    }

    /**
     * Builds and sends one feed request unless one is already running. reload is passed to the
     * server as "reloade". A favorites feed with no favorites sends nothing and ends the load at
     * once.
     */
    public void loadFeed(boolean reload)
    {
        emptyText.setVisibility(View.GONE);


        if (feedRequest == null || !feedRequest.isRunning)
        {
            loadingFeed = true;

            // Show network activity
            swipeRefresh.setRefreshing(true);

            Log.e(logTag, "getFeedData");

            feedRequest = new NetworkRequest(this, appContext);
            feedRequest.context = appContext;
            feedRequest.setActivity(getActivity());
            feedRequest.url = appContext.getString(R.string.server_url) + "/service_v1.php";
            feedRequest.requestName = "getFeedData";

            JSONObject objparams = new JSONObject();

            MainActivity activity = (MainActivity) getActivity();

            int currentLang = MainActivity.userSession.language;
            String userLanguage;

            // A session language of -1 falls back to the stored preference string, as in
            // updateLanguageFlag.
            if (currentLang == -1)
            {
                userLanguage = languageHelper.getLanguagePrefs();
            }
            else
            {
                userLanguage = "" + currentLang;
            }


            if (isFavFeed)
            {
                MainActivity activity2 = (MainActivity) getActivity();

                // With no favorite ids there is nothing to ask for, so the load ends and the
                // spinner stops without a request.
                if (MainActivity.userSession.getFavorites().length() <= 0)
                {
                    swipeRefresh.setRefreshing(false);
                    loadingFeed  = false;
                    return;
                }


                activity2 = (MainActivity) getActivity();
                JSONObject getFavoritenIdJSONObject = MainActivity.userSession.getFavorites();

                try
                {
                    // The favorite ids go as the string form of the session's JSON object; if put
                    // fails the request is still sent without them.
                    objparams.put("favorites", getFavoritenIdJSONObject.toString());
                }
                catch (JSONException e)
                {

                }

            }

            try
            {
                objparams.put("index", "getFeed");
                objparams.put("feed", "true");
                // lastMessageId is the oldest post held, for paging down; firstFeedId is the
                // newest, for getting newer posts. Both start at 0 for a fresh feed.
                objparams.put("feedId", lastMessageId);
                objparams.put("firstFeedId", firstFeedId);
                objparams.put("reloade", reload);

                objparams.put("benutzerId", userId);
                objparams.put("userLanguage", userLanguage);

                objparams.put("isFavFeed", isFavFeed);
                objparams.put("isOwnFeed", isOwnFeed);

                String jsonString = objparams.toString();
                feedRequest.params = new HashMap<String, String>();
                // The whole parameter object is Base64-encoded without line breaks and sent as the
                // single "post" parameter. Base64 output is ASCII, so decoding it as UTF-8 gives
                // the same text.
                byte[] jsonbytes = Base64.encode(jsonString.getBytes(), Base64.NO_WRAP);
                String jsonStringEncoded = new String(jsonbytes, Charset.forName("UTF-8"));
                feedRequest.params.put("post", jsonStringEncoded);

                String print1 = "mNetworkRequest.params jsonString " + jsonString;
                String print2 = "mNetworkRequest.params jsonStringEncoded " + jsonStringEncoded;

                feedRequest.execute();
            }
            catch (JSONException e)
            {
                // If building the parameters fails no request is sent, so the spinner and loading
                // flag are reset here.
                swipeRefresh.setRefreshing(false);
                loadingFeed = false;
            }
        }
    }


    @Override
    public void onDestroy()
    {
        // Unregistering can throw IllegalArgumentException if the receiver is already gone, so
        // that exception is ignored. The flags and references are reset either way so that onResume
        // registers again.
        if (feedReceiver != null && receiverRegistered == true)
        {
            try
            {
                appContext.unregisterReceiver(feedReceiver);
            }
            catch (IllegalArgumentException e)
            {
            }
        }

        receiverRegistered = false;
        receiverFilter = null;
        feedReceiver = null;
        appContext = null;

        super.onDestroy();
    }


    /**
     * resumed is cleared here and set at the end of onResume.
     */
    @Override
    public void onPause() {
        resumed = false;
        Log.e(logTag, "onPause");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The logout flag is read before super.onResume(). During logout nothing else runs, because the
        // session may no longer be usable.
        boolean isLoggingOut = MainActivity.loggingOut;
        super.onResume();

        // A logout skips the rest of onResume, including the "start" action and receiver
        // registration.
        if(isLoggingOut == true){
            return;
        }

        // The bell icon is redrawn from the session on each resume, so a subscription change made
        // elsewhere shows up here.
        int imageResource = R.drawable.ic_bell_0;

        if (MainActivity.userSession.getFeedSubscription() == 0)
        {
            imageResource = R.drawable.ic_bell_0;
        }
        else
        {
            imageResource = R.drawable.ic_bell_1;
        }
        footerButton6Image.setImageResource(imageResource);

        boolean isLoaded = true;
        // Own and favorites feeds dim the send button and swap its listener for one that does
        // nothing, replacing the SendPage listener set in onCreateView.
        if (isOwnFeed)
        {
            sendButtonImage.animate().alpha(0.2f).setDuration(100).start();
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getSupportActionBar().setTitle(R.string.eigenebeitrage);
            sendButton.setOnClickListener(new ClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }
            });


        }
        else if (isFavFeed)
        {
            sendButtonImage.animate().alpha(0.2f).setDuration(100).start();
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getSupportActionBar().setTitle(R.string.title_activity_favoriten_page);
            sendButton.setOnClickListener(new ClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }
            });

            final MainActivity activity2 = (MainActivity) getActivity();
            int favCount = MainActivity.userSession.getFavorites().length();

            Log.e(logTag, "onResume favCount" + favCount);

            // With no favorites the empty text is shown and isLoaded becomes false, so "start"
            // below is skipped and no request is made.
            if (favCount == 0)
            {
                emptyText.setVisibility(View.VISIBLE);
                isLoaded = false;
            }
            else
            {
                emptyText.setVisibility(View.INVISIBLE);
            }

        }
        else
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getSupportActionBar().setTitle(R.string.title_activity_feed_page);
        }

        Log.e(logTag, "onResume");

        resumed = true;


        if (isLoaded) {
            // "start" loads only when the list is empty and no load is running, so resuming with
            // posts already shown does not refetch.
            handleAction("start");
        }

        // The receiver is registered once per registration cycle. receiverFilter being null marks
        // that onDestroy has cleared it.
        if (receiverRegistered == false && receiverFilter == null)
        {
            receiverFilter = new IntentFilter(communityAction);

            feedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    handleIntent(intent);
                }
            };

            // appContext may have been cleared by onDestroy while the view is still cached, so it is
            // fetched again before registering.
            if (appContext == null)
            {
                appContext = getActivity().getApplicationContext();
            }
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
            appContext.registerReceiver(feedReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }

        // The notification badge is set from the session on every resume, not only when a
        // reloadeNotification broadcast arrives.
        footerButton7Text.setText("" + MainActivity.userSession.getNotificationCount());
    }


    /**
     * This task parses feedResult on a background thread into topItems and newItems. They are put
     * into feedAdapter.items and the adapter is notified in onPostExecute, on the UI thread.
     */
    private class ParseFeedTask extends AsyncTask<String, Integer, String>
    {
        ArrayList<FeedModel> topItems = new ArrayList<>();
        ArrayList<FeedModel> newItems = new ArrayList<>();

        /**
         * Reads element 0 of feedResult as an object whose posts are keyed "0", "1", … up to its
         * length, and element 2 as the function index. When that index is "3", the posts are
         * collected as reload items for the top of the list. Ads are placed while walking the
         * posts. The shared cursors and insertedAdCount are updated here on the background thread.
         */
        protected String doInBackground(String... strings)
        {
            JSONObject contentObject = new JSONObject();

            Boolean jsonError = false;

            int length = 0;
            Boolean isReload = false;

            try
            {
                String contentString = feedResult.get(0).toString();
                String functionIndex = feedResult.get(2).toString();
                String reloadFeedIndex = "functionIndex " + functionIndex;

                if (functionIndex.equals("3"))
                {
                    isReload = true;
                }
                contentObject = new JSONObject(contentString);
                length = contentObject.length();
                String getContentLength = "length " + length;
                jsonError = false;
            }
            catch (JSONException e)
            {
                String setReloadedPost_updatedJsonString = "JSONException " + e;
                jsonError = true;
                length = 0;
                // A reply that cannot be parsed adds nothing; loadingFeed is cleared here, and
                // onPostExecute clears it again after adding the empty lists.
                loadingFeed = false;
            }

            if (jsonError == false)
            {
                // currentFeedCount starts at the adapter size and, after each post, is recomputed
                // as adapter items plus both pending lists. An ad alone does not update it, so the
                // next pass sees the same count.
                int currentFeedCount = feedAdapter.items.size();
                boolean feedIsEmpty = false;

                if (currentFeedCount == 0) {
                    feedIsEmpty = true;
                }

                int maxIt = length;
                String postMaxIt = "maxIt " + maxIt;
                if (maxIt > 0)
                {
                    // after inserting an ad the same post index is processed again
                    int i = 0;
                    while (i < maxIt)
                    {
                        boolean addAd = false;
                        boolean showAd = false;
                        boolean adIntervalReached = false;

                        // First ad on a fresh feed: starting from 0 items, after two posts the
                        // count is 2, so the third pass adds an ad and clears feedIsEmpty. The
                        // same post index is then handled with the count still 2, and no second ad
                        // follows. Ad-free users get no ad here.
                        if (feedIsEmpty && currentFeedCount == 2)
                        {
                            if (!MainActivity.userSession.adFree)
                            {
                                showAd = true;
                                feedIsEmpty = false;
                                addAd = true;
                            }
                        }

                        // Interval ads: at counts 28, 42, … an ad is added when count / 14 differs
                        // from insertedAdCount. Example: after the first-page ad insertedAdCount
                        // is 1, so 14 / 14 = 1 adds nothing, while 28 / 14 = 2 adds one and raises
                        // the counter to 2, which stops a repeat on the next pass.
                        if (currentFeedCount > 13 && currentFeedCount % 14 == 0 && !MainActivity.userSession.adFree && !feedIsEmpty) {

                            int insertedDividedAdCount = currentFeedCount / 14;

                            if (!(insertedDividedAdCount == insertedAdCount)) {
                                adIntervalReached = true;
                                showAd = true;
                            }

                        }



                        Log.e(logTag, "currentFeedCount " + currentFeedCount);
                        Log.e(logTag, "isDivisibleBy10 " + adIntervalReached);

                        if (adIntervalReached) {
                            addAd = true;
                        }


                        // Ads always go into newItems, so they are appended at the end of the list
                        // even in reload mode.
                        if (addAd) {
                            FeedModel item = new FeedModel(true, false, false);
                            item.setFavFeed(isFavFeed);
                            item.setOwnFeed(isOwnFeed);
                            item.setIntentFilterName(communityAction);
                            item.setAd(true);
                            newItems.add(item);
                            addAd = false;
                            insertedAdCount++;
                        }


                        if (!showAd)
                        {
                            try
                            {
                                // Each post is looked up by its index as a string key. A post that
                                // fails to parse is skipped, and i still advances, so the walk
                                // always ends after length posts.
                                JSONObject postObject = new JSONObject(contentObject.get("" + i).toString());

                                String postId = postObject.get("id").toString();
                                int postNumber = Integer.parseInt(postId);

                                // lastMessageId is the id of the last post appended, the oldest
                                // one held. It is sent as feedId on the next request and is used
                                // as the paging cursor; posts put on top in reload mode leave it.
                                if (!isReload)
                                {
                                    lastMessageId = postNumber;
                                }

                                // firstFeedId is the newest post seen, so that a reload asks only
                                // for the posts above it.
                                if (postNumber > firstFeedId)
                                {
                                    firstFeedId = postNumber;
                                    String logFirstId = "mFirstItemId " + firstFeedId;
                                }

                                FeedModel item = new FeedModel(true, false, false);
                                item.fillFromJson(postObject);

                                final MainActivity activity = (MainActivity) getActivity();
                                // Liked and favorite flags come from the session, not from the
                                // server data.
                                item.setLiked(MainActivity.userSession.isLiked(item.getId()));

                                final MainActivity activity2 = (MainActivity) getActivity();
                                item.setFavorite(MainActivity.userSession.isFavorite(item.getId()));

                                item.setFavFeed(isFavFeed);
                                item.setOwnFeed(isOwnFeed);
                                item.setIntentFilterName(communityAction);

                                // Inserting each reload post at index 0 reverses the reply order
                                // within topItems, which then goes above the existing items.
                                if (isReload)
                                {
                                    topItems.add(0, item);
                                }
                                else
                                {
                                    newItems.add(item);
                                }

                                currentFeedCount = feedAdapter.items.size() + topItems.size() + newItems.size();

                            }
                            catch (JSONException e)
                            {
                                String setReloadedPost_JSONException = "JSONException" + e;
                            }

                            i++;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            String onPostExecute = "onPostExecute " + result;
            // Both lists are merged on the UI thread, reload posts above the existing items and
            // new posts and ads below them. loadingFeed is cleared only afterwards, so the next
            // load sees the finished list.
            feedAdapter.items.addAll(0, topItems);
            feedAdapter.items.addAll(newItems);
            feedAdapter.notifyDataSetChanged();
            loadingFeed = false;
        }

    }

    /**
     * Replaces one shown post with server data. The first argument is a JSON array whose element 0
     * holds the post under key "0"; the second is its adapter position as a numeric string. The
     * item is changed in doInBackground and the adapter is notified in onPostExecute.
     */
    private class UpdatePostTask extends AsyncTask<String, Void, Void>
    {
        protected Void doInBackground(String... strings)
        {
            String jsonString = strings[0];
            String beitragRootPosition = strings[1];
            // parseInt throws NumberFormatException for a non-numeric position, and get below
            // throws if it is outside the adapter list.
            Integer beitragPosition = Integer.parseInt(strings[1]);

            JSONArray jsonArray = new JSONArray();
            JSONObject updatedObject = new JSONObject();


            Boolean jsonError = false;


            String setReloadedPost_jsonString = "doInBackground jsonString " + jsonString;
            String setReloadedPost_beitragRootPosition = "doInBackground beitragRootPosition " + beitragRootPosition;

            try
            {
                String updatedJsonojectString = new JSONArray(jsonString).get(0).toString();
                String actObject = "doInBackground updatedJsonojectString" + updatedJsonojectString;
                // Two levels are unwrapped: array element 0, then its "0" entry. Any parse error
                // skips the update, leaving the item unchanged.
                updatedObject = new JSONObject(new JSONObject(updatedJsonojectString).get("0").toString());
                String actUpdateObject = "doInBackground updatedObject" + updatedObject;

            }
            catch (JSONException e)
            {
                String setReloadedPost_JSONException = "JSONException " + e;
                jsonError = true;
            }

            if (jsonError == false)
            {
                try
                {
                    // Likes and comment count are set from "likes" and "comments" before
                    // fillFromJson reads the full object; if either key is missing the
                    // JSONException ends the update.
                    feedAdapter.items.get(beitragPosition).setLikes(updatedObject.getString("likes"));
                    feedAdapter.items.get(beitragPosition).setCommentsCount(updatedObject.getString("comments"));
                    feedAdapter.items.get(beitragPosition).fillFromJson(updatedObject);
                } catch (JSONException e)
                {
                    String setReloadedPost_JSONException = "JSONException " + e;
                }
            }
            return null;
        }

        /**
         * The adapter is notified even when parsing failed; the list is then redrawn unchanged.
         */
        protected void onPostExecute(Void v) {
            feedAdapter.notifyDataSetChanged();

        }
    }
}
