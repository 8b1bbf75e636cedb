/*
 * Shows one feed post and its messages in a list, with ads mixed in, and lets the user refresh,
 * jump to the top or open a page to write a reply. A normal open builds the list at once from the
 * post JSON in the launching intent. A push open first fetches the post through fetchFeedData;
 * onRequestFinished hands the first push response to DataLoadTask and every later response to
 * ReloadTask. Both tasks parse in the background into their own newItems and append them to
 * adapter.items in onPostExecute. A broadcast receiver, registered in onResume under a
 * per-instance action name, routes "sendSubMessage" and "getNewMessages" to handleIntent.
 */
package de.dormelio.nichtraucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dormelio.nichtraucher.adapter.FeedAdapter;
import de.dormelio.nichtraucher.model.FeedModel;
import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.NetworkRequest;
import de.dormelio.nichtraucher.tools.NetworkCallback;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagePage extends AppCompatActivity implements NetworkCallback
{
	/**
	 * Listens for broadcasts on intentFilterName; created in onResume, then unregistered and
	 * nulled in onBackPressed and onDestroy.
	 */
	private BroadcastReceiver messageReceiver;
	/**
	 * Non-null only while a receiver exists; onResume builds a new receiver only when this is
	 * null.
	 */
	private IntentFilter intentFilter;
	/**
	 * Read in onCreate and again by DataLoadTask for the "data", "position" and
	 * "intentfilterReciever" extras.
	 */
	private Intent launchIntent;
	
	/**
	 * Action name of the opener's receiver, taken from "intentfilterReciever" only on a normal
	 * open; ReloadTask broadcasts the refreshed post to it.
	 */
	private String receiverName;
	
	/**
	 * Random value in 0..999999998, appended to intentFilterName so each page instance listens on
	 * its own action.
	 */
	private Integer randomId;
	
	/**
	 * Replaced by each fetchFeedData call; its isRunning flag guards against overlapping requests
	 * and its result is read in onRequestFinished.
	 */
	public NetworkRequest feedRequest;
	
	public boolean receiverRegistered = false;
	public int activityHashCode = 0;
	public String userId = "0";
	/**
	 * Set just before a request starts and cleared by onRequestFinished, so each response is
	 * applied once and callbacks arriving without a pending request are ignored.
	 */
	private boolean waitingForResponse = false;
	/**
	 * Ads inserted so far. DataLoadTask resets it to 0 and ReloadTask keeps counting from there,
	 * so the every-14-items rule continues across reloads.
	 */
	private int adCount = 0;
	
	// Intent Datas
	private boolean isPush = false;
	/**
	 * False until the first push response has been turned into the list; the refresh, top and send
	 * buttons only act in push mode once it is true.
	 */
	private boolean pushLoaded = false;
	
	/**
	 * Id of the shown post, sent as both feedId and singleId; on a push open it comes from the
	 * intent until DataLoadTask replaces it with the parsed post id.
	 */
	private String feedId = "0";
	/**
	 * Id of the last parsed message, sent as "subFeedId" and passed to SendPage; it stays 0 until
	 * a message is parsed.
	 */
	private int lastMessageId = 0;
	/**
	 * Item count after the last added post or message, so lastPosition - 1 is that item's index;
	 * used as the scroll target and passed to SendPage.
	 */
	private int lastPosition = 0;
	/**
	 * The opener's list position, echoed back in the setReloadedPost broadcast.
	 */
	private String position = "0";
	
	// View
	public ImageView refreshIcon;
	public Button goTopButton;
	public Button sendButton;
	public Button refreshButton;
	public SwipeRefreshLayout swipeContainer;
	public RecyclerView recyclerView;
	public FeedAdapter adapter;
	/**
	 * Dimmed to half opacity while a push open waits for its first response, and restored to full
	 * once it arrives.
	 */
	public RelativeLayout footer;
	
	/**
	 * Application context, set in onCreate and nulled in onDestroy; onResume registers nothing
	 * while it is null.
	 */
	Context context;
	
	/**
	 * First raw response of a push open, parsed by DataLoadTask in place of the intent's "data"
	 * extra.
	 */
	private String cachedData;
	/**
	 * Prefix only: onCreate appends randomId. The full name is the receiver's action and is set on
	 * every list item and passed to SendPage as "intentFilterReciver".
	 */
	private String intentFilterName = "android.intent.action.MessagePage.";
	
	private LanguageHelper languageHelper;
	/**
	 * Handed from reloadFromJson to the next ReloadTask, which reads it in doInBackground.
	 */
	private String pendingJson;
	
	/**
	 * Applies a fresh server response: sends it back to the opener as setReloadedPost, refreshes
	 * likes and comments on the head item, then appends the new messages with the same ad spacing
	 * as the first load. It runs on a background thread and collects the new items in newItems;
	 * onPostExecute adds them to adapter.items and tells the adapter, on the UI thread.
	 */
	private class ReloadTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Filled only by this task instance; an AsyncTask runs once, so every reload creates a new
		 * ReloadTask.
		 */
		private ArrayList<FeedModel> newItems = new ArrayList<>();
		
		@Override
		protected String doInBackground(String... params) {
			
			// The response is expected to be an array whose first element is an object with key
			// "0" holding the post and key "1" holding the new messages. If this parse fails, the
			// task returns with nothing added, but onPostExecute still notifies the adapter and
			// scrolls.
			JSONObject rootData = new JSONObject();
			JSONArray insertData = new JSONArray();
			JSONObject json_obj;
			JSONArray loadDataArray;
			boolean hasMoreThanOneMessage = true;
			
			// erster JSONArray Index
			// alle Daten des Posts
			try{
				loadDataArray = new JSONArray(pendingJson);
				rootData = new JSONObject(loadDataArray.get(0).toString());
				
			} catch (JSONException e) {
				return null;
			}
			
			try{
				
				// When "1" is missing or not an array, hasMoreThanOneMessage becomes false and the
				// else branch below reads at most one message from the post's own "messages"
				// array.
				String arrayString = rootData.get("1").toString();
				
				insertData = new JSONArray(arrayString);
				hasMoreThanOneMessage = true;
			} catch (JSONException e) {
				hasMoreThanOneMessage = false;
			}
			
			// The raw response goes back to the opener before any items are parsed; position
			// travels as a string.
			Intent intent = new Intent(receiverName);
			intent.putExtra("functionName", "setReloadedPost");
			intent.putExtra("jsonString", pendingJson);
			intent.putExtra("position", ""+position);
			context.sendBroadcast(intent);
			
			json_obj = new JSONObject();
			// Index 0 holds the post item built by DataLoadTask, so only its like and comment
			// counts are refreshed from key "0".
			if(rootData.length() > 0){
				
				try {
					
					String messageObjectString 	= rootData.get("0").toString();
					json_obj 					= new JSONObject(messageObjectString);

					adapter.items.get(0).setLikes(json_obj.getString("likes"));
					adapter.items.get(0).setCommentsCount(json_obj.getString("comments"));
					
				}catch (JSONException e) {
				}	
			}
			
			if(hasMoreThanOneMessage){
			
				boolean isFirstItem = false;
				
				// Starts at the adapter size. After each added message it becomes adapter size
				// plus newItems size, which counts ads already added in this pass.
				int currentFeedCount = adapter.items.size();
				int divide;
				int maxIt;
				
				// The early ad at count 2 can only happen when the adapter is empty; on a list
				// that is already shown, only the 14-item rule applies.
				if(currentFeedCount == 0){
					isFirstItem = true;
				}
				
				if(insertData.length() > 0){
					
					maxIt = insertData.length();
					
					// the index only advances once a message has been added, not an ad
					for (int i = 0; i < maxIt; )
					{
						
						boolean showAd 			= false;
						boolean isDevideable 	= false;
						
						// With an empty list, once two messages are in, an ad goes in before the
						// third.
						if(isFirstItem && currentFeedCount == 2 && !MainActivity.userSession.adFree){
							FeedModel newAds 	= new FeedModel(true, false, false);
							
							newAds.setFavFeed(false);
							newAds.setOwnFeed(true);
							newAds.setIntentFilterName(intentFilterName);
							newAds.setAd(true);
							
							newItems.add(newAds);
							adCount = adCount + 1;
							isFirstItem = false;
							showAd = true;
						}
						
						// Example: at count 14 with adCount 1, divide is 1 and no ad is added; at
						// 28, divide 2 differs from adCount 1, so an ad is added and adCount
						// becomes 2. Because the count does not change when an ad is added, the
						// next round finds divide equal to adCount again and adds the message.
						if(currentFeedCount > 13 && currentFeedCount % 14 == 0 && !MainActivity.userSession.adFree && !isFirstItem){
							
							divide = ((currentFeedCount / 14) );
							
							if(divide != adCount){
								isDevideable = true;
							}
						
						}
						
						android.util.Log.e("MessagePage","currentFeedCount " + currentFeedCount);
						android.util.Log.e("MessagePage","isDivisibleBy10 " + isDevideable);
						
						if(isDevideable){
							
							FeedModel newAds 	= new FeedModel(true, false, false);
							
							newAds.setFavFeed(false);
							newAds.setOwnFeed(true);
							newAds.setIntentFilterName(intentFilterName);
							newAds.setAd(true);
							
							newItems.add(newAds);
							
							adCount = adCount + 1;
							
							showAd = true;
						}
						
						// Only a round that added no ad consumes message i and advances the index,
						// so every message is eventually added.
						if(!showAd){
							
							try {
								
								String messageObjectString = insertData.get(i).toString();
								
								json_obj = new JSONObject(messageObjectString);
								
								lastMessageId 				= Integer.parseInt(json_obj.get("id").toString());
								
								FeedModel newMessage 	= new FeedModel(false, true, false);
							
								// Both ids are compared as strings; a match marks the message as
								// the user's own.
								if(json_obj.get("nutzerId").toString().equals(userId)){
									newMessage.setOwnMessage(true);
								}
								
								newMessage.fillFromJson(json_obj);
								// Messages are added disabled and compact, unlike the post item at
								// the head.
								newMessage.setEnabled(false);
								newMessage.setCompact(true);
								newMessage.setIntentFilterName(intentFilterName);
								newMessage.setIntentFilterId(intentFilterName);
								
								newItems.add(newMessage);
								
								lastPosition 				= adapter.items.size() + newItems.size();
								
								currentFeedCount = adapter.items.size() + newItems.size();
								
							}catch (JSONException e) {
							}
							
							i++;
						}
					}
				}
			}else{
				
				// Here json_obj is the post object from key "0", or an empty object if that could
				// not be read, and only the first entry of its "messages" is added, with no ad
				// logic.
				JSONArray messages = new JSONArray();
				boolean loadData = true;
				
				try {
						
						messages = new JSONArray(json_obj.getJSONArray("messages").toString());
						
				} catch (JSONException e) {
					loadData = false;
					
				}
				if (loadData){
					
					try{
							
							String messageObjectString 	= messages.get(0).toString();
							
							json_obj 					= new JSONObject(messageObjectString);
							
							lastMessageId 				= Integer.parseInt(json_obj.get("id").toString());
							
							FeedModel newMessage 	= new FeedModel(false, true, false);
							
							if(json_obj.get("nutzerId").toString().equals(userId)){
								newMessage.setOwnMessage(true);
							}
							
							newMessage.fillFromJson(json_obj);
							newMessage.setEnabled(false);
							newMessage.setCompact(true);
							newMessage.setIntentFilterName(intentFilterName);
							newMessage.setIntentFilterId(intentFilterName);
							
							newItems.add(newMessage);
							
							lastPosition 				= adapter.items.size() + newItems.size();
							
					} catch (JSONException e) {
						loadData = false;
					}	
				}
			}
			
			
			
			return null;

		}
		@Override
		protected void onPostExecute(String result) {
			// notifyItemChanged(0) covers the refreshed counts on the post; notifyDataSetChanged
			// covers the appended items.
			adapter.items.addAll(newItems);
			adapter.notifyItemChanged(0);
			adapter.notifyDataSetChanged();
			// Jumps near the end, then animates the last step. If no message was added,
			// lastPosition keeps its earlier value.
			recyclerView.scrollToPosition(lastPosition - 1);
			recyclerView.smoothScrollToPosition(lastPosition);
		}
	}
	
	/**
	 * Builds the first list: the post as head item, followed by its messages with ads mixed in.
	 * The post JSON comes from the intent's "data" extra, or on a push open from key "0" of the
	 * first element of cachedData.
	 */
	private class DataLoadTask extends AsyncTask<String, Integer, String>{
		
		// The items are collected here and added to adapter.items in onPostExecute, on the UI thread.
		private ArrayList<FeedModel> newItems = new ArrayList<>();

		@Override
		protected String doInBackground(String[] params){
			
			int itemCount;
			// Reset because this task builds the list from the start; the 14-item checks compare
			// against it.
			adCount 	= 0;
			int divide;
			
			JSONObject json_obj;
			
			if(isPush){
				
				try{
					
					JSONArray loadData;
					String mainObjectString;
					JSONObject mainObject;
					
					loadData = new JSONArray(cachedData);
					mainObjectString = loadData.get(0).toString();
					mainObject = new JSONObject(mainObjectString);
					
					json_obj = new JSONObject(mainObject.getString("0"));
					
				} catch (JSONException e) {
					json_obj = new JSONObject();
				}
				
				final FeedModel feedItem 	= new FeedModel(false, false, true);
				
				feedItem.fillFromJson(json_obj);
				feedItem.setIntentFilterName(intentFilterName);
				feedItem.setIntentFilterId(intentFilterName);
				
				feedId = feedItem.getId();
				
				feedItem.setLiked(MainActivity.userSession.isLiked(feedItem.getId()));
				feedItem.setFavorite(MainActivity.userSession.isFavorite(feedItem.getId()));
				feedItem.setIntentPosition("");
				
				if(isPush){
					
					feedItem.setFromPush(true);
					
				}
				
				// Overrides the name set a few lines above: the post item's intentFilterName
				// becomes the opener's receiver name from the launching intent, while its
				// intentFilterId keeps this page's name.
				feedItem.setIntentFilterName(launchIntent.getStringExtra("intentfilterReciever"));
				
				newItems.add(feedItem);
				
				// On a first load the adapter is empty, so this is 1.
				lastPosition = adapter.items.size() + newItems.size();
				
			}else{
				
				String intentFeedId 			= launchIntent.getStringExtra("id");
				String itemPosition 		= launchIntent.getStringExtra("position");
				String messageObjectString 	= launchIntent.getStringExtra("data");
				
				try{
					json_obj = new JSONObject(messageObjectString);
				} catch (JSONException e) {
					json_obj = new JSONObject();
				}
				
				final FeedModel feedItem 	= new FeedModel(false, false, true);
				
				feedItem.fillFromJson(json_obj);
				feedItem.setIntentFilterName(intentFilterName);
				feedItem.setIntentFilterId(intentFilterName);
				
				feedId = feedItem.getId();
				
				feedItem.setLiked(MainActivity.userSession.isLiked(feedItem.getId()));
				feedItem.setFavorite(MainActivity.userSession.isFavorite(feedItem.getId()));
				// The post carries the opener's list position on a normal open and an empty string
				// on a push open.
				feedItem.setIntentPosition(itemPosition);
				
				feedItem.setIntentFilterName(launchIntent.getStringExtra("intentfilterReciever"));
				
				newItems.add(feedItem);
				
				lastPosition = adapter.items.size() + newItems.size();
				
			}
			
			int messagesParsed = 0;
			
			JSONArray messages = new JSONArray();
			
			try {
				
				// With no "messages" array, itemCount and messagesParsed are 0 and only the feed item
				// is shown.
				messages = new JSONArray(json_obj.getJSONArray("messages").toString());
				
				itemCount = messages.length();
				
				messagesParsed = 1;
			} catch (JSONException e) {
				itemCount = 0;
				messagesParsed = 0;
			}
			
			boolean isFirstItem = true;
			
			int currentFeedCount;
			
			// The count includes the post item, so it reaches 2 after one message. Example: post
			// plus one message is 2, so an ad goes in before the second message.
			currentFeedCount = adapter.items.size() + newItems.size();
			
			if (messagesParsed > 0 && itemCount > 0) {
				
				// the index only advances once a message has been added, not an ad
				for (int i = 0; i < itemCount; )
				{
					
					boolean showAd 			= false;
					boolean isDevideable 	= false;
					
					if(currentFeedCount == 2 && isFirstItem && !MainActivity.userSession.adFree){
						
						FeedModel newAds 	= new FeedModel(true, false, false);
						
						newAds.setFavFeed(false);
						newAds.setOwnFeed(true);
						newAds.setIntentFilterName(intentFilterName);
						newAds.setIntentFilterId(intentFilterName);
						newAds.setAd(true);
						
						newItems.add(newAds);
						
						adCount = adCount + 1;
						isFirstItem = false;
						showAd = true;
					}
					
					// Same rule as in ReloadTask: an ad is added at each multiple of 14 from 28
					// on, such as 28 and 42, when count / 14 differs from adCount.
					if(currentFeedCount > 13 && currentFeedCount % 14 == 0 && !MainActivity.userSession.adFree && !isFirstItem){
						
						divide = ((currentFeedCount / 14) );
						
						if(divide != adCount){
							isDevideable = true;
						}
						
					}
					
					android.util.Log.e("MessagePage","currentFeedCount " + currentFeedCount);
					android.util.Log.e("MessagePage","isDivisibleBy10 " + isDevideable);
					
					if(isDevideable){
						
						FeedModel newAds 	= new FeedModel(true, false, false);
						
						newAds.setFavFeed(false);
						newAds.setOwnFeed(true);
						newAds.setIntentFilterName(intentFilterName);
						newAds.setIntentFilterId(intentFilterName);
						newAds.setAd(true);
						
						newItems.add(newAds);
						
						adCount = adCount + 1;
						
						showAd = true;
					}
					
					if(!showAd){
						
						try {
							
							String messageObjectString = messages.get(i).toString();
							
							json_obj = new JSONObject(messageObjectString);
							
							lastMessageId 				= Integer.parseInt(json_obj.get("id").toString());
							
							FeedModel newMessage 	= new FeedModel(false, true, false);
							
							if(json_obj.get("nutzerId").toString().equals(userId)){
								newMessage.setOwnMessage(true);
							}
							
							newMessage.fillFromJson(json_obj);
							newMessage.setEnabled(false);
							newMessage.setCompact(true);
							newMessage.setIntentFilterName(intentFilterName);
							newMessage.setIntentFilterId(intentFilterName);
							
							newItems.add(newMessage);
							
							// Kept in step with the list so a later scroll or SendPage gets the
							// position after the last message.
							lastPosition 				= adapter.items.size() + newItems.size();
							
							currentFeedCount = adapter.items.size() + newItems.size();
							
						}catch (JSONException e) {
						}
						
						i++;
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			adapter.items.addAll(newItems);
			adapter.notifyDataSetChanged();
			// onRequestFinished sets pushLoaded right after starting this task, so a push load
			// scrolls to its end; a normal open stays at the top.
			if (isPush && pushLoaded){
				recyclerView.scrollToPosition(lastPosition - 1);
				recyclerView.smoothScrollToPosition(lastPosition);
			}
		}
	}
	
	private void loadData(){
		// An AsyncTask instance can execute only once, so each call creates a new task.
		new DataLoadTask().execute();
	}
	
	private void reloadFromJson(String jsonResponse){ 
		
		pendingJson = jsonResponse;
		
		// ReloadTask reads pendingJson when it runs, not when it is created.
		new ReloadTask().execute();
	}
	
	/**
	 * Called by NetworkRequest when a request ends. Every response on a normal open is a reload;
	 * on a push open, the first response builds the list and later ones are reloads.
	 */
	@Override
	public void onRequestFinished()
	{
		
		if(waitingForResponse){
			
			waitingForResponse = false;
			
			// Restores the icon that fetchFeedData dimmed to 0.1.
			refreshIcon.animate().alpha(1f).setDuration(100).start();
			
			swipeContainer.setRefreshing(false);
			
			// A null result only stops the spinner and leaves the list unchanged.
			if(feedRequest.result != null){
				
				if(!isPush){
					
					String responseString = feedRequest.result.toString();
					
					reloadFromJson(responseString);
				}
				
			
				// Push Notification von MessagePage
				// ------------------------------------------------------
				
				else if(isPush && !pushLoaded){
					
					// Stored for DataLoadTask, which reads it instead of the intent's "data" extra
					// while isPush is true.
					cachedData = feedRequest.result.toString();
					
					loadData();
					// Undoes the half opacity set in onCreate for push opens.
					footer.animate()
						.alpha(1f)
						.setDuration(100)
						.start();
					
					pushLoaded = true;
				
				} else if(isPush && pushLoaded){
				
					String responseString = feedRequest.result.toString();
					
					reloadFromJson(responseString);
				
				}
			}
		}
	}
	
	/**
	 * Only "refresh" is handled. It does nothing while a request is running, unlike refreshFeed,
	 * which cancels the running request.
	 */
	public void prepareRequest(String requestType){
		
		if(requestType.equals("refresh")){
		
			if(feedRequest == null || !feedRequest.isRunning){
			
				refreshFeed();
				
			}
		}
	}
	
	
	/**
	 * Runs for each broadcast on this page's action. "sendSubMessage" opens SendPage in
	 * reply-to-message mode for premium users and AboPage for everyone else; "getNewMessages"
	 * fetches fresh data.
	 */
	public void handleIntent(Intent handlerIntent){
		
		String funcName = handlerIntent.getStringExtra("functionName");
		
		if("sendSubMessage".equals(funcName)){
			
			if(MainActivity.userSession.isPremium()){
				
				Intent mSendPage = new Intent(context, SendPage.class);
				// Needed because context is the application context, and starting an activity from
				// outside an Activity requires a new task.
				mSendPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mSendPage.putExtra("isFeed",false);
				mSendPage.putExtra("isMessage",false);
				mSendPage.putExtra("isSubMessage",true);
				mSendPage.putExtra("feedId",""+feedId);
				mSendPage.putExtra("lastMessageId",""+lastMessageId);
				// Here the position is the current adapter size rather than lastPosition.
				mSendPage.putExtra("lastPosition",""+adapter.items.size());
				// String concatenation turns a missing extra into the text "null".
				mSendPage.putExtra("benutzerId",""+handlerIntent.getStringExtra("benutzerId"));
				mSendPage.putExtra("benutzerImage",""+handlerIntent.getStringExtra("benutzerImage"));
				mSendPage.putExtra("benutzerName",""+handlerIntent.getStringExtra("benutzerName"));
				mSendPage.putExtra("intentFilterReciver",intentFilterName);
				context.startActivity(mSendPage);
			
				}else{
				
				Intent mAboPage = new Intent(context, AboPage.class);
				
				// Started from the activity itself, so no new-task flag is set.
				startActivity(mAboPage);
				
			}

		}else if("getNewMessages".equals(funcName)){
			
			fetchFeedData();
			
		} 
		
	}
	
	@Override
	public void onBackPressed()
	{
		
		// Each page has its own receiver; it is cleared here and in onDestroy.
		if (messageReceiver != null && receiverRegistered){
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is ignored.
			try{context.unregisterReceiver(messageReceiver);
			}catch(IllegalArgumentException e){}	
		}
		
		receiverRegistered = false;
		
		// Clearing the filter lets onResume register a fresh receiver if this page resumes again.
		intentFilter = null;
		messageReceiver = null;
		
		// Stops a running request before the page closes.
		cancelFeedRequest();
		
		finish();
		super.onBackPressed();
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.message_page);
		
		// Without a user session, which this page reads for user id, ad and like state,
		// the main page is started, this page is finished and nothing else is set up.
		if(MainActivity.userSession == null){
			
			Intent mainPage = new Intent(this, MainActivity.class); 
			mainPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(mainPage); 
			finish();
			
		}else {
		
		// set the random number
		randomId = (new Random()).nextInt(999999999);
		
		// set the intentfilter and receviercase
		intentFilterName = intentFilterName + randomId;
		
		// set the views
		footer = findViewById(R.id.footer);
		
		launchIntent = getIntent();
		
		isPush = launchIntent.getBooleanExtra("isPush",false);
		
		// A push open knows only the post id, which fetchFeedData sends; the footer stays dimmed
		// until the first response arrives.
		if(isPush){
			feedId = launchIntent.getStringExtra("id");
			
			footer.animate()
				.alpha(0.5f)
				.setDuration(100)
				.start();
			
		}else{
			
			// Only a normal open has an opener list position and an opener receiver name.
			position = launchIntent.getStringExtra("position");
			receiverName = launchIntent.getStringExtra("intentfilterReciever");
			
		}	
		
		userId = ""+MainActivity.userSession.userId;
		
		activityHashCode = this.hashCode();
		
		// The status bar colour is set only above API level 21.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.getResources().getColor(R.color.colorAccent));
		}
		
		// This application context is used for the receiver, the adapter, requests and SendPage
		// launches, which is why those launches carry the new-task flag.
		context = getApplicationContext();
		
		languageHelper = new LanguageHelper(this, getWindow().getDecorView().getRootView(), context);
		
		Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
		
		actionBar.setTitle(R.string.kommentare);
		setSupportActionBar(actionBar);
		
		actionBar.setNavigationOnClickListener(new ClickListener(){
			
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		goTopButton = findViewById(R.id.buttonGoTop);
		goTopButton.setOnClickListener(new ClickListener(){
				
				@Override
				public void onClick(View v)
				{
				
				// Jumps to item 3 first so the smooth scroll to 0 covers only a short distance; on
				// a push open this waits until the list is loaded.
				if(isPush && pushLoaded){
					
					recyclerView.scrollToPosition(3);
					recyclerView.smoothScrollToPosition(0);
				}
				
				if(!isPush){	
					
					recyclerView.scrollToPosition(3);
					recyclerView.smoothScrollToPosition(0);

					}
				
				}
			
			});
		
		
		refreshIcon = findViewById(R.id.buttonRefreshIcon);
		refreshButton =  findViewById(R.id.buttonRefresh);
		refreshButton.setOnClickListener(new ClickListener(){
				
				@Override
				public void onClick(View v)
				{
					
					// On a push open a refresh is allowed only after the first load; a normal open
					// can refresh at any time.
					if(isPush && pushLoaded){
						
					prepareRequest("refresh");
					
					}
					
					if(!isPush){	
						
						prepareRequest("refresh");
						
					}
				
					}
				
				});
		
		
		swipeContainer = findViewById(R.id.swipeContainer);
		
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light,
			android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		// The swipe gesture refreshes in both modes without checking pushLoaded.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

				
				@Override
				public void onRefresh()
				{
					
					prepareRequest("refresh");
					
				}
				
				
			});
		
		recyclerView = findViewById(R.id.recyclerView);
		// Apply Caching options
		recyclerView.setDrawingCacheEnabled(true);
		recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		
		
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		
		recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
		recyclerView.setLayoutManager(linearLayoutManager);
		
		ArrayList<FeedModel> mFeedData = new ArrayList<>();
		
		// adapter.items is the list that both tasks append to and that ReloadTask reads by index.
		adapter = new FeedAdapter(
			context,
			mFeedData
		);
		
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
				
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState)
				{
					super.onScrollStateChanged(recyclerView, newState);
					if (feedRequest != null && !feedRequest.isRunning){
						
						if (!recyclerView.canScrollVertically(1)){
								
						}	
					}
			
			}
			});
		
		
		
		
		sendButton = findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new ClickListener(){
				
				@Override
				public void onClick(View v)
				{
					
					// Both branches send the same extras; on a push open the button acts only
					// after loading, because feedId and lastMessageId are set by then.
					if(isPush && pushLoaded){
					
						Intent mSendPage = new Intent(context, SendPage.class);
						mSendPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mSendPage.putExtra("isFeed",false);
						mSendPage.putExtra("isMessage",true);
						mSendPage.putExtra("isSubMessage",false);
						mSendPage.putExtra("feedId",""+feedId);
						mSendPage.putExtra("lastMessageId",""+lastMessageId);
						mSendPage.putExtra("lastPosition",""+lastPosition);
						mSendPage.putExtra("intentFilterReciver",intentFilterName);
						context.startActivity(mSendPage);
					
					}
					
					if(!isPush){
				
						Intent mSendPage = new Intent(context, SendPage.class);
						mSendPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mSendPage.putExtra("isFeed",false);
						mSendPage.putExtra("isMessage",true);
						mSendPage.putExtra("isSubMessage",false);
						mSendPage.putExtra("feedId",""+feedId);
						mSendPage.putExtra("lastMessageId",""+lastMessageId);
						mSendPage.putExtra("lastPosition",""+lastPosition);
						mSendPage.putExtra("intentFilterReciver",intentFilterName);
						context.startActivity(mSendPage);
				
					}
				
				}
				
			});
		
		// A normal open builds the list from the intent data without a network call; a push open
		// shows the spinner and fetches the post first.
		if(!isPush){
			
			loadData();
			
		}
		
		else{
			
			swipeContainer.setRefreshing(true);
			
			refreshFeed();
			
		}
		}
	}
	
	@Override
	public void onDestroy()
	{
		
		if (messageReceiver != null && receiverRegistered){
			try{context.unregisterReceiver(messageReceiver);
			}catch(IllegalArgumentException e){}	
		}
		
		
		receiverRegistered = false;
		
		intentFilter = null;
		messageReceiver = null;
		
		// With context null, onResume registers no receiver after this point.
		context = null;
		
		super.onDestroy();
	
	}
	
	@Override
	public void onResume()
	{
		
		super.onResume();
		
		android.util.Log.e("MessagePage","onResume");
		
		// Registers only when this page has no filter yet; onBackPressed and onDestroy null it.
		if (!receiverRegistered && context != null && intentFilter == null){
			android.util.Log.e("MessagePage","onResume mIntentFilter == null");
			
			intentFilter = new IntentFilter(intentFilterName);
			
			messageReceiver = new BroadcastReceiver(){
				
				@Override
				public void onReceive(Context context, Intent intent)
				{
					android.util.Log.e("MessagePage","onReceive" + " INTENTFILTER_NAME " + intentFilterName);
					handleIntent(intent);
				}
				
			};
			
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
			context.registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			
			receiverRegistered = true;
		}
	}
	
	
	/**
	 * Builds and starts one getSingleFeed request; onRequestFinished receives the result.
	 */
	public void fetchFeedData(){
		
		// Returns without a new request while one is running, leaving waitingForResponse as set by
		// that request.
		if(feedRequest != null ){
			
			if(feedRequest.isRunning){
				
				return;
				
			}
		}
		
		refreshIcon.animate()
			.alpha(0.1f)
			.setDuration(100)
			.start();
		
		swipeContainer.setRefreshing(true);
		
		android.util.Log.e("MessagePage","getFeedData");
		
		// request object initialisieren
		feedRequest = new NetworkRequest(this, context);
		feedRequest.context = context;
		feedRequest.setActivity(this);
		
		 // Parameter setzten
		 feedRequest.url = context.getString(R.string.server_url) + "/api_v1.php";
		 
		 feedRequest.requestName = "getFeedData";
		
			try {
				
				String userLanguage = languageHelper.getUserLanguage();
				
				JSONObject jsonPostObject = new JSONObject();
				
				jsonPostObject.put("index","getSingleFeed");
				jsonPostObject.put("feed","true");
				jsonPostObject.put("feedId",feedId);
				jsonPostObject.put("singleId",feedId);
				// Sends the last known message id, which is 0 before any message has been parsed.
				jsonPostObject.put("subFeedId",lastMessageId);
				jsonPostObject.put("isFavFeed",false);
				jsonPostObject.put("isOwnFeed",false);
				jsonPostObject.put("benutzerId","0");
				jsonPostObject.put("userLanguage",userLanguage);
				
				String jsonString = jsonPostObject.toString();
				// The JSON text is Base64-encoded with NO_WRAP, so it has no line breaks, and then
				// sent as the single form parameter "post".
				byte[] jsonStringToEncode = jsonString.getBytes();
				byte[] jsonStringCoded = Base64.encode(jsonStringToEncode, Base64.NO_WRAP);
				String jsonStringEncoded = new String(jsonStringCoded, Charset.forName("UTF-8"));
				
				feedRequest.params = new HashMap<>();
				feedRequest.params.put("post", jsonStringEncoded);
				
			} catch (JSONException e) {
			
			// If the body cannot be built, the spinner stops and no request is sent;
			// waitingForResponse stays false.
			swipeContainer.setRefreshing(false);
			
			return;
				
			}
		 	
		// Set just before starting so onRequestFinished accepts this response.
		waitingForResponse = true;
		feedRequest.execute();
	}
	
	public void cancelFeedRequest(){	
		
		if(feedRequest != null && feedRequest.isRunning){
			
			feedRequest.cancel();
			
		}
	}
	
	/**
	 * Unlike prepareRequest, this cancels a running request and then starts a new one through
	 * fetchFeedData.
	 */
	public void refreshFeed(){	
		
		if(feedRequest != null && feedRequest.isRunning){
			
			feedRequest.cancel();
			
		}
		
		if(adapter.items.isEmpty()){
			
		}
		
		
		swipeContainer.setRefreshing(true);
		fetchFeedData();
		
	}
}
