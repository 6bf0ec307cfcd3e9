/*
 * Drives the main playback screen of a remote control for a networked music system. onCreate reads
 * saved settings from two preference stores and wires up the toolbar, menu drawer, power button
 * and volume button. onStart registers a queue broadcast receiver and starts a background loop
 * that queries the server through CTREST, sleeping REFRESH_PERIOD between passes, and hands string
 * tags back to the UI thread. Those tags lead to updateUI, which picks the content fragment from
 * power and sourceType, or to the setup, message and queue actions. The static fields hold the
 * system state that updateUI reads; because they are static, other classes can reach them and they
 * are kept across activity recreation. onStop cancels the loop and unregisters the receiver.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the fragment callbacks that unwind the back stack. Closing select music clears the
 * stack, select music's home returns to the entry recorded in selectMusicFragID, and the menu's
 * home clears the stack and can restart setup.
 */
public class NowPlaying extends AppCompatActivity implements SelectMusicFragment.OnCloseSelectMusicListener,
        SelectMusicFragment.OnHomeSelectMusicListener, MenuFragment.OnHomeMenuListener{

    /**
     * Compared with the stored Previous App Major Version. While the stored value is lower and the
     * server cannot be reached, polling shows the update message instead of reopening setup.
     */
    static final int APP_MAJOR_VERSION = 4;
    static String AlraRiaVersion;
    static String RESTVersion;

    /**
     * demo switches onCreate to the Demo preference keys and makes polling ping the server. debug
     * and info gate the dbg and info log helpers below.
     */
    static boolean demo = false;
    static boolean emulator = false;
    static boolean debug = false; //For debugging performance
    static boolean info = false; // For debugging performance
    /**
     * Starts true, so the first connected poll publishes updateUI even when no zone status has
     * changed. The loop clears it once it publishes, and onResume sets it again so that returning
     * to the screen redraws everything.
     */
    static boolean forceUIUpdate = true;
    static String zoneStatusChangeTest = "";

    static String settingsPassword = "";
    static boolean displayHowToSpotify = true;
    /**
     * Back stack id used when the drawer closes. -1 means no id is recorded, and the pop is then
     * skipped.
     */
    static int menuFragTopID = -1;
    static int previousAppMajorVersion = 0;
    static String language = "en-us";

    /**
     * initialized gates the connected branch of the polling loop, so no UI update, system info
     * request or playlist fetch runs until it is true.
     */
    static boolean initialized = false;
    static boolean isWOLActive = false;
    static String serverName = "";
    static int RESTMajorVersion = 1;
    static int RESTMinorVersion = 1;
    static String macAddress = "";
    /**
     * Holds the last address saved under Wake On Lan Address. The loop compares it with macAddress
     * and writes any new value back to preferences, so the stored address follows what the server
     * reports.
     */
    static String wolMacAddr = "";
    static int volumeOffsetMin = -40;
    static int volumeOffsetMax = 40;
    static String messageID =  "";
    static int balance = 0;
    static int bass = 0;
    static boolean dnd = false;
    static boolean enableMuteOrPage = true;
    static int enabledSources = -1;
    static int fixedVolume = 40;
    static boolean fixedVolumeEnabled = false;
    static boolean zoneHidden = false;
    static boolean keypadLock = false;
    static boolean loudness = false;
    static boolean masterMode = false;
    public static int maxVolume = 100;
    static boolean mute = false;
    static String zoneName = "";
    static int pageVolume = 40;
    static boolean partyMode = false;
    /**
     * A boxed Boolean used as a plain flag. The power button flips it before sending the command,
     * and updateUI shows the off screen whenever it is false.
     */
    static Boolean power = false;
    static int powerOnVolume = 40;
    static boolean resetPowerOnVolume = false;
    /**
     * When true, the on-screen volume button opens VolLinkedHandler and updateUI shows the link
     * icon.
     */
    static boolean shared = false;
    static String sharedRoomID = "";
    static int zoneSource = 0;
    static int treble = 0;
    static int volume = 0;
    static int volumeControlType = 0;
    static int volumeIncrement;
    static int volumeMaximum;
    static int volumeMinimum;
    static int EQIncrement;
    static int EQMaximum;
    static int EQMinimum;

    /**
     * Per-zone details kept in separate lists. They are public and static, so other screens can
     * read them without a reference to this activity.
     */
    public static ArrayList<Integer> zoneIDs = new ArrayList<>();
    public static ArrayList<Boolean> zoneHiddens = new ArrayList<>();
    public static ArrayList<String> zoneNames = new ArrayList<>();
    public static ArrayList<Boolean> zonePowers = new ArrayList<>();
    public static ArrayList<String> zoneSharedRoomIDs = new ArrayList<>();
    public static ArrayList<Integer> zoneSources  = new ArrayList<>();
    public static ArrayList<Integer> zoneVolumes  = new ArrayList<>();
    public static ArrayList<Integer> zoneMaxVols  = new ArrayList<>();
    public static ArrayList<JSONArray> zoneWakeScheds = new ArrayList<>();
    public static ArrayList<JSONArray> zoneGroupInfos = new ArrayList<>();

    static String sourceName = "Source";
    static int mediaTypesSupported = 0;

    /**
     * sourceType decides which content fragment updateUI shows, matched against the _TYPE
     * constants below.
     */
    static int sourceID = 0;
    static int sourceType = 0;
    static boolean hidden = false;
    public static ArrayList<String> sourceNames = new ArrayList<>();
    static ArrayList<Integer> sourceTypes = new ArrayList<>();
    public static ArrayList<Integer> sourceIDs = new ArrayList<>();
    static ArrayList<JSONArray> displayInfos = new ArrayList<>();
    static ArrayList<Integer> sourceStatuses = new ArrayList<>();
    static JSONObject sourceJson;
    static JSONArray sourcesArray;

    static int controls = 0;

    static int controllerFeatures;
    public static final String PREFS_NAME = "CTPrefsFile";

    //Setup information
    public static String serverIP = "";
    /**
     * The port is kept as a String. In demo mode onCreate converts the stored integer with
     * String.valueOf, so for example 8735 becomes "8735".
     */
    public static String serverPort = "8735";
    public static final String standardRESTPort = "8735";

    //Track Info for UI
    static int status;      //Playing, Paused, or Stopped
    /**
     * status holds STOPPED, PAUSED or PLAYING. updateUI moves the queue index only while status is
     * not STOPPED.
     */
    static int currProgress;
    /**
     * queueCount is the count reported for the queue. Both the loop and updateUI ask for a reload
     * when it differs from the size of qItemsList.
     */
    static int queueCount = 0;
    static int queueSongIndex = 0;
    static boolean isQueueInEditMode = false;
    static int repeatMode = 0;
    static boolean shuffleMode = false;
    static int sourceLockedByZoneID = 0;
    static boolean slideShowAvailable = false;
    static int flags = 0;
    static String songID;
    static String songTitle = "";
    static String albumName;
    static int track;
    static String artists;
    static String genres;
    static int rating;
    static String artworkURI = "";
    static String coverArtPath;
    static String released;
    static int duration = 0;
    static int songType;
    static int bitRate;
    static int listenerCount;
    static String stationName;
    static String stationFrequency;
    static String stationBand;
    static String stationDescription;
    static String stationSlogan;
    static int nextSongFlags = 0;
    static String nextSongTitle = "";
    static String nextSongArtworkURI = null;
    static String nextSongID;
    static String nextSongAlbumName = "";
    static int nextSongTrack;
    static String nextSongArtists = "";
    static String nextSongGenres;
    static int nextSongRating;
    static int nextSongDuration = 0;
    static String nextSongReleased;
    static int nextSongType;
    static int nextSongBitRate;
    static int nextSongListenerCount;
    static String nextSongStationName;
    static String nextSongStationFrequency;
    static String nextSongStationBand;
    static String nextSongStationDescription;
    static String nextSongStationSlogan;
    static List<QueueFeedItem> qItemsList = new ArrayList<>();
    static Map<String, Bitmap> mapOfSmallCoverArts = new HashMap<>();


    int id;

    /**
     * Values from the previous updateUI. currentNextSong and currentSongName start empty, so the
     * first comparison with real titles shows a change.
     */
    static int currentSource = -1;
    static String currentNextSong = "";
    static String currentSongName = "";
    //Polling interval
    static final long REFRESH_PERIOD = 1000;

    //playlists
    public static JSONArray CTPlaylists;
    /**
     * Refilled on each connected pass that passes the initialized and change test: CTPlaylists
     * comes from getCTPlaylists(false, false) and this list from getCTPlaylists(true, false).
     */
    public static JSONArray appendablePlaylists;

    /**
     * The zone being controlled, loaded from Last Zone in onCreate. It is built into command
     * paths, for example zones/3?power=true when zoneID is 3.
     */
    static int zoneID = 0;
    static int zone = 0;
    static JSONArray zonesArray;
    static JSONArray availableServices;
    static JSONArray configuredServices;

    static boolean licenseValid;
    static boolean lockRoomSelection;
    static boolean useCoverArtInAlbumSearch = false;

    static String noMusic = "No Music";
    static String ok = "OK";
    static String cancel = "Cancel";
    static String yes = "Yes";
    static String no = "No";

    /**
     * The sourceType seen by the previous updateUI. During the next call it shows whether the
     * source was already a media player before this update.
     */
    static int currentDevice = 0;
    static JSONArray displayInfo;
    /**
     * These query fragments start with '&', so they are appended after an existing query string.
     * The icon size, 80 by 80, matches ICON_WIDTH and ICON_HEIGHT.
     */
    static final String ICON_COVER_ART_TRANSFORM = "&Transform=1&Width=80&Height=80";
    static final String COVER_ART_TRANSFORM = "&Transform=1&Width=300&Height=300";
    static final int ICON_HEIGHT = 80;
    static final int ICON_WIDTH = 80;

    //Connection Variables
    static boolean connected = false;               // Is the music system (AlraRia, CasaServer) online
    static boolean taskCompleted;               //Has a device specific async job completed (queue download for example)
    static String taskName;                     // Name of last executed  async task
    static int taskProgress = 0;                //Progress of last executed async task
    private int currentZone = -1;               //used to determine if zone is in the process of changing
    boolean returnFromSleep = false;
    /**
     * Static, so it outlives recreation of the activity. Once a show has succeeded, polling stops
     * opening the update message again.
     */
    static boolean showingUpdateMessage;

    //Number of metadata lines
    public static int NO_OF_METADATA_LINES = 4;

    static boolean zoneChanged = false;

    static String serviceLogoURI;

    static JSONArray wakeSched;


    //Language information
    static JSONObject jsonLanguage;
    static JSONObject jsonCountry;
    static JSONObject jsonMusicServicesLanguage;
    static JSONObject jsonTZ;

    //Help Messages
    static String messageTitle;
    static String messageBody;
    static int messageDuration;
    static int messageButtons;

    static boolean sleepEnabled = false;
    static boolean isSystemSleepEnabled = false;
    static boolean wakeupEnabled = false;
    static boolean disableReturnFromSleep = false;
    ConnectivityManager connManager ;
    ImageButton powerButton;
    ImageButton volumeButton;
    View qFragmentView;
    ImageView linkIcon;
    ActionBar actionBar;
    AsyncTask<Void, String, Void> CTP;

    Timer timer ;
    boolean oldShuffleMode = false;

    //Auto adjust wifi
    static boolean wifiAutoOn;
    static boolean wifiAutoOff;
    static boolean wifiWasOff;
    /**
     * False from onSaveInstanceState until the next onCreate or onResume. Every back stack pop and
     * the power icon refresh check it, because popping fragments after state is saved throws
     * IllegalStateException.
     */
    boolean allowPop = true;

    //Screen Orientation
    static boolean isPortrait;

    /**
     * Item layout kinds, numbered 0 to 16 with no gaps.
     */
    static final int BLANK = 0;
    static final int DEFAULT = 1;
    static final int BLUE_TITLE = 2;
    static final int NO_MORE_ICON = 3;
    static final int LEADING_ICON = 4;
    static final int LINK_OFF = 5;
    static final int LINK_ON = 6;
    static final int INFO = 7;
    static final int TITLE_AND_INFO = 8;
    static final int RED_TITLE_ONLY = 9;
    static final int SWITCH = 10;
    static final int RENAME = 11;
    static final int LEADING_ICON_AND_MORE = 12;
    static final int VOLUME_CONTROL = 13;
    static final int MUSIC_SERVICE = 14;
    static final int CONFIGURED_SERVICE = 15;
    static final int THIN_SPACER = 16;

    /**
     * Source kinds set as powers of two. updateUI matches sourceType against them exactly, so a
     * value such as 0 or 3 falls to its default case.
     */
    static final int UNKNOWN_TYPE = 0;
    static final int MEDIA_PLAYER_TYPE = 1;
    static final int TUNER_TYPE = 2;
    static final int EXTERNAL_DEVICE_TYPE = 4;
    static final int BROWSER_CONTROLLED_TYPE = 8;

    static final int URL_LONG_TIMEOUT = 5000;

    /**
     * Values of status. updateUI treats any value other than STOPPED as active.
     */
    static final int STOPPED = 0;
    static final int PAUSED = 1;
    static final int PLAYING = 2;

    //Volume control type (from AlraRiaREST)
    static final int SUPPORT_LOUDNESS_COMPENSATION = 0x0001;
    /**
     * Each flag is a distinct single bit, so several can be combined in one mask and tested with
     * &. For example, 0x0001 | 0x0040 marks both loudness compensation and maximum volume.
     */
    static final int SUPPORT_HARDWARE_MASTER_MODE = 0x0002;
    static final int SUPPORT_HARDWARE_PARTY_MODE = 0x0004;
    static final int SUPPORT_HARDWARE_DND = 0x0008;
    static final int SUPPORT_HARDWARE_KEYPAD_LOCK = 0x0010;
    static final int SUPPORT_MAXIMUM_VOLUME = 0x0040;
    static final int SUPPORT_POWER_ON_VOLUME = 0x0020;
    static final int SUPPORT_RESET_VOLUME_ON_POWER = 0x0080;
    static final int SUPPORT_PAGE_VOLUME = 0x0100;
    static final int SUPPORT_MUTE_OR_PAGING = 0x0200;

    static final int SUPPORT_EQ_SETTINGS = 0x4000;
    static final int SUPPORT_BALANCE_SETTING = 0x8000;
    static final int SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY = 0x2000;
    static final int SUPPORT_ADD_REMOVE_ZONES = 0x40000000;

    //context menu values
    static final int CONTEXT_MENU = 8;
    /**
     * onActivityResult compares ADD_PLAYLIST_NAME with the result code, not the request code.
     */
    static final int ADD_PLAYLIST_NAME = 8;
    static final int RENAME_PLAYLIST = 9;

    //Handle returns
    static final int NEW_IP = 2;
    /**
     * SYSTEM_SETUP_ACTIVITY is the request code used when setup is opened. NEW_IP is a result that
     * setup can return to make the app relaunch itself.
     */
    static final int RENAME_PLAYLIST_ACTIVITY = 7;
    static final int PLAYLIST_NAME_ACTIVITY = 11;
    static final int SYSTEM_SETUP_ACTIVITY = 10;
    static final int RESULT_ZONE_CHANGE = 5;

    static HashMap<String, String> contextMenuItems;
    static boolean upDatingOnStart;

    static JSONObject zoneJson ;
    /**
     * Registered in onStart and unregistered in onStop, so queue broadcasts reach this screen only
     * while it is started.
     */
    private ResponseReceiver receiver;

    /**
     * These are instance fields, so they start null in a recreated activity. onStart finds any
     * surviving fragments again by tag, and updateUI nulls the ones it removes.
     */
    Fragment queueFrag;
    Fragment mediaPlayerFrag;
    Fragment tunerFrag;
    Fragment unknownFrag;

    /**
     * offFragID receives the commit id of the off screen transaction. selectMusicFragID is the
     * entry that onHomeSelectMusic returns to.
     */
    static int offFragID;
    static int playlistsChangedID;
    static int selectMusicFragID;
    static int changeMetaDataID;
    static int changeQueueID;
    static int changeSlideShowID;
    static int configChangedID;

    /**
     * The loop clears sessionID when it reopens setup after the connection is lost.
     */
    static String sessionID;
    static String clientID;
    static String demoHostName;
    static String demoIP;
    static int demoPortNumber;
    static int demoImagePortNumber;
    static int demoSettingsPortNumber;
    static String demoId;
    static String demoName;
    static String demoSeed;
    static String demoPoolName;

    static boolean isShared;
    public DrawerLayout menuDrawerLayout;
    FrameLayout menuFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allowPop = true;

        Log.d("NowPlaying", "onCreate");

        setContentView(R.layout.activity_main);

        qFragmentView = findViewById(R.id.queue_fragment);
        // The queue pane is always shown in landscape, but only on demand in portrait, as
        // showQueueFrame acts only when isPortrait is true.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            qFragmentView.setVisibility(View.VISIBLE);
            isPortrait = false;
        } else {
            qFragmentView.setVisibility(View.INVISIBLE);
            isPortrait = true;
        }

        // Restores the connection flag and the last drawn zone. If the restored currentZone equals
        // zoneID, the next updateUI does not treat its first draw as a zone change.
        if ( savedInstanceState != null ) {
            connected = savedInstanceState.getBoolean("Connected?", false);
            currentZone = savedInstanceState.getInt("Current Zone", -1);
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        linkIcon = (ImageView) findViewById(R.id.link_icon);

        findViewById(R.id.locator).setVisibility(View.GONE);

        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mode 0 is MODE_PRIVATE. Connection and demo details come from this named store, while
        // the Wi-Fi and room lock switches come from the default preference store below.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        previousAppMajorVersion = settings.getInt("Previous App Major Version", 0);
        zoneID = settings.getInt("Last Zone", 0);
        demo = settings.getBoolean("Demo", false);
        displayHowToSpotify = settings.getBoolean("Display How To Spotify", true);
        // In demo mode the server address and ports are read from the Demo keys, and the saved
        // integer port is converted to the String form serverPort uses. Otherwise the saved server
        // IP and name are used.
        if (demo) {
            demoId = settings.getString("Demo ID", "");
            demoSeed = settings.getString("Demo Seed", "");
            demoName = settings.getString("Demo Name", "");
            demoHostName = settings.getString("Demo Host Name", "");
            serverIP = settings.getString("Demo IP", "255.255.255.255");
            serverPort = String.valueOf(settings.getInt("Demo Port Number", 8735));
            demoImagePortNumber = settings.getInt("Demo Image Port Number", 0);
            demoSettingsPortNumber = settings.getInt("Demo Settings Port Number", 0);
            demoPoolName = settings.getString("Demo Pool Name", "CasaDemoPool");
        } else {
            serverIP = settings.getString("CT Server IP", "255.255.255.255");
            serverName = settings.getString("CT Server Name", "");
        }
        wolMacAddr = settings.getString("Wake On Lan Address", "");
        clientID = settings.getString("Client ID", "");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        wifiAutoOff = prefs.getBoolean("Auto Wifi Off", false);
        wifiAutoOn = prefs.getBoolean("Auto Wifi On", true);
        // checkNetwork may request Wi-Fi on before wifiWasOff is read below.
        if (wifiAutoOn) {
            checkNetwork();
        }
        wifiWasOff = !((WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();

        lockRoomSelection = prefs.getBoolean("Lock Zone", false);
        useCoverArtInAlbumSearch = prefs.getBoolean("Use Album Covers", true);

        menuFrame = (FrameLayout) findViewById(R.id.menu_frame);

        menuDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //set up the drawer toggle

        ActionBarDrawerToggle menuToggle = new ActionBarDrawerToggle(
                this,
                menuDrawerLayout,
                myToolbar,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // If a More Menu is open, closing the drawer pops back to and including the entry
                // menuFragTopID, so the drawer reopens at the top menu.
                Fragment mf = getSupportFragmentManager().findFragmentByTag("More Menu");
                if (allowPop && mf != null && menuFragTopID != -1) {
                    getSupportFragmentManager().popBackStackImmediate(menuFragTopID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                // Hides the queue pane, which only has an effect in portrait, and refreshes the
                // top menu before the open event reaches the base class.
                showQueueFrame(View.INVISIBLE);
                MenuFragment mf = (MenuFragment)
                        getSupportFragmentManager().findFragmentByTag("Menu");
                if (mf != null) {
                    mf.refreshTopMenu();
                }
                super.onDrawerOpened(drawerView);
            }
        };

        menuDrawerLayout.addDrawerListener(menuToggle);
        // A transparent scrim leaves the content behind the open drawer undimmed.
        menuDrawerLayout.setScrimColor(Color.TRANSPARENT);
        actionBar.setHomeAsUpIndicator(R.drawable.reveal);
        actionBar.setDisplayHomeAsUpEnabled(true);
        myToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQueueFrame(View.INVISIBLE);

            }
        });


        //Power button
        powerButton = (ImageButton) findViewById(R.id.power);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRoomsFrame();

                // Changes the icon and the flag at once, without waiting for the server, then
                // sends the new state. Example: with power false, the icon becomes power_on, power
                // becomes true, and zones/<zoneID>?power=true is sent.
                if(power) {
                    powerButton.setImageResource(R.drawable.power_off);
                } else {
                    powerButton.setImageResource(R.drawable.power_on);
                }
                power = !power;
                // Toggle power locally to on/off when button pressed

                sendQuickRESTMessage("zones/" + zoneID + "?power="+power);
            }});

        powerButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Returning true consumes the long press, so no click follows to toggle power. The
                // sleep schedule opens only while power is on.
                if (power) {
                    Intent intent = new Intent(NowPlaying.this, SleepSchedule.class);
                    startActivity(intent);
                }
                return true;
            }});

        //Volume button
        volumeButton = (ImageButton) findViewById(R.id.volume_item_title);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent ;
                // Linked rooms get their own volume handler. The hardware keys in onKeyDown open
                // VolHandler in both cases.
                if (shared) {
                    intent = new Intent(NowPlaying.this, VolLinkedHandler.class);
                } else {
                    intent = new Intent(NowPlaying.this, VolHandler.class);
                }
                startActivity(intent);
            }});

        // Setup is opened with startActivityForResult, so onActivityResult can restart polling,
        // relaunch the app or close this screen depending on the result.
        if (!connected) {
            startSystemSetup();
        }



    }




    /**
     * Closes the drawer first. FLAG_ACTIVITY_CLEAR_TOP clears anything above an existing setup
     * screen in the task, so repeated requests from polling do not stack copies.
     */
    void startSystemSetup() {
        menuDrawerLayout.closeDrawers();
        Intent sysStartIntent = new Intent(NowPlaying.this, SystemStart.class);
        sysStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(sysStartIntent, SYSTEM_SETUP_ACTIVITY);
    }


    //Async task for job service communication with device and updater
    private class AlraRiaPolling extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // Each counter drops by one per pass, and its check fires when the counter was already
            // below zero, after which it resets. getMessageDelay and testCount start at 10, so
            // they fire on passes 12, 24 and so on. pingCount starts at 0, so the first ping goes
            // out on pass 2 and then every 32 passes.
            boolean zoneStatusChanged;
            int getMessageDelay = 10;
            int testCount = 10;
            int pingCount = 0;
            CTREST restMessage = new CTREST();
            boolean isWifiWorking;
            // Settings are loaded once per task. startPolling makes a new task after each cancel,
            // so they are loaded again on every restart.
            restMessage.loadSettingsInfo();
            // Each pass sleeps REFRESH_PERIOD after its work, so the cycle is one second plus
            // request time. Cancellation is noticed either at this check or as an interrupt during
            // the sleep.
            while (!isCancelled()) {
                try {
                    WifiManager wm;
                    WifiInfo info;
                    // Runs on every pass, connected or not. Its result, together with
                    // forceUIUpdate, decides whether the system info and poll requests follow.
                    zoneStatusChanged = restMessage.loadZonesStatusInfo(zoneID);
                    if (testCount-- < 0) {
                        // The Wi-Fi check only feeds a debug log. A network id of -1 means no
                        // configured network is joined.
                        testCount = 10;
                        wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                        isWifiWorking = false;
                        if (wm != null) {
                            info = wm.getConnectionInfo();
                            isWifiWorking = (info != null && wm.isWifiEnabled() && (info.getNetworkId() != -1));
                        }
                        NowPlaying.dbg("NowPlaying", "Did zonesStatus succeed (connected)?" +
                                connected + ", and isWifiWorking:" + isWifiWorking);
                    }
                    if (getMessageDelay-- < 0) {
                        getMessageDelay = 10;
                        // A pending server message is passed to onProgressUpdate, because dialogs
                        // can only be shown from the UI thread.
                        if (restMessage.getMessage()) {
                            publishProgress("showSysMessage");
                        }
                    }
                    // While disconnected, an outdated stored app version brings up the update
                    // message. Otherwise, unless system sleep is enabled, every pass asks to
                    // reopen setup and clears sessionID.
                    if (!connected) {
                        if (previousAppMajorVersion < APP_MAJOR_VERSION) {
                            publishProgress("showUpdateMessage");
                        } else {
                            if (!isSystemSleepEnabled) {
                                NowPlaying.dbg("AlraRia", "WebService Failed Connected, Line 177");
                                publishProgress("Restart Network");
                                NowPlaying.sessionID = "";
                            }
                        }
                    } else {
                        if (initialized &&
                                (zoneStatusChanged || forceUIUpdate)) {
                            // Saved with apply, so the preference write does not block the polling
                            // thread.
                            if (!wolMacAddr.equals(macAddress)) {
                                wolMacAddr = macAddress;
                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("Wake On Lan Address", wolMacAddr);
                                editor.apply();
                            }
                            restMessage.loadSysInfo();
                            // A true result from poll() or a pending force leads to one updateUI.
                            // Because forceUIUpdate is cleared at that point, the next pass
                            // redraws only on a real change.
                            if (restMessage.poll() || forceUIUpdate) {
                                forceUIUpdate = false;
                                publishProgress("updateUI");
                            }
                            CTPlaylists = restMessage.getCTPlaylists(false, false);
                            appendablePlaylists = restMessage.getCTPlaylists(true, false);
                        }
                        // Asks for a queue reload when the local list has items but its size
                        // differs from queueCount, for example 12 items held while 13 are
                        // reported. An empty local list never triggers this.
                        if (initialized && queueCount > 0 && qItemsList.size() > 0 && (queueFrag != null) && (queueCount!=qItemsList.size()) ) {
                            publishProgress("Update Queue");
                        }
                    }


                    // Ping server if in demo mode
                    if (demo) {
                        if (pingCount-- < 0) {
                            pingCount = 30;
                            restMessage.getRemoteData("ping/" + demoId + "/" + clientID);
                        }
                    }
                } catch (Exception e) {
                    Log.e("AlraRia", "Catch at end of WebService loop:" + e.toString());
                }
                try {
                    Thread.sleep(REFRESH_PERIOD);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... request) {
            String name = request[0];
            switch (name) {
                case "updateUI":
                    updateUI();
                    break;
                case "Update Queue":
                    loadQueueFragmentData();
                    dbg("QueueFragment", "Calling loadQueueFragmentData in polling result: Count="+String.valueOf(queueCount)+" Size="+String.valueOf(qItemsList.size()));
                    break;
                case "Restart Network":
                    startSystemSetup();
                    break;
                case "showSysMessage":
                    showSysMessage();
                    break;
                case "showUpdateMessage":
                    // The static showingUpdateMessage guard stops the dialog from being stacked on
                    // every disconnected pass.
                    if (!showingUpdateMessage) {
                        showUpdateMessage();
                    }
                    break;
            }
        }

    }

    /**
     * When debug or info is off these helpers cost only a flag check, though callers still build
     * their message strings.
     */
    public static void dbg(String id, String t) {
        if (debug) {
            Log.d(id, t);
        }
    }

    public static void info(String id, String i) {
        if (info) {
            Log.i(id, i);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("NowPlaying", "onStart");

        // A new receiver is made on each start, because onStop unregisters the previous one.
        IntentFilter filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiver();
        registerReceiver(receiver, filter);

        // startPolling does nothing while a task is running, so calling it both here and after
        // setup does not start two loops.
        startPolling();
        FragmentManager fragmentManager = getSupportFragmentManager();
        queueFrag = fragmentManager.findFragmentByTag("Queue");
        mediaPlayerFrag = fragmentManager.findFragmentByTag("Media Player");
        tunerFrag = fragmentManager.findFragmentByTag("Tuner");
        unknownFrag = fragmentManager.findFragmentByTag("Unknown");


        if (menuFrame != null) {  // Tapping the frames closes the rooms frame
            menuFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeRoomsFrame();
                }
            });
        }
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRoomsFrame();
            }
        });

    }

    @Override
    public void onResume() {
        // The drawer is closed on resume, and forceUIUpdate is set so the next connected poll
        // redraws the screen even without a status change.
        super.onResume();
        allowPop = true;
        if (wifiAutoOn) {
            checkNetwork();
        }
        if (menuDrawerLayout.isDrawerOpen(menuFrame)) {
            dbg("NowPlaying", "Drawer was open");
            menuDrawerLayout.closeDrawer(menuFrame);
        }
        Log.d("NowPlaying", "onResume");
        forceUIUpdate = true;


    }


    /**
     * Requests Wi-Fi on whenever there is no active network or the active one is not Ethernet.
     * That includes mobile data and Wi-Fi itself, so only a wired connection skips the call.
     */
    private void checkNetwork() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetInfo == null ||
                (activeNetInfo.getType() != ConnectivityManager.TYPE_ETHERNET)) {
            if(wifiAutoOn) {
                ((WifiManager) getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Setup returns OK to resume polling. NEW_IP restarts the whole app in a fresh
        // task, and any other result closes this screen.
        if (requestCode == SYSTEM_SETUP_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                startPolling();
            } else {
                // Finishes this activity and relaunches the launcher intent with CLEAR_TASK and
                // NEW_TASK. The app then starts over in a fresh task, and onCreate reads the new
                // server settings.
                if (resultCode == NEW_IP) {
                    finish();
                    startActivity(getBaseContext()
                            .getPackageManager()
                            .getLaunchIntentForPackage( getBaseContext().getPackageName() )
                            .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    finish();
                }
            }
        } else if (resultCode == ADD_PLAYLIST_NAME && data != null) {// Save queue as playlist
            Bundle extras = data.getExtras();
            // The name is URI-encoded into the path, so My Mix is sent as
            // zones/<zoneID>/queue/save/My%20Mix. An empty name sends nothing.
            if (extras != null && !extras.getString("PlaylistName").equals("")) {

                sendQuickRESTMessage("zones/" + zoneID + "/queue/save/" +
                        Uri.encode(extras.getString("PlaylistName")));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Only portrait changes the pane. In landscape the queue keeps the visibility updateUI gave
     * it, so callers can hide it without affecting the wide layout.
     */
    public void showQueueFrame(int visible) {
        if (isPortrait) {
            qFragmentView.setVisibility(visible);
        }
    }

    /**
     * AsyncTaskCompat.executeParallel runs the task on the thread pool executor, so this endless
     * loop does not hold up other AsyncTasks queued on the serial executor.
     */
    private void startPolling () {
        if (CTP == null || CTP.isCancelled()) {
            CTP = new AlraRiaPolling();
            AsyncTaskCompat.executeParallel(CTP);
        }
    }

    @Override
    public void onBackPressed() {

        // Back is handled in this order: pop one back stack entry, close the drawer, hide the
        // portrait queue pane, then default handling. If entries exist but allowPop is false, the
        // press does nothing.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            if (allowPop) {
                getSupportFragmentManager().popBackStack();
            }
        } else if (menuDrawerLayout.isDrawerOpen(menuFrame)) {
            menuDrawerLayout.closeDrawers();
        } else if (isPortrait
                && qFragmentView.getVisibility() == View.VISIBLE) {
            showQueueFrame(View.INVISIBLE);
        } else {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                // Ignore
            }
        }
    }


    /**
     * Runs on the UI thread after each updateUI tag. It makes sure the menu exists, then shows
     * either the off screen or exactly one of the media player, tuner and unknown source
     * fragments, removing the others and nulling their fields. In both power states it then
     * refreshes the room and source labels, the power icon and the link icon.
     */
    private void updateUI () {
        if (!CTP.isCancelled()) {
            FragmentManager fm = getSupportFragmentManager();
            OffFragment offFragment = (OffFragment)fm.findFragmentByTag("Power Off");
            Fragment menuFragment = fm.findFragmentByTag("Menu");

            // The menu fragment is added only once zones are known, so an empty or missing
            // zonesArray leaves the drawer without one.
            if (menuFragment == null && zonesArray != null && zonesArray.length() > 0) {
                Fragment newMenuFragment = new MenuFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.menu_frame, newMenuFragment, "Menu");
                ft.commitAllowingStateLoss();
            }

            // Power off clears the back stack and puts the off screen in place of the content. The
            // removals run at once through executePendingTransactions, so the fields can be nulled
            // and a later power on builds fresh fragments.
            if (!power) {
                if (offFragment == null) {
                    offFragment = new OffFragment();
                }
                if (!offFragment.isAdded()) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    if (allowPop) {
                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    offFragID = fragmentTransaction.replace(R.id.content_frame, offFragment, "Power Off").commitAllowingStateLoss();
                }
                if (tunerFrag != null) {
                    getSupportFragmentManager().beginTransaction().remove(tunerFrag).commitAllowingStateLoss();
                }
                if (unknownFrag != null) {
                    getSupportFragmentManager().beginTransaction().remove(unknownFrag).commitAllowingStateLoss();
                }
                if (mediaPlayerFrag != null) {
                    getSupportFragmentManager().beginTransaction().remove(mediaPlayerFrag).commitAllowingStateLoss();
                }
                fm.executePendingTransactions();
                tunerFrag = unknownFrag = mediaPlayerFrag = null;

            } else { // Power is on

                // Power on removes the off screen, and the switch below puts the matching fragment
                // in content_frame.
                if (offFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(offFragment).commitAllowingStateLoss();
                }


                switch (sourceType) {
                    case MEDIA_PLAYER_TYPE:
                        // Find queue and restore (or recreate) if currentSongName or currentNextSong is different
                        if (oldShuffleMode == shuffleMode && currentZone == zoneID) {

                            if ((queueFrag != null) && (!currentNextSong.equals(nextSongTitle) || !currentSongName.equals(songTitle) || queueSongIndex == 0)){
                                info("QRefresh", "Second IF: currentZone="+currentZone+" zone="+zone+" oldShuffleMode="+oldShuffleMode+" shuffleMode="+shuffleMode+" currentNextSong="+currentNextSong+" nextSong="+nextSongTitle+" currentSongName="+currentSongName+" songName="+songTitle+" currentSource="+currentSource+" sourceID="+sourceID+"queueSongIndex = "+queueSongIndex);
                                currentSource = sourceID;
                                currentZone = zoneID;
                                currentNextSong = nextSongTitle;
                                loadQueueFragmentData();
                                dbg("QueueFragment", "updateUI: Calling loadQueueFragmentData from 2nd IF  Count="+String.valueOf(queueCount)+" Size="+String.valueOf(qItemsList.size()));
                            } else if ((queueFrag != null) && (status !=STOPPED) && (currentDevice == MEDIA_PLAYER_TYPE) ) {
                                info("QRefresh", "load 4: currentZone="+currentZone+" zone="+zone+" oldShuffleMode="+oldShuffleMode+" shuffleMode="+shuffleMode+" currentNextSong="+currentNextSong+" nextSong="+nextSongTitle+" currentSongName="+currentSongName+" songName="+songTitle+" currentSource="+currentSource+" sourceID"+sourceID);
                                currentSource = sourceID;
                                currentSongName = songTitle;
                                currentNextSong = nextSongTitle;
                                if (qItemsList.size() != queueCount) {
                                    loadQueueFragmentData();
                                    dbg("QueueFragment", "updateUI: Calling loadQueueFragmentData from 3rd IF Count="+String.valueOf(queueCount)+" Size="+String.valueOf(qItemsList.size()));
                                } else {
                                    ((QueueFragment) queueFrag).updateSongIndex();
                                }
                            }

                        } else { // Change zones
                            info("QRefresh", "First IF: currentZone="+currentZone+" zone="+zoneID+" oldShuffleMode="+oldShuffleMode+" shuffleMode="+shuffleMode+" currentNextSong="+currentNextSong+" currentSongName="+currentSongName+" currentSource="+currentSource+" sourceID"+sourceID);
                            currentZone = zoneID;
                            oldShuffleMode = shuffleMode;
                            currentNextSong = nextSongTitle;
                            loadQueueFragmentData();
                            dbg("QueueFragment", "updateUI: Calling loadQueueFragmentData from first IF  Count="+String.valueOf(queueCount)+" Size="+String.valueOf(qItemsList.size()));
                        }

                        // In landscape the queue pane is shown for media players. In portrait its
                        // visibility is left to showQueueFrame.
                        if (findViewById(R.id.queue_fragment) != null) {
                            if (!isPortrait)
                                findViewById(R.id.queue_fragment).setVisibility(View.VISIBLE);
                        }

                        // Recorded after the comparisons above, so the next update compares
                        // against this title.
                        currentSongName = songTitle;

                        // A new media player fragment clears the back stack first. One that exists
                        // but is detached is put back, and one already showing is only refreshed.
                        if (mediaPlayerFrag == null) {

                            dbg("NowPlaying", "updateUI: Starting new media player frag");
                            mediaPlayerFrag = new MediaPlayerFragment();
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();

                            try {
                                if (allowPop) {
                                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }

                                fragmentTransaction.replace(R.id.content_frame, mediaPlayerFrag, "Media Player");
                                fragmentTransaction.commitAllowingStateLoss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (!mediaPlayerFrag.isAdded()) {

                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, mediaPlayerFrag, "Media Player");
                            fragmentTransaction.commitAllowingStateLoss();
                        } else {  // Normal update from callback
                            ((MediaPlayerFragment)mediaPlayerFrag).loadMediaPlayerAndCommonButtons();
                        }
						// Undoes the landscape lock set by the tuner and unknown source branches,
						// so the drawer closes while a media player is shown.
						if (menuDrawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
							Log.d("MenuDrawer", "Trying to unlock in UI update thread");
							menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
							menuDrawerLayout.closeDrawers();
						}

                        if (tunerFrag != null) {
                            fm.beginTransaction().remove(tunerFrag).commitAllowingStateLoss();
                        }
                        if (unknownFrag != null) {
                            fm.beginTransaction().remove(unknownFrag).commitAllowingStateLoss();
                        }

                        // Runs the removals before the fields are cleared, so the next switch to
                        // those sources creates new fragments.
                        fm.executePendingTransactions();

                        tunerFrag = unknownFrag = null;
                        break;
                    // For a tuner the queue pane is hidden. In landscape the drawer is locked open
                    // beside the tuner; in portrait it stays unlocked.
                    case TUNER_TYPE:
                        if (tunerFrag == null) {
                            tunerFrag = new TunerFragment();
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, tunerFrag, "Tuner");
                            fragmentTransaction.commitAllowingStateLoss();
                        } else if (!tunerFrag.isAdded()) {
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, tunerFrag, "Tuner");
                            fragmentTransaction.commitAllowingStateLoss();
                        } else {  // Normal update from callback
                            ((TunerFragment)tunerFrag).loadTunerAndCommonButtons();
                        }
                        if (findViewById(R.id.queue_fragment) != null) {
                            findViewById(R.id.queue_fragment).setVisibility(View.INVISIBLE);
                        }

						if (menuDrawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
							Log.d("MenuDrawer", "Trying to unlock in UI update thread");
							menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
							menuDrawerLayout.closeDrawers();
						}
                        if (!isPortrait) {
                            menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                        } else {
                            menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                        if (mediaPlayerFrag != null) {
                            fm.beginTransaction().remove(mediaPlayerFrag).commitAllowingStateLoss();
                        }
                        if (unknownFrag != null) {
                            fm.beginTransaction().remove(unknownFrag).commitAllowingStateLoss();
                        }
                        fm.executePendingTransactions();
                        mediaPlayerFrag = unknownFrag = null;
                        break;
                    // Browser-controlled and external device sources share the unknown source
                    // fragment and use the same drawer lock rule as the tuner.
                    case BROWSER_CONTROLLED_TYPE:
                    case EXTERNAL_DEVICE_TYPE:
                        if (unknownFrag == null) {
                            unknownFrag = new UnknownSourceFragment();
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, unknownFrag, "Unknown");
                            fragmentTransaction.commitAllowingStateLoss();
                        } else if (!unknownFrag.isAdded()) {
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, unknownFrag, "Unknown");
                            fragmentTransaction.commitAllowingStateLoss();
                        } else {  // Normal update from callback
                            ((UnknownSourceFragment)unknownFrag).loadUnknownSource();
                        }

                        if (findViewById(R.id.queue_fragment) != null) {
                            findViewById(R.id.queue_fragment).setVisibility(View.INVISIBLE);
                        }
                        if (!isPortrait) {
                            menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                        } else {
                            menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                        if (tunerFrag != null) {
                            fm.beginTransaction().remove(tunerFrag).commitAllowingStateLoss();
                        }
                        if (mediaPlayerFrag != null) {
                            fm.beginTransaction().remove(mediaPlayerFrag).commitAllowingStateLoss();
                        }
                        fm.executePendingTransactions();
                        tunerFrag = mediaPlayerFrag = null;
                        break;

                    // Any other sourceType only hides the queue pane and leaves the current
                    // content fragment in place.
                    default:
                        if (findViewById(R.id.queue_fragment) != null) {
                            findViewById(R.id.queue_fragment).setVisibility(View.INVISIBLE);
                        }
                        break;
                }

                // Whichever content fragment was chosen, any open select music screen gets its
                // current song view refreshed.
                SelectMusicFragment selectMusic = (SelectMusicFragment) fm.findFragmentByTag("Select Music");
                if (selectMusic != null) {
                    dbg("NowPlaying", "Select Music fragment is not null");
                    selectMusic.updateCurrentSongView();
                }
                selectMusic = (SelectMusicFragment) fm.findFragmentByTag("Select More Music");
                if (selectMusic != null) {
                    dbg("NowPlaying", "Select More Music fragment is not null");
                    selectMusic.updateCurrentSongView();
                }

            }
            // Saved for the next call, where currentZone and currentDevice feed the comparisons in
            // the media player branch.
            currentSource = sourceID;
            currentZone = zoneID;
            currentDevice = sourceType;
            TextView currentRoomName = (TextView) findViewById(R.id.room_name);
            currentRoomName.setText(zoneName);

            TextView currentSourceName = (TextView) findViewById(R.id.source_name);
            currentSourceName.setText(sourceName);

            loadPowerButton();
            // The listener is replaced on every update. lockRoomSelection, read from Lock Zone in
            // onCreate, makes taps do nothing.
            RelativeLayout selectRoom = (RelativeLayout) findViewById(R.id.open_rooms);
            selectRoom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!lockRoomSelection) {
                        openRoomsFragment();
                    }
                }});

            dbg("NowPlaying", "Leaving updateUI");

            if (shared) {
                linkIcon.setVisibility(View.VISIBLE);
            } else {
                linkIcon.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Toggles the rooms panel. It is added on a back stack entry named Rooms, so closeRoomsFrame
     * and the Back key remove it by popping that entry.
     */
    public void openRoomsFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment roomsF = getSupportFragmentManager().findFragmentById(R.id.rooms_frame);
        if (roomsF == null) {
            ft.add(R.id.rooms_frame, new RoomsFragment()).addToBackStack("Rooms").commitAllowingStateLoss();
        } else {
            closeRoomsFrame();
        }
    }

    @Override
    public void onCloseSelectMusic() {
        // With allowPop true, each pass pops one entry synchronously, so the count reaches zero
        // and the loop ends.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (allowPop)
                getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onHomeSelectMusic() {
        // Flag 0 pops the entries above selectMusicFragID but keeps that entry, returning to the
        // first select music screen.
        if (allowPop)
            getSupportFragmentManager().popBackStack(selectMusicFragID, 0);
    }

    @Override
    public void onHomeMenu(boolean restartSystem) {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (allowPop)
                getSupportFragmentManager().popBackStackImmediate();
        }
        menuDrawerLayout.closeDrawers();
        // Resets serverIP to the value onCreate uses when none is saved, then opens setup.
        if (restartSystem) {
            serverIP = "255.255.255.255";
            startSystemSetup();
        }
    }

    /**
     * Runs on the Timer thread after messageDuration seconds. It cancels the timer so the thread
     * ends, then dismisses the message on the UI thread if it is still showing.
     */
    class KillDialog extends TimerTask {

        public void run() {
            timer.cancel();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SystemMessageFragment sysMessage = (SystemMessageFragment) getSupportFragmentManager().findFragmentByTag("sysMessage");
                    if (sysMessage != null && sysMessage.isAdded()) {
                        sysMessage.dismiss();
                    }
                }
            });
        }
    }

    public class ResponseReceiver extends BroadcastReceiver {
        public static final String ACTION_RESP = "com.alraria.intent.action.MESSAGE_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            dbg("QueueFragment", "In NowPlaying, received intent, with start adapter as " + String.valueOf(intent.getBooleanExtra("Start Adapter", true)));
            // A missing Start Adapter extra counts as true and builds a new adapter in the current
            // edit mode. False only notifies the existing adapter that its data changed.
            if (intent.getBooleanExtra("Start Adapter", true)) {
                ((QueueFragment) queueFrag).startAdapter(NowPlaying.isQueueInEditMode);
            } else if (((QueueFragment) queueFrag).qAdapter != null) {
                ((QueueFragment) queueFrag).qAdapter.notifyDataSetChanged();
            }
            dbg("QueueFragment", "Is fragment visible? " + (findViewById(R.id.queue_fragment).getVisibility() == View.VISIBLE));
        }
    }



    public void loadQueueFragmentData() {
        Intent queueDataIntent;
        // Starts GetQueueData only for media player sources, and only when no running service has
        // that class name. This way repeated calls from polling and updateUI do not deliver
        // another start.
        if (sourceType == MEDIA_PLAYER_TYPE) {
            // Start storing and displaying the queue data
            dbg("QueueFragment", "In NowPlaying, started GetQueueData service");
            queueDataIntent = new Intent(NowPlaying.this, GetQueueData.class);
            boolean serviceStarted = false;
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service the system reports, and each one is
            // matched by its full class name.
            for (ActivityManager.RunningServiceInfo info: manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.alraria.AlraRiaControl.GetQueueData".equals(info.service.getClassName())) {
                    serviceStarted = true;
                    break;
                }
            }
            if (serviceStarted) {
                dbg("QueueFragment", "Instance of GetQueueData service running, don't start again");
            } else {
                startService(queueDataIntent);
            }
        }
    }

    /**
     * If a dialog tagged dialog is already showing, only its text is changed, through the static
     * message view. Otherwise a new dialog is shown, and a failure to show it, such as after state
     * is saved, is ignored.
     */
    void showPopupDialog(String dialog, int showSetupButton, String buttonText) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null && prev.isAdded()) {
            StatusDialogFragment.message.setText(dialog);
        } else {
            DialogFragment fragment = StatusDialogFragment.newInstance(dialog, showSetupButton, buttonText);
            try {
                fragment.show(ft, "dialog");
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Dismisses the dialog tagged dialog if it is attached; nothing happens when none is showing.
     */
    void killPopupDialog() {
        DialogFragment popupDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");

        if (popupDialog != null && popupDialog.isAdded()) {
            popupDialog.dismiss();
        }
    }


    void showSysMessage () {
        dbg("AlraRia", "Received message. message duration = " + messageDuration);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SystemMessageFragment sysMessage = (SystemMessageFragment) getSupportFragmentManager().findFragmentByTag("sysMessage");
        // Any message already showing is dismissed first, so only one system message is visible at
        // a time.
        if (sysMessage != null && sysMessage.isAdded()) {
            dbg("AlraRia", "Killing previous message");
            sysMessage.dismiss();
        }
        SystemMessageFragment newFragment = SystemMessageFragment.newInstance(messageTitle, messageBody, messageButtons, messageID, messageDuration);
        try {
            dbg("AlraRia", "Creating New Fragment with message: " + messageBody);
            newFragment.show(ft, "sysMessage");
        } catch (Exception e) {
            dbg("AlraRia", "Exception creating new message: " + e.toString());
        }

        // Duration is in seconds, for example 5 gives 5000 ms. Zero or less keeps the message
        // until the user closes it. Each timed message starts a new Timer; the previous message's
        // timer is cancelled so it cannot close this one.
        if (timer != null) {
            timer.cancel();
        }
        if (messageDuration > 0) {
            timer = new Timer();
            timer.schedule(new KillDialog(), messageDuration * 1000);
        }
    }

    /**
     * Replaces a visible update message. showingUpdateMessage is set only when show succeeds, so a
     * failed attempt is tried again on a later disconnected pass.
     */
    void showUpdateMessage() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment helpMessage = (DialogFragment) getSupportFragmentManager().findFragmentByTag("helpMessage");
        if (helpMessage != null && helpMessage.isAdded() && helpMessage.isVisible()) {
            helpMessage.dismiss();
        }
        DialogFragment fragment = HelpMessageFragment.newInstance(
                getString(R.string.UpdateMessageTitle), getString(R.string.UpdateMessageBody), HelpMessageFragment.OK, "");
        try {
            fragment.show(ft, "helpMessage");
            showingUpdateMessage = true;
        }catch (Exception e) {
            // Ignore
        }
    }


    /**
     * Pops the Rooms entry when that panel is present, refreshes the top menu and hides the
     * portrait queue pane. Callers include taps on the frames, the power button and the volume
     * keys.
     */
    public void closeRoomsFrame() {
        RoomsFragment roomsFrag = (RoomsFragment) getSupportFragmentManager().findFragmentById(R.id.rooms_frame);

        if (roomsFrag !=null && roomsFrag.isAdded()) {
            if (allowPop)
                getSupportFragmentManager().popBackStack("Rooms", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        MenuFragment mf = (MenuFragment)
                getSupportFragmentManager().findFragmentByTag("Menu");
        if (mf != null) {
            mf.refreshTopMenu();
        }
        showQueueFrame(View.INVISIBLE);
    }

    /**
     * Sets the icon from power. It is skipped while allowPop is false, that is, after the state
     * has been saved.
     */
    public void loadPowerButton() {
        if (allowPop) {
            if (power) {
                powerButton.setImageResource(R.drawable.power_on);
            } else {
                powerButton.setImageResource(R.drawable.power_off);
            }
        }
    }


    /**
     * Fire and forget: the path is passed to SendRESTMessageService in the Message extra, and
     * nothing comes back to this method.
     */
    void sendQuickRESTMessage(String subdirectory) {
        Intent intent = new Intent(this, SendRESTMessageService.class);
        intent.putExtra("Message", subdirectory);
        startService(intent);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceSate) {
        // Only connected and currentZone are saved; static state stays in memory while the process
        // lives. allowPop is set false so pops are skipped until onCreate or onResume sets it
        // back.
        savedInstanceSate.putBoolean("Connected?", connected);
        savedInstanceSate.putInt("Current Zone", currentZone);
        allowPop = false;
        Log.d("NowPlaying", "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceSate);
    }

    // Capture call to open the volume handler on the hardware up/down buttons
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Returning true for the volume keys stops the system from changing the volume itself. The
        // Up and Down extras carry the direction of the key pressed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            closeRoomsFrame();
            Intent intent ;
            intent = new Intent(this, VolHandler.class);
            intent.putExtra("Up", true);
            intent.putExtra("Down", false);
            startActivity(intent);
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            closeRoomsFrame();
            Intent intent ;
            intent = new Intent(this, VolHandler.class);
            intent.putExtra("Up", false);
            intent.putExtra("Down", true);
            startActivity(intent);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("NowPlaying", "onPause");

    }
    @Override
    public void onStop() {
        super.onStop();
        // Stopping the loop here and restarting it in onStart limits polling to the time the
        // screen is started. cancel(true) interrupts the sleep, so the task ends promptly.
        if(CTP != null && !CTP.isCancelled()) {
            CTP.cancel(true);
            dbg("NowPlaying", "Stopped CTP");
            dbg("NowPlaying", "Is CTP cancelled? "+String.valueOf(CTP.isCancelled()));
        }
        try {
            if ( receiver != null ) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the error is logged instead of ending the app.
                unregisterReceiver(receiver);
            }
        }
        catch (IllegalArgumentException e) {
            Log.e("NowPlaying","Can't unregister receiver, Error: "+e.toString());
        }

        Log.d("NowPlaying", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
