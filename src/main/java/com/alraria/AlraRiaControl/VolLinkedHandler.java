/*
 * Popup Activity that lists the current zone and the zones sharing its room ID so their volumes
 * can be set from one screen. onCreate sets up the list, then refreshZones runs CTREST.loadZones
 * off the main thread and, in onPostExecute, builds the feed items from NowPlaying fields and
 * hands them to VolLinkRecyclerViewAdapter. onStop tells the adapter to stop its polling loops,
 * and the adapter finishes this Activity when they end.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

public class VolLinkedHandler extends Activity {
    RecyclerView volListView;
    VolLinkRecyclerViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_volume_linked);

        //Set up the list of linked zones
        volListView = (RecyclerView) findViewById(R.id.volume_recycler);
        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        volListView.setLayoutManager(linearLayoutManager);

        // The parallel executor keeps this load from waiting behind other AsyncTasks queued on the
        // default serial executor.
        AsyncTaskCompat.executeParallel(new refreshZones());
    }

    @Override
    public void onStop() {
        super.onStop();
        // adapter is still null if the popup stops before the load finishes; otherwise each loop's
        // next tick sees the flag and finishes the Activity, so leaving the screen closes the
        // popup.
        if (adapter != null)
            adapter.killRunnable();
    }



    private class refreshZones extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            CTREST ctrest = new CTREST();
            ctrest.loadZones();//get room names
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //Set current zone volume as the first item
            ArrayList<VolLinkedFeedItem> volLinkedList = new ArrayList<>();

            VolLinkedFeedItem currentZone = new VolLinkedFeedItem();
            // The active zone always comes first, with its values taken from NowPlaying's
            // current-zone fields rather than the loaded lists.
            currentZone.setVolume(NowPlaying.volume);
            currentZone.setMaxVol(NowPlaying.maxVolume);
            currentZone.setRoomName(NowPlaying.zoneName);
            currentZone.setZoneID(NowPlaying.zoneID);
            volLinkedList.add(currentZone);

            //Set any zones that are linked
            for (int i = 0; i < NowPlaying.zoneNames.size(); i++) {
                // NowPlaying's zone lists are parallel: each index in zoneNames needs matching
                // entries in zoneSharedRoomIDs, zoneVolumes, zoneMaxVols and zoneIDs. The active
                // zone is excluded by name, so another zone with the same name is left out too.
                if (NowPlaying.sharedRoomID.equals(NowPlaying.zoneSharedRoomIDs.get(i)) //if zones are linked
                        && !NowPlaying.zoneName.equals(NowPlaying.zoneNames.get(i))) { //don't copy the active zone twice
                    VolLinkedFeedItem item = new VolLinkedFeedItem();
                    item.setVolume(NowPlaying.zoneVolumes.get(i));
                    item.setMaxVol(NowPlaying.zoneMaxVols.get(i));
                    item.setRoomName(NowPlaying.zoneNames.get(i));
                    item.setZoneID(NowPlaying.zoneIDs.get(i));
                    volLinkedList.add(item);
                }
            }

            // A later run of refreshZones builds a list that is then dropped, since the adapter
            // keeps the first list.
            if (adapter == null) {
                //Attach the adapter once
                adapter = new VolLinkRecyclerViewAdapter(VolLinkedHandler.this, volLinkedList);
                volListView.setAdapter(adapter);
            }
        }
    }

    /**
     * One row's data: the adapter writes sent volumes back into volume, and maxVol sets the bar's
     * range. Defaults are an empty name and zeros.
     */
    public class VolLinkedFeedItem {
        private String roomName = "";
        private int zoneID = 0;
        private int volume = 0;
        private int maxVol = 0;


        public String getRoomName() {
            return roomName;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        public int getZoneID() {
            return zoneID;
        }

        public void setZoneID(int zoneID) {
            this.zoneID = zoneID;
        }

        public int getVolume() {
            return volume;
        }

        public void setVolume(int volume) {
            this.volume = volume;
        }

        public int getMaxVol() {
            return maxVol;
        }

        public void setMaxVol(int maxVol) {
            this.maxVol = maxVol;
        }
    }

}
