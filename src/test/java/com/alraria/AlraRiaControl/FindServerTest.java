/*
 * Tests of how setup finds a server: by multicast with one or two replies, by mDNS when none come,
 * and through the demo relay. Other tests cover a lost connection and server messages on the main
 * screen. Each test first sets how MusicServer behaves: its reply count, demo state, a pending
 * message, or stopping it. It then drives the app through Host and checks preferences, fragments
 * and toasts. MusicServer's JSON state is read and changed only while holding the MusicServer
 * class lock.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import musicserver.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding the server by multicast and mDNS, the demo, a lost connection, server messages. */
@RunWith(RobolectricTestRunner.class)
public class FindServerTest {
    /**
     * A new Host per test, closed after it, so no activity or task carries over.
     */
    final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    private static SharedPreferences prefs() {
        // The same preferences file NowPlaying reads, so stored server keys can be checked or
        // preset.
        return RuntimeEnvironment.getApplication().getSharedPreferences(NowPlaying.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private SystemStart setup() {
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof SystemStart, 10000));
        return (SystemStart) host.top();
    }

    /** A NowPlaying other than {@code old} shows the room Kitchen. */
    private boolean mainScreen(Activity old) {
        // Passing null accepts any NowPlaying. Passing the old one waits for a new instance, and a
        // finishing one never counts.
        return host.until(() -> host.top() instanceof NowPlaying && host.top() != old && !host.top().isFinishing()
                && ((TextView) host.top().findViewById(R.id.room_name)).getText().toString().equals("Kitchen"), 30000);
    }

