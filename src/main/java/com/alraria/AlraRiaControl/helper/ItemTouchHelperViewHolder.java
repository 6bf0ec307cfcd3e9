package com.alraria.AlraRiaControl.helper;

/**
 * Implemented by a view holder that marks its row while it is dragged or swiped.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when a drag or swipe of the row starts.
     */
    void onItemSelected();

    /**
     * Called when the drag or swipe of the row has ended.
     */
    void onItemClear();
}
