package com.alraria.AlraRiaControl;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import musicserver.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Wake-up schedules: the drawer's Wake-Up, a room's list, ScheduleItemFragment, Edit and Delete. */
@RunWith(RobolectricTestRunner.class)
public class WakeupTest {
    final Host host = new Host();
    /**
     * Set by openWakeUp; top() and the other helpers need it, so each test opens the drawer first.
     */
    private NowPlaying main;

    @After
    public void close() {
        host.close();
    }

    /** Connects, opens the drawer by the toolbar's button and taps Wake-Up. */
    private void openWakeUp() {
        main = ConnectTest.connect(host);
        // Waits for the fragment tagged Menu, so the drawer has a screen to search before Wake-Up
        // is tapped.
        assertTrue(host.until(() -> main.getSupportFragmentManager().findFragmentByTag("Menu") != null, 30000));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            // The navigation button is found as the ImageButton child whose content description
            // matches the toolbar's navigation description.
            if (v instanceof ImageButton && v.getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                v.performClick();
            }
        }
        tap("Wake-Up");
    }

    private void openKitchen() {
        openWakeUp();
        tap("Kitchen");
    }

    /** The screen on top in the drawer. */
    private View top() {
        // The last child of menu_frame is taken as the screen on top.
        ViewGroup frame = main.findViewById(R.id.menu_frame);
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    private View findRow(String text) {
        View list = top().findViewById(R.id.menu_recycler);
        // No list, or a hidden one, counts as no row, so row() keeps waiting.
        if (list == null || !list.isShown()) {
            return null;
        }
        // The rows are the children of the list's first child.
        ViewGroup cells = (ViewGroup) ((ViewGroup) list).getChildAt(0);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (Host.texts(cells.getChildAt(i)).contains(text)) {
                return cells.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the screen on top shows a row with this text. */
    private View row(String text) {
        // The text is the failure message, so a timeout names the row that never showed.
        assertTrue(text, host.until(() -> findRow(text) != null, 30000));
        // Looked up again after the wait, so the view returned is the current one.
        return findRow(text);
    }

    private void tap(String text) {
        row(text).performClick();
        host.step();
    }

    private void click(int id) {
        top().findViewById(id).performClick();
        host.step();
    }

    private String shown(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Opens a time picker and sets the time through the dialog's OK. */
    private void pickTime(int id, int hour, int minute) {
        click(id);
        // Robolectric's latest shown dialog; the cast expects the click to have opened a time
        // picker.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // Pressing OK delivers the time to the dialog's listener as a user's OK would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /** Sets the days picker's switches to this mask (bit 0 Sunday) and taps Done. */
    private void pickDays(int mask) {
        click(R.id.days);
        String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        for (int i = 0; i < 7; i++) {
            CompoundButton s = row(names[i]).findViewById(R.id.switch1);
            // Bit i belongs to names[i], and only switches that differ are clicked; for example 63
            // sets bits 0 to 5, so Sunday to Friday are on and Saturday is off.
            if (s.isChecked() != ((mask >> i & 1) == 1)) {
                s.performClick();
            }
        }
        // menu_right is the Done button of the days screen.
        click(R.id.menu_right);
    }

    private void done(String rowTitle) {
        click(R.id.menu_right);
        // Waits until the list shows the edited schedule's title.
        row(rowTitle);
    }

    /** Kitchen's schedules at the stand-in. */
    private static JSONArray scheds() {
        synchronized (MusicServer.class) {
            try {
                JSONArray zones = MusicServer.state().getJSONArray("zones");
                // Parsed again from its text, so the copy does not change under later requests and
                // can be read after the lock is released; Kitchen is zones[0].
                return new JSONArray(zones.getJSONObject(0).getJSONArray("WakeupEventSchedule").toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String fields(JSONObject s, String... keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) {
            // opt gives null for a missing key, which prints as "k=null"; an empty PlaylistID
            // prints as "PlaylistID=".
            b.append(k).append('=').append(s.opt(k)).append(' ');
        }
        // trim drops the trailing space after the last pair.
        return b.toString().trim();
    }

    @Test
    public void switchAndEditorPickersChangeTheScheduleAtTheServer() throws Exception {
        openWakeUp();
        assertTrue(Host.texts(row("Kitchen")).contains("1 alarms scheduled"));
        tap("Kitchen");
        View row = row("7:00 AM");
        assertTrue(Host.texts(row).contains("Weekdays"));
        row.findViewById(R.id.switch1).performClick();
        assertTrue(host.until(() -> !scheds().optJSONObject(0).optBoolean("Enabled"), 30000));
        assertTrue(host.until(() -> !NowPlaying.zoneWakeScheds.get(0).optJSONObject(0).optBoolean("Enabled"), 30000));

        tap("7:00 AM");
        assertEquals("Weekdays", shown(R.id.days_item_subtitle));
        assertEquals("None", shown(R.id.end_item_subtitle));
        assertEquals("Music Library", shown(R.id.source_item_subtitle));
        assertEquals("Morning Mix", shown(R.id.playlist_item_subtitle));
        pickTime(R.id.start_time, 6, 30);
        pickTime(R.id.end_time, 7, 15);
        // 63 is Sunday through Friday; the subtitle lists each day name followed by a space.
        pickDays(63);
        click(R.id.source);
        tap("FM Tuner");
        click(R.id.playlist);
        tap("Dinner Jazz");
        assertEquals("6:30 AM", shown(R.id.start_item_subtitle));
        assertEquals("7:15 AM", shown(R.id.end_item_subtitle));
        assertEquals("Sun Mon Tue Wed Thu Fri ", shown(R.id.days_item_subtitle));
        assertEquals("FM Tuner", shown(R.id.source_item_subtitle));
        assertEquals("Dinner Jazz", shown(R.id.playlist_item_subtitle));
        done("6:30 AM - 7:15 AM");

        // Enabled stays false from the switch above; FM Tuner is sent as SourceID 2 and Dinner
        // Jazz as PlaylistID cp:2, while Volume 25 is unchanged.
        assertEquals("DaysOfTheWeek=63 Enabled=false StartTimeHour=6 StartTimeMinute=30 EndTimeEnabled=true "
                + "EndTimeHour=7 EndTimeMinute=15 Volume=25 SourceID=2 PlaylistID=cp:2",
                fields(scheds().getJSONObject(0), "DaysOfTheWeek", "Enabled", "StartTimeHour", "StartTimeMinute",
                        "EndTimeEnabled", "EndTimeHour", "EndTimeMinute", "Volume", "SourceID", "PlaylistID"));
        assertTrue(Host.texts(row("6:30 AM - 7:15 AM")).contains("Sun Mon Tue Wed Thu Fri "));
    }

    @Test
    public void setUpAlarmCreatesOneWithTheDefaults() throws Exception {
        openKitchen();
        tap(main.getString(R.string.setup_alarm));
        assertEquals("8:00 AM", shown(R.id.start_item_subtitle));
        assertEquals("None", shown(R.id.end_item_subtitle));
        assertEquals("Every Day", shown(R.id.days_item_subtitle));
        assertEquals("Current", shown(R.id.source_item_subtitle));
        assertEquals("None", shown(R.id.playlist_item_subtitle));
        done("8:00 AM");

        assertEquals(2, scheds().length());
        // The new alarm is appended after Kitchen's existing one: every day (127 sets all seven
        // bits), the current source as SourceID -1, and no playlist as an empty PlaylistID.
        assertEquals("DaysOfTheWeek=127 Enabled=true StartTimeHour=8 StartTimeMinute=0 EndTimeEnabled=false "
                + "RampVolume=true Volume=40 SourceID=-1 PlaylistID=",
                fields(scheds().getJSONObject(1), "DaysOfTheWeek", "Enabled", "StartTimeHour", "StartTimeMinute",
                        "EndTimeEnabled", "RampVolume", "Volume", "SourceID", "PlaylistID"));
        assertTrue(Host.texts(row("8:00 AM")).contains("Every Day"));
        assertTrue(Host.texts(row("7:00 AM")).contains("Weekdays"));
    }

    @Test
    public void deleteRemovesEveryMarkedScheduleAndKeepsTheRest() throws Exception {
        synchronized (MusicServer.class) {
            // An entry that is no schedule comes first; it has no row.
            JSONObject kitchen = MusicServer.state().getJSONArray("zones").getJSONObject(0);
            // The null entry first makes list positions and shown rows differ by one, so a delete
            // by row position would hit the wrong entry.
            JSONArray list = new JSONArray().put(JSONObject.NULL).put(kitchen.getJSONArray("WakeupEventSchedule").getJSONObject(0));
            kitchen.put("WakeupEventSchedule", list);
            for (int h = 8; h <= 9; h++) {
                // Copies of the schedule start at 8 and 9, each ending an hour later.
                list.put(new JSONObject(list.getJSONObject(1).toString()).put("StartTimeHour", h).put("EndTimeHour", h + 1));
            }
        }
        openKitchen();
        row("9:00 AM");
        click(R.id.menu_right);
        tap("7:00 AM - 8:00 AM");
        tap("8:00 AM - 9:00 AM");
        // A second tap unmarks the 8:00 schedule, so only the 7:00 and 9:00 ones are deleted.
        tap("8:00 AM - 9:00 AM");
        tap("9:00 AM - 10:00 AM");
        click(R.id.menu_right);

        assertTrue(host.until(() -> findRow("8:00 AM") != null && findRow("7:00 AM") == null && findRow("9:00 AM") == null, 30000));
        assertEquals(2, scheds().length());
        // The leading null and the 8:00 schedule remain, in that order.
        assertTrue(scheds().isNull(0));
        assertEquals(8, scheds().getJSONObject(1).getInt("StartTimeHour"));
    }

    @Test
    public void daysMaskCountsFromSundayAndNamesWeekdaysWeekendAndEveryDay() throws Exception {
        openKitchen();
        tap("7:00 AM");
        click(R.id.days);
        for (String day : new String[] {"Sunday", "Monday", "Friday", "Saturday"}) {
            // Weekdays has Sunday and Saturday off and the others on; the day name is the failure
            // message.
            assertEquals(day, !day.startsWith("S"), ((CompoundButton) row(day).findViewById(R.id.switch1)).isChecked());
        }
        click(R.id.menu_right);
        // 65 is 1 + 64, Sunday and Saturday.
        pickDays(65);
        assertEquals("Weekend", shown(R.id.days_item_subtitle));
        pickDays(127);
        assertEquals("Every Day", shown(R.id.days_item_subtitle));
        // 1 | 2 | 8 | 32 is 43: Sunday, Monday, Wednesday and Friday.
        pickDays(1 | 2 | 8 | 32);
        assertEquals("Sun Mon Wed Fri ", shown(R.id.days_item_subtitle));
        done("7:00 AM");

        assertEquals(43, scheds().getJSONObject(0).getInt("DaysOfTheWeek"));
        assertTrue(Host.texts(row("7:00 AM")).contains("Sun Mon Wed Fri "));
    }

    @Test
    public void timeFieldsAndTheEndTimeSwitch() throws Exception {
        openKitchen();
        tap("7:00 AM");
        CompoundButton endSwitch = top().findViewById(R.id.enable_end_time);
        assertFalse(endSwitch.isChecked());
        pickTime(R.id.start_time, 0, 5);
        pickTime(R.id.end_time, 12, 0);
        // Picking an end time switches the end time on by itself.
        assertTrue(endSwitch.isChecked());
        // Hour 0 shows as 12 AM and hour 12 as 12 PM.
        assertEquals("12:05 AM", shown(R.id.start_item_subtitle));
        done("12:05 AM - 12:00 PM");
        assertEquals("StartTimeHour=0 StartTimeMinute=5 EndTimeEnabled=true EndTimeHour=12 EndTimeMinute=0",
                fields(scheds().getJSONObject(0), "StartTimeHour", "StartTimeMinute", "EndTimeEnabled", "EndTimeHour", "EndTimeMinute"));

        tap("12:05 AM - 12:00 PM");
        assertEquals("12:00 PM", shown(R.id.end_item_subtitle));
        pickTime(R.id.start_time, 13, 5);
        ((CompoundButton) top().findViewById(R.id.enable_end_time)).performClick();
        assertEquals("None", shown(R.id.end_item_subtitle));
        done("1:05 PM");
        assertEquals("StartTimeHour=13 StartTimeMinute=5 EndTimeEnabled=false",
                fields(scheds().getJSONObject(0), "StartTimeHour", "StartTimeMinute", "EndTimeEnabled"));
    }

    @Test
    public void currentSourceAndNoPlaylistAreSentAsSuch() throws Exception {
        openKitchen();
        tap("7:00 AM");
        click(R.id.source);
        tap("Current");
        click(R.id.playlist);
        tap("None");
        assertEquals("Current", shown(R.id.source_item_subtitle));
        assertEquals("None", shown(R.id.playlist_item_subtitle));
        done("7:00 AM");
        // The Current source is sent as -1 and no playlist as an empty PlaylistID.
        assertEquals("SourceID=-1 PlaylistID=", fields(scheds().getJSONObject(0), "SourceID", "PlaylistID"));
    }
}