    private static int updateMessages(NowPlaying main) {
        int n = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Counts every added HelpMessageFragment, so a second copy would give 2.
            n += f instanceof HelpMessageFragment && f.isAdded() ? 1 : 0;
        }
        return n;
    }

    private static SystemMessageFragment sysMessage(NowPlaying main) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("sysMessage");
        // A fragment tagged "sysMessage" that is no longer added counts as closed and gives null.
        return f != null && f.isAdded() ? (SystemMessageFragment) f : null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void oneMulticastReplyConnectsAtOnce() {
        // No reply count is set here, so the one MusicServer.reset leaves applies; one reply
        // connects without a list.
        setup().findViewById(R.id.server).performClick();
        assertTrue(mainScreen(null));
        assertEquals("127.0.0.1", prefs().getString("CT Server IP", ""));
        assertEquals("AlraRia Kitchen", prefs().getString("CT Server Name", ""));
    }

    @Test
    public void twoMulticastRepliesListNamesAndMacsAndATapConnectsToThatOne() {
        MusicServer.setMulticastReplies(2);
        // This flag lives in the default shared preferences, not in NowPlaying's file.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Auto Wifi On", false).commit();
        SystemStart setup = setup();
        setup.findViewById(R.id.server).performClick();
        ListView list = setup.findViewById(R.id.listOfServers);
        assertTrue(host.until(() -> list.getVisibility() == View.VISIBLE, 30000));
        // With Wi-Fi auto-on off the search still holds the multicast lock that lets the replies in.
        assertEquals(1, shadowOf(setup.getApplicationContext().getSystemService(WifiManager.class)).getActiveLockCount());
        // While the list of servers shows, the demo choice is hidden.
        assertEquals(View.GONE, setup.findViewById(R.id.demo).getVisibility());
        // populateItems makes the ListView build its rows, so their texts can be read; each server
        // adds a name line and a MAC line.
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("AlraRia Kitchen", "MAC Address:  00:1A:2B:3C:4D:5E",
                "AlraRia Studio", "MAC Address:  00:1A:2B:3C:4D:6F"), Host.texts(list));
        shadowOf(list).performItemClick(1);
        assertTrue(mainScreen(null));
        assertEquals("AlraRia Studio", prefs().getString("CT Server Name", ""));
        assertEquals("127.0.0.1", prefs().getString("CT Server IP", ""));
    }

    @Test
    public void noMulticastReplyFindsTheServerByMdns() {
        // With no multicast reply, the only path left to the server is mDNS.
        MusicServer.setMulticastReplies(0);
        setup().findViewById(R.id.server).performClick();
        assertTrue(mainScreen(null));
        assertEquals("127.0.0.1", prefs().getString("CT Server IP", ""));
        assertEquals("AlraRia Kitchen", prefs().getString("CT Server Name", ""));
    }

    @Test
    public void demoTakesTheLeastBusyServerStoresItRestartsOnItAndPingsTheRelay() throws Exception {
        SystemStart setup = setup();
        // The NowPlaying beneath setup is kept, so mainScreen waits for the one the demo restart
        // creates.
        Activity first = host.find(NowPlaying.class);
        setup.findViewById(R.id.demo).performClick();
        assertTrue(mainScreen(first));
        assertTrue(prefs().getBoolean("Demo", false));
        assertEquals("demo-west", prefs().getString("Demo ID", ""));
        assertEquals("AlraRia Demo West", prefs().getString("Demo Name", ""));
        assertEquals("127.0.0.1", prefs().getString("Demo IP", ""));
        assertEquals(8735, prefs().getInt("Demo Port Number", 0));
        synchronized (MusicServer.class) {
            // Reads the entry at index 1 of the demo server list under the class lock; once the
            // app has joined it, its count is expected to be 2.
            assertEquals(2, MusicServer.state().getJSONObject("demo").getJSONArray("servers")
                    .getJSONObject(1).getInt("activeClients"));
        }
        assertTrue(host.until(() -> MusicServer.pingCount() > 0, 10000));
    }

    @Test
    public void demoConnectTheRelayRefusesGivesDemoFailed() throws Exception {
        synchronized (MusicServer.class) {
            // A password the app does not send makes the relay refuse the connection.
            MusicServer.state().getJSONObject("demo").put("password", "not the app's");
        }
        SystemStart setup = setup();
        setup.findViewById(R.id.demo).performClick();
        assertTrue(host.until(() -> setup.getString(R.string.demo_failed).equals(ShadowToast.getTextOfLatestToast()), 30000));
        // Setup stays on top, and neither the stored Demo flag nor the static NowPlaying.demo is
        // set.
        assertSame(setup, host.top());
        assertFalse(prefs().getBoolean("Demo", false));
        assertFalse(NowPlaying.demo);
    }

    /** Drawn on the start run's screen, the body shows each of its lines and the buttons stay below it. */
    private static void showsEveryLine(View view, int bodyId, int buttonId) {
        TextView body = view.findViewById(bodyId);
        assertTrue(body.getLineCount() > 1);
        // The laid-out text must fit inside the body's padded height, so no line is cut off.
        assertTrue(body.getLayout().getHeight() <= body.getHeight() - body.getTotalPaddingTop() - body.getTotalPaddingBottom());
        // The button's parent must start at or below the body's bottom edge.
        assertTrue(((View) view.findViewById(buttonId).getParent()).getTop() >= body.getBottom());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void lostConnectionAfterAFreshInstallShowsTheUpdateMessageOnceAndItsOkBringsSetupBack() {
        // The first poll, before setup, fails and shows the update message; setup covering it closes it.
        NowPlaying main = ConnectTest.connect(host);
        assertEquals(0, updateMessages(main));
        // Stopping the server makes every later poll fail.
        MusicServer.stop();
        assertTrue(host.until(() -> updateMessages(main) == 1, 10000));
        // The poll goes on failing every second: no second copy, and setup waits for the OK.
        assertFalse(host.until(() -> updateMessages(main) > 1 || host.top() != main, 3000));
        HelpMessageFragment message = (HelpMessageFragment) main.getSupportFragmentManager().findFragmentByTag("helpMessage");
        assertEquals(main.getString(R.string.UpdateMessageTitle), text(message.getView(), R.id.helpmessagetitle));
        assertEquals("OK", text(message.getView(), R.id.helpmessagebutton1));
        showsEveryLine(message.getView(), R.id.helpmessagebody, R.id.helpmessagebutton1);
        message.getView().findViewById(R.id.helpmessagebutton1).performClick();
        assertTrue(host.until(() -> host.top() instanceof SystemStart, 10000));
        assertEquals(0, updateMessages(main));
        // OK stores major version 4; the next test presets that to skip the message.
        assertEquals(4, prefs().getInt("Previous App Major Version", 0));
    }

    @Test
    public void lostConnectionWithTheVersionStoredBringsSetupBackDirectly() {
        prefs().edit().putString("CT Server IP", "127.0.0.1").putInt("Previous App Major Version", 4).commit();
        // With the address stored, launch connects without setup.
        NowPlaying main = host.launch();
        assertTrue(ConnectTest.mainScreenShows(host, "Kitchen"));
        MusicServer.stop();
        assertTrue(host.until(() -> host.top() instanceof SystemStart, 10000));
        SystemStart setup = (SystemStart) host.top();
        assertTrue(host.until(() -> setup.getString(R.string.cannot_connect).equals(ShadowToast.getTextOfLatestToast()), 30000));
        // With the version already stored, a lost connection shows no update message.
        assertEquals(0, updateMessages(main));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void serverMessageShowsWithItsButtonsAndATapSendsTheAnswer() throws Exception {
        NowPlaying main = ConnectTest.connect(host);
        String body = "Server update 2.4 is ready.\nRestart the Loft amplifier now to install it?";
        // Buttons 4|8 show as Yes and No, and the 0 gives the message no timeout; the returned ID
        // must come back in the answer.
        String id = MusicServer.setSystemMessage("Update ready", body, 4 | 8, 0);
        assertTrue(host.until(() -> sysMessage(main) != null, 30000));
        View view = sysMessage(main).getView();
        assertEquals("Update ready", text(view, R.id.sysmessagetitle));
        assertEquals(body, text(view, R.id.sysmessagebody));
        assertEquals("Yes", text(view, R.id.sysmessagebutton1));
        assertEquals("No", text(view, R.id.sysmessagebutton2));
        showsEveryLine(view, R.id.sysmessagebody, R.id.sysmessagebutton1);
        // Tapping the second button, No, must send its flag 8 with the message ID.
        view.findViewById(R.id.sysmessagebutton2).performClick();
        assertTrue(host.until(() -> MusicServer.lastMessageAnswer() != null && sysMessage(main) == null, 10000));
        JSONObject answer = MusicServer.lastMessageAnswer();
        assertEquals(id, answer.getString("ID"));
        assertEquals(8, answer.getInt("Button"));
    }

    @Test
    public void serverMessageWithADurationClosesByItself() {
        NowPlaying main = ConnectTest.connect(host);
        MusicServer.setSystemMessage("Night mode", "Rooms dim at ten.", 1, 2);
        assertTrue(host.until(() -> sysMessage(main) != null, 30000));
        assertTrue(host.until(() -> sysMessage(main) == null, 10000));
        // A message that closes on its own sends no answer.
        assertNull(MusicServer.lastMessageAnswer());
    }
}
