/*
 * Robolectric tests that drive the NowPlaying screen against the in-process MusicServer state,
 * with the window sized as a phone. Each test connects through ConnectTest.connect and then clicks
 * or taps a control. It then polls with await until the server's JSON and the views both show the
 * result. The server-side helpers (server, read, np, kitchen, source, rating) read or edit
 * MusicServer.state() while holding the lock on MusicServer.class. The view-side helpers (v, text,
 * shown, icon, lines, fragment) inspect main, so they need a connected main first. The landscape
 * test builds a fresh Host for each screen.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import musicserver.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Now playing, the tuner, an external source, power and sleep, and the main
 * screen in landscape. On a phone-sized screen: on Robolectric's default 470dp the player's
 * controls leave the cover no height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayerTest {
    /**
     * Not final because the landscape test closes it and puts a new Host here for each screen
     * qualifier; close() then closes whichever Host is current.
     */
    Host host = new Host();
    /**
     * Null until a test calls ConnectTest.connect; every view helper reads through it.
     */
    private NowPlaying main;

    @After
    public void close() {
        host.close();
    }

    /**
     * Lets a condition throw checked JSON or cast exceptions; await turns any exception into "not
     * yet".
     */
    interface Cond {
        boolean get() throws Exception;
    }

    interface Edit {
        void on(JSONObject state) throws Exception;
    }

    /**
     * Polls c through host.until for up to 30000 ms and fails the test on timeout. A view not laid
     * out yet or a key not present throws, counts as false and is simply tried again.
     */
    private void await(Cond c) {
        assertTrue(host.until(() -> {
            try {
                return c.get();
            } catch (Exception e) {
                return false;
            }
        }, 30000));
    }

    /** Changes the stand-in as another controller would; the status it reports changes with it. */
    private static void server(Edit e) throws Exception {
        // Every state helper in these tests holds this same lock, so an edit and its
        // ConfigChangedID bump are seen together by any other code that takes it.
        synchronized (MusicServer.class) {
            e.on(MusicServer.state());
            // Raised after the edit, once per call, so the reported status changes for every edit,
            // including ones that touch no other counter.
            MusicServer.state().put("ConfigChangedID", MusicServer.state().getInt("ConfigChangedID") + 1);
        }
    }

    private static JSONObject read(String list, Object key) throws Exception {
        synchronized (MusicServer.class) {
            // A list is a JSONArray indexed by an Integer key or a JSONObject keyed by a String; a
            // key of the other type throws ClassCastException.
            Object o = MusicServer.state().get(list);
            o = o instanceof JSONArray ? ((JSONArray) o).get((Integer) key) : ((JSONObject) o).get((String) key);
            // Parsing toString() builds a new object, so the caller reads a snapshot after the
            // lock is released.
            return new JSONObject(o.toString());
        }
    }

    private static JSONObject np(int source) throws Exception {
        // nowPlaying is keyed by the source number as text: np(1) reads nowPlaying["1"], np(2) the
        // tuner's entry.
        return read("nowPlaying", String.valueOf(source));
    }

    private static JSONObject kitchen() throws Exception {
        // Zone 0 of the zones array, whose Power, SleepEnabled and SleepAt fields the power tests
        // check.
        return read("zones", 0);
    }

    private static void source(int id) throws Exception {
        // Switches zone 0 to another source through server(), so ConfigChangedID rises with it.
        server(s -> s.getJSONArray("zones").getJSONObject(0).put("SourceID", id));
    }

    private View v(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Null-safe: a view absent from the current fragment's layout counts as not shown.
        return v(id) != null && v(id).getVisibility() == View.VISIBLE;
    }

    private boolean icon(int id, int drawable) {
        // Compares constant states, so two drawables inflated from the same resource match. A null
        // drawable throws, which await treats as false.
        return ((ImageView) v(id)).getDrawable().getConstantState()
                .equals(main.getDrawable(drawable).getConstantState());
    }

    private boolean glideLoaded(int id) {
        // True only once the view's drawable is a GlideDrawable, that is, Glide has set the image.
        return ((ImageView) v(id)).getDrawable() instanceof GlideDrawable;
    }

    private Fragment fragment(String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment the manager still finds by tag but that is no longer added counts as absent.
        return f != null && f.isAdded() ? f : null;
    }

    /**
     * The first expected.length of meta0..meta3 must be visible with exactly those texts, and the
     * rest must not be visible. For example, lines("TV Audio", "Optical input") needs meta2 and
     * meta3 hidden. lines() needs all four hidden. Values past the fourth are ignored.
     */
    private boolean lines(String... expected) {
        int[] ids = {R.id.meta0, R.id.meta1, R.id.meta2, R.id.meta3};
        for (int i = 0; i < ids.length; i++) {
            boolean empty = i >= expected.length;
            // For a slot past the expected values, being shown fails; for an expected slot, being
            // hidden or showing other text fails.
            if (empty ? shown(ids[i]) : !shown(ids[i]) || !text(ids[i]).equals(expected[i])) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void mediaPlayerShowsTheSongAndItsControlsReachTheServer() throws Exception {
        main = ConnectTest.connect(host);
        // The first poll must fill all four lines, the next-song line, the queue count of 4, the
        // position, a remaining time counting down, and both Glide images.
        await(() -> lines("Salt on the Wind", "Harbour Lights", "Northern Tides", "Folk, 2018")
                && text(R.id.next_song).equals("Lighthouse Keeper - Harbour Lights - Northern Tides")
                && text(R.id.queue_size).equals("4") && text(R.id.progress).equals("03:34")
                && text(R.id.remaining).startsWith("-0") && glideLoaded(R.id.coverart) && glideLoaded(R.id.service_logo));
        assertTrue(fragment("Media Player") instanceof MediaPlayerFragment);

        // Each click waits on both sides: pause leads to Status 1, play to 2 and stop to 0 in the
        // server state, and the play and pause buttons swap.
        v(R.id.pause).performClick();
        await(() -> np(1).getInt("Status") == 1 && shown(R.id.play) && !shown(R.id.pause));
        v(R.id.play).performClick();
        await(() -> np(1).getInt("Status") == 2 && shown(R.id.pause) && !shown(R.id.play));
        v(R.id.next).performClick();
        await(() -> np(1).getInt("Index") == 1 && text(R.id.meta0).equals("Lighthouse Keeper")
                && text(R.id.next_song).startsWith("Driftwood") && v(R.id.previous).isEnabled());
        v(R.id.previous).performClick();
        await(() -> np(1).getInt("Index") == 0 && text(R.id.meta0).equals("Salt on the Wind"));

        SeekBar bar = (SeekBar) v(R.id.progress_bar);
        // A real tap at three quarters of the bar's width. The progress it leaves must be above
        // 150 and must reach the server as Position unchanged.
        Host.tap(bar, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
        int sought = bar.getProgress();
        assertTrue(sought > 150);
        await(() -> np(1).getInt("Position") == sought);

        v(R.id.stop).performClick();
        // After stop, the next button, the next-song line and the queue button all hide.
        await(() -> np(1).getInt("Status") == 0 && shown(R.id.play) && !shown(R.id.next)
                && !shown(R.id.next_song_view) && !shown(R.id.queue_button));
    }

    @Test
    public void modeButtonsCycleAndTheNextPollShowsTheServersModes() throws Exception {
        main = ConnectTest.connect(host);
        int[] icons = {R.drawable.tcrepeat, R.drawable.tcrepeat_once, R.drawable.tcrepeat_i};
        for (int i = 0; i < 3; i++) {
            // The repeat button cycles 0 to 1 to 2 to 0. Here mode is (i + 1) % 3, which gives 1,
            // 2 and then 0, paired with tcrepeat, tcrepeat_once and tcrepeat_i. The static
            // NowPlaying.repeatMode must follow the server.
            int mode = (i + 1) % 3, drawable = icons[i];
            v(R.id.repeat).performClick();
            await(() -> np(1).getInt("RepeatMode") == mode && NowPlaying.repeatMode == mode
                    && icon(R.id.repeat, drawable));
        }
        v(R.id.shuffle).performClick();
        await(() -> np(1).getBoolean("ShuffleMode") && NowPlaying.shuffleMode && icon(R.id.shuffle, R.drawable.tcshuffle));
        v(R.id.shuffle).performClick();
        await(() -> !np(1).getBoolean("ShuffleMode") && !NowPlaying.shuffleMode && icon(R.id.shuffle, R.drawable.tcshuffle_i));

        // The heart follows the track's rating both ways.
        v(R.id.favorite).performClick();
        // t:1 is the playing track, so the heart writes that track's Rating in the library.
        await(() -> rating("t:1") == 1 && NowPlaying.rating == 1 && icon(R.id.favorite, R.drawable.tcfavorite_red));
        v(R.id.favorite).performClick();
        await(() -> rating("t:1") == 0 && NowPlaying.rating == 0 && icon(R.id.favorite, R.drawable.tcfavorite_i));

        // Thumbs show only for a source that offers them.
        assertFalse(shown(R.id.thumbs_up));
        server(s -> {
            JSONObject np = s.getJSONObject("nowPlaying").getJSONObject("1");
            // ORs one flag into Controls, keeping the others. ChangeMetaDataID is raised in the
            // same edit, and the test then waits for both thumbs to appear.
            np.put("Controls", np.getInt("Controls") | 0x00080000);
            np.put("ChangeMetaDataID", np.getInt("ChangeMetaDataID") + 1);
        });
        await(() -> shown(R.id.thumbs_up) && shown(R.id.thumbs_down));
        v(R.id.thumbs_up).performClick();
        await(() -> rating("t:1") == 1 && NowPlaying.rating == 1 && icon(R.id.favorite, R.drawable.tcfavorite_red));
        v(R.id.thumbs_down).performClick();
        await(() -> rating("t:1") == 0 && NowPlaying.rating == 0 && icon(R.id.favorite, R.drawable.tcfavorite_i));
    }

    /**
     * Linear scan of the library's tracks by ID. It returns -1 for an unknown ID, which no await
     * here expects, so a wrong ID only times out.
     */
    private static int rating(String track) throws Exception {
        synchronized (MusicServer.class) {
            JSONArray tracks = MusicServer.state().getJSONObject("library").getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                if (tracks.getJSONObject(i).getString("ID").equals(track)) {
                    return tracks.getJSONObject(i).getInt("Rating");
                }
            }
        }
        return -1;
    }

    @Test
    public void linesHiddenForAnEmptyQueueShowAgainForTheNextSong() throws Exception {
        main = ConnectTest.connect(host);
        // Empties the queue and sets both change counters to 50 in one edit. With no song, all
        // four lines and the next button must hide.
        server(s -> s.getJSONObject("nowPlaying").getJSONObject("1").put("Queue", new JSONArray())
                .put("ChangeQueueID", 50).put("ChangeMetaDataID", 50));
        await(() -> lines() && !shown(R.id.next));
        // One track, t:5, with both counters moved on to 51, must bring all four lines back with
        // that track's details.
        server(s -> s.getJSONObject("nowPlaying").getJSONObject("1").put("Queue", new JSONArray().put("t:5"))
                .put("ChangeQueueID", 51).put("ChangeMetaDataID", 51));
        await(() -> lines("Late Train", "Mila Verne", "Quiet Hours", "Jazz, 2020"));
    }

    @Test
    public void tunerShowsTheStationAndItsControlsReachTheServer() throws Exception {
        main = ConnectTest.connect(host);
        // Source 2 swaps the player fragment for the tuner.
        source(2);
        // The tuner shows stop instead of pause and has no favourite heart.
        await(() -> fragment("Tuner") instanceof TunerFragment && fragment("Media Player") == null
                && text(R.id.source_name).equals("FM Tuner")
                && lines("Coast FM", "98.5 FM", "Adult contemporary", "Music by the sea")
                && glideLoaded(R.id.coverart) && glideLoaded(R.id.service_logo)
                && shown(R.id.stop) && !shown(R.id.pause) && !shown(R.id.favorite));
        v(R.id.next).performClick();
        await(() -> np(2).getInt("Index") == 1 && text(R.id.meta0).equals("City Talk"));
        v(R.id.previous).performClick();
        await(() -> np(2).getInt("Index") == 0 && text(R.id.meta0).equals("Coast FM"));
        v(R.id.stop).performClick();
        await(() -> np(2).getInt("Status") == 0 && shown(R.id.play) && !shown(R.id.next));
        v(R.id.play).performClick();
        await(() -> np(2).getInt("Status") == 2 && shown(R.id.stop) && shown(R.id.next));
    }

    @Test
    public void externalSourcesShowTheirNameAndLinesAsTheyChangeAndThePlayerComesBack() throws Exception {
        main = ConnectTest.connect(host);
        // Source 3 has no dedicated fragment and shows in the Unknown fragment, using its name and
        // DisplayInfo lines.
        source(3);
        await(() -> fragment("Unknown") instanceof UnknownSourceFragment && fragment("Media Player") == null
                && text(R.id.unknown_source_name).equals("TV Audio") && lines("TV Audio", "Optical input"));
        // Another external source, then new lines for it, show on the next poll.
        source(4);
        await(() -> text(R.id.unknown_source_name).equals("Web Radio") && lines("Web Radio", "Controlled in the browser"));
        // Replacing DisplayInfo alone, through server(), is enough for the shown lines to follow.
        server(s -> s.getJSONObject("nowPlaying").getJSONObject("4").put("DisplayInfo", new JSONArray("[\"Web Radio\", \"Morning Show\"]")));
        await(() -> lines("Web Radio", "Morning Show"));
        source(1);
        await(() -> fragment("Media Player") != null && fragment("Unknown") == null
                && lines("Salt on the Wind", "Harbour Lights", "Northern Tides", "Folk, 2018"));
    }

    @Test
    public void powerButtonTurnsTheRoomOffAndOnAndLongPressSleepsNow() throws Exception {
        main = ConnectTest.connect(host);
        // The power button toggles zone 0's Power and swaps in OffFragment with the off icon; a
        // second click brings the player back.
        v(R.id.power).performClick();
        await(() -> !kitchen().getBoolean("Power") && fragment("Power Off") instanceof OffFragment
                && fragment("Media Player") == null && shown(R.id.room_off_text) && icon(R.id.power, R.drawable.power_off));
        v(R.id.power).performClick();
        await(() -> kitchen().getBoolean("Power") && fragment("Power Off") == null
                && fragment("Media Player") != null && text(R.id.meta0).equals("Salt on the Wind"));

        // "Off Now" turns off only the kitchen; zone 1 stays powered.
        sleep("Off Now");
        await(() -> !kitchen().getBoolean("Power") && fragment("Power Off") != null);
        assertTrue(read("zones", 1).getBoolean("Power"));
    }

    @Test
    public void sleepChoicesSendWhatTheySayAndOnlyWhileOn() throws Exception {
        main = ConnectTest.connect(host);
        // SleepAt must fall within 300000 ms (five minutes) after a moment between this reading
        // and the check below.
        long before = System.currentTimeMillis();
        sleep("Off in 5 Minutes");
        await(() -> kitchen().getBoolean("SleepEnabled") && NowPlaying.sleepEnabled);
        synchronized (MusicServer.class) {
            long at = MusicServer.state().getJSONArray("zones").getJSONObject(0).getLong("SleepAt");
            assertTrue(at >= before + 300000 && at <= System.currentTimeMillis() + 300000);
        }
        assertTrue(kitchen().getBoolean("Power"));

        // Cancel must hand nothing to SendRESTMessageService, and the SleepSchedule popup must go
        // within 5 s.
        sleep("Cancel");
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            assertFalse(i.getComponent().getClassName().endsWith("SendRESTMessageService"));
        }
        assertTrue(host.until(() -> host.find(SleepSchedule.class) == null, 5000));

        // "All Rooms Off" powers down both zones.
        sleep("All Rooms Off");
        await(() -> !kitchen().getBoolean("Power") && !read("zones", 1).getBoolean("Power")
                && fragment("Power Off") != null);

        // With the room off, a long press does not open SleepSchedule: after one step NowPlaying
        // is still on top.
        v(R.id.power).performLongClick();
        host.step();
        assertTrue(host.top() instanceof NowPlaying);
    }

    /** Both views show whole, the first at the start side of the second. */
    private boolean sideBySide(int start, int end) {
        // onScreen gives an empty rect for a view not on screen. a.right <= b.left means the first
        // ends at or before the second's left edge.
        Rect a = Host.onScreen(v(start)), b = Host.onScreen(v(end));
        return !a.isEmpty() && !b.isEmpty() && a.right <= b.left;
    }

    /**
     * Landscape on a phone and on a tablet, connected through setup: the queue pane beside the
     * player, each control tapped where it shows, and the menu drawer pinned in the queue's place
     * beside the tuner.
     */
    @Test
    public void landscapeShowsTheQueueBesideThePlayerAndTheTunerBesideThePinnedMenu() throws Exception {
        // A phone and then a tablet, both in landscape.
        for (String screen : new String[] {"w640dp-h360dp-land", "w960dp-h600dp-land"}) {
            // Each pass closes the previous Host (on the first pass, the one built by the field
            // initializer) and clears the saved preferences, so connect runs setup again. The
            // qualifiers are set before the new Host so its activity uses them.
            host.close();
            RuntimeEnvironment.getApplication().getSharedPreferences(NowPlaying.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().clear().commit();
            RuntimeEnvironment.setQualifiers(screen);
            host = new Host();
            main = ConnectTest.connect(host);
            // Waits until all four queue rows exist and the last one is actually on screen beside
            // the player.
            await(() -> QueueTest.rows(main).size() == 4 && QueueTest.row(main, 3).isShown());
            assertTrue(sideBySide(R.id.queue_fragment, R.id.content_frame));
            for (int label : new int[] {R.id.edit_queue, R.id.current_song, R.id.save_as_playlist, R.id.clear_queue}) {
                // Each queue toolbar label must fit on a single line at this width.
                assertEquals(1, ((TextView) v(label)).getLineCount());
            }
            // Host.tap touches where the view is drawn rather than calling performClick, so a
            // control that is covered or off screen would not respond.
            Host.tap(QueueTest.row(main, 2));
            await(() -> np(1).getInt("Index") == 2 && text(R.id.meta0).equals("Driftwood"));
            Host.tap(v(R.id.pause));
            await(() -> np(1).getInt("Status") == 1 && shown(R.id.play));
            Host.tap(v(R.id.play));
            await(() -> np(1).getInt("Status") == 2 && shown(R.id.pause));
            Host.tap(v(R.id.next));
            // Blue Hour at index 3 is track t:4, which starts rated, so the heart shows red;
            // tapping it sets its Rating to 0.
            await(() -> np(1).getInt("Index") == 3 && text(R.id.meta0).equals("Blue Hour")
                    && icon(R.id.favorite, R.drawable.tcfavorite_red));
            Host.tap(v(R.id.favorite));
            await(() -> rating("t:4") == 0 && icon(R.id.favorite, R.drawable.tcfavorite_i));
            Host.tap(v(R.id.repeat));
            await(() -> np(1).getInt("RepeatMode") == 1);
            Host.tap(v(R.id.shuffle));
            await(() -> np(1).getBoolean("ShuffleMode"));
            assertFalse(Host.onScreen(v(R.id.next_song_view)).isEmpty());
            // Saves the whole window to target/screens, one file per screen.
            Host.screenshot(main.getWindow().getDecorView(), new File("target/screens/" + screen + ".png"));

            source(2);
            // With the tuner there is no queue pane; the menu drawer shows in its place and is
            // locked open on the left.
            await(() -> fragment("Tuner") != null && text(R.id.meta0).equals("Coast FM") && shown(R.id.menu_frame));
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, main.menuDrawerLayout.getDrawerLockMode(Gravity.LEFT));
            assertTrue(sideBySide(R.id.menu_frame, R.id.content_frame));
            assertFalse(Host.onScreen(v(R.id.meta0)).isEmpty());
            Host.screenshot(main.getWindow().getDecorView(), new File("target/screens/" + screen + "-tuner.png"));
            source(1);
            // Back on the player, the menu pane hides, the queue returns and the drawer is
            // unlocked again.
            await(() -> fragment("Media Player") != null && !shown(R.id.menu_frame) && QueueTest.row(main, 0).isShown());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.menuDrawerLayout.getDrawerLockMode(Gravity.LEFT));
        }
    }

    /** Long-presses the power button and taps the choice labelled so in SleepSchedule. */
    private void sleep(String choice) {
        // Long-presses power, waits for the SleepSchedule activity, and clicks the first list item
        // whose text contains choice, so choice must match only the item meant. The popup must
        // finish at once.
        v(R.id.power).performLongClick();
        await(() -> host.top() instanceof SleepSchedule);
        Activity popup = host.top();
        shadowOf((ListView) popup.findViewById(R.id.list)).clickFirstItemContainingText(choice);
        assertTrue(popup.isFinishing());
    }
}
