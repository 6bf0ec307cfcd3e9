// Stands in for the Android support library: a scrolling column or grid with one view holder per adapter position (no recycling).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final Cells cells;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingPosition = NO_POSITION, pendingOffset;
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;

    /**
     * Every change here takes effect at once with no item animations, unlike the library, whose
     * default item animator fades and slides changed, removed and moved rows.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        // A whole-set change here makes a new holder for every position, whereas the library
        // reuses the holders it already has and binds them again.
        @Override public void onChanged() { rebuild(); }
        @Override public void onItemRangeChanged(int positionStart, int itemCount) {
            for (int i = positionStart; i < positionStart + itemCount && i < holders.size(); i++) {
                bind(holders.get(i), i);
            }
        }
        @Override public void onItemRangeRemoved(int positionStart, int itemCount) {
            for (int i = 0; i < itemCount; i++) {
                holders.remove(positionStart).position = NO_POSITION;
                cells.removeViewAt(positionStart);
            }
            renumber();
        }
        @Override public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            ViewHolder holder = holders.remove(fromPosition);
            holders.add(toPosition, holder);
            cells.removeViewAt(fromPosition);
            cells.addView(holder.itemView, toPosition);
            renumber();
            // A row dragged across the others is found at its new place at once.
            cells.place(cells.getWidth());
        }
    };

    public RecyclerView(Context context) { this(context, null); }
    public RecyclerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cells = new Cells(context);
        addView(cells, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
        cells.requestLayout();
    }

    public LayoutManager getLayoutManager() { return layoutManager; }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        rebuild();
    }

    public Adapter getAdapter() { return adapter; }

    public void scrollToPosition(int position) { scrollToPositionWithOffset(position, 0); }

    void scrollToPositionWithOffset(int position, int offset) {
        pendingPosition = position;
        pendingOffset = offset;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingPosition >= 0 && pendingPosition < holders.size()) {
            scrollTo(0, cells.getTop() + holders.get(pendingPosition).itemView.getTop() - pendingOffset);
        }
        pendingPosition = NO_POSITION;
    }

    /** The item view under the point (x, y) of this view. */
    public View findChildViewUnder(float x, float y) {
        x -= cells.getLeft();
        y += getScrollY() - cells.getTop();
        for (ViewHolder holder : holders) {
            View v = holder.itemView;
            if (x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Here a view that is not an item view gives null, whereas the library throws
     * IllegalArgumentException for a view that is not its direct child.
     */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    /** The listener sees each touch before the rows and the scrolling do, and takes over the gesture once it intercepts. */
    public void addOnItemTouchListener(OnItemTouchListener listener) { touchListeners.add(listener); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dispatchOnItemTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return dispatchOnItemTouch(ev) || super.onTouchEvent(ev);
    }

    private boolean dispatchOnItemTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            activeTouchListener = null;
        }
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, ev);
        } else {
            for (OnItemTouchListener listener : touchListeners) {
                if (listener.onInterceptTouchEvent(this, ev)) {
                    activeTouchListener = listener;
                    break;
                }
            }
            if (activeTouchListener == null) {
                return false;
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activeTouchListener = null;
        }
        return true;
    }

    private void rebuild() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        cells.removeAllViews();
        // Items are made and shown even when no layout manager is set, laid out as one column; the
        // library lays nothing out until a layout manager is set.
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder = create(i);
            holders.add(holder);
            cells.addView(holder.itemView);
            bind(holder, i);
        }
    }

    @SuppressWarnings("unchecked")
    private ViewHolder create(int position) {
        return adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int position) {
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
    }

    private void renumber() {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).position = i;
        }
    }

    /** Lays the item views out in rows of the layout manager's span count, each cell as wide as its share. */
    private class Cells extends ViewGroup {
        Cells(Context context) { super(context); }

        /** A grid asked for before its parent was laid out may have no columns yet: it gets one. */
        private int spans() { return layoutManager == null ? 1 : Math.max(1, layoutManager.getSpanCount()); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec), spans = spans(), height = 0, rowHeight = 0;
            int cellSpec = MeasureSpec.makeMeasureSpec(width / spans, MeasureSpec.EXACTLY);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                child.measure(getChildMeasureSpec(cellSpec, 0, lp.width), getChildMeasureSpec(unspecified, 0, lp.height));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                if (i % spans == spans - 1 || i == getChildCount() - 1) {
                    height += rowHeight;
                    rowHeight = 0;
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            place(r - l);
        }

        void place(int width) {
            int spans = spans(), cellWidth = width / spans, top = 0, rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = (i % spans) * cellWidth;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                if (i % spans == spans - 1) {
                    top += rowHeight;
                    rowHeight = 0;
                }
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();
        public int getItemViewType(int position) { return 0; }
        /** Never called here: this stand-in keeps a holder for each position and recycles none. */
        public void onViewRecycled(VH holder) { }

        /**
         * Here the same observer registered twice is kept twice, whereas the library throws
         * IllegalStateException, and it also throws when asked to unregister an observer it does
         * not hold.
         */
        public void registerAdapterDataObserver(AdapterDataObserver observer) { observers.add(observer); }
        public void unregisterAdapterDataObserver(AdapterDataObserver observer) { observers.remove(observer); }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onChanged();
        }
        public final void notifyItemChanged(int position) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeChanged(position, 1);
        }
        public final void notifyItemRemoved(int position) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeRemoved(position, 1);
        }
        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeMoved(fromPosition, toPosition, 1);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) { this.itemView = itemView; }

        public final int getAdapterPosition() { return position; }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() { }
        public void onItemRangeChanged(int positionStart, int itemCount) { }
        public void onItemRangeRemoved(int positionStart, int itemCount) { }
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) { }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);
        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        int getSpanCount() { return 1; }
    }
}
