/*
 * Binds each QueueFeedItem of a shared list to a queue row showing a title, an optional subtitle,
 * cover art, a playing marker, a spacer and, in edit mode, a move handle. Drag and swipe are
 * reported as enabled only in edit mode. A swipe removes the item locally and sends a delete for
 * its position. A drag reorders the local list step by step, while onItemReallyMoved sends the
 * move to the server. Row clicks go to the listener that QueueFragment sets, and
 * setPlayingQueueItem lets it move the playing mark.
 */
package com.alraria.AlraRiaControl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraria.AlraRiaControl.helper.ItemTouchHelperAdapter;
import com.alraria.AlraRiaControl.helper.ItemTouchHelperViewHolder;

import java.util.List;

/**
 * Adapter class to show the recyclerview of queue items, including song change, move items, or delete items on
 * initial creation and on the position passed
 */

class QueueRecyclerViewAdapter extends RecyclerView.Adapter<QueueRecyclerViewAdapter.CustomViewHolder> implements ItemTouchHelperAdapter {

    private List<QueueFeedItem> queueFeedItemList;
    private Context mContext;
    /**
     * Position of the last row bound with the playing flag set. QueueFragment clears this row
     * before it marks a new one, and the value starts at 0.
     */
    int playingPosition;
    private boolean editMode = false;
    private AsyncTask<Void, Void, Void> mqi;
    private AsyncTask<Integer, Void, Void> DQI;
    ArtworkIDToBitmapConverter imageConverter;
    private OnItemClickListener onItemClickListener;
    @Override
    public boolean getDragEnabled() {return editMode;}
    @Override
    public boolean getSwipeEnabled() {return editMode;}
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
    int[] fromToPosition = new int[2];
    private boolean startedMovingItem = false;

    QueueRecyclerViewAdapter(Context context, List<QueueFeedItem> queueFeedItemList, boolean editMode) {
        this.queueFeedItemList = queueFeedItemList;
        this.mContext = context;
        this.editMode = editMode;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The parent is passed without attaching, so the item XML's layout params are kept.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_queue_list, viewGroup, false); // Generic view
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        // Skip positions past the items currently in the list
        if (position < queueFeedItemList.size()) {
            QueueFeedItem queueFeedItem = queueFeedItemList.get(position);

            customViewHolder.line1.setText(queueFeedItem.getTitle());
            customViewHolder.line1.setSelected(true);
            // getSubTitle must not return null here. An empty subtitle hides the second line so
            // the title stands alone.
            if (queueFeedItem.getSubTitle().equals("")) {
                customViewHolder.line2.setVisibility(View.GONE);
            }
            else {
                customViewHolder.line2.setText(queueFeedItem.getSubTitle());
                customViewHolder.line2.setVisibility(View.VISIBLE);
            }
            // This is captured at bind time; a click reads the row's position when it comes, as
            // rows move without a rebind.
            final int adapterPosition = customViewHolder.getAdapterPosition();
            String coverArtURI = queueFeedItem.getAlbumCoverArtURI();
            // A null URI hides the image. A non-empty URI shows the cached small cover. An empty
            // URI shows the placeholder, except on the no-items row, which stays without art.
            if (coverArtURI == null) {
                customViewHolder.artwork.setVisibility(View.GONE);
            } else if (!coverArtURI.equals("")) {
                customViewHolder.artwork.setImageBitmap(NowPlaying.mapOfSmallCoverArts.get(coverArtURI));
                customViewHolder.artwork.setVisibility(View.VISIBLE);
            } else if (!queueFeedItem.getTitle().equals(mContext.getString(R.string.no_items))) {
                customViewHolder.artwork.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.nocoverart_small));
                customViewHolder.artwork.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.artwork.setVisibility(View.GONE);
            }
            if (queueFeedItem.getPlayingItem()) {
                customViewHolder.currSong.setVisibility(View.VISIBLE);
                playingPosition = adapterPosition;
            } else {
                customViewHolder.currSong.setVisibility(View.INVISIBLE); // keeps indent going
            }
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(customViewHolder.getAdapterPosition());
                }
            };
            customViewHolder.queueItem.setOnClickListener(listener);
            // No spacer before the end of the list or before a divider row.
            if (position + 1 == queueFeedItemList.size() || queueFeedItemList.get(position + 1).getTitle().equals("_divider")) {
                // For a list of three rows, row 2 never gets a spacer, and row 0 loses its spacer
                // when row 1 is titled _divider.
                customViewHolder.spacer.setVisibility(View.GONE);
            } else {
                customViewHolder.spacer.setVisibility(View.VISIBLE);
            }
            // The handle follows the edit flag at bind time, so a change of mode takes effect only
            // when rows are rebound.
            if (editMode) {
                customViewHolder.moveQueueBar.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.moveQueueBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // The item is removed locally first, then the server is told to delete the same index, so
        // both sides must hold the same order. With zone 1, swiping row 4 sends
        // zones/1/queue/delete/4.
        queueFeedItemList.remove(position);
        notifyItemRemoved(position);
        // Delete player queue item
        sendQuickRESTMessage ("zones/" + NowPlaying.zoneID + "/queue/delete/" + String.valueOf(position));
    }

    // This is used to move the queue items back and forth visually. The real change is sent in onItemReallyMoved
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Each step moves one item. Moving from 2 to 3 shifts the old row 3 up to position 2. No
        // message is sent here, so the steps of a drag cost no requests.
        queueFeedItemList.add(toPosition, queueFeedItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemReallyMoved(int fromPosition, int toPosition) {
        // Move player queue item
        sendQuickRESTMessage ("zones/" + NowPlaying.zoneID + "/queue/move/" + String.valueOf(fromPosition) + "/to/" + String.valueOf(toPosition));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != queueFeedItemList ? queueFeedItemList.size() : 0);
    }

    // Called by the queue fragment to mark or unmark the currently playing queue item
    void setPlayingQueueItem(int currentIndex, boolean songPlaying) {
        // Set queue item in view to playing item
        try {
            // An index out of range, such as -1, throws inside the try, and the call then changes
            // nothing. Otherwise only that row is redrawn.
            QueueFeedItem feedItem = queueFeedItemList.get(currentIndex);
            feedItem.setPlayingItem(songPlaying);
            notifyItemChanged(currentIndex);
        }
        catch (Exception ex) {
        }
    }

    class CustomViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        RelativeLayout queueItem;
        protected TextView line1, line2;
        protected ImageView artwork, currSong;
        protected LinearLayout spacer;
        protected ImageView moveQueueBar;

        CustomViewHolder(View view) {
            super(view);
            // The root of item_queue_list must be the RelativeLayout, which is the view that takes
            // the row click.
            queueItem = (RelativeLayout)view;
            line1 = (TextView) view.findViewById(R.id.volume_item_title);
            line2 = (TextView) view.findViewById(R.id.item_subtitle);
            artwork = (ImageView) view.findViewById(R.id.item_artwork);
            currSong = (ImageView)view.findViewById(R.id.currsong);
            spacer = (LinearLayout)view.findViewById(R.id.queue_list_spacer);
            moveQueueBar = (ImageView)view.findViewById(R.id.move_queue_item);
        }

        @Override
        public void onItemSelected() {
            // Light grey marks the row until onItemClear sets it back to white.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.WHITE);
        }
    }

    // Send the message through SendRESTMessageService
    void sendQuickRESTMessage(String message) {
        // The adapter's context starts the service, so deletes and moves are sent without waiting
        // for any result.
        Intent intent = new Intent(mContext, SendRESTMessageService.class);
        intent.putExtra("Message", message);
        mContext.startService(intent);
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
