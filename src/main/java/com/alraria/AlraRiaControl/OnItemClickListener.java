/*
 * Receives the clicked row's position after the menu adapter's own click handling.
 */
package com.alraria.AlraRiaControl;

interface OnItemClickListener {
    void onItemClick(int position);
}
