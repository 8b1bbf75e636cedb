/*
 * Holds a friend row's name, avatar and more-button views, found by id once in the row passed to
 * the constructor so that FriendsAdapter can bind them directly.
 */
package de.dormelio.nichtraucher.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dormelio.nichtraucher.R;

class FriendViewHolder extends RecyclerView.ViewHolder {

    public TextView userName;
    public ImageView userImage;
    /**
     * Both more views get click listeners in FriendsAdapter, which also hides moreImage.
     */
    public RelativeLayout moreRoot;
    public ImageView moreImage;

    FriendViewHolder(View itemView) {

        super( itemView );
        userName = (TextView) itemView.findViewById( R.id.benutzerName);
        userImage = (ImageView) itemView.findViewById( R.id.benutzerImage);
        moreRoot = (RelativeLayout) itemView.findViewById( R.id.moreImageRoot);
        moreImage = (ImageView) itemView.findViewById( R.id.moreImage);

    }
}
