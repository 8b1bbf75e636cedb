/*
 * Shows another user's non-smoking profile in an activity and, for viewers without premium, blurs
 * part of it. The profile arrives either as string extras on the launch intent or, when a
 * "reloade" extra is present, from a "getProfile" server request whose reply applyUserData copies
 * into the same fields. Both paths end in populateProfile, which checks the fields, has
 * LanguageHelper derive the statistics and fills the views. The friend button opens a dialog that
 * updates MainActivity.userSession and broadcasts the change. ProfileAnimationTask, started from
 * onResume and after a reload, swaps two stat blocks for blurred snapshots, and a banner ad loads
 * unless the session is ad free.
 */
package de.dormelio.nichtraucher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.NetworkCallback;
import de.dormelio.nichtraucher.tools.NetworkRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePage extends AppCompatActivity {
    /**
     * Raw profile values, all kept as strings. populateProfile closes the page if any of them is
     * empty, so these empty defaults count as missing data.
     */
    private String imageId = "";
    private String displayName = "";
    private String currentTime = "";
    private String stopSmokeData = "";
    private String premium = "";
    private String currency = "";
    private String relapseCigarettes = "";
    private String packPrice = "";
    private String cigarettesPerDay = "";
    private String minutesPerCigarette = "";
    private String cigarettesPerPack = "";
    private String comments = "";
    private String subComments = "";
    private String helpful = "";
    /**
     * Static snapshot of the last profile that populateProfile built. When a friend is added,
     * showFriendDialog stores it in the session, so it must describe the profile on screen.
     */
    private static JSONObject profileJson;
   Context context;
    /**
     * Static, so it outlives this instance; onCreate sets it from getIntent() and reads the
     * profile extras from it.
     */
    private static Intent launchIntent;
    private LanguageHelper statsHelper;
    private Toolbar toolbar;
    private ImageView userImage;
    private TextView premiumText;
    private ImageView premiumIcon;
    private TextView joinDateText;
    private TextView stopDateText;
    private TextView daysText;
    private TextView moneyText;
    private TextView timeText;
    private TextView notSmokedText;
    private TextView smokedText;
    private TextView commentsText;
    private TextView messagesText;
    private TextView helpfulText;
    private LinearLayout helpfulContainer;
    private FloatingActionButton moreButton;
    private FloatingActionButton friendButton;
    private FloatingActionButton bellButton;
    /**
     * Id of the profile being shown. It is sent to the server on reload, passed as the friend id,
     * and must parse as an int in populateProfile.
     */
    private String userId;

    public NestedScrollView scrollView;
    /**
     * firstContainer is assigned only in reloadProfile. The second and third containers, their
     * premium overlays and their images are looked up only in populateProfile and stay null until
     * it runs, which is how ProfileAnimationTask knows there is nothing to blur yet.
     */
    public LinearLayout firstContainer;
    public LinearLayout secondContainer;
    public LinearLayout thirdContainer;

    public RelativeLayout secondPremiumContainer;
    public RelativeLayout thirdPremiumContainer;

    public ImageView secondContainerImage;
    public ImageView thirdContainerImage;
    private AlertDialog dialog;
    /**
     * Kept in a field because the callback in loadUserData reads its hasError and responseObject
     * after the request finishes.
     */
    public NetworkRequest userRequest;
    private static Integer animateId = 0;

    private LinearLayout adContainer;
    private AdView adView;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads a banner into adView, which onCreate must have looked up first. The container stays
     * hidden, as onCreate left it, until an ad actually loads; an ad-free session returns before
     * any request is made.
     */
    public void setAd() {
        if (MainActivity.userSession.adFree) {
            return;
        }
         Log.e("ProfilePage", "setAd");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                 Log.e("ProfilePage", "setAd onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                 Log.e("ProfilePage", "setAd onAdFailedToLoad");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                 Log.e("ProfilePage", "setAd onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                 Log.e("ProfilePage", "setAd onAdLoaded");
                // Only a successful load reveals the banner, so a failed request leaves no empty
                // gap.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                 Log.e("ProfilePage", "setAd onAdOpened");
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        // Runs on every resume. On the reload path this run finds no containers yet and has no
        // effect.
        new ProfileAnimationTask().execute();

        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_page);

        // Every later step reads MainActivity.userSession, so without a session the page sends the
        // user back to MainActivity, finishes and returns before any view is set up.
        if(MainActivity.userSession == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            return;

        }


        // The application context is used for resources, toasts, Glide loads, the network request
        // and the friend broadcast.
        context = getApplicationContext();

        // Used by populateProfile for calculateStats and formatDate.
        statsHelper = new LanguageHelper(this,getWindow().getDecorView().getRootView(),context);


        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // setSupportActionBar must come before the getSupportActionBar calls below, which would
        // otherwise return null.
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        launchIntent = getIntent();

        // Read before the branch because the reload path sends only this id to the server.
        userId = launchIntent.getStringExtra("id");

        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.toolbar_layout);

        moreButton = findViewById(R.id.fabMore);
        friendButton = findViewById(R.id.fabFrind);
        bellButton = findViewById(R.id.fabBell);

        // The action buttons stay hidden until populateProfile has complete data, so on the reload
        // path they cannot be pressed before the profile arrives.
        moreButton.setVisibility(View.GONE);
        friendButton.setVisibility(View.GONE);
        bellButton.setVisibility(View.GONE);

        // Only the presence of this extra matters, not its value: any value switches to fetching
        // the profile from the server.
        if(launchIntent.getStringExtra("reloade") != null) {

            reloadProfile();

        } else {

            // This path expects the caller to pass every one of these extras; populateProfile then
            // rejects any that are empty.
            userId = launchIntent.getStringExtra("id");
            imageId = launchIntent.getStringExtra("image");
            displayName = launchIntent.getStringExtra("name");
            currentTime = launchIntent.getStringExtra("currentTime");
            stopSmokeData = launchIntent.getStringExtra("stopSmokeData");
            premium = launchIntent.getStringExtra("premium");
            currency = launchIntent.getStringExtra("currencyString");
            relapseCigarettes = launchIntent.getStringExtra("ruckFallZigarette");
            packPrice = launchIntent.getStringExtra("preisProSchachtel");
            cigarettesPerDay = launchIntent.getStringExtra("zigarettenProTag");
            minutesPerCigarette = launchIntent.getStringExtra("zeitProZigarette");
            cigarettesPerPack = launchIntent.getStringExtra("zigarettenProSchachtel");
            comments = launchIntent.getStringExtra("kommentare");
            subComments = launchIntent.getStringExtra("subKommentare");
            helpful = launchIntent.getStringExtra("hilfreich");


            populateProfile();
        }

        // Looked up after the profile branch but before setAd, which needs both views. The reload
        // path fills the profile later from the network callback and does not touch these views.
        adContainer = (LinearLayout) findViewById(R.id.adContainerProfilePage);
        adView = (AdView) findViewById(R.id.adViewProfilePage);

        adContainer.setVisibility(View.GONE);

        setAd();
    }


    /**
     * Hides the main block while the profile is fetched. applyUserData shows it again on success;
     * otherwise it stays hidden.
     */
    public void reloadProfile() {
        firstContainer = findViewById(R.id.firstContainer);
        firstContainer.setVisibility(View.GONE);

        loadUserData();
    }

    private void loadUserData() {

        // Called when the request completes. On an error or a null response it does nothing, which
        // leaves the page in its loading state.
        NetworkCallback callback = new NetworkCallback() {
            @Override
            public void onRequestFinished() {

                if (!userRequest.hasError) {

                    new StringBuilder().append("mNetworkRequestUser.responseOb != null ").append((userRequest.responseObject != null)).toString();;
                    new StringBuilder().append("mNetworkRequestUser.responseOb != null ").append(userRequest.responseObject).toString();;
                    if(userRequest.responseObject != null) {
                        applyUserData(userRequest.responseObject);
                    }
                }
            }
        };

        // The callback reads the userRequest field, so the field must be assigned before execute()
        // runs.
        userRequest = new NetworkRequest(callback, context);
        userRequest.context = context;

        userRequest.setActivity(this);
        userRequest.url = context.getString(R.string.server_url) + "/api_v1.php";
        userRequest.requestName = "getUserDataFromServer";

        JSONObject jsonObject = new JSONObject();
        try {

            // The server picks its action from "index"; "getProfile" with the userId asks for that
            // user's profile.
            jsonObject.put("index", "getProfile");
            jsonObject.put("userId", userId);

            // The request JSON is sent Base64-encoded in the "post" parameter
            byte[] data = jsonObject.toString().getBytes();

            // NO_WRAP keeps the Base64 text on one line, so the parameter has no embedded line
            // breaks.
            byte[] stringEncoded = Base64.encode(data, Base64.NO_WRAP);

            String base64Encoded = new String(stringEncoded, Charset.forName("UTF-8"));

            userRequest.params = new HashMap<String, String>();
            userRequest.params.put("post", base64Encoded);

            new StringBuilder().append("mNetworkRequest.params jsonString ").append(jsonObject.toString()).toString();
            new StringBuilder().append("mNetworkRequest.params jsonStringEncoded ").append(base64Encoded).toString();

            userRequest.execute();

        } catch (JSONException jsonException) {
            new StringBuilder().append("getUserDataFromServer JSONException jsonException ").append(jsonException).toString();
        }
    }


    /**
     * Shared end point of both loading paths. It copies the fields into profileJson, closes the
     * page if any field is empty, has statsHelper compute the statistics and fills every view. It
     * also wires the three action buttons and hides the premium overlays, which
     * ProfileAnimationTask reveals later.
     */
    public void populateProfile() {
        // Rebuilt on each call, so after a reload it reflects the server data.
        profileJson = new JSONObject();

        moreButton.setVisibility(View.VISIBLE);
        bellButton.setVisibility(View.VISIBLE);
        friendButton.setVisibility(View.VISIBLE);


        try {
            profileJson.put("id", userId);
            profileJson.put("image", imageId);
            profileJson.put("name", displayName);
            profileJson.put("currentTime", currentTime);
            profileJson.put("stopSmokeData", stopSmokeData);
            profileJson.put("premium", premium);
            profileJson.put("currencyString", currency);
            profileJson.put("ruckFallZigarette", relapseCigarettes);
            profileJson.put("preisProSchachtel", packPrice);
            profileJson.put("zigarettenProTag", cigarettesPerDay);
            profileJson.put("zeitProZigarette", minutesPerCigarette);
            profileJson.put("zigarettenProSchachtel", cigarettesPerPack);
            profileJson.put("kommentare", comments);
            profileJson.put("subKommentare", subComments);
            profileJson.put("hilfreich", helpful);

        } catch(JSONException jsonException) {
            // If the snapshot cannot be built, the page closes instead of showing a partial
            // profile.
            onBackPressed();

            return;
        }

        // Any empty value closes the page. For example, a server reply with "hilfreich" as "" ends
        // the activity right after the profile is applied.
        if(userId.isEmpty() ||
            imageId.isEmpty()  ||
                displayName.isEmpty() ||
                currentTime.isEmpty() ||
                stopSmokeData.isEmpty() ||
                premium.isEmpty() ||
                currency.isEmpty() ||
                relapseCigarettes.isEmpty() ||
                packPrice.isEmpty() ||
                cigarettesPerDay.isEmpty() ||
                minutesPerCigarette.isEmpty() ||
                cigarettesPerPack.isEmpty() ||
                comments.isEmpty() ||
                subComments.isEmpty() ||
                helpful.isEmpty() ||
                minutesPerCigarette.isEmpty()
        ) {

            onBackPressed();

            return;

        }

        // userId must be a decimal integer here; parseInt throws NumberFormatException for
        // anything else, such as "abc".
        Integer numericUserId = Integer.valueOf(Integer.parseInt(userId));


        // Carries the raw values to calculateStats under the keys it reads. The returned intent
        // holds the derived strings read below, such as "rauchStop", "seitWann" and
        // "gespartesGeld".
        Intent intent = new Intent();
        intent.putExtra("m_wannAufgehoert", stopSmokeData);
        intent.putExtra("m_beigetretenAm", currentTime);
        intent.putExtra("m_zigarettenAmTag", cigarettesPerDay);
        intent.putExtra("m_schachtelPreis", packPrice);
        intent.putExtra("m_zigarettenProSchatel", currentTime);
        intent.putExtra("m_ruckfallZigaretten", relapseCigarettes);

        intent.putExtra("currencyCode", currency);

        intent.putExtra("m_minutenProZigarette", minutesPerCigarette);

        // This key was also set above with currentTime; putExtra replaces the earlier value, so
        // calculateStats receives cigarettesPerPack.
        intent.putExtra("m_zigarettenProSchatel", cigarettesPerPack);


        intent = statsHelper.calculateStats(intent);

        toolbar.setTitle(displayName);

        // The more and bell buttons only show a toast with R.string.unterbeareitung, with its
        // background tinted dark blue and its text white.
        moreButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast = Toast.makeText(context, R.string.unterbeareitung, Toast.LENGTH_LONG);

                View toastView = toast.getView();
                toastView.getBackground().setColorFilter(getResources().getColor(R.color.darkBlue), PorterDuff.Mode.SRC_IN);

                TextView text = (TextView) toastView.findViewById(android.R.id.message);
                text.setTextColor(Color.parseColor("#ffffff"));

                toast.show();
            }
        });

        bellButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast = Toast.makeText(context, R.string.unterbeareitung, Toast.LENGTH_LONG);

                View toastView = toast.getView();
                toastView.getBackground().setColorFilter(getResources().getColor(R.color.darkBlue), PorterDuff.Mode.SRC_IN);

                TextView text = (TextView) toastView.findViewById(android.R.id.message);
                text.setTextColor(Color.parseColor("#ffffff"));

                toast.show();
            }
        });

        final String userId = this.userId;

        // Friends get the green button from setFriendButtonAdd and everyone else the dark blue one
        // from setFriendButtonRemove. Both buttons open the same dialog.
        if (MainActivity.userSession.isFriend(userId)) {
            setFriendButtonAdd(userId);
        } else {
            setFriendButtonRemove(userId);
        }


        // Both callbacks return false, so Glide still hands the result or error to the target as
        // usual. On failure the view shows ic_user.
        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Fall back to the default user icon
                userImage.setImageResource(R.drawable.ic_user);

                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        userImage = findViewById(R.id.benutzerImage);

        // An image id of "0" skips the download and leaves the layout's own image and size in
        // place.
        if(!imageId.equals("0")) {
            userImage.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            userImage.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

            // For example, image id 42 gives the URL server_url + "/proBilder/42_c_c.jpg".
            String imageUrl = context.getString(R.string.server_url) + "/proBilder/" + imageId + "_c_c.jpg";

            // Loaded with the application context and cropped to a circle. DiskCacheStrategy.ALL
            // caches both the downloaded image and the transformed one.
            RequestBuilder<Drawable> requestBuilder = Glide.with(getApplicationContext()).load(imageUrl).apply(RequestOptions.circleCropTransform());

            requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
            requestBuilder = requestBuilder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL));
            requestBuilder.listener(requestListener);
            requestBuilder.into(userImage);
        }

        joinDateText = findViewById(R.id.beitritt);
        // currentTime holds the join date from the profile and is formatted by statsHelper here.
        // The stop date on the next line comes already formatted from calculateStats as
        // "rauchStop".
        joinDateText.setText(context.getResources().getString(R.string.beitritt) + " " + statsHelper.formatDate(currentTime));

        stopDateText = findViewById(R.id.aufgehoertam);
        stopDateText.setText(context.getResources().getString(R.string.aufgehoertam) + " " + intent.getStringExtra("rauchStop"));

        daysText = findViewById(R.id.days);
        daysText.setText(intent.getStringExtra("seitWann"));

        premiumText = findViewById(R.id.premium);
        premiumIcon = findViewById(R.id.premiumImage);

        // premium must parse as an int. Only 1 changes the label and icon; any other number keeps
        // the layout defaults.
        if (Integer.parseInt(premium) == 1) {
            premiumText.setText(context.getResources().getString(R.string.istpremium));
            premiumIcon.setImageResource(R.drawable.prem_3d);
        }

        commentsText = findViewById(R.id.kommentare);
        messagesText = findViewById(R.id.nachrichten);
        moneyText = findViewById(R.id.geld);
        moneyText.setText(intent.getStringExtra("gespartesGeld"));

        timeText = findViewById(R.id.zeit);
        timeText.setText(intent.getStringExtra("zeitGespart"));


        notSmokedText = findViewById(R.id.nichtgeraucht);
        notSmokedText.setText(intent.getStringExtra("nichtGerauchteZigaretten"));

        smokedText = findViewById(R.id.geraucht);
        smokedText.setText(intent.getStringExtra("ruckfallZigaretten"));

        // The nachrichten view shows the kommentare value and the kommentare view shows
        // subKommentare.
        messagesText = findViewById(R.id.nachrichten);
        messagesText.setText(comments);
        commentsText = findViewById(R.id.kommentare);
        commentsText.setText(subComments);


        helpfulText = findViewById(R.id.hilfreich);
        helpfulText.setText(helpful);

        // The helpful count is set, but both its text and its container are hidden.
        helpfulText.setVisibility(View.GONE);

        helpfulContainer = findViewById(R.id.hilfreichLinearLayout);

        helpfulContainer.setVisibility(View.GONE);

        scrollView = findViewById(R.id.nestedScrollView);

        // Assigning secondContainer here is what lets ProfileAnimationTask get past its null
        // check.
        secondContainer = scrollView.findViewById(R.id.secondContainer);
        secondPremiumContainer = scrollView.findViewById(R.id.secondContainerPremium);
        secondContainerImage = scrollView.findViewById(R.id.secondContainerImage);

        thirdContainer = scrollView.findViewById(R.id.thirdContainer);
        thirdPremiumContainer = scrollView.findViewById(R.id.thirdContainerPremium);
        thirdContainerImage = scrollView.findViewById(R.id.thirdContainerImage);

        // The premium overlays and blurred images start hidden. For viewers without premium,
        // ProfileAnimationTask later shows them in place of the real blocks.
        secondContainerImage.setVisibility(View.GONE);
        thirdContainerImage.setVisibility(View.GONE);
        secondPremiumContainer.setVisibility(View.GONE);
        thirdPremiumContainer.setVisibility(View.GONE);
    }


    /**
     * Managing friends is a premium feature. Users without premium are sent to AboPage and no
     * dialog is shown.
     */
    public void showFriendDialog(final String friendId) {
        if (!MainActivity.userSession.isPremium()) {
            startActivity(new Intent(context, AboPage.class));

            return;
        }

        new StringBuilder().append("frindUser userId ").append(friendId).toString();

        // The dialog text and the action of its positive button both depend on the current friend
        // state in the session.
        boolean alreadyFriend = MainActivity.userSession.isFriend(friendId);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (alreadyFriend) {
            builder.setMessage(R.string.frindremove);
            builder.setCancelable(true);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The same broadcast is sent for adding and for removing. Only the local
                    // session update differs; here an empty string clears the stored entry.
                    Intent frindRequest = new Intent("android.intent.action.FrindPage");

                    frindRequest.putExtra("functionName", "setUnsetFrind");

                    frindRequest.putExtra("frindId", friendId);

                    context.sendBroadcast(frindRequest);

                    MainActivity.userSession.setFriend(friendId, "");

                    setFriendButtonRemove(friendId);
                }
            });
        } else {
            builder.setMessage(R.string.frindadd);
            builder.setCancelable(true);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent frindRequest = new Intent("android.intent.action.FrindPage");

                    frindRequest.putExtra("functionName", "setUnsetFrind");

                    frindRequest.putExtra("frindId", friendId);

                    context.sendBroadcast(frindRequest);

                    // Stores the static profileJson as this friend's entry, so the session keeps
                    // the snapshot from the last populateProfile.
                    MainActivity.userSession.setFriend(friendId, profileJson.toString());

                    setFriendButtonAdd(friendId);
                }
            });
        }




        // getButton only returns the buttons after show(), so the colouring must come after it.
        dialog = builder.create();

        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.darkBlue));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.darkBlue));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.darkBlue));
    }

    /**
     * Tints the friend button green and points it at the dialog. setOnClickListener replaces any
     * earlier listener, so repeated calls do not stack.
     */
    public void setFriendButtonAdd(final String friendId) {
        friendButton = null;

        friendButton = findViewById(R.id.fabFrind);

        friendButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                showFriendDialog(friendId);
            }
        });

        friendButton.setBackgroundTintList(context.getResources().getColorStateList(android.R.color.holo_green_light));
    }

    /**
     * Works like setFriendButtonAdd but with the dark blue tint. The dialog's positive action
     * calls whichever of the two matches the new friend state.
     */
    public void setFriendButtonRemove(final String friendId) {
        friendButton = null;

        friendButton = findViewById(R.id.fabFrind);

        friendButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                showFriendDialog(friendId);
            }
        });

        friendButton.setBackgroundTintList(context.getResources().getColorStateList(R.color.darkBlue));

    }

    /**
     * Expects the response to hold a boolean under "1" and, when it is true, a JSON string under
     * "2" with the profile fields. A false flag returns without changing anything.
     */
    private void applyUserData(JSONObject responseObject) {

        try {
            // A missing or non-boolean "1" throws and is caught by the outer handler, which leaves
            // the page hidden.
            boolean responseBoolean = responseObject.getBoolean("1");

            JSONObject s = new JSONObject();

            if (!responseBoolean) {
                return;
            }

            JSONObject json_obj_root;

            try {

                // The profile arrives as a string and is parsed a second time. Any missing key
                // below throws before populateProfile runs, so a partial reply changes some fields
                // but never shows them.
                String userDataString = responseObject.getString("2");
                json_obj_root = new JSONObject(userDataString);

                int length = json_obj_root.length();


                // get().toString() turns numbers and strings alike into the String fields that
                // populateProfile expects.
                imageId = json_obj_root.get("bildId").toString();
                displayName = json_obj_root.get("anzeigeName").toString();
                currentTime = json_obj_root.get("currentTime").toString();
                stopSmokeData = json_obj_root.get("stopSmokeData").toString();
                premium = json_obj_root.get("premium").toString();
                currency = json_obj_root.get("currencyString").toString();
                relapseCigarettes = json_obj_root.get("ruckFallZigarette").toString();
                packPrice = json_obj_root.get("preisProSchachtel").toString();
                cigarettesPerDay = json_obj_root.get("zigarettenProTag").toString();
                minutesPerCigarette = json_obj_root.get("zeitProZigarette").toString();
                cigarettesPerPack = json_obj_root.get("zigarettenProSchachtel").toString();
                comments = json_obj_root.get("kommentare").toString();
                subComments = json_obj_root.get("subKommentare").toString();
                helpful = json_obj_root.get("hilfreich").toString();

                // firstContainer was assigned and hidden in reloadProfile, the only path that
                // reaches this method.
                firstContainer.setVisibility(View.VISIBLE);

                populateProfile();
                // The task from onResume() may have run before the containers existed.
                new ProfileAnimationTask().execute();

                new StringBuilder().append("checkUserData length ").append(length).toString();

                new StringBuilder().append("checkUserData json_obj_root ").append(json_obj_root).toString();

            }  catch (JSONException jsonException) {
                new StringBuilder().append("checkUserData JSONException ").append(jsonException).toString();
            }

        }  catch (JSONException jsonException) {
            new StringBuilder().append("JSONException ").append(jsonException).toString();
        }

    }

    /**
     * Runs on every onResume() and once the reload path has filled in the profile. The short
     * wait moves the capture to a later point on the main thread, after the containers have been
     * laid out, so that Blurry has drawn content to snapshot.
     */
    private class ProfileAnimationTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the main thread, so sleeping here does not block the UI.
         */
        protected Void doInBackground(Void... args) {
            try {

                // An interrupt only shortens the wait; onPostExecute still runs.
                TimeUnit.MILLISECONDS.sleep(200);

            } catch (InterruptedException ie) {

            }

            return null;
        }

        /**
         * For users without premium, the second and third stat blocks are swapped for blurred
         * snapshots with the premium overlay on top. For premium users, the layout is left
         * unchanged. Before populateProfile() has run there are no containers and nothing happens.
         */
        protected void onPostExecute(Void result) {

            // Non-premium users only see blurred snapshots of the statistics
            if (secondContainer != null && !MainActivity.userSession.isPremium()) {
                // Blurry draws a blurred copy of the container into the image view. The capture
                // must happen while the container is still visible, before it is set to GONE.
                Blurry.with(context).capture(secondContainer).into(secondContainerImage);
                secondContainer.setVisibility(View.GONE);
                secondPremiumContainer.setVisibility(View.VISIBLE);
                secondContainerImage.setVisibility(View.VISIBLE);

                Blurry.with(context).capture(thirdContainer).into(thirdContainerImage);
                thirdContainer.setVisibility(View.GONE);
                thirdPremiumContainer.setVisibility(View.VISIBLE);
                thirdContainerImage.setVisibility(View.VISIBLE);
            }
        }

    }
}
