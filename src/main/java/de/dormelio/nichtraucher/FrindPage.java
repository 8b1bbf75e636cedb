/*
 * Lists the session's friends in a RecyclerView. onCreate sets up the toolbar and the status bar,
 * attaches an empty adapter, sets the empty-text visibility from getFriends and starts a
 * FriendLoadTask. The task parses friendsJson into FriendItems in the background and appends them
 * to the adapter on the UI thread. onResume registers a receiver for actionName once per instance,
 * and a "setUnsetFrind" broadcast then calls refreshFriends, which cancels any running load,
 * clears the list and reloads it. onDestroy unregisters the receiver.
 */
package de.dormelio.nichtraucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.dormelio.nichtraucher.adapter.FriendsAdapter;
import de.dormelio.nichtraucher.model.FriendItem;
import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.NetworkCallback;

public class FrindPage extends AppCompatActivity implements NetworkCallback {
    Context context;
    public SwipeRefreshLayout swipeRefresh;
    public FriendsAdapter adapter;
    public RecyclerView recyclerView;
    public TextView emptyText;
    /**
     * Keyed by friend id, with each value a JSON string holding name and image. The UI thread and
     * the load task share this field.
     */
    private JSONObject friendsJson;

    private FriendLoadTask friendLoadTask;
    public BroadcastReceiver receiver;
    public IntentFilter intentFilter;
    public String actionName = "android.intent.action.FrindPage";
    /**
     * Set after registration and cleared in onDestroy, so that unregistering happens only for a
     * receiver that was actually registered.
     */
    public boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frind_page);
        context = getApplicationContext();

        // With no session the page returns to MainActivity and also finishes, so it does not stay
        // on the back stack.
        if (MainActivity.userSession == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        myChildToolbar.setTitle(R.string.title_activity_frinds_page);

        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar(myChildToolbar);

        myChildToolbar.setNavigationOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The status bar colour is applied only on API levels above LOLLIPOP (21).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }

        swipeRefresh = findViewById(R.id.swipeContainer);
        // Pull-to-refresh only stops the spinner. It does not reload anything.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
            }
        });

        // The LanguageHelper instance is not stored, because only its construction against the
        // root view is needed here.
        new LanguageHelper(this, getWindow().getDecorView().getRootView(), context);

        recyclerView = findViewById(R.id.recyclerView);

        emptyText = findViewById(R.id.keineFreunde);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(mLayoutManager);

        // The adapter starts empty, and the load task fills it later through adapter.items.
        ArrayList<FriendItem> friendItems = new ArrayList<>();
        adapter = new FriendsAdapter(context, friendItems);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        friendsJson = MainActivity.userSession.getFriends();

        // The task below is started whatever this check finds. It returns at once when the JSON is
        // null or empty.
        if (friendsJson == null || friendsJson.length() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        friendLoadTask = new FriendLoadTask();
        friendLoadTask.execute();

    }

    @Override
    public void onRequestFinished() {
    }

    @Override
    public void onDestroy() {
        Log.e("FrindPage", "onDestroy");

        // IllegalArgumentException is what unregisterReceiver throws for a receiver that is not
        // registered, so it is swallowed here.
        if (receiver != null && receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }

        receiverRegistered = false;
        receiver = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {

        // intentFilter is never reset, even in onDestroy, so this block registers at most once per
        // activity instance.
        if (!receiverRegistered && intentFilter == null) {

            intentFilter = new IntentFilter(actionName);

            // set the type of intents you will listen to
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    handleBroadcast(intent);
                }
            };

            if (context == null) {
                context = getApplicationContext();
            }

            context.registerReceiver(receiver, intentFilter);

            receiverRegistered = true;
        }

        super.onResume();
    }

    public void handleBroadcast(Intent intent) {
        String functionName = intent.getStringExtra("functionName");

        // Every broadcast sent to this action must carry a functionName extra, because equals is
        // called on it directly.
        if (functionName.equals("setUnsetFrind")) {
            String friendId = intent.getStringExtra("frindId");
            refreshFriends();
        }
    }

    /**
     * The running task is cancelled before the list is cleared. A cancelled AsyncTask skips
     * onPostExecute, so its stale items are never appended after the clear.
     */
    public void refreshFriends() {
        if (friendLoadTask != null) {
            friendLoadTask.cancel(true);
        }
        adapter.items.clear();
        adapter.notifyDataSetChanged();

        friendsJson = MainActivity.userSession.getFriends();

        // On null the list stays cleared and the empty text keeps its previous visibility.
        if (friendsJson == null) {
            return;
        }

        if (friendsJson.length() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            friendLoadTask = new FriendLoadTask();
            friendLoadTask.execute();
        }
    }

    private class FriendLoadTask extends AsyncTask<String, Integer, String> {
        /**
         * Each task collects into its own list, which is handed to the adapter only on the UI
         * thread.
         */
        private final ArrayList<FriendItem> loadedItems = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            if (friendsJson == null) {
                return null;
            }

            if (friendsJson.length() == 0) {
                return null;
            }

            String s = "DataLoader maxIt " + friendsJson.length();

            s = "DataLoader mFrinds " + friendsJson;


            JSONObject friendsObject = friendsJson;

            // names() returns null for an empty object, and the length checks above guard against
            // that.
            JSONArray array = friendsObject.names();

            for (int i = 0; i < array.length(); i++) {

                try {
                    String id = array.getString(i);
                    // Each value is a JSON string and is parsed again. For example, "7" ->
                    // "{\"name\":\"A\",\"image\":\"b.png\"}" becomes a FriendItem with id 7. An
                    // entry that lacks name or image throws and is skipped.
                    String friendString = friendsObject.getString(id);
                    JSONObject extractFriend = new JSONObject(friendString);
                    FriendItem friendItem = new FriendItem();
                    friendItem.setId(id);
                    friendItem.setName(extractFriend.getString("name"));
                    friendItem.setImage(extractFriend.getString("image"));
                    friendItem.setId(id);
                    loadedItems.add(friendItem);
                } catch (JSONException e) {
                    String err = "JSONException" + e;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            String resultString = "DataLoader onPostExecute " + result;
            adapter.items.addAll(loadedItems);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
