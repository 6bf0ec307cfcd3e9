package com.alraria.AlraRiaControl;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical LinearLayoutManager the app's lists use.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    /**
     * The single-argument super constructor makes a vertical, non-reversed layout.
     */
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
