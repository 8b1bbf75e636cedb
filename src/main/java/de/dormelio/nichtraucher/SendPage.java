/*
 * Composes a text post, optionally with one photo from the camera or gallery, and sends it to the
 * server as either a feed post or a reply in a message thread, chosen by the launching intent's
 * extras. A chosen photo is previewed while ImageEncodeTask shrinks, rotates and Base64-encodes it
 * in the background into imageData. submitPost waits for that task, then uploads the image first
 * when there is one and, once it is accepted, sends the text post carrying the returned picture
 * id. Both uploads run through NetworkRequest and report back through onRequestFinished, which
 * uses the isImageUploading and isPostUploading flags to route each reply to its handler. After a
 * successful post, broadcasts tell the launching screen to reload, and the page closes through
 * onBackPressed, which otherwise asks before discarding an unsent draft.
 */
package de.dormelio.nichtraucher;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.dormelio.nichtraucher.tools.ClickListener;
import de.dormelio.nichtraucher.tools.LanguageHelper;
import de.dormelio.nichtraucher.tools.NetworkCallback;
import de.dormelio.nichtraucher.tools.NetworkRequest;
import de.dormelio.nichtraucher.tools.UriPathResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NetworkCallback so every NetworkRequest started here reports back through
 * onRequestFinished; all draft, panel and upload state lives in fields of this one instance.
 */
public class SendPage extends AppCompatActivity implements NetworkCallback {

    Context appContext;
    /**
     * Static, so it holds the intent of the most recently created instance; it is read only inside
     * onCreate.
     */
    private static Intent launchIntent;
    /**
     * Content uri given to the camera app as its output target in openCamera and read back in
     * onActivityResult for request 101.
     */
    public Uri photoUri;

    /**
     * Set by requestPermission just before PermissionRequestTask runs; the task reads its
     * "requestCode" and "permission" extras from this field instead of taking parameters.
     */
    private Intent permissionIntent;
    private Activity activity;

    public PermissionRequestTask permissionTask;

    public TextView userName;
    public ImageView userImage;
    public EditText messageEditText;

    public LinearLayout replyUserLine;
    public LinearLayout replyUserBox;
    public LinearLayout friendsContainer;
    public ScrollView scrollView;
    /**
     * Returned from the scroll view's touch listener: true consumes every touch so the form cannot
     * scroll. Only onCreate and togglePanel change it.
     */
    public boolean touchBlocked;
    /**
     * Tracks the sliding panel state as togglePanel last set it, because dragging is disabled and
     * the panel moves only through togglePanel.
     */
    public boolean panelCollapsed;

    public RelativeLayout blockerLayout;
    public RelativeLayout capturePhotoLayout;
    public RelativeLayout galleryLayout;
    public RelativeLayout addFriendLayout;
    public RelativeLayout footerLayout;
    public SlidingUpPanelLayout slidingPanel;
    /**
     * Post type taken from the launching intent's boolean extras; all three are sent as flags in
     * sendImage, and isFeed also picks the toolbar title, progress text and the broadcast in
     * finishPosting.
     */
    boolean isFeed = false;
    boolean isMessage = false;
    boolean isSubMessage = false;
    /**
     * The "0" defaults hold only until onCreate: feedId, lastMessageId and lastPosition are
     * overwritten from the extras. uploadedImageId stays "0" until an image upload succeeds, and
     * it is sent as "image" in sendPost.
     */
    String feedId = "0";
    String lastMessageId = "0";
    String lastPosition = "0";
    String userLanguage = "0";
    String uploadedImageId = "0";

    /**
     * Absolute path of the photo file, set by createImageFile for camera shots or by
     * UriPathResolver for gallery picks, and read by ImageEncodeTask and the preview code.
     */
    String imagePath;
    /**
     * Base64 JPEG text written by ImageEncodeTask on its background thread. It is null until an
     * encoding finishes, and submitPost, sendImage and onBackPressed read it.
     */
    String imageData;

    /**
     * quitConfirmed is set when the user agrees to discard the draft, postSent once a post request
     * has returned, and pictureUploaded once the server has accepted the image. Each one
     * suppresses the leave-page dialog in onBackPressed.
     */
    private boolean quitConfirmed = false;
    private boolean postSent = false;
    private boolean pictureUploaded = false;
    ImageView imagePreview;
    Bitmap bitmap;

    /**
     * One progress dialog is shared by the image and post uploads. It is not cancelable, so every
     * error path hides it explicitly.
     */
    ProgressDialog progressDialog;
    /**
     * Marks which request is in flight. Each flag is set just before execute() and cleared in
     * onRequestFinished to pick the handler for the reply.
     */
    boolean isImageUploading;
    boolean isPostUploading;
    AlertDialog errorDialog;
    AlertDialog confirmDialog;
    AlertDialog htmlErrorDialog;
    /**
     * Broadcast action from the "intentFilterReciver" extra, used to notify the launching message
     * screen after a post succeeds.
     */
    String receiverAction;

