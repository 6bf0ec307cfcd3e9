/*
 * Robolectric tests that drive the real NowPlaying activity against the in-process MusicServer,
 * checking both the screens and the server's JSON state. Each test connects through
 * ConnectTest.connect and clicks views as a user would. It then polls with waitFor until the
 * server state or the UI reaches the expected value, failing after 30 seconds. Helpers find the
 * top added SelectMusicFragment, read its rows' first lines as titles, and locate rows and popup
 * activities by what they show. Direct reads and writes of the server state lock on
 * MusicServer.class.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The context menu and browsing music. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    final Host host = new Host();
    NowPlaying main;
    /**
     * Path prefixes into the server state: now-playing entry 1, its queue, and the library
     * playlists.
     */
    static final String NP = "nowPlaying/1/", Q = NP + "Queue", PL = "library/playlists/";

    @After
    public void close() { host.close(); }

    /** The stand-in's value at a path (list entries by ID, Name or ZoneID), brackets and quotes dropped. */
    private static String server(String path) {
        // The lock keeps the state from changing during the walk.
        synchronized (MusicServer.class) {
            Object o = MusicServer.state();
            // Each segment indexes an object by key, or an array by the element whose ID, Name or
            // ZoneID equals it; the last match wins, and a miss yields null for the rest of the
            // path.
            for (String key : path.split("/")) {
                JSONArray a = o instanceof JSONArray ? (JSONArray) o : null;
                o = a == null ? (o == null ? null : ((JSONObject) o).opt(key)) : null;
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject e = a.optJSONObject(i);
                    if (asList(e.optString("ID"), e.optString("Name"), e.optString("ZoneID")).contains(key)) o = e;
                }
            }
            // Brackets and quotes are stripped so arrays compare as comma lists, e.g.
            // ["t:1","t:2"] becomes t:1,t:2; a missing path gives "null".
            return String.valueOf(o).replaceAll("[\\[\\]\"]", "");
        }
    }

    /**
     * Fails with the description if the condition is still false after 30000 ms, so callers may
     * assume it held.
     */
    private void waitFor(String what, BooleanSupplier condition) { assertTrue(what, host.until(condition, 30000)); }

    private void waitServer(String path, String value) { waitFor(path + " = " + value, () -> server(path).equals(value)); }

    /**
     * The last added browse fragment in manager order counts as the top level; null once every
     * level is closed.
     */
    private SelectMusicFragment top() {
        SelectMusicFragment top = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SelectMusicFragment && f.isAdded()) top = (SelectMusicFragment) f;
        return top;
    }

    private static View v(SelectMusicFragment f, int id) { return f.getView().findViewById(id); }

    private static String text(SelectMusicFragment f, int id) {
        // null for a view that is not shown, so comparing with a string also checks visibility.
        return v(f, id).isShown() ? ((TextView) v(f, id)).getText().toString() : null;
    }

    private static List<View> rows(SelectMusicFragment f) {
        // Rows are the children of the first child of media_item_list, so only row views currently
        // attached are seen.
        ViewGroup cells = (ViewGroup) ((ViewGroup) v(f, R.id.media_item_list)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) rows.add(cells.getChildAt(i));
        return rows;
    }

    private static List<String> titles(SelectMusicFragment f) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(f)) titles.add(((TextView) row.findViewById(R.id.meta0)).getText().toString());
        return titles;
    }

    private static View row(SelectMusicFragment f, String title) {
        // Fails listing the visible titles, which makes a wrong level easy to spot.
        assertTrue(title + " in " + titles(f), titles(f).contains(title));
        return rows(f).get(titles(f).indexOf(title));
    }

    /** Waits for the top browse level to show this title and its rows. */
    private SelectMusicFragment level(String title) {
        // A level counts as loaded only when its center title matches and at least one row exists,
        // so the wait also covers the fetch.
        waitFor(title, () -> top() != null && top().getView() != null
                && title.equals(text(top(), R.id.select_center)) && !rows(top()).isEmpty());
        return top();
    }

    private SelectMusicFragment open(SelectMusicFragment f, String title) {
        row(f, title).performClick();
        return level(title);
    }

    private static void click(SelectMusicFragment f, int id) { v(f, id).performClick(); }

    private SelectMusicFragment browse() {
        // The first call connects; later calls close the open browser with slide_up first, so each
        // browse starts at the root.
        if (main == null) {
            main = ConnectTest.connect(host);
        } else {
            click(top(), R.id.slide_up);
            waitFor("browse closed", () -> top() == null);
        }
        main.findViewById(R.id.open_browser).performClick();
        return level("Music");
    }

    private Activity popup(Class<? extends Activity> cls) {
        // Waits until the host's top activity is an instance of the given class.
        waitFor(cls.getSimpleName(), () -> cls.isInstance(host.top()));
        return host.top();
    }

    private ListView contextMenu() {
        main.findViewById(R.id.context_menu).performClick();
        return popup(ContextMenuHandler.class).findViewById(R.id.list);
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }

    private static void pick(ListView list, String item) {
        int i = items(list).indexOf(item);
        assertTrue(item + " in " + items(list), i >= 0);
        // Clicks item i through the view the adapter builds for it, passing i as the id too.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private void playItem(int button) { popup(PlayItemHandler.class).findViewById(button).performClick(); }

    /**
     * The data string of the newest intent the app sent outside itself.
     */
    private String lastOutside() { return host.outside.get(host.outside.size() - 1).getDataString(); }

    private void typeName(String name) {
        EditText field = popup(PlaylistDialog.class).findViewById(R.id.playlist_edit);
        field.setText(name);
        // Enter on the field submits the name, as the keyboard would.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Covers the root level, the album grid, the collection header, the mini player controls,
     * adding a track through the play popup, and an app link's store fallback.
     */
    @Test
    public void browseAddAndPlayATrackMiniPlayerAndAppLink() {
        SelectMusicFragment root = browse();
        assertEquals(asList("Artists", "Albums", "Playlists", "Internet Radio", "Spotify"), titles(root));
        SelectMusicFragment albums = open(root, "Albums");
        // cover art is on by default and the level recommends it: a grid, no group headers
        assertTrue(((RecyclerView) v(albums, R.id.media_item_list)).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(asList("Brass and Embers", "Evening Lanterns", "Northern Tides", "Quiet Hours"), titles(albums));
        SelectMusicFragment album = open(albums, "Quiet Hours");
        waitFor("collection header", () -> "3 items".equals(text(album, R.id.collection_meta2)));
        assertEquals("Mila Verne", text(album, R.id.collection_meta1));
        assertTrue(v(album, R.id.play_all_header).isShown());

        // next_song moves the queue index from 0 to 1; status 1 and 2 are the paused and playing
        // values.
        click(album, R.id.next_song);
        waitServer(NP + "Index", "1");
        TextView mini = ((View) v(album, R.id.current_coverart).getParent()).findViewById(R.id.meta0);
        waitFor("mini player shows the next song", () -> mini.getText().toString().equals("Lighthouse Keeper"));
        click(album, R.id.pause);
        waitServer(NP + "Status", "1");
        click(album, R.id.play);
        waitServer(NP + "Status", "2");

        row(album, "Late Train").performClick();
        // add_play appends the track and jumps to it: the four-track queue grows to five, and
        // index 4 points at the new entry.
        playItem(R.id.add_play);
        waitServer(Q, "t:1,t:2,t:3,t:4,t:5");
        waitServer(NP + "Index", "4");
        waitFor("mini player shows Late Train", () -> mini.getText().toString().equals("Late Train"));

        // an app link with no installed app opens its store page
        row(browse(), "Spotify").performClick();
        host.step();
        assertEquals("Spotify Connect", text(top(), R.id.select_center));
        assertEquals("market://details?id=com.spotify.music", lastOutside());
    }

    @Test
    public void noCoverArtGroupedListCollectionOpensAndSearchInLevel() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Use Album Covers", false).commit();
        SelectMusicFragment albums = open(browse(), "Albums");
        assertEquals(asList("B", "Brass and Embers", "E", "Evening Lanterns", "N", "Northern Tides", "Q", "Quiet Hours"),
                titles(albums));
        // grouped: no collection header, no play all, no edit; a header row does nothing
        for (int id : new int[] {R.id.collection_info_bar, R.id.play_all_header, R.id.select_right})
            assertEquals(View.GONE, v(albums, id).getVisibility());
        row(albums, "B").performClick();
        host.step();
        assertEquals(albums, top());
        // an album may be queued, but a collection opens rather than plays
        SelectMusicFragment album = open(albums, "Brass and Embers");
        assertEquals(asList("Copper Road", "Ember Dance", "Iron Bells"), titles(album));
        // The queue is still the four initial tracks, so opening the album queued nothing.
        assertEquals("t:1,t:2,t:3,t:4", server(Q));
        // a search within a level
        ((SearchView) v(album, R.id.search_view)).setQuery("iron", true);
        assertEquals(asList("Iron Bells"), titles(level("Search: iron")));

        // The app left while a level loads, and taken up again: the level loads once more.
        SelectMusicFragment root = browse();
        synchronized (MusicServer.class) {   // the stand-in answers once the app is back
            // While the lock is held the server cannot answer. idle() runs the click, and the
            // level's request is still pending while the activity is paused, stopped, restarted
            // and resumed.
            row(root, "Artists").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            host.stack.get(0).pause().stop().restart().resume();
        }
        assertEquals(asList("Harbour Lights", "Mila Verne", "The Copper Foxes"), titles(level("Artists")));
    }

    @Test
    public void aPlayingSourceThatCanStopButNotPauseOffersStop() throws Exception {
        synchronized (MusicServer.class) {
            // Controls 3 leaves out the 0x4 bit that TunerFragment reads as CAN_PAUSE, so stop
            // stands in for play.
            MusicServer.state().getJSONObject("nowPlaying").getJSONObject("1").put("Controls", 3);
        }
        SelectMusicFragment root = browse();
        assertTrue(v(root, R.id.stop).isShown());
        assertFalse(v(root, R.id.play).isShown());
        click(root, R.id.stop);
        // Status 0 is the stopped value.
        waitServer(NP + "Status", "0");
    }

    @Test
    public void playItemHandlerChoicesOrAtOnceWhenQueueEmpty() throws Exception {
        SelectMusicFragment artist = open(open(browse(), "Artists"), "Harbour Lights");
        waitFor("collection header", () -> "2 items".equals(text(artist, R.id.collection_meta2)));
        // play_all_header offers the choices for the whole collection. add appends its five tracks
        // after the four queued and leaves the index at 0.
        click(artist, R.id.play_all_header);
        playItem(R.id.add);
        waitServer(Q, "t:1,t:2,t:3,t:4,t:1,t:2,t:3,t:10,t:11");
        assertEquals("0", server(NP + "Index"));
        click(artist, R.id.play_all_header);
        // play_now replaces the whole queue with the collection's five tracks.
        playItem(R.id.play_now);
        waitServer(Q, "t:1,t:2,t:3,t:10,t:11");

        synchronized (MusicServer.class) {   // another controller empties the queue
            JSONObject np = MusicServer.state().getJSONObject("nowPlaying").getJSONObject("1");
            // The queue, index and an incremented ChangeQueueID change together; the app's
            // queueCount is then polled until it reads 0.
            np.put("Queue", new JSONArray()).put("Index", 0).put("ChangeQueueID", np.optInt("ChangeQueueID") + 1);
        }
        waitFor("app sees the empty queue", () -> NowPlaying.queueCount == 0);
        row(open(artist, "Evening Lanterns"), "Lantern Song").performClick();
        waitServer(Q, "t:10");
        // With an empty queue the tap plays the track at once, so no PlayItemHandler appears and
        // the queue holds only t:10.
        assertFalse(host.top() instanceof PlayItemHandler);
    }

    @Test
    public void editDeletesAndRenamesAndEmptyLevelRefreshes() {
        SelectMusicFragment lists = open(browse(), "Playlists");
        // The right button reads Edit, then Done, then Delete once a row is marked for removal.
        // The rename is sent at once through the name dialog, while the removal waits for Delete.
        assertEquals("Edit", text(lists, R.id.select_right));
        click(lists, R.id.select_right);
        assertEquals("Done", text(lists, R.id.select_right));
        row(lists, "Dinner Jazz").findViewById(R.id.remove).performClick();
        assertEquals("Delete", text(lists, R.id.select_right));
        row(lists, "Morning Mix").findViewById(R.id.rename).performClick();
        typeName("Sunrise");
        waitServer(PL + "cp:1/Name", "Sunrise");
        assertEquals(asList("Sunrise", "Dinner Jazz", "Most Played"), titles(lists));
        click(lists, R.id.select_right);
        waitServer(PL + "cp:2", "null");
        assertEquals(asList("Sunrise", "Most Played"), titles(lists));

        SelectMusicFragment list = open(lists, "Sunrise");   // within a playlist: out of it, not the library
        click(list, R.id.select_right);
        row(list, "Blue Hour").findViewById(R.id.remove).performClick();
        click(list, R.id.select_right);
        waitServer(PL + "cp:1/Tracks", "t:1,t:7");
        assertEquals("t:4", server("library/tracks/t:4/ID"));

        SelectMusicFragment radio = open(browse(), "Internet Radio");
        // An empty level shows a single No Items row, and its right button becomes Sync, which
        // asks the server to refresh that source.
        assertEquals(asList("No Items"), titles(radio));
        assertEquals("Sync", text(radio, R.id.select_right));
        click(radio, R.id.select_right);
        waitServer("refreshes/radio", "1");
    }

    @Test
    public void appLinkFallsBackToTheWebStorePageOfItsApp() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NowPlaying.PREFS_NAME, 0).edit().putBoolean("Display How To Spotify", false).commit();
        String page = "https://play.google.com/store/apps/details?id=com.spotify.music";
        ResolveInfo browser = new ResolveInfo();   // a browser, but no store app
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // checkActivities(true) makes starting an unresolvable intent fail, so the store-app link
        // fails. The app must then fall back to the web page, which the browser entry resolves.
        shadowOf(app).checkActivities(true);
        row(browse(), "Spotify").performClick();
        host.step();
        assertEquals(page, lastOutside());
    }

    @Test
    public void contextMenuOpensSongItemAndSearchesArtist() {
        main = ConnectTest.connect(host);
        ListView menu = contextMenu();
        // The menu for the current song offers saving the queue, Do Not Disturb, more by its
        // artist, and its album.
        assertTrue(items(menu).containsAll(asList("Save Queue as Playlist", "Do Not Disturb On",
                "More by Harbour Lights", "Album Northern Tides")));
        pick(menu, "Album Northern Tides");
        assertEquals(asList("Salt on the Wind", "Lighthouse Keeper", "Driftwood"), titles(level("Northern Tides")));

        click(top(), R.id.slide_up);
        contextMenu();
        // The menu's own search box is prefilled with the song's artist; submitting a query opens
        // a search level in the browser.
        SearchView search = host.top().findViewById(R.id.search_view);
        assertEquals("Harbour Lights", search.getQuery().toString());
        search.setQuery("copper", true);
        assertEquals(asList("The Copper Foxes", "Copper Road"), titles(level("Search: copper")));
    }

    @Test
    public void contextMenuPlaylistsAndDoNotDisturb() {
        main = ConnectTest.connect(host);
        pick(contextMenu(), "Save Queue as Playlist");
        typeName("Road Trip");
        // Saving the queue creates a playlist keyed by the typed name, holding the queue's four
        // tracks.
        waitServer(PL + "Road Trip/Tracks", "t:1,t:2,t:3,t:4");

        // Polls until the app's list of appendable playlists has grown to three, so the next menu
        // offers adding to one.
        waitFor("app lists Road Trip", () -> NowPlaying.appendablePlaylists.length() == 3);
        pick(contextMenu(), "Add Queue to Playlist");
        ListView lists = popup(AddToPlaylistHandler.class).findViewById(R.id.list);
        assertEquals(asList("Morning Mix", "Dinner Jazz", "Road Trip"), items(lists));
        pick(lists, "Dinner Jazz");
        // Add appends the queue after the playlist's own tracks, while Replace below overwrites
        // them.
        waitServer(PL + "cp:2/Tracks", "t:4,t:5,t:6,t:1,t:2,t:3,t:4");
        pick(contextMenu(), "Replace Playlist with Queue");
        pick(popup(AddToPlaylistHandler.class).findViewById(R.id.list), "Morning Mix");
        waitServer(PL + "cp:1/Tracks", "t:1,t:2,t:3,t:4");

        pick(contextMenu(), "Do Not Disturb On");
        waitServer("zones/1/DND", "true");
        // The app must see DND before the next menu is built, since pick asserts that the Off item
        // is present.
        waitFor("app sees DND", () -> NowPlaying.dnd);
        pick(contextMenu(), "Do Not Disturb Off");
        waitServer("zones/1/DND", "false");
    }
}
