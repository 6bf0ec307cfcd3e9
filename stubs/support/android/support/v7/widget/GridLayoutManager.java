// Stands in for the Android support library: lays a RecyclerView's items out in rows of spanCount cells.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // A count below 1 is kept here; the support library throws IllegalArgumentException for
        // it.
        this.spanCount = spanCount;
    }

    @Override
    int getSpanCount() { return spanCount; }
}
