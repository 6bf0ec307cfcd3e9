/*
 * Browses one level of a server's media hierarchy and shows the current track with transport
 * buttons that send REST commands. onCreateView reads the arguments, starts a DownLoadMediaItems
 * task on the parallel executor and shows a status dialog. The task's background step fetches the
 * level as JSON, builds mItemsList and fills the shared NowPlaying.mapOfSmallCoverArts cache. It
 * then publishes once so onProgressUpdate can set up the header buttons, build the adapter and
 * dismiss the dialog, and it keeps fetching covers before onPostExecute shows the collection bar
 * and search bar. Opening a child collection or submitting a search adds a new instance of this
 * fragment to the back stack, while play, delete and rename requests go out through
 * SendRESTMessageService.
 */
package com.alraria.AlraRiaControl;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alraria.AlraRiaControl.helper.SimpleItemTouchHelperCallback;
import com.futuremind.recyclerviewfastscroll.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement both OnCloseSelectMusicListener and OnHomeSelectMusicListener,
 * because onAttach casts the context to each of them.
 */
public class SelectMusicFragment extends Fragment {

    SelectMusicRecyclerViewAdapter adapter;
    RecyclerView.LayoutManager layoutManager;
    OnCloseSelectMusicListener closeCallback;
    OnHomeSelectMusicListener homeCallback;
    SearchView searchView;
    RelativeLayout playAllButton;
    ImageButton selectMusicHomeButton;
    Button rightButton;
    /**
     * Rebuilt from scratch on every run of the download. Besides server items it can hold group
     * header rows and a "no items" row, so a position here is not always the same as the item's
     * index in the server's MediaItems array.
     */
    List<SelectMusicFeedItem> mItemsList;
    /**
     * Search text taken from the arguments and passed to getMusicServicesInfo. An empty string
     * means a plain browse.
     */
    String query = "";
    RecyclerView mediaListView;
    private FastScroller fastScroller;
    /**
     * Switched by the Edit/Done button. While it is true, item clicks mark rows for deletion or
     * start a rename instead of navigating or playing.
     */
    boolean editMode = false;
    /**
     * Starts as true, but when arguments are present it is overwritten with their "Services"
     * value, which defaults to false.
     */
    boolean isServices = true;
    ImageButton returnToNowPlaying;
    Bitmap collectionBitMap;

    RelativeLayout collectionLayout;
    ImageView collectionCoverArt;
    TextView collectionMeta0, collectionMeta1, collectionMeta2;

    ImageView currentCoverArt;
    /**
     * onCreateView fills indices 0 to 3, so NowPlaying.NO_OF_METADATA_LINES must be at least 4 for
     * updateCurrentSongView's loop to find a view in every slot.
     */
    TextView[] metad = new TextView[NowPlaying.NO_OF_METADATA_LINES];

    private boolean installSpotify = true;

    ArtworkIDToBitmapConverter imageConverter;

    /**
     * Set from the level's ALLOW_SEARCH bit on the background thread and read in onPostExecute to
     * decide whether the search bar is shown.
     */
    Boolean allowSearch = false;
    ProgressDialog addingSongsDialog = null;

    /**
     * The current download task. It stays null when the fragment was created without arguments,
     * and onStart and onStop both check for that before touching it.
     */
    AsyncTask<Void, Void, Void> LMI;

    ImageButton play, pause, stop;
    /**
     * Recomputed in showPopupDialog from itemToGetID, with "Top Level" used when it is empty.
     * killPopupDialog looks the dialog up by this tag, so each navigation level has its own
     * dialog.
     */
    String dialogTag = "Show Dialog";

    /**
     * True only for a plain, ungrouped, unsorted collection in which every item allows adding to
     * the queue. In that case onPostExecute shows the collection info bar.
     */
    boolean isCollection;
    String navLevelMeta0, navLevelMeta1, navLevelCoverArtURI;
    private boolean displayGrid = false;
    /**
     * Flag word of the level being shown. It decides the right-hand button, the play-all header,
     * the search bar and how the list is built.
     */
    int navLevelFlags = 0;
    /**
     * itemToGetID is the ID requested from the server, where an empty string means the top level.
     * navLevelID is the ID the server returns and is what play-all, search scoping, refresh and
     * delete use.
     */
    String navLevelName = "", navLevelID = "", itemToGetID;
    /**
     * Number of leading items whose cover art is fetched before the list is first shown. Covers
     * for later items are fetched after the adapter is running.
     */
    private static int MAX_ARTWORKS = 50;
    /**
     * Maximum number of entries asked for in the single request made per level.
     */
    private static int MAX_ITEMS = 2000;

    /**
     * Row types stored on SelectMusicFeedItem. Clicks on SIMPLE_ITEM rows are ignored, and every
     * row built from a server item is given either GRID_ITEM or ICONIZED_ITEM.
     */
    private final int SIMPLE_ITEM = 0;
    private final int ICONIZED_ITEM = 1;
    private final int GRID_ITEM = 2;

    private final static String SPOTIFY_APP_ID = "CAA010B0-2A02-458E-919B-B0B83D015961";

    String serviceType = "";
    int renamePlaylistPosition = -1;
    String spotifyURI = "";
    int column = 0;
    private boolean allInitiallyChecked = true;

    // ITEM FLAGS
    private static final int MEDIA_ITEM_TRACK =		0x1;
    /**
     * Bits of the "Flags" value that the server sends for a level and for each item.
     */
    private static final int MEDIA_ITEM_STREAM =	0x2;
    private static final int MEDIA_ITEM_STATION=	0x4;

