/*
 * Shows the rooms list in a ListFragment. Visible room groups (IDs above 1000) come first under
 * one header, then visible rooms (IDs below 1000) under a second header. Each room row shows its
 * current source name and a power toggle. sortRoomsAndGroups copies NowPlaying's static lists into
 * parallel per-row lists in onCreateView, and the adapter reads those lists by position. Power
 * changes go to the server in CTREST background tasks; refreshPowers then reloads zones and
 * updatePower rebuilds only the power list, in the same row order.
 */
package com.alraria.AlraRiaControl;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.AsyncTaskCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RoomsFragment extends ListFragment {

    /**
     * Parallel per-row lists: index i in each one describes row i of the list, header rows
     * included. For a header row the power is false and the source and ID are null.
     */
    ArrayList<String> mZoneNames;
    ArrayList<Boolean> mZonePowers;
    ArrayList<Integer> mZoneSources;
    ArrayList<Integer> mZoneIDs;
    ArrayList<String> mSourceNames;
    ArrayList<Integer> mSourceIDs;
    /**
     * Row kinds stored in mItemType alongside the other lists, while getView itself tells headers
     * apart by their text.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROOM = 1;
    ArrayList<Integer> mItemType = new ArrayList<>();
    /**
     * Locator view found in the activity, not in this fragment's layout; onCreateView and onStart
     * show it, and onStop hides it.
     */
    RelativeLayout locator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);
        View topView = inflater.inflate(R.layout.fragment_rooms, container, false);

        locator = (RelativeLayout)getActivity().findViewById(R.id.locator);
        locator.setVisibility(View.VISIBLE);

        mZoneNames = new ArrayList<>();
        mZonePowers = new ArrayList<>();
        mZoneSources = new ArrayList<>();
        // These take the very list objects NowPlaying holds, so changes made there show here
        // without a copy.
        mSourceNames = NowPlaying.sourceNames;
        mSourceIDs = NowPlaying.sourceIDs;
        mZoneIDs = new ArrayList<>();
        // Must run before the adapter is built, so mZoneNames already holds the rows the adapter
        // will back.
        sortRoomsAndGroups();

        RelativeLayout allOn = (RelativeLayout)topView.findViewById(R.id.allon);
        allOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends one request for every zone at once; see setAllPower.
                AsyncTaskCompat.executeParallel(new setAllPower(),true);
            }
        });

        RelativeLayout allOff = (RelativeLayout)topView.findViewById(R.id.alloff);
        allOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AsyncTaskCompat.executeParallel(new setAllPower(),false);
            }
        });


        // No adapter is set yet here, so the notify inside updatePower throws and the exception is
        // ignored; only the power list is rebuilt.
        updatePower();

        if (mZoneNames != null) {
            setListAdapter(new roomAdapter());
        }

        return topView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads zones from the server each time the fragment starts, then rebuilds the power
        // list.
        refreshZonePowers();
        // Shown again when the app comes back, after onStop hid it.
        locator.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the rows in two passes over NowPlaying's lists, skipping hidden zones. Example: IDs
     * [5, 1001, 7] with none hidden give the rows [groups header, 1001, rooms header, 5, 7]. With
     * no visible group, neither header is added and only rooms are listed. An ID of exactly 1000
     * passes neither test, so it is not listed.
     */
    private void sortRoomsAndGroups() {

        //  Move groups to top. Take hidden zones off list
        ArrayList<String> tempZoneNames = new ArrayList<>();
        ArrayList<Boolean> tempZonePowers = new ArrayList<>();
        ArrayList<Integer> tempZoneSources = new ArrayList<>();
        ArrayList<Integer> tempZoneIDs = new ArrayList<>();
        ArrayList<Integer> tempItemType = new ArrayList<>();

        boolean isZoneGroups = false;

        if (NowPlaying.zoneIDs != null) {

            for (int i=0; i<NowPlaying.zoneIDs.size(); i++) {
                if (!NowPlaying.zoneHiddens.get(i) && NowPlaying.zoneIDs.get(i)>1000) {
                    // The groups header is added once, just before the first visible group.
                    if (!isZoneGroups) {
                        tempZoneNames.add(getString(R.string.roomgroups_divider));
                        tempZonePowers.add(false);
                        tempZoneSources.add(null);
                        tempZoneIDs.add(null);
                        tempItemType.add(TYPE_HEADER);
                        isZoneGroups = true;
                    }
                    if (isZoneGroups) {
                        tempZoneNames.add(NowPlaying.zoneNames.get(i));
                        tempZonePowers.add(NowPlaying.zonePowers.get(i));
                        tempZoneSources.add(NowPlaying.zoneSources.get(i));
                        tempZoneIDs.add(NowPlaying.zoneIDs.get(i));
                        tempItemType.add(TYPE_ROOM);
                    }
                }
            }
            // The rooms header is added only when a groups section exists.
            if (isZoneGroups) {
                tempZoneNames.add(getString(R.string.rooms_divider));
                tempZonePowers.add(false);
                tempZoneSources.add(null);
                tempZoneIDs.add(null);
                tempItemType.add(TYPE_HEADER);
            }
            //add the zones
            for (int i = 0; i < NowPlaying.zoneIDs.size(); i++) {
                if (!NowPlaying.zoneHiddens.get(i) && NowPlaying.zoneIDs.get(i)<1000) {
                    tempZoneNames.add(NowPlaying.zoneNames.get(i));
                    tempZonePowers.add(NowPlaying.zonePowers.get(i));
                    tempZoneSources.add(NowPlaying.zoneSources.get(i));
                    tempZoneIDs.add(NowPlaying.zoneIDs.get(i));
                    tempItemType.add(TYPE_ROOM);
                }
            }

            // Clears and refills the lists in place instead of replacing them, because the adapter
            // holds the mZoneNames object itself.
            mZoneNames.clear();
            mZonePowers.clear();
            mZoneSources.clear();
            mZoneIDs.clear();
            mItemType.clear();

            mZoneNames.addAll(tempZoneNames);
            mZonePowers.addAll(tempZonePowers);
            mZoneSources.addAll(tempZoneSources);
            mZoneIDs.addAll(tempZoneIDs);
            mItemType.addAll(tempItemType);

        } else {
            //  Something has gone wrong
            ((NowPlaying)getActivity()).closeRoomsFrame();
            ((NowPlaying)getActivity()).onActivityResult(5,5,null);
        }

    }



    /**
     * ArrayAdapter over mZoneNames that builds either a header row or a room row for each
     * position.
     */
    class roomAdapter extends ArrayAdapter<String> {

        roomAdapter() {
            super(getActivity(), R.layout.item_select_room_list, mZoneNames);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = getActivity().getLayoutInflater();
            View view;
            TextView zoneName;

            // A header is recognised by matching the divider strings, so a zone whose name equals
            // one of them is drawn as a header.
            if (mZoneNames.get(position).equals(getString(R.string.rooms_divider)) || mZoneNames.get(position).equals(getString(R.string.roomgroups_divider))) {
                view = mInflater.inflate(R.layout.header_text, parent, false);
                zoneName = (TextView) view.findViewById(R.id.itemname);
            }
            else {
                view = mInflater.inflate(R.layout.item_select_room_list, parent, false);
                zoneName = (TextView) view.findViewById(R.id.room_name_in_room_list);

                TextView sourceName = (TextView)view.findViewById(R.id.source_name_in_room_list);
                //  Find the current source name
                if (mSourceNames != null) {
                    // Linear search for the source whose ID equals this zone's source ID; with no
                    // match, the source text stays as the layout set it.
                    for (int i=0;i<mSourceNames.size();i++) {
                        if (mSourceIDs.get(i).equals(mZoneSources.get(position))) {
                            sourceName.setText(mSourceNames.get(i));
                            break;
                        }
                    }
                }

                ImageButton powerIndicator = (ImageButton)view.findViewById(R.id.room_power);
                // The listeners capture the position, so at tap time they read whatever the lists
                // hold at that index.
                powerIndicator.setOnClickListener(new OnPowerClickListener(position));
                if (mZonePowers.get(position)) {
                    powerIndicator.setBackgroundResource(R.drawable.power_on);
                }
                else {
                    powerIndicator.setBackgroundResource(R.drawable.power_off);
                }
                view.setOnClickListener(new OnItemClickListener(position));

                RelativeLayout row = (RelativeLayout)view.findViewById(R.id.room_header);

                // The zone currently selected in NowPlaying gets bold text and the selected
                // background.
                if (NowPlaying.zoneID==mZoneIDs.get(position)) {
                    zoneName.setTypeface(null,Typeface.BOLD);
                    row.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.room_item_selected));
                }
                else {
                    zoneName.setTypeface(null,Typeface.NORMAL);
                    row.setBackgroundResource(R.color.CTLightGray);
                }
            }

            zoneName.setText(mZoneNames.get(position));


            return view;
        }

        /**
         * Makes the tapped room the app's active zone, saves its ID in preferences under Last
         * Zone, and closes the rooms frame.
         */
        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position){
                mPosition = position;
            }

            @Override
            public void onClick(View v) {
                NowPlaying.zoneID = mZoneIDs.get(mPosition);

                SharedPreferences settings = getActivity().getSharedPreferences(NowPlaying.PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("Last Zone", mZoneIDs.get(mPosition));
                // apply writes to disk in the background without blocking the UI thread.
                editor.apply();

                ((NowPlaying)getActivity()).closeRoomsFrame();

            }
        }

            private class OnPowerClickListener implements View.OnClickListener {
                private int mPosition;

                OnPowerClickListener(int position){
                    mPosition = position;
                }

                @Override
                public void onClick(View powerIndicator) {

                    // The button and the local power value flip at once, before the server
                    // answers, and the request carries the new value. Example: zone 5 shown as on
                    // sends zones/5?power=false.
                    if (mZonePowers.get(mPosition)) {
                        powerIndicator.setBackgroundResource(R.drawable.power_off);
                    }
                    else {
                        powerIndicator.setBackgroundResource(R.drawable.power_on);
                    }
                    mZonePowers.set(mPosition, !mZonePowers.get(mPosition));
                    AsyncTaskCompat.executeParallel(new setPower(), "zones/" + String.valueOf(mZoneIDs.get(mPosition)) + "?power=" + String.valueOf(mZonePowers.get(mPosition)));

                }
            }

            private class setPower extends AsyncTask<String,Void,Void> {

                protected Void doInBackground(String... args) {
                    CTREST restMessage = new CTREST();
                    // The zone and power were read from the row's lists on the UI thread at the
                    // tap, so a refresh rebuilding the lists meanwhile does not change them.
                    restMessage.getRESTData(args[0],"","");
                    return null;
                }

                protected void onPostExecute(Void result) {
                    // Reloads from the server, so the display follows the state NowPlaying holds
                    // after the reload and no longer the local flip.
                    refreshZonePowers();
                }
            }
    }


    /**
     * Runs loadZones off the UI thread; refreshPowers then calls updatePower on the UI thread.
     */
    void refreshZonePowers() {
        AsyncTaskCompat.executeParallel(new refreshPowers());
    }

    /**
     * Rebuilds mZonePowers from NowPlaying and redraws the rows; any exception from the notify,
     * such as when no adapter is set, is ignored.
     */
    void updatePower() {
        sortPower();
        try {
            ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
        } catch(Exception e){}
    }

    /**
     * Must add entries in exactly the order and count used by sortRoomsAndGroups, with false for
     * each header, or the powers would land on the wrong rows. With IDs [5, 1001, 7] it yields
     * [false, power of 1001, false, power of 5, power of 7].
     */
    private void sortPower() {

//  Move groups to top. Take hidden zones off list

        ArrayList<Boolean> tempZonePowers = new ArrayList<>();

        boolean isZoneGroups = false;

        for (int i=0; i<NowPlaying.zoneIDs.size(); i++) {
            if (!NowPlaying.zoneHiddens.get(i) && NowPlaying.zoneIDs.get(i)>1000) {
                if (!isZoneGroups) {
                    tempZonePowers.add(false);
                    isZoneGroups = true;
                }
                if (isZoneGroups) {
                    tempZonePowers.add(NowPlaying.zonePowers.get(i));
                }
            }
        }
        if (isZoneGroups) {
            tempZonePowers.add(false);
        }
        //add the zones
        for (int i=0; i<NowPlaying.zoneIDs.size(); i++) {
            if (!NowPlaying.zoneHiddens.get(i) && NowPlaying.zoneIDs.get(i)<1000) {
                tempZonePowers.add(NowPlaying.zonePowers.get(i));
            }
        }

        mZonePowers.clear();
        mZonePowers.addAll(tempZonePowers);



    }



    private class setAllPower extends AsyncTask<Boolean,Void,Void> {

        protected Void doInBackground(Boolean... power) {
            CTREST restMessage = new CTREST();
            // The path carries the requested state for all zones, for example zones?power=true.
            restMessage.getRESTData("zones?power=" + power[0],"","");
            return null;
        }

        protected void onPostExecute(Void result) {
            // updatePower first redraws from the data already held, and refreshZonePowers redraws
            // again once the reload finishes.
            updatePower();
            refreshZonePowers();
        }
    }



    private class refreshPowers extends AsyncTask<Void,Void,Void> {

        protected Void doInBackground(Void... args) {
            CTREST restMessage = new CTREST();
            // Runs on a background thread; onPostExecute then rebuilds the powers on the UI
            // thread.
            restMessage.loadZones();
            return null;
        }

        protected void onPostExecute(Void result) {
            updatePower();
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // Hides the locator view that onCreateView and onStart made visible. It assumes
        // onCreateView has already set locator.
        locator.setVisibility(View.INVISIBLE);


    }
}
