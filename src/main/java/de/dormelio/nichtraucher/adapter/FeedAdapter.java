/*
 * Binds a list of feed posts to RecyclerView rows. Each row is either an ad banner or a post with
 * author, time, text, an optional picture and like, favourite, comment and reply controls.
 * onBindViewHolder reads per-item flags from the FeedModel (ad, enabled, filtered, compact, from
 * push) and uses them to choose visibility, layout params and which click handlers are wired.
 * Clicks either start ProfilePage, PicturePage or MessagePage with extras taken from the model, or
 * send broadcasts limited to the app's own package that carry a function name and a post id.
 * Avatars and post pictures are loaded with Glide from paths built on the server_url string.
 */
package de.dormelio.nichtraucher.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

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

import de.dormelio.nichtraucher.MessagePage;
import de.dormelio.nichtraucher.PicturePage;
import de.dormelio.nichtraucher.ProfilePage;
import de.dormelio.nichtraucher.R;
import de.dormelio.nichtraucher.model.FeedModel;
import de.dormelio.nichtraucher.tools.ViewClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedAdapter extends RecyclerView.Adapter <FeedViewHolder> {

    /**
     * Used to start activities, send broadcasts, read resources and strings, and as Glide's
     * context; the NEW_TASK flag set in the open methods lets startActivity work even when this is
     * not an Activity.
     */
    private Context context;
    /**
     * Indexed by position on every bind and again inside every click handler, so the entry at a
     * row's index must still be the same post when that row is tapped.
     */
    public List <FeedModel> items;

    public FeedAdapter(Context context, List <FeedModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching because RecyclerView adds the row itself; the same layout
        // serves both ad rows and post rows.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_page_item, parent, false);
        return new FeedViewHolder(itemView);
    }

    /**
     * messageTime must be Unix seconds as a decimal string, or Long.parseLong throws
     * NumberFormatException.
     */
    private String formatTime(String messageTime ) {

        // Current time in whole seconds, the same unit as messageTime.
        long unixTime = Math.round(Math.floor( ( new Date() ).getTime() /1000.0 ));
        long time = unixTime - Long.parseLong( messageTime);
        String mTimeString;

        // Integer division decides the branch: an age of 1800 s gives 30 and "30 min", 3659 s
        // gives 60 and "60 min", and 3660 s gives 61, so the absolute date is used.
        if (( time / 60 ) <= 60 ) {
            mTimeString = Math.round( time / 60 ) + " min";
        }else {
            // German locale, default time zone; the seconds are multiplied by 1000 because Date
            // takes milliseconds.
            SimpleDateFormat mDateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm", Locale.GERMANY);
            Date mDate = new Date();
            mDate.setTime(Long.parseLong( messageTime)*1000);
            mTimeString = mDateFormat.format( mDate);
        }

        return mTimeString;
    }

    /**
     * Sends "FavBeitrag" for post beitragId to the receiver registered for intentFilterName. The
     * MAIN action carries no position; any other action also gets the position as a string, which
     * its receiver has to parse back. setPackage limits delivery to this app.
     */
    private void sendFavBroadcast(int beitragPosition, String beitragId, Context context, String intentFilterName ) {

        if ( intentFilterName.equals("android.intent.action.MAIN")) {

            Intent intent = new Intent( intentFilterName );
            intent.putExtra("functionName", "FavBeitrag" );
            intent.putExtra("beitragId", "" + beitragId );
            intent.setPackage( context.getPackageName() );
            context.sendBroadcast( intent );

        }else {

            Intent intent = new Intent( intentFilterName );
            intent.putExtra("functionName", "FavBeitrag");
            intent.putExtra("beitragId", "" + beitragId );
            intent.putExtra("position", beitragPosition + "" );
            intent.setPackage( context.getPackageName() );
            context.sendBroadcast( intent );

        }
    }

    /**
     * Same extras and branching as sendFavBroadcast, but with the function name "likeBeitrag".
     */
    private void sendLikeBroadcast(int beitragPosition, String beitragId, Context context, String intentFilterName ) {

        if ( intentFilterName.equals("android.intent.action.MAIN")) {

            Intent intent = new Intent( intentFilterName );
            intent.putExtra("functionName", "likeBeitrag" );
            intent.putExtra("beitragId", "" + beitragId );
            intent.setPackage( context.getPackageName() );
            context.sendBroadcast( intent );

        } else {

            Intent intent = new Intent( intentFilterName );
            intent.putExtra("functionName", "likeBeitrag" );
            intent.putExtra("beitragId", "" + beitragId );
            intent.putExtra("position", beitragPosition + "" );
            intent.setPackage( context.getPackageName() );
            context.sendBroadcast( intent );

        }
    }

    /**
     * Opens the author's profile and passes everything the model holds about the author as extras:
     * identity, image, smoking figures, premium state and comment and helpful counters.
     */
    private void openProfile(Context context, int beitragPosition ) {

        Intent intent = new Intent( context, ProfilePage.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", items.get( beitragPosition ).getUserId() );
                intent.putExtra("name", items.get( beitragPosition ).getDisplayName() );
                intent.putExtra("image", items.get( beitragPosition ).getImageIdUser() );

                intent.putExtra("currentTime", items.get( beitragPosition ).getCurrentTime() );
                intent.putExtra("stopSmokeData", items.get( beitragPosition ).getStopSmokeData() );

                intent.putExtra("premium", items.get( beitragPosition ).getPremium() );
                intent.putExtra("currencyString", items.get( beitragPosition ).getCurrencyString() );
                intent.putExtra("ruckFallZigarette", items.get( beitragPosition ).getRelapseCigarette() );

                intent.putExtra("preisProSchachtel", items.get( beitragPosition ).getPricePerPack() );
                intent.putExtra("zigarettenProTag", items.get( beitragPosition ).getCigarettesPerDay()  );
                intent.putExtra("zeitProZigarette", items.get( beitragPosition ).getTimePerCigarette() );
                intent.putExtra("zigarettenProSchachtel", items.get( beitragPosition ).getCigarettesPerPack() );

                intent.putExtra("kommentare", items.get( beitragPosition ).getCommentsText() );
                intent.putExtra("subKommentare", items.get( beitragPosition ).getSubComments() );
                intent.putExtra("hilfreich", items.get( beitragPosition ).getHelpfulCount() );

        context.startActivity( intent);

    }
    /**
     * Starts PicturePage with only the picture id.
     */
    private void openPicture( String imageId ) {

        Intent intent = new Intent( context, PicturePage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra( "imageId", imageId );
        context.startActivity( intent);
    }

    /**
     * Opens the post's detail page with its id, its adapter position as a string, its raw JSON,
     * and the broadcast action name under the key "intentfilterReciever".
     */
    private void openMessage( int beitragPosition ) {

        Intent intent = new Intent( context, MessagePage.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra( "id", items.get( beitragPosition ).getId() );
        intent.putExtra( "position", beitragPosition + "" );
        intent.putExtra("data", items.get( beitragPosition ).getRawJson() );
        intent.putExtra("intentfilterReciever", items.get( beitragPosition ).getIntentFilterNameValue() );
        context.startActivity( intent);
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position ) {

        Log.e("FeedAdapter","onBindViewHolder position "+ position );
        // Holders are never reused, so icons, visibilities and layout params set for one post
        // cannot show up on another. Each bind therefore only sets what differs from the freshly
        // inflated layout.
        holder.setIsRecyclable( false );
        // Captured as final for the click handlers, which index items with it at click time.
        final int beitragPosition = position;
        Log.e("FeedAdapter","onBindViewHolder beitragPosition "+ beitragPosition );
        // Read once per bind; the handlers below use these captured values, not the model's values
        // at click time.
        final boolean isAd = items.get(position).isAd();
        final boolean isEnabled = items.get(position).isEnabled();
        final boolean isFiltered = items.get(position).isFiltered();
        final boolean isCompact = items.get(position).isCompact();

        // Ad rows reuse the post layout: the author is "Bot", the text comes from a string
        // resource, the time is "-", the info bar and picture are hidden and the banner is shown.
        if ( isAd ) {
            holder.itemLayout.setVisibility( View.VISIBLE );
            holder.replayButton.setVisibility( View.GONE );
            holder.userName.setText( "Bot" );
            holder.text.setText( context.getResources().getString( R.string.adinteresatn ) );
            holder.postTime.setText("-");

            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams( holder.feedInfo.getLayoutParams() );
            // Params of 0x0 placed below textLayout with no margins take the info bar out of the
            // row's height, in addition to setting it GONE.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( 0, 0 );
            layoutParams.addRule( RelativeLayout.BELOW, R.id.textLayout );
            layoutParams.setMargins( 0, 0, 0, 0 );
            layoutParams.setMarginStart( 0 );
            layoutParams.setMarginEnd( 0 );
            holder.feedInfo.setLayoutParams( layoutParams );
            holder.feedInfo.setVisibility( View.GONE );
            holder.textImage.setVisibility( View.GONE );
            holder.adView.setVisibility( View.VISIBLE );

            Log.e( "FeedAdapter","setAd" );

            // Apart from logging, the listener only makes the row visible once an ad has loaded.
            holder.adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Log.e( "FeedAdapter","setAd onAdClosed" );
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e( "FeedAdapter","setAd onAdFailedToLoad" );

                }

                @Override
                public void onAdLeftApplication() {
                    Log.e( "FeedAdapter","setAd onAdLeftApplication" );

                }

                @Override
                public void onAdLoaded() {
                    Log.e( "FeedAdapter","setAd onAdLoaded" );
                    holder.itemLayout.setVisibility( View.VISIBLE );
                }

                @Override
                public void onAdOpened() {
                    Log.e( "FeedAdapter","setAd onAdOpened" );
                }
            });
            // A new ad request is built and loaded each time an ad row is bound.
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.adView.loadAd( adRequest );

            // Returning here keeps every post binding below away from the ad row.
            return;
        }

        // Post rows hide the ad container.
        holder.adContainer.setVisibility( View.GONE );

        // Own posts hide the reply button, and non-compact rows hide it further down, so it can
        // only appear on compact rows of other users' posts.
        if ( items.get(beitragPosition).isOwnMessage() ) {

            holder.replayButton.setVisibility( View.GONE );

        }

        // Compact and filtered rows show the whole text and get a reply handler.
        if ( isCompact || isFiltered ) {

            holder.text.setMaxLines( 9999 );

            // Broadcasts "sendSubMessage" to the action returned by getIntentFilterIdValue, with
            // the author's id, image and name, limited to this app's package.
            holder.replayButton.setOnClickListener( new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    String mReturnString = "mReplayImage ";
                    mReturnString += items.get(beitragPosition).getIntentFilterIdValue();

                    Intent intent = new Intent( items.get(beitragPosition).getIntentFilterIdValue() );
                    intent.putExtra("functionName", "sendSubMessage" );
                    intent.putExtra("benutzerId", items.get(beitragPosition).getUserId() );
                    intent.putExtra("benutzerImage", items.get(beitragPosition).getImageIdUser() );
                    intent.putExtra("benutzerName", items.get(beitragPosition).getDisplayName() );
                    intent.setPackage( context.getPackageName() );
                    context.sendBroadcast( intent );
                }
            });

        }

        // getTime must hold Unix seconds as a string; see formatTime.
        holder.postTime.setText(  formatTime( items.get(beitragPosition).getTime() ));

        // The more button only shows a long toast with a dark blue background and white text.
        holder.moreButton.setOnClickListener( new ViewClickListener() {
            @Override
            public void onViewClick(View v) {

                Toast toast= Toast.makeText( context,
                        R.string.unterbeareitung, Toast.LENGTH_LONG);

                View toastView = toast.getView(); //This'll return the default View of the Toast.

                int colorFrom = context.getResources().getColor(R.color.darkBlue) ;
                // SRC_IN tints the toast's default background with the colour while keeping its
                // shape.
                toastView.getBackground().setColorFilter( colorFrom , PorterDuff.Mode.SRC_IN);

                TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
                toastMessage.setTextColor( Color.parseColor("#ffffff") );

                toast.show();
            }
        });

        // Like, favourite, comment and count views are wired only in non-compact rows.
        if ( !isCompact ) {

            // Only the liked and favourited icons are set here; otherwise the icon from the
            // inflated layout stays, which holds because holders are not reused.
            if ( items.get(beitragPosition).isLiked()) {
                holder.likeImage.setImageResource(R.drawable.ic_like_1 );
            }

            if ( items.get(beitragPosition).isFavorite() ) {
                holder.favImage.setImageResource(R.drawable.ic_fav_1 );
            }

            holder.replayButton.setVisibility( View.GONE );

            // The icon flips at once based on the model's isLiked. This handler does not change
            // the model, so the model keeps the state from before the click.
            holder.likeImage.setOnClickListener( new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    String mReturnString = "Like Beitrag beitragPosition";
                    mReturnString += beitragPosition;

                    if ( items.get(beitragPosition).isLiked() ) {
                        holder.likeImage.setImageResource(R.drawable.ic_like_0 );
                    }else {
                        holder.likeImage.setImageResource(R.drawable.ic_like_1 );
                    }

                    // Posts opened from a push report to the MAIN action with position 0 and
                    // update the count locally: with likes "5", a liked post shows 4 and an
                    // unliked post shows 6. getLikes must be a decimal string, or parseInt throws.
                    if ( items.get(beitragPosition).isFromPush() ) {
                        sendLikeBroadcast( 0, items.get(beitragPosition).getId(), context, "android.intent.action.MAIN");
                        int likes = Integer.parseInt( items.get(beitragPosition).getLikes() );
                        if ( items.get(beitragPosition).isLiked() ) {
                            likes--;
                        }else {
                            likes++;
                        }
                        holder.likeText.setText("" + likes);

                    } else {

                        // Enabled rows send the adapter position and leave the count text
                        // unchanged here.
                        if ( isEnabled ) {
                            sendLikeBroadcast(  beitragPosition, items.get(beitragPosition).getId(), context, items.get(beitragPosition).getIntentFilterNameValue() );
                        }else {
                            // Other rows update the count with the same ±1 rule. Instead of the
                            // adapter position, they send the position stored in the model
                            // (getIntentPosition, parsed as an int).
                            int likes = Integer.parseInt( items.get(beitragPosition).getLikes());
                            if ( items.get(beitragPosition).isLiked() ) {
                                likes--;
                            }else {
                                likes++;
                            }
                            holder.likeText.setText("" + likes);
                            sendLikeBroadcast(  Integer.parseInt( items.get(beitragPosition).getIntentPosition() ), items.get(beitragPosition).getId(), context, items.get(beitragPosition).getIntentFilterNameValue() );
                        }
                    }
                }
            });

            holder.favImage.setOnClickListener( new ViewClickListener() {
                @Override
                public void onViewClick(View v) {

                    String mReturnString = "Fav Beitrag beitragPosition";
                    mReturnString += beitragPosition;

                    // Same flow as the like handler but without a count: push posts go to MAIN
                    // with position 0, enabled rows send the adapter position, and other rows send
                    // getIntentPosition.
                    if ( items.get(beitragPosition).isFavorite() ) {

                        holder.favImage.setImageResource(R.drawable.ic_fav_0 );

                    }else {
                        holder.favImage.setImageResource(R.drawable.ic_fav_1 );
                    }

                    if ( items.get(beitragPosition).isFromPush() ) {

                        sendFavBroadcast( 0, items.get(beitragPosition).getId(), context, "android.intent.action.MAIN" );

                    }else {

                        if ( isEnabled ) {

                            sendFavBroadcast( beitragPosition, items.get(beitragPosition).getId(), context, items.get(beitragPosition).getIntentFilterNameValue() );
                        } else {

                            mReturnString = "mFeedModel.get(beitragPosition).getIntentFilterName ";
                            mReturnString += items.get(beitragPosition).getIntentFilterNameValue();

                            mReturnString = "mFeedModel.get(beitragPosition) ";
                            mReturnString += beitragPosition ;

                            sendFavBroadcast( Integer.parseInt( items.get(beitragPosition).getIntentPosition() ), items.get(beitragPosition).getId(), context, items.get(beitragPosition).getIntentFilterNameValue() );
                        }

                    }


                }
            });

            holder.bubbleImage.setOnClickListener( new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    // Filtered rows ignore taps on the comment icon; all other rows open the
                    // detail page.
                    if ( !isFiltered ) {
                        String mReturnString = "openDetailPage beitragPosition";
                        mReturnString += beitragPosition;

                        openMessage( beitragPosition );
                    }

                }
            });

            // Tapping the text does the same as tapping the comment icon.
            holder.text.setOnClickListener( new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    if ( !isFiltered ) {
                        String mReturnString = "openDetailPage beitragPosition";
                        mReturnString += beitragPosition;

                        openMessage( beitragPosition );
                    }

                }
            });

            // The counts are shown exactly as the model's strings.
            holder.likeText.setText( items.get(beitragPosition).getLikes() );

            holder.bubbleText.setText( items.get(beitragPosition).getCommentsCount() );

        }

        // Avatar and name open the profile in every post row, compact or not.
        holder.userImage.setOnClickListener( new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                openProfile( context, beitragPosition );
            }
        });

        holder.userName.setOnClickListener( new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                openProfile( context, beitragPosition);
            }
        });

        holder.textImage.setOnClickListener( new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // In compact or filtered rows the picture opens full screen; elsewhere it opens
                // the post's detail page.
                if ( isCompact || isFiltered ) {
                    openPicture( items.get( beitragPosition ).getImageIdText() );
                }else {
                    openMessage( beitragPosition );
                }

            }
        });

        // Name and text are parsed as HTML, so markup in them is rendered as styled text.
        holder.userName.setText( Html.fromHtml( items.get(beitragPosition).getDisplayName() ) );
        holder.text.setText( Html.fromHtml( items.get(beitragPosition).getText() ) );

        // Collapses the text view when the HTML renders to nothing, so no empty gap is left.
        if ( holder.text.getText().length() == 0 ) {
            holder.text.setHeight( 0 );

        }

        // On a failed avatar load the default user icon is set; returning false lets Glide
        // continue its own failure handling afterwards.
        RequestListener listener = new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                holder.userImage.setImageResource( R.drawable.ic_user );
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        // An id of "0" means no avatar: no request is made and the view keeps what the layout
        // gives it.
        if ( !items.get(beitragPosition).getImageIdUser().equals("0") ) {

            // DiskCacheStrategy.ALL keeps both the downloaded file and the decoded image on disk,
            // so binding the same avatar again avoids the network.
            RequestBuilder userImageRequest = Glide.with( context)
                    .load( context.getString(R.string.server_url) + "/proBilder/" + items.get(beitragPosition).getImageIdUser() + "_c_c.jpg" )
                    .apply( new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL) );
            userImageRequest.listener( listener );
            userImageRequest.into( holder.userImage );

        }

        // An id of "0" means the post has no picture.
        if ( !items.get(beitragPosition).getImageIdText().equals("0") ) { // show img
            holder.textImage.setVisibility( View.VISIBLE );

            // Pictures use the "/bilder/" path instead of "/proBilder/", and are center-cropped,
            // cross-faded in and cached on disk.
            RequestBuilder<Drawable> userImageRequest = Glide.with( context)
                    .load( context.getString(R.string.server_url) + "/bilder/" + items.get(beitragPosition).getImageIdText() + "_c_c.jpg" )
                    .apply( RequestOptions.centerCropTransform() );
            userImageRequest.transition( DrawableTransitionOptions.withCrossFade() );
            userImageRequest.apply(  new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL) ).into( holder.textImage );

            // Non-compact rows with a picture stop here and keep the info bar as the layout file
            // defines it.
            if ( !isCompact ) {
                return;
            }

            // Compact rows squeeze the info bar to 0x0 below the text, then hide it at the end of
            // the method.
            ViewGroup.MarginLayoutParams lp2 = new ViewGroup.MarginLayoutParams( holder.feedInfo.getLayoutParams() );

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams( 0, 0 );

            layoutParams2.addRule( RelativeLayout.BELOW, R.id.textLayout );
            layoutParams2.setMargins( 0,  0, 0, 0 );
            layoutParams2.setMarginStart( 0 );
            layoutParams2.setMarginEnd( 0 );

            holder.feedInfo.setLayoutParams( layoutParams2 );

        } else { // hide img

            // Without a picture the image view is shrunk to 1 px high and then given
            // RelativeLayout params with zero margins.
            ViewGroup.LayoutParams param = holder.textImage.getLayoutParams();
            param.height = 1;
            holder.textImage.setLayoutParams( param );

            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams( holder.textImage.getLayoutParams() );
            lp.setMargins( 0,  0, 0, 0 );
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( lp );
            holder.textImage.setLayoutParams( layoutParams );

            if ( !isCompact ) {

                // The dip values are converted to pixels for this screen: at density 2.0, 14 dp
                // becomes 28 px and 10 dp becomes 20 px, with the int cast truncating any
                // fraction.
                int X_MARGIN_CHAT_DYNAMIC = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());

                int BOTTOM_MARGIN_DYNAMIC = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

                // Non-compact rows without a picture place the info bar below the text with 14 dp
                // side margins and a 10 dp bottom margin, then return.
                ViewGroup.MarginLayoutParams lp2 = new ViewGroup.MarginLayoutParams( holder.feedInfo.getLayoutParams() );

                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams( lp2 );
                layoutParams2.addRule( RelativeLayout.BELOW, R.id.textLayout );
                layoutParams2.setMargins( 0,  0, 0, BOTTOM_MARGIN_DYNAMIC );
                layoutParams2.setMarginStart( X_MARGIN_CHAT_DYNAMIC );
                layoutParams2.setMarginEnd( X_MARGIN_CHAT_DYNAMIC );
                holder.feedInfo.setLayoutParams( layoutParams2 );

            }

            if ( !isCompact ) {
                return;
            }

            // Compact rows without a picture get the same 0x0 info bar as compact rows with one.
            ViewGroup.MarginLayoutParams lp2 = new ViewGroup.MarginLayoutParams( holder.feedInfo.getLayoutParams() );

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams( 0, 0 );
            layoutParams2.addRule( RelativeLayout.BELOW, R.id.textLayout );
            layoutParams2.setMargins( 0,  0, 0, 0 );
            layoutParams2.setMarginStart( 0 );
            layoutParams2.setMarginEnd( 0 );
            holder.feedInfo.setLayoutParams( layoutParams2 );

        }

        // Only compact rows reach this line; INVISIBLE keeps the info bar's already zero space
        // instead of removing the view.
        holder.feedInfo.setVisibility( View.INVISIBLE );

    }

    @Override
    public int getItemCount() {
        // One row per list entry, ad entries included.
        return items.size();
    }
}
