/*
 * Lists the session's notifications in a RecyclerView. onCreate sets up the toolbar and the status
 * bar, disables swipe, attaches an empty adapter and sets the empty-text visibility, but it does
 * not load any items. Loading happens in onResume, which registers a receiver for actionName once
 * and calls refreshNotifications. That method cancels any running NotificationLoadTask, clears the
 * adapter, reads the session notifications again and starts a new task, which parses them in the
 * background and appends them on the UI thread. A "setUnsetFrind" broadcast calls
 * reloadNotifications, a "removeNotification" broadcast calls refreshNotifications, and onDestroy
 * unregisters the receiver.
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

import de.dormelio.nichtraucher.adapter.NotificationAdapter;
import de.dormelio.nichtraucher.model.NotificationItem;
import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.NetworkCallback;
import de.dormelio.nichtraucher.tools.UserDataManager;

public class NotificationPage extends AppCompatActivity implements NetworkCallback {
    Context context;
    public SwipeRefreshLayout swipeRefresh;
    public NotificationAdapter adapter;
    public RecyclerView recyclerView;
    public TextView emptyText;
    /**
     * Keyed by notification id, with each value a JSON string holding name, image, datum,
     * beitragId, beitragText and userId.
     */
    private JSONObject notificationsJson;

    private NotificationLoadTask notificationLoadTask;
    public BroadcastReceiver receiver;
    public IntentFilter intentFilter;
    public String actionName = "android.intent.action.NotificationPage";
    public boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_page);

        // With no session the page redirects without finishing, so adapter stays null. When
        // onResume then calls refreshNotifications, that null adapter makes the page finish.
        if (MainActivity.userSession == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        myChildToolbar.setTitle(R.string.title_activity_notifications_page);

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

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }

        context = getApplicationContext();
        swipeRefresh = findViewById(R.id.swipeContainer);
        // Swipe is disabled, and the listener only resets the spinner.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
            }
        });

        new LanguageHelper(this, getWindow().getDecorView().getRootView(), context);

        recyclerView = findViewById(R.id.recyclerView);

        emptyText = findViewById(R.id.keineBenachrichtigungen);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(mLayoutManager);

        ArrayList<NotificationItem> notificationItems = new ArrayList<>();
        adapter = new NotificationAdapter(context, notificationItems);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        notificationsJson = MainActivity.userSession.getNotifications();

        // Only the initial empty-text state is set here. The list itself is filled on resume.
        if (notificationsJson == null || notificationsJson.length() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestFinished() {
    }

    @Override
    public void onDestroy() {

        Log.e("NotificationPage", "onDestroy");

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

        // intentFilter is never reset, so this block registers at most once per instance.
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

        // The list is reloaded on every resume, so returning to the page shows the current session
        // data.
        refreshNotifications();
        super.onResume();
    }

    public void handleBroadcast(Intent intent) {
        String functionName = intent.getStringExtra("functionName");

        // Every broadcast sent to this action must include a functionName extra, because equals is
        // called on it directly.
        if (functionName.equals("setUnsetFrind")) {
            String friendId = intent.getStringExtra("frindId");
            reloadNotifications();
        } else if (functionName.equals("removeNotification")) {
            String removeId = intent.getStringExtra("removeId");
            refreshNotifications();
        }
    }

    /**
     * Cancelling before the clear means a stale task never appends items, because a cancelled
     * AsyncTask skips onPostExecute.
     */
    public void refreshNotifications() {
        // onCreate returned early without a session, so there is nothing to show
        if (adapter == null) {
            finish();
            return;
        }

        if (notificationLoadTask != null) {
            notificationLoadTask.cancel(true);
        }
        adapter.items.clear();
        adapter.notifyDataSetChanged();

        UserDataManager session = MainActivity.userSession;
        // If the static session is null at this point, the page closes instead of reading from it.
        if (session == null) {
            finish();
            return;
        }

        notificationsJson = session.getNotifications();

        // On null the list stays cleared and the empty text keeps its previous visibility.
        if (notificationsJson == null) {
            return;
        }

        if (notificationsJson.length() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            notificationLoadTask = new NotificationLoadTask();
            notificationLoadTask.execute();
        }
    }

    /**
     * Unlike refreshNotifications, this method checks neither the adapter nor the session, and it
     * shows the empty text for null as well as for empty. For example, null or length 0 makes the
     * text visible, while length 3 hides it, starts a task and returns.
     */
    public void reloadNotifications() {
        if (notificationLoadTask != null) {
            notificationLoadTask.cancel(true);
        }
        adapter.items.clear();
        adapter.notifyDataSetChanged();

        notificationsJson = MainActivity.userSession.getNotifications();

        if (notificationsJson != null) {

            String lengthstring = "mNotifications.length " + notificationsJson.length();

            if (notificationsJson.length() != 0) {
                emptyText.setVisibility(View.GONE);
                notificationLoadTask = new NotificationLoadTask();
                notificationLoadTask.execute();
                return;
            }
        }

        emptyText.setVisibility(View.VISIBLE);
    }

    private class NotificationLoadTask extends AsyncTask<String, Integer, String> {
        /**
         * Each task gets its own list, and the list is handed over only on the UI thread.
         */
        private final ArrayList<NotificationItem> loadedItems = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            if (notificationsJson == null) {
                return null;
            }

            if (notificationsJson.length() == 0) {
                return null;
            }

            String s = "DataLoader maxIt " + notificationsJson.length();

            s = "DataLoader mNotifications " + notificationsJson;

            JSONObject notificationsObject = notificationsJson;

            // names() returns null for an empty object, and the length check above guards against
            // that.
            JSONArray array = notificationsObject.names();

            for (int i = 0; i < array.length(); i++) {

                try {
                    String id = array.getString(i);
                    // All six keys must be present. An entry that lacks any of them throws
                    // JSONException and is left out of the list.
                    String notificationString = notificationsObject.getString(id);
                    JSONObject extractNotifications = new JSONObject(notificationString);
                    NotificationItem notificationItem = new NotificationItem();
                    notificationItem.setId(id);
                    notificationItem.setName(extractNotifications.getString("name"));
                    notificationItem.setImage(extractNotifications.getString("image"));
                    notificationItem.setDate(extractNotifications.getString("datum"));
                    notificationItem.setPostId(extractNotifications.getString("beitragId"));
                    notificationItem.setPostText(extractNotifications.getString("beitragText"));
                    notificationItem.setUserId(extractNotifications.getString("userId"));
                    notificationItem.setId(id);
                    loadedItems.add(notificationItem);
                } catch (JSONException e) {
                    String err = "JSONException" + e;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            String resultString = "DataLoader onPostExecute " + result;
            // Appends on the UI thread after the background parse has finished.
            adapter.items.addAll(loadedItems);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
