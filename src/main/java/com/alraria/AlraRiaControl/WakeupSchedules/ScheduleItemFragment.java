/*
 * Edits one wake-up schedule for a zone, either a new one or an existing entry of the zone's
 * cached schedule array in NowPlaying, and sends it to the server. loadFragment fills the fields
 * and widgets from the arguments and the cached schedule. The start, end, days, source and
 * playlist rows then open pickers: time pickers call back through onTimeSet, while the day, source
 * and playlist pickers reply through onActivityResult, keyed by request code. Each callback
 * updates the fields and redraws the subtitles. The Done button turns the fields into a query
 * string, and UpdateWakeSched posts it in the background and then notifies this fragment's own
 * target.
 */
package com.alraria.AlraRiaControl.WakeupSchedules;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alraria.AlraRiaControl.CTREST;
import com.alraria.AlraRiaControl.MenuFeedItem;
import com.alraria.AlraRiaControl.NowPlaying;
import com.alraria.AlraRiaControl.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnTimeSetListener so TimePickerFragment, shown through the child fragment manager,
 * can cast its parent fragment to the listener.
 */
public class ScheduleItemFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {

    View topView;
    private String zoneName = "";
    private boolean createNew;
    private int schedID = 0;

    private boolean is24hourClock = false;
    private int startHour = 8;
    private int startMinute = 0;
    private int endHour = 9;
    private int endMinute = 0;
    /**
     * Bitmask of scheduled days: bit 0 maps to the first entry of the days_of_week array, and 127
     * (all seven bits) is the default for a new schedule.
     */
    private int days;
    private boolean endTimeEnabled = false;
    private boolean enabled = true;
    /**
     * Index into NowPlaying.sourceIDs; -1 means keep the current source and is sent as SourceID
     * -1.
     */
    private int sourceIndex = -1;
    private int playlistIndex = -1;
    /**
     * An empty ID is sent when no playlist is chosen.
     */
    private String playlistID = "";

    RelativeLayout startTimeSelect;
    RelativeLayout endTimeSelect;
    RelativeLayout daysSelect;
    AppCompatSeekBar volume;
    SwitchCompat rampVolumeSwitch;
    SwitchCompat useEndTime;
    TextView startSubTitle;
    TextView endSubTitle;
    TextView daysSubTitle;
    TextView volumeTitle;
    TextView sourceSubTitle;
    TextView playlistSubTitle;

    RelativeLayout sourceSelect, playlistSelect;

    ImageButton leftButton;
    ImageButton rightButton;


    List<MenuFeedItem> menuList;

    private RecyclerView mRecyclerView;

    /**
     * Set as target request codes on the pickers so onActivityResult can tell which picker
     * replied; any code other than the days and sources ones is treated as a playlist reply.
     */
    private final int NEW_DAYS_RESULT = 55;
    private final int NEW_SOURCES_RESULT = 56;
    private final int NEW_PLAYLIST_RESULT = 57;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Read before loadFragment so the first rendering of the times uses the device's 12- or
        // 24-hour setting.
        is24hourClock = DateFormat.is24HourFormat(getActivity());
        topView = inflater.inflate(R.layout.fragment_settings_schedule, container, false);
        Button menuLeft = (Button) topView.findViewById(R.id.menu_left);
        menuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView menuCenter = (TextView) topView.findViewById(R.id.menu_center);

        Button menuRight = (Button) topView.findViewById(R.id.menu_right);
        menuRight.setVisibility(View.VISIBLE);
        menuRight.setText(getString(R.string.menu_done));
        menuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createNew picks between the add path and the <schedID>/update path. The zone
                // name is URL-encoded, so "Living Room" becomes "Living%20Room". SourceID maps
                // sourceIndex back to a real ID, with -1 for the current source.
                String endpoint = "zones/" + Uri.encode(zoneName) + "/schedule/" + (createNew ? "add" : schedID + "/update" ) +
                        "?DaysOfTheWeek=" + days +
                        "&Enabled=" + enabled +
                        "&StartTimeHour=" + startHour +
                        "&StartTimeMinute=" + startMinute +
                        "&EndTimeEnabled=" + endTimeEnabled +
                        "&EndTimeHour=" + endHour +
                        "&EndTimeMinute=" + endMinute +
                        "&RampVolume=" + rampVolumeSwitch.isChecked() +
                        "&Volume=" + volume.getProgress() +
                        "&SourceID=" + (sourceIndex == -1 ? -1 : NowPlaying.sourceIDs.get(sourceIndex)) +
                        "&PlaylistID=" + playlistID;

