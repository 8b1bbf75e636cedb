package de.dormelio.nichtraucher.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import de.dormelio.nichtraucher.R;

/**
 * The session of the user (MainActivity.userSession): the account object of the login/register
 * reply with the consumption values, and the local state (likes, favourites, friends,
 * notifications, feed bell, language, purchase). Everything is kept in the SharedPreferences file
 * "userSession", so it survives a restart; the consumption values (save()) and the likes
 * (toggleLike()) also go to the server.
 */
public class UserDataManager implements NetworkCallback {

    /**
     * Tests read this preferences file by name.
     */
    public static final String PREFS_NAME = "userSession";

    Context context;
    SharedPreferences prefs;
    NetworkRequest syncRequest;

    public boolean haveUser = false;
    public boolean adFree = false;
    public String userId = "";
    public String userPw = "";
    public String userName = "";
    public String userImageId = "0";
    /** chosen feed language, -1 = none */
    public int language = -1;

    private JSONObject userData = new JSONObject();
    private JSONObject purchase = null;
    private JSONObject likes = new JSONObject();
    private JSONObject favorites = new JSONObject();
    private JSONObject friends = new JSONObject();
    private JSONObject notifications = new JSONObject();
    private int feedSubscription = 0;

    public UserDataManager(Context context) {
        // The application context, so the manager can outlive an activity without holding it.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * A missing or unreadable key gives an empty object, never null.
     */
    private JSONObject readObject(String key) {
        String stored = prefs.getString(key, "");
        if (stored.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(stored);
        } catch (JSONException e) {
            Log.e("UserDataManager", "stored " + key + " unreadable " + e);
            return new JSONObject();
        }
    }

    private void load() {
        haveUser = prefs.getBoolean("haveUser", false);
        adFree = prefs.getBoolean("adFree", false);
        language = prefs.getInt("language", -1);
        feedSubscription = prefs.getInt("feedSubscription", 0);
        userData = readObject("account");
        // purchase stays null only when nothing is stored. An unreadable stored purchase becomes
        // an empty object, which isPremium() still counts.
        purchase = prefs.getString("purchase", "").isEmpty() ? null : readObject("purchase");
        likes = readObject("likes");
        favorites = readObject("favorites");
        friends = readObject("friends");
        notifications = readObject("notifications");
        // The userId, userPw, name and image fields are derived from the account object, so they
        // follow every load.
        readAccount();
    }

    private void readAccount() {
        userId = userData.optString("userId", "");
        userPw = userData.optString("userPw", "");
        userName = userData.optString("benutzerName", "");
        userImageId = userData.optString("bildId", "0");
    }

    /** Writes the whole session to the SharedPreferences (no server request). */
    public void store() {
        // Every change writes the whole session. apply() updates the in-memory preferences at once
        // and the file later.
        prefs.edit()
                .putBoolean("haveUser", haveUser)
                .putBoolean("adFree", adFree)
                .putInt("language", language)
                .putInt("feedSubscription", feedSubscription)
                .putString("account", userData.toString())
                .putString("purchase", purchase == null ? "" : purchase.toString())
                .putString("likes", likes.toString())
                .putString("favorites", favorites.toString())
                .putString("friends", friends.toString())
                .putString("notifications", notifications.toString())
                .apply();
    }

    /** Keeps the account object (element 0 of a login/register reply) as the user's data. */
    public void storeAccountData(String accountJson) {
        try {
            // On a parse failure the previous account, its derived fields and haveUser all stay
            // unchanged.
            userData = new JSONObject(accountJson);
        } catch (JSONException e) {
            Log.e("UserDataManager", "storeAccountData JSONException " + e);
            return;
        }
        readAccount();
        haveUser = true;
        store();
    }

    /** The account object with time, stopSmokeData, preisProSchachtel, zigarettenProTag, ... */
    public JSONObject toJson() {
        // Returns the live object, not a copy; edits through it are kept by the next store().
        return userData;
    }

    public JSONObject getUserData() {
        return userData;
    }

    /** Stores the session and sends the consumption values to the server (index syncKonsum). */
    public void save() {
        // Stored first, so the local values persist even if the sync fails.
        store();

        // Only the latest sync should run. An older one is cancelled, though it may already have
        // reached the server.
        if (syncRequest != null && syncRequest.isRunning) {
            syncRequest.cancel();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("index", "syncKonsum");
            json.put("stopSmokeData", getStopSmokeDate());
            json.put("preisProSchachtel", getPricePerPack());
            json.put("zigarettenProSchachtel", getCigarettesPerPack());
            json.put("zigarettenProTag", getDailyCigarettes());
            json.put("zeitProZigarette", getMinutesPerCigarette());
            json.put("plan", getPlan());
            syncRequest = send(json);
        } catch (JSONException e) {
            Log.e("UserDataManager", "syncKonsum JSONException " + e);
        }
    }

    /** Sends the request json, with the account's userId and userPw, to the server. */
    private NetworkRequest send(JSONObject json) throws JSONException {
        // Adds the credentials to the caller's own object.
        json.put("userId", userId);
        json.put("userPw", userPw);

        NetworkRequest request = new NetworkRequest(this, context);
        request.url = context.getString(R.string.server_url) + "/api_v1.php";
        request.requestName = json.getString("index");
        byte[] base64 = Base64.encode(json.toString().getBytes(), Base64.NO_WRAP);
        request.params = new HashMap<>();
        request.params.put("post", new String(base64, Charset.forName("UTF-8")));
        request.execute();
        return request;
    }

    @Override
    public void onRequestFinished() {
        // the replies of syncKonsum and syncLike are not needed
        Log.e("UserDataManager", "sync request done");
    }

    /**
     * Changes memory only. The setters below store nothing; save() or store() must follow.
     */
    private void setValue(String key, String value) {
        try {
            userData.put(key, value);
        } catch (JSONException e) {
            Log.e("UserDataManager", "set " + key + " JSONException " + e);
        }
    }

    /** quit time, epoch seconds */
    public String getStopSmokeDate() {
        return userData.optString("stopSmokeData", "");
    }

    public void setStopSmokeDate(String stopSmokeDate) {
        setValue("stopSmokeData", stopSmokeDate);
    }

    /** price per pack in cents */
    public String getPricePerPack() {
        return userData.optString("preisProSchachtel", "");
    }

    public void setPricePerPack(String pricePerPack) {
        setValue("preisProSchachtel", pricePerPack);
    }

    public String getCigarettesPerPack() {
        return userData.optString("zigarettenProSchachtel", "");
    }

    public void setCigarettesPerPack(String cigarettesPerPack) {
        setValue("zigarettenProSchachtel", cigarettesPerPack);
    }

    public String getDailyCigarettes() {
        return userData.optString("zigarettenProTag", "");
    }

    public void setDailyCigarettes(String dailyCigarettes) {
        setValue("zigarettenProTag", dailyCigarettes);
    }

    public String getMinutesPerCigarette() {
        return userData.optString("zeitProZigarette", "");
    }

    public void setMinutesPerCigarette(String minutesPerCigarette) {
        setValue("zeitProZigarette", minutesPerCigarette);
    }

    /** plan code "1".."3" (R.array.zielArray) */
    public String getPlan() {
        return userData.optString("plan", "");
    }

    public void setPlan(String plan) {
        setValue("plan", plan);
    }

    /**
     * One relapse cigarette more (plus) or less (never below 0); stores it and tells the
     * statistics page the new total.
     */
    public void adjustConsumption(boolean plus) {
        // optInt also reads the value stored as text, so "3" with plus becomes "4". It never goes
        // below 0 on minus.
        int relapse = userData.optInt("ruckFallZigarette", 0);
        if (plus) {
            relapse++;
        } else if (relapse > 0) {
            relapse--;
        }
        setValue("ruckFallZigarette", "" + relapse);
        store();

        Intent intent = new Intent("android.intent.action.STATISTIKPAGE");
        intent.putExtra("functionName", "gerauchteZigarettenChanged");
        intent.putExtra("ruckfallZigaretten", "" + relapse);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** account premium 1, or the subscription bought */
    public boolean isPremium() {
        // Any stored purchase counts, whatever adFree says.
        return userData.optInt("premium", 0) == 1 || purchase != null;
    }

    public void setAdFree(boolean adFree) {
        this.adFree = adFree;
        store();
    }

    /** Records a bought subscription (developerPayload, orderId, token, autoRenewing). */
    public void handlePurchase(Intent intent) {
        // The previous purchase is replaced. A missing extra is null, and put() with null leaves
        // the key out.
        purchase = new JSONObject();
        try {
            purchase.put("developerPayload", intent.getStringExtra("developerPayload"));
            purchase.put("orderId", intent.getStringExtra("orderId"));
            purchase.put("token", intent.getStringExtra("token"));
            purchase.put("autoRenewing", intent.getBooleanExtra("autoRenewing", false));
        } catch (JSONException e) {
            Log.e("UserDataManager", "handlePurchase JSONException " + e);
        }
        adFree = true;
        store();
    }

    /**
     * Presence of the key is the state; the stored value is always true. Each flip is stored at
     * once.
     */
    private boolean toggle(JSONObject map, String id) {
        boolean isSet;
        if (map.has(id)) {
            map.remove(id);
            isSet = false;
        } else {
            try {
                map.put(id, true);
            } catch (JSONException e) {
                Log.e("UserDataManager", "toggle JSONException " + e);
            }
            isSet = true;
        }
        store();
        return isSet;
    }

    /** Flips the like of a post and tells the server (index syncLike); returns the new state. */
    public boolean toggleLike(String postId) {
        boolean liked = toggle(likes, postId);
        try {
            // Sends the resulting state, not a flip, so a repeated request sets the same value
            // again.
            send(new JSONObject().put("index", "syncLike").put("beitragId", postId).put("liked", liked));
        } catch (JSONException e) {
            Log.e("UserDataManager", "syncLike JSONException " + e);
        }
        return liked;
    }

    public boolean isLiked(String postId) {
        return likes.has(postId);
    }

    /** Flips the favourite of a post; returns the new state. */
    public boolean toggleFavorite(String postId) {
        return toggle(favorites, postId);
    }

    public boolean isFavorite(String postId) {
        return favorites.has(postId);
    }

    /** favourite post ids as keys */
    public JSONObject getFavorites() {
        return favorites;
    }

    /** friend id -> profile JSON text */
    public JSONObject getFriends() {
        return friends;
    }

    public boolean isFriend(String friendId) {
        return friends.has(friendId);
    }

    /** Keeps the friend's profile JSON text; "" removes the friend. */
    public void setFriend(String friendId, String profileJson) {
        if (profileJson == null || profileJson.isEmpty()) {
            // null counts like "", and removing an unknown id does nothing.
            friends.remove(friendId);
        } else {
            try {
                friends.put(friendId, profileJson);
            } catch (JSONException e) {
                Log.e("UserDataManager", "setFriend JSONException " + e);
            }
        }
        store();
    }

    /** notification id (arrival time in ms) -> JSON text of name, image, datum, beitragId, beitragText, userId */
    public JSONObject getNotifications() {
        return notifications;
    }

    public int getNotificationCount() {
        return notifications.length();
    }

    public void addNotification(String notificationId, JSONObject notification) {
        try {
            // Stored as JSON text, not as a nested object, like the friend profiles.
            notifications.put(notificationId, notification.toString());
        } catch (JSONException e) {
            Log.e("UserDataManager", "addNotification JSONException " + e);
        }
        store();
    }

    public void removeNotification(String notificationId) {
        notifications.remove(notificationId);
        store();
    }

    /** 0 = not subscribed to the feed push, 1 = subscribed */
    public int getFeedSubscription() {
        return feedSubscription;
    }

    /** Stores the feed bell and answers the community page with setBellDone. */
    public void setFeedSubscription(boolean subscribe) {
        feedSubscription = subscribe ? 1 : 0;
        store();

        Intent intent = new Intent("android.intent.action.CommunityPage");
        intent.putExtra("functionName", "setBellDone");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** language index "0".."8" from LanguagePopUp */
    public void setLanguage(String languageNumber) {
        // A non-numeric string throws NumberFormatException before anything changes.
        language = Integer.parseInt(languageNumber);
        store();
    }

    /** Forgets the whole session (logout). */
    public void clear() {
        prefs.edit().clear().apply();
        // load() on the emptied preferences resets every field to its default, so haveUser becomes
        // false.
        load();
    }
}
