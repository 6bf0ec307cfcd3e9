/*
 * Mirrors the shared NowPlaying state onto a tuner screen and turns taps into server commands for
 * the current zone. onCreateView inflates the layout and flags the tuner as the current device.
 * onResume, and every NowPlaying update, call loadTunerAndCommonButtons. That method rebinds each
 * view and listener through setUpTuner, fills the station text, loads the artwork, and sets each
 * control from NowPlaying.status and the NowPlaying.controls bit mask. Taps either send one-line
 * REST commands through the service or open the music browser or context menu, whose reply comes
 * back in onActivityResult. onStop cancels pending image loads.
 */
package com.alraria.AlraRiaControl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * The screen for a tuner source: the station, its cover and service logo, and the player controls
 * the source offers (no progress, queue, repeat or shuffle). Next and previous step stations.
 */
public class TunerFragment extends Fragment {
    private ImageButton browseMusic;
    private ImageButton thumbsUp;
    private ImageButton thumbsDown;
    private ImageButton play;
    private ImageButton stop;
    private ImageButton pause;
    private ImageButton next;
    private ImageButton previous;
    private ImageButton favorite;
    private ImageButton contextMenu;
    private ImageView coverArt;
    private ImageView logo;
    private View topView;
    /**
     * displayStation binds meta0 to meta3 into this array and loops over NO_OF_METADATA_LINES, so
     * that constant is assumed to be four.
     */
    private TextView[] metad = new TextView[NowPlaying.NO_OF_METADATA_LINES];
    /**
     * Values of NowPlaying.status; any other value skips both branches of
     * loadTunerAndCommonButtons, leaving the controls as the last refresh or click set them.
     */
    private static final int STOPPED = 0;
    private static final int PAUSED = 1;
    private static final int PLAYING = 2;
    /**
     * The capability bits of NowPlaying.controls that this screen uses, as in MediaPlayerFragment.
     * CAN_* bits say whether a control is shown, IS_ENABLED_* bits say whether it is active.
     */
    private static final int CAN_PLAY = 0x00000001;
    private static final int CAN_PAUSE = 0x00000004;
    private static final int CAN_MOVE_TO_NEXT_TRACK = 0x00000020;
    private static final int CAN_MOVE_TO_PREVIOUS_TRACK = 0x00000040;
    private static final int CAN_DISPLAY_FAVORITE = 0x00000200;
    private static final int CAN_DISPLAY_THUMBS = 0x00080000;
    /**
     * IS_ENABLED bits only count when the matching CAN bit is set. For example, controls
     * 0x01000020 shows next active, while 0x01000000 alone hides it.
     */
    private static final int IS_ENABLED_NEXT_TRACK = 0x01000000;
    private static final int IS_ENABLED_PREV_TRACK = 0x02000000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        NowPlaying.dbg("TunerFragment", "onCreate");
        // Kept so later refreshes can find the views; until it is set, loadTunerAndCommonButtons
        // returns without doing anything.
        topView = inflater.inflate(R.layout.fragment_tuner, container, false);

        // Marks this screen as the current device, as MediaPlayerFragment does for the player.
        if (NowPlaying.currentDevice != NowPlaying.TUNER_TYPE) {
            NowPlaying.currentDevice = NowPlaying.TUNER_TYPE;
            // Makes the activity rebuild its options menu, only when the device type actually
            // changes.
            getActivity().invalidateOptionsMenu();
        }

