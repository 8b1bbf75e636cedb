/*
 * Binds notification items into list rows and opens the matching message when a row is tapped.
 * Each row shows the item's timestamp as a German date-time, then the HTML-encoded name and a
 * reply text. It also shows an avatar that Glide loads from the server, or a default icon. Tapping
 * the name or the avatar calls openMessage. That method sends two broadcasts inside this app to
 * remove the notification, then starts MessagePage for the item's post. The public items list is
 * read by every bind and by getItemCount.
 */
package de.dormelio.nichtraucher.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import de.dormelio.nichtraucher.MessagePage;
import de.dormelio.nichtraucher.R;
import de.dormelio.nichtraucher.model.NotificationItem;
import de.dormelio.nichtraucher.tools.ClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView.Adapter for the notification list.
 */
public class NotificationAdapter extends RecyclerView.Adapter<FriendViewHolder> {
    private Context context;
    public List<NotificationItem> items;

    public NotificationAdapter(Context context, List<NotificationItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frind_page_item,parent,false);
        return new FriendViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FriendViewHolder holder, final int position) {
        Log.e("NotificationAdapter", "onBindViewHolder position " +position);
        // The timestamp string holds epoch milliseconds, so "1000" becomes one second after
        // 1970-01-01. A non-numeric or null value makes Long.parseLong throw.
        String stringDate = items.get(position).getTimestamp();
        Log.e("NotificationAdapter", "stringDate " + stringDate);

        // Locale.GERMANY only sets the format symbols; the time zone stays the device default.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);

        Date date = new Date();
        date.setTime(Long.parseLong(stringDate));
        Log.e("NotificationAdapter", "dateBT " + date.toString());

        // The name is HTML-encoded so that characters like "<" show as text under Html.fromHtml. A
        // null name prints as "null", and the leading <br> puts the name on a second line below
        // the date.
        String userStatus = "<br>"+TextUtils.htmlEncode(String.valueOf(items.get(position).getName()))+" "+context.getString(R.string.hatdirgeantwortet);

        String outString = sdf.format(date) + userStatus;
        holder.userName.setText(Html.fromHtml(outString));

        // The listener captures the position at bind time; openMessage reads the list at that
        // index when tapped.
        holder.userName.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                openMessage(position);
            }
        });
        holder.userImage.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                openMessage(position);
            }
        });


        holder.moreRoot.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        holder.moreImage.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        holder.moreImage.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Attached to the image request below, so a failed load shows the default user icon.
        RequestListener requestListener = new RequestListener(){
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                holder.userImage.setImageResource(R.drawable.ic_user);
                return true; // handled: Glide leaves the icon in place
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        // An image id of "0" skips loading and shows the default user icon, so a recycled row
        // keeps no other user's image. A null id throws here.
        if (!items.get(position).getImageId().equals("0")) {
            // The URL is built as server_url + "/proBilder/" + imageId + "_c_c.jpg".
            String imageUrl = context.getString(R.string.server_url) + "/proBilder/" + items.get(position).getImageId() + "_c_c.jpg";

            // DiskCacheStrategy.ALL caches both the downloaded and the decoded image on disk, so
            // reopening the list need not fetch again.
            Glide.with(context).load(imageUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).listener(requestListener).into(holder.userImage);
        } else {
            // Clearing cancels any pending load for this recycled view, so a late result cannot
            // replace the default icon.
            Glide.with(context).clear(holder.userImage);
            holder.userImage.setImageResource(R.drawable.ic_user);
        }
    }

    private void openMessage(int position) {
        // Each broadcast is restricted with setPackage, so only this app's receivers get it. This
        // one identifies the notification by its timestamp.
        Intent broadcastIntentRemove = new Intent("android.intent.action.MAIN");
        broadcastIntentRemove.putExtra("functionName", "removeNotification");
        broadcastIntentRemove.putExtra("notificationId", items.get(position).getTimestamp());
        broadcastIntentRemove.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntentRemove);

        // This second broadcast names the row by its adapter position, sent as a string.
        Intent broadcastIntentRemove2 = new Intent("android.intent.action.NotificationPage");
        broadcastIntentRemove2.putExtra("functionName", "removeNotification");
        broadcastIntentRemove2.putExtra("removeId", ""+position);
        broadcastIntentRemove2.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntentRemove2);

        Intent intent = new Intent(context, MessagePage.class);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", items.get(position).getPostId());
        intent.putExtra("isPush", true);
        intent.putExtra("fromMainPage", true);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