    public NetworkRequest imageRequest;
    public NetworkRequest postRequest;

    private LanguageHelper utils;
    private ImageEncodeTask imageTask;

    /**
     * Receivers of the post, keyed by user id with the name as value. It is created on the first
     * addFriend call and sent as "frindsObject" in sendPost.
     */
    JSONObject friendsObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_page);

        // Without a session there is no user data, so control returns to MainActivity, clearing
        // the stack above it, this activity is finished and setup stops.
        if(MainActivity.userSession == null) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        activity = this;
        appContext = getApplicationContext();

        // Stored in the static field; all extras below are read from it.
        launchIntent = getIntent();

//        USER DETAIL
        userName    = findViewById(R.id.benutzerName);
        userName.setText(MainActivity.userSession.userName);
        userImage   = findViewById(R.id.benutzerImage);

        String benutzerImageId = MainActivity.userSession.userImageId;
        Log.d("hi","benutzerImageId " + benutzerImageId);
        // An image id of "0" means the user has no picture, so no load is started and the view
        // keeps its layout default.
        if(!benutzerImageId.equals("0")){

            String apiUrlBenutzerBild =  getString(R.string.server_url) + "/proBilder/" + benutzerImageId + "_c_c.jpg";
            Glide.with(appContext)
                    .load(apiUrlBenutzerBild)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(userImage);
        }

        // A sub-message launch also carries the user being replied to. Both message modes take the
        // broadcast action from the same extra, and if both are set the later read wins with the
        // same value.
        if(launchIntent.getBooleanExtra("isSubMessage",false)){

            isSubMessage = true;
            receiverAction = launchIntent.getStringExtra("intentFilterReciver");
        }

        if(launchIntent.getBooleanExtra("isMessage",false))  {

            isMessage = true;
            receiverAction = launchIntent.getStringExtra("intentFilterReciver");
        }

        if(launchIntent.getBooleanExtra("isFeed",false))
            isFeed = true;

        // getStringExtra returns null for a missing extra, so these three lose their "0" defaults
        // when launched without them; only userLanguage is guarded and keeps "0" when absent.
        feedId          = launchIntent.getStringExtra("feedId");
        lastMessageId   = launchIntent.getStringExtra("lastMessageId");
        lastPosition    = launchIntent.getStringExtra("lastPosition");
        if(launchIntent.getStringExtra("userLanguage") != null) {

            userLanguage    = launchIntent.getStringExtra("userLanguage");
        }

        replyUserLine       = findViewById(R.id.replayUserLine);
        replyUserBox        = findViewById(R.id.replayUser);
        friendsContainer    = findViewById(R.id.replayUserLayout);

        // For a reply, the addressed user becomes the first receiver row; otherwise the receiver
        // line and box stay hidden until addFriend is called.
        if(isSubMessage){

            String benutzerId       = launchIntent.getStringExtra("benutzerId");
            String benutzerImage     = launchIntent.getStringExtra("benutzerImage");
            String benutzerName     = launchIntent.getStringExtra("benutzerName");
            addFriend(benutzerId,benutzerImage,benutzerName);
        }
        else{
            replyUserLine.setVisibility(View.GONE);
            replyUserBox.setVisibility(View.GONE);
        }

        // setStatusBarColor exists from API 21; the strict comparison applies the accent color
        // from API 22 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorAccent));
        }

        View rootView = this.getWindow().getDecorView().getRootView();
        // Built on the root view; its hideKeyboard is called before every panel move and at
        // submission.
        utils = new LanguageHelper(this, rootView, appContext);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if(isFeed){

            toolbar.setTitle(R.string.sendMessagePageTitleBeitrag);
        }
        else{

            toolbar.setTitle(R.string.sendMessagePageTitle);
        }
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        capturePhotoLayout = findViewById(R.id.captureFoto);
        capturePhotoLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        imagePreview = findViewById(R.id.captureImage);

        galleryLayout = findViewById(R.id.galleryFoto);
        galleryLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                pickFromGallery();
            }
        });

        addFriendLayout = findViewById(R.id.sendAddFrind);
        addFriendLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping add-receiver only shows a dark blue toast with white text; no receiver
                // is added here.
                Toast toast=Toast.makeText(appContext,R.string.unterbeareitung,Toast.LENGTH_LONG );

                View toastView = toast.getView();

                toastView.getBackground().setColorFilter(getResources().getColor(R.color.darkBlue), PorterDuff.Mode.SRC_IN);

                TextView toastMessage = toastView.findViewById(android.R.id.message);
                toastMessage.setTextColor(Color.parseColor("#ffffff"));
                toast.show();
            }
        });

        messageEditText = findViewById(R.id.editText);
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                Log.d("hi","onFocusChange hasFocus " + hasFocus);
            }
        });

        // A full-screen blocker that is visible only while the panel is expanded; tapping it
        // collapses the panel again.
        blockerLayout = findViewById(R.id.viewBlocker);
        blockerLayout.setVisibility(View.GONE);
        blockerLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                togglePanel();
            }
        });

        scrollView  = findViewById(R.id.scrollView);
        // Both start true: scrolling is blocked and the panel is collapsed. The first togglePanel
        // expands the panel, still blocking, and the second collapses it and unblocks scrolling.
        touchBlocked = true;
        panelCollapsed = true;
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchBlocked;
            }
        });
        slidingPanel = findViewById(R.id.sliding_layout);
        // Dragging is disabled, so the panel moves only through togglePanel, from footer or
        // blocker taps and from onActivityResult.
        slidingPanel.setTouchEnabled(false);
        footerLayout = findViewById(R.id.footerHeader);
        footerLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                togglePanel();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    /**
     * Creates the output file first, which also sets imagePath, then wraps it in a FileProvider
     * uri under this package's ".file.provider" authority. The camera starts with request 101 only
     * if some app can handle the intent; otherwise nothing starts and imagePath points to the new
     * empty file.
     */
    public void openCamera(){

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        photoUri = androidx.core.content.FileProvider.getUriForFile(
                this.appContext,
                this.appContext.getApplicationContext().getPackageName() + ".file.provider",
                createImageFile()
        );

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        if (intent.resolveActivity(getPackageManager())!= null) {

            startActivityForResult(intent, 101);
        }
    }

    /**
     * Checks camera, write-storage and read-storage permissions in that order and opens the camera
     * only when all three are granted; the first missing one is requested with code 100, 200 or
     * 201. Example: with none granted, a tap requests code 100. After that grant,
     * onRequestPermissionsResult calls takePhoto again, which now finds storage missing and
     * requests code 200.
     */
    public void takePhoto() {

        Intent intentPermission;

        ContentValues values = new ContentValues();

        if (androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            if (androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                if (androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    openCamera();
                }
                else {

                    intentPermission = new Intent();
                    intentPermission.putExtra("functionName", "requestPermission");
                    intentPermission.putExtra("requestCode", "201");
                    intentPermission.putExtra("permission", "READSTORAGE");
                    requestPermission(intentPermission);
                }

            }
            else{
                intentPermission = new Intent();
                intentPermission.putExtra("functionName", "requestPermission");
                intentPermission.putExtra("requestCode", "200");
                intentPermission.putExtra("permission", "SAVESTORAGE");
                requestPermission(intentPermission);
            }

        }
        else {

            intentPermission = new Intent();
            intentPermission.putExtra("functionName", "requestPermission");
            intentPermission.putExtra("requestCode", "100");
            intentPermission.putExtra("permission", "CAMERA");
            requestPermission(intentPermission);
        }
    }
    
    /**
     * Lets the user pick any image through a chooser. The result comes back to onActivityResult as
     * request 300, with the picked uri as the intent data.
     */
    public void openGallery() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 300);
    }

    /**
     * Opens the gallery when read-storage is granted, else requests it with code 201.
     * onRequestPermissionsResult resumes only codes 100 and 200, so after this grant the gallery
     * opens on the next tap.
     */
    public void pickFromGallery(){

        Intent intentPermission;

        ContentValues values = new ContentValues();

        if (androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            openGallery();
        }
        else {

            intentPermission = new Intent();
            intentPermission.putExtra("functionName", "requestPermission");
            intentPermission.putExtra("requestCode", "201");
            intentPermission.putExtra("permission", "READSTORAGE");
            requestPermission(intentPermission);
        }
    }

    /**
     * Called with the tapped remove button, whose parent is the receiver row. That row is removed
     * along with the uId key, and when no keys remain the receiver line and box are hidden again.
     */
    public void removeFriend(View view,String uId){

        friendsContainer.removeView((View) view.getParent());;
        friendsObject.remove(uId);
        if(friendsObject.length() == 0){

            replyUserLine.setVisibility(View.GONE);
            replyUserBox.setVisibility(View.GONE);
        }
    }

    /**
     * Records the receiver in friendsObject, where a repeated uId overwrites its name, and appends
     * a row showing the name, an optional circular avatar and a remove button bound to uId.
     */
    public void addFriend(String uId, String uImage, String uName) {

        // friendsObject is created lazily on the first call; both branches then store uId mapped
        // to uName.
        if(friendsObject == null){

            friendsObject = new JSONObject();
            try {
                friendsObject.put(uId, uName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{

            try {

                friendsObject.put(uId, uName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View rowView = inflater.inflate(R.layout.send_page_frind_item, null);

        RelativeLayout removeFrindLayout = rowView.findViewById(R.id.removeFrindLayout);
        removeFrindLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

                removeFriend(v,uId);
            }
        });

        TextView rUName = rowView.findViewById(R.id.benutzerName);
        rUName.setText(uName);

        // As for the page's own avatar, "0" means no picture, and the row keeps the layout's
        // default image.
        if (!uImage.equals("0")) {

            ImageView rUImage = rowView.findViewById(R.id.benutzerImage);

            String apiUrlBenutzerBild = getString(R.string.server_url) + "/proBilder/" + uImage + "_c_c.jpg";
            Glide.with(SendPage.this)
                    .load(apiUrlBenutzerBild)
                    .apply(RequestOptions.circleCropTransform())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(rUImage);
        }
        Log.d("hi","Start addFrindOrReplayUser " + friendsContainer.getChildCount());
        // A new row goes before the container's last child, which stays at the end. For example,
        // with 3 children the row is inserted at index 2. An empty container just gets the row
        // appended.
        if(friendsContainer.getChildCount() > 0)
            friendsContainer.addView(rowView, friendsContainer.getChildCount() - 1);
        else
            friendsContainer.addView(rowView);
        Log.d("hi","End addFrindOrReplayUser " + friendsContainer.getChildCount());
        Log.d("hi","mFrindsObject  " + friendsObject);
    }

    /**
     * Closes the page, but first asks for confirmation when an unsent draft would be lost: text in
     * the editor or an encoded image the server has not yet accepted, with no confirmed quit and
     * no returned post.
     */
    @Override
    public void onBackPressed() {

        boolean isImageSet = false;
        boolean isTextSet = false;

        Log.d("hi","onBackPressed isImageSet " + isImageSet);
        Log.d("hi","onBackPressed isTextSet " + isTextSet);
        Log.d("hi","onBackPressed mRealyQuitPage " + quitConfirmed);

        // An image counts as unsent only when encoding produced non-empty data and no upload has
        // been accepted yet.
        if ( imageData != null){
            isImageSet = !imageData.isEmpty();
            if(pictureUploaded){

                isImageSet = false;
            }
        }

        isTextSet       = !messageEditText.getText().toString().isEmpty();

        if((isImageSet || isTextSet) && !quitConfirmed && !postSent && !pictureUploaded){

            AlertDialog.Builder builderLeavePage = new AlertDialog.Builder(this);
            builderLeavePage.setCancelable(true);
            builderLeavePage.setMessage(R.string.seiteVerlassen);
            builderLeavePage.setNegativeButton(R.string.abbrechen, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // Confirming sets quitConfirmed and re-enters onBackPressed, which then skips the
            // dialog and closes. Cancelling leaves the page as it is.
            builderLeavePage.setPositiveButton(R.string.ja, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    quitConfirmed = true;
                    onBackPressed();
                }
            });
            AlertDialog alertToShow = builderLeavePage.create();
            alertToShow.show();
        }
        else {

            utils.hideKeyboard();

            if(imageRequest != null) {

                boolean activeImageRequest = imageRequest.isRunning ;
            }

            if(postRequest != null) {

                boolean activePostRequest = postRequest.isRunning ;
            }

            // Open dialogs are dismissed before finish() so none stays attached to the finishing
            // activity.
            if(errorDialog != null){

                errorDialog.dismiss();
            }
            if(progressDialog != null){

                progressDialog.dismiss();
            }
            if(htmlErrorDialog != null){

                htmlErrorDialog.dismiss();
            }

            finish();
            super.onBackPressed();
        }
    }

    /**
     * Called by NetworkRequest when either upload ends. The flags are checked image first and
     * cleared before handling. A null result means no usable reply, and the progress dialog is
     * replaced by the generic error dialog.
     */
    @Override
    public void onRequestFinished() {

        Log.d("hi","finishedSignal mIsImageUploading " + isImageUploading);
        Log.d("hi","finishedSignal mIsPostUploading " + isPostUploading);

        if(isImageUploading){

            isImageUploading = false;
            if(imageRequest.result != null) {
                handleImageUploadResult(imageRequest.result);
            }
            else{
                progressDialog.hide();
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setMessage(getResources().getString(R.string.error));
                errorDialog.show();
            }
        }
        else if(isPostUploading){

            isPostUploading = false;
            // Set whether or not the post got a result, so leaving the page afterwards never asks
            // for confirmation.
            postSent = true;
            if(postRequest.result != null) {
                handlePostResponse(postRequest.result);
            }
            else{
                progressDialog.hide();
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setMessage(getResources().getString(R.string.error));
                errorDialog.show();
            }
        }
    }


    /**
     * Requests the single runtime permission named in permissionIntent under its request code, so
     * the answer arrives in onRequestPermissionsResult with that code. Below API 23 nothing is
     * requested, because permissions there are granted at install. doInBackground always returns
     * null, which onPostExecute only logs.
     */
    private class PermissionRequestTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            // The request code travels as a string extra such as "100" and is parsed back to an
            // int here.
            int requestCode = Integer.parseInt(permissionIntent.getStringExtra("requestCode"));
            String permission = permissionIntent.getStringExtra("permission");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Each block tests a different permission name, so at most one request is made per
                // run, and only when that permission is still missing.
                if (permission.equals("CAMERA") && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
                }

                if (permission.equals("SAVESTORAGE") && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }

                if (permission.equals("READSTORAGE") && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("hi","onPostExecute "+ result);
        }
    }

    /**
     * Decodes the file at imagePath, rotates it, and stores the JPEG as Base64 in imageData off
     * the UI thread. It returns null and has no onPostExecute; submitPost waits for it to finish
     * before it reads imageData.
     */
    private class ImageEncodeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Starting at 1 means a full-size decode unless the size check below raises it.
            options.inSampleSize = 1;
            // The first decode only reads the picture's size; the picture itself is decoded
            // below with the sample size computed from it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            // The bounds decode reports non-positive sizes when the path is missing, empty or not
            // an image. The whole encoding is then skipped, and imageData keeps whatever value it
            // had.
            if(options.outWidth > 0 && options.outHeight > 0){

                // Pixel count of the full picture, compared against 2073600 (1920 x 1080). Example:
                // a 4000 x 3000 photo gives 12,000,000 pixels, ratio 5.78, int 5, so
                // options.inSampleSize becomes 4.
                int isSize = options.outHeight*options.outWidth;
                Log.d("hi","mBitmap old getWidth " + options.outWidth);
                Log.d("hi","mBitmap old getHeight " + options.outHeight);
                Log.d("hi","mBitmap old maxSize " + 2073600);
                Log.d("hi","mBitmap old isSize " + isSize);
                // The sample size is the pixel ratio truncated, minus one. Ratios under 2 give 0,
                // which BitmapFactory treats as 1: 1920 x 1200 is 2,304,000 pixels, ratio 1.11, so
                // the decode is full size. The decoder rounds larger values down to a power of
                // two: 8000 x 6000 gives ratio 23.1, inSampleSize 22, and a decode at 1/16 per
                // side.
                if(isSize > 2073600){

                    double doubleSize = ((double) isSize / 2073600);
                    int intSampleSize = (int)doubleSize;
                    Log.d("hi","doubleSampleSize " + doubleSize);
                    Log.d("hi","intSampleSize " + intSampleSize);
                    options.inSampleSize = intSampleSize-1;
                }
                else{
                    options.inSampleSize = 1;
                }
                // The second decode reads pixels at the chosen sample size into the shared bitmap
                // field. A null result ends the task with imageData unchanged.
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(imagePath, options);
                if(bitmap == null){
                    return null;
                }

                File f = new File(imagePath);
                Matrix m = new Matrix();
                int degrees = LanguageHelper.getRotationDegrees(f);
                m.postRotate(degrees);
                // Rotation by the file's reported degrees happens after decoding; with 0 degrees
                // createBitmap still allocates a second bitmap of the decoded size, so two copies
                // are in memory until the recycle below.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                Log.d("hi","mBitmap new getWidth" + rotatedBitmap.getWidth());
                Log.d("hi","mBitmap new getHeight" + rotatedBitmap.getHeight());

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // JPEG quality 40 out of 100 keeps the upload small at some cost in detail.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);

                byte[] byteArray = bos.toByteArray();

                // NO_PADDING drops trailing '=' characters; for example, 2 bytes encode to 3
                // characters instead of 4.
                imageData = Base64.encodeToString(byteArray, Base64.NO_PADDING);
                imageData.replace(" ","");;
                // Without NO_WRAP, Base64 inserts a line break every 76 characters. Removing \r
                // and \n leaves one continuous string for the JSON payload.
                imageData = imageData.replaceAll("\r","").replaceAll("\n","");
                // Only the rotated copy is recycled; the field bitmap keeps the sampled decode.
                rotatedBitmap.recycle();
            }

            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Flips between expanded and collapsed. Expanding shows the blocker and keeps scrolling
     * blocked; collapsing hides the blocker and re-enables scrolling. The keyboard is hidden in
     * both directions.
     */
    public void togglePanel(){

        if(panelCollapsed){

            blockerLayout.setVisibility(View.VISIBLE);
            touchBlocked = true;
            panelCollapsed = false;
            utils.hideKeyboard();

            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        else{

            blockerLayout.setVisibility(View.GONE);
            touchBlocked = false;
            panelCollapsed = true;
            utils.hideKeyboard();

            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent intent) {

        // The panel is flipped for every result, including cancelled ones and results from other
        // request codes.
        togglePanel();

        // The camera has written to photoUri. The full image is read back, rotated by the file's
        // reported degrees and shown, and then Glide loads imagePath into the same preview with a
        // cross-fade. An IOException stops before ImageEncodeTask is started, so imageData is not
        // produced.
        if (requestCode == 101 && resultCode == RESULT_OK) {

            try {

                bitmap = MediaStore.Images.Media.getBitmap(appContext.getContentResolver(), photoUri);
                File f = new File(imagePath);
                Matrix m = new Matrix();
                int degrees = LanguageHelper.getRotationDegrees(f);
                m.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                imagePreview.setImageBitmap(bitmap);

                RequestBuilder<Drawable> thumbnailRequest = Glide.with(appContext).load(imagePath);
                thumbnailRequest.transition(DrawableTransitionOptions.withCrossFade());
                thumbnailRequest.apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(imagePreview);

                // A fresh task each time, since an AsyncTask instance can be executed only once;
                // submitPost waits on the latest one.
                imageTask = new ImageEncodeTask();
                imageTask.execute();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only a non-null data intent is required here; its uri is mapped to a file path for
        // preview and encoding.
        if (requestCode == 300 && intent != null) {

            UriPathResolver uriPathResolver = new UriPathResolver();
            Uri uri=intent.getData();

            // Reset first, so a resolver exception leaves an empty path and returns before any
            // preview or encoding starts.
            imagePath = "";
            try {

                // For uris the resolver cannot map, imagePath may end up null or empty.
                // ImageEncodeTask then decodes nothing and leaves imageData unset.
                imagePath = UriPathResolver.getPathFromUri(appContext, uri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return;
            }

            RequestBuilder<Drawable> thumbnailRequest = Glide.with(appContext).load(imagePath);
            thumbnailRequest.transition(DrawableTransitionOptions.withCrossFade());
            thumbnailRequest.apply(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imagePreview);

            imageTask = new ImageEncodeTask();
            imageTask.execute();
        }
    }

    /**
     * Creates an empty, uniquely named file such as JPEG_<timestamp>_<random digits>.jpg in the
     * app's external pictures folder and records its path in imagePath as a side effect. On
     * IOException it returns null and imagePath keeps its old value.
     */
    private File createImageFile() {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            imagePath = image.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.send_page_menu, menu);
        return true;
    }

    /**
     * The toolbar's post action is the only caller of submitPost.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_post) {

            submitPost();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d("hi","onRequestPermissionsResult requestCode " + requestCode);

        // Camera and storage grants continue the photo capture flow
        if(requestCode == 100 || requestCode == 200){

            // Only a granted first result re-runs takePhoto, which then checks the next missing
            // permission; a denial ends the flow without a message.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                takePhoto();
            }
        }
    }

    /**
     * Decides what to send from the draft. Text containing HTML is rejected with a dialog. An
     * image without text asks for confirmation and then sends the image only. An image with text
     * uploads the image first and the text follows after upload. Text alone goes straight to
     * sendPost, and an empty draft does nothing.
     */
    private void submitPost() {

        utils.hideKeyboard();

        // A picked photo still being encoded is waited for, so the post carries its imageData.
        if(imageTask != null){
            try {
                // get() blocks the calling thread until encoding ends. If it throws, submission
                // continues with whatever imageData holds.
                imageTask.get();
            } catch (Exception e) {
            }
        }

        boolean isImageSet;

        // An image the server has already accepted no longer counts, so a submit after a failed
        // post sends only the text, with the stored uploadedImageId.
        isImageSet = imageData != null && !pictureUploaded;
        if(isImageSet){

            isImageSet = !imageData.isEmpty();
        }

        String messageString = messageEditText.getText().toString();

        if(LanguageHelper.containsHtml(messageString)){

            htmlErrorDialog = new AlertDialog.Builder(this).create();
            htmlErrorDialog.setMessage(getResources().getString(R.string.htmlError));
            htmlErrorDialog.show();
            return;
        }

        boolean isMessageSet       = !messageString.isEmpty();

        if(isImageSet && !isMessageSet ){

            AlertDialog.Builder builderNurBild = new AlertDialog.Builder(this);
            builderNurBild.setMessage(R.string.nurbildposten);
            builderNurBild.setCancelable(true);
            builderNurBild.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builderNurBild.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    sendImage(true);
                }
            });

            confirmDialog = builderNurBild.create();
            confirmDialog.show();

            // All three buttons are recolored after show(), since the dialog's buttons are looked
            // up only once it is displayed.
            confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.darkBlue));
            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.darkBlue));
            confirmDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.darkBlue));
        }
        else if(isImageSet && isMessageSet){

            sendImage(false);
        }
        else if(!isImageSet && isMessageSet){

            sendPost();
        }
    }

    /**
     * Uploads imageData as the first step of posting, and returns at once while an earlier upload
     * is still running. The JSON carries the session user id and password, the post-type flags and
     * onlyImage, and is Base64-encoded with NO_WRAP into the single "post" form field.
     */
    public void sendImage(boolean onlyImage) {

        String messageString = messageEditText.getText().toString();

        if(imageRequest != null && imageRequest.isRunning){

            return;
        }

        imageRequest = new NetworkRequest(this,appContext);
        imageRequest.context = appContext;
        imageRequest.setActivity(this);

        imageRequest.url = getString(R.string.server_url) + "/service_v1.php";
        imageRequest.requestName = "postImage" ;

        JSONObject pJson;

        try {

            utils.getDeviceLanguage();

            pJson = new JSONObject();
            pJson.put("index", "sendImage");
            pJson.put("userId", MainActivity.userSession.userId);
            pJson.put("userPw", MainActivity.userSession.userPw);
            pJson.put("isMessage", isMessage);
            pJson.put("isSubMessage", isSubMessage);
            pJson.put("isFeed", isFeed);
            pJson.put("imageData", imageData);
            pJson.put("onlyImage", onlyImage);
        } catch (JSONException e) {
            // A JSON error returns before the progress dialog or the upload flag is touched, so
            // nothing is left waiting.
            return;
        }

        String jsonString = pJson.toString();

        progressDialog.setMessage(getResources().getString(R.string.bildhochladen));
        progressDialog.show();
        // Set before execute() so onRequestFinished routes the reply to handleImageUploadResult.
        isImageUploading = true;

        byte[] encoded = Base64.encode(jsonString.getBytes(), Base64.NO_WRAP);
        String jsonStringEncoded = new String(encoded, Charset.forName("UTF-8"));

        imageRequest.params = new HashMap<String, String>();
        imageRequest.params.put("post", jsonStringEncoded);

        imageRequest.execute();
    }

    /**
     * Expects the first array element to hold JSON text such as {"status":true,"pictureId":"42"}.
     * A parse error, a false status or a missing pictureId hides the progress dialog and shows the
     * generic error. On success the progress dialog stays up, and sendPost reuses it with a new
     * message.
     */
    private void handleImageUploadResult(JSONArray uploadedImage) {

        String responseText;
        boolean sStatus = false;

        Log.d("hi","uploadedImage " + uploadedImage);

        JSONObject jsonImageObject;

        try {

            responseText        = uploadedImage.get(0).toString();
            jsonImageObject     = new JSONObject(responseText);
            sStatus             = jsonImageObject.getBoolean("status");
        } catch (JSONException e) {

            // The progress dialog is not cancelable, so it is hidden on each error path.
            Log.d("hi","uploadedImage 1 JSONException " + e);
            progressDialog.hide();
            errorDialog = new AlertDialog.Builder(SendPage.this).create();
            errorDialog.setMessage(getResources().getString(R.string.error));
            errorDialog.show();
            return;
        }

        if(!sStatus){

            progressDialog.hide();
            errorDialog = new AlertDialog.Builder(SendPage.this).create();
            errorDialog.setMessage(getResources().getString(R.string.error));
            errorDialog.show();
        }
        else{

            Log.d("hi","sStatus " + sStatus);


            try {

                uploadedImageId = jsonImageObject.getString("pictureId");

            } catch (JSONException e) {

                Log.d("hi","uploadedImage 2 JSONException " + e);
                progressDialog.hide();
                errorDialog = new AlertDialog.Builder(SendPage.this).create();
                errorDialog.setMessage(getResources().getString(R.string.error));
                errorDialog.show();
                return;
            }

            // Set before sendPost, so a later submit or back press treats the image as delivered.
            pictureUploaded = true;
            sendPost();
        }

    }

    /**
     * Feed posts broadcast "getNewPosts" to the "android.intent.action.CommunityPage" action, and
     * all other posts broadcast "getNewMessages" to receiverAction. The page then closes through
     * onBackPressed, which skips confirmation because onRequestFinished has already set postSent.
     */
    public void finishPosting(){

        if(isFeed){

            Intent intent = new Intent("android.intent.action.CommunityPage");
            intent.putExtra("functionName", "getNewPosts");
            appContext.sendBroadcast(intent);
        }
        else{

            Intent intent = new Intent(receiverAction);
            intent.putExtra("functionName", "getNewMessages");
            appContext.sendBroadcast(intent);
        }
        onBackPressed();
    }

    /**
     * Sends the text post, either after an accepted image upload or on its own. It carries
     * uploadedImageId, the thread position extras and the receivers, and like sendImage it returns
     * at once while a previous post request is running.
     */
    public void sendPost() {

        if(postRequest != null && postRequest.isRunning){

            return;
        }

        postRequest = new NetworkRequest(this,appContext);
        postRequest.context = appContext;
        postRequest.setActivity(this);

        postRequest.url = getString(R.string.server_url) + "/service_v1.php";
        postRequest.requestName = "createPost" ;

        String messageString = messageEditText.getText().toString();

        String language = userLanguage;
        int sessionLanguage = MainActivity.userSession.language;
        // The session language wins unless it is -1. For example, a session language of 3 is sent
        // as "3", while -1 falls back to the device language, so the userLanguage default assigned
        // above is always replaced.
        if(sessionLanguage == -1){

            language = utils.getDeviceLanguage();
        }
        else{

            language = sessionLanguage + "";
        }

        String pJsonStringToPost;

        try {

            JSONObject pJson = new JSONObject();
            pJson.put("index", "sendPost");
            pJson.put("userId", MainActivity.userSession.userId);
            pJson.put("userPw", MainActivity.userSession.userPw);
            pJson.put("userLanguage", language);
            pJson.put("image", uploadedImageId);
            pJson.put("feedId", feedId);
            pJson.put("lastMessageId", lastMessageId);
            pJson.put("lastPosition", lastPosition);
            pJson.put("text", messageString);
            // Without receivers, the field is sent as an empty string rather than an empty object.
            if(friendsObject != null){

                String pJsonStringFrinds = friendsObject.toString();
                Log.d("hi","mFrindsObject " + friendsObject);
                Log.d("hi","pJsonStringFrinds " + pJsonStringFrinds);
                pJson.put("frindsObject", friendsObject);
            }
            else{
                pJson.put("frindsObject", "");
            }
            pJsonStringToPost = pJson.toString();
        } catch (JSONException e) {

            errorDialog = new AlertDialog.Builder(SendPage.this).create();
            errorDialog.setMessage(getResources().getString(R.string.error));
            errorDialog.show();
            return;
        }

        if(isFeed){

            progressDialog.setMessage(getResources().getString(R.string.beitragwirderstellt));
        }
        else{

            progressDialog.setMessage(getResources().getString(R.string.kommentarwirderstellt));
        }
        progressDialog.show();
        // Set before execute() so onRequestFinished routes the reply to handlePostResponse.
        isPostUploading = true;

        // Same encoding as in sendImage, but built with the platform default charset; Base64
        // output is plain ASCII, so the resulting text is the same.
        byte[] encoded = Base64.encode(pJsonStringToPost.getBytes(), Base64.NO_WRAP);
        String pJsonStringEncoded = new String(encoded);

        postRequest.params = new HashMap<String, String>();
        postRequest.params.put("post", pJsonStringEncoded);

        postRequest.execute();
    }

    /**
     * Parses the first element as handleImageUploadResult does, but needs only "status". For
     * message or sub-message posts it first broadcasts "reloadeMessages" with the thread extras
     * and uploadedImageId to receiverAction; finishPosting then sends its own broadcast and closes
     * the page.
     */
    private void handlePostResponse(JSONArray uploadedPost) {

        String responseText;
        boolean sStatus = false;

        Log.d("hi","uploadedPost " + uploadedPost);

        JSONObject jsonPostObject;

        try {

            responseText = uploadedPost.getString(0);
            jsonPostObject = new JSONObject(responseText);
            sStatus = jsonPostObject.getBoolean("status");
        } catch (JSONException e) {

            Log.d("hi","JSONException " + e);
            progressDialog.hide();
            errorDialog = new AlertDialog.Builder(SendPage.this).create();
            errorDialog.setMessage(getResources().getString(R.string.error));
            errorDialog.show();
            return;
        }

        // On a false status the progress dialog is hidden and the error is shown.
        if(sStatus){

            if (isMessage || isSubMessage) {

                Intent intent = new Intent(receiverAction);
                intent.putExtra("functionName", "reloadeMessages");
                intent.putExtra("mFeedId", feedId);
                intent.putExtra("lastMessageId", lastMessageId);
                intent.putExtra("lastPosition", lastPosition);
                intent.putExtra("userLanguage", userLanguage);
                intent.putExtra("uploadedImageId", uploadedImageId);
                appContext.sendBroadcast(intent);
            }
            finishPosting();
        }
        else{

            progressDialog.hide();
            errorDialog = new AlertDialog.Builder(SendPage.this).create();
            errorDialog.setMessage(getResources().getString(R.string.error));
            errorDialog.show();
        }
    }

    /**
     * Method to be able to ask user for permission to access elements. This is called from either takePhoto() or pickFromGallery()
     *
     * @param intent Contains request code as well as which permission is being requested for.
     */
    private void requestPermission(Intent intent){


        permissionIntent = intent;
        // A new task each time, since an AsyncTask instance can be executed only once.
        permissionTask = new PermissionRequestTask();
        permissionTask.execute();
    }
}
