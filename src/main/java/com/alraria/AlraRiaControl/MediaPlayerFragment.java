/*
 * Renders the now-playing screen for the current zone from static state held by the NowPlaying
 * activity: play status, a capability bitmask, metadata lines, artwork and playback position. Each
 * resume rebuilds the whole screen through loadMediaPlayerAndCommonButtons. That method finds the
 * views and wires the listeners first, then fills in metadata and cover art, and then shows or
 * hides the buttons by status and capability bits, which can start a once-a-second
 * ProgressBarUpdate task. Button taps send zone-relative REST paths through
 * SendRESTMessageService, and seek-bar drags go through a setPosition task. The position counter
 * is shared between the UI thread and the ticker, and onStop cancels both tasks and the image
 * loads.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * Must be hosted by the NowPlaying activity, because most click handlers cast getActivity() to
 * NowPlaying and would throw ClassCastException under any other host.
 */
public class MediaPlayerFragment extends Fragment {
    private ImageButton browseMusic;
    private ImageButton thumbsUp;
    private ImageButton thumbsDown;
    private ImageButton play;
    private ImageButton stop;
    private ImageButton pause;
    private ImageButton next;
    private ImageButton previous;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private RelativeLayout nextSongView;
    private RelativeLayout queue;
    private ImageButton showQueue;
    private ImageButton favorite;
    private ImageButton contextMenu;
    private ImageView coverArt;
    private View topView;
    /**
     * One view per metadata line, looked up again on every displayMetadata pass; entries stay null
     * until that first pass.
     */
    private TextView[] metad = new TextView[NowPlaying.NO_OF_METADATA_LINES];
    private TextView queueSize;
    TextView nextSong;
    TextView songDuration;
    TextView remainingTime;
    private ImageView logo;
    private SeekBar songProgress;
    /**
     * Track position and track length in seconds, as the mm:ss formatting shows. progress is
     * advanced by the background ticker and reset from NowPlaying.currProgress on the UI thread,
     * so its writes go through the fragment's lock.
     */
    int progress, length;
    /**
     * When true, onProgressUpdate skips drawing, although the ticker keeps counting. It is cleared
     * when the status is PLAYING and set when the status is PAUSED or the track end is reached.
     */
    boolean progressPaused = true;
    boolean pauseProgDisplay = false;
    /**
     * Values compared against NowPlaying.repeatMode; the repeat button cycles through them in this
     * order.
     */
    private static final int REPEAT_OFF = 0;
    private static final int REPEAT_ON = 1;
    private static final int REPEAT_ONCE_ONLY = 2;
    /**
     * Values compared against NowPlaying.status; a status outside these three leaves the transport
     * buttons as they were.
     */
    private static final int STOPPED = 0;
    private static final int PAUSED = 1;
    private static final int PLAYING = 2;
    /**
     * Single-bit flags tested against NowPlaying.controls with (controls & FLAG) == FLAG. For
     * example, controls 0x185 sets CAN_PLAY, CAN_PAUSE, CAN_DISPLAY_PROGRESS_INFO and
     * CAN_POSITION_WITHIN_TRACK.
     */
    private static final int CAN_PLAY = 0x00000001;
    private static final int CAN_STOP = 0x00000002;
    private static final int CAN_PAUSE = 0x00000004;
    private static final int CAN_ENABLE_SHUFFLE_MODE = 0x00000008;
    private static final int CAN_ENABLE_REPEAT_MODE = 0x00000010;
    private static final int CAN_MOVE_TO_NEXT_TRACK = 0x00000020;
    private static final int CAN_MOVE_TO_PREVIOUS_TRACK = 0x00000040;
    private static final int CAN_DISPLAY_PROGRESS_INFO = 0x00000080;
    private static final int CAN_POSITION_WITHIN_TRACK = 0x00000100;
    private static final int CAN_DISPLAY_FAVORITE = 0x00000200;
    private static final int CAN_DISPLAY_QUEUE = 0x00040000;
    private static final int CAN_DISPLAY_THUMBS = 0x00080000;
    private static final int CAN_RATE_SONGS = 0x00100000;
    private static final int CAN_SAVE_AS_PLAYLIST = 0x00200000;
    /**
     * The CAN_MOVE flags decide whether next and previous are visible at all, while these decide
     * whether a visible button is enabled and which icon it shows.
     */
    private static final int IS_ENABLED_NEXT_TRACK = 0x01000000;
    private static final int IS_ENABLED_PREV_TRACK = 0x02000000;
    private static final int IS_ENABLED_DISPLAY_QUEUE = 0x04000000;
    private static final int IS_ARTIST_BIO_AVAILABLE = 0x10000000;
    private static final int ARE_ARTIST_IMAGES_AVAILABLE = 0x08000000;
    /**
     * The running ticker and the latest seek task, kept so onStop can cancel them and
     * displayProgress can tell whether a ticker already runs.
     */
    AsyncTask<Void, String, Void> PBU;
    AsyncTask<Integer, Void, Void> SP;
    Bundle savedState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                           Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        savedState = savedInstanceState;

