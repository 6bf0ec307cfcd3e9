/*
 * Runs a multi-level control and settings menu from one reusable fragment class. The "Menu Type"
 * argument picks the list that onCreateView builds. A tapped row either sends a REST request or
 * stacks another fragment into R.id.menu_frame: a new MenuFragment with the next menu type,
 * previous choice and position, or a schedule, password or Alexa screen. Rows come from the static
 * state on NowPlaying, or from AsyncTasks that fetch data through CTREST, fill the shared menuList
 * and rebuild the adapter. A child menu reports back through the target-fragment mechanism: its
 * onPause calls the parent's onActivityResult with a request code, and that code decides which
 * list the parent reloads. Stored tasks are cancelled in onStop, and several result handlers check
 * the stored task's cancelled flag before they touch the list.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alraria.AlraRiaControl.WakeupSchedules.ScheduleItemFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance serves one menu level. The host must implement OnHomeMenuListener and be a
 * NowPlaying activity, because both casts are made on it (in onAttach and in several handlers).
 */
public class MenuFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; the header widgets below are looked up inside it.
     */
    View topView;
    private TextView menuCenter;
    private Button menuLeft;
    private Button menuRight;
    /**
     * List that backs the adapter. Loaders either return rows to be added here or append to it
     * directly, and the refresh paths clear it before refilling and notifying the adapter.
     */
    List<MenuFeedItem> menuList;
    /**
     * Parallel arrays: the entry at index i of menuShortList is the routing key for the title at
     * index i. Titles equal to "Divider" become the shared spacer row and have empty short names.
     */
    String[] menuTitleList;
    String[] menuShortList;
    /**
     * A single BLANK row that is added wherever a spacer is needed, so the same object can appear
     * several times in menuList. Clicks on it are ignored because the click handler skips BLANK
     * rows.
     */
    MenuFeedItem dividerFeedItem;

    /**
     * Bit flags tested against a music service's ConfigSettings value. Only
     * REQUIRES_AUTHENTICATION is read here: for example ConfigSettings 12 (8|4) has that bit set
     * and 3 (2|1) does not.
     */
    static int REQUIRES_CREDENTIALS = 1;
    static int OPTIONAL_CREDENTIALS = 2;
    static int REQUIRES_AUTHENTICATION = 4;
    static int SUPPORTS_MULTIPLE_ACCTS = 8;
    static int CAN_DELETE = 16;

    /**
     * Picks both the list that onCreateView builds and the branch the click handler takes. It is
     * "Top" when the fragment was created without arguments.
     */
    private String menuType = "";
    /**
     * Title of the row tapped in the parent menu, such as the room name that heads the Off Menu or
     * the Wake Menu.
     */
    private String mPreviousChoice = "";
    /**
     * Its meaning depends on the menu type: a zone's position in the NowPlaying zone lists for
     * Wake Menu, and a zone ID for Room and Configure Group.
     */
    private int mPreviousPosition = 0;
    /**
     * SleepDelay values indexed by the tapped row of the Off Menu. That menu's rows come from
     * R.array.turnoff_delay with no spacers, so row 2 sends SleepDelay=600; this array and the
     * resource must keep the same length and order.
     */
    private String sleepDelay[] = {"0", "300", "600", "900", "1800", "3600"};

    /**
     * Running tasks are held in fields so that onStop can cancel them and their onPostExecute can
     * check the stored instance's cancelled flag.
     */
    AsyncTask<Void, Void, JSONObject> CFSPW;
    AsyncTask<Void, Void, Void> GMS;
    AsyncTask<Void, Void, Void> GMSL;
    AsyncTask<String, Void, Void> PO;
    AsyncTask<String, Void, Void> DRG;
    AsyncTask<Void, Void, Void> GR;
    AsyncTask<Void, Void, Void> GTZ;
    AsyncTask<Void, Void, Void> GCTL;
    AsyncTask<String, Void, String> RR;
    AsyncTask<Void, Void, Void> RRL;
    AsyncTask<Void, Void, Integer> CRG;


    /**
     * Request codes passed with setTargetFragment. onActivityResult uses them to decide how this
     * menu refreshes when a child screen hands control back.
     */
    private static final int SCHEDULE_ITEM_REQUEST = 60;
    private static final int SCHEDULE_ITEMS_REQUEST = 61;
    private static final int SCHEDULE_DELETE_REQUEST = 62;
    private static final int LEAVING_TOP_REQUEST = 63;
    private static final int GETTING_NEW_REGION_INFO = 64;
    private static final int GETTING_ROOMS_SETTINGS = 65;
    private static final int GETTING_ROOMS_IN_GROUP = 66;
    private static final int CREATE_GROUP = 67;
    private static final int GET_SETTINGS_PASSWORD = 68;

    private RecyclerView mRecyclerView;
    private MenuRecyclerViewAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement OnHomeMenuListener, this cast throws ClassCastException
        // while the fragment attaches.
        homeCallback = (OnHomeMenuListener)context;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        topView = inflater.inflate(R.layout.fragment_menu, container, false);

        // Pans the window instead of resizing it when the soft keyboard opens, so the list keeps
        // its size while a row is being edited.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        mRecyclerView = (RecyclerView) topView.findViewById(R.id.menu_recycler);
        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        menuLeft = (Button) topView.findViewById(R.id.menu_left);
        menuCenter = (TextView) topView.findViewById(R.id.menu_center);
        menuRight = (Button) topView.findViewById(R.id.menu_right);

        // A fresh list per view; the switch below fills it or leaves it for an async task to fill.
        menuList = new ArrayList<>();

        // A fragment with no arguments is the root menu. Submenus always receive the three
        // arguments that the click handler packs into a Bundle.
        if (getArguments() == null) {
            menuType = "Top";
        } else {
            menuType = getArguments().getString("Menu Type", "");
            mPreviousChoice = getArguments().getString("Previous Choice", "");
            mPreviousPosition = getArguments().getInt("Previous Position", 0);
        }

        // Both header buttons start hidden. In the shown cases only Wake Menu, Configure Group and
        // New Group make the right button visible.
        menuRight.setVisibility(View.GONE);
        menuLeft.setVisibility(View.GONE);

        dividerFeedItem = new MenuFeedItem();
        dividerFeedItem.setItemType(NowPlaying.BLANK);

        // Each case either fills menuList at once or starts a task whose onPostExecute fills it
        // later and builds a fresh adapter. In the second case the adapter created below starts
        // out empty.
        switch (menuType) {
            case "Top":
                menuList.addAll(loadTopMenu());
                break;
            case "Power":
                menuCenter.setText(R.string.settings_rooms);
                // Order: spacer, All rooms off, spacer, then one row for each zone that is both
                // visible and powered.
                menuList.add(dividerFeedItem);
                menuTitleList = new String[] {"Divider", getString(R.string.AllRmOff), "Divider"};
                MenuFeedItem feedItem;
                feedItem = new MenuFeedItem();
                feedItem.setTitle(getString(R.string.AllRmOff));
                feedItem.setItemType(NowPlaying.BLUE_TITLE);
                menuList.add(feedItem);
                menuList.add(dividerFeedItem);
                // index counts every zone, hidden or not, so schedItemNo holds the zone's position
                // in the NowPlaying lists.
                int index = 0;
                for (int i = 0; i < NowPlaying.zonePowers.size(); i++) {
                    if (!NowPlaying.zoneHiddens.get(i) && NowPlaying.zonePowers.get(i)) {
                        feedItem = new MenuFeedItem();
                        feedItem.setSchedItemNo(index);
                        feedItem.setTitle(NowPlaying.zoneNames.get(i));
                        feedItem.setItemType(NowPlaying.BLUE_TITLE);
                        menuList.add(feedItem);
                    }
                    index++;
                }
                break;
            case "Off Menu":
                // The heading reads, for example, "Kitchen Off". The choice is kept in
                // mPreviousChoice so the click handler knows which room to address.
                menuCenter.setText(mPreviousChoice + " Off");
                // One row per entry of the delay resource, each without a trailing arrow; row
                // positions line up with sleepDelay.
                menuTitleList = getResources().getStringArray(R.array.turnoff_delay);
                for (String title : menuTitleList) {
                    feedItem = new MenuFeedItem();
                    feedItem.setTitle(title);
                    feedItem.setItemType(NowPlaying.NO_MORE_ICON);
                    menuList.add(feedItem);
                }
                break;
            case "Wake":
                menuCenter.setText(R.string.rooms);
                menuList.addAll(loadWakeMenuRooms());
                break;
            case "Wake Menu":
                menuCenter.setText(mPreviousChoice);
                // createWakeMenu indexes zoneWakeScheds directly, so it is only called when the
                // schedule list exists.
                if (NowPlaying.zoneWakeScheds != null)
                    menuList.addAll(createWakeMenu());
                menuRight.setText(getString(R.string.edit));
                // Edit appears only when this zone's schedule array exists and is non-empty. The
                // size check keeps a stale position from reading past the end of the list.
                if (NowPlaying.zoneWakeScheds != null && mPreviousPosition < NowPlaying.zoneWakeScheds.size() && NowPlaying.zoneWakeScheds.get(mPreviousPosition) != null && NowPlaying.zoneWakeScheds.get(mPreviousPosition).length() != 0) {
                    menuRight.setVisibility(View.VISIBLE);
                    menuRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MenuEditFragment menuEditFragment = new MenuEditFragment();
                            Bundle b = new Bundle();
                            b.putString("Zone Name", menuCenter.getText().toString());
                            b.putInt("Zone Index", mPreviousPosition);
                            menuEditFragment.setArguments(b);
                            // Target code SCHEDULE_DELETE_REQUEST makes onActivityResult pop the
                            // editor and rebuild the schedule rows once the editor returns.
                            menuEditFragment.setTargetFragment(MenuFragment.this, SCHEDULE_DELETE_REQUEST);
                            getFragmentManager().beginTransaction()
                                    .add(R.id.menu_frame, menuEditFragment, "Edit Menu")
                                    .addToBackStack(null).commit();
                        }
                    });
                }
                break;
            case "Source":
                menuCenter.setText(R.string.select_source);
                // One row per source, in the order of the NowPlaying source lists; the same index
                // reads names, display info, types, statuses and IDs.
                for (int i = 0; i < NowPlaying.sourceNames.size(); i++) {
                    feedItem = new MenuFeedItem();
                    feedItem.setTitle(NowPlaying.sourceNames.get(i));
                    if (NowPlaying.displayInfos.get(i) != null) {
                        // The subtitle joins the first two display entries, so "Song" and "Artist"
                        // give "Song - Artist". The second entry is left off when either one is
                        // empty.
                        feedItem.setSubTitle(NowPlaying.displayInfos.get(i).optString(0, ""));
                        if (!feedItem.getSubTitle().equals("") && !NowPlaying.displayInfos.get(i).optString(1, "").equals(""))
                            feedItem.setSubTitle(feedItem.getSubTitle() + " - " + NowPlaying.displayInfos.get(i).optString(1, ""));
                    }
                    // Icons depend on source type (player, tuner, else external), the playing
                    // state for players, and whether the source is the zone's current one.
                    if (NowPlaying.sourceTypes.get(i) == NowPlaying.MEDIA_PLAYER_TYPE) { // if a player, change image to state of selected, paused, or playing
                        if (NowPlaying.sourceStatuses.get(i) == NowPlaying.PLAYING) { // playing
                            if (NowPlaying.zoneSource == NowPlaying.sourceIDs.get(i)) // and this is also the selected source
                                feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_play_selected));
                            else
                                feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_play));
                        } else if (NowPlaying.sourceStatuses.get(i) == NowPlaying.PAUSED) { // paused
                            if (NowPlaying.zoneSource == NowPlaying.sourceIDs.get(i)) // and this is also the selected source
                                feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_pause_selected));
                            else
                                feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_pause));
                        } else { // stopped
                            if (NowPlaying.zoneSource == NowPlaying.sourceIDs.get(i)) // and this is also the selected source
                                feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_stop_selected));
                            else
                                feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_stop));
                        }
                    } else if (NowPlaying.sourceTypes.get(i) == NowPlaying.TUNER_TYPE) { // if a tuner
                        if (NowPlaying.zoneSource == NowPlaying.sourceIDs.get(i)) // and this is also the selected source
                            feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_tuner_selected));
                        else
                            feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_tuner));
                    } else { // if an external audio source
                        if (NowPlaying.zoneSource == NowPlaying.sourceIDs.get(i)) // and this is also the selected source
                            feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_ext_selected));
                        else
                            feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.src_ext));
                    }
                    // LEADING_ICON rows show the drawable chosen above in front of the title.
                    feedItem.setItemType(NowPlaying.LEADING_ICON);
                    menuList.add(feedItem);
                }
                break;
            case "Join":
                menuCenter.setText(R.string.join_room);
                for (int i = 0; i < NowPlaying.zoneNames.size(); i++) {
                    // Only visible, powered room outputs (IDs under 1000) other than the current
                    // zone can be joined.
                    if (!NowPlaying.zoneHiddens.get(i) && (NowPlaying.zoneIDs.get(i) < 1000) && (NowPlaying.zonePowers.get(i))) {
                        if (NowPlaying.zoneID != NowPlaying.zoneIDs.get(i)) {
                            feedItem = new MenuFeedItem();
                            feedItem.setTitle(NowPlaying.zoneNames.get(i));
                            feedItem.setItemType(NowPlaying.LINK_ON);
                            menuList.add(feedItem);
                        }
                    }
                }
                break;
            case "Share":
                menuCenter.setText(R.string.share_music_page);
                for (int i = 0; i < NowPlaying.zoneNames.size(); i++) {
                    // Unlike Join, powered-off outputs are listed here too, marked LINK_OFF so the
                    // adapter can style them differently from LINK_ON.
                    if (!NowPlaying.zoneHiddens.get(i) && (NowPlaying.zoneIDs.get(i) < 1000)) {
                        if (NowPlaying.zoneID != NowPlaying.zoneIDs.get(i)) {
                            feedItem = new MenuFeedItem();
                            feedItem.setTitle(NowPlaying.zoneNames.get(i));
                            if (NowPlaying.zonePowers.get(i))
                                feedItem.setItemType(NowPlaying.LINK_ON);
                            else
                                feedItem.setItemType(NowPlaying.LINK_OFF);
                            // The switch is on only while sharing is active, a shared room ID is
                            // set, and this zone carries that same shared room ID.
                            feedItem.setIsSwitchOn(NowPlaying.shared && (!NowPlaying.sharedRoomID.equals("")) && NowPlaying.sharedRoomID.equals(NowPlaying.zoneSharedRoomIDs.get(i)));
                            menuList.add(feedItem);
                        }
                    }
                }
                break;
            case "Move":
                menuCenter.setText(R.string.move_music_page);
                for (int i = 0; i < NowPlaying.zoneNames.size(); i++) {
                    // Move lists every visible output other than the current zone, powered or not,
                    // with no link styling.
                    if (!NowPlaying.zoneHiddens.get(i) && (NowPlaying.zoneIDs.get(i) < 1000)) {
                        if (NowPlaying.zoneID != NowPlaying.zoneIDs.get(i)) {
                            feedItem = new MenuFeedItem();
                            feedItem.setTitle(NowPlaying.zoneNames.get(i));
                            feedItem.setItemType(NowPlaying.NO_MORE_ICON);
                            menuList.add(feedItem);
                        }
                    }
                }
                break;
            case "Preferences":
                menuCenter.setText(menuType);
            case "Settings":
                menuCenter.setText(menuType);
                // The Settings list is built only after CheckForSettingsPW decides whether a
                // password must be entered first.
                CFSPW = new CheckForSettingsPW();
                AsyncTaskCompat.executeParallel(CFSPW);
                break;
            case "App":
                menuCenter.setText(menuType);
                // Spacers carry empty short names. loadSwitchedMenuList uses each short name to
                // read the switch's current value from NowPlaying.
                menuTitleList = new String[] {"Divider", "Lock Zone", "Divider", "Auto WiFi on", "Divider", "Select Music by Cover Art"};
                menuShortList = new String[] {"", "lockZone", "", "wifiOn", "", "useCoverArt" };
                menuList.addAll(loadSwitchedMenuList(menuTitleList, menuShortList));
                break;
            case "Info":
                menuCenter.setText(menuType);
                menuList.addAll(loadInfo());
                break;
            case "Region":
                menuCenter.setText(menuType);
                menuList.addAll(loadRegion());
                break;
            case "Region Country":
                menuCenter.setText(getString(R.string.region_page));
                GR = new GetRegions();
                AsyncTaskCompat.executeParallel(GR);
                break;
            case "Region Timezone":
                menuCenter.setText(getString(R.string.timezone_page));
                GTZ = new GetTimeZones();
                AsyncTaskCompat.executeParallel(GTZ);
                break;
            case "Region AlraRia":
                menuCenter.setText(getString(R.string.language_page));
                GCTL = new GetAlraRiaLanguages();
                AsyncTaskCompat.executeParallel(GCTL);
                break;
            case "Region Music Services":
                menuCenter.setText(getString(R.string.language_page));
                GMSL = new GetMusicServicesLanguages();
                AsyncTaskCompat.executeParallel(GMSL);
                break;
            case "Configure Rooms":
                menuCenter.setText(menuType);
                menuList.addAll(loadConfigureRooms());
                break;
            case "Sources":
                menuCenter.setText(menuType);
                menuList.addAll(loadConfigureSources());
                break;
            case "Room":
                String heading;
                // Zone ID ranges set the heading: under 100 is a wired output shown 1-based (ID 4
                // gives "Output 5"), 100 to 999 is an AirPlay speaker, and 1000 and above is a
                // room group.
                if (mPreviousPosition < 100)
                    heading = "Output " + (mPreviousPosition + 1);
                else if (mPreviousPosition < 1000)
                    heading = "Airplay Speaker";
                else
                    heading = "Room Group";
                menuList.addAll(loadConfigureThisRoom(mPreviousPosition));
                menuCenter.setText(heading);
                break;
            case "Configure Group":
                // mPreviousPosition holds a group's zone ID here. The loop finds the matching
                // index so that the heading, the membership rows and the Done handler all refer to
                // the same zone.
                for (int i = 0; i < NowPlaying.zoneIDs.size(); i++) {
                    if (NowPlaying.zoneIDs.get(i) == mPreviousPosition) {
                        // Captured as final so the Done listener can read the zone ID when it is
                        // clicked later.
                        final int thisIndex = i;
                        menuCenter.setText(NowPlaying.zoneNames.get(i));
                        menuRight.setText(getString(R.string.done));
                        menuRight.setTextColor(Color.WHITE);
                        menuRight.setVisibility(View.VISIBLE);
                        menuRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saves the switched-on rows and their offsets as the group's
                                // members, then leaves the screen.
                                updateRoomGroup(NowPlaying.zoneIDs.get(thisIndex));
                                ((NowPlaying) getActivity()).onBackPressed();
                            }
                        });
                        menuList.addAll(loadZonesForZoneGroup(NowPlaying.zoneNames.get(i), i, false));
                        break;
                    }
                }
                // Shown when no zone matched the ID, or when the group screen produced no rows.
                if (menuList.size() == 0) {
                    feedItem = new MenuFeedItem();
                    feedItem.setTitle(getString(R.string.no_items));
                    feedItem.setItemType(NowPlaying.NO_MORE_ICON);
                    menuList.add(feedItem);
                }
                break;
            case "New Group":
                menuCenter.setText(menuType);
                menuRight.setText(getString(R.string.done));
                menuRight.setTextColor(Color.WHITE);
                menuRight.setVisibility(View.VISIBLE);
                // Done is visible now but gets its listener only after CreateRoomGroup returns the
                // new group's zone ID.
                CRG = new CreateRoomGroup();
                AsyncTaskCompat.executeParallel(CRG);
                break;
            case "Music Services":
                menuCenter.setText(menuType);
                // Both music service menus start the same fetch; GetMusicServices branches on
                // menuType when it builds the rows.
                GMS = new GetMusicServices();
                AsyncTaskCompat.executeParallel(GMS);
                break;
            case "Add Music Account":
                menuCenter.setText(menuType);
                GMS = new GetMusicServices();
                AsyncTaskCompat.executeParallel(GMS);
                break;
            case "My Music":
                menuCenter.setText(menuType);
                break;
            case "Edit Account":
                menuCenter.setText(menuType);
                break;
        }

        // Built after the switch so the synchronous cases show their rows immediately. Async cases
        // call createAdapter again after loading.
        createAdapter();

        return topView;
    }

    /**
     * Creates a new adapter over the current menuList and installs the click routing. The click
     * handler turns the tapped row and menuType into either a direct action or a next menu type
     * plus the previous choice and position for the child.
     */
    private void createAdapter() {
        adapter = new MenuRecyclerViewAdapter(getContext(), menuList, menuType);
        mRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Spacer and header rows never react to a tap.
                if (menuList.get(position).getItemType() != NowPlaying.BLANK) {
                    String nextLevelMenuType = "";
                    String previousChoice = "";
                    switch (menuType) {
                        case "Top":
                            // Find Server and Room are handled by the host. Every other top-level
                            // short name, such as "Power", "Wake" or "Settings", becomes the
                            // child's menu type as it stands.
                            if (menuList.get(position).getShortName().equals("Find Server"))
                                homeCallback.onHomeMenu(true);
                            else if (menuList.get(position).getShortName().equals("Room"))
                                ((NowPlaying) getActivity()).openRoomsFragment();
                            else
                                nextLevelMenuType = menuList.get(position).getShortName();
                            break;
                        case "Power":
                            // Any titled row opens the delay list, carrying the room name (or All
                            // rooms off) as the previous choice.
                            if (!menuList.get(position).getTitle().equals("")) {
                                nextLevelMenuType = "Off Menu";
                                previousChoice = menuList.get(position).getTitle();
                            }
                            break;
                        case "Off Menu":
                            // All rooms off addresses "zones"; any other title is appended
                            // URL-encoded. For example Kitchen at row 1 gives
                            // "zones/Kitchen?Power=off&SleepDelay=300".
                            String command = "zones";
                            if (!mPreviousChoice.equals(getString(R.string.AllRmOff)))
                                command += "/" + Uri.encode(mPreviousChoice);
                            command += "?Power=off&SleepDelay="+sleepDelay[position];
                            PO = new PowerOff();
                            AsyncTaskCompat.executeParallel(PO, command);
                            break;
                        case "Wake":
                            previousChoice = menuList.get(position).getTitle();
                            // position is replaced by the zone's index, so the Wake Menu receives
                            // it as Previous Position and uses it to index zoneWakeScheds.
                            position = menuList.get(position).getSchedItemNo();
                            nextLevelMenuType = "Wake Menu";
                            break;
                        case "Wake Menu":
                            // The heading holds the zone name, which is passed to the schedule
                            // editor.
                            previousChoice = menuCenter.getText().toString();
                            if (menuList.get(position).getShortName().equals("Edit Wake"))
                                nextLevelMenuType = "Edit Wake";
                            else if (menuList.get(position).getShortName().equals("Create Wake"))
                                nextLevelMenuType = "Create Wake";
                            break;
                        case "Source":
                            if (!menuList.get(position).getTitle().equals("")) {
                                // The source is selected by its displayed name, URL-encoded. A
                                // title "My Radio" becomes "SourceID=My%20Radio". The menu then
                                // closes through the host.
                                sendQuickRESTMessage("zones/" + NowPlaying.zoneID + "?SourceID=" + Uri.encode(menuList.get(position).getTitle()), "", "");
                                homeCallback.onHomeMenu(false);
                            }
                            break;
                        case "Join":
                            if (!menuList.get(position).getTitle().equals("")) {
                                sendQuickRESTMessage("zones/" + NowPlaying.zoneID + "/join/" + Uri.encode(menuList.get(position).getTitle()), "", "");
                                homeCallback.onHomeMenu(false);
                            }
                            break;
                        case "Move":
                            if (!menuList.get(position).getTitle().equals("")) {
                                sendQuickRESTMessage("zones/" + NowPlaying.zoneID + "/move/" + Uri.encode(menuList.get(position).getTitle()), "", "");
                                homeCallback.onHomeMenu(false);
                            }
                            break;
                        case "Share":
                            if (!menuList.get(position).getTitle().equals("")) {
                                // An on switch shares the current zone's music with the tapped
                                // room. An off switch powers that room off.
                                if (menuList.get(position).getIsSwitchOn()) {
                                    sendQuickRESTMessage("zones/" + NowPlaying.zoneID + "/share/" + Uri.encode(menuList.get(position).getTitle()), "", "");
                                } else {
                                    sendQuickRESTMessage("zones/" + Uri.encode(menuList.get(position).getTitle()) + "?Power=off", "", "");
                                }
                            }
                            break;
                        case "Settings":
                            if (menuList.get(position).getShortName().equals("Find Server"))
                                homeCallback.onHomeMenu(true);
                            else if (menuList.get(position).getShortName().equals("Alexa"))
                                nextLevelMenuType = "Alexa Registration";
                            else if (menuList.get(position).getTitle().equals(getString(R.string.remove_pw))) {
                                // Removal goes out as a DELETE through RemovePW, which reloads the
                                // settings list once the server answers.
                                String message = "system/password/SettingsPassword/" + Uri.encode(NowPlaying.settingsPassword); // add the password code
                                AsyncTaskCompat.executeParallel(new RemovePW(), message, "");
                            } else if (!menuList.get(position).getTitle().equals(""))
                                nextLevelMenuType = menuList.get(position).getShortName();
                            break;
                        case "Configure Rooms":
                            if (menuList.get(position).getItemType() != NowPlaying.BLANK) {
                                if (menuList.get(position).getTitle().equals(getString(R.string.new_group)))
                                    nextLevelMenuType = "New Group";
                                else {
                                    nextLevelMenuType = "Room";
                                    // For a room row, position becomes the zone ID, which the Room
                                    // menu reads to choose its rows and heading.
                                    position = menuList.get(position).getContextIndex();
                                }
                            }
                            break;
                        case "Room":
                            if (menuList.get(position).getTitle().equals(getString(R.string.config_group))) {
                                nextLevelMenuType = "Configure Group";
                                // Passes the group's zone ID on to Configure Group.
                                position = menuList.get(position).getContextIndex();
                            } else if (menuList.get(position).getTitle().startsWith("Delete")) {
                                DRG = new DeleteRoomGroup();
                                // The delete row's context index is the group's zone ID, so ID
                                // 1002 sends "zonegroups/1002/delete". The task backs out of this
                                // screen after the call.
                                AsyncTaskCompat.executeParallel(DRG, "zonegroups/"+menuList.get(position).getContextIndex()+"/delete");
                            }
                            break;
                        case "Region":
                            if (menuList.get(position).getItemType() != NowPlaying.BLANK)
                                nextLevelMenuType = "Region " + menuList.get(position).getTitle();
                            break;
                        case "Region Country":
                            // In these lists the rows in menuList match the fetched JSON array one
                            // to one, so the tapped position also indexes the array.
                            updateRegionOrLanguage(regions, "settings/countries/", "CountryCode", position);
                            break;
                        case "Region Timezone":
                            updateRegionOrLanguage(timeZones, "settings/timezones/", "TimeZoneId", position);
                            break;
                        case "Region AlraRia":
                            updateRegionOrLanguage(alraRiaLanguages, "settings/languages/", "LanguageCode", position);
                            break;
                        case "Region Music Services":
                            updateRegionOrLanguage(musicServicesLanguages, "settings/musicservices/languages/", "LanguageCode", position);
                            break;
                        case "Music Services":
                            if (menuList.get(position).getItemType() != NowPlaying.BLANK) {
                                // A configured account opens Edit Account under its name. The add
                                // row uses its own resource text as the menu type, so onCreateView
                                // builds that list only when the text matches one of its case
                                // labels.
                                if (!menuList.get(position).getTitle().equals(getString(R.string.add_services)))
                                {
                                    nextLevelMenuType = "Edit Account";
                                    previousChoice = menuList.get(position).getTitle();
                                }
                                else
                                    nextLevelMenuType = getString(R.string.add_services);
                            }
                            break;
                    }
                    // The activity can already be gone when a late tap arrives; nothing is pushed
                    // in that case.
                    if (getActivity() != null) {
                        if (!nextLevelMenuType.equals("")) {
                            if (nextLevelMenuType.equals("Edit Wake") || nextLevelMenuType.equals("Create Wake")) {
                                ScheduleItemFragment scheduleItemFragment = new ScheduleItemFragment();
                                Bundle b = new Bundle();
                                b.putString("Menu Type", nextLevelMenuType);
                                b.putString("Zone Name", previousChoice);
                                // Row 0 of the Wake Menu is a spacer, so tapping row 1 edits
                                // schedule 0.
                                b.putInt("Schedule ID", position - 1);
                                scheduleItemFragment.setArguments(b);
                                scheduleItemFragment.setTargetFragment(MenuFragment.this, SCHEDULE_ITEM_REQUEST);
                                getFragmentManager().beginTransaction()
                                        .add(R.id.menu_frame, scheduleItemFragment, "More Menu")
                                        .addToBackStack(null).commit();
                            } else if (nextLevelMenuType.equals("Alexa Registration")) {
                                AlexaRegistrationFragment alexaRegistrationFragment = new AlexaRegistrationFragment();
                                getFragmentManager().beginTransaction()
                                        .add(R.id.menu_frame, alexaRegistrationFragment, "More Menu")
                                        .addToBackStack(null).commit();
                            } else if (nextLevelMenuType.equals(getString(R.string.setup_pw))) {
                                SettingsCreatePasswordFragment settingsCreatePasswordFragment = new SettingsCreatePasswordFragment();
                                settingsCreatePasswordFragment.setTargetFragment(MenuFragment.this, GET_SETTINGS_PASSWORD);
                                getFragmentManager().beginTransaction()
                                        .add(R.id.menu_frame, settingsCreatePasswordFragment, "More Menu")
                                        .addToBackStack(null).commit();
                            } else {
                                MenuFragment menuFragment = new MenuFragment();
                                Bundle b = new Bundle();
                                b.putString("Menu Type", nextLevelMenuType);
                                b.putString("Previous Choice", previousChoice);
                                b.putInt("Previous Position", position);
                                menuFragment.setArguments(b);
                                // The target code tells onActivityResult which list to reload when
                                // this child pauses and reports back.
                                if (menuType.equals("Wake"))
                                    menuFragment.setTargetFragment(MenuFragment.this, SCHEDULE_ITEMS_REQUEST);
                                else if (menuType.equals("Top"))
                                    menuFragment.setTargetFragment(MenuFragment.this, LEAVING_TOP_REQUEST);
                                else if (menuType.equals("Region"))
                                    menuFragment.setTargetFragment(MenuFragment.this, GETTING_NEW_REGION_INFO);
                                else if (menuType.equals("Configure Rooms"))
                                    menuFragment.setTargetFragment(MenuFragment.this, GETTING_ROOMS_SETTINGS);
                                else if (menuType.equals("Room"))
                                    menuFragment.setTargetFragment(MenuFragment.this, GETTING_ROOMS_IN_GROUP);
                                // commit returns the back-stack entry ID; the root menu records it
                                // in NowPlaying.menuFragTopID.
                                int fragID = getFragmentManager().beginTransaction()
                                        .add(R.id.menu_frame, menuFragment, "More Menu")
                                        .addToBackStack(null).commit();
                                if (menuType == "Top")
                                    NowPlaying.menuFragTopID = fragID;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The schedule editor or the edit screen has returned. It is popped off the stack, and the
        // rows are rebuilt from the current zoneWakeScheds.
        if ((requestCode == SCHEDULE_ITEM_REQUEST) || (requestCode == SCHEDULE_DELETE_REQUEST)) {
            getFragmentManager().popBackStack();

            menuList.clear();
            if (NowPlaying.zoneWakeScheds != null)
                menuList.addAll(createWakeMenu());

            adapter.notifyDataSetChanged();
            mRecyclerView.setAdapter(adapter);
        }
        else if (requestCode == GETTING_NEW_REGION_INFO) {
            // A region or language may have changed in the child, so settings are reloaded before
            // the Region list is rebuilt.
            RRL = new RefreshRegionsLanguages();
            AsyncTaskCompat.executeParallel(RRL);
        }
        else if (requestCode == GET_SETTINGS_PASSWORD) {
            // A verified or newly created password shows the settings list; any other result
            // leaves this menu.
            if (resultCode == Activity.RESULT_OK) {
                menuList.clear();
                menuList.addAll(loadSettingsMenuList());
                adapter.notifyDataSetChanged();
            }
            else {
                if (getActivity() != null)
                    ((NowPlaying) getActivity()).onBackPressed();
            }
        }
        else {
            // The request code picks the list that RefreshRooms rebuilds after reloading the
            // zones.
            String param = "";
            if (requestCode == SCHEDULE_ITEMS_REQUEST)
                param = "Wake";
            else if (requestCode == LEAVING_TOP_REQUEST)
                param = "Top";
            else if (requestCode == GETTING_ROOMS_SETTINGS)
                param = "Configure Rooms";
            else if (requestCode == GETTING_ROOMS_IN_GROUP)
                param = "Room";

            RR = new RefreshRooms();
            AsyncTaskCompat.executeParallel(RR, param);
        }
    }

    /**
     * Chooses the settings rows by REST API version. Servers below 1.14 (for example 1.13) get no
     * Alexa row; versions such as 1.14 or 2.5 get one. The password removal row is appended only
     * while a settings password is stored.
     */
    private ArrayList<MenuFeedItem> loadSettingsMenuList() {
        if (NowPlaying.RESTMajorVersion > 0) {
            if ((NowPlaying.RESTMajorVersion <= 1) && (NowPlaying.RESTMinorVersion < 14)) {
                menuTitleList = new String[]{"Divider", "General", "Region & Language", "Rooms", "Sources", "Divider", "Settings Password"};
                menuShortList = new String[] {"", "Info", "Region", "Configure Rooms", "Sources", "", getString(R.string.setup_pw)};
            }
            else {
                menuTitleList = new String[]{"Divider", "General", "Region & Language", "Rooms", "Sources", "Alexa Registration", "Divider", "Settings Password"};
                menuShortList = new String[]{"", "Info", "Region", "Configure Rooms", "Sources", "Alexa", "", getString(R.string.setup_pw)};
            }
        }
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        // Rows are built from the two parallel arrays; the shared spacer replaces "Divider"
        // titles.
        for (int i=0; i < menuTitleList.length; i++) {
            if (menuTitleList[i].equals("Divider"))
                tempList.add(dividerFeedItem);
            else {
                MenuFeedItem feedItem = new MenuFeedItem();
                feedItem.setTitle(menuTitleList[i]);
                feedItem.setShortName(menuShortList[i]);
                tempList.add(feedItem);
            }
        }
        // The removal row carries no short name, so the click handler recognises it by its title.
        if (!NowPlaying.settingsPassword.equals("")) {
            MenuFeedItem feedItem = new MenuFeedItem();
            feedItem.setTitle(getString(R.string.remove_pw));
            feedItem.setItemType(NowPlaying.RED_TITLE_ONLY);
            tempList.add(feedItem);
        }
        return tempList;
    }

    /**
     * Builds switch rows from parallel title and key arrays, reading each switch's current state
     * from the NowPlaying flag named by the key. An unknown key leaves the switch at the row's
     * default state.
     */
    private ArrayList<MenuFeedItem> loadSwitchedMenuList(String[] titles, String[] shortTitles) {
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        for (int i=0; i < titles.length; i++) {
            if (titles[i].equals("Divider"))
                tempList.add(dividerFeedItem);
            else {
                MenuFeedItem feedItem = new MenuFeedItem();
                feedItem.setTitle(titles[i]);
                feedItem.setShortName(shortTitles[i]);
                feedItem.setItemType(NowPlaying.NO_MORE_ICON);
                feedItem.setDisplaySwitch(true);
                switch (shortTitles[i]) {
                    case "lockZone":
                        feedItem.setIsSwitchOn(NowPlaying.lockRoomSelection);
                        break;
                    case "wifiOn":
                        feedItem.setIsSwitchOn(NowPlaying.wifiAutoOn);
                        break;
                    case "wifiOff":
                        feedItem.setIsSwitchOn(NowPlaying.wifiAutoOff);
                        break;
                    case "useCoverArt":
                        feedItem.setIsSwitchOn(NowPlaying.useCoverArtInAlbumSearch);
                        break;
                }
                tempList.add(feedItem);
            }
        }
        return tempList;
    }

    /**
     * Builds the root menu. With room selection locked, the Rooms off, Select room, Move and Share
     * entries are dropped. Join, Move and Share are also shown only when another room makes them
     * usable.
     */
    private ArrayList<MenuFeedItem> loadTopMenu() {
        // set up two slightly different menus depending on if room selection is locked or not

        if (!NowPlaying.lockRoomSelection) {
            menuTitleList = new String[]{"Divider", getString(R.string.rooms_off), getString(R.string.wakeup), "Divider", getString(R.string.select_source_player), getString(R.string.select_room), getString(R.string.join_room), getString(R.string.move_music), getString(R.string.share_music), "Divider", "Find Server/Demo", "App Preferences", "Divider", getString(R.string.settings)};
            menuShortList = new String[]{"", "Power", "Wake", "", "Source", "Room", "Join", "Move", "Share", "", "Find Server", "App", "", "Settings"};
        } else {
            menuTitleList = new String[]{"Divider", getString(R.string.wakeup), "Divider", getString(R.string.select_source_player), getString(R.string.join_room), "Divider", "Find Server/Demo", "App Preferences", "Divider", getString(R.string.settings)};
            menuShortList = new String[]{"", "Wake", "", "Source", "Join", "", "Find Server", "App", "", "Settings"};
        }

        menuCenter.setText(getString(R.string.menu_title));

        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        for (int i=0; i<menuTitleList.length; i++) {
            MenuFeedItem feedItem = new MenuFeedItem();
            if (menuTitleList[i].equals("Divider"))
                tempList.add(dividerFeedItem);
            else if (!menuTitleList[i].equals(getString(R.string.move_music)) && !menuTitleList[i].equals(getString(R.string.share_music))) {
                if (menuTitleList[i].equals(getString(R.string.join_room))) {
                    // if a room output, check for a different room to join
                    if (NowPlaying.zoneID < 1000) {
                        // Join appears when at least one other visible, powered output exists. The
                        // break keeps it to a single row.
                        for (int j=0; j<NowPlaying.zonePowers.size(); j++) {
                            if (NowPlaying.zonePowers.get(j) && (NowPlaying.zoneIDs.get(j) != NowPlaying.zoneID) && !NowPlaying.zoneHiddens.get(j) && (NowPlaying.zoneIDs.get(j) < 1000)) {
                                feedItem.setTitle(menuTitleList[i]);
                                feedItem.setShortName(menuShortList[i]);
                                tempList.add(feedItem);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    feedItem.setTitle(menuTitleList[i]);
                    feedItem.setShortName(menuShortList[i]);

                    String tempOnRooms = "";
                    // The subtitle lists the powered rooms separated by commas, for example
                    // "Kitchen, Den".
                    if (menuTitleList[i].equals(getString(R.string.rooms_off))) {
                        for (int j=0; j<NowPlaying.zoneNames.size(); j++) {
                            if (NowPlaying.zonePowers.get(j)) {
                                if (tempOnRooms.length() > 0)
                                    tempOnRooms += ", ";
                                tempOnRooms += NowPlaying.zoneNames.get(j);
                            }
                        }
                        feedItem.setSubTitle(tempOnRooms);
                    }
                    else if (menuTitleList[i].equals(getString(R.string.wakeup))) {
                        // Counts enabled schedules across all zones, so two enabled alarms in one
                        // room and one in another give "3" followed by the no_wakeup_events text.
                        int tempNoOfWakeupEvents = 0;

                        if (NowPlaying.zoneWakeScheds != null) {
                            for (int j=0; j<NowPlaying.zoneWakeScheds.size(); j++) {
                                if (NowPlaying.zoneWakeScheds.get(j) != null && NowPlaying.zoneWakeScheds.get(j).length() != 0) {
                                    JSONArray zoneScheds = NowPlaying.zoneWakeScheds.get(j);
                                    for (int k = 0; k < zoneScheds.length(); k++) {
                                        JSONObject sched = zoneScheds.optJSONObject(k);
                                        if (sched != null) {
                                            if (sched.optBoolean("Enabled", false))
                                                tempNoOfWakeupEvents++;
                                        }
                                    }
                                }
                            }
                            feedItem.setSubTitle(String.valueOf(tempNoOfWakeupEvents) + " " + getString(R.string.no_wakeup_events));
                        }
                    }
                    tempList.add(feedItem);
                }
            }
            else if ((NowPlaying.zoneID < 1000) && NowPlaying.power) { // if a room output
                // Move and Share need at least one other visible zone. Unlike Join, that zone need
                // not be powered and may be a group ID.
                for (int j = 0; j < NowPlaying.zoneIDs.size(); j++) {
                    if (!NowPlaying.zoneHiddens.get(j) && (NowPlaying.zoneIDs.get(j) != NowPlaying.zoneID)) {
                        feedItem.setTitle(menuTitleList[i]);
                        feedItem.setShortName(menuShortList[i]);
                        tempList.add(feedItem);
                        break;
                    }
                }
            }
        }
        return tempList;
    }

    /**
     * Lists one zone's schedules, the zone being the one at mPreviousPosition. The result is a
     * spacer, one switch row per schedule (or an error or empty row), another spacer, and a final
     * Create Wake row. Callers must ensure zoneWakeScheds is not null.
     */
    public ArrayList<MenuFeedItem> createWakeMenu() {
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        MenuFeedItem feedItem;

        tempList.add(dividerFeedItem);

        // A position past the end of the list shows an error row instead of throwing.
        if (mPreviousPosition >= NowPlaying.zoneWakeScheds.size()) {
            feedItem = new MenuFeedItem();
            feedItem.setTitle("Error, hit back button and try again");
            feedItem.setItemType(NowPlaying.NO_MORE_ICON);
            tempList.add(feedItem);
        } else if (NowPlaying.zoneWakeScheds.get(mPreviousPosition) != null && NowPlaying.zoneWakeScheds.get(mPreviousPosition).length() != 0) {
            for (int i = 0; i < NowPlaying.zoneWakeScheds.get(mPreviousPosition).length(); i++) {
                JSONObject wakeupItem = NowPlaying.zoneWakeScheds.get(mPreviousPosition).optJSONObject(i);
                if (wakeupItem != null) {
                    feedItem = new MenuFeedItem();
                    feedItem.setShortName("Edit Wake");
                    feedItem.setContextIndex(mPreviousPosition);
                    // schedItemNo is the schedule's index inside the zone's array, and
                    // contextIndex holds the zone position, so the editor can find the entry.
                    feedItem.setSchedItemNo(i);
                    feedItem.setDisplaySwitch(true);
                    feedItem.setIsSwitchOn(wakeupItem.optBoolean("Enabled"));
                    boolean endEnabled = wakeupItem.optBoolean("EndTimeEnabled");
                    // The title shows the start time, plus the end time when EndTimeEnabled is
                    // true, e.g. "06:30 - 07:00" on a 24-hour device. Missing fields read as 0.
                    feedItem.setTitle(timeAdjust(wakeupItem.optInt("StartTimeHour", 0), wakeupItem.optInt("StartTimeMinute")) + (endEnabled ? " - " + timeAdjust(wakeupItem.optInt("EndTimeHour", 0), wakeupItem.optInt("EndTimeMinute")) : ""));
                    // Missing DaysOfTheWeek reads as 0, which gives an empty subtitle.
                    feedItem.setSubTitle(convertDaysOfWeekToString(wakeupItem.optInt("DaysOfTheWeek", 0)));
                    tempList.add(feedItem);
                }
            }
        } else {
            feedItem = new MenuFeedItem();
            feedItem.setTitle(getString(R.string.no_alarms));
            feedItem.setItemType(NowPlaying.NO_MORE_ICON);
            tempList.add(feedItem);
        }
        // The Create Wake row always comes last, after the schedule rows and a spacer.
        tempList.add(dividerFeedItem);
        feedItem = new MenuFeedItem();
        feedItem.setContextIndex(mPreviousPosition);
        feedItem.setTitle(getString(R.string.setup_alarm));
        feedItem.setShortName("Create Wake");
        tempList.add(feedItem);
        return tempList;
    }

    /**
     * Lists each visible zone by name. When the zone has schedules, the row adds a subtitle
     * counting the enabled ones, for example "2 alarms scheduled".
     */
    private ArrayList<MenuFeedItem> loadWakeMenuRooms() {
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        MenuFeedItem feedItem;

        int index = 0;
        for (int i=0; i<NowPlaying.zoneIDs.size(); i++) {
            if (!NowPlaying.zoneHiddens.get(i)) {
                feedItem = new MenuFeedItem();
                feedItem.setSchedItemNo(index);
                feedItem.setTitle(NowPlaying.zoneNames.get(i));
                int tempNoOfWakeupEvents = 0;
                // zoneWakeScheds is indexed by the same position as the zone lists; zones with no
                // schedule array get no subtitle.
                if (NowPlaying.zoneWakeScheds != null && NowPlaying.zoneWakeScheds.get(i) != null && NowPlaying.zoneWakeScheds.get(i).length() > 0) {
                    JSONArray zoneScheds = NowPlaying.zoneWakeScheds.get(i);
                    for (int j = 0; j < zoneScheds.length(); j++) {
                        JSONObject sched = zoneScheds.optJSONObject(j);
                        if (sched != null) {
                            if (sched.optBoolean("Enabled", false))
                                tempNoOfWakeupEvents++;
                        }
                    }
                    feedItem.setSubTitle(String.valueOf(tempNoOfWakeupEvents) + " alarms scheduled");
                }
                menuList.add(feedItem);
            }
        // This increments for hidden zones too, so schedItemNo equals the zone's position in the
        // NowPlaying lists, which the Wake click handler passes on as Previous Position.
        index++;
        }
        return tempList;
    }

    /**
     * Read-only rows: server name, MAC and IP, then a spacer and the app, controller and REST
     * versions.
     */
    private ArrayList<MenuFeedItem> loadInfo() {
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        tempList.add(dividerFeedItem);
        tempList.add(addFeedInfoItem(getString(R.string.server_name), NowPlaying.serverName, NowPlaying.INFO));
        tempList.add(addFeedInfoItem(getString(R.string.server_mac), NowPlaying.macAddress, NowPlaying.INFO));
        tempList.add(addFeedInfoItem(getString(R.string.server_ip), NowPlaying.serverIP, NowPlaying.INFO));
        tempList.add(dividerFeedItem);
        tempList.add(addFeedInfoItem((getString(R.string.app_version)), BuildConfig.VERSION_NAME, NowPlaying.INFO));
        tempList.add(addFeedInfoItem(getString(R.string.ct_version), NowPlaying.AlraRiaVersion, NowPlaying.INFO));
        tempList.add(addFeedInfoItem(getString(R.string.rest_version), NowPlaying.RESTVersion, NowPlaying.INFO));
        return tempList;
    }

    /**
     * Two headed sections of TITLE_AND_INFO rows: country and time zone, then the controller and
     * music service languages. An exception at any step, such as one of the NowPlaying objects
     * being null, is logged, and the rows added so far are returned.
     */
    private ArrayList<MenuFeedItem> loadRegion() {
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();

        try {
            MenuFeedItem feedItem = new MenuFeedItem();
            feedItem.setItemType(NowPlaying.BLANK);
            feedItem.setTitle("REGION SETTINGS");
            tempList.add(feedItem);

            // The stored country falls back to "United States" when it has no CountryName.
            String countryName = NowPlaying.jsonCountry.optString("CountryName", "United States");
            String timeZoneName = NowPlaying.jsonTZ.optString("TimeZoneId");

            tempList.add(addFeedInfoItem(getString(R.string.region), countryName, NowPlaying.TITLE_AND_INFO));
            tempList.add(addFeedInfoItem(getString(R.string.timezone), timeZoneName, NowPlaying.TITLE_AND_INFO));

            MenuFeedItem feedItem1 = new MenuFeedItem();
            feedItem1.setItemType(NowPlaying.BLANK);
            feedItem1.setTitle("LANGUAGE SETTINGS");
            tempList.add(feedItem1);
            String languageCurrent = NowPlaying.jsonLanguage.optString("DisplayName");
            tempList.add(addFeedInfoItem(getString(R.string.ct_language), languageCurrent, NowPlaying.TITLE_AND_INFO));

            String musicServicesLanguageCurrent = NowPlaying.jsonMusicServicesLanguage.optString("DisplayName");
            tempList.add(addFeedInfoItem(getString(R.string.settings_services), musicServicesLanguageCurrent, NowPlaying.TITLE_AND_INFO));
        }
        catch (Exception e) {
            Log.e("MenuFragment", "Error getting country info:" + e.toString());
        }
        return tempList;
    }

    /**
     * Groups the configured zones by ID range. The result is the wired header and wired outputs
     * sorted by ID, then the AirPlay header and speakers when any exist, then the group header,
     * the New group row and the existing groups.
     */
    private ArrayList<MenuFeedItem> loadConfigureRooms() {
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        MenuFeedItem feedItem;
        try {
            feedItem = new MenuFeedItem();
            feedItem.setItemType(NowPlaying.BLANK);
            feedItem.setTitle(getString(R.string.configure_wired));
            tempList.add(feedItem);

            ArrayList<MenuFeedItem> wired = new ArrayList<>();
            ArrayList<MenuFeedItem> airplay = new ArrayList<>();
            ArrayList<MenuFeedItem> group = new ArrayList<>();

            feedItem = new MenuFeedItem();
            feedItem.setItemType(NowPlaying.BLANK);
            feedItem.setTitle(getString(R.string.configure_groups));
            group.add(feedItem);
            feedItem = new MenuFeedItem();
            feedItem.setTitle(getString(R.string.new_group));
            group.add(feedItem);

            for (int i=0; i<NowPlaying.zonesArray.length(); i++) {
                JSONObject thisZone = NowPlaying.zonesArray.optJSONObject(i);
                if (thisZone != null) {
                    feedItem = new MenuFeedItem();
                    feedItem.setContextIndex(thisZone.optInt("ZoneID"));
                    feedItem.setTitle(thisZone.optString("Name"));
                    // Buckets: IDs under 100 are wired, 100 to 999 are AirPlay, and 1000 and up
                    // are groups. IDs 2, 0, 150 and 1001 end up as wired 0, 2, then AirPlay 150,
                    // then New group and 1001.
                    if (feedItem.getContextIndex() < 100)
                        wired.add(feedItem);
                    else if (feedItem.getContextIndex() < 1000)
                        airplay.add(feedItem);
                    else
                        group.add(feedItem);
                }
            }
            // Only the wired rows are sorted; AirPlay and group rows keep the server's order.
            tempList.addAll(sortWiredRooms(wired));

            if (airplay.size() > 0) {
                feedItem = new MenuFeedItem();
                feedItem.setItemType(NowPlaying.BLANK);
                feedItem.setTitle(getString(R.string.configure_airplay));
                tempList.add(feedItem);
                tempList.addAll(airplay);
            }
            tempList.addAll(group);

        }
        catch (Exception e) {
            Log.e("MenuFragment", "Loading room config:" + e.toString());
        }
        return tempList;
    }

    /**
     * Builds the settings rows for the zone whose ID matches: general settings, then volume
     * settings, then either a maximum volume row for outputs or group controls for groups. It
     * returns on the first match. If no zone matches, the result is a single error row.
     */
    private ArrayList<MenuFeedItem> loadConfigureThisRoom(int zoneID) {
        for (int i=0; i<NowPlaying.zonesArray.length(); i++) {
            try {
                JSONObject thisZone = NowPlaying.zonesArray.optJSONObject(i);
                if (thisZone != null && zoneID == thisZone.optInt("ZoneID")) {
                    MenuFeedItem feedItem = new MenuFeedItem();
                    ArrayList<MenuFeedItem> tempList1 = new ArrayList<>();

                    feedItem.setItemType(NowPlaying.BLANK);
                    feedItem.setTitle(getString(R.string.room_settings_general_heading));
                    tempList1.add(feedItem);

                    feedItem = new MenuFeedItem();
                    feedItem.setItemType(NowPlaying.SWITCH);
                    feedItem.setTitle(getString(R.string.room_settings_display));
                    feedItem.setDisplaySwitch(true);
                    // The Display switch shows the opposite of the zone's Hidden flag.
                    feedItem.setIsSwitchOn(!thisZone.optBoolean("Hidden"));
                    feedItem.setContextIndex(zoneID);
                    tempList1.add(feedItem);

                    feedItem = new MenuFeedItem();
                    feedItem.setItemType(NowPlaying.RENAME);
                    // Outputs and groups use different labels for the name row.
                    if (zoneID < 1000)
                        feedItem.setTitle(getString(R.string.room_settings_name));
                    else
                        feedItem.setTitle(getString(R.string.room_settings_room_group_name));
                    feedItem.setItemInfo(thisZone.optString("Name"));
                    feedItem.setContextIndex(zoneID);
                    tempList1.add(feedItem);

                    feedItem = new MenuFeedItem();
                    feedItem.setItemType(NowPlaying.BLANK);
                    feedItem.setTitle(getString(R.string.room_settings_volume));
                    tempList1.add(feedItem);

                    feedItem = new MenuFeedItem();
                    feedItem.setItemType(NowPlaying.SWITCH);
                    feedItem.setTitle(getString(R.string.room_settings_reset_vol_on_pwr));
                    feedItem.setDisplaySwitch(true);
                    feedItem.setIsSwitchOn(thisZone.optBoolean("ResetPowerOnVolume"));
                    feedItem.setContextIndex(zoneID);
                    tempList1.add(feedItem);

                    feedItem = new MenuFeedItem();
                    feedItem.setShortName("PowerOnVolume");
                    feedItem.setItemType(NowPlaying.VOLUME_CONTROL);
                    feedItem.setContextIndex(zoneID);
                    // The title carries the current value, e.g. the power-on volume label followed
                    // by "20".
                    feedItem.setTitle(getString(R.string.room_settings_power_on_vol) + " " + thisZone.optInt("PowerOnVolume"));
                    feedItem.setVolume(thisZone.optInt("PowerOnVolume"));
                    tempList1.add(feedItem);

                    feedItem = new MenuFeedItem();

                    // Outputs (IDs under 1000) finish with a maximum volume row. Groups get a
                    // header, Configure group, a spacer and a red delete row.
                    if (zoneID < 1000) {
                        feedItem.setShortName("MaximumVolume");
                        feedItem.setItemType(NowPlaying.VOLUME_CONTROL);
                        feedItem.setContextIndex(zoneID);
                        feedItem.setTitle(getString(R.string.room_settings_max_vol) + " " + thisZone.optInt("MaxVolume"));
                        feedItem.setVolume(thisZone.optInt("MaxVolume"));
                    } else {
                        feedItem.setItemType(NowPlaying.BLANK);
                        feedItem.setTitle(getString(R.string.room_group_settings_header));
                        feedItem.setContextIndex(zoneID);
                        tempList1.add(feedItem);
                        feedItem = new MenuFeedItem();
                        feedItem.setContextIndex(zoneID);
                        feedItem.setTitle(getString(R.string.config_group));
                        tempList1.add(feedItem);
                        feedItem = new MenuFeedItem();
                        feedItem.setContextIndex(zoneID);
                        feedItem.setItemType(NowPlaying.BLANK);
                        tempList1.add(feedItem);
                        feedItem = new MenuFeedItem();
                        feedItem.setContextIndex(zoneID);
                        // The title becomes the delete text plus the group name. The click handler
                        // recognises this row by its "Delete" prefix.
                        feedItem.setTitle(getString(R.string.delete) + " " + (thisZone.optString("Name")));
                        feedItem.setItemType(NowPlaying.RED_TITLE_ONLY);
                    }
                    // Adds whichever row the branch above left in feedItem: the max volume row or
                    // the delete row.
                    tempList1.add(feedItem);
                    return tempList1;
                }
            }
            catch (Exception e) {
                // A failure on one zone is logged and the search continues with the next one.
                Log.e("MenuFragment", "Failed finding room in loadConfigureThisRoom, " + e.toString());
            }
        }
        // no matching room was found
        MenuFeedItem feedItem = new MenuFeedItem();
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        feedItem.setTitle("Error getting Room information.");
        feedItem.setItemType(NowPlaying.NO_MORE_ICON);
        tempList.add(feedItem);
        return tempList;
    }


    /**
     * Builds three rows per visible room output (ID below 1000): a THIN_SPACER row, an on/off
     * switch holding the zone ID, and a volume offset row. The order matters because
     * updateRoomGroup reads the offset at the index after each switch.
     */
    private ArrayList<MenuFeedItem> loadZonesForZoneGroup(String groupName, int zoneIndex, boolean create) {
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        ArrayList<Integer> listOfZoneIDsInGroup = new ArrayList<>();
        // A new group has no members yet, so the membership lookup is skipped and every switch
        // starts off.
        if (!create)
            listOfZoneIDsInGroup = createListOfZoneIDsInGroup(zoneIndex);
        for (int i=0; i<NowPlaying.zoneIDs.size(); i++) {
            if (!NowPlaying.zoneHiddens.get(i) && (NowPlaying.zoneIDs.get(i) < 1000)) {
                MenuFeedItem feedItem = new MenuFeedItem();
                feedItem.setItemType(NowPlaying.THIN_SPACER);
                tempList.add(feedItem);
                // The result is -1 when this output is not a member of the group.
                int indexOfZoneID = listOfZoneIDsInGroup.indexOf(NowPlaying.zoneIDs.get(i));
                feedItem = new MenuFeedItem();
                feedItem.setTitle(NowPlaying.zoneNames.get(i));
                feedItem.setContextIndex(NowPlaying.zoneIDs.get(i));
                feedItem.setItemType(NowPlaying.SWITCH);
                feedItem.setDisplaySwitch(true);
                feedItem.setIsSwitchOn(create ? false : indexOfZoneID != -1);
                tempList.add(feedItem);
                feedItem = new MenuFeedItem();
                int offset = 0;
                if (!create && indexOfZoneID != -1) {
                    // indexOfZoneID is the member's position in the group info array, so that
                    // entry's stored power-on adjustment seeds the offset. Non-members start at 0.
                    offset = NowPlaying.zoneGroupInfos.get(zoneIndex).optJSONObject(indexOfZoneID).optInt("powerOnVolumeAdjustment");
                }
                feedItem.setTitle(getString(R.string.volume_offset) + " " + offset);
                feedItem.setVolume(offset);
                feedItem.setShortName("VolumeOffset");
                feedItem.setItemType(NowPlaying.VOLUME_CONTROL);
                feedItem.setContextIndex(NowPlaying.zoneIDs.get(i));
                tempList.add(feedItem);
            }
        }
        return tempList;
    }

    /**
     * Collects the zoneId of each entry in the group info at zoneIndex, in array order, so indexOf
     * on the result points back into the same array. Entries that are not JSON objects are
     * skipped.
     */
    private ArrayList<Integer> createListOfZoneIDsInGroup(int zoneIndex) {
        ArrayList<Integer> listOfZoneIDsInGroup = new ArrayList<>();
        for (int i=0; i<NowPlaying.zoneGroupInfos.get(zoneIndex).length(); i++) {
            if (NowPlaying.zoneGroupInfos.get(zoneIndex) != null) {
                JSONObject thisZoneInGroup = NowPlaying.zoneGroupInfos.get(zoneIndex).optJSONObject(i);
                if (thisZoneInGroup != null)
                    listOfZoneIDsInGroup.add(thisZoneInGroup.optInt("zoneId"));
            }
        }
        return listOfZoneIDsInGroup;
    }

    /**
     * Sends the group's membership as a PUT of {"Items":[...]}. Each switched-on row becomes one
     * member, for example
     * {"zoneId":3,"master":false,"keypadLock":false,"volumeAdjustment":-2,"powerOnVolumeAdjustment":-2}.
     */
    private void updateRoomGroup(int zoneID) {
        JSONArray jsonArray = new JSONArray();
        for (int i=0; i<menuList.size(); i++) {
            if (menuList.get(i).getIsSwitchOn()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("zoneId", menuList.get(i).getContextIndex());
                    jsonObject.put("master", false);
                    jsonObject.put("keypadLock", false);
                    // Relies on loadZonesForZoneGroup placing the offset row immediately after
                    // each switch row. The same offset fills both adjustment fields.
                    jsonObject.put("volumeAdjustment", menuList.get(i + 1).getVolume());
                    jsonObject.put("powerOnVolumeAdjustment", menuList.get(i + 1).getVolume());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        JSONObject newZoneInfos = new JSONObject();
        try {
            newZoneInfos.put("Items",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Handed to SendRESTMessageService, so the update is sent in the background without
        // waiting for the reply.
        sendQuickRESTMessage("zonegroups/"+zoneID+"/update", "PUT", newZoneInfos.toString());
    }

    /**
     * One rename row per source, numbered from 1 ("Source 1:" style titles). The switch shows the
     * opposite of Hidden, and contextIndex holds the SourceID.
     */
    private ArrayList<MenuFeedItem> loadConfigureSources() {
        ArrayList<MenuFeedItem> tempList = new ArrayList<>();
        tempList.add(dividerFeedItem);
        for (int i=0; i<NowPlaying.sourcesArray.length(); i++) {
            try {
                JSONObject thisSource = NowPlaying.sourcesArray.optJSONObject(i);
                if (thisSource != null) {
                    MenuFeedItem feedItem = new MenuFeedItem();
                    feedItem.setTitle(getString(R.string.source_settings_sourcetitles)+" "+ (i+1) + ":");
                    feedItem.setItemInfo(thisSource.optString("Name"));
                    feedItem.setIsSwitchOn(!thisSource.optBoolean("Hidden"));
                    feedItem.setItemType(NowPlaying.RENAME);
                    feedItem.setDisplaySwitch(true);
                    // getInt throws when SourceID is missing or not a number. The catch below then
                    // adds a Not available row in place of that source.
                    feedItem.setContextIndex(thisSource.getInt("SourceID"));
                    tempList.add(feedItem);
                }
            }
            catch (Exception e) {
                Log.e("MenuFragment", "Loading room config:" + e.toString());
                MenuFeedItem feedItem = new MenuFeedItem();
                feedItem.setItemType(NowPlaying.NO_MORE_ICON);
                feedItem.setTitle(getString(R.string.not_avail));
                tempList.add(feedItem);
            }
        }
        return tempList;
    }

    private MenuFeedItem addFeedInfoItem(String title, String info, int type) {
        MenuFeedItem feedItem = new MenuFeedItem();
        feedItem.setTitle(title);
        feedItem.setItemInfo(info);
        feedItem.setItemType(type);
        return feedItem;
    }

    /**
     * Appends one LINK_OFF row per array entry, titled by itemName, and marks the entry whose
     * title equals the current selection with a checkmark. An empty or null array gives a single
     * Not available row. The adapter is then rebuilt so the new rows show.
     */
    private void loadIndividualRegionOrLanguageLists(JSONArray arrayName, String itemName, JSONObject currentItem) {
        if (arrayName != null && arrayName.length() > 0) {
            String currentlySelectedItemName = getString(R.string.not_avail);
            // With no current item, the comparison text stays as the Not available string, so
            // normally no row gets the checkmark.
            if (currentItem != null && !currentItem.equals(""))
                currentlySelectedItemName = currentItem.optString(itemName);
            for (int i=0; i<arrayName.length(); i++) {
                MenuFeedItem feedItem = new MenuFeedItem();
                try {
                    JSONObject thisItem = arrayName.optJSONObject(i);
                    if (thisItem != null) {
                        feedItem.setTitle(thisItem.optString(itemName));
                        // The current selection is matched by its displayed text, and its position
                        // is saved for updateRegionOrLanguage.
                        if (feedItem.getTitle().equals(currentlySelectedItemName)) {
                            feedItem.setIsSwitchOn(true);
                            feedItem.setShortName("CheckMark");
                            indexOfCurrentItem = i;
                        }
                        feedItem.setItemType(NowPlaying.LINK_OFF);
                    }
                }
                catch (Exception e) {
                    feedItem.setTitle(getString(R.string.not_avail));
                    feedItem.setItemType(NowPlaying.NO_MORE_ICON);
                    Log.e("MenuFragment", "Loading room config:" + e.toString());
                }
                menuList.add(feedItem);
            }
        } else {
            MenuFeedItem feedItem = new MenuFeedItem();
            feedItem.setTitle(getString(R.string.not_avail));
            feedItem.setItemType(NowPlaying.NO_MORE_ICON);
            menuList.add(feedItem);
        }
        // The rows arrive after onCreateView has already created an adapter, so a new one is built
        // over the filled list.
        createAdapter();
    }

    /**
     * Row that currently carries the checkmark. It is set while the list loads and moved on each
     * selection, so only one row stays checked.
     */
    int indexOfCurrentItem = 0;
    /**
     * Posts the chosen value to the command path, e.g. "settings/countries/" plus the encoded
     * CountryCode of the tapped entry, then moves the checkmark from the old row to the tapped
     * one. Errors, including a null list, are logged and leave the rows unchanged.
     */
    private void updateRegionOrLanguage(JSONArray listType, String command, String paramName, int position) {
        try {
            JSONObject thisItem = listType.optJSONObject(position);
            if (thisItem != null) {
                sendQuickRESTMessage(command + Uri.encode(thisItem.optString(paramName)), "POST", "");
                menuList.get(indexOfCurrentItem).setShortName("");
                menuList.get(indexOfCurrentItem).setIsSwitchOn(false);
                indexOfCurrentItem = position;
                menuList.get(position).setShortName("CheckMark");
                menuList.get(position).setIsSwitchOn(true);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("MenuFragment", "Error selecting command :" + e.toString());
        }
    }

    /**
     * These fields are filled on the background thread and read in onPostExecute, which runs after
     * doInBackground finishes.
     */
    JSONArray regions;
    JSONObject currentRegion;
    /**
     * Fetches the country list sorted by CountryName, plus the current country, then builds the
     * checked list on the UI thread.
     */
    private class GetRegions extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            JSONArray rawRegions = getSelectionItems("settings/countries", "Countries");
            regions = sortJSONArray(rawRegions, "CountryName");
            currentRegion = getCurrentItem("settings/countries/current");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!GR.isCancelled())
                loadIndividualRegionOrLanguageLists(regions, "CountryName", currentRegion);
        }
    }

    JSONArray timeZones;
    JSONObject currentTimeZone;
    /**
     * Time zones are shown in the server's order, unsorted, and matched by Name.
     */
    private class GetTimeZones extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            timeZones = getSelectionItems("settings/timezones", "TimeZones");
            currentTimeZone = getCurrentItem("settings/timezones/current");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!GTZ.isCancelled())
                loadIndividualRegionOrLanguageLists(timeZones, "Name", currentTimeZone);
        }
    }

    JSONArray alraRiaLanguages;
    JSONObject currentAlraRiaLanguage;
    /**
     * Controller languages are listed unsorted, in the server's order, and matched by DisplayName.
     */
    private class GetAlraRiaLanguages extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            alraRiaLanguages = getSelectionItems("settings/languages", "Languages");
            currentAlraRiaLanguage = getCurrentItem("settings/languages/current");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!GCTL.isCancelled())
                loadIndividualRegionOrLanguageLists(alraRiaLanguages, "DisplayName", currentAlraRiaLanguage);
        }
    }

    JSONArray musicServicesLanguages;
    JSONObject currentMusicServicesLanguage;
    /**
     * Music service languages are sorted by the DisplayName1 key before they are displayed.
     */
    private class GetMusicServicesLanguages extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            JSONArray rawMusicServiceLanguages = getSelectionItems("settings/musicservices/languages", "Languages");
            musicServicesLanguages = sortJSONArray(rawMusicServiceLanguages, "DisplayName1");
            currentMusicServicesLanguage = getCurrentItem("settings/musicservices/languages/current");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!GMSL.isCancelled())
                loadIndividualRegionOrLanguageLists(musicServicesLanguages, "DisplayName", currentMusicServicesLanguage);
        }
    }

    /**
     * Fetches command with a plain request and returns the array stored under itemName. It returns
     * null on any failure: a request error, a reply that is not a JSON object, or a missing key.
     */
    private JSONArray getSelectionItems(String command, String itemName) {
        CTREST ctrest = new CTREST();
        JSONArray array;
        try {
            String json = ctrest.getRESTData(command, "", "");
            JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
            array = jsonObject.optJSONArray(itemName);
        }
        catch (Exception e) {
            e.printStackTrace();
            array = null;
        }
        return array;
    }

    /**
     * Returns the parsed reply as a JSON object, or null when the request fails or the reply is
     * not an object.
     */
    private JSONObject getCurrentItem(String command) {
        CTREST ctrest = new CTREST();
        try {
            String json = ctrest.getRESTData(command, "", "");
            return (JSONObject) new JSONTokener(json).nextValue();
        }
        catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new array holding the same objects, sorted by the string under sortBy.
     * String.compareTo orders by UTF-16 code units, so capitals sort before lowercase: "Zambia"
     * comes before "albania". A null input gives null.
     */
    private JSONArray sortJSONArray(JSONArray oldArray, String sortBy) {
        JSONArray array;
        if (oldArray != null) {
            array = new JSONArray();
            List<JSONObject> jsonValues = new ArrayList<>();
            for (int i = 0; i < oldArray.length(); i++)
                jsonValues.add(oldArray.optJSONObject(i));
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String valA = "";
                    String valB = "";
                    try {
                        valA = (String) a.get(sortBy);
                        valB = (String) b.get(sortBy);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return valA.compareTo(valB);
                }
            });

            for (int i = 0; i < oldArray.length(); i++)
                array.put(jsonValues.get(i));
        } else
            array = null;
        return array;
    }

    /**
     * Sorts in place by ascending zone ID and returns the same list, so IDs 5, 0, 2 become 0, 2,
     * 5.
     */
    private ArrayList<MenuFeedItem> sortWiredRooms(ArrayList<MenuFeedItem> wiredRooms) {
        Collections.sort(wiredRooms, new Comparator<MenuFeedItem>(){
            int valA = 0;
            int valB = 0;
            @Override
            public int compare(MenuFeedItem a, MenuFeedItem b) {
                        valA = a.getContextIndex();
                        valB = b.getContextIndex();
                return valA-valB;
            }
        });
        return wiredRooms;
    }


    /**
     * Lets callers outside this class rebuild the root menu from the current NowPlaying state.
     */
    public void refreshTopMenu() {
        menuList.clear();
        menuList.addAll(loadTopMenu());
        adapter.notifyDataSetChanged();
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * When this menu was opened by a parent that expects a refresh, pausing reports back through
     * the parent's onActivityResult, which then reloads its own list.
     */
    @Override
    public void onPause() {
        super.onPause();
        NowPlaying.dbg("Sched", "onPause");
        if ((getTargetRequestCode() == SCHEDULE_ITEMS_REQUEST) || (getTargetRequestCode() == LEAVING_TOP_REQUEST) || (getTargetRequestCode() == GETTING_NEW_REGION_INFO) || (getTargetRequestCode() == GETTING_ROOMS_SETTINGS) || (getTargetRequestCode() == GETTING_ROOMS_IN_GROUP)) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    /**
     * Set in onAttach. onHomeMenu(true) asks the host to find a server; false closes the menu
     * after an action.
     */
    OnHomeMenuListener homeCallback;
    public interface OnHomeMenuListener {
        void onHomeMenu(boolean findServer);
    }

    /**
     * Cancels every stored task that is not already cancelled. The handlers that check their
     * stored task's flag then leave the list alone if the task finishes late.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((PO != null) && !PO.isCancelled()) {
            PO.cancel(true);
        }
        if ((CFSPW != null) && !CFSPW.isCancelled()) {
            CFSPW.cancel(true);
        }
        if ((RR != null) && !RR.isCancelled()) {
            RR.cancel(true);
        }
        if ((RRL != null) && !RRL.isCancelled()) {
            RRL.cancel(true);
        }
        if ((CRG != null) && !CRG.isCancelled()) {
            CRG.cancel(true);
        }
        if ((DRG != null) && !DRG.isCancelled()) {
            DRG.cancel(true);
        }
        if ((GMS != null) && !GMS.isCancelled()) {
            GMS.cancel(true);
        }
        if ((GR != null) && !GR.isCancelled()) {
            GR.cancel(true);
        }
        if ((GTZ != null) && !GTZ.isCancelled()) {
            GTZ.cancel(true);
        }
        if ((GCTL != null) && !GCTL.isCancelled()) {
            GCTL.cancel(true);
        }
        if ((GMSL != null) && !GMSL.isCancelled()) {
            GMSL.cancel(true);
        }
    }


    /**
     * Reloads the server settings in the background, then rebuilds the Region rows from
     * NowPlaying.
     */
    private class RefreshRegionsLanguages extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            CTREST rest = new CTREST();
            rest.loadSettingsInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!RRL.isCancelled()) {
                menuList.clear();
                menuList.addAll(loadRegion());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reloads zones in the background and passes the menu name through as the result, which picks
     * the list to rebuild.
     */
    private class RefreshRooms extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            CTREST rest = new CTREST();
            rest.loadZones();
            return args[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (!RR.isCancelled() && !result.equals("Back")) {
                menuList.clear();
                if (result.equals("Wake"))
                    menuList.addAll(loadWakeMenuRooms());
                else if (result.equals("Top"))
                    menuList.addAll(loadTopMenu());
                else if (result.equals("Configure Rooms"))
                    menuList.addAll(loadConfigureRooms());
                else if (result.equals("Room"))
                    menuList.addAll(loadConfigureThisRoom(mPreviousPosition));
                adapter.notifyDataSetChanged();
                mRecyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Sends the power-off command, then closes the menu through the host.
     */
    private class PowerOff extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            CTREST rest = new CTREST();
            rest.getRESTData(args[0], "", "");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            homeCallback.onHomeMenu(false);
        }
    }

    /**
     * args[0] is the password path and args[1] the request body, sent as a DELETE. A Result of
     * true clears the stored password, so the rebuilt settings list drops its removal row. The
     * server's message, or "Unknown Error", is shown as a toast.
     */
    private class RemovePW extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            CTREST rest = new CTREST();
            String result = rest.getRESTData(args[0], "DELETE", args[1]);
            if (result != null) {
                try {
                    return (JSONObject) new JSONTokener(result).nextValue();
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String toastMessage;
            if (result == null)
                toastMessage = "Unknown Error";
            else if (result.optBoolean("Result", false)) {
                NowPlaying.settingsPassword = "";
                toastMessage = result.optString("SuccessMessage", "");
            }
            else
                toastMessage = result.optString("ErrorMessage", "Unknown Error");

            Toast toast = Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT);
            toast.show();
            menuList.clear();
            menuList.addAll(loadSettingsMenuList());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the server whether a settings password exists. If it does, the verify screen opens with
     * GET_SETTINGS_PASSWORD as its target and its answer decides the next step; otherwise the
     * settings list is shown at once.
     */
    private class CheckForSettingsPW extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... args) {
            CTREST rest = new CTREST();
            String result = rest.getRESTData("system/password/available/SettingsPassword", "", "");
            if (result != null) {
                try {
                    return (JSONObject) new JSONTokener(result).nextValue();
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if ((result != null) && result.optBoolean("Result", false)) {
                SettingsVerifyPasswordFragment settingsVerifyPasswordFragment = new SettingsVerifyPasswordFragment();
                settingsVerifyPasswordFragment.setTargetFragment(MenuFragment.this, GET_SETTINGS_PASSWORD);
                getFragmentManager().beginTransaction()
                        .add(R.id.menu_frame, settingsVerifyPasswordFragment, "More Menu")
                        .addToBackStack(null).commit();
            }
            else {
                menuList.clear();
                menuList.addAll(loadSettingsMenuList());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches configured accounts and available services into NowPlaying. The UI step then builds
     * either the account list or the add-account list, depending on menuType.
     */
    private class GetMusicServices extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            NowPlaying.configuredServices = getSelectionItems("settings/musicservices/accounts/configured", "Accounts");
            NowPlaying.availableServices = getSelectionItems("settings/musicservices/available", "Services");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!GMS.isCancelled()) {
                menuList.add(dividerFeedItem);
                if (menuType.equals("Music Services")) {
                    if (NowPlaying.configuredServices != null) {
                        for (int i = 0; i < NowPlaying.configuredServices.length(); i++) {
                            try {
                                JSONObject thisService = NowPlaying.configuredServices.optJSONObject(i);
                                if (thisService != null) {
                                    JSONObject svcDef = thisService.optJSONObject("SvcDef");
                                    MenuFeedItem feedItem = new MenuFeedItem();
                                    int configSettings = 0;
                                    if (svcDef != null) {
                                        feedItem.setIconUri(svcDef.optString("LogoUri"));
                                        configSettings = svcDef.optInt("ConfigSettings", 0);
                                    }
                                    feedItem.setItemType(NowPlaying.CONFIGURED_SERVICE);
                                    feedItem.setTitle(thisService.optString("Name"));
                                    // "Not authorised" shows only when the service requires
                                    // authentication and the account reports IsAuthorized false; a
                                    // missing flag counts as authorised.
                                    feedItem.setSubTitle((((REQUIRES_AUTHENTICATION & configSettings) == REQUIRES_AUTHENTICATION) && !thisService.optBoolean("IsAuthorized", true)) ? getString(R.string.not_auth) : "");
                                    menuList.add(feedItem);
                                }
                            } catch (Exception e) {
                                Log.e("MenuFragment", "Loading room config:" + e.toString());
                            }
                        }
                        // The first row is always the spacer, so a size above 1 means at least one
                        // account row was added.
                        if (menuList.size() > 1)
                            menuList.add(dividerFeedItem);
                        MenuFeedItem feedItem = new MenuFeedItem();
                        feedItem.setTitle(getString(R.string.add_services));
                        feedItem.setItemType(NowPlaying.LEADING_ICON);
                        feedItem.setIconDrawable(ContextCompat.getDrawable(getContext(), R.drawable.add));
                        menuList.add(feedItem);
                    }
                }
                else if (menuType.equals("Add Music Account")) {
                    if (NowPlaying.availableServices != null) {
                        for (int i = 0; i < NowPlaying.availableServices.length(); i++) {
                            try {
                                JSONObject thisService = NowPlaying.availableServices.optJSONObject(i);
                                if (thisService != null) {
                                    MenuFeedItem feedItem = new MenuFeedItem();
                                    feedItem.setItemType(NowPlaying.MUSIC_SERVICE);
                                    feedItem.setTitle(thisService.optString("Name"));
                                    feedItem.setIconUri(thisService.optString("LogoUri"));
                                    feedItem.setItemInfo(thisService.optString("Description"));
                                    feedItem.setSubTitle(thisService.optString("Requisite", "None"));
                                    // Each row keeps its index into availableServices so the
                                    // chosen service can be found again.
                                    feedItem.setContextIndex(i);
                                    menuList.add(feedItem);
                                }
                            } catch (Exception e) {
                                Log.e("MenuFragment", "Loading room config:" + e.toString());
                            }
                        }
                    }
                }
                createAdapter();
            }
        }
    }

    /**
     * Calls the delete path with a plain request and then backs out of the room screen.
     */
    private class DeleteRoomGroup extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            CTREST ctrest = new CTREST();
            ctrest.getRESTData(args[0], "", "");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ((NowPlaying) getActivity()).onBackPressed();
        }
    }

    /**
     * Creates a group named "New Room Group" and shows a rename row plus a member switch and
     * offset for each visible output. Done then saves the members to the new group's zone ID.
     */
    private class CreateRoomGroup extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... args) {
            CTREST ctrest = new CTREST();
            int groupZoneID = ctrest.createZoneGroup(Uri.encode("New Room Group"), false);
            return groupZoneID;
        }

        @Override
        protected void onPostExecute(final Integer groupZoneID) {
            if (!CRG.isCancelled()) {
                menuRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateRoomGroup(groupZoneID);
                        ((NowPlaying) getActivity()).onBackPressed();
                    }
                });
                MenuFeedItem feedItem = new MenuFeedItem();
                feedItem.setTitle(getString(R.string.room_settings_room_group_name));
                feedItem.setItemInfo("New Room Group");
                feedItem.setItemType(NowPlaying.RENAME);
                feedItem.setContextIndex(groupZoneID);
                menuList.add(feedItem);
                // create is true, so every switch starts off and no group info is read; the index
                // argument is not used.
                menuList.addAll(loadZonesForZoneGroup(getString(R.string.new_group_name), 0, true));
            }
            createAdapter();
        }
    }

    /**
     * Sends a request through SendRESTMessageService without waiting for a reply. Type is omitted
     * when empty; Data and Message are always set.
     */
    void sendQuickRESTMessage(String message, String typeOfREST, String data) {
        Intent intent = new Intent(getContext(), SendRESTMessageService.class);
        if (!typeOfREST.equals(""))
            intent.putExtra("Type", typeOfREST);
        intent.putExtra("Data", data);
        intent.putExtra("Message", message);
        getContext().startService(intent);
    }

    /**
     * Formats a time using the device's 12/24-hour setting. In 24-hour mode 7:05 gives "07:05". In
     * 12-hour mode hour 0 gives "12:05 AM", hour 12 gives "12:05 PM", and hour 13 gives "1:05 PM".
     */
    String timeAdjust(int h, int m) {
        boolean is24Hour = DateFormat.is24HourFormat(getActivity());
        if (is24Hour)
            return h >= 10 ? String.valueOf(h) + ":" + pad(m) : "0" + String.valueOf(h) + ":" + pad(m);
        else if (h >= 12)
            return (h != 12 ? h - 12 : h) + ":" + pad(m) + " PM";
        else
            return (h == 0 ? 12 : h) + ":" + pad(m) + " AM";
    }
    /**
     * Zero-pads to two digits: 5 gives "05", and 30 stays "30".
     */
    private static String pad(int m) {
        return m >= 10 ? String.valueOf(m) : "0" + String.valueOf(m);
    }
    String convertDaysOfWeekToString(int daysOfTheWeek) { // convert the integer bit mask of daysOfTheWeek to days of the week

        String scheduledDays;
        // Bit i stands for entry i of R.array.days_of_week. 62 (bits 1 to 5), 65 (bits 0 and 6)
        // and 127 (all seven) get named phrases instead of a list.
        if (daysOfTheWeek == 62)
            scheduledDays = getString(R.string.weekdays);
        else if (daysOfTheWeek == 65)
            scheduledDays = getString(R.string.weekend);
        else if (daysOfTheWeek == 127)
            scheduledDays = getString(R.string.alldays);
        else {
            scheduledDays = "";
            String[] days = getResources().getStringArray(R.array.days_of_week);
            // Tests the lowest bit, then shifts right once for each day. Mask 5 (binary 101) gives
            // the first and third day names, each followed by a space.
            for (int i = 0; i < days.length; i++) {
                if ((daysOfTheWeek & 1) == 1)
                    scheduledDays += days[i] + " ";
                daysOfTheWeek >>= 1;
            }
        }
        return scheduledDays;
    }
}