                // Runs on the parallel executor so this request does not queue behind other
                // AsyncTasks on the serial one.
                AsyncTaskCompat.executeParallel(new UpdateWakeSched(), endpoint);
            }
        });

        startTimeSelect = (RelativeLayout) topView.findViewById(R.id.start_time);
        startTimeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag "startTimePicker" is what onTimeSet checks to decide which time the
                // result belongs to; the picker is seeded with the current start time.
                TimePickerFragment newFragment = new TimePickerFragment();
                Bundle b = new Bundle();
                b.putInt("Hour", startHour);
                b.putInt("Minute", startMinute);
                newFragment.setArguments(b);
                newFragment.show(getChildFragmentManager(), "startTimePicker");
            }
        });

        useEndTime = (SwitchCompat) topView.findViewById(R.id.enable_end_time);
        useEndTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setTimeAndDaysInUI also calls useEndTime.setChecked, but with the value just
                // stored, so this listener does not fire again.
                endTimeEnabled = isChecked;
                setTimeAndDaysInUI();
            }
        });

        endTimeSelect = (RelativeLayout) topView.findViewById(R.id.end_time);
        endTimeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment newFragment = new TimePickerFragment();
                Bundle b = new Bundle();
                b.putInt("Hour", endHour);
                b.putInt("Minute", endMinute);
                newFragment.setArguments(b);
                // Any tag other than "startTimePicker" is treated as the end time in onTimeSet.
                newFragment.show(getChildFragmentManager(), "endTimePicker");
            }
        });

        daysSelect = (RelativeLayout) topView.findViewById(R.id.days);
        daysSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DayPickerFragment daysPickerFrag = new DayPickerFragment();
                Bundle b = new Bundle();
                b.putInt("Current Days", days);
                b.putString("Zone Name", zoneName);
                daysPickerFrag.setArguments(b);
                // The day picker replies to this fragment with NEW_DAYS_RESULT. It is added over
                // the current screen and put on the back stack so onActivityResult can pop it.
                daysPickerFrag.setTargetFragment(ScheduleItemFragment.this, NEW_DAYS_RESULT);
                getFragmentManager().beginTransaction()
                        .add(R.id.menu_frame, daysPickerFrag, "daysPicker")
                        .addToBackStack(null)
                        .commit();
            }
        });

        sourceSelect = (RelativeLayout) topView.findViewById(R.id.source);
        sourceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is a "Current" entry, so list position p maps to sourceNames index p
                // - 1 in onActivityResult; with 3 sources the array has 4 entries.
                String[] sources = new String[NowPlaying.sourceNames.size() + 1];
                sources[0] = "Current";
                for (int i = 0; i < NowPlaying.sourceNames.size(); i++) {
                    sources[i + 1] = NowPlaying.sourceNames.get(i);
                }
                SourcePlaylistPickerFragment pickerFragment = new SourcePlaylistPickerFragment();
                Bundle b = new Bundle();
                b.putStringArray("Menu Items", sources);
                b.putString("Zone Name", zoneName);
                pickerFragment.setArguments(b);
                pickerFragment.setTargetFragment(ScheduleItemFragment.this, NEW_SOURCES_RESULT);
                getFragmentManager().beginTransaction()
                        .add(R.id.menu_frame, pickerFragment, "sourcesPicker")
                        .addToBackStack(null)
                        .commit();
            }
        });

        playlistSelect = (RelativeLayout) topView.findViewById(R.id.playlist);
        playlistSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SourcePlaylistPickerFragment pickerFragment = new SourcePlaylistPickerFragment();
                Bundle b = new Bundle();
                // Same layout as the source list: "None" at position 0, then one name per
                // CTPlaylists entry, with "N/A" for entries that are not JSON objects or lack a
                // name.
                String[] playlistNames = new String[NowPlaying.CTPlaylists.length() + 1];
                playlistNames[0] = "None";
                for (int i = 0; i < NowPlaying.CTPlaylists.length(); i++) {
                    JSONObject CTP = NowPlaying.CTPlaylists.optJSONObject(i);
                    if (CTP != null) {
                        playlistNames[i + 1] = CTP.optString("Name", "N/A");
                    } else {
                        playlistNames[i + 1] = "N/A";
                    }
                }
                b.putStringArray("Menu Items", playlistNames);
                b.putString("Zone Name", zoneName);
                pickerFragment.setArguments(b);
                pickerFragment.setTargetFragment(ScheduleItemFragment.this, NEW_PLAYLIST_RESULT);
                getFragmentManager().beginTransaction()
                        .add(R.id.menu_frame, pickerFragment, "playlistPicker")
                        .addToBackStack(null)
                        .commit();
            }
        });


        startSubTitle = (TextView) topView.findViewById(R.id.start_item_subtitle);
        endSubTitle = (TextView) topView.findViewById(R.id.end_item_subtitle);
        daysSubTitle = (TextView) topView.findViewById(R.id.days_item_subtitle);
        volumeTitle = (TextView) topView.findViewById(R.id.volume_item_title);
        leftButton = (ImageButton) topView.findViewById(R.id.left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the volume down by one, clamped at 0. The volume field is read at click
                // time, after it is assigned below.
                int currentVolume = volume.getProgress();
                currentVolume = currentVolume - 1;
                if (currentVolume < 0) currentVolume = 0;
                volume.setProgress(currentVolume);
            }
        });
        rightButton = (ImageButton) topView.findViewById(R.id.right_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentVolume = volume.getProgress();
                currentVolume = currentVolume + 1;
                // Clamped to NowPlaying.maxVolume, the same value loadFragment sets as the seek
                // bar's maximum.
                if (currentVolume > NowPlaying.maxVolume) currentVolume = NowPlaying.maxVolume;
                volume.setProgress(currentVolume);
            }
        });

        volume = (AppCompatSeekBar) topView.findViewById(R.id.seek_bar);

        rampVolumeSwitch = (SwitchCompat) topView.findViewById(R.id.on_off);

        sourceSubTitle = (TextView) topView.findViewById(R.id.source_item_subtitle);
        playlistSubTitle = (TextView) topView.findViewById(R.id.playlist_item_subtitle);

        menuCenter = (TextView) topView.findViewById(R.id.menu_center);
        menuCenter.setText(getArguments().getString("Zone Name", "Menu"));

        // Must run after every view lookup above, since it writes into the subtitles, seek bar and
        // switches.
        loadFragment(getArguments());

        return topView;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // Decides start versus end by the tag of the first child fragment, the picker that was
        // just shown.
        if (getChildFragmentManager().getFragments().get(0).getTag().equals("startTimePicker")) {
            startHour = hourOfDay;
            startMinute = minute;
        } else {
            endHour = hourOfDay;
            endMinute = minute;
            // Picking an end time turns the end time on, and setTimeAndDaysInUI then reflects that
            // in the switch.
            endTimeEnabled = true;
        }

        // Takes the clock style from the dialog so the subtitles match what was shown in the
        // picker.
        is24hourClock = view.is24HourView();
        setTimeAndDaysInUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NEW_DAYS_RESULT) {
            // A missing extra clears all days to 0.
            days = data.getIntExtra("New Days", 0);
            setTimeAndDaysInUI();
        } else if (requestCode == NEW_SOURCES_RESULT) {
            // Picker positions count the extra first entry, so position 0 gives index -1 (Current)
            // and position 2 gives index 1.
            sourceIndex = data.getIntExtra("Position", 0) - 1;
            if (sourceIndex == -1)
                sourceSubTitle.setText("Current");
            else
                sourceSubTitle.setText(NowPlaying.sourceNames.get(sourceIndex));
        } else {
            // Any other request code lands here and is read as a playlist choice.
            playlistIndex = data.getIntExtra("Position", 0) - 1;
            if (playlistIndex == -1) {
                playlistSubTitle.setText("None");
                playlistID = "";
            } else {
                // optJSONObject returns null for a non-object entry, which is shown as N/A with no
                // playlist ID.
                JSONObject selectedPlaylistObj = NowPlaying.CTPlaylists.optJSONObject(playlistIndex);
                if (selectedPlaylistObj != null) {
                    playlistSubTitle.setText(selectedPlaylistObj.optString("Name", "N/A"));
                    playlistID = selectedPlaylistObj.optString("PlaylistID", "");
                } else {
                    playlistSubTitle.setText("N/A");
                    playlistID = "";
                }
            }
        }
        // Every reply, including days, ends here, removing the picker fragment that was added to
        // the back stack.
        getFragmentManager().popBackStack();
    }

    private void loadFragment(Bundle args) {

        // Only the "Create Wake" menu type starts a new schedule; anything else edits the entry at
        // index schedID of the zone's schedule array.
        createNew = args.getString("Menu Type", "").equals("Create Wake");
        zoneName = args.getString("Zone Name", "");
        schedID = args.getInt("Schedule ID", 0);
        JSONObject wakeupItem = null;
        JSONArray wakeScheds = null;
        // Finds the zone by name; zoneIDs, zoneNames and zoneWakeScheds are read as parallel lists
        // indexed alike.
        for (int i = 0; i < NowPlaying.zoneIDs.size(); i++) {
            if (NowPlaying.zoneNames.get(i).equals(zoneName)) {
                wakeScheds = NowPlaying.zoneWakeScheds.get(i);
                break;
            }
        }
        if (!createNew) {
            try {
                // If no zone matched, wakeScheds is null and the exception is logged, so the
                // screen falls back to the defaults below as if creating a new schedule; a schedID
                // past the end also yields null.
                wakeupItem = wakeScheds.optJSONObject(schedID);
            } catch (NullPointerException e) {
                Log.e("Schedules", e.toString());
            }
        }
        // Without a loaded item the defaults are 8:00 to 9:00 with no end time, all days (127) and
        // volume 40; a loaded item missing a key falls back to 0 or false instead.
        startHour = (wakeupItem == null ? 8 : wakeupItem.optInt("StartTimeHour", 0));
        startMinute = (wakeupItem == null ? 0 : wakeupItem.optInt("StartTimeMinute", 0));
        endHour = (wakeupItem == null ? 9 : wakeupItem.optInt("EndTimeHour", 0));
        endMinute = (wakeupItem == null ? 0 : wakeupItem.optInt("EndTimeMinute", 0));
        endTimeEnabled = (wakeupItem == null ? false : wakeupItem.optBoolean("EndTimeEnabled", false));
        // When no item is loaded, enabled keeps its field value.
        if (wakeupItem != null) {
            enabled = (createNew ? true : wakeupItem.optBoolean("Enabled", false));
        }
        days = (wakeupItem == null ? 127 : wakeupItem.optInt("DaysOfTheWeek", 0));
        setTimeAndDaysInUI();

        // The maximum is set before the progress, because the seek bar clamps progress to its
        // current maximum and a saved volume above the default would be cut off.
        volume.setMax(NowPlaying.maxVolume);
        volume.setProgress((wakeupItem == null ? 40 : wakeupItem.optInt("Volume", 40)));
        volume.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Locks the menu drawer open while the seek bar is pressed so the horizontal drag
                // moves the thumb instead of the drawer, and unlocks it on release or cancel;
                // returning false lets the seek bar handle the event too.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ((NowPlaying)getActivity()).menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    ((NowPlaying)getActivity()).menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                return false;
            }
        });
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the title in step with the bar, including changes made by the step
                // buttons.
                volumeTitle.setText("Volume (" + String.valueOf(volume.getProgress()) + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set once here as well, since setProgress above ran before the listener was attached.
        volumeTitle.setText("Volume (" + String.valueOf(volume.getProgress()) + ")");
        // A new schedule ramps the volume by default.
        rampVolumeSwitch.setChecked(wakeupItem == null || wakeupItem.optBoolean("RampVolume", true));

        sourceSubTitle.setText("Current");
        if (wakeupItem != null) {
            // Matches the stored SourceID against the cached IDs; with no match the subtitle stays
            // "Current" and sourceIndex keeps its prior value.
            for (int i = 0; i < NowPlaying.sourceIDs.size(); i++) {
                if (NowPlaying.sourceIDs.get(i) == wakeupItem.optInt("SourceID", -1)) {
                    sourceSubTitle.setText(NowPlaying.sourceNames.get(i));
                    sourceIndex = i;
                    break;
                }
            }
        }

        playlistSubTitle.setText(getString(R.string.no_playlists));
        JSONObject playlist;
        if (wakeupItem != null) {
            // Scans every cached playlist without stopping, so if several share the stored ID the
            // last one wins; with no match the subtitle keeps the no_playlists text and playlistID
            // stays as it was.
            for (int i = 0; i < NowPlaying.CTPlaylists.length(); i++) {
                playlist = NowPlaying.CTPlaylists.optJSONObject(i);
                if (playlist.optString("PlaylistID").equals(wakeupItem.optString("PlaylistID", ""))) {
                    playlistSubTitle.setText(playlist.optString("Name", getString(R.string.no_playlists)));
                    playlistID = playlist.optString("PlaylistID");
                }
            }
        }
    }

    /**
     * Redraws start, end and days from the fields and syncs the end-time switch; it is called
     * after every change to those fields.
     */
    private void setTimeAndDaysInUI() {
        startSubTitle.setText(timeAdjust(startHour, startMinute));
        if (endTimeEnabled) {
            endSubTitle.setText(timeAdjust(endHour, endMinute));
        } else {
            endSubTitle.setText("None");
        }
        daysSubTitle.setText(convertDaysOfWeekToString(days));
        useEndTime.setChecked(endTimeEnabled);
    }

    /**
     * Formats a time in the current clock style. In 24-hour mode the hour is padded, so 7:05 gives
     * "07:05"; in 12-hour mode hour 0 becomes 12 AM, 12 becomes 12 PM and 13:05 gives "1:05 PM".
     */
    String timeAdjust(int h, int m) {
        if (is24hourClock) {
            return (h >= 10) ? (String.valueOf(h)) + ":" + pad(m) : "0" + String.valueOf(h) + ":" + pad(m);
        } else {
            if (h >= 12) {
                return String.valueOf((h != 12 ? h - 12 : h)) + ":" + pad(m) + " PM";
            } else {
                return String.valueOf((h == 0 ? 12 : h)) + ":" + pad(m) + " AM";
            }
        }
    }

    private static String pad(int m) {
        // Two-digit minute: 5 gives "05".
        return (m >= 10) ? String.valueOf(m) : "0" + String.valueOf(m);
    }

    /**
     * The three named masks get their own strings. Any other mask lists the day name for each set
     * bit, lowest bit first, each followed by a space, so 5 gives the first and third names and 0
     * gives an empty string.
     */
    String convertDaysOfWeekToString(int daysOfTheWeek) {
        String scheduledDays;
        if (daysOfTheWeek == 62) {
            scheduledDays = getString(R.string.weekdays);
        } else if (daysOfTheWeek == 65) {
            scheduledDays = getString(R.string.weekend);
        } else if (daysOfTheWeek == 127) {
            scheduledDays = getString(R.string.alldays);
        } else {
            scheduledDays = "";
            // This local array shadows the days field.
            String[] days = getResources().getStringArray(R.array.days_of_week);
            for (int i = 0; i < days.length; i++) {
                if ((daysOfTheWeek & 0x1) == 1) {
                    scheduledDays += (days[i] + " ");
                }
                // Shifting after each check moves the next day's bit into bit 0; the loop runs
                // once per name in the array.
                daysOfTheWeek >>= 1;
            }
        }
        return scheduledDays;
    }

    /**
     * Sends the schedule request and calls loadZones on the background thread before reporting
     * back on the UI thread.
     */
    private class UpdateWakeSched extends AsyncTask<String, Void, Void> {

        CTREST restAPI;

        @Override
        protected Void doInBackground(String... args) {

            restAPI = new CTREST();
            restAPI.getRESTData(args[0], "", "");
            restAPI.loadZones();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent = new Intent();
            // Reports to this fragment's own target fragment with its target request code and an
            // empty intent; the task carries no result of its own.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        }

    }

}
