/*
 * Callback that reports a list position together with its checked state.
 */
package com.alraria.AlraRiaControl;

public interface OnItemCheckClickListener {
    public void onItemClick(int position, boolean IsChecked);
}
