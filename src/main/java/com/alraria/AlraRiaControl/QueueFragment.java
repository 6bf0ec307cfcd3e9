/*
 * Hosts the play queue list inside the NowPlaying screen: a header of buttons, and a RecyclerView
 * with a fast scroller. On each start it asks the activity to load queue data. startAdapter then
 * builds or reattaches the adapter over the shared NowPlaying.qItemsList and wires each row click
 * to a background request that jumps playback to that index. Edit mode, the zone and the playing
 * index live in static NowPlaying fields that are shared with the activity. onStop detaches the
 * adapter and cancels pending tasks, so startAdapter has to attach it again on the next start.
 */
package com.alraria.AlraRiaControl;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraria.AlraRiaControl.helper.SimpleItemTouchHelperCallback;
import com.futuremind.recyclerviewfastscroll.FastScroller;

/**
 * The Queue Fragment which handles displaying and working with the play queue inside the NowPlaying tabs
 * It sets up the view and layout for the queue and sets the linear layout manager for the queue recyclerview.
 */

public class QueueFragment extends Fragment {
    private RecyclerView queueListView;
    /**
     * Created on the first startAdapter call and kept across stop and start. It is null until
     * then, which the edit button and updateSongIndex both check.
     */
    QueueRecyclerViewAdapter qAdapter = null;
    ItemTouchHelper.Callback itemTouchCallback;
    /**
     * Non-null once registerAdapter has run, and used as the sign that the observer and the touch
     * helper are already set up.
     */
    ItemTouchHelper mItemTouchHelper;
    LinearLayoutManager linearLayoutManager;
    Button editQueue;
    ImageView currentIndicator;
    TextView loadingQ;
    View topView;
    private int currentIndex;
    private FastScroller fastScroller;

    private static int MAX_ITEMS = 200;
    private static int MAX_ADD_ITEMS = 500;
    int startIndex = 0;
    static boolean stopLoadingInBackground = false;
    final int DONE_LOADING_CURRENT = 1;
    final int DONE_LOADING_NEW_SECTION = 2;
    final int NO_ITEMS = 0;
    final int DEBUG = 0x10; // 16

