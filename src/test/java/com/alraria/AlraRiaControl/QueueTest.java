/*
 * Robolectric tests of the queue pane beside NowPlaying, run against the in-process MusicServer
 * state. openQueue connects, taps the player's queue button and waits until the row titles equal
 * the server's queue mapped to titles. The rows sit as children of the RecyclerView's first child,
 * so row(i) counts across the whole list. Gestures are built from MotionEvents that share one down
 * time. pending() lists REST messages handed to SendRESTMessageService but not yet run, which
 * shows what a gesture sent before the server applies it. row and rows are package-visible and are
 * also used by PlayerTest's landscape test.
 */
package com.alraria.AlraRiaControl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import musicserver.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The queue pane. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    private static JSONObject np() {
        // Returns the live nowPlaying entry, not a copy; the long-queue test edits it under the
        // MusicServer.class lock. The opt calls return null instead of throwing when a key is
        // missing.
        return MusicServer.state().optJSONObject("nowPlaying").optJSONObject("1");
    }

    /** The stand-in's queue, as track titles. */
    private static List<String> serverQueue() {
        synchronized (MusicServer.class) {
            // Maps each queued ID to a title by scanning the whole track list. A queued ID with no
            // matching track adds nothing, and an ID that matches several tracks adds one title
            // per match.
            JSONArray q = np().optJSONArray("Queue"), tracks = MusicServer.state().optJSONObject("library").optJSONArray("tracks");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < q.length(); i++) {
                for (int j = 0; j < tracks.length(); j++) {
                    if (tracks.optJSONObject(j).optString("ID").equals(q.optString(i))) {
                        titles.add(tracks.optJSONObject(j).optString("Title"));
                    }
                }
            }
            return titles;
        }
    }

    private static RecyclerView list(NowPlaying main) {
        return main.findViewById(R.id.queue_recycler);
    }

    static View row(NowPlaying main, int i) {
        // The index is taken inside the RecyclerView's first child, so rows are found by their
        // position in the list rather than among the views the RecyclerView recycles.
        return ((ViewGroup) list(main).getChildAt(0)).getChildAt(i);
    }

    static List<String> rows(NowPlaying main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list(main).getChildAt(0)).getChildCount(); i++) {
            titles.add(((TextView) row(main, i).findViewById(R.id.volume_item_title)).getText().toString());
        }
        return titles;
    }

    private static boolean marked(NowPlaying main, int i) {
        // A row is marked as playing when its currsong view is visible.
        return row(main, i).findViewById(R.id.currsong).getVisibility() == View.VISIBLE;
    }

    private static Bitmap thumbnail(NowPlaying main, int i) {
        // Casts to BitmapDrawable; the bitmap is null while no artwork has been set.
        return ((BitmapDrawable) ((ImageView) row(main, i).findViewById(R.id.item_artwork)).getDrawable()).getBitmap();
    }

    /** Messages the app has handed to SendRESTMessageService and Android has not run yet. */
    private static List<String> pending() {
        List<String> messages = new ArrayList<>();
        // Robolectric records each started service intent without running it; only intents
        // carrying a Message extra count here.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (i.getStringExtra("Message") != null) {
                messages.add(i.getStringExtra("Message"));
            }
        }
        return messages;
    }

    /** The main screen with the queue pane opened by the player's queue button, listing the stand-in's queue. */
    private NowPlaying openQueue() throws Exception {
        NowPlaying main = ConnectTest.connect(host);
        // The queue button exists only once the player fragment has loaded, so the click waits for
        // it.
        assertTrue(host.until(() -> main.findViewById(R.id.show_queue) != null && main.findViewById(R.id.show_queue).isShown(), 30000));
        main.findViewById(R.id.show_queue).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.queue_fragment).getVisibility());
        assertTrue(showsServerQueue(main));
        return main;
    }

    private boolean showsServerQueue(NowPlaying main) {
        // The titles must match, and the list must have a height, so rows can be located and
        // touched.
        return host.until(() -> rows(main).equals(serverQueue()) && list(main).getHeight() > 0, 30000);
    }

    private boolean inEditMode(NowPlaying main, boolean on) {
        // The move handle on row 0 shows edit mode; this waits until its visibility equals on.
        return host.until(() -> (row(main, 0).findViewById(R.id.move_queue_item).getVisibility() == View.VISIBLE) == on, 30000);
    }

    private static void touch(RecyclerView rv, long down, int action, float x, float y) {
        // The same down time across DOWN, MOVE and UP makes the events one gesture. The metaState
        // is 0.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
    }

    private static float centre(NowPlaying main, int i) {
        View row = row(main, i);
        // Gives the row's vertical centre in RecyclerView coordinates: the inner child's top, plus
        // the row's top, plus half its height, minus the scroll. For example, with the inner child
        // at 0, a row at top 120, height 60 and no scroll, this gives 150.
        return list(main).getChildAt(0).getTop() + row.getTop() + row.getHeight() / 2f - list(main).getScrollY();
    }

    /** A long press on row from, a move down across the rows to row to, and a lift. */
    private static void drag(NowPlaying main, int from, int to) {
        RecyclerView rv = list(main);
        float x = rv.getWidth() / 2f, y0 = centre(main, from), y1 = centre(main, to);
        long down = SystemClock.uptimeMillis();
        touch(rv, down, MotionEvent.ACTION_DOWN, x, y0);
        // Idles the main looper 100 ms past the long-press timeout so the long press fires and
        // starts the drag before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int i = from + 1; i <= to; i++) {
            // One move per row crossed, evenly spaced between the two centres. Dragging 0 to 2
            // moves to halfway, then to y1.
            touch(rv, down, MotionEvent.ACTION_MOVE, x, centre(main, from) + (y1 - y0) * (i - from) / (to - from));
        }
        touch(rv, down, MotionEvent.ACTION_UP, x, y1);
    }

    /** A sideways move across most of row i (in edit mode only; otherwise it is a tap). */
    private static void swipe(NowPlaying main, int i) {
        RecyclerView rv = list(main);
        float y = centre(main, i), w = rv.getWidth();
        long down = SystemClock.uptimeMillis();
        // A 10 % to 30 % to 90 % sweep across the row's width, at the row's centre height.
        touch(rv, down, MotionEvent.ACTION_DOWN, w * 0.1f, y);
        touch(rv, down, MotionEvent.ACTION_MOVE, w * 0.3f, y);
        touch(rv, down, MotionEvent.ACTION_MOVE, w * 0.9f, y);
        touch(rv, down, MotionEvent.ACTION_UP, w * 0.9f, y);
    }

    @Test
    public void paneListsQueueMarksPlayingRowWithThumbnailsAndTapPlaysRow() throws Exception {
        NowPlaying main = openQueue();
        // Index 0 on the server, so only row 0 is marked.
        assertEquals(Arrays.asList(true, false, false, false),
                Arrays.asList(marked(main, 0), marked(main, 1), marked(main, 2), marked(main, 3)));
        assertNotNull(thumbnail(main, 0));
        // The row shows the same Bitmap instance cached in mapOfSmallCoverArts under its album's
        // ArtworkURI; rows 0 and 3 come from different albums.
        assertSame(NowPlaying.mapOfSmallCoverArts.get("art-al1"), thumbnail(main, 0));
        assertSame(NowPlaying.mapOfSmallCoverArts.get("art-al2"), thumbnail(main, 3));

        row(main, 2).performClick();
        assertTrue(host.until(() -> marked(main, 2) && !marked(main, 0), 30000));
        assertEquals(2, np().getInt("Index"));
        assertEquals("Driftwood", ((TextView) main.findViewById(R.id.meta0)).getText().toString());
    }

    @Test
    public void editDragMovesOnceSwipeDeletesAndDoneEndsEditing() throws Exception {
        NowPlaying main = openQueue();
        Button edit = main.findViewById(R.id.edit_queue);
        edit.performClick();
        assertEquals(main.getString(R.string.done), edit.getText().toString());
        assertTrue(inEditMode(main, true));

        // Counter read before editing, so the later assertion can count exactly three queue
        // changes.
        int changes = np().getInt("ChangeQueueID");
        drag(main, 0, 2);
        // The drag sends exactly one move message, and the rows reorder at once, before the server
        // has applied it.
        assertEquals(Arrays.asList("zones/" + NowPlaying.zoneID + "/queue/move/0/to/2"), pending());
        List<String> moved = Arrays.asList("Lighthouse Keeper", "Driftwood", "Salt on the Wind", "Blue Hour");
        assertEquals(moved, rows(main));
        assertTrue(host.until(() -> np().optInt("ChangeQueueID") > changes, 30000));
        assertEquals(moved, serverQueue());
        // The playing song moved with its row: Salt on the Wind went from 0 to 2, and so did
        // Index.
        assertEquals(2, np().getInt("Index"));
        // A moved row, tapped before the queue is read again, plays the song it shows.
        row(main, 0).performClick();
        assertTrue(host.until(() -> np().optInt("Index") == 0, 30000));

        // Deleting the last row sends one delete message for index 3.
        swipe(main, 3);
        assertEquals(Arrays.asList("zones/" + NowPlaying.zoneID + "/queue/delete/3"), pending());
        assertTrue(host.until(() -> np().optJSONArray("Queue").length() == 3, 30000));
        assertEquals(moved.subList(0, 3), serverQueue());
        assertTrue(showsServerQueue(main));
        assertEquals("one move, one play and one delete reached the stand-in", changes + 3, np().getInt("ChangeQueueID"));

        edit.performClick();
        assertEquals(main.getString(R.string.edit), edit.getText().toString());
        assertTrue(inEditMode(main, false));
        // After Done, the same drag sends nothing and leaves the rows as they were.
        drag(main, 0, 2);
        assertEquals(new ArrayList<String>(), pending());
        assertEquals(moved.subList(0, 3), rows(main));
    }

    @Test
    public void longQueueShowsLateThumbnailsAndCurrentSongScrollsToPlayingRow() throws Exception {
        // Adds 60 tracks, each with its own album and artwork, queues them and plays index 5, all
        // before connecting and under the lock.
        synchronized (MusicServer.class) {
            JSONObject lib = MusicServer.state().getJSONObject("library");
            JSONArray queue = new JSONArray();
            for (int i = 0; i < 60; i++) {
                lib.getJSONArray("tracks").put(new JSONObject().put("ID", "t:q" + i).put("Title", "Song " + i)
                        .put("Duration", 200).put("Track", 1).put("BitRate", 320).put("Rating", 0));
                lib.getJSONArray("albums").put(new JSONObject().put("ID", "al:q" + i).put("Title", "Album " + i)
                        .put("Artist", "ar:2").put("ArtworkURI", "art-q" + i).put("Tracks", new JSONArray().put("t:q" + i)));
                queue.put("t:q" + i);
            }
            np().put("Queue", queue).put("Index", 5).put("Position", 0);
        }
        NowPlaying main = openQueue();
        assertTrue(marked(main, 5));
        // Rows 0-24 get their artwork before the list shows; the rest only with the second broadcast.
        assertTrue(host.until(() -> thumbnail(main, 55) != null, 30000));
        assertSame(NowPlaying.mapOfSmallCoverArts.get("art-q55"), thumbnail(main, 55));
        assertSame(NowPlaying.mapOfSmallCoverArts.get("art-q3"), thumbnail(main, 3));

        // Scrolls far down; the check only needs the scroll to land below row 40's top.
        list(main).scrollTo(0, 100000);
        assertTrue(list(main).getScrollY() > row(main, 40).getTop());
        main.findViewById(R.id.current_song).performClick();
        // current_song brings the playing row 5 back so that its top sits 100 px below the list's
        // visible top.
        assertTrue(host.until(() -> row(main, 5).getTop() - list(main).getScrollY() == 100, 10000));
    }

    @Test
    public void saveAsPlaylistSendsTheNamedQueueAndAnEmptyNameNothing() throws Exception {
        NowPlaying main = openQueue();
        // Saves with an empty name first, then with "Road Trip". Each dialog is submitted with the
        // Enter key, and the test waits for main to be on top again.
        for (String name : new String[] {"", "Road Trip"}) {
            main.findViewById(R.id.save_as_playlist).performClick();
            assertTrue(host.until(() -> host.top() instanceof PlaylistDialog, 10000));
            EditText field = host.top().findViewById(R.id.playlist_edit);
            field.setText(name);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertTrue(host.until(() -> host.top() == main, 10000));
        }
        JSONArray playlists = MusicServer.state().getJSONObject("library").getJSONArray("playlists");
        // Waits until a playlist beyond the three existing ones is last in the list and is named
        // "Road Trip".
        assertTrue(host.until(() -> playlists.length() > 3
                && playlists.optJSONObject(playlists.length() - 1).optString("Name").equals("Road Trip"), 30000));
        // The empty name would have gone first, on the same service thread.
        assertEquals(4, playlists.length());
        // The saved playlist holds the whole queue in order, t:1 to t:4.
        assertEquals("[\"t:1\",\"t:2\",\"t:3\",\"t:4\"]", playlists.getJSONObject(3).getJSONArray("Tracks").toString());
    }

    @Test
    public void clearAsksNoKeepsTheQueueYesEmptiesItAndTheNoItemsRowShows() throws Exception {
        NowPlaying main = openQueue();
        // Clear first asks in a TwoButtonDialog; No sends nothing and the queue keeps its four
        // entries.
        main.findViewById(R.id.clear_queue).performClick();
        assertTrue(host.until(() -> host.top() instanceof TwoButtonDialog, 10000));
        assertEquals(main.getString(R.string.clear_queue_question),
                ((TextView) host.top().findViewById(R.id.two_button_question)).getText().toString());
        host.top().findViewById(R.id.two_button_no).performClick();
        assertEquals(new ArrayList<String>(), pending());
        assertTrue(host.until(() -> host.top() == main, 10000));
        assertEquals(4, np().getJSONArray("Queue").length());

        main.findViewById(R.id.clear_queue).performClick();
        assertTrue(host.until(() -> host.top() instanceof TwoButtonDialog, 10000));
        host.top().findViewById(R.id.two_button_yes).performClick();
        // After Yes, the server queue is empty and the list shows a single no_items row, with no
        // artwork and no playing mark.
        assertTrue(host.until(() -> rows(main).equals(Arrays.asList(main.getString(R.string.no_items))), 30000));
        assertEquals(0, np().getJSONArray("Queue").length());
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.item_artwork).getVisibility());
        assertFalse(marked(main, 0));
    }
}
