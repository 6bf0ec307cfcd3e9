package com.alraria.AlraRiaControl.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Passes the drags and swipes of an ItemTouchHelper on to an ItemTouchHelperAdapter and its view
 * holders. Dragging and swiping are allowed only while the adapter says so.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * Position the dragged row started from and the last one it was moved to; fromPosition is -1
     * while no drag has moved a row.
     */
    private int fromPosition = -1;
    private int toPosition = -1;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mAdapter.getDragEnabled();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return mAdapter.getSwipeEnabled();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows drag up and down and swipe sideways, each only while the adapter allows it.
        int dragFlags = mAdapter.getDragEnabled() ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = mAdapter.getSwipeEnabled() ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The first step of a drag keeps where the row came from; every step updates where it is
        // now, so clearView can report the whole drag as one move.
        if (fromPosition == -1) {
            // The adapter position at the first step is the row's original place. For example,
            // dragging 2→3→4 later reports onItemReallyMoved(2, 4).
            fromPosition = source.getAdapterPosition();
        }
        toPosition = target.getAdapterPosition();
        // Returning true tells ItemTouchHelper the step was applied, so the drag goes on from the
        // new position.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // A swipe never sets fromPosition, so the clearView that follows it reports no move.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A drag or swipe has started on this row.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            }
        }
        // The base call runs after onItemSelected. The idle state is handled in clearView, not
        // here.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
        // The drag is over: the adapter gets the one real move, from the first position to the
        // last.
        if (fromPosition != -1) {
            mAdapter.onItemReallyMoved(fromPosition, toPosition);
            // Both positions are reset so the next drag starts fresh. A drag that never moved a
            // row leaves fromPosition at -1 and reports nothing.
            fromPosition = toPosition = -1;
        }
    }
}
