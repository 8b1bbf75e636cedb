/*
 * Runs the app's pages inside one activity. A navigation drawer, usable only while the session has
 * a user, either swaps fragments in fragmentContainer or starts separate activities. A receiver
 * for the app-internal "android.intent.action.MAIN" broadcast routes commands by their
 * functionName extra. Page fragments are built on first use, kept in fields and dropped on logout.
 * onCreate sets the static userSession and fragmentManager before any page is shown, and the pages
 * and helpers read them. A relogin posts the stored credentials as Base64 JSON through
 * NetworkRequest; a positive reply updates the session and broadcasts "reloginDone".
 */
package de.dormelio.nichtraucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import de.dormelio.nichtraucher.tools.NetworkCallback;
import de.dormelio.nichtraucher.tools.NetworkRequest;
import de.dormelio.nichtraucher.tools.UserDataManager;

/**
 * The host of all pages: a drawer beside the toolbar, the fragments in fragmentContainer, the
 * session (userSession) and the receiver of the app-wide "android.intent.action.MAIN" broadcasts.
 */
public class MainActivity extends AppCompatActivity implements NetworkCallback {

    /**
     * The pages and helpers reach the session through this static field. onCreate replaces it with
     * a fresh UserDataManager, and a "reset" broadcast rebuilds it if it is null.
     */
    public static UserDataManager userSession;
    /** used by the date and time pickers to show their dialogs */
    public static FragmentManager fragmentManager;
    /** advertising id sent with login and register */
    public static String adId = "";
    /** true while the session is cleared; the pages skip their onResume work */
    public static boolean loggingOut = false;
    /** false makes reloadUserState() fill the drawer header again */
    public static boolean headerLoaded = false;

    /**
     * Copy of userSession.haveUser, taken by reloadUserState. It decides the drawer lock and icon,
     * and whether the consumption page is pushed above the current page or made the root.
     */
    public boolean loggedIn = false;
    public NavigationView navigationView;

    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;

    // the pages cache their views, so each is created once and reused
    StartFragment startFragment;
    LoginFragment loginFragment;
    RegisterFragment registerFragment;
    ConsumptionFragment consumptionFragment;
    StatisticsFragment statisticsFragment;
    AchievementsFragment achievementsFragment;
    CommunityFragment communityFragment;
    CommunityPage ownPostsPage;
    FavFeedPage favoritesPage;