    private static final int MEDIA_COLLECTION =	0x8;

    private static final int GROUPED_COLLECTION =	0x10;
    private static final int IS_PLAYLIST = 	0x20;
    private static final int IS_CONTINUOUS_STREAM =	0x40;

    /**
     * These two are tested against NowPlaying.controls, not against item flags, so sharing values
     * with IS_PLAYLIST and IS_CONTINUOUS_STREAM does not make them collide.
     */
    private static final int CAN_MOVE_TO_NEXT_TRACK =	0x20;
    private static final int CAN_MOVE_TO_PREVIOUS_TRACK =	0x40;

    /**
     * Permission bits found in both level and item flags. They decide whether the play-all header,
     * the edit and sync buttons, the search bar and the station hint appear.
     */
    private static final int ALLOW_ADD_TO_QUEUE =	0x1000;
    private static final int ALLOW_SELECT = 		0x2000;
    private static final int ALLOW_REFRESH =		0x4000;
    private static final int ALLOW_DELETE = 		0x8000;
    private static final int ALLOW_SORT_AND_INDEX = 0x20000;
    private static final int ALLOW_MOVE =			0x400000;

    private static final int ALLOW_RENAME =		0x100000;
    private static final int ALLOW_SEARCH = 		0x200000;
    private static final int SELECT_ITEMS_BY_IMAGE_RECOMMENDED = 0x100;

    /**
     * Marks an item that launches or installs another app instead of browsing or playing media.
     */
    private static final int IS_APP_LINK =		0x10000000;

    /**
     * Bits of NowPlaying.controls that decide which of the play, pause and stop buttons is
     * visible.
     */
    private static final int CAN_PLAY = 			0x1;
    private static final int CAN_STOP =   		0x2;
    private static final int CAN_PAUSE =    		0x4;

    /**
     * Values of NowPlaying.status. Only PLAYING is compared against, in onCreateView.
     */
    private static final int STOPPED = 0,
            PAUSED = 1,
            PLAYING = 2;

    /**
     * Bits of NowPlaying.controls that enable the next and previous buttons once the CAN_MOVE bits
     * have made them visible.
     */
    private static final int IS_ENABLED_NEXT_TRACK = 0x1000000;
    private static final int IS_ENABLED_PREV_TRACK = 0x2000000;

    /**
     * Width of one grid cell in dp, used by startAdapter to work out the column count.
     */
    final int GRID_ITEM_WIDTH = 110;

    // Container Activity must implement this interface
    public interface OnCloseSelectMusicListener {

        /**
         * Called when the user asks to go back to the now-playing screen.
         */
        public void onCloseSelectMusic();
    }

    /**
     * Implemented by the host activity to return to the top of the browse hierarchy.
     */
    public interface OnHomeSelectMusicListener {

        /**
         * Called when the home button at the left of the header is pressed.
         */
        public void onHomeSelectMusic();
    }

    /**
     * Keeps the context as both callbacks. A context that does not implement either interface
     * makes this throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        closeCallback = (OnCloseSelectMusicListener) context;
        homeCallback = (OnHomeSelectMusicListener) context;
    }

    /**
     * Root of the inflated layout. The background task's UI callbacks and startAdapter look views
     * up through it.
     */
    View topView;
    /**
     * Wires the header, the now-playing strip and the transport buttons. When arguments are
     * present it also starts the download for the requested level.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

		/* Get the layout of this fragment */
        topView = inflater.inflate(R.layout.fragment_main_select_music,
                container, false);

        NowPlaying.dbg("SelectMusic", "onCreateView");

        // The list, fast scroller and collection info bar stay unfilled until the download
        // publishes its results.
        mediaListView = topView.findViewById(R.id.media_item_list);
        fastScroller = topView.findViewById(R.id.fastscroll);
        collectionLayout = topView.findViewById(R.id.collection_info_bar);
        collectionCoverArt = topView.findViewById(R.id.collection_coverart);
        collectionMeta0 = topView.findViewById(R.id.collection_meta0);
        collectionMeta1 = topView.findViewById(R.id.collection_meta1);
        collectionMeta2 = topView.findViewById(R.id.collection_meta2);

        metad[0] = topView.findViewById(R.id.meta0);
        metad[1] = topView.findViewById(R.id.meta1);
        metad[2] = topView.findViewById(R.id.meta2);
        metad[3] = topView.findViewById(R.id.meta3);

        currentCoverArt = topView.findViewById(R.id.current_coverart);

        // Must run after the metad slots are filled. Otherwise its null check skips every update.
        updateCurrentSongView();

        ImageButton previousSong = topView.findViewById(R.id.previous_song);
        // Visibility follows the CAN_MOVE bit and the enabled state follows the IS_ENABLED bit.
        // For example, with controls = 0x40 and no 0x2000000 bit, the button is shown but
        // disabled.
        if ((NowPlaying.controls & CAN_MOVE_TO_PREVIOUS_TRACK) ==
                CAN_MOVE_TO_PREVIOUS_TRACK) {
            previousSong.setVisibility(View.VISIBLE);

            if ((NowPlaying.controls & IS_ENABLED_PREV_TRACK) ==
                    IS_ENABLED_PREV_TRACK)
                previousSong.setEnabled(true);
            else
                previousSong.setEnabled(false);
        }

        else {
            previousSong.setVisibility(View.INVISIBLE);
            previousSong.setEnabled(false);
        }

