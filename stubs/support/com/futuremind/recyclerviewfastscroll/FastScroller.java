// Stands in for the futuremind recyclerviewfastscroll FastScroller: touching or dragging along it scrolls its RecyclerView to that share of the list.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Shows no handle or bubble, unlike the library's scroller.
 */
public class FastScroller extends LinearLayout {
    private RecyclerView recyclerView;

    public FastScroller(Context context) { super(context); }
    public FastScroller(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setRecyclerView(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        float share = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        recyclerView.scrollToPosition(Math.round(share * (recyclerView.getAdapter().getItemCount() - 1)));
        return true;
    }
}