    NetworkRequest reloginRequest;
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // the stored session; every change is stored at once, so reading it again is safe
        userSession = new UserDataManager(getApplicationContext());
        fragmentManager = getSupportFragmentManager();
        // The static flags outlive an activity instance, so each new one resets them. With
        // headerLoaded false, reloadUserState below fills the header of this instance's new views.
        loggingOut = false;
        headerLoaded = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawerLayout);
        // Both description strings are app_name. syncState matches the toolbar's drawer icon to
        // the drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The drawer closes before any action. The return value decides whether the item
                // is shown as checked: pages return true, while items that start another activity
                // or log out return false, so the checked item stays as it was.
                return onDrawerItem(item.getItemId());
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach handleIntent. onDestroy
        // unregisters the receiver.
        registerReceiver(receiver, new IntentFilter("android.intent.action.MAIN"), Context.RECEIVER_NOT_EXPORTED);

        // Must run before the first page is chosen, because showConsumptionPage reads loggedIn.
        reloadUserState();

        // after a recreation the fragment manager has restored the shown page itself
        if (savedInstanceState == null) {
            // A stored user lands on the statistics page as root; without one the start page is
            // shown.
            if (userSession.haveUser) {
                showStatisticsPage();
            } else {
                showStartPage();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            // Setting the field to null keeps a repeated onDestroy from unregistering twice, which
            // would throw IllegalArgumentException.
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (reloginRequest != null && reloginRequest.isRunning) {
            // A relogin still in flight is cancelled so its reply does not reach a destroyed
            // activity.
            reloginRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Maps a drawer item to its page; the achievements page is built here on first use. An id not
     * listed falls through and returns true.
     */
    private boolean onDrawerItem(int itemId) {
        if (itemId == R.id.menuStatistik) {
            showStatisticsPage();
        } else if (itemId == R.id.menuErfolge) {
            if (achievementsFragment == null) {
                achievementsFragment = new AchievementsFragment();
            }
            showPage(achievementsFragment);
        } else if (itemId == R.id.menuCommunity) {
            showFeedPage();
        } else if (itemId == R.id.menuFreunde) {
            startActivity(new Intent(this, FrindPage.class));
            return false;
        } else if (itemId == R.id.menuPremium) {
            startActivity(new Intent(this, AboPage.class));
            return false;
        } else if (itemId == R.id.menuSpenden) {
            startActivity(new Intent(this, SpendenPage.class));
            return false;
        } else if (itemId == R.id.menuVierGewinnt) {
            startActivity(new Intent(this, VierGewinntPage.class));
            return false;
        } else if (itemId == R.id.menuLogout) {
            logout();
            return false;
        }
        return true;
    }

    /** Shows a page above the current one; back returns to it. */
    private void showPage(Fragment fragment) {
        // A fragment that is already added is left as it is, so choosing the visible page again
        // adds no extra back stack entry.
        if (fragment.isAdded()) {
            return;
        }
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** Shows a page as the bottom of the back stack (start page, statistics page). */
    private void showRootPage(Fragment fragment) {
        // Popping with a null name and the inclusive flag empties the whole back stack. Back from
        // a root page then leaves the activity instead of revealing an earlier page.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    public void showStartPage() {
        if (startFragment == null) {
            startFragment = new StartFragment();
        }
        showRootPage(startFragment);
    }

    /** the login page (the start page's login button) */
    public void showLoginPage() {
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
        }
        showPage(loginFragment);
    }

    /** the register page (the start page's register button) */
    public void showRegisterPage() {
        if (registerFragment == null) {
            registerFragment = new RegisterFragment();
        }
        showPage(registerFragment);
    }

    public void showConsumptionPage() {
        // the page fixes its edit mode (loggedIn) when it is built first
        if (consumptionFragment == null || consumptionFragment.isEditMode != loggedIn) {
            consumptionFragment = new ConsumptionFragment();
        }
        // after register, "ohne Login" or login the account exists: the page is the root page then
        if (loggedIn) {
            // When logged in, the page is pushed and back returns to the previous page. Otherwise
            // it replaces the whole back stack.
            showPage(consumptionFragment);
        } else {
            showRootPage(consumptionFragment);
        }
    }

    public void showStatisticsPage() {
        if (statisticsFragment == null) {
            statisticsFragment = new StatisticsFragment();
        }
        showRootPage(statisticsFragment);
    }

    public void showFeedPage() {
        if (communityFragment == null) {
            communityFragment = new CommunityFragment();
        }
        showPage(communityFragment);
    }

    public void showOwnPostsPage() {
        if (ownPostsPage == null) {
            ownPostsPage = new CommunityPage();
        }
        showPage(ownPostsPage);
    }

    public void showFavoritesPage() {
        if (favoritesPage == null) {
            favoritesPage = new FavFeedPage();
        }
        showPage(favoritesPage);
    }

    /** Refreshes loggedIn, the drawer and its header from the session. */
    public void reloadUserState() {
        loggedIn = userSession.haveUser;
        // Without a user the drawer is locked closed and its icon hidden, so the start, login and
        // register pages cannot open it.
        drawerLayout.setDrawerLockMode(loggedIn ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(loggedIn);

        // The header name is written once per session. onCreate, logout and a successful relogin
        // clear headerLoaded, so the name is refreshed then.
        if (!headerLoaded && loggedIn) {
            TextView headerName = navigationView.getHeaderView(0).findViewById(R.id.headerName);
            headerName.setText(userSession.userName);
            headerLoaded = true;
        }
    }

    /** Clears the session and returns to the start page. */
    public void logout() {
        loggingOut = true;
        // The session is cleared before the pages change, so anything rebuilt from here on finds
        // no user.
        userSession.clear();
        headerLoaded = false;

        // the next session gets new pages
        startFragment = null;
        loginFragment = null;
        registerFragment = null;
        consumptionFragment = null;
        statisticsFragment = null;
        achievementsFragment = null;
        communityFragment = null;
        ownPostsPage = null;
        favoritesPage = null;

        showStartPage();
        // Runs the switch to the start page now, while loggingOut is still true. A commit runs
        // asynchronously, so without this the page changes would happen after the flag is reset
        // below.
        fragmentManager.executePendingTransactions();
        // Now finds no user and locks the drawer again.
        reloadUserState();
        loggingOut = false;
    }

    /** Asks Firebase for the push token; the result is only logged. */
    public void fetchFirebaseToken() {
        // The default Firebase app is initialized only when no Firebase app exists yet.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // On failure a warning is logged and no token is read.
                if (!task.isSuccessful()) {
                    Log.w("MainActivity", "getInstanceId failed", task.getException());
                    return;
                }
                Log.e("MainActivity", "firebase token " + task.getResult().getToken());
            }
        });
    }

    /** Logs the stored account in again (login request); the reply ends in onRequestFinished. */
    public void reloginOldUser() {
        // Without a stored account, or while a relogin is running, nothing is sent. This keeps a
        // single request in reloginRequest, which onRequestFinished reads.
        if (!userSession.haveUser || (reloginRequest != null && reloginRequest.isRunning)) {
            return;
        }
        reloginRequest = new NetworkRequest(this, getApplicationContext());
        reloginRequest.context = getApplicationContext();
        reloginRequest.setActivity(this);
        reloginRequest.url = getString(R.string.server_url) + "/api_v1.php";
        reloginRequest.requestName = "reloginOldUser";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("index", "login");
            jsonObject.put("androidAdId", adId);
            jsonObject.put("accountName", userSession.userName);
            jsonObject.put("passwort", userSession.userPw);

            // The JSON goes as Base64 with NO_WRAP, so it stays on one line, in the single form
            // field "post".
            byte[] base64 = Base64.encode(jsonObject.toString().getBytes(), Base64.NO_WRAP);
            reloginRequest.params = new HashMap<>();
            reloginRequest.params.put("post", new String(base64, Charset.forName("UTF-8")));
            reloginRequest.execute();
        } catch (JSONException e) {
            Log.e("MainActivity", "reloginOldUser JSONException " + e);
        }
    }

    @Override
    public void onRequestFinished() {
        // Called by NetworkRequest when the reply has arrived. A missing request or result returns
        // without any change.
        if (reloginRequest == null || reloginRequest.result == null) {
            return;
        }
        try {
            // The first element of result holds the server's JSON reply. A missing or false
            // "status" counts as refused and leaves the session unchanged.
            String jsonObString = reloginRequest.result.get(0).toString();
            JSONObject jsonObject = new JSONObject(jsonObString);
            if (!jsonObject.optBoolean("status", false)) {
                Log.e("MainActivity", "reloginOldUser refused " + jsonObString);
                return;
            }
            // The reply is stored as the account data. headerLoaded is then cleared so
            // reloadUserState writes the possibly changed name into the header.
            userSession.storeAccountData(jsonObString);
            headerLoaded = false;
            reloadUserState();

            // setPackage limits delivery to receivers inside this app; the functionName extra
            // "reloginDone" names the command.
            Intent intent = new Intent("android.intent.action.STATISTIKPAGE");
            intent.putExtra("functionName", "reloginDone");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (JSONException e) {
            Log.e("MainActivity", "reloginOldUser JSONException " + e);
        }
    }

    /** The "android.intent.action.MAIN" broadcasts, by their extra functionName. */
    public void handleIntent(Intent intent) {
        // The extra may be null. Every comparison puts the literal first, so a null name matches
        // nothing and the intent is ignored.
        String functionName = intent.getStringExtra("functionName");
        Log.e("MainActivity", "onHasResivedIntent functionName " + functionName);

        if ("reset".equals(functionName)) {
            if (userSession == null) {
                userSession = new UserDataManager(getApplicationContext());
            }
            showStartPage();
        } else if ("statisticPageDestroyed".equals(functionName)) {
            // Drops the cached page so the next showStatisticsPage builds a new one.
            statisticsFragment = null;
        } else if ("removeNotification".equals(functionName)) {
            userSession.removeNotification(intent.getStringExtra("notificationId"));
        } else if ("likeBeitrag".equals(functionName)) {
            userSession.toggleLike(intent.getStringExtra("beitragId"));
        } else if ("FavBeitrag".equals(functionName)) {
            // Favorites need premium; without it AboPage opens instead of toggling.
            if (userSession.isPremium()) {
                userSession.toggleFavorite(intent.getStringExtra("beitragId"));
            } else {
                startActivity(new Intent(this, AboPage.class));
            }
        } else if ("adfree".equals(functionName)) {
            userSession.setAdFree(true);
        } else if ("recivedFirebaseMessega".equals(functionName)) {
            // The current time in milliseconds serves both as the notification's id and as its
            // "datum" field.
            String notificationId = "" + System.currentTimeMillis();
            JSONObject notification = new JSONObject();
            try {
                notification.put("name", intent.getStringExtra("userAnzeigeName"));
                notification.put("image", intent.getStringExtra("userBildId"));
                notification.put("datum", notificationId);
                notification.put("beitragId", intent.getStringExtra("messageId"));
                notification.put("beitragText", intent.getStringExtra("message"));
                notification.put("userId", intent.getStringExtra("userId"));
            } catch (JSONException e) {
                // A failing put is only logged, and the partly filled notification is still stored
                // below.
                Log.e("MainActivity", "recivedFirebaseMessega JSONException " + e);
            }
            userSession.addNotification(notificationId, notification);

            // Tells receivers of "android.intent.action.CommunityPage" to reload notifications,
            // limited to this app by setPackage.
            Intent reloadIntent = new Intent("android.intent.action.CommunityPage");
            reloadIntent.putExtra("functionName", "reloadeNotification");
            reloadIntent.setPackage(getPackageName());
            sendBroadcast(reloadIntent);
        } else if ("reloginOldUser".equals(functionName)) {
            reloginOldUser();
        }
    }
}
