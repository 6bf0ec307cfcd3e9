/*
 * Tests the drawer's Settings screens against MusicServer's JSON state. Setup writes into that
 * state, the app is driven through its UI, and serverHas polls until a read of the state equals
 * the expected value. The current screen is the last child of menu_frame, and rows are the
 * children of the first child of its menu_recycler. A row matches when any of its texts equals the
 * label or starts with the label followed by a space. Every tap is followed by host.step, and
 * every wait uses host.until with a 30-second limit.
 */
package com.alraria.AlraRiaControl;

import android.content.ClipboardManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import musicserver.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Settings branch of the menu drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    final Host host = new Host();
    NowPlaying main;

    @After
    public void close() {
        host.close();
    }

    /** Opens the drawer by the toolbar's navigation button, as a user does. */
    private void openMenu() {
        // main is read again on each call, because connect or launch sets the top activity. The
        // toolbar is used only once the "Menu" fragment exists.
        main = (NowPlaying) host.top();
        assertTrue(host.until(() -> main.getSupportFragmentManager().findFragmentByTag("Menu") != null, 30000));
        Toolbar bar = main.findViewById(R.id.toolbar);
        ArrayList<View> nav = new ArrayList<>();
        // The navigation button has no id of its own, so it is found by its content description.
        bar.findViewsWithText(nav, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        nav.get(0).performClick();
    }

    private void openSettings() {
        ConnectTest.connect(host);
        openMenu();
        tap(main.getString(R.string.settings));
    }

    /** The screen on top in the drawer. */
    private View screen() {
        ViewGroup frame = main.findViewById(R.id.menu_frame);
        // Assumes the frame has at least one child; the last one added is the one on top.
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    private View row(String text) {
        RecyclerView list = screen().findViewById(R.id.menu_recycler);
        // The recycler's first child holds the rows. A null list makes row return null, so waitRow
        // can keep polling while a screen loads.
        ViewGroup rows = list == null ? null : (ViewGroup) list.getChildAt(0);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            for (String t : Host.texts(rows.getChildAt(i))) {
                // The prefix rule lets "Power On Volume" match a row that also shows its value,
                // and "Source 1:" match a row whose text goes on after the label.
                if (t.equals(text) || t.startsWith(text + " ")) {
                    return rows.getChildAt(i);
                }
            }
        }
        return null;
    }

    private View waitRow(String text) {
        assertTrue(text, host.until(() -> row(text) != null, 30000));
        return row(text);
    }

    private void tap(String text) {
        waitRow(text).performClick();
        host.step();
    }

    private CompoundButton switchOf(String row) {
        return waitRow(row).findViewById(R.id.switch1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void enter(EditText field, String text) {
        field.setText(text);
        // ENTER after setText submits the field, as the keyboard's enter key would.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        host.step();
    }

    private <T extends View> T field(int id) {
        // Waits until the view exists on the current screen, then looks it up again to return it.
        assertTrue(host.until(() -> screen().findViewById(id) != null, 30000));
        return screen().findViewById(id);
    }

    private boolean shows(int id, String text) {
        // Polls the text of view id on the current screen until it equals text.
        return host.until(() -> text(screen(), id).equals(text), 30000);
    }

    /**
     * Lets the read lambdas call JSONObject methods that throw checked JSONException.
     */
    interface Read<T> {
        T apply(JSONObject state) throws Exception;
    }

    private static <T> T server(Read<T> read) {
        synchronized (MusicServer.class) {
            try {
                // Runs the read under the same lock the server's state is guarded by, and wraps
                // checked exceptions so they fail the test.
                return read.apply(MusicServer.state());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private boolean serverHas(Read<Object> read, Object value) {
        // Uses value.equals, so the expected value's type must match the read: optInt gives an
        // Integer, optString a String.
        return host.until(() -> value.equals(server(read)), 30000);
    }

    private static JSONObject zone(JSONObject s, int id) {
        JSONArray zones = s.optJSONArray("zones");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.optJSONObject(i).optInt("ZoneID") == id) {
                return zones.optJSONObject(i);
            }
        }
        // Returns null for an unknown id, so tests can wait for a group to appear or to be
        // deleted.
        return null;
    }

    private static void givePassword() {
        // put returns its JSONObject, which serves as the lambda's result for Read.
        server(s -> s.optJSONObject("password").put("SettingsPassword", "1234").put("lostPasswordEmail", "me@example.com"));
    }

    private boolean passwordIs(String password) {
        // optString gives "" once the key is empty, so a removed password reads as "".
        return serverHas(s -> s.optJSONObject("password").optString("SettingsPassword"), password);
    }

    @Test
    public void passwordIsVerifiedSetAndRemoved() {
        givePassword();
        openSettings();
        // The correct password opens Settings, with General shown.
        enter(field(R.id.password), "1234");
        waitRow("General");
        tap("Settings Password");
        field(R.id.save).performClick();
        // Save with both fields empty is refused and shows password_failed.
        assertEquals(View.VISIBLE, field(R.id.password_failed).getVisibility());
        // The empty Save keeps the verified password: Remove is still there and removes it.
        main.onBackPressed();
        // The remove_pw row acts at once, with no confirmation.
        tap(main.getString(R.string.remove_pw));
        assertTrue(passwordIs(""));
        assertTrue(host.until(() -> "Settings password removed".equals(ShadowToast.getTextOfLatestToast())
                && row(main.getString(R.string.remove_pw)) == null && row("General") != null, 30000));
        tap("Settings Password");
        this.<EditText>field(R.id.password).setText("abcd");
        // A non-ASCII email must reach the server unchanged.
        this.<EditText>field(R.id.email).setText("zoë@example.com");
        field(R.id.save).performClick();
        assertTrue(passwordIs("abcd"));
        assertTrue(host.until(() -> "Settings password set".equals(ShadowToast.getTextOfLatestToast())
                && row(main.getString(R.string.remove_pw)) != null, 30000));
        assertEquals("zoë@example.com", server(s -> s.optJSONObject("password").optString("lostPasswordEmail")));
    }

    @Test
    public void wrongOrEmptyPasswordKeepsSettingsClosedAndResendMailsIt() {
        givePassword();
        openSettings();
        // Verify with an empty field asks for the password instead of calling the server.
        field(R.id.verify).performClick();
        assertTrue(shows(R.id.result, main.getString(R.string.enter_pw)));
        field(R.id.resend_email).performClick();
        assertTrue(shows(R.id.result, "Password sent to me@example.com"));
        // Each resend raises the server's Recovered count by one.
        assertEquals(1, (int) server(s -> s.optJSONObject("password").optInt("Recovered")));
        enter(field(R.id.password), "0000");
        assertTrue(shows(R.id.result, "Incorrect password"));
        assertFalse(Host.texts(main.findViewById(R.id.menu_frame)).contains("General"));
        // A resend tapped while a verify is under way leaves that verify one.
        this.<EditText>field(R.id.password).setText("1234");
        field(R.id.verify).performClick();
        field(R.id.resend_email).performClick();
        waitRow("General");
        // Both the verify and the resend go through, so General appears and Recovered reaches 2.
        assertTrue(host.until(() -> server(s -> s.optJSONObject("password").optInt("Recovered")) == 2, 30000));
        main.onBackPressed();
        // Back from the unlocked screens returns to the top menu's Settings row.
        waitRow(main.getString(R.string.settings));
    }

    @Test
    public void aPasswordWithSpaceSlashAndQuestionMarkIsSetVerifiedAndRemoved() {
        openSettings();
        tap("Settings Password");
        // A space, a slash and a question mark must survive the request unchanged.
        this.<EditText>field(R.id.password).setText("my pw/1?");
        field(R.id.save).performClick();
        // Back at once: the answer comes after the screen has gone.
        main.onBackPressed();
        // Makes the back navigation finish now, before the server's answer arrives.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(passwordIs("my pw/1?"));
        waitRow(main.getString(R.string.remove_pw));
        main.onBackPressed();
        tap(main.getString(R.string.settings));
        // The same characters must verify, which then allows removal.
        enter(field(R.id.password), "my pw/1?");
        tap(main.getString(R.string.remove_pw));
        assertTrue(passwordIs(""));
    }

    @Test
    public void generalShowsServerNameMacAddressAndVersions() {
        // Connects through SystemStart's server button, so the values come from the first contact
        // with the server.
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof SystemStart, 10000));
        host.top().findViewById(R.id.server).performClick();
        assertTrue(ConnectTest.mainScreenShows(host, "Kitchen"));
        openMenu();
        tap(main.getString(R.string.settings));
        tap("General");
        for (String[] pair : new String[][] {{"Server Name", "AlraRia Kitchen"}, {"MAC Address", "00:1A:2B:3C:4D:5E"},
                {"IP Address", "127.0.0.1"}, {"AlraRia Version", "5.2.1.40"}, {"REST Version", "1.14"}}) {
            // Each row shows its value in item_info.
            assertEquals(pair[1], text(waitRow(pair[0]), R.id.item_info));
        }
    }

    /** The first row shows the check mark and the second not. */
    private boolean checked(String on, String off) {
        // link_icon serves as the check mark, so exactly one of the two rows must show it.
        return host.until(() -> row(on) != null && row(off) != null
                && row(on).findViewById(R.id.link_icon).isShown() && !row(off).findViewById(R.id.link_icon).isShown(), 30000);
    }

    @Test
    public void regionAndLanguageListsCheckTheCurrentAndATapMakesItCurrent() {
        openSettings();
        tap("Region & Language");
        // Columns: row to open, current entry, new entry, key under region.Current, stored value,
        // and summary shown after going back. For Country, tapping Germany stores "DE" and the row
        // then reads Germany.
        String[][] cases = {
                {"Country", "United States", "Germany", "Countries", "DE", "Germany"},
                {"Timezone", "(UTC-05:00) Eastern Time", "(UTC+00:00) London", "TimeZones", "GMT Standard Time", "GMT Standard Time"},
                {"AlraRia", "English", "Deutsch", "Languages", "de", "Deutsch"},
                {"Music Services", "English", "Deutsch", "MusicServicesLanguages", "de", "Deutsch"}};
        for (String[] c : cases) {
            tap(c[0]);
            assertTrue(c[1], checked(c[1], c[2]));
            tap(c[2]);
            assertTrue(serverHas(s -> s.optJSONObject("region").optJSONObject("Current").optString(c[3]), c[4]));
            assertTrue(checked(c[2], c[1]));
            main.onBackPressed();
            // The parent row's summary follows the new choice.
            assertTrue(c[0], host.until(() -> row(c[0]) != null && text(row(c[0]), R.id.item_info).equals(c[5]), 30000));
        }
    }

    @Test
    public void roomSettingsChangeTheRoomAndShowBack() {
        // Volumes run from 10 to 100 in steps of 1, which fixes the arithmetic checked below.
        server(s -> s.optJSONObject("system").put("VolumeSettings", new JSONObject("{\"Minimum\":10,\"Maximum\":100,\"Increment\":1}")));
        openSettings();
        tap("Rooms");
        tap("Patio");
        switchOf("Show Room").performClick();
        switchOf("Reset Volume on Power On").performClick();
        waitRow("Power On Volume").findViewById(R.id.volume_up).performClick();
        waitRow("Maximum Volume").findViewById(R.id.volume_down).performClick();
        enter(waitRow("Room Name").findViewById(R.id.enter_name), "Deck");
        // Show Room off is stored as Hidden true. One step up from 30 gives 31, one step down from
        // 100 gives 99, and the new name is Deck.
        assertTrue(serverHas(s -> String.join(" ", zone(s, 3).optString("Name"), zone(s, 3).optString("Hidden"),
                zone(s, 3).optString("ResetPowerOnVolume"), zone(s, 3).optString("PowerOnVolume"),
                zone(s, 3).optString("MaxVolume")), "Deck true true 31 99"));
        main.onBackPressed();
        tap("Deck");
        assertFalse(switchOf("Show Room").isChecked());
        assertTrue(switchOf("Reset Volume on Power On").isChecked());
        assertEquals("Deck", text(row("Room Name"), R.id.enter_name));
        assertTrue(Host.texts(screen()).containsAll(List.of("Power On Volume 31", "Maximum Volume 99")));
        // The bars run from the minimum 10 to 100; a tap at the left end is the minimum.
        SeekBar bar = row("Power On Volume").findViewById(R.id.volume_level);
        // The bar's range is 100 - 10 = 90, and its progress is offset by the minimum.
        assertEquals(90, bar.getMax());
        // A tap at x = 1 gives progress 0, which is stored as 0 + 10 = 10.
        Host.tap(bar, 1, bar.getHeight() / 2f);
        assertTrue(serverHas(s -> zone(s, 3).optInt("PowerOnVolume"), 10));
        assertTrue(Host.texts(screen()).contains("Power On Volume 10"));
    }

    /** A group's members at the stand-in, as "zoneId:offset ...". */
    private String members(int group) {
        return server(s -> {
            String m = "";
            JSONArray items = zone(s, group).optJSONArray("ZoneGroupInfo");
            for (int i = 0; i < items.length(); i++) {
                // Builds "zoneId:offset" pairs joined by spaces; trim drops the leading space.
                m += " " + items.optJSONObject(i).optInt("zoneId") + ":" + items.optJSONObject(i).optInt("powerOnVolumeAdjustment");
            }
            return m.trim();
        });
    }

    /** The switch row of a room in a group list; its offset row follows it. */
    private void member(String room, boolean raiseOffset) {
        View row = waitRow(room);
        ((CompoundButton) row.findViewById(R.id.switch1)).performClick();
        if (raiseOffset) {
            // The offset row is the next sibling of the switch row in the same list.
            ViewGroup rows = (ViewGroup) row.getParent();
            rows.getChildAt(rows.indexOfChild(row) + 1).findViewById(R.id.volume_up).performClick();
        }
    }

    @Test
    public void groupMembersAndOffsetsAreSetAndANewGroupIsCreatedAndDeleted() {
        openSettings();
        tap("Rooms");
        tap("Downstairs");
        tap(main.getString(R.string.config_group));
        assertTrue(switchOf("Living Room").isChecked());
        // Living Room is already a member with offset -5.
        assertTrue(Host.texts(screen()).contains("Volume Offset -5"));
        member("Patio", true);
        field(R.id.menu_right).performClick();
        // Patio joins Downstairs with its offset raised from 0 to 1, and the existing members keep
        // theirs.
        assertTrue(host.until(() -> members(1001).equals("1:0 2:-5 3:1"), 30000));
        waitRow(main.getString(R.string.config_group));
        main.onBackPressed();
        tap(main.getString(R.string.new_group));
        // A new group is created on the server at once, as zone 1002, before any member is chosen.
        assertTrue(host.until(() -> server(s -> zone(s, 1002)) != null, 30000));
        member("Kitchen", false);
        member("Patio", false);
        field(R.id.menu_right).performClick();
        assertTrue(host.until(() -> members(1002).equals("1:0 3:0"), 30000));
        waitRow("Downstairs");
        tap("New Room Group");
        // The delete row's text is the delete string followed by the group name.
        tap(main.getString(R.string.delete) + " New Room Group");
        assertTrue(host.until(() -> server(s -> zone(s, 1002)) == null, 30000));
        assertTrue(host.until(() -> row("Downstairs") != null && row("New Room Group") == null, 30000));
    }

    @Test
    public void sourceNameAndDisplaySwitchChangeTheSource() {
        openSettings();
        tap("Sources");
        // The Source 4 switch controls whether that source is displayed, so turning it off stores
        // Hidden true.
        switchOf("Source 4:").performClick();
        enter(row("Source 1:").findViewById(R.id.enter_name), "Home Library");
        assertTrue(serverHas(s -> s.optJSONArray("sources").optJSONObject(0).optString("Name"), "Home Library"));
        assertTrue(serverHas(s -> s.optJSONArray("sources").optJSONObject(3).optBoolean("Hidden"), true));
        // The renamed source reaches the main screen's source_name as well.
        assertTrue(host.until(() -> text(main.getWindow().getDecorView(), R.id.source_name).equals("Home Library"), 30000));
        main.onBackPressed();
        tap("Sources");
        assertEquals("Home Library", text(waitRow("Source 1:"), R.id.enter_name));
        assertFalse(switchOf("Source 4:").isChecked());
    }

    @Test
    public void alexaCodeIsShownCopiedAndTheNotesLinkOpens() {
        openSettings();
        tap("Alexa Registration");
        // Opening the screen shows the code and copies it to the clipboard.
        assertTrue(shows(R.id.alexa_reg_code, "ALX-4821"));
        assertEquals("ALX-4821", RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        field(R.id.alexa_notes_link).performClick();
        host.step();
        // host.outside records intents sent outside the app; the last one is the link just tapped.
        Intent link = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/alexa/notes", link.getDataString());
    }

    @Test
    public void alexaIsOfferedFromRest114AndAMissingCodeShowsTheFailure() {
        server(s -> {
            // At REST version 1.13 the Alexa row is left out, and the code is emptied for the
            // second half of the test.
            s.optJSONObject("system").put("RESTServicesVersion", "1.13");
            return s.optJSONObject("alexa").put("VerificationCode", "");
        });
        openSettings();
        waitRow("Sources");
        assertNull(row("Alexa Registration"));
        main.onBackPressed();
        server(s -> {
            s.optJSONObject("system").put("RESTServicesVersion", "1.14");
            // Raising ConfigChangedID makes the app read the system again, which updates
            // NowPlaying.RESTVersion to 1.14.
            return s.put("ConfigChangedID", s.getInt("ConfigChangedID") + 1);
        });
        assertTrue(host.until(() -> "1.14".equals(NowPlaying.RESTVersion), 30000));
        tap(main.getString(R.string.settings));
        tap("Alexa Registration");
        // An empty code shows alexa_failed and hides the notes link.
        assertTrue(host.until(() -> screen().findViewById(R.id.alexa_failed).getVisibility() == View.VISIBLE, 30000));
        assertEquals(View.GONE, screen().findViewById(R.id.alexa_notes_link).getVisibility());
    }
}
