/*
 * Binds a list of SelectMusicFeedItem entries into RecyclerView rows whose controls depend on each
 * item's type, its flag bits and the adapter's edit, drag and swipe switches. The grid flag given
 * at construction picks one layout for every row. onBindViewHolder then shows or hides the
 * artwork, a play button, and the delete and rename buttons for each item. Taps on a row, its
 * delete toggle or its rename button go to the OnItemCheckClickListener set through
 * setOnItemCheckClickListener; the play button instead sends a REST path through
 * SendRESTMessageService. Cover art bitmaps are looked up in NowPlaying.mapOfSmallCoverArts by
 * album ID.
 */
package com.alraria.AlraRiaControl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alraria.AlraRiaControl.helper.ItemTouchHelperAdapter;
import com.alraria.AlraRiaControl.helper.ItemTouchHelperViewHolder;

import java.util.List;

class SelectMusicRecyclerViewAdapter
        extends RecyclerView.Adapter<SelectMusicRecyclerViewAdapter.CustomViewHolder>
        implements ItemTouchHelperAdapter {
    /**
     * Compared with getItemType() in onBindViewHolder; any other type falls into the iconized-list
     * branch.
     */
    private final int SIMPLE_ITEM = 0;
    private final int ICONIZED_ITEM = 1;
    private final int GRID_ITEM = 2;
    /**
     * Bit masks tested against getItemFlags(), each on its own, so an item can carry several; for
     * example flags 0x00008020 give isPlaylist and allowDelete true and allowRename false.
     */
    private static final int IS_PLAYLIST = 0x00000020;
    private static final int ALLOW_DELETE = 0x00008000;
    private static final int ALLOW_RENAME = 0x00100000;

    /**
     * Receives the adapter position of a tapped row, with true only for the rename button;
     * handlers call it without a null check, so it must be set before any row can be tapped.
     */
    OnItemCheckClickListener onItemCheckClickListener;

    private Context mContext;
    /**
     * Fixed at construction; onCreateViewHolder uses it to choose the layout for all rows,
     * whatever the viewType.
     */
    private boolean grid;
    private boolean isDragEnabled = false;
    private boolean isSwipeEnabled = false;
    /**
     * Read only while binding, so rows must be rebound after a change before the edit buttons
     * appear or vanish.
     */
    private boolean isEditEnabled = false;
    private AsyncTask<Integer, Void, Void> queryTask;
    private AsyncTask<Void, Void, Void> refreshTask;
    ArtworkIDToBitmapConverter imageConverter;

    /**
     * Held by reference; delete toggles write straight into these items, and click handlers read
     * from it at click time.
     */
    private List<SelectMusicFeedItem> selectMusicFeedItemList;

    SelectMusicRecyclerViewAdapter(Context context, List<SelectMusicFeedItem> selectMusicFeedItemList, boolean grid) {
        this.selectMusicFeedItemList = selectMusicFeedItemList;
        this.mContext = context;
        this.grid = grid;
    }

    @Override
    public boolean getDragEnabled() {
        return isDragEnabled;
    }

    @Override
    public boolean getSwipeEnabled() {
        return isSwipeEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        isDragEnabled = dragEnabled;
    }

    public void setEditEnabled(boolean isEditEnabled) {
        this.isEditEnabled = isEditEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        isSwipeEnabled = swipeEnabled;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (grid)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_music_grid_single, viewGroup, false);
        else
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_music_iconized_list, viewGroup, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int position) {
        SelectMusicFeedItem selectMusicFeedItem = selectMusicFeedItemList.get(position);

        boolean allowDelete;
        boolean allowRename;
        boolean isPlaylist;

        // Each mask is compared with itself, so all of its bits must be set; every mask here has
        // one bit, so this is a plain bit test.
        if ((selectMusicFeedItem.getItemFlags() & ALLOW_DELETE) == ALLOW_DELETE)
            allowDelete = true;
        else
            allowDelete = false;
        if ((selectMusicFeedItem.getItemFlags() & ALLOW_RENAME) == ALLOW_RENAME)
            allowRename = true;
        else
            allowRename = false;
        if ((selectMusicFeedItem.getItemFlags() & IS_PLAYLIST) == IS_PLAYLIST)
              isPlaylist = true;
        else
            isPlaylist = false;

        customViewHolder.meta0.setText(selectMusicFeedItem.getMeta0());

        // An empty second line is removed from the layout rather than left as a blank gap.
        if (selectMusicFeedItem.getMeta1().equals("")) {
            customViewHolder.meta1.setVisibility(View.GONE);
        } else {
            customViewHolder.meta1.setText(selectMusicFeedItem.getMeta1());
            customViewHolder.meta1.setVisibility(View.VISIBLE);
        }

        // Holders are recycled, and the simple branch below paints the row black with white text
        // and hides the artwork, so these defaults are restored first for every row.
        customViewHolder.itemView.setBackgroundColor(Color.WHITE);
        customViewHolder.meta0.setTextColor(Color.BLACK);
        customViewHolder.artwork.setVisibility(View.VISIBLE);

        // Simple items show only the text lines and none of the buttons or artwork.
        if (selectMusicFeedItem.getItemType() == SIMPLE_ITEM) {
            customViewHolder.artwork.setVisibility(View.GONE);
            customViewHolder.meta2.setVisibility(View.GONE);
            customViewHolder.playItem.setVisibility(View.GONE);
            customViewHolder.remove.setVisibility(View.GONE);
            customViewHolder.rename.setVisibility(View.GONE);
            customViewHolder.itemView.setBackgroundColor(Color.BLACK);
            customViewHolder.meta0.setTextColor(Color.WHITE);
         } else if (selectMusicFeedItem.getItemType() == GRID_ITEM) { // Grid
            // The album ID "None" selects the placeholder image, an empty ID hides the artwork,
            // and any other ID is used as a key into NowPlaying.mapOfSmallCoverArts.
            String albumID = selectMusicFeedItem.getAlbumCoverArtURI();
            if (albumID.equals("None"))
                customViewHolder.artwork.setImageDrawable(
                        ContextCompat.getDrawable(mContext, R.drawable.nocoverart_small));
            else if (!albumID.equals(""))
                customViewHolder.artwork.setImageBitmap(
                        NowPlaying.mapOfSmallCoverArts.get(albumID));
            else
                customViewHolder.artwork.setVisibility(View.GONE);
        } else {
            if (!selectMusicFeedItem.getMeta2().equals("")) {
                customViewHolder.meta2.setVisibility(View.VISIBLE);
                customViewHolder.meta2.setText(selectMusicFeedItem.getMeta2());
            } else
                customViewHolder.meta2.setVisibility(View.GONE);

            // Playlists swap the artwork for a play button that shows the cover art as its
            // background.
            if (isPlaylist) {
                customViewHolder.artwork.setVisibility(View.GONE);
                customViewHolder.playItem.setVisibility(View.VISIBLE);
                customViewHolder.playItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so the item used is the one now in
                        // that row; with zone 3 and item ID 17 the path is
                        // media/zones/3/play/17?addtoqueue=playnow, which the service puts after
                        // its API base.
                        String message = "media/zones/" + String.valueOf(NowPlaying.zoneID) +
                                "/play/" + selectMusicFeedItemList.get(customViewHolder.getAdapterPosition()).getItemID() +
                                "?addtoqueue=playnow";
                        sendQuickRESTMessage(message);
                    }
                });
                String albumID = selectMusicFeedItem.getAlbumCoverArtURI();
                if (!albumID.equals(""))
                    customViewHolder.playItem.setBackground(
                            new BitmapDrawable(mContext.getResources(), NowPlaying.mapOfSmallCoverArts.get(albumID)));
                else
                    customViewHolder.playItem.setBackground(
                            ContextCompat.getDrawable(mContext, R.drawable.nocoverart_small));
            } else
                customViewHolder.playItem.setVisibility(View.GONE);

            // In edit mode a deletable item replaces both the play button and the artwork with the
            // delete toggle, whose icon shows the item's current mark: red when marked for
            // deletion, green when not.
            if (isEditEnabled) {
                if (allowDelete) {
                    customViewHolder.playItem.setVisibility(View.GONE);
                    customViewHolder.artwork.setVisibility(View.GONE);
                    customViewHolder.remove.setVisibility(View.VISIBLE);
                    if (selectMusicFeedItem.getItemDelete())
                        customViewHolder.remove.setImageDrawable(
                                ContextCompat.getDrawable(mContext, R.drawable.red_button));
                    else
                        customViewHolder.remove.setImageDrawable(
                                ContextCompat.getDrawable(mContext, R.drawable.green_button));
                    customViewHolder.remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the item's delete mark in the shared list and updates the icon
                            // in place without rebinding, then reports the row with false.
                            SelectMusicFeedItem item = selectMusicFeedItemList.get(customViewHolder.getAdapterPosition());
                            if (item.getItemDelete()) {
                                item.setItemDelete(false);
                                customViewHolder.remove.setImageDrawable(
                                        ContextCompat.getDrawable(mContext, R.drawable.green_button));
                            } else {
                                item.setItemDelete(true);
                                customViewHolder.remove.setImageDrawable(
                                        ContextCompat.getDrawable(mContext, R.drawable.red_button));
                            }
                            onItemCheckClickListener.onItemClick(customViewHolder.getAdapterPosition(), false);
                        }
                    });
                } else
                    customViewHolder.remove.setVisibility(View.GONE);
                if (allowRename) {
                    customViewHolder.rename.setVisibility(View.VISIBLE);
                    customViewHolder.rename.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rename goes through the same listener and is told apart by the true
                            // flag.
                            onItemCheckClickListener.onItemClick(customViewHolder.getAdapterPosition(), true);
                        }
                    });
                } else
                    customViewHolder.rename.setVisibility(View.GONE);
            } else {
                // Outside edit mode the edit buttons are hidden, and the artwork follows the same
                // "None", empty or keyed-lookup rule as grid items.
                customViewHolder.remove.setVisibility(View.GONE);
                customViewHolder.rename.setVisibility(View.GONE);
                String albumID = selectMusicFeedItem.getAlbumCoverArtURI();
                if (albumID.equals("None"))
                    customViewHolder.artwork.setImageDrawable(
                            ContextCompat.getDrawable(mContext, R.drawable.nocoverart_small));
                else if (!albumID.equals(""))
                    customViewHolder.artwork.setImageBitmap(
                            NowPlaying.mapOfSmallCoverArts.get(albumID));
                else
                    customViewHolder.artwork.setVisibility(View.GONE);
            }
        }
        // While dragging or swiping is enabled, no row click listener is installed here.
        if (!isDragEnabled && !isSwipeEnabled) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemCheckClickListener.onItemClick(customViewHolder.getAdapterPosition(), false);
                }
            };
            customViewHolder.itemView.setOnClickListener(listener);
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    @Override
    public void onItemReallyMoved(int fromPosition, int toPosition) {
    }

    @Override
    public void onItemDismiss(int position) {
        // Only tells the RecyclerView that the row went; the backing list is not changed by this
        // method.
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return (selectMusicFeedItemList.size());
    }

    /**
     * Starts SendRESTMessageService with just the Message extra, so the service falls back to a
     * GET with no body.
     */
    void sendQuickRESTMessage(String message) {
        Intent sendREST = new Intent(mContext, SendRESTMessageService.class);
        sendREST.putExtra("Message", message);
        mContext.startService(sendREST);
    }

    void setOnItemCheckClickListener(OnItemCheckClickListener listener) {
        this.onItemCheckClickListener = listener;
    }

    /**
     * Looks up the row's views once so binding does no lookups; a view missing from the inflated
     * layout leaves its field null.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView meta0;
        TextView meta1;
        TextView meta2;
        ImageButton remove;
        ImageButton playItem;
        ImageView artwork;
        ImageButton rename;
        CustomViewHolder(View view) {
            super(view);
            meta0 = (TextView) view.findViewById(R.id.meta0);
            meta1 = (TextView) view.findViewById(R.id.meta1);
            meta2 = (TextView) view.findViewById(R.id.meta2);
            remove = (ImageButton) view.findViewById(R.id.remove);
            playItem = (ImageButton) view.findViewById(R.id.play_item);
            rename = (ImageButton) view.findViewById(R.id.rename);
            artwork = (ImageView) view.findViewById(R.id.coverart);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while it is selected; onItemClear sets it back to white, the same
            // default that binding uses for rows that are not simple.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.WHITE);
        }

    }
}
