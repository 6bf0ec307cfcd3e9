/*
 * Lists a zone's wake schedules and deletes the ones marked for deletion. onCreateView builds the
 * rows from NowPlaying.zoneWakeScheds through createWakeMenu, which formats times with timeAdjust
 * and day masks with convertDaysOfWeekToString. After each row click, the Delete button is shown
 * while any row's short name is "Delete". Pressing it builds one REST path per such row and runs
 * DeleteWakeSched, which sends the paths, reloads zones and reports RESULT_OK to the target
 * fragment. The caller must supply "Zone Name" and "Zone Index" arguments and set a target
 * fragment.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MenuEditFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private MenuRecyclerViewAdapter adapter;
    /**
     * Index 0 holds dividerFeedItem whenever schedules were loaded. Both the click listener and
     * the delete handler skip that index.
     */
    List<MenuFeedItem> menuList;
    private TextView menuCenter;
    private Button menuLeft;
    private Button menuRight;

    MenuFeedItem dividerFeedItem;
    View topView;
    /**
     * Zone identifier looked up from NowPlaying.zoneIDs. The delete paths are built from it, not
     * from the zone index.
     */
    int zoneID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        topView = inflater.inflate(R.layout.fragment_menu, container, false) ;
        mRecyclerView = (RecyclerView) topView.findViewById(R.id.menu_recycler);
        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        menuLeft = (Button)topView.findViewById(R.id.menu_left);
        menuLeft.setVisibility(View.GONE);
        menuCenter = (TextView)topView.findViewById(R.id.menu_center);

        menuRight = (Button)topView.findViewById(R.id.menu_right);
        // Starts hidden and becomes visible only through the item click listener below.
        menuRight.setVisibility(View.GONE);
        menuRight.setText(getString(R.string.delete));
        menuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> arrayList = new ArrayList<String>();
                // Walks backwards and stops before index 0, which holds the divider row. Each row
                // sends the schedule index it was built from, and later indices are sent first.
                for (int i = menuList.size() - 1; i > 0; i--) {
                    if (menuList.get(i).getShortName().equals("Delete")) {
                        // For example, zoneID 3 and schedule index 2 give
                        // "zones/3/schedule/2/delete".
                        arrayList.add("zones/" + zoneID + "/schedule/" + menuList.get(i).getSchedItemNo() + "/delete");
                    }
                }
                // executeParallel runs the task on the parallel executor. The whole list goes as
                // the single vararg that doInBackground reads as args[0].
                AsyncTaskCompat.executeParallel(new DeleteWakeSched(), arrayList);
            }
        });

        menuList = new ArrayList<MenuFeedItem>();
        dividerFeedItem = new MenuFeedItem();
        dividerFeedItem.setItemType(NowPlaying.BLANK);

        menuCenter.setText(getArguments().getString("Zone Name", ""));

        // When no schedules are loaded, menuList stays empty with no divider row, so the loops
        // that start at index 1 find nothing.
        if (NowPlaying.zoneWakeScheds != null){
            menuList.addAll(createWakeMenu(getArguments().getInt("Zone Index", 0)));
        }
        // Reads "Zone Index" with no default, unlike the createWakeMenu call above, so a missing
        // argument gives 0 from the Bundle here as well.
        zoneID = NowPlaying.zoneIDs.get(getArguments().getInt("Zone Index"));
        adapter = new MenuRecyclerViewAdapter(getContext(), menuList, "Edit Wake Menu");

        mRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                boolean turnOnDeleteButton = false;
                // The loop rechecks every row after each click, so the button hides again once no
                // row is marked "Delete".
                for (int i = 1; i < menuList.size(); i++) {
                    if (menuList.get(i).getShortName().equals("Delete")) {
                        turnOnDeleteButton = true;
                    }
                }
                if (turnOnDeleteButton) {
                    menuRight.setVisibility(View.VISIBLE);
                } else {
                    menuRight.setVisibility(View.GONE);
                }
            }
        });


        return topView;
    }

    private class DeleteWakeSched extends AsyncTask<ArrayList<String>,Void, Void> {

        /**
         * Runs off the main thread because each getRESTData call does network work.
         */
        @Override
        protected Void doInBackground(ArrayList<String>... args) {
            CTREST rest = new CTREST();
            // Requests go one at a time in list order. An empty list sends nothing but still
            // reloads zones and reports the result.
            for (String s : args[0]) {
                rest.getRESTData(s, "", "");
            }
            rest.loadZones();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent = new Intent();
            // getTargetFragment() returns null unless the caller set a target with
            // setTargetFragment before showing this fragment.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    /**
     * Row 0 is always the shared divider, followed by one LEADING_ICON row per non-null schedule
     * object. The schedule number stored on each row is its JSON array index.
     */
    ArrayList<MenuFeedItem> createWakeMenu(int zoneIndex) {
        ArrayList<MenuFeedItem> tempList = new ArrayList<MenuFeedItem>();

        tempList.add(dividerFeedItem);

        // A null entry is skipped, but i still advances, so each row keeps its JSON position. If
        // entry 1 is null, the rows carry schedule numbers 0 and 2.
        for (int i = 0; i < NowPlaying.zoneWakeScheds.get(zoneIndex).length(); i++) {
            JSONObject wakeupItem = NowPlaying.zoneWakeScheds.get(zoneIndex).optJSONObject(i);
            if (wakeupItem == null) {
                continue;
            }
            MenuFeedItem feedItem = new MenuFeedItem();
            feedItem.setItemType(NowPlaying.LEADING_ICON);
            feedItem.setContextIndex(zoneIndex);
            feedItem.setSchedItemNo(i);
            feedItem.setIsSwitchOn(wakeupItem.optBoolean("Enabled", false));
            int startHour = wakeupItem.optInt("StartTimeHour", 0);
            // optInt with no fallback returns 0 for a missing key, the same as the explicit 0 used
            // for the hours.
            int startMinute = wakeupItem.optInt("StartTimeMinute");
            int endHour = wakeupItem.optInt("EndTimeHour", 0);
            int endMinute = wakeupItem.optInt("EndTimeMinute");
            feedItem.setTitle(timeAdjust(startHour, startMinute) + " - "  + timeAdjust(endHour, endMinute));
            feedItem.setSubTitle(convertDaysOfWeekToString(wakeupItem.optInt("DaysOfTheWeek", 0)));

            tempList.add(feedItem);
        }

        return tempList;
    }


    /**
     * Uses the device's 12- or 24-hour setting. 24-hour: (7, 5) gives "07:05". 12-hour: (0, 30)
     * gives "12:30 AM", (12, 0) gives "12:00 PM", and (15, 45) gives "3:45 PM".
     */
    String timeAdjust(int h, int m) {
        if (DateFormat.is24HourFormat(getActivity())) {
            if (h >= 10) {
                return String.valueOf(h) + ":" + pad(m);
            } else {
                return "0" + String.valueOf(h) + ":" + pad(m);
            }
        } else {
            if (h >= 12) {
                if (h == 12) {
                    return String.valueOf(h) + ":" + pad(m) + " PM";
                } else {
                    return String.valueOf(h - 12) + ":" + pad(m) + " PM";
                }
            } else {
                if (h == 0) {
                    return String.valueOf(12) + ":" + pad(m) + " AM";
                } else {
                    return String.valueOf(h) + ":" + pad(m) + " AM";
                }
            }
        }
    }
    /**
     * Zero-pads single-digit minutes, e.g. 5 becomes "05".
     */
    private static String pad(int m) {
        if (m >= 10) {
            return String.valueOf(m);
        } else {
            return "0" + String.valueOf(m);
        }
    }

    // daysOfTheWeek is a bit mask; the lowest bit matches the first entry of days_of_week
    String convertDaysOfWeekToString(int daysOfTheWeek) {
        String scheduledDays = "";
        // 62 sets bits 1 to 5, 65 sets bits 0 and 6, and 127 sets all seven low bits. Each of
        // these masks maps to one whole string instead of a list of days.
        if (daysOfTheWeek == 62) {
            scheduledDays = getString(R.string.weekdays);
        } else if (daysOfTheWeek == 65) {
            scheduledDays = getString(R.string.weekend);
        } else if (daysOfTheWeek == 127) {
            scheduledDays = getString(R.string.alldays);
        } else {
            String[] days = getResources().getStringArray(R.array.days_of_week);
            // The mask shifts right once per entry, so bits beyond days.length are ignored. For
            // example, 5 gives days[0] + " " + days[2] + " ", with a trailing space.
            for (int i = 0; i < days.length; i++) {
                if ((daysOfTheWeek & 1) == 1) {
                    scheduledDays += days[i] + " ";
                }
                daysOfTheWeek = daysOfTheWeek >> 1;
            }
        }
        return scheduledDays;
    }

    /**
     * Hands the message to SendRESTMessageService under the "Message" extra, so the request runs
     * outside this fragment.
     */
    void sendQuickRESTMessage(String message) {
        Intent intent = new Intent(getContext(), SendRESTMessageService.class);
        intent.putExtra("Message", message);
        getContext().startService(intent);
    }
}
