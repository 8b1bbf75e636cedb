/*
 * Holds every view of a feed row, looked up once when the holder is created so that each bind can
 * use the fields directly instead of searching the row. FeedAdapter reads and sets these public
 * fields, and the same holder serves ad rows (adContainer, adView) and post rows. Some field names
 * differ from their layout ids; for example, likeImage comes from likeImgae and moreButton from
 * moreImage. Each cast assumes the view in the row has exactly that type, otherwise construction
 * throws ClassCastException.
 */
package de.dormelio.nichtraucher.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import de.dormelio.nichtraucher.R;

class FeedViewHolder extends RecyclerView.ViewHolder {

    public TextView userName;
    public TextView text;
    public ImageView userImage;
    public RelativeLayout feedInfo;
    public ImageView likeImage;
    public ImageView textImage;
    public TextView likeText;
    public ImageView bubbleImage;
    public TextView bubbleText;
    public ImageView favImage;
    public TextView postTime;
    public RelativeLayout moreButton;
    public RelativeLayout itemLayout;
    public ImageView replayButton;

    /**
     * Used only by ad rows; post rows hide adContainer.
     */
    public LinearLayout adContainer;
    public AdView adView;

    FeedViewHolder(View v) {
        super( v );

        userName = (TextView) v.findViewById( R.id.benutzerName);
        text = (TextView) v.findViewById( R.id.benutzerText);
        userImage = (ImageView) v.findViewById( R.id.benutzerImage);
        feedInfo = (RelativeLayout) v.findViewById( R.id.feedInfo);
        likeImage = (ImageView) v.findViewById( R.id.likeImgae);
        textImage = ( ImageView ) v.findViewById(R.id.textImage );
        likeText = (TextView) v.findViewById( R.id.likeText);
        bubbleText = (TextView) v.findViewById( R.id.bubbleText);
        bubbleImage = (ImageView) v.findViewById( R.id.bubbleImgae);
        favImage = (ImageView) v.findViewById( R.id.favImage);
        postTime = (TextView) v.findViewById( R.id.postTime);
        moreButton = (RelativeLayout) v.findViewById( R.id.moreImage);
        itemLayout = (RelativeLayout) v.findViewById( R.id.layout);

        replayButton = (ImageView) v.findViewById( R.id.replayButton);

        adContainer = ( LinearLayout ) v.findViewById( R.id.adContainerFeedPage );
        RelativeLayout adl = ( RelativeLayout ) v.findViewById( R.id.adadContainerFeedPage );
        adView = ( AdView ) v.findViewById( R.id.adViewFeedPage );
    }

}