            NowPlaying.dbg("MediaPlayerFragment", "onCreate");
            // Full display size in pixels picks the layout once per view creation, so a rotation
            // only changes the layout when the view is recreated.
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            float width = metrics.widthPixels;
            float height = metrics.heightPixels;

            // wide landscape screens get the long layout
            if (width > height && width/height > 1.5) {
                // For example, 1920x1080 gives 1.78 and 1280x800 gives 1.6, so both take the long
                // layout, while 1024x768 gives 1.33 and a portrait screen fails width > height, so
                // both take the regular one.
                topView = inflater.inflate(R.layout.fragment_main_mediaplayer_long, container, false);
            } else {
                topView = inflater.inflate(R.layout.fragment_main_mediaplayer, container, false);
            }

        // The options menu is rebuilt only when the activity was showing another device type,
        // which avoids a redraw on every recreation.
        if (NowPlaying.currentDevice != NowPlaying.MEDIA_PLAYER_TYPE) {
            NowPlaying.currentDevice = NowPlaying.MEDIA_PLAYER_TYPE;
            getActivity().invalidateOptionsMenu();
        }

        return topView;
    }

    @Override
    public void onResume() {
        super.onResume();

        NowPlaying.dbg("MediaPlayerFragment", "onResume");
          // The full rebuild runs on every resume so the screen picks up any change to the shared
          // NowPlaying state made while the fragment was stopped.
          loadMediaPlayerAndCommonButtons();
    }

    /**
     * Looks up every control in topView and attaches fresh listeners. It runs on each load, and
     * setOnClickListener replaces the earlier listener, so handlers never pile up.
     */
    private void setUpMediaPlayer() {

        NowPlaying.currentDevice = NowPlaying.MEDIA_PLAYER_TYPE;

        browseMusic = (ImageButton) topView.findViewById(R.id.open_browser);
        play = (ImageButton) topView.findViewById(R.id.play);
        pause = (ImageButton) topView.findViewById(R.id.pause);
        stop = (ImageButton) topView.findViewById(R.id.stop);
        next = (ImageButton) topView.findViewById(R.id.next);
        thumbsUp = (ImageButton) topView.findViewById(R.id.thumbs_up);
        thumbsDown = (ImageButton) topView.findViewById(R.id.thumbs_down);
        previous = (ImageButton) topView.findViewById(R.id.previous);
        songProgress = (SeekBar) topView.findViewById(R.id.progress_bar);
        remainingTime = (TextView) topView.findViewById(R.id.remaining);
        nextSong = (TextView) topView.findViewById(R.id.next_song);
        nextSongView = (RelativeLayout) topView.findViewById(R.id.next_song_view);
        songDuration = (TextView) topView.findViewById(R.id.progress);
        repeatButton = (ImageButton) topView.findViewById(R.id.repeat);
        shuffleButton = (ImageButton) topView.findViewById(R.id.shuffle);
        queue = (RelativeLayout) topView.findViewById(R.id.queue_button);
        showQueue = (ImageButton) topView.findViewById(R.id.show_queue);
        queueSize = (TextView) topView.findViewById(R.id.queue_size);
        favorite = (ImageButton) topView.findViewById(R.id.favorite);
        contextMenu = (ImageButton) topView.findViewById(R.id.context_menu);
        // Opens the music browser over content_frame with service listing on, an empty service
        // type and search off; the back-stack entry lets Back return to this screen.
        browseMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectMusicFragment selectMusicFragment = new SelectMusicFragment();

                Bundle b = new Bundle();
                b.putBoolean("Services", true);
                b.putString("Service Type", "");
                b.putBoolean("Search", false);
                selectMusicFragment.setArguments(b);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, selectMusicFragment, "Select Music");
                ft.addToBackStack(null);
                // The commit id is published on NowPlaying so other code can refer to this
                // transaction.
                NowPlaying.selectMusicFragID = ft.commit();
            }

        });

        // The buttons are switched before the server answers. Pause replaces play when the zone
        // can pause, and stop replaces it otherwise.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();
                play.setVisibility(View.INVISIBLE);
                if ((NowPlaying.controls & CAN_PAUSE) == CAN_PAUSE) {
                    pause.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.INVISIBLE);
                } else {
                    stop.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.INVISIBLE);
                }

                // Commands are paths relative to the server, for example zone 3 gives
                // "zones/3/player/play"; the service does the sending off this fragment.
                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/play");
            }

        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();
                pause.setVisibility(View.INVISIBLE);
                play.setVisibility(View.VISIBLE);

                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/pause");
            }

        });

        // Stop returns the zone to the stopped look locally, leaving only play visible.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();
                pause.setVisibility(View.INVISIBLE);
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);

                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/stop");
            }

        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();

                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/next");
            }

        });

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();

                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/previous");
            }

        });

        // Thumbs up and thumbs down use the same favorite on/off endpoints as the favorite button,
        // adding only a toast.
        thumbsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();

                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/favorite/on");
                Toast toast = Toast.makeText(getContext(), getString(R.string.like), Toast.LENGTH_LONG);
                toast.show();

            }
        });

        thumbsDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();

                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/favorite/off");
                Toast toast = Toast.makeText(getContext(), getString(R.string.dislike), Toast.LENGTH_LONG);
                toast.show();

            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String repeat = "off";
                ((NowPlaying) getActivity()).closeRoomsFrame();

                // The switch reads the current mode and requests the next one in the cycle off,
                // on, once, off. The icon set here is the one setRepeat shows for the requested
                // mode, so for example REPEAT_OFF sends "on" and draws tcrepeat. An unknown mode
                // falls through and sends "off".
                switch (NowPlaying.repeatMode) {
                    case REPEAT_OFF:
                        repeatButton.setImageResource(R.drawable.tcrepeat);
                        repeat = "on";
                        break;
                    case REPEAT_ON:
                        repeatButton.setImageResource(R.drawable.tcrepeat_once);
                        repeat = "once";
                        break;
                    case REPEAT_ONCE_ONLY:
                        repeatButton.setImageResource(R.drawable.tcrepeat_i);
                        break;
                    default:
                        break;
                }
                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/repeat/"+repeat);

            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shuffle = "off";
                ((NowPlaying) getActivity()).closeRoomsFrame();

                // Toggles against the current mode: when shuffle is on it sends "off" and draws
                // the inactive icon, otherwise it sends "on". The local shuffleMode flag is not
                // changed here.
                if (NowPlaying.shuffleMode) {
                    shuffleButton.setImageResource(R.drawable.tcshuffle_i);
                } else {
                    shuffleButton.setImageResource(R.drawable.tcshuffle);
                    shuffle = "on";
                }
                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/shuffle/"+shuffle);


            }
        });

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();

                // A rating of 0 means not a favorite, so the tap adds it; any other rating removes
                // it.
                if (NowPlaying.rating == 0) {
                    sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/favorite/on");
                    Toast toast = Toast.makeText(getContext(), getString(R.string.add_favorite), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/favorite/off");
                    Toast toast = Toast.makeText(getContext(), getString(R.string.remove_favorite), Toast.LENGTH_LONG);
                    toast.show();
                }

            }
        });

        showQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The queue frame is opened only in portrait; in landscape the tap does nothing.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ((NowPlaying) getActivity()).showQueueFrame(View.VISIBLE);

                }
            }
        });

        contextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu items are attached only when there is at least one, so the handler sees
                // no extra rather than an empty list.
                Intent intent = new Intent(getActivity(), ContextMenuHandler.class);
                if (NowPlaying.contextMenuItems != null && NowPlaying.contextMenuItems.size() > 0) {
                    intent.putExtra("Context Menu Items", NowPlaying.contextMenuItems);
                }
                intent.putExtra("Can Search", true);

                // Saving as a playlist is offered only when the queue has entries and the zone
                // reports CAN_SAVE_AS_PLAYLIST.
                if (NowPlaying.queueCount > 0 && (NowPlaying.controls & CAN_SAVE_AS_PLAYLIST) == CAN_SAVE_AS_PLAYLIST) {
                    intent.putExtra("Can Save As Playlist", true);
                }

                // CONTEXT_MENU is matched in onActivityResult.
                startActivityForResult(intent, NowPlaying.CONTEXT_MENU);
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // CONTEXT_MENU is the context menu's reply. It can ask for the playlist dialog, or give an
        // item id or a search query. When both are set the item id takes precedence, and when
        // neither is set nothing opens.
        if (requestCode == NowPlaying.CONTEXT_MENU && data != null) {
            // The playlist request wins over any item or query also present in the reply.
            if (data.getBooleanExtra("Save As Playlist", false)) {
                Intent intent = new Intent(getContext(), PlaylistDialog.class);
                // PLAYLIST_NAME_ACTIVITY is not handled in this method.
                startActivityForResult(intent, NowPlaying.PLAYLIST_NAME_ACTIVITY);
            } else {
                String value = data.getStringExtra("Context Item");
                String query = data.getStringExtra("Query");
                Bundle b = new Bundle();
                if (value != null) {
                    b.putString("Item ID", value);
                } else if (query != null) {
                    b.putString("Query", query);
                }

                // The browser is opened only when the reply named an item or a query, so a
                // dismissed menu leaves the screen unchanged.
                if (value != null || query != null) {
                    SelectMusicFragment selectMusicFragment = new SelectMusicFragment();
                    selectMusicFragment.setArguments(b);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.content_frame, selectMusicFragment, "Select Music");
                    ft.addToBackStack(null);
                    NowPlaying.selectMusicFragID = ft.commit();
                }
            }
        }
    }


    /**
     * Entry point for redrawing the whole screen from NowPlaying state; setup must come before the
     * display steps because they use the views it finds.
     */
    void loadMediaPlayerAndCommonButtons() {

        NowPlaying.dbg("MediaPlayerFragment", "getContext:" + getContext());
        // Returns without drawing when the fragment is detached or its view is not yet inflated,
        // because every step below needs both.
        if (getContext() == null || topView == null) {
            return;
        }

        setUpMediaPlayer();

        displayMetadata();

        displayCoverArt(NowPlaying.artworkURI);

        // Stopped shows only play, and only when CAN_PLAY is set; progress, next-song line, queue
        // and favorite are all hidden.
        if (NowPlaying.status == STOPPED) {
            stop.setVisibility(View.INVISIBLE);
            pause.setVisibility(View.INVISIBLE);
            repeatButton.setVisibility(View.GONE);
            shuffleButton.setVisibility(View.GONE);
            thumbsUp.setVisibility(View.GONE);
            thumbsDown.setVisibility(View.GONE);
            next.setVisibility(View.INVISIBLE);
            previous.setVisibility(View.INVISIBLE);
            next.setEnabled(false);
            previous.setEnabled(false);
            if ((NowPlaying.controls & CAN_PLAY) == CAN_PLAY) {
                play.setVisibility(View.VISIBLE);
            } else {
                play.setVisibility(View.GONE);
            }

            songProgress.setVisibility(View.INVISIBLE);
            remainingTime.setVisibility(View.INVISIBLE);
            nextSong.setVisibility(View.INVISIBLE);
            nextSongView.setVisibility(View.INVISIBLE);
            songDuration.setVisibility(View.INVISIBLE);
            queue.setVisibility(View.GONE);
            favorite.setVisibility(View.INVISIBLE);

        } else if (NowPlaying.status == PAUSED || NowPlaying.status == PLAYING) {
            // Paused and playing share the capability-driven layout; only the play, pause and stop
            // buttons and progressPaused differ between them below.
            displayProgress();
            // The next-song line shows title, artists and album joined by " - ", and an empty
            // title hides the whole row.
            if (!"".equals(NowPlaying.nextSongTitle)) {
                nextSong.setVisibility(View.VISIBLE);
                nextSongView.setVisibility(View.VISIBLE);
                nextSong.setText(NowPlaying.nextSongTitle + " - " + NowPlaying.nextSongArtists + " - "
                        + NowPlaying.nextSongAlbumName);
            } else {
                nextSongView.setVisibility(View.INVISIBLE);
            }

            // The queue badge shows NowPlaying.queueCount whenever the zone reports it can display
            // a queue.
            if ((NowPlaying.controls & CAN_DISPLAY_QUEUE) == CAN_DISPLAY_QUEUE) {
                queue.setVisibility(View.VISIBLE);
                queueSize.setText(String.valueOf(NowPlaying.queueCount));
            } else {
                queue.setVisibility(View.GONE);
            }

            if ((NowPlaying.controls & CAN_DISPLAY_FAVORITE) == CAN_DISPLAY_FAVORITE) {
                favorite.setVisibility(View.VISIBLE);
                // A rating of exactly 1 draws the red heart; every other value draws the inactive
                // one.
                if (NowPlaying.rating == 1) {
                    favorite.setImageResource(R.drawable.tcfavorite_red);
                } else {
                    favorite.setImageResource(R.drawable.tcfavorite_i);
                }
            } else {
                favorite.setVisibility(View.GONE);
            }

            if ((NowPlaying.controls & CAN_ENABLE_SHUFFLE_MODE) == CAN_ENABLE_SHUFFLE_MODE) {
                shuffleButton.setVisibility(View.VISIBLE);
                setShuffle();
            } else {
                shuffleButton.setVisibility(View.INVISIBLE);
            }

            if ((NowPlaying.controls & CAN_ENABLE_REPEAT_MODE) == CAN_ENABLE_REPEAT_MODE) {
                repeatButton.setVisibility(View.VISIBLE);
                setRepeat();
            } else {
                repeatButton.setVisibility(View.INVISIBLE);
            }

            // Next and previous are hidden when the zone cannot move tracks, and when visible they
            // are shown greyed and disabled unless the IS_ENABLED bit is set.
            if ((NowPlaying.controls & CAN_MOVE_TO_NEXT_TRACK) == CAN_MOVE_TO_NEXT_TRACK) {
                next.setVisibility(View.VISIBLE);
                if ((NowPlaying.controls & IS_ENABLED_NEXT_TRACK) == IS_ENABLED_NEXT_TRACK) {
                    next.setEnabled(true);
                    next.setImageResource(R.drawable.tcnext_track);
                } else {
                    next.setEnabled(false);
                    next.setImageResource(R.drawable.tcnext_track_i);
                }
            } else {
                next.setVisibility(View.INVISIBLE);
                next.setEnabled(false);
            }

            if ((NowPlaying.controls & CAN_MOVE_TO_PREVIOUS_TRACK) == CAN_MOVE_TO_PREVIOUS_TRACK) {
                previous.setVisibility(View.VISIBLE);
                if ((NowPlaying.controls & IS_ENABLED_PREV_TRACK) == IS_ENABLED_PREV_TRACK) {
                    previous.setEnabled(true);
                    previous.setImageResource(R.drawable.tcprev_track);
                } else {
                    previous.setEnabled(false);
                    previous.setImageResource(R.drawable.tcprev_track_i);
                }
            } else {
                previous.setVisibility(View.INVISIBLE);
                previous.setEnabled(false);
            }

            if ((NowPlaying.controls & CAN_DISPLAY_THUMBS) == CAN_DISPLAY_THUMBS) {
                thumbsUp.setVisibility(View.VISIBLE);
                thumbsDown.setVisibility(View.VISIBLE);
            } else {
                thumbsUp.setVisibility(View.GONE);
                thumbsDown.setVisibility(View.GONE);
            }

            // While playing, the ticker is allowed to draw, and pause is preferred over stop
            // exactly as in the play handler.
            if (NowPlaying.status == PLAYING) {
                play.setVisibility(View.INVISIBLE);
                progressPaused = false;
                if ((NowPlaying.controls & CAN_PAUSE) == CAN_PAUSE) {
                    pause.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.INVISIBLE);
                } else {
                    pause.setVisibility(View.INVISIBLE);
                    stop.setVisibility(View.VISIBLE);
                }
            } else if (NowPlaying.status == PAUSED && (NowPlaying.controls & CAN_PLAY) == CAN_PLAY) {
                // A paused zone without CAN_PLAY falls through both branches, leaving play, pause,
                // stop and progressPaused as they were.
                progressPaused = true;
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
                pause.setVisibility(View.INVISIBLE);
            }
        }


    }

        /**
         * Shows the track length and the remaining time and starts the ticker when the zone
         * reports progress info. It attaches the seek listener only when the zone allows
         * positioning.
         */
        private void displayProgress() {
            if ((NowPlaying.controls & CAN_DISPLAY_PROGRESS_INFO) == CAN_DISPLAY_PROGRESS_INFO) {
                songProgress.setVisibility(View.VISIBLE);
                remainingTime.setVisibility(View.VISIBLE);
                songDuration.setVisibility(View.VISIBLE);
                length = NowPlaying.duration;
                String s;
                // For example, length 185 gives 185 % 60 = 5, padded to "05", and 185 / 60 = 3,
                // padded to "03", so the label reads "03:05". The division is integer division, so
                // floor has nothing to round.
                s = (length % 60 < 10) ? "0" + String.valueOf(length % 60) : String.valueOf(length % 60);
                String m;
                double mInt = Math.floor(length / 60);
                m = mInt < 10 ? "0" + String.valueOf((int) mInt) : String.valueOf((int) mInt);
                songDuration.setText(m + ":" + s);
                // Takes the fragment's lock, as the ticker does, so a reset from the server
                // position and a tick cannot overwrite each other.
                synchronized (this) {
                    progress = NowPlaying.currProgress;
                }
                initializeProgressDisplay();

                // A ticker is started only when none exists or the last one was cancelled by
                // onStop, so resuming restarts it and repeated loads do not start a second one.
                if (PBU == null || PBU.isCancelled()) {
                    PBU = new ProgressBarUpdate();
                    AsyncTaskCompat.executeParallel(PBU);
                }
            } else {
                songProgress.setVisibility(View.INVISIBLE);
                remainingTime.setVisibility(View.INVISIBLE);
                songDuration.setVisibility(View.INVISIBLE);
            }

            if ((NowPlaying.controls & CAN_POSITION_WITHIN_TRACK) == CAN_POSITION_WITHIN_TRACK) {
                songProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {

                            // Each user drag step starts its own position request, and SP keeps
                            // only the newest. Writing currProgress lets the ticker jump to the
                            // new position once it differs by more than 3 seconds.
                            SP = new setPosition();
                            AsyncTaskCompat.executeParallel(SP, progress);
                            NowPlaying.currProgress = progress;

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }

        }
        /**
         * Draws the remaining time and sets the bar's range to the track length in seconds. For
         * example, length 185 and progress 60 give remaining 125, drawn as "-02:05".
         */
        private void initializeProgressDisplay() {
            String s;
            int remaining = length - progress;
            s = (remaining % 60 < 10) ? "0" + String.valueOf(remaining % 60) : String.valueOf(remaining % 60);
            String m;
            double mInt = Math.floor(remaining / 60);
            m = mInt < 10 ? "0" + String.valueOf((int) mInt) : String.valueOf((int) mInt);
            remainingTime.setText("-" + m + ":" + s);
            songProgress.setMax(length);
            songProgress.setProgress(progress);
        }

        /**
         * The four TextViews are looked up again each pass because the layout can be re-inflated
         * between loads.
         */
        private void displayMetadata() {
            metad[0] = (TextView) topView.findViewById(R.id.meta0);
            metad[1] = (TextView) topView.findViewById(R.id.meta1);
            metad[2] = (TextView) topView.findViewById(R.id.meta2);
            metad[3] = (TextView) topView.findViewById(R.id.meta3);

            if (NowPlaying.displayInfo != null) {
                // Four lines are taken from displayInfo. Empty or missing entries are collapsed.
                for (int i = 0; i < NowPlaying.NO_OF_METADATA_LINES; i++) {
                    // optString returns the "" fallback for a missing or null index, so absent
                    // lines are hidden the same way as empty ones.
                    String thisMeta = NowPlaying.displayInfo.optString(i, "");
                    if (thisMeta.equals("")) {
                        metad[i].setVisibility(View.GONE);
                    } else {
                        metad[i].setText(thisMeta);
                        metad[i].setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Without a display-info list, the lines fall back to title, artists, album and
                // genre in that order.
                metad[0].setText(NowPlaying.songTitle);
                metad[1].setText(NowPlaying.artists);
                metad[2].setText(NowPlaying.albumName);
                metad[3].setText(NowPlaying.genres);
            }

            // make them scroll if need be
            metad[0].setSelected(true);

        }

        /**
         * Only draws the icon for the current repeat mode; an unknown mode keeps whatever icon is
         * already shown.
         */
        private void setRepeat() {
            switch (NowPlaying.repeatMode) {
                case REPEAT_OFF:
                    repeatButton.setImageResource(R.drawable.tcrepeat_i);
                    break;
                case REPEAT_ON:
                    repeatButton.setImageResource(R.drawable.tcrepeat);
                    break;
                case REPEAT_ONCE_ONLY:
                    repeatButton.setImageResource(R.drawable.tcrepeat_once);
                    break;
                default:
                    break;
            }
        }

        /**
         * The active shuffle icon is drawn when shuffle is on and the inactive one otherwise.
         */
        private void setShuffle() {
            if (NowPlaying.shuffleMode ) {
                shuffleButton.setImageResource(R.drawable.tcshuffle);
            } else {
                shuffleButton.setImageResource(R.drawable.tcshuffle_i);
            }
        }

        /**
         * Loads the cover art and the service logo from the server's image handler, both keyed by
         * an id in the query string.
         */
        private void displayCoverArt (String newArtworkID) {

            coverArt = (ImageView) topView.findViewById(R.id.coverart);
            logo = (ImageView) topView.findViewById(R.id.service_logo);

            // Any pending or finished load on the view is cleared first, so a slow earlier request
            // cannot replace the new art.
            Glide.clear(coverArt);
            System.gc();
            // Ids that are not already URLs are percent-encoded so they stay a single query value,
            // for example "a b" becomes "a%20b".
            if (!newArtworkID.startsWith("http")) {
                newArtworkID = Uri.encode(newArtworkID);
            }

            // The full URL is stored on NowPlaying as well, where other code can reuse it; the
            // cover transform suffix is appended after the id.
            NowPlaying.coverArtPath = "http://" + NowPlaying.serverIP + "/AlraRia/GetImage.ashx?ID=" +
                    newArtworkID + NowPlaying.COVER_ART_TRANSFORM;

            Glide.with(this)
                    .load(NowPlaying.coverArtPath)
                    .error(R.drawable.nocoverart_large)
                    .into(coverArt);

            String logoArtworkID = "http://" + NowPlaying.serverIP + "/AlraRia/GetImage.ashx?ID=" +
                    Uri.encode(NowPlaying.serviceLogoURI) + NowPlaying.ICON_COVER_ART_TRANSFORM;

            // The logo id is always encoded and the image is scaled to the icon size; unlike the
            // cover art, it has no error placeholder.
            Glide.with(this)
                    .load(logoArtworkID)
                    .override(NowPlaying.ICON_WIDTH, NowPlaying.ICON_HEIGHT)
                    .into(logo);

        }

       /**
        * Hands one relative command path to SendRESTMessageService in the "Message" extra. It
        * needs an attached fragment, because getContext() is dereferenced.
        */
       void sendQuickRESTMessage(String message) {
            Intent intent = new Intent(getContext(), SendRESTMessageService.class);
            intent.putExtra("Message", message);
            getContext().startService(intent);

        }


    /**
     * Only logs and defers to the superclass; no fragment state is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceSate) {
        NowPlaying.dbg("Media Player Frag", "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceSate);
    }


    @Override
    public void onStop() {
        super.onStop();
        NowPlaying.dbg("MediaPlayerFragment", "starting onStop");
        // cancel(true) interrupts the ticker's sleep. The InterruptedException is caught, and the
        // loop's isCancelled check then ends the task.
        if (PBU != null) {
            PBU.cancel(true);
        }
        if (SP != null) {
            SP.cancel(true);
        }
        // Clearing both Glide targets stops loads that would otherwise finish into views that are
        // no longer shown.
        if (coverArt != null) {
            Glide.clear(coverArt);
        }
        if (logo != null) {
            Glide.clear(logo);
        }
        NowPlaying.dbg("MediaPlayerFragment", "onStop");
    }

    /**
     * Dropping the task references lets the next displayProgress start a new ticker without
     * checking a stale one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PBU = null;
        SP = null;
        NowPlaying.dbg("MediaPlayerFragment", "onDestroy");
    }

    /**
     * Counts the track position up once per second on a background thread and sends the formatted
     * remaining time to the UI thread. It runs until cancelled, even while progressPaused stops
     * the drawing.
     */
    private class ProgressBarUpdate extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... args) {


            while (!isCancelled()) {
                    // resync with the reported position when it drifts too far
                    if (Math.abs(NowPlaying.currProgress - progress) > 3) {
                        // For example, a local count of 40 against a server position of 45 jumps
                        // to 45, while a difference of 3 or less keeps the local count.
                        progress = NowPlaying.currProgress;
                    }
                String s;
                s = ((length - progress) % 60 < 10) ? "0" + String.valueOf((length - progress) % 60) : String.valueOf((length - progress) % 60);
                String m;
                double mInt = Math.floor((length - progress) / 60);
                m = mInt < 10 ? "0" + String.valueOf((int) mInt) : String.valueOf((int) mInt);
                // The string is built from progress before this tick's increment, so the label
                // lags the count by one step.
                publishProgress("-" + m + ":" + s);
                try {
                    // Sleeping 1000 ms is what makes one increment equal one second of track time.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Post-increment: the old value is compared, so after the last tick progress ends
                // one past length. With length 180, the branch fires once progress was already 180
                // before the increment.
                // The step is taken under the fragment's lock, which a status refresh also
                // takes to set progress, so neither write is lost.
                boolean ended;
                synchronized (MediaPlayerFragment.this) {
                    ended = progress++ >= length;
                }
                if (ended) {
                    // end of track reached: stop updating the display
                    progressPaused = true;
                    // Called with null data, so the context-menu branch in onActivityResult does
                    // not run.
                    onActivityResult(5, Activity.RESULT_OK, null);
                }


            }
            NowPlaying.dbg ("MediaPlayerFragment", "Cancelled out of PBU");
            return null;
        }

        /**
         * Runs on the UI thread. The parameter hides the outer progress field, which is why the
         * bar position is read through MediaPlayerFragment.this.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            if (!isCancelled()) {
                try {
                    // While paused the label and bar stay frozen, even though the background count
                    // keeps advancing.
                    if (!progressPaused) {
                        remainingTime.setText(progress[0]);
                        songProgress.setProgress(MediaPlayerFragment.this.progress);
                    }
                } catch (Error e) {
                    Log.e("MediaPlayerFragment", "Error in PBU: " + e.toString());
                }
            }

        }


    }

    // set new value of progress to device
    private class setPosition extends AsyncTask<Integer, Void, Void> {
        /**
         * Sends the requested position in seconds straight through CTREST on its background
         * thread, for example 90 on zone 3 becomes "zones/3/player/position/90".
         */
        @Override
        protected Void doInBackground(Integer... args) {

            CTREST restMessage = new CTREST();
            restMessage.getRESTData("zones/" + NowPlaying.zoneID + "/player/position/" + args[0],"", "");
            return null;
        }

    }

}
