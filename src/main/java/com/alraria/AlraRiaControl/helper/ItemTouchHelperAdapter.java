package com.alraria.AlraRiaControl.helper;

/**
 * Implemented by an adapter whose rows can be dragged and swiped through
 * SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Whether rows may be dragged (long press) at the moment.
     */
    boolean getDragEnabled();

    /**
     * Whether rows may be swiped away at the moment.
     */
    boolean getSwipeEnabled();

    /**
     * Called for each step of a drag, to move the row on screen.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Called once when a drag ends, with the position the row started from and the one it was
     * dropped at.
     */
    void onItemReallyMoved(int fromPosition, int toPosition);

    /**
     * Called when a row is swiped away.
     */
    void onItemDismiss(int position);
}
