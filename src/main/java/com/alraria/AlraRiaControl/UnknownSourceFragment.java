/*
 * Shows the name of a source that has no dedicated screen, plus up to four lines from
 * NowPlaying.displayInfo. onCreateView keeps the inflated layout in topView, and loadUnknownSource
 * reads the shared NowPlaying fields afresh each time it runs, looking the views up again on every
 * call.
 */
package com.alraria.AlraRiaControl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screen for an external or browser-controlled source: the source's name and its DisplayInfo
 * lines. It is filled when it resumes and on each update NowPlaying makes while it shows.
 */
public class UnknownSourceFragment extends Fragment {
    private View topView;
    private TextView[] metad = new TextView[NowPlaying.NO_OF_METADATA_LINES];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        NowPlaying.dbg("UnknownSourceFragment", "onCreate");
        topView = inflater.inflate(R.layout.fragment_unknown_source, container, false);
        return topView;
    }

    @Override
    public void onResume() {
        super.onResume();
        NowPlaying.dbg("UnknownSourceFragment", "onResume");
        loadUnknownSource();
    }

    /**
     * Requires onCreateView to have run first, since topView is dereferenced without a check.
     */
    void loadUnknownSource() {
        TextView name = (TextView) topView.findViewById(R.id.unknown_source_name);
        name.setText(NowPlaying.sourceName);

        metad[0] = (TextView) topView.findViewById(R.id.meta0);
        metad[1] = (TextView) topView.findViewById(R.id.meta1);
        metad[2] = (TextView) topView.findViewById(R.id.meta2);
        metad[3] = (TextView) topView.findViewById(R.id.meta3);

        // Empty or missing DisplayInfo lines collapse.
        for (int i = 0; i < metad.length; i++) {
            // A null displayInfo or a short array yields "", so a one-entry DisplayInfo shows only
            // meta0.
            String thisMeta = NowPlaying.displayInfo != null ? NowPlaying.displayInfo.optString(i, "") : "";
            if (thisMeta.equals("")) {
                metad[i].setVisibility(View.GONE);
            } else {
                metad[i].setText(thisMeta);
                metad[i].setVisibility(View.VISIBLE);
            }
        }
    }
}
