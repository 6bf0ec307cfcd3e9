/*
 * Drives the app under Robolectric against the in-process MusicServer, whose JSON state the tests
 * read under a lock on MusicServer.class. Each test connects through ConnectTest.connect and then
 * works the UI as a user would. It opens the drawer with the toolbar's image button, finds rows by
 * their shown text and climbs to the clickable ancestor, and follows each tap with a step.
 * Assertions poll with until, on the server's zone fields or on the screen, because changes reach
 * the server and come back asynchronously. restart swaps in a new Host, so waits after it must go
 * through now rather than host, and close ends whichever Host is current.
 */
package com.alraria.AlraRiaControl;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import musicserver.MusicServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rooms panel; the menu drawer's rooms off, source, room, join/move/share, find server and app preferences. */
@RunWith(RobolectricTestRunner.class)
public class RoomsMenuTest {
    /**
     * The first Host, one per test instance; restart closes it and moves now to a fresh one.
     */
    final Host host = new Host();
    private Host now = host;
    private NowPlaying main;

    /** Closes host, or after a restart (which closed host) the host the restart made. */
    @After
    public void close() {
        // Without a restart now is still host, so the first Host is closed exactly once either
        // way.
        now.close();
    }

    /**
     * Linear search of the server's "zones" array by ZoneID; callers hold the MusicServer.class
     * lock while the JSON is read. An unknown id fails the test here instead of returning null.
     */
    private static JSONObject zone(int id) {
        JSONArray zones = MusicServer.state().optJSONArray("zones");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.optJSONObject(i).optInt("ZoneID") == id) {
                return zones.optJSONObject(i);
            }
        }
        // Failing loudly means a wrong id shows up as a clear error rather than a
        // NullPointerException inside a polling lambda.
        throw new AssertionError("no zone " + id);
    }

    /**
     * Polls for up to 30 seconds until the zone's key equals value. The lock is taken inside each
     * poll, so the server can change its state between polls. equals compares boxed types, so an
     * int value only matches a stored Integer.
     */
    private boolean server(int id, String key, Object value) {
        return now.until(() -> {
            synchronized (MusicServer.class) {
                return value.equals(zone(id).opt(key));
            }
        }, 30000);
    }

    /**
     * Waits until the top activity is NowPlaying and its room_name shows room. On timeout the
     * message reports NowPlaying's static zone id and name and the top activity, to show where the
     * app ended up.
     */
    private void shows(String room) {
        boolean shown = now.until(() -> now.top() instanceof NowPlaying
                && room.equals(((TextView) now.top().findViewById(R.id.room_name)).getText().toString()), 30000);
        assertTrue("zone " + NowPlaying.zoneID + " " + NowPlaying.zoneName + " on " + now.top(), shown);
    }

    /** Ends the app and starts it again as a new process would (static state new, stand-in reset). */
    private void restart(String room) {
        // Each test here restarts at most once, so host is still the current Host when it is
        // closed.
        host.close();
        now = new Host();
        now.launch();
        shows(room);
        // main must be read again, because the old NowPlaying belonged to the closed Host.
        main = (NowPlaying) now.top();
    }

    /** Taps the toolbar's navigation button, as a user opens the drawer. */
    private void openMenu() {
        // Clicks every ImageButton child of the toolbar, and the navigation button is one of them.
        // The step then lets the drawer open before the assertion checks it.
        ViewGroup bar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        now.step();
        assertTrue(main.menuDrawerLayout.isDrawerOpen(Gravity.START));
    }

    /** The last panel added to a frame: the one on top. */
    private View panel(int frame) {
        ViewGroup f = main.findViewById(frame);
        // Gives null for an empty frame, so callers can poll on a panel appearing or assert that
        // it has closed.
        return f.getChildCount() == 0 ? null : f.getChildAt(f.getChildCount() - 1);
    }

    /** The clickable row that shows the text. */
    private static View row(View v, String text) {
        // Depth-first search in which a hidden view prunes its whole subtree. A matching TextView
        // is only found when it is on screen.
        if (v == null || !v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // Climbs until a parent has a click listener. If none has one, the topmost View
            // ancestor is returned.
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        // The instanceof test in the loop condition makes leaf views skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private View waitRow(int frame, String text) {
        // The lambda's result is not kept, so the row is searched again once the wait succeeds.
        assertTrue(text, now.until(() -> row(panel(frame), text) != null, 10000));
        return row(panel(frame), text);
    }

    /**
     * Each text is looked up afresh after the previous tap and step. A chain such as "Turn Rooms
     * Off", "All Rooms Off", "Off Now" therefore walks down the nested panels.
     */
    private void tap(int frame, String... texts) {
        for (String text : texts) {
            waitRow(frame, text).performClick();
            now.step();
        }
    }

    /** The row titles of the drawer's top panel. */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        titles(panel(R.id.menu_frame), out);
        return out;
    }

    private static void titles(View v, List<String> out) {
        // Only shown, non-empty volume_item_title views count, in tree order, so the list follows
        // the on-screen row order.
        if (v.getId() == R.id.volume_item_title && v.isShown() && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            titles(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private ListView roomList() {
        // Waits for the rooms panel and for its ListView to have at least one laid-out child,
        // which means the adapter has been filled.
        assertTrue(now.until(() -> panel(R.id.rooms_frame) != null
                && ((ListView) panel(R.id.rooms_frame).findViewById(android.R.id.list)).getChildCount() > 0, 10000));
        return panel(R.id.rooms_frame).findViewById(android.R.id.list);
    }

    /** The rooms panel's rows, as its list holds them. */
    private List<String> rooms() {
        ListView list = roomList();
        List<String> names = new ArrayList<>();
        // Reads the adapter through getItemAtPosition, so rows scrolled off screen are included.
        // Section headers such as "ROOMS" appear as items too.
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        return names;
    }

    /** Scrolls the rooms panel to the room's row, as a user would, and gives the row. */
    private View room(String name) {
        // setSelection brings the row into view, because row() skips views that are not shown.
        roomList().setSelection(rooms().indexOf(name));
        return waitRow(R.id.rooms_frame, name);
    }

    private int powerIcon(String room) {
        // Robolectric's shadow reports which drawable resource the room_power background was
        // created from, so it can be compared with power_on or power_off.
        return shadowOf(room(room).findViewById(R.id.room_power).getBackground()).getCreatedFromResId();
    }

    private CompoundButton toggle(String title) {
        // The switch1 inside the drawer row titled title.
        return waitRow(R.id.menu_frame, title).findViewById(R.id.switch1);
    }

    @Test
    public void roomsPanelChoosesTheRoomAndPowersRooms() {
        main = ConnectTest.connect(host);
        main.findViewById(R.id.open_rooms).performClick();
        // Groups come first under their header, then the rooms under theirs.
        assertEquals(asList("ROOM GROUPS", "Downstairs", "ROOMS", "Kitchen", "Living Room", "Patio", "Bedroom Speaker"), rooms());
        TextView kitchen = room("Kitchen").findViewById(R.id.room_name_in_room_list);
        // The current room's name is bold, and after connect the current room is Kitchen.
        assertEquals(Typeface.BOLD, kitchen.getTypeface().getStyle());
        room("Patio").findViewById(R.id.room_power).performClick();
        // The power button on a row changes only that zone.
        assertTrue(server(3, "Power", true));
        panel(R.id.rooms_frame).findViewById(R.id.allon).performClick();
        // All on also reaches zones 101 and 1001.
        assertTrue(server(101, "Power", true) && server(1001, "Power", true));
        // The icon changes only after the app hears back from the server, hence the wait.
        assertTrue(now.until(() -> powerIcon("Bedroom Speaker") == R.drawable.power_on, 10000));
        room("Living Room").performClick();
        shows("Living Room");
        assertEquals("FM Tuner", ((TextView) main.findViewById(R.id.source_name)).getText().toString());
        // Choosing a room closes the rooms panel.
        assertNull(panel(R.id.rooms_frame));
        main.findViewById(R.id.open_rooms).performClick();
        roomList();
        panel(R.id.rooms_frame).findViewById(R.id.alloff).performClick();
        // All off turns off every zone id used above, groups included.
        for (int id : new int[] {1, 2, 3, 101, 1001}) {
            assertTrue(server(id, "Power", false));
        }
        // After a restart the app opens on the last chosen room, Living Room, not on Kitchen.
        restart("Living Room");
    }

    @Test
    public void roomsOffTurnsOneRoomOffLaterAndAllRoomsOffNow() throws Exception {
        main = ConnectTest.connect(host);
        openMenu();
        tap(R.id.menu_frame, "Turn Rooms Off");
        // Only the rooms that are on are offered, after the all-rooms entry.
        assertEquals(asList("All Rooms Off", "Kitchen", "Living Room"), titles());
        tap(R.id.menu_frame, "Living Room");
        assertTrue(Host.texts(panel(R.id.menu_frame)).contains("Living Room Off"));
        // A delayed off enables the sleep timer and leaves the zone on.
        tap(R.id.menu_frame, "In 1 Hour");
        assertTrue(server(2, "SleepEnabled", true));
        synchronized (MusicServer.class) {
            assertTrue(zone(2).getBoolean("Power"));
            // SleepAt is in epoch milliseconds. Subtracting now and dividing by 1000 gives
            // seconds, which must be 3600 within 30 seconds.
            assertEquals(3600, (zone(2).getLong("SleepAt") - System.currentTimeMillis()) / 1000.0, 30);
        }
        // The drawer closes on its own after the choice. There is no restart in this test, so host
        // and now are the same.
        assertTrue(host.until(() -> !main.menuDrawerLayout.isDrawerOpen(Gravity.START), 30000));
        openMenu();
        tap(R.id.menu_frame, "Turn Rooms Off", "All Rooms Off", "Off Now");
        assertTrue(server(1, "Power", false) && server(2, "Power", false));
        // Turning off the current room brings up the fragment tagged "Power Off".
        assertTrue(now.until(() -> main.getSupportFragmentManager().findFragmentByTag("Power Off") != null, 30000));
    }

    @Test
    public void selectSourceSwitchesTheRoomsSource() {
        main = ConnectTest.connect(host);
        openMenu();
        tap(R.id.menu_frame, "Select Source");
        // The source list's order is the server's source order.
        assertEquals(asList("Music Library", "FM Tuner", "TV Audio", "Web Radio"), titles());
        tap(R.id.menu_frame, "TV Audio");
        // Zone 1 takes TV Audio, which is source id 3.
        assertTrue(server(1, "SourceID", 3));
        // The player area changes to the fragment tagged "Unknown" for this source.
        assertTrue(now.until(() -> "TV Audio".equals(((TextView) main.findViewById(R.id.source_name)).getText().toString())
                && main.getSupportFragmentManager().findFragmentByTag("Unknown") != null, 30000));
    }

    /**
     * A fixed screen size keeps the screenshot and the touch coordinates used below the same on
     * every run.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void selectRoomShowsTheRoomsPanelInFrontOfTheMenuAndATapThereSwitchesRooms() throws Exception {
        main = ConnectTest.connect(host);
        openMenu();
        tap(R.id.menu_frame, "Select Room");
        View livingRoom = room("Living Room");
        Host.screenshot(main.getWindow().getDecorView(), new File("target/screens", "select-room.png"));
        // A real touch at the row's position, not performClick, so the rooms panel must be drawn
        // in front of the drawer for the tap to land.
        Host.tap(livingRoom);
        now.step();
        shows("Living Room");
        assertNull(panel(R.id.rooms_frame));
        // Switching rooms from here leaves the drawer open.
        assertTrue(main.menuDrawerLayout.isDrawerOpen(Gravity.START));
        Host.tap(waitRow(R.id.menu_frame, "Select Room"));
        now.step();
        assertTrue(rooms().contains("Kitchen"));
    }

    @Test
    public void joinShareAndMoveReachTheOtherRooms() {
        main = ConnectTest.connect(host);
        openMenu();
        tap(R.id.menu_frame, "Join Room");
        // Only Living Room is offered to join.
        assertEquals(asList("Living Room"), titles());
        tap(R.id.menu_frame, "Living Room");
        // Zone 1 takes Living Room's source 2 and is marked Shared.
        assertTrue(server(1, "SourceID", 2) && server(1, "Shared", true));
        assertTrue(now.until(() -> main.findViewById(R.id.link_icon).isShown()
                && "FM Tuner".equals(((TextView) main.findViewById(R.id.source_name)).getText().toString()), 30000));
        openMenu();
        tap(R.id.menu_frame, "Share Music", "Patio");
        assertTrue(server(3, "Power", true) && server(3, "SourceID", 2) && server(3, "Shared", true));
        // Back leaves the share list for the top menu, where Move Music is.
        main.onBackPressed();
        tap(R.id.menu_frame, "Move Music");
        assertEquals(asList("Living Room", "Patio", "Bedroom Speaker"), titles());
        tap(R.id.menu_frame, "Bedroom Speaker");
        // Moving turns the target on with the same source and turns the current room off, which
        // brings up the "Power Off" fragment.
        assertTrue(server(101, "Power", true) && server(101, "SourceID", 2) && server(1, "Power", false));
        assertTrue(now.until(() -> main.getSupportFragmentManager().findFragmentByTag("Power Off") != null, 30000));
    }

    @Test
    public void findServerGoesBackToSetup() {
        main = ConnectTest.connect(host);
        openMenu();
        tap(R.id.menu_frame, "Find Server/Demo");
        // Find Server leaves NowPlaying for SystemStart with its server button visible.
        assertTrue(now.until(() -> now.top() instanceof SystemStart, 10000));
        assertEquals(View.VISIBLE, now.top().findViewById(R.id.server).getVisibility());
        assertFalse(main.menuDrawerLayout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void appPreferencesAreStoredAndUsedOnTheNextStart() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so that the default Auto WiFi on can be seen turning it on during
        // connect.
        wifi.setWifiEnabled(false);
        main = ConnectTest.connect(host);
        assertTrue(wifi.isWifiEnabled());
        openMenu();
        tap(R.id.menu_frame, "App Preferences");
        String[] titles = {"Lock Zone", "Auto WiFi on", "Select Music by Cover Art"};
        assertEquals(asList(false, true, true), asList(toggle(titles[0]).isChecked(), toggle(titles[1]).isChecked(), toggle(titles[2]).isChecked()));
        for (String title : titles) {
            // Each click flips one preference, which gives the opposite of the defaults.
            toggle(title).performClick();
        }
        // A TreeMap sorts the keys, so the string is stable. The stored keys differ from the row
        // titles.
        assertEquals("{Auto Wifi On=false, Lock Zone=true, Use Album Covers=false}",
                new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(main).getAll()).toString());
        main.onBackPressed();
        main.onBackPressed();
        // With Lock Zone on, the rooms button opens nothing.
        main.findViewById(R.id.open_rooms).performClick();
        now.step();
        assertNull(panel(R.id.rooms_frame));
        // Wi-Fi is turned off again so the restart can show that Auto WiFi off leaves it off.
        wifi.setWifiEnabled(false);
        restart("Kitchen");
        assertFalse(wifi.isWifiEnabled());
        openMenu();
        List<String> top = titles();
        // Lock Zone also removes the drawer entries that change or move rooms.
        assertFalse(top.toString(), top.contains("Select Room") || top.contains("Turn Rooms Off") || top.contains("Move Music"));
        tap(R.id.menu_frame, "App Preferences");
        assertEquals(asList(true, false, false), asList(toggle(titles[0]).isChecked(), toggle(titles[1]).isChecked(), toggle(titles[2]).isChecked()));
    }

    @Test
    public void hiddenAndOffRoomsAndHiddenSourcesAreLeftOutOfTheLists() throws Exception {
        // The server state is edited before connect, under the lock, so the app's first read
        // already sees it. Source index 2 is TV Audio.
        synchronized (MusicServer.class) {
            zone(3).put("Hidden", true);
            zone(1001).put("Hidden", true);
            zone(2).put("Power", false);
            MusicServer.state().optJSONArray("sources").optJSONObject(2).put("Hidden", true);
        }
        main = ConnectTest.connect(host);
        main.findViewById(R.id.open_rooms).performClick();
        // With zones 3 and 1001 hidden, no headers appear and only the visible rooms are listed.
        assertEquals(asList("Kitchen", "Living Room", "Bedroom Speaker"), rooms());
        // Living Room was turned off above, so its icon shows off.
        assertEquals(asList(R.drawable.power_on, R.drawable.power_off, R.drawable.power_off),
                asList(powerIcon("Kitchen"), powerIcon("Living Room"), powerIcon("Bedroom Speaker")));
        openMenu();
        List<String> top = titles();
        // Join Room is dropped while Move Music stays.
        assertTrue(top.toString(), !top.contains("Join Room") && top.contains("Move Music"));
        assertTrue(Host.texts(panel(R.id.menu_frame)).contains("Kitchen"));
        tap(R.id.menu_frame, "Move Music");
        // Move Music leaves out both the hidden zone and the current room.
        assertEquals(asList("Living Room", "Bedroom Speaker"), titles());
        main.onBackPressed();
        tap(R.id.menu_frame, "Select Source");
        // The hidden source is left out of the source list.
        assertEquals(asList("Music Library", "FM Tuner", "Web Radio"), titles());
    }

    @Test
    public void aShareRowTogglesEvenForARoomThatIsPlaying() {
        main = ConnectTest.connect(host);
        openMenu();
        tap(R.id.menu_frame, "Share Music");
        // The same row view is kept and clicked twice, so its link icon can be read directly after
        // each click.
        View livingRoom = waitRow(R.id.menu_frame, "Living Room");
        livingRoom.performClick();
        // Sharing to a room that is already on still marks it Shared and gives it source 1.
        assertTrue(server(2, "Shared", true) && server(2, "SourceID", 1) && server(2, "Power", true));
        assertTrue(livingRoom.findViewById(R.id.link_icon).isShown());
        livingRoom.performClick();
        // The second click on the same row unshares the room and turns it off.
        assertTrue(server(2, "Power", false) && server(2, "Shared", false));
        assertFalse(livingRoom.findViewById(R.id.link_icon).isShown());
    }
}