        // The button only sends a command. The displayed track is not changed here.
        previousSong.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/previous");
            }
        });

        ImageButton nextSong = topView.findViewById(R.id.next_song);
        if ((NowPlaying.controls & CAN_MOVE_TO_NEXT_TRACK) ==
                CAN_MOVE_TO_NEXT_TRACK) {

            nextSong.setVisibility(View.VISIBLE);

            if ((NowPlaying.controls & IS_ENABLED_NEXT_TRACK) ==
                    IS_ENABLED_NEXT_TRACK)
                nextSong.setEnabled(true);
            else
                nextSong.setEnabled(false);
        }
        else {
            nextSong.setVisibility(View.INVISIBLE);
            nextSong.setEnabled(false);
        }
        nextSong.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/next");
            }
        });

        // Changes the buttons right away, before the server responds. It shows pause when the
        // player can pause and shows stop otherwise.
        play = topView.findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ((NowPlaying.controls & CAN_PAUSE) == CAN_PAUSE) {
                    pause.setVisibility(View.VISIBLE);
                    play.setVisibility(View.GONE);
                }
                else {
                    stop.setVisibility(View.VISIBLE);
                    play.setVisibility(View.GONE);
                }
                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/play");
            }
        });

        /* Set the Click Listener for pause*/
        pause = topView.findViewById(R.id.pause);
        // Pause is always hidden, but the play button comes back and the pause command is sent
        // only when CAN_PLAY is set.
        pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pause.setVisibility(View.GONE);
                if ((NowPlaying.controls & CAN_PLAY) == CAN_PLAY) {
                    play.setVisibility(View.VISIBLE);
                    sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/pause");
                }
            }
        });

        /* Set the Click Listener for Stop*/
        stop = topView.findViewById(R.id.stop);
        // Works like pause: the stop command is sent only when the player can also play again.
        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stop.setVisibility(View.GONE);
                if ((NowPlaying.controls & CAN_PLAY) == CAN_PLAY) {
                    play.setVisibility(View.VISIBLE);
                    sendQuickRESTMessage("zones/" + String.valueOf(NowPlaying.zoneID) + "/player/stop");
                }
            }
        });

        // Initial button state. When not playing, play is shown if it is allowed. When playing,
        // pause is preferred over stop. If neither bit is set while playing, the buttons keep the
        // visibility they have in the layout.
        if (NowPlaying.status != PLAYING) {
            if ((NowPlaying.controls & CAN_PLAY) == CAN_PLAY)
                play.setVisibility(View.VISIBLE);
            else
                play.setVisibility(View.GONE);

            pause.setVisibility(View.GONE);
            stop.setVisibility(View.GONE);
        } else {
            if ((NowPlaying.controls & CAN_PAUSE) == CAN_PAUSE) {
                play.setVisibility(View.GONE);
                pause.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
            } else if ((NowPlaying.controls & CAN_STOP) == CAN_STOP) {
                play.setVisibility(View.GONE);
                pause.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
            }
        }

        returnToNowPlaying = topView.findViewById(R.id.slide_up);
        returnToNowPlaying.setOnClickListener(new View.OnClickListener() {
                                                  public void onClick(View v) {
                                                      closeCallback.onCloseSelectMusic();
                                                  }
                                              }
        );

        // Its handler is attached even when the button is hidden below, at the services root.
        selectMusicHomeButton = topView.findViewById(R.id.select_left);
        selectMusicHomeButton.setOnClickListener(new View.OnClickListener() {
                                                     public void onClick(View v) {
                                                         homeCallback.onHomeSelectMusic();
                                                     }
                                                 }
        );

        rightButton = topView.findViewById(R.id.select_right);
        Bundle args = getArguments();

        // Reset to the top level first, so showPopupDialog works even when there are no arguments.
        itemToGetID = "";
        // With no arguments, no download starts and no loading dialog is shown.
        if (args != null  ) {
            itemToGetID = args.getString("Item ID", "");
            query = args.getString("Query", "");
            serviceType = args.getString ("Service Type", "");
            isServices = args.getBoolean ("Services", false);
            if (isServices || getTag() == "Select Music")
                selectMusicHomeButton.setVisibility(View.GONE);

            // The task runs on the parallel executor so it is not queued behind other AsyncTasks.
            // It is cancelled in onStop, and onStart starts it again.
            LMI = new DownLoadMediaItems();
            AsyncTaskCompat.executeParallel(LMI);

            NowPlaying.dbg("SelectMusicFragment", "Starting download media items and popup");
            // Shown before the task publishes. onProgressUpdate dismisses it by the same tag.
            showPopupDialog(getString(R.string.loading), View.GONE, "");
        }

        searchView = topView.findViewById(R.id.search_view);
        // A submitted search opens a new instance with the query. Away from the services root the
        // search is scoped to the current level by passing navLevelID as the item ID.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SelectMusicFragment selectMusicFragment = new SelectMusicFragment();
                Bundle b = new Bundle();
                b.putString("Query", query);
                if (!isServices)
                    b.putString("Item ID", navLevelID);
                selectMusicFragment.setArguments(b);
                getFragmentManager().beginTransaction().add(R.id.content_frame,
                        selectMusicFragment,"Select More Music").addToBackStack
                        (null).commit();

                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling, so nothing
                // is fetched until submit.
                return false;
            }
        });

        // With a non-empty queue the user chooses how to add through PlayItemHandler. Otherwise
        // the whole level plays at once. For example, zone 3 and level "x" send
        // "media/zones/3/play/x?addtoqueue=playnow".
        playAllButton = topView.findViewById(R.id.play_all_header);

        playAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NowPlaying.queueCount != 0)
                    openPlayNowDialog(navLevelID);
                else
                    sendQuickRESTMessage("media/zones/"+String.valueOf(NowPlaying.zoneID)+
                            "/play/"+navLevelID+"?addtoqueue=playnow");
            }

        });

        return topView;
    }

    /**
     * Can be called before onCreateView, when the views are still null and nothing happens. It
     * prefers NowPlaying.displayInfo, where optString(i) yields an empty string for any missing
     * line, and otherwise falls back to the separate title, artist, album and genre fields.
     */
    public void updateCurrentSongView() {
        if(metad[0] != null && metad[1] != null && metad[2] != null && metad[3] != null){
            if (NowPlaying.displayInfo != null) {
                for (int i = 0; i < NowPlaying.NO_OF_METADATA_LINES; i++) {
                    metad[i].setText(NowPlaying.displayInfo.optString(i));
                }
            }
            else {
                metad[0].setText(NowPlaying.songTitle);
                metad[1].setText(NowPlaying.artists);
                metad[2].setText(NowPlaying.albumName);
                metad[3].setText(NowPlaying.genres);
            }

            // Glide shows the small placeholder drawable when the cover cannot be loaded.
            if (NowPlaying.coverArtPath != null) {
                ImageView currentCoverArt = topView.findViewById(R.id.current_coverart);
                Glide.with(this)
                        .load(NowPlaying.coverArtPath)
                        .error(R.drawable.nocoverart_small)
                        .into(currentCoverArt);
            }
        }
    }

    /**
     * Also runs right after onCreateView, when LMI is either null or still running, so only a task
     * that was cancelled is replaced.
     */
    @Override
    public void onStart() {
        super.onStart();
        // A download that onStop cancelled starts again.
        if (LMI != null && LMI.isCancelled()) {
            LMI = new DownLoadMediaItems();
            AsyncTaskCompat.executeParallel(LMI);
        }
        NowPlaying.dbg("SelectMusic", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        NowPlaying.dbg("SelectMusic", "onResume");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from a rename started in edit mode are handled, and that rename sets
        // renamePlaylistPosition. RENAME_PLAYLIST carries the new name. Any other result leaves the
        // position set.
        if (renamePlaylistPosition == -1)
            return;

        // The new name is checked for being non-empty before anything is sent, so a blank rename
        // leaves both the server and the row unchanged.
        if (resultCode == NowPlaying.RENAME_PLAYLIST) {
            Bundle extras = data.getExtras();
            if (extras != null && !extras.getString("PlaylistName").equals("")) {
                // The name is URL-encoded, so "My List" is sent as "My%20List". The row is updated
                // locally at the same time, without waiting for the server.
                sendQuickRESTMessage("playlists/" + mItemsList.get(renamePlaylistPosition).getItemID() + "/update?name="
                        + Uri.encode(extras.getString("PlaylistName")));

                mItemsList.get(renamePlaylistPosition).setMeta0(extras.getString("PlaylistName"));
                adapter.notifyDataSetChanged();
            }
            renamePlaylistPosition = -1;
        }
    }

    /**
     * Hands the item to PlayItemHandler, which chooses how it joins a queue that already has
     * items.
     */
    void openPlayNowDialog(String id) {
        Intent intent = new Intent(getContext(), PlayItemHandler.class);
        intent.putExtra("Item ID", id);
        startActivity(intent);
    }

    /**
     * Only starts the service with a relative path. No result comes back to this fragment.
     */
    void sendQuickRESTMessage(String message) {
        Intent intent = new Intent(getContext(), SendRESTMessageService.class);
        intent.putExtra("Message", message);
        getContext().startService(intent);
    }

    /**
     * If the dialog for this level is already showing, its text is replaced through
     * StatusDialogFragment.message. Otherwise a new one is shown. Exceptions from show are
     * ignored, so a dialog that cannot be shown is simply not shown.
     */
    void showPopupDialog(String dialog, int buttonVisibility, String buttonText) {

        dialogTag = itemToGetID.equals("") ? "Top Level" : itemToGetID;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag(dialogTag);

        if (prev != null && prev.isAdded()) {
            NowPlaying.dbg("SelectMusicFragment", "Adding dialog");
            try {
                StatusDialogFragment.message.setText(dialog);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            DialogFragment newFragment = StatusDialogFragment.newInstance(dialog, buttonVisibility, buttonText);

            try {
                NowPlaying.dbg("SelectMusicFragment", dialogTag);
                newFragment.show(ft, dialogTag);
            } catch (Exception e) { }
        }
    }

    /**
     * Depends on dialogTag still holding the tag that showPopupDialog used. Failures are only
     * logged.
     */
    void killPopupDialog() {
        try {
            DialogFragment popupDialog = (DialogFragment) getFragmentManager().findFragmentByTag(dialogTag);
            if (popupDialog != null && popupDialog.isAdded()) {
                NowPlaying.dbg("SelectMusicFragment", "Dismissing dialog");
                popupDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("SelectMusic", "Kill PopupDialog: " + e.toString());
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        NowPlaying.dbg("SelectMusic", "onPause");
    }

    @Override
    public void onStop() {
        // Cancelling with interruption stops the download once the fragment is no longer visible,
        // and onStart downloads again. onProgressUpdate checks isCancelled before it builds the
        // adapter.
        if (LMI != null)
            if (LMI.getStatus() != AsyncTask.Status.FINISHED)
                LMI.cancel(true);
        super.onStop();
        NowPlaying.dbg("SelectMusic", "onStop");
    }

    /**
     * Fetches one level, builds mItemsList and prefetches cover art. It publishes once so the list
     * can appear before the remaining covers have loaded.
     */
    private class DownLoadMediaItems extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // The converter is created once and then kept across reruns of the task.
            if (imageConverter == null)
                imageConverter = new ArtworkIDToBitmapConverter();

            // A fresh list on each run. An adapter from an earlier run still holds the old list
            // until startAdapter builds a new one.
            mItemsList = new ArrayList<>();

            int startIndex = 0;
            CTREST restMessage = new CTREST();

            // Up to MAX_ITEMS (2000) entries are requested from index 0. No further pages
            // are requested.
            JSONObject musicServicesInfo = restMessage.getMusicServicesInfo(itemToGetID, query, MAX_ITEMS, startIndex);
            // A download that onStop cancelled leaves the list to the one that onStart begins.
            if (isCancelled())
                return null;
            // A null response is handled in the else branch with an "Unknown" title and a single
            // no-items row.
            if (musicServicesInfo != null) {
                navLevelFlags = musicServicesInfo.optInt("Flags", 0);
                allowSearch = ((navLevelFlags & ALLOW_SEARCH) == ALLOW_SEARCH);
                // The grid needs both the user's setting and the server's recommendation. For
                // example, flags 0x100 with the setting off still give a list.
                displayGrid = NowPlaying.useCoverArtInAlbumSearch && ((navLevelFlags & SELECT_ITEMS_BY_IMAGE_RECOMMENDED) == SELECT_ITEMS_BY_IMAGE_RECOMMENDED);
                navLevelName = musicServicesInfo.optString("Title", "");
                JSONArray displayCollectionData = musicServicesInfo.optJSONArray("DisplayInfo");
                navLevelID = musicServicesInfo.optString("ID", "");
                navLevelCoverArtURI = musicServicesInfo.optString("ArtworkURI", "");
                // For example, flags 0x8 give true, while 0x18 (grouped) or 0x20008 (sortable)
                // give false. The item loop below can still clear it.
                isCollection = ((navLevelFlags & MEDIA_COLLECTION) == MEDIA_COLLECTION) &&
                        ((navLevelFlags &  GROUPED_COLLECTION) != GROUPED_COLLECTION) &&
                        ((navLevelFlags & ALLOW_SORT_AND_INDEX) != ALLOW_SORT_AND_INDEX);

                if (isCollection) {

                    if (displayCollectionData != null) {
                        // The level title is used when the first display line is missing.
                        navLevelMeta0 = displayCollectionData.optString(0, navLevelName);
                        navLevelMeta1 = displayCollectionData.optString(1, "");
                    }

                    // Cover bitmaps are shared through NowPlaying.mapOfSmallCoverArts and keyed by
                    // URI, so each URI is fetched at most once across levels and fragments.
                    if (!navLevelCoverArtURI.equals("")) {	// Artwork Exists
                        if (!NowPlaying.mapOfSmallCoverArts.containsKey(navLevelCoverArtURI))    // Check if artwork was downloaded previously
                            NowPlaying.mapOfSmallCoverArts.put(navLevelCoverArtURI, imageConverter.getBitmap(navLevelCoverArtURI, NowPlaying.URL_LONG_TIMEOUT, NowPlaying.ICON_COVER_ART_TRANSFORM));

                        collectionBitMap = NowPlaying.mapOfSmallCoverArts.get(navLevelCoverArtURI);
                    }
                    else
                        collectionBitMap = null;
                }

                JSONArray mediaItems = musicServicesInfo.optJSONArray("MediaItems");

                // A level without a MediaItems array shows a single "no items" row, which also
                // turns grid mode off.
                if (mediaItems == null) {
                    addNoItemLine();
                    publishProgress();
                } else {
                    String gName = "";
                    for (int i = 0; i < mediaItems.length(); i++) {
                        SelectMusicFeedItem item = new SelectMusicFeedItem();
                        JSONObject currentMediaItem = mediaItems.optJSONObject(i);

                        // In list mode a header row is added whenever a non-empty GroupName
                        // changes. For example, groups A, A, B give the rows header A, item, item,
                        // header B, item.
                        if (!displayGrid && ((navLevelFlags & GROUPED_COLLECTION) == GROUPED_COLLECTION)) {
                            String groupName = currentMediaItem.optString("GroupName");
                            if (!groupName.equals("") && !groupName.equals(gName)) {
                                gName = groupName;
                                item.setMeta0(groupName);
                                mItemsList.add(item);
                                item = new SelectMusicFeedItem();
                            }
                        }

                        item.setItemFlags(currentMediaItem.optInt("Flags", 0));

                        // Not every item in collection might have ability to add to queue. Disables the whole collection
                        // If any file cannot be added to queue...
                        if ((item.getItemFlags() & ALLOW_ADD_TO_QUEUE) != ALLOW_ADD_TO_QUEUE)
                            isCollection = false;

                        // Keeps the URI of the first Type 2 entry. A malformed entry stops the
                        // scan and leaves the URI unset.
                        if ((item.getItemFlags() & IS_APP_LINK) == IS_APP_LINK) {
                            JSONArray appLinkItems = currentMediaItem.optJSONArray("AppLinkItems");
                            if (appLinkItems != null) {
                                for (int j = 0; j < appLinkItems.length(); j++) {

                                    try {
                                        JSONObject appLinkItem = appLinkItems.getJSONObject(j);
                                        if (appLinkItem.getInt("Type") == 2) { // Store Link
                                            item.setAppLinkURI(appLinkItem.getString("URI"));
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        break;
                                    }

                                }
                            }
                        }

                        item.setItemID(currentMediaItem.optString("ID", ""));

                        JSONArray displayData = currentMediaItem.optJSONArray("DisplayInfo");
                        if (displayData != null) {
                            item.setMeta0(displayData.optString(0, ""));
                            item.setMeta1(displayData.optString(1, ""));
                            if ((item.getItemFlags() & IS_PLAYLIST) == IS_PLAYLIST) // If a playlist display totalItems
                                item.setMeta2(currentMediaItem.optString("TotalItems", ""));
                            else
                                item.setMeta2(displayData.optString(2, "") + displayData.optString(3, ""));
                        }

                        // If any displayData does not exist use default data
                        if (item.getMeta0().equals("")) {
                            item.setMeta0(currentMediaItem.optString("Title", "No Info"));
                        }

                        String artworkURI = currentMediaItem.optString("ArtworkURI", "");
                        item.setAlbumCoverArtURI(artworkURI);

                        // Covers for the first MAX_ARTWORKS items are fetched before the first
                        // publishProgress, so they are ready when the adapter binds. An item with
                        // no artwork is marked "None" here, and only in grid mode.
                        if (!artworkURI.equals("")) {
                            // Covers for items past MAX_ARTWORKS are left for the loop after
                            // publishProgress.
                            if (i < MAX_ARTWORKS && !NowPlaying.mapOfSmallCoverArts.containsKey(artworkURI))
                                NowPlaying.mapOfSmallCoverArts.put(artworkURI, imageConverter.getBitmap(artworkURI, NowPlaying.URL_LONG_TIMEOUT, NowPlaying.ICON_COVER_ART_TRANSFORM));
                        } else if (displayGrid)
                            item.setAlbumCoverArtURI("None");

                        // All rows built from server items share one type, grid or list, which the
                        // adapter uses to choose the layout.
                        if (displayGrid)
                            item.setItemType(GRID_ITEM);
                        else
                            item.setItemType(ICONIZED_ITEM);

                        mItemsList.add(item);
                    }
                    // The only publish on this path. It hands the full list to onProgressUpdate
                    // while later covers are still being fetched.
                    publishProgress();

                    // Only items from index MAX_ARTWORKS (50) onward are fetched here. The first
                    // 50 were fetched inside the loop before publishProgress, so the list can be
                    // drawn before the slower remaining covers load. Example: 120 items gives 50
                    // covers before display and 70 after. They are read from the server's items,
                    // which header rows do not shift and the user's edits do not shrink.
                    if (mediaItems.length() >= MAX_ARTWORKS) {
                        for (int i = MAX_ARTWORKS; i < mediaItems.length(); i++) {

                            // Store album art to a hash map
                            String artworkURI = mediaItems.optJSONObject(i).optString("ArtworkURI", "");
                            if (!artworkURI.equals("")) {
                                if (!NowPlaying.mapOfSmallCoverArts.containsKey(artworkURI))
                                    NowPlaying.mapOfSmallCoverArts.put(artworkURI, imageConverter.getBitmap(artworkURI, NowPlaying.URL_LONG_TIMEOUT, NowPlaying.ICON_COVER_ART_TRANSFORM));
                            }
                        }
                    }
                }

            } else {
                // Resetting the flags hides the edit, sync and play-all controls for a level that
                // could not be loaded.
                addNoItemLine();
                navLevelFlags = 0;
                navLevelName = "Unknown";
                navLevelID = "";
                publishProgress();
            }
            return null;
        }

        /**
         * Runs on the UI thread once per run. It is skipped if the fragment has been detached, but
         * the dialog is still dismissed.
         */
        @Override
        protected void onProgressUpdate(Void... result) {
            if (SelectMusicFragment.this.isAdded()) {
                TextView centerText = topView.findViewById(R.id.select_center);
                centerText.setText(navLevelName);

				/* Now that we have the service name and info about whether it can be edited,
				 * we can start the Adapter.
				 */
                boolean allowRename = (navLevelFlags & ALLOW_RENAME) == ALLOW_RENAME;
                boolean allowDelete = (navLevelFlags & ALLOW_DELETE) == ALLOW_DELETE;
                if (allowDelete || allowRename) {
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setText(R.string.edit);
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // The mode is chosen from the button label. In edit mode the label is
                            // either Done or Delete, and both differ from Edit, so pressing either
                            // one commits the marked deletions.
                            if (rightButton.getText().equals(getString(R.string.edit))) {
                                rightButton.setText(R.string.done);
                                // Clears any marks left over from an earlier edit session.
                                for (int i = 0; i < mItemsList.size(); i++)
                                    mItemsList.get(i).setItemDelete(false);
                                editMode = true;
                            } else {
                                rightButton.setText(R.string.edit);
                                // Walks backwards so that removing a row does not shift rows that
                                // have not been checked yet.
                                for (int i = mItemsList.size() - 1; i >= 0; i--) {
                                    if (mItemsList.get(i).getItemDelete()) {

                                        // IDs starting with "cp:" delete the item from the
                                        // playlist through the playlists endpoint. Any other level
                                        // deletes the media item itself.
                                        if (navLevelID.startsWith("cp:"))    //Playlist
                                            sendQuickRESTMessage(String.format("playlists/%s/delete/%s",
                                                    navLevelID, String.valueOf(mItemsList.get(i).getItemID())));
                                        else
                                            sendQuickRESTMessage(String.format("media/delete/%s",
                                                    String.valueOf(mItemsList.get(i).getItemID())));

                                        mItemsList.remove(i);
                                    }
                                }
                                editMode = false;
                            }

                            adapter.setEditEnabled(editMode);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {

                    // A level that cannot be edited but can be refreshed gets a Sync button. The
                    // refresh runs on the server and no reload follows here.
                    if ((navLevelFlags & ALLOW_REFRESH) == ALLOW_REFRESH) {
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setText(R.string.sync);
                        rightButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Toast.makeText(getContext(), "Started Refreshing Service", Toast.LENGTH_LONG).show();
                                sendQuickRESTMessage("media/refresh/" + navLevelID);
                            }
                        });
                    }

                    else {
                        rightButton.setVisibility(View.GONE);
                    }
                }

				/*
				 * Show the play-all header if this level can be added to the queue
				 */
                if ((navLevelFlags & ALLOW_ADD_TO_QUEUE) == ALLOW_ADD_TO_QUEUE)
                    playAllButton.setVisibility(View.VISIBLE);
                else
                    playAllButton.setVisibility(View.GONE);

                NowPlaying.dbg("SelectMusicFragment", "Finished downloading. Starting adapter and kill popup");
                // A task cancelled by onStop still updates the header, but it does not install an
                // adapter over a list that the rerun will replace.
                if (!isCancelled())
                    startAdapter();
            }
            killPopupDialog();
        }

        @Override
        protected void onPostExecute(Void result) {

            if (isAdded()) {
                if (isCollection) {
                    collectionLayout.setVisibility(View.VISIBLE);

                    // When the level has no cover of its own, the cached cover of the first row is
                    // used.
                    if (collectionBitMap != null)
                        collectionCoverArt.setImageBitmap(collectionBitMap);
                    else if (mItemsList.size() > 0) {
                        collectionCoverArt.setImageBitmap(NowPlaying.mapOfSmallCoverArts.get(mItemsList.get(0).getAlbumCoverArtURI()));
                    }

                    collectionMeta0.setText(navLevelMeta0);

                    if (navLevelMeta1 != null && !navLevelMeta1.equals("")) {
                        collectionMeta1.setText(navLevelMeta1);
                    } else
                        collectionMeta1.setVisibility(View.GONE);

                    // Grouped levels are never shown as collections, so this count has no header
                    // rows in it and equals the number of server items.
                    collectionMeta2.setText(String.valueOf(mItemsList.size()) + " items");
                }

                if (allowSearch || isServices)
                    topView.findViewById(R.id.select_searchbar).setVisibility(View.VISIBLE);
                else
                    topView.findViewById(R.id.select_searchbar).setVisibility(View.GONE);

                // A searchable level whose items can be neither queued nor selected gets the
                // create-station hint.
                if (allowSearch && ((navLevelFlags & ALLOW_ADD_TO_QUEUE) != ALLOW_ADD_TO_QUEUE) &&
                        ((navLevelFlags & ALLOW_SELECT) != ALLOW_SELECT)) {
                    searchView.setQueryHint(getString(R.string.create_station_hint));
                }

            }

        }

        /**
         * Builds the layout manager, the adapter, swipe handling and the click handling on
         * mItemsList. It runs on the UI thread once the list is complete.
         */
        private void startAdapter() {

            if (displayGrid)
            {
                // based on width of screen decide number of album covers to display
                int widthParent = (int) (topView.getWidth() / getResources().getDisplayMetrics().density);
                int noOfCoverArts = widthParent / GRID_ITEM_WIDTH;

                layoutManager = new GridLayoutManager(getContext(), noOfCoverArts);
            }
            else {
                layoutManager = new WrapContentLinearLayoutManager(getContext());
            }

            mediaListView.setLayoutManager(layoutManager);

            adapter = new SelectMusicRecyclerViewAdapter(getContext(), mItemsList, displayGrid);

            // Observes removals that the adapter reports, such as swipes through the touch helper,
            // and mirrors each one on the server and in mItemsList.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);

                    // Server deletion here follows swipe removals reported by the adapter. Each
                    // removal shifts the next item down to positionStart.
                    for (int i = 0; i < itemCount; i++) {
                        sendQuickRESTMessage("media/delete/" + mItemsList.get(positionStart).getItemID());
                        mItemsList.remove(positionStart);
                    }
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    super.onItemRangeMoved(fromPosition, toPosition, itemCount);

                }
            });

            // Gesture handling is passed to SimpleItemTouchHelperCallback, which receives the
            // adapter.
            ItemTouchHelper.Callback itemTouchCallback = new SimpleItemTouchHelperCallback(adapter);
            ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(itemTouchCallback);
            mItemTouchHelper.attachToRecyclerView(mediaListView);

            mediaListView.setAdapter(adapter);
            fastScroller.setRecyclerView(mediaListView);
            fastScroller.setVisibility(View.VISIBLE);

            adapter.setOnItemCheckClickListener(new OnItemCheckClickListener() {

                @Override
                public void onItemClick(int position, boolean clickedOnRename) {

                    // The position indexes mItemsList directly, so header rows count as positions.
                    final SelectMusicFeedItem item = mItemsList.get(position);

                    if (item.getItemType() == SIMPLE_ITEM)
                        return;
                    // In normal mode the item's own flags choose the action, checked in this
                    // order: app link, collection, add to queue, select.
                    if (!editMode) {
                        int itemFlag = item.getItemFlags();

                        boolean mediaCollection = (itemFlag & MEDIA_COLLECTION) == MEDIA_COLLECTION;
                        boolean allowAddToQueue = (itemFlag & ALLOW_ADD_TO_QUEUE) == ALLOW_ADD_TO_QUEUE;
                        boolean allowSelect = (itemFlag & ALLOW_SELECT) == ALLOW_SELECT;

                        if ((IS_APP_LINK & itemFlag) == IS_APP_LINK)  // This is an APP LINK
                        {
                            // Check to see if the SPOTIFY APPLINK
                            if (item.getItemID().equals(SPOTIFY_APP_ID) && NowPlaying.displayHowToSpotify && !item.getAppLinkURI().equals("")) {
                                spotifyURI = item.getAppLinkURI();
                                TextView topText = topView.findViewById(R.id.select_center);
                                topText.setText(R.string.spotify_connect);

                                // The market scheme opens the device's store app. If no activity
                                // handles it, the web store page is opened instead.
                                if (!checkIfAppIsInstalled(spotifyURI)) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + spotifyURI)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + spotifyURI)));
                                    }
                                } else {
                                    topView.findViewById(R.id.spotify_install_instructions).setVisibility(View.GONE);
                                    topView.findViewById(R.id.spotify_instructions).setVisibility(View.VISIBLE);

                                    TextView instructions = topView.findViewById(R.id.connect_instructions);
                                    instructions.setMovementMethod(LinkMovementMethod.getInstance());
                                    Button startApp = topView.findViewById(R.id.next);
                                    startApp.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent launchSpotifyApp = getContext().getPackageManager().getLaunchIntentForPackage(spotifyURI);
                                            if (launchSpotifyApp != null)
                                                startActivity(launchSpotifyApp);
                                        }
                                    });

                                    // Turning this switch off hides the instructions in later
                                    // visits by saving false to the shared preferences.
                                    SwitchCompat showConnectInstructions = topView.findViewById(R.id.on_off);
                                    showConnectInstructions.setChecked(false);
                                    showConnectInstructions.setOnCheckedChangeListener(new SwitchCompat.
                                            OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            NowPlaying.displayHowToSpotify = false;
                                            SharedPreferences settings = getActivity().getSharedPreferences(NowPlaying.PREFS_NAME,
                                                    Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putBoolean("Display How To Spotify", false); // Storing boolean - true/false
                                            editor.apply();
                                        }

                                    });

                                }
                                // The list, search bar and fast scroller are hidden in every case
                                // on this branch, so the instruction panel takes their place.
                                mediaListView.setVisibility(View.GONE);
                                topView.findViewById(R.id.select_searchbar).setVisibility(View.GONE);
                                topView.findViewById(R.id.fastscroll).setVisibility(View.GONE);
                            }

                            // Check if app is installed
                            else if (checkIfAppIsInstalled(item.getAppLinkURI())) {
                                Intent launchApp = getContext().getPackageManager().
                                        getLaunchIntentForPackage(item.getAppLinkURI());
                                if (launchApp != null)
                                    startActivity(launchApp);
                            } else if (item.getItemID().equals(SPOTIFY_APP_ID)) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.getAppLinkURI())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + item.getAppLinkURI())));
                                }
                            }

                        } else if (mediaCollection) {
                            SelectMusicFragment selectMusicFragment = new SelectMusicFragment();
                            Bundle b = new Bundle();
                            b.putString("Item ID", item.getItemID());
                            selectMusicFragment.setArguments(b);
                            getFragmentManager().beginTransaction().
                                    add(R.id.content_frame, selectMusicFragment,"Select More Music").
                                    addToBackStack(null).commit();
                        } else if (allowAddToQueue) {

                            // Same rule as the play-all header: with a non-empty queue the user
                            // chooses how to add through PlayItemHandler.
                            if (NowPlaying.queueCount != 0)
                                openPlayNowDialog(item.getItemID());
                            else
                                sendQuickRESTMessage("media/zones/" + String.valueOf(NowPlaying.zoneID) + "/play/"
                                        + item.getItemID() + "?addtoqueue=playnow");

                        } else if (allowSelect) {
                            sendQuickRESTMessage("media/zones/" + NowPlaying.zoneID + "/play/" + item.getItemID() + "?addtoqueue=playnow");
                        }
                    } else {
                        // In edit mode a plain click has already toggled the item's delete mark,
                        // so the label becomes Delete while any row is marked and Done otherwise.
                        if (!clickedOnRename) {
                            boolean anyDeleted = false;
                            for (int i = 0; i < mItemsList.size(); i++) {
                                if (mItemsList.get(i).getItemDelete()) {
                                    anyDeleted = true;
                                    break;
                                }
                            }
                            rightButton.setText(anyDeleted ? R.string.delete : R.string.done);
                        } else {
                            // Remembered for onActivityResult, which uses this position to send
                            // the rename and update the row.
                            renamePlaylistPosition = position;
                            Intent intent = new Intent(getContext(), PlaylistDialog.class);
                            intent.putExtra("Rename", true);
                            startActivityForResult(intent, NowPlaying.RENAME_PLAYLIST_ACTIVITY);
                        }
                    }
                }
            });
        }

        /**
         * Used when the response is null or has no MediaItems. It forces list mode, so the single
         * row is not shown as a grid cell.
         */
        void addNoItemLine() {
            SelectMusicFeedItem item = new SelectMusicFeedItem();
            displayGrid = false;
            item.setMeta0(getString(R.string.no_items));
            mItemsList.add(item);
        }


        /**
         * getPackageInfo throws NameNotFoundException for a package that is not installed, and
         * that exception is turned into false.
         */
        private boolean checkIfAppIsInstalled(String URI) {
            PackageManager packageManager = getContext().getPackageManager();
            try {
                packageManager.getPackageInfo(URI, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

}
