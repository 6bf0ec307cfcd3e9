/*
 * Robolectric tests of the first start screen and of typing a server address, each driving the app
 * through its own Host and checking views, the latest toast and NowPlaying's preferences. Each
 * test launches the app and then waits with Host.until for SystemStart or for a filled-in
 * NowPlaying. The static helpers type, mainScreenShows and connect are also used by FindServerTest
 * to reach a connected main screen.
 */
package com.alraria.AlraRiaControl;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** First start and the advanced address. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * JUnit builds a new test object for each test, so each test gets a new Host, whose
     * constructor starts the server and puts the app's static fields back.
     */
    final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    static void type(Host host, String address) {
        SystemStart setup = (SystemStart) host.top();
        // The address field is only filled after tapping advanced, as a user does.
        setup.findViewById(R.id.advanced).performClick();
        EditText field = setup.findViewById(R.id.new_ip_address);
        field.setText(address);
        // Only a key-down Enter is sent, so the app must submit the address on key down.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static boolean mainScreenShows(Host host, String room) {
        // Waits up to 30 seconds. The room name alone is not enough: meta0 must also be non-empty,
        // so song data has arrived as well.
        return host.until(() -> host.top() instanceof NowPlaying
                && ((TextView) host.top().findViewById(R.id.room_name)).getText().toString().equals(room)
                && host.top().findViewById(R.id.meta0) != null
                && ((TextView) host.top().findViewById(R.id.meta0)).getText().length() > 0, 30000);
    }

    /** Connects through the advanced address field, as a user would. */
    static NowPlaying connect(Host host) {
        host.launch();
        // With no stored address, launching NowPlaying ends with SystemStart on top within 10
        // seconds.
        assertTrue(host.until(() -> host.top() instanceof SystemStart, 10000));
        type(host, "127.0.0.1");
        assertTrue(mainScreenShows(host, "Kitchen"));
        return (NowPlaying) host.top();
    }

    @Test
    public void firstStartOffersTheChoices() {
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof SystemStart, 10000));
        SystemStart setup = (SystemStart) host.top();
        for (int id : new int[] {R.id.demo, R.id.server, R.id.advanced}) {
            assertEquals(View.VISIBLE, setup.findViewById(id).getVisibility());
        }
    }

    @Test
    public void typedAddressConnectsShowsRoomSourceSongAndIsStored() {
        NowPlaying main = connect(host);
        assertEquals("Music Library", ((TextView) main.findViewById(R.id.source_name)).getText().toString());
        // The typed address is saved under "CT Server IP", the same key
        // storedAddressConnectsAtOnce writes to skip setup.
        assertEquals("127.0.0.1", RuntimeEnvironment.getApplication()
                .getSharedPreferences(NowPlaying.PREFS_NAME, Context.MODE_PRIVATE).getString("CT Server IP", ""));
    }

    @Test
    public void storedAddressConnectsAtOnce() {
        RuntimeEnvironment.getApplication().getSharedPreferences(NowPlaying.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("CT Server IP", "127.0.0.1").commit();
        host.launch();
        assertTrue(mainScreenShows(host, "Kitchen"));
        // StatusDialogFragment's static message view holds the connecting text, a space, then the
        // address.
        assertEquals(host.top().getString(R.string.connecting) + " 127.0.0.1",
                StatusDialogFragment.message.getText().toString());
    }

    @Test
    public void addressNobodyAnswersGivesCannotConnectAndTheChoices() {
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof SystemStart, 10000));
        type(host, "127.0.0.2");
        SystemStart setup = (SystemStart) host.top();
        // The latest toast must become cannot_connect within 30 seconds, and advanced is still
        // visible, so the choices are back.
        assertTrue(host.until(() -> setup.getString(R.string.cannot_connect).equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.advanced).getVisibility());
    }
}