        return topView;
    }

    @Override
    public void onResume() {
        super.onResume();
        NowPlaying.dbg("TunerFragment", "onResume");
        // State changed while the fragment was stopped shows up on return.
        loadTunerAndCommonButtons();
    }

    private void setUpTuner() {

        // Lookups and listeners are redone on each refresh. The listeners read NowPlaying fields
        // at click time, so a tap uses the zone and controls current then.
        browseMusic = (ImageButton) topView.findViewById(R.id.open_browser);
        play = (ImageButton) topView.findViewById(R.id.play);
        pause = (ImageButton) topView.findViewById(R.id.pause);
        stop = (ImageButton) topView.findViewById(R.id.stop);
        next = (ImageButton) topView.findViewById(R.id.next);
        previous = (ImageButton) topView.findViewById(R.id.previous);
        thumbsUp = (ImageButton) topView.findViewById(R.id.thumbs_up);
        thumbsDown = (ImageButton) topView.findViewById(R.id.thumbs_down);
        favorite = (ImageButton) topView.findViewById(R.id.favorite);
        contextMenu = (ImageButton) topView.findViewById(R.id.context_menu);

        browseMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The browser opens at the services list with no search. It is added over this
                // screen rather than replacing it, and the back stack entry lets Back close it.
                SelectMusicFragment selectMusicFragment = new SelectMusicFragment();

                Bundle b = new Bundle();
                b.putBoolean("Services", true);
                b.putString("Service Type", "");
                b.putBoolean("Search", false);
                selectMusicFragment.setArguments(b);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, selectMusicFragment, "Select Music");
                ft.addToBackStack(null);
                NowPlaying.selectMusicFragID = ft.commit();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();
                // The buttons are swapped before the server answers; the next refresh applies the
                // status the server reports.
                play.setVisibility(View.INVISIBLE);
                // With CAN_PAUSE, pause takes play's place; otherwise stop does, so only one of
                // the two is left visible.
                if ((NowPlaying.controls & CAN_PAUSE) == CAN_PAUSE) {
                    pause.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.INVISIBLE);
                } else {
                    stop.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.INVISIBLE);
                }

                // For example, zone 3 gives the path zones/3/player/play.
                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/play");
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();
                // Only pause and play are touched here; stop keeps whatever visibility it had.
                pause.setVisibility(View.INVISIBLE);
                play.setVisibility(View.VISIBLE);

                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/pause");
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();
                // Stop hides both pause and stop, leaving only play, until the next refresh
                // applies the server's status.
                pause.setVisibility(View.INVISIBLE);
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);

                sendQuickRESTMessage("zones/"+String.valueOf(NowPlaying.zoneID)+"/player/stop");
            }
        });

        // Next and previous step to the neighbouring station.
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

        thumbsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();

                // Thumbs up and down send the same favorite on and off commands as the favorite
                // button; only the toast text differs.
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

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NowPlaying) getActivity()).closeRoomsFrame();

                // Only rating 0 counts as not favourite, as in MediaPlayerFragment.
                if (NowPlaying.rating == 0) {
                    // The toast reports the change requested, not one the server has confirmed.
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

        contextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContextMenuHandler.class);
                // A null or empty list sends no items extra at all.
                if (NowPlaying.contextMenuItems != null && NowPlaying.contextMenuItems.size() > 0) {
                    intent.putExtra("Context Menu Items", NowPlaying.contextMenuItems);
                }
                // Search is always allowed, so the menu can return a query instead of an item.
                intent.putExtra("Can Search", true);

                // CONTEXT_MENU is matched in onActivityResult. A tuner has no queue, so saving
                // as a playlist is not offered.
                startActivityForResult(intent, NowPlaying.CONTEXT_MENU);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // CONTEXT_MENU is the context menu's reply: an item id or a search query opens the music
        // browser on it, the item id taking precedence.
        if (requestCode == NowPlaying.CONTEXT_MENU && data != null) {
            // resultCode is not checked; a reply carrying neither extra opens nothing.
            String value = data.getStringExtra("Context Item");
            String query = data.getStringExtra("Query");
            Bundle b = new Bundle();
            if (value != null) {
                b.putString("Item ID", value);
            } else if (query != null) {
                b.putString("Query", query);
            }

            if (value != null || query != null) {
                // Opened the same way as by the browse button, but at the chosen item or at the
                // query's results.
                SelectMusicFragment selectMusicFragment = new SelectMusicFragment();
                selectMusicFragment.setArguments(b);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, selectMusicFragment, "Select Music");
                ft.addToBackStack(null);
                NowPlaying.selectMusicFragID = ft.commit();
            }
        }
    }

    /**
     * Refreshes the station, artwork and controls from the shared NowPlaying state. NowPlaying
     * calls it on every update, so it returns early when there is no context or layout yet.
     */
    void loadTunerAndCommonButtons() {

        if (getContext() == null || topView == null) {
            return;
        }

        setUpTuner();

        displayStation();

        // artworkURI must not be null, since displayCoverArt calls startsWith on it.
        displayCoverArt(NowPlaying.artworkURI);

        // In the stopped state only play remains, and only if the source reports CAN_PLAY.
        if (NowPlaying.status == STOPPED) {
            // Thumbs collapse with GONE, while next, previous and favorite keep their slots with
            // INVISIBLE.
            stop.setVisibility(View.INVISIBLE);
            pause.setVisibility(View.INVISIBLE);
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
            favorite.setVisibility(View.INVISIBLE);

        } else if (NowPlaying.status == PAUSED || NowPlaying.status == PLAYING) {

            // Favorite shows only with CAN_DISPLAY_FAVORITE. Rating 1 draws it red; any other
            // rating draws the plain icon.
            if ((NowPlaying.controls & CAN_DISPLAY_FAVORITE) == CAN_DISPLAY_FAVORITE) {
                favorite.setVisibility(View.VISIBLE);
                if (NowPlaying.rating == 1) {
                    favorite.setImageResource(R.drawable.tcfavorite_red);
                } else {
                    favorite.setImageResource(R.drawable.tcfavorite_i);
                }
            } else {
                favorite.setVisibility(View.GONE);
            }

            // Next and previous each have three states: hidden without the CAN bit, shown greyed
            // and disabled without the IS_ENABLED bit, and active with both bits set.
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

            // Pause or stop is chosen by CAN_PAUSE, as in the play button's click handler.
            if (NowPlaying.status == PLAYING) {
                play.setVisibility(View.INVISIBLE);
                if ((NowPlaying.controls & CAN_PAUSE) == CAN_PAUSE) {
                    pause.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.INVISIBLE);
                } else {
                    pause.setVisibility(View.INVISIBLE);
                    stop.setVisibility(View.VISIBLE);
                }
            } else if (NowPlaying.status == PAUSED && (NowPlaying.controls & CAN_PLAY) == CAN_PLAY) {
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
                pause.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the station from the CurrSong station fields: name, frequency and band, description
     * and slogan. Without a station name the four DisplayInfo lines are shown instead. Empty lines
     * collapse.
     */
    private void displayStation() {
        // Rebound on each call so the array always refers to views of the current topView.
        metad[0] = (TextView) topView.findViewById(R.id.meta0);
        metad[1] = (TextView) topView.findViewById(R.id.meta1);
        metad[2] = (TextView) topView.findViewById(R.id.meta2);
        metad[3] = (TextView) topView.findViewById(R.id.meta3);

        // Lines start null; each branch fills every index, which the equals check below depends
        // on.
        String[] lines = new String[NowPlaying.NO_OF_METADATA_LINES];
        if (NowPlaying.stationName != null && !NowPlaying.stationName.equals("")) {
            lines[0] = NowPlaying.stationName;
            // The station fields are all read together from CurrSong, so with a name set none is
            // null.
            lines[1] = (NowPlaying.stationFrequency + " " + NowPlaying.stationBand).trim();
            // For example, frequency "101.5" with an empty band gives "101.5" after trim; both
            // empty give "" and the line collapses.
            lines[2] = NowPlaying.stationDescription;
            lines[3] = NowPlaying.stationSlogan;
        } else {
            for (int i = 0; i < lines.length; i++) {
                // optString(i, "") turns a missing index into "", so a two-entry DisplayInfo
                // leaves meta2 and meta3 hidden.
                lines[i] = NowPlaying.displayInfo != null ? NowPlaying.displayInfo.optString(i, "") : "";
            }
        }

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals("")) {
                // GONE rather than INVISIBLE so the remaining lines close up.
                metad[i].setVisibility(View.GONE);
            } else {
                metad[i].setText(lines[i]);
                metad[i].setVisibility(View.VISIBLE);
            }
        }

        // make the station name scroll if need be
        metad[0].setSelected(true);
    }

    /**
     * Loads the cover and the service logo as MediaPlayerFragment does.
     */
    private void displayCoverArt(String newArtworkID) {

        // Stored in fields so onStop can cancel their loads.
        coverArt = (ImageView) topView.findViewById(R.id.coverart);
        logo = (ImageView) topView.findViewById(R.id.service_logo);

        // The previous request on this view is dropped first, so a slow earlier load cannot
        // overwrite the new cover.
        Glide.clear(coverArt);
        // An http URL passes through unchanged. Any other id becomes a query parameter and is
        // URI-encoded, e.g. "a b" becomes "a%20b".
        if (!newArtworkID.startsWith("http")) {
            newArtworkID = Uri.encode(newArtworkID);
        }

        // The composed URL is kept in the shared NowPlaying.coverArtPath as well as loaded here.
        NowPlaying.coverArtPath = "http://" + NowPlaying.serverIP + "/AlraRia/GetImage.ashx?ID=" +
                newArtworkID + NowPlaying.COVER_ART_TRANSFORM;

        Glide.with(this)
                .load(NowPlaying.coverArtPath)
                .error(R.drawable.nocoverart_large)
                .into(coverArt);

        // The service logo id is used as given and loaded at the fixed icon size.
        String logoArtworkID = "http://" + NowPlaying.serverIP + "/AlraRia/GetImage.ashx?ID=" +
                NowPlaying.serviceLogoURI + NowPlaying.ICON_COVER_ART_TRANSFORM;

        Glide.with(this)
                .load(logoArtworkID)
                .override(NowPlaying.ICON_WIDTH, NowPlaying.ICON_HEIGHT)
                .into(logo);
    }

    /**
     * Fire-and-forget command through SendRESTMessageService.
     */
    void sendQuickRESTMessage(String message) {
        // Requires the fragment to be attached, since getContext() is dereferenced.
        Intent intent = new Intent(getContext(), SendRESTMessageService.class);
        intent.putExtra("Message", message);
        getContext().startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null checks cover a stop before any refresh bound the views; clearing cancels loads
        // that would otherwise finish into a stopped fragment.
        if (coverArt != null) {
            Glide.clear(coverArt);
        }
        if (logo != null) {
            Glide.clear(logo);
        }
        NowPlaying.dbg("TunerFragment", "onStop");
    }
}
