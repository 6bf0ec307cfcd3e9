/*
 * Inflates the fixed fragment_off layout and logs its creation; it has no state, listeners or
 * refresh path.
 */
package com.alraria.AlraRiaControl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The screen NowPlaying shows in content_frame while the room is off.
 */
public class OffFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        NowPlaying.dbg("OffFragment", "onCreate");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_off, container, false);
    }
}
