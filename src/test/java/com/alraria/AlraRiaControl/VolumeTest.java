package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The volume popup (VolHandler, the hardware keys' mini popup) and linked rooms (VolLinkedHandler). */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host.
     */
    final Host host = new Host();
    /**
     * Wall-clock time of the previous poll step, so each step idles the looper only by the real
     * time that passed since then.
     */
    private long clock;

    @After
    public void close() {
        host.close();
    }

    /**
     * Runs Android's part with the main looper's clock following real time, so the popups' 500 ms
     * ticks run; at most 100 ms a step, so a slow step (class loading) does not jump the clock.
     */
    private boolean until(BooleanSupplier condition) {
        // Starts from now, so the first step does not idle for the time spent since an earlier
        // until call.
        clock = System.currentTimeMillis();
        return host.until(() -> {
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - clock, 100)));
            clock = now;
            return condition.getAsBoolean();
        }, 30000);
    }

    private static JSONObject zone(int id) {
        JSONArray zones = MusicServer.state().optJSONArray("zones");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.optJSONObject(i).optInt("ZoneID") == id) {
                return zones.optJSONObject(i);
            }
        }
        return null;
    }

    private static int at(int id, String key) {
        synchronized (MusicServer.class) {
            return zone(id).optInt(key);
        }
    }

    /**
     * Writes under the same class lock as at().
     */
    private static void set(JSONObject o, String key, Object value) throws Exception {
        synchronized (MusicServer.class) {
            o.put(key, value);
        }
    }

    /**
     * Gives zones 1 and 2 the same SharedRoomID, which the linked tests rely on to get
     * VolLinkedHandler and the visible link icon.
     */
    private static void share() throws Exception {
        for (int id : new int[] {1, 2}) {
            set(zone(id), "Shared", true);
            set(zone(id), "SharedRoomID", "link-1");
        }
    }

    /**
     * Taps the main screen's volume row and waits until a popup of the requested class is on top,
     * then returns it typed.
     */
    private <T extends Activity> T open(NowPlaying main, Class<T> cls) {
        main.findViewById(R.id.volume_item_title).performClick();
        assertTrue(until(() -> cls.isInstance(host.top())));
        return cls.cast(host.top());
    }

    private static String label(View view) {
        return ((TextView) view.findViewById(R.id.volume_item_title)).getText().toString();
    }

    /**
     * Searches from the content root, so it finds the first volume_item_title in the activity.
     */
    private static String label(Activity a) {
        return label(a.findViewById(android.R.id.content));
    }

    private static void key(Activity a, int action, int code) {
        a.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /** The linked popup's row whose label starts with the room name, or null. */
    private static View row(View view, String room) {
        // Returns the title's parent, so the row's own buttons and seek bar can be found under it;
        // startsWith lets "Kitchen" match both "Kitchen (35)" and "Kitchen Vol", and the first
        // match in child order wins.
        if (view.getId() == R.id.volume_item_title && ((TextView) view).getText().toString().startsWith(room)) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), room);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void volumeButtonSetsLevelMutesAndUnmutes() {
        NowPlaying main = ConnectTest.connect(host);
        VolHandler popup = open(main, VolHandler.class);
        // Zone 1 starts at 35 in the data; the label shows the level in parentheses.
        assertEquals("Volume (35)", label(popup));
        for (int id : new int[] {R.id.balance_controls, R.id.bass_controls, R.id.treble_controls}) {
            assertEquals(View.GONE, popup.findViewById(id).getVisibility());
        }
        popup.findViewById(R.id.volume_up).performClick();
        assertEquals("Volume (36)", label(popup));
        assertTrue(until(() -> at(1, "Volume") == 36));
        popup.findViewById(R.id.volume_down).performClick();
        popup.findViewById(R.id.volume_down).performClick();
        // Two steps down from 36 give 34.
        assertTrue(until(() -> at(1, "Volume") == 34));
        ((SeekBar) popup.findViewById(R.id.volume_level)).setProgress(50);
        assertTrue(until(() -> at(1, "Volume") == 50 && label(popup).equals("Volume (50)")));
        CompoundButton mute = popup.findViewById(R.id.mute);
        mute.performClick();
        assertTrue(until(() -> zone(1).optBoolean("Mute") && label(popup).equals("Vol (0)")));
        popup.findViewById(R.id.volume_up).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); // a tick before the unmute's answer
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // peekNextStartedService returns the next started service without consuming it; no request
        // ending in volume=0 may have gone out.
        assertTrue(sent == null || !sent.getStringExtra("Message").endsWith("volume=0"));
        // Volume up while muted unmutes and restores 50 rather than stepping to 51.
        assertTrue(until(() -> !zone(1).optBoolean("Mute") && label(popup).equals("Volume (50)")));
        assertTrue(!mute.isChecked());
        // The popup closes itself, and the level is still 50 afterwards.
        assertTrue(until(() -> host.top() == main));
        assertEquals(50, at(1, "Volume"));
    }

    @Test
    public void hardwareKeysStepAtOnceInTheMiniPopupThatClosesItself() {
        NowPlaying main = ConnectTest.connect(host);
        key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(until(() -> host.top() instanceof VolHandler));
        VolHandler popup = (VolHandler) host.top();
        // The mini popup opened by a hardware key has no mute button, and the first press has
        // already stepped 35 to 36.
        assertNull(popup.findViewById(R.id.mute));
        assertEquals("Volume (36)", label(popup));
        // the key's release, then a second press, reach the popup
        key(popup, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        key(popup, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        key(popup, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Volume (37)", label(popup));
        assertTrue(until(() -> host.top() == main && at(1, "Volume") == 37));
        key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Pressed on the main screen without waiting for a popup, the key still steps 37 down to
        // 36.
        assertTrue(until(() -> at(1, "Volume") == 36));
    }

    @Test
    public void toneControlsShowWithTheFeatureBitsAndReachTheRoom() throws Exception {
        set(MusicServer.state().getJSONObject("system"), "ControllerFeatures", 0x8000 | 0x4000);
        VolHandler popup = open(ConnectTest.connect(host), VolHandler.class);
        ((SeekBar) popup.findViewById(R.id.balance_level)).setProgress(15);
        ((SeekBar) popup.findViewById(R.id.bass_level)).setProgress(2);
        ((SeekBar) popup.findViewById(R.id.treble_level)).setProgress(24);
        // Each shown value is the seek bar's progress minus 12: 15 gives 3, 2 gives -10, 24 gives
        // 12.
        assertEquals("3", ((TextView) popup.findViewById(R.id.balance_text)).getText().toString());
        assertEquals("-10", ((TextView) popup.findViewById(R.id.bass_text)).getText().toString());
        assertEquals("12", ((TextView) popup.findViewById(R.id.treble_text)).getText().toString());
        assertTrue(until(() -> at(1, "Balance") == 3 && at(1, "Bass") == -10 && at(1, "Treble") == 12));
        // Tone changes leave the volume at its start value.
        assertEquals(35, at(1, "Volume"));
    }

    @Test
    public void relativeRoomStepsUpAndDownFromKeysAndButtons() throws Exception {
        set(zone(1), "VolumeControlType", 2);
        NowPlaying main = ConnectTest.connect(host);
        key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(until(() -> host.top() instanceof VolHandler));
        assertEquals("Vol\n-", label(host.top()));
        // -2 on the tick, and one more step down as the popup closes itself
        assertTrue(until(() -> host.top() == main && at(1, "Volume") == 32));
        // A local copy for the lambdas below, which need an effectively final value.
        int level = 32;
        VolHandler popup = open(main, VolHandler.class);
        // A relative room shows no level bar, and its label has no number.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.volume_level).getVisibility());
        assertEquals("Vol", label(popup));
        popup.findViewById(R.id.volume_up).performClick();
        assertEquals("Vol\n+", label(popup));
        // One click steps by 2 here: 32 becomes 34, and down brings it back to 32.
        assertTrue(until(() -> at(1, "Volume") == level + 2));
        popup.findViewById(R.id.volume_down).performClick();
        assertEquals("Vol\n-", label(popup));
        assertTrue(until(() -> at(1, "Volume") == level));
    }

    @Test
    public void sharedRoomOpensLinkedPopupThatSetsEachRoom() throws Exception {
        share();
        NowPlaying main = ConnectTest.connect(host);
        assertEquals(View.VISIBLE, main.findViewById(R.id.link_icon).getVisibility());
        VolLinkedHandler popup = open(main, VolLinkedHandler.class);
        View root = popup.getWindow().getDecorView();
        // The rows appear only after the popup has loaded the rooms, so the test waits for them.
        assertTrue(until(() -> row(root, "Living Room") != null));
        View kitchen = row(root, "Kitchen"), living = row(root, "Living Room");
        // Kitchen is zone 1 at 35 and Living Room is zone 2 at 40.
        assertEquals("Kitchen (35)", label(kitchen));
        assertEquals("Living Room (40)", label(living));
        living.findViewById(R.id.volume_up).performClick();
        kitchen.findViewById(R.id.volume_down).performClick();
        // Each row reaches its own room: 40 + 1 = 41 and 35 - 1 = 34.
        assertTrue(until(() -> at(2, "Volume") == 41 && at(1, "Volume") == 34));
        ((SeekBar) living.findViewById(R.id.volume_level)).setProgress(20);
        assertEquals("Living Room (20)", label(living));
        assertTrue(until(() -> at(2, "Volume") == 20));
    }

    @Test
    public void relativeLinkedRowsStepTheRightWayAndOpeningChangesNothing() throws Exception {
        share();
        set(MusicServer.state().getJSONObject("system"), "ControllerFeatures", 0x2000);
        VolLinkedHandler popup = open(ConnectTest.connect(host), VolLinkedHandler.class);
        View root = popup.getWindow().getDecorView();
        assertTrue(until(() -> row(root, "Living Room") != null));
        View kitchen = row(root, "Kitchen"), living = row(root, "Living Room");
        assertEquals("Kitchen Vol", label(kitchen));
        assertEquals(View.INVISIBLE, kitchen.findViewById(R.id.volume_level).getVisibility());
        kitchen.findViewById(R.id.volume_up).performClick();
        living.findViewById(R.id.volume_down).performClick();
        // Waits for both to change, then checks the exact values, so any extra step made by
        // opening the popup would show.
        assertTrue(until(() -> at(1, "Volume") != 35 && at(2, "Volume") != 40));
        // Kitchen up from 35 gives 37 and Living Room down from 40 gives 38, one step of 2 each.
        assertEquals(37, at(1, "Volume"));
        assertEquals(38, at(2, "Volume"));
    }
}