    AsyncTask<Void, Void, Void> LR;
    AsyncTask<Void, Void, Void> DQ;
    AsyncTask<Boolean, Void, Void> SSM;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this fragment instance, and with it qAdapter and the touch helper, when the
        // activity is recreated. The view is still inflated again each time.
        setRetainInstance(true);
        topView = inflater.inflate(R.layout.fragment_queue, container, false);
        NowPlaying.dbg("QueueFragment", "onCreate");
        RelativeLayout completeFrame = (RelativeLayout)topView.findViewById(R.id.complete_queue_frame);
        completeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying)getActivity()).showQueueFrame(View.INVISIBLE);
            }
        });
        queueListView = (RecyclerView) topView.findViewById(R.id.queue_recycler);
        fastScroller = (FastScroller)topView.findViewById(R.id.fastscroll);
        linearLayoutManager = new WrapContentLinearLayoutManager(getContext());
        queueListView.setLayoutManager(linearLayoutManager);

        topView.findViewById(R.id.queue_header).setVisibility(View.VISIBLE);
        loadingQ = (TextView)topView.findViewById(R.id.loading_queue);
        loadingQ.setText(R.string.loading);
        editQueue = (Button)topView.findViewById(R.id.edit_queue);
        editQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label holds the edit state: it reads edit while not editing. Edit
                // mode can only be entered once an adapter exists. Any other press leaves edit
                // mode, and in either case the activity is asked to reload the queue data.
                if (editQueue.getText().equals(getString(R.string.edit)) && qAdapter != null) {
                    editQueue.setText(R.string.done);
                    NowPlaying.isQueueInEditMode = true;
                }
                else {
                    editQueue.setText(R.string.edit);
                    NowPlaying.isQueueInEditMode = false;
                }
                NowPlaying.dbg("QueueFragment", "Edit queue calling loadQueueFragmentData");
                ((NowPlaying)getActivity()).loadQueueFragmentData();
            }
        });
        Button findPlayingItem = (Button)topView.findViewById(R.id.current_song);
        findPlayingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionPointer();
            }
        });
        Button saveQueue = (Button)topView.findViewById(R.id.save_as_playlist);
        saveQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's onActivityResult handles the ADD_PLAYLIST_NAME result from
                // PlaylistDialog, whatever the request code.
                startActivityForResult(new Intent(getContext(), PlaylistDialog.class), NowPlaying.PLAYLIST_NAME_ACTIVITY);
            }
        });
        Button clearQueue = (Button)topView.findViewById(R.id.clear_queue);
        clearQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "Clear Q" flag is passed to TwoButtonDialog, which takes over the
                // confirmation.
                Intent intent = new Intent(getContext(), TwoButtonDialog.class);
                intent.putExtra("Clear Q",true);
                startActivity(intent);
            }
        });
        return topView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including after onStop has detached the adapter, so the queue is
        // reloaded each time the fragment is started.
        NowPlaying.dbg("QueueFragment", "onStart Calling loadQueueFragmentData");
        ((NowPlaying)getActivity()).loadQueueFragmentData();
    }

    /**
     * Update the playing queue item to the currently playing song
     */
    public void updateSongIndex() {
        if (qAdapter != null) {
            // The row last bound as playing is unmarked before the new index is marked. A negative
            // queueSongIndex only clears the old mark.
            qAdapter.setPlayingQueueItem(qAdapter.playingPosition, false);
            if (NowPlaying.queueSongIndex >= 0) {
                qAdapter.setPlayingQueueItem(NowPlaying.queueSongIndex, true);
            }
            // Set the current song pointer
            setSelectionPointer();
        }
    }

    /**
     * Make sure that the currently playing item is viewable in the queue
     */
    void setSelectionPointer() {
        // Skipped in edit mode so the list does not jump while rows are being moved. The offset
        // puts the playing row 100 pixels below the top of the list instead of flush with it.
        if (!NowPlaying.isQueueInEditMode) {
            linearLayoutManager.scrollToPositionWithOffset(NowPlaying.queueSongIndex, 100);
        }
    }

    public void startAdapter(boolean editMode) {
        // Clears the loading text, since data has arrived.
        loadingQ.setText("");

        // Create an adapter
        try {
            if (qAdapter == null) {
                // Only the first call creates the adapter. Later calls reuse it, and it keeps the
                // list reference it was given here.
                qAdapter = new QueueRecyclerViewAdapter(getContext(), NowPlaying.qItemsList, editMode);
                registerAdapter();
            } else {
                // onStop sets the adapter to null, so on restart the existing adapter has to be
                // attached again; its touch helper stays.
                if (queueListView.getAdapter() == null) {
                    registerAdapter();
                }
                // On reuse, the edit flag is updated and every row is rebound, so move handles
                // appear or disappear across the whole list.
                qAdapter.setEditMode(editMode);
                qAdapter.notifyDataSetChanged();
            }
            qAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                // Clicked on a queue item. Play it and make it the current queue index
                public void onItemClick(int position) {
                    AsyncTask<Integer, Void, Void> pqi = new playQItem();
                    // The play request runs on the parallel executor so it does not wait behind
                    // serial AsyncTasks. The index and the scroll position change at once, not
                    // after the server answers.
                    AsyncTaskCompat.executeParallel(pqi, position);
                    NowPlaying.queueSongIndex = position;
                    setSelectionPointer();
                }
            });
            setSelectionPointer();
        }
        catch (Exception ex) {
        }
    }

    /**
     * The observer and the ItemTouchHelper are added once; a restart only attaches the adapter
     * again.
     */
    private void registerAdapter() {
        if (mItemTouchHelper == null) {
            qAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    super.onItemRangeMoved(fromPosition, toPosition, itemCount);

                }
            });
            // The callback is given the adapter, which reports drag and swipe as enabled only in
            // edit mode.
            itemTouchCallback = new SimpleItemTouchHelperCallback(qAdapter);
            mItemTouchHelper = new ItemTouchHelper(itemTouchCallback);
            mItemTouchHelper.attachToRecyclerView(queueListView);
        }
        // Attached on every call, because onStop sets the list's adapter to null.
        queueListView.setAdapter(qAdapter);
        // Attach the fast scroller
        fastScroller.setRecyclerView(queueListView);
        fastScroller.setVisibility(View.VISIBLE);
    }

    /**
     * Handle moving to a new queue index point
     */
    private class playQItem extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            NowPlaying.dbg("QueueFragment", "playQItem started");
            CTREST restMessage = new CTREST();
            // Runs on the worker thread. For zone 2 and row 5 it requests zones/2/queue/play/5,
            // and nothing returned by the call is used.
            restMessage.getRESTData("zones/" + NowPlaying.zoneID + "/queue/play/" + params[0], "", "");
            NowPlaying.dbg("QueueFragment","playQItem stopped");
            return null;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        NowPlaying.dbg("QueueFragment", "onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceSate){
        NowPlaying.dbg("QueueFragment", "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceSate);
    }

    @Override
    public void onStop(){
        // Each of the two tasks is cancelled only if it was started and is not cancelled already.
        // cancel(true) may interrupt a worker that is running.
        if (DQ != null && !DQ.isCancelled()) {
            DQ.cancel(true);
        }
        if (SSM != null && !SSM.isCancelled()) {
            SSM.cancel(true);
        }
        // Detaching here is why startAdapter checks for a missing adapter and attaches it again.
        queueListView.setAdapter(null);
        NowPlaying.dbg("QueueFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NowPlaying.dbg("QueueFragment", "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NowPlaying.dbg("QueueFragment", "onDestroy");
    }
}
