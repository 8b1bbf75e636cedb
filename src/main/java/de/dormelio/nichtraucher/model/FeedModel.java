/*
 * Holds one feed entry parsed from a JSON object with German keys, plus client-side flags such as
 * liked, favorite, ad and compact. fillFromJson copies the strings, after which setLikes or
 * incrementLikes can change the likes counter. Compact entries skip the likes, the comments count
 * and the raw JSON, so the compact flag must be settled through the constructor or setCompact
 * before fillFromJson runs.
 */
package de.dormelio.nichtraucher.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedModel {

	private boolean isLiked;
	private boolean isFavorite;
	private boolean isEnabled;
	private boolean isCompact;
	private boolean isOwnMessage;
	private boolean isFiltered;
	private boolean isAd;
	private boolean isFromPush;

	private String id;
	private String userId;
	private String displayName;
	private String imageIdText;
	private String time;
	private String text;
	private String imageIdUser;
	private String stopSmokeData;
	private String premium;
	private String currencyString;
	private String relapseCigarette;
	private String cigarettesPerPack;
	private String pricePerPack;
	private String cigarettesPerDay;
	private String timePerCigarette;
	private String currentTime;
	private String rawJson;
	private String subComments;
	private String helpful;
	private String commentsCount;
	private String likes;
	private String commentsText;
	private String intentFilterId;
	private String intentFilterName;
	private String intentPosition;

	/**
	 * The defaults for enabled, compact and filtered are overwritten at once by the arguments;
	 * liked, favorite, own message, ad and push start false.
	 */
	public FeedModel(boolean enabled, boolean compact, boolean filtered) {
		isLiked = false;
		isFavorite = false;
		isEnabled = true;
		isCompact = false;
		isOwnMessage = false;
		isFiltered = false;
		isAd = false;
		isFromPush = false;

		isEnabled = enabled;
		isCompact = compact;
		isFiltered = filtered;
	}

	public String getStopSmokeData() {
		return stopSmokeData;
	}

	public String getSubComments() {
		return subComments;
	}

	public String getText() {
		return text;
	}

	public String getTime() {
		return time;
	}

	public String getTimePerCigarette() {
		return timePerCigarette;
	}

	public String getCigarettesPerPack() {
		return cigarettesPerPack;
	}

	public String getCigarettesPerDay() {
		return cigarettesPerDay;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * This and the other setters taking a boxed Boolean throw NullPointerException when passed
	 * null, because the value is unboxed into a primitive field.
	 */
	public void setFavorite(Boolean favorite) {
		isFavorite = favorite;
	}

	public void setIntentFilterId(String intentFilterId) {
		String logMessage = "intentFilterIdMessagePage " + intentFilterId;
		this.intentFilterId = intentFilterId;
	}

	public void fillFromJson(JSONObject json) {
		// All reads share one try block, so the first missing key stops the rest. For example, a
		// missing "plan" leaves currentTime, commentsText, subComments and helpful unchanged. Keys
		// that are read but not stored must still be present for the later fields to be set.
		try {
			id = json.getString("id");
			displayName = json.getString("anzeigeName");
			userId = json.getString("nutzerId");
			imageIdText = json.getString("bildIdText");
			time = json.getString("time");
			text = json.getString("text");
			imageIdUser = json.getString("bildIdNutzer");
			stopSmokeData = json.getString("stopSmokeData");
			premium = json.getString("premium");
			json.getString("language");
			currencyString = json.getString("currencyString");
			relapseCigarette = json.getString("ruckFallZigarette");
			cigarettesPerPack = json.getString("zigarettenProSchachtel");
			pricePerPack = json.getString("preisProSchachtel");
			cigarettesPerDay = json.getString("zigarettenProTag");
			timePerCigarette = json.getString("zeitProZigarette");
			json.getString("plan");
			json.getString("privatUserName");
			json.getString("privatProfil");
			currentTime = json.getString("currentTime");
			commentsText = json.getString("kommentare");
			subComments = json.getString("subKommentare");
			helpful = json.getString("hilfreich");
		} catch (JSONException e) {
			Log.e("FeedModel", "JSONException " + e);
		}

		// isCompact is read at call time. The raw JSON is stored first, so it is kept even when
		// "likes" or a later key is missing.
		if (!isCompact) {
			try {
				rawJson = json.toString();
				likes = json.getString("likes");
				commentsCount = json.getString("comments");
				json.getString("block");
				json.getString("messages");
			} catch (JSONException e) {
				Log.e("FeedModel", "JSONException " + e);
			}
		}
	}

	public void setAd(boolean ad) {
		isAd = ad;
	}

	public void setFavFeed(boolean favFeed) {
	}

	public void setOwnFeed(boolean ownFeed) {
	}

	public String getImageIdUser() {
		return imageIdUser;
	}

	public String getImageIdText() {
		return imageIdText;
	}

	public void setLiked(Boolean liked) {
		isLiked = liked;
	}

	public void setCompact(Boolean compact) {
		isCompact = compact;
	}

	public void setEnabled(Boolean enabled) {
		isEnabled = enabled;
	}

	public String getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(String count) {
		commentsCount = count;
	}

	public void setLikes(String updatedLikes) {
		likes = updatedLikes;
	}

	public void setOwnMessage(boolean ownMessage) { isOwnMessage = ownMessage; }

	public String getCurrencyString() {
		return currencyString;
	}

	public void setFromPush(Boolean fromPush) {
		isFromPush = fromPush;
	}

	public void setIntentPosition(String intentPosition) {
		this.intentPosition = intentPosition;
	}

	public void setIntentFilterName(String intentFilterName) {
		Log.e("FeedModel", "setIntentFilterName " + intentFilterName);
		this.intentFilterName = intentFilterName;
	}

	public void incrementLikes(boolean increment) {
		// likes is set only by the non-compact branch of fillFromJson, by setLikes or by this
		// method. When it is null or not an integer, parseInt throws NumberFormatException. For
		// example, "5" becomes "6" or "4"; there is no lower bound, so decrementing "0" gives
		// "-1".
		int value = Integer.parseInt(likes);
		if (increment) {
			value += 1;
		} else {
			value -= 1;
		}
		likes = "" + value;
	}

	public String getCurrentTime() {
		return currentTime;
	}

	public String getRawJson() {
		return rawJson;
	}

	public String getHelpfulCount() {
		return helpful;
	}

	public String getId() {
		return id;
	}

	public String getIntentFilterIdValue() {
		return intentFilterId;
	}

	public String getIntentFilterNameValue() {
		return intentFilterName;
	}

	public Boolean isAd() {
		return isAd;
	}

	public Boolean isFavorite() {
		return isFavorite;
	}

	public Boolean isEnabled() {
		return isEnabled;
	}

	public Boolean isLiked() {
		return isLiked;
	}

	public Boolean isCompact() {
		return isCompact;
	}

	public Boolean isFiltered() {
		return isFiltered;
	}

	public boolean isOwnMessage() { return isOwnMessage; }

	public boolean isFromPush() {
		return isFromPush;
	}

	public String getCommentsText() {
		return commentsText;
	}

	public String getLikes() {
		return likes;
	}

	public String getUserId() {
		return userId;
	}

	public String getPricePerPack() {
		return pricePerPack;
	}

	public String getPremium() {
		return premium;
	}

	public String getIntentPosition() {
		return intentPosition;
	}

	public String getRelapseCigarette() {
		return relapseCigarette;
	}
}
