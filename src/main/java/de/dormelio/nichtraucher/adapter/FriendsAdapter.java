/*
 * Binds a list of friends to rows showing a display name and an avatar, and opens a friend's
 * profile when either one is tapped. Holders here are recycled, so each bind sets the avatar in
 * both branches: it either starts a Glide request or clears any earlier one and shows the default
 * icon. The profile page receives only the friend's id and a "reloade" extra of "true", not the
 * full data the feed passes. Avatar URLs are built from server_url, "/proBilder/", the image id
 * and "_c_c.jpg", and are cached on disk.
 */
package de.dormelio.nichtraucher.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import de.dormelio.nichtraucher.ProfilePage;
import de.dormelio.nichtraucher.R;
import de.dormelio.nichtraucher.model.FriendItem;
import de.dormelio.nichtraucher.tools.ViewClickListener;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter <FriendViewHolder> {

    /**
     * Used to start the profile page, as Glide's context and to read the server URL; inflation
     * uses the parent's context instead.
     */
    private Context context;
    public List <FriendItem> items;

    public FriendsAdapter(Context context, List <FriendItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frind_page_item, parent, false);
        return new FriendViewHolder(itemView);
    }

    /**
     * NEW_TASK lets startActivity run from a context that is not an Activity.
     */
    private void openProfile( int beitragPosition ) {

        Intent intent = new Intent( context, ProfilePage.class);
        intent.putExtra("id", items.get( beitragPosition ).getId());
        intent.putExtra("reloade","true");
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( intent);

    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, int position ) {

        Log.e("FrindsAdapter","onBindViewHolder position "+ position );
        // Captured for the listeners, which read items at click time, so the list must still hold
        // the same friend at that index.
        final int beitragPosition = position;

        // The display name is parsed as HTML, so markup in it is rendered as styled text.
        holder.userName.setText( Html.fromHtml( items.get(beitragPosition).getDisplayName() ) );

        holder.userName.setOnClickListener( new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                openProfile( beitragPosition );
            }
        });

        holder.userImage.setOnClickListener( new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                openProfile( beitragPosition );
            }
        });

        holder.moreRoot.setOnClickListener( new ViewClickListener() {
            @Override
            public void onViewClick(View v) {

            }
        });

        holder.moreImage.setOnClickListener( new ViewClickListener() {
            @Override
            public void onViewClick(View v) {

            }
        });
        // Hidden on every bind, so a recycled row never shows it.
        holder.moreImage.setVisibility( View.GONE );

        // When an avatar fails to load, the default user icon is set in its place.
        RequestListener listener = new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                holder.userImage.setImageResource( R.drawable.ic_user );
                return true; // handled: Glide leaves the icon in place
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        // An id of "0" means the friend has no avatar.
        if ( !items.get(beitragPosition).getImageIdUser().equals("0") ) {

            RequestBuilder userImageRequest = Glide.with( context)
                    .load( context.getString(R.string.server_url) + "/proBilder/" + items.get(beitragPosition).getImageIdUser() + "_c_c.jpg" )
                    .apply( new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL) );
            userImageRequest.listener( listener );
            userImageRequest.into( holder.userImage );

        } else {
            // Clearing cancels any earlier request for this recycled view, so a late avatar of
            // another friend cannot replace the default icon set next.
            Glide.with( context ).clear( holder.userImage );
            holder.userImage.setImageResource( R.drawable.ic_user );
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
