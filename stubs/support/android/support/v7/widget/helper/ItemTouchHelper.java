// Stands in for the Android support library: turns a long-press drag across rows and a sideways swipe into its Callback's calls.
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper {
    public static final int UP = 1, DOWN = 1 << 1, LEFT = 1 << 2, RIGHT = 1 << 3, START = LEFT << 2, END = RIGHT << 2;
    public static final int ACTION_STATE_IDLE = 0, ACTION_STATE_SWIPE = 1, ACTION_STATE_DRAG = 2;

    private final Callback callback;
    private RecyclerView recyclerView;
    /** The row touched, and the row being dragged or swiped (with how). */
    private RecyclerView.ViewHolder pressed, selected;
    private int actionState;
    private float downX, downY;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (pressed != null && (callback.getMovementFlags(recyclerView, pressed) >> 16 & 0xff) != 0) {
                select(pressed, ACTION_STATE_DRAG);
            }
        }
    };

    public ItemTouchHelper(Callback callback) { this.callback = callback; }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) { return onTouch(e); }
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) { onTouch(e); }
        });
    }

    /** Follows one touch event; true while a row is being dragged or swiped. */
    private boolean onTouch(MotionEvent e) {
        boolean active = selected != null;
        float dx = e.getX() - downX, dy = e.getY() - downY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recyclerView.removeCallbacks(longPress);
                selected = null;
                downX = e.getX();
                downY = e.getY();
                pressed = holderUnder(downX, downY);
                if (pressed != null && callback.isLongPressDragEnabled()) {
                    recyclerView.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (actionState == ACTION_STATE_DRAG && selected != null) {
                    RecyclerView.ViewHolder target = holderUnder(e.getX(), e.getY());
                    if (target != null && target != selected) {
                        // While dragging, this stub calls onMove for any other row under the
                        // finger, ignores what it returns, and leaves the dragged row's view in
                        // place; the library's helper moves the dragged view with the finger and
                        // also calls onMoved when onMove returns true.
                        callback.onMove(recyclerView, selected, target);
                    }
                } else if (actionState == ACTION_STATE_SWIPE && selected != null) {
                    selected.itemView.setTranslationX(dx);
                } else if (pressed != null) {
                    int slop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
                    if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                        recyclerView.removeCallbacks(longPress);
                        if (Math.abs(dx) > Math.abs(dy) && callback.isItemViewSwipeEnabled()
                                && (callback.getMovementFlags(recyclerView, pressed) >> 8 & 0xff) != 0) {
                            select(pressed, ACTION_STATE_SWIPE);
                        }
                        pressed = null;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recyclerView.removeCallbacks(longPress);
                pressed = null;
                if (selected != null) {
                    RecyclerView.ViewHolder holder = selected;
                    int state = actionState;
                    selected = null;
                    actionState = ACTION_STATE_IDLE;
                    callback.onSelectedChanged(null, ACTION_STATE_IDLE);
                    // A swipe counts here only when it is released past half the row's width, and
                    // onSwiped runs at once; the library's helper also accepts a fast enough fling
                    // and animates the row off screen before calling onSwiped.
                    if (state == ACTION_STATE_SWIPE && e.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(dx) > holder.itemView.getWidth() / 2f) {
                        int swipeFlags = callback.getMovementFlags(recyclerView, holder) >> 8 & 0xff;
                        int direction = dx > 0 ? ((swipeFlags & RIGHT) != 0 ? RIGHT : END)
                                : ((swipeFlags & LEFT) != 0 ? LEFT : START);
                        callback.onSwiped(holder, direction);
                    }
                    callback.clearView(recyclerView, holder);
                }
                break;
        }
        return active || selected != null;
    }

    private RecyclerView.ViewHolder holderUnder(float x, float y) {
        View child = recyclerView.findChildViewUnder(x, y);
        return child == null ? null : recyclerView.getChildViewHolder(child);
    }

    private void select(RecyclerView.ViewHolder holder, int state) {
        selected = holder;
        actionState = state;
        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        callback.onSelectedChanged(holder, state);
    }

    public abstract static class Callback {
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return (swipeFlags | dragFlags) | swipeFlags << 8 | dragFlags << 16;
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);
        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() { return true; }
        public boolean isItemViewSwipeEnabled() { return true; }
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) { }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }
    }
}
