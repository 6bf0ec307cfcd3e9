/*
 * Popup menu that builds its entries from the launching Intent and from shared NowPlaying state,
 * then either returns the choice to the caller through setResult or acts on it directly. Playlist
 * actions and a DND toggle come first, followed by the keys of the "Context Menu Items" map. Save
 * As Playlist, context items and search queries all come back through the single returnIntent. DND
 * changes go straight to SendRESTMessageService, and add or replace opens AddToPlaylistHandler.
 * Entries are matched by their displayed text in a fixed branch order, so a custom key equal to a
 * built-in label takes the built-in branch.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContextMenuHandler extends Activity {

    /**
     * Entries in display order; the click listener looks up the tapped position here.
     */
    List<String> contextMenuList = new ArrayList<String>();
    /**
     * Maps a menu label to the value returned as "Context Item"; onCreate replaces it with the
     * Intent extra, and it is null when that extra is missing.
     */
    HashMap<String, String> contextItems = new HashMap<String, String> ();
    Intent returnIntent = new Intent();
    SearchView searchView;
    AsyncTask<Void, Void, String[][]> contextTask;
    Boolean addToPlaylist = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_context_menu);

        ListView listOfItems = (ListView) findViewById(R.id.list);
        Intent listIntent = getIntent();

        Boolean showSearch = listIntent.getBooleanExtra("Can Search", false);
        // The search box is hidden unless the caller passes "Can Search" as true; the query
        // listener below is attached either way.
        if (!showSearch) {
            SearchView searchView = (SearchView) findViewById(R.id.search_view);
            searchView.setVisibility(View.GONE);
        }

        // Add and Replace appear only alongside Save, and only when their playlist arrays are
        // non-null and non-empty, because AddToPlaylistHandler lists those same arrays.
        if (listIntent.getBooleanExtra("Can Save As Playlist", false)) {
            contextMenuList.add(getString(R.string.SavePlaylist));

            if (NowPlaying.appendablePlaylists != null && NowPlaying.appendablePlaylists.length() > 0) {
                contextMenuList.add(getString(R.string.AddToPlaylist));
            }

            if (NowPlaying.CTPlaylists != null && NowPlaying.CTPlaylists.length() > 0) {
                contextMenuList.add(getString(R.string.ReplacePlaylist));
            }
        }

        // The DND entry is offered only for zone IDs below 1000. Its label is the opposite of the
        // current NowPlaying.dnd state, so tapping it toggles the setting.
        if(NowPlaying.zoneID < 1000) {
            if(NowPlaying.dnd)
                contextMenuList.add(getString(R.string.DND_off));
            else
                contextMenuList.add(getString(R.string.DND_on));
        }

        contextItems = (HashMap<String, String>)listIntent.getSerializableExtra("Context Menu Items");

        if (contextItems != null) {
            // HashMap key order is not insertion order, so custom entries can appear in any order
            // after the built-in ones.
            List<String> myContextItems= new ArrayList<String> (contextItems.keySet());
            for(int i = 0; i < contextItems.size(); i++){
                contextMenuList.add(myContextItems.get(i));
            }

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                R.layout.item_context_menu_list,
                R.id.context_title,
                contextMenuList);
        listOfItems.setAdapter(adapter);
        listOfItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if(contextMenuList.get(position).equals(getString(R.string.SavePlaylist))){
                    returnIntent.putExtra("Save As Playlist", true);
                    startContextInNowPlaying(returnIntent);
                } else if (contextMenuList.get(position).equals(getString(R.string.AddToPlaylist)) ||
                        contextMenuList.get(position).equals(getString(R.string.ReplacePlaylist))){
                    addToPlaylist = contextMenuList.get(position).equals(getString(R.string.AddToPlaylist));
                    Intent sendPlaylistMsg = new Intent(ContextMenuHandler.this, AddToPlaylistHandler.class);
                    sendPlaylistMsg.putExtra("Add to Playlist", addToPlaylist);
                    startActivityForResult(sendPlaylistMsg, 8);
                    finish();
                } else if (contextMenuList.get(position).equals(getString(R.string.DND_on))){
                    // Builds e.g. zones/5?DND=true for zone 5; the branch below sends the same
                    // path with false.
                    sendQuickRESTMessage(String.format("zones/%s?DND=%s", NowPlaying.zoneID, true));
                } else if (contextMenuList.get(position).equals(getString(R.string.DND_off))){
                    sendQuickRESTMessage(String.format("zones/%s?DND=%s", NowPlaying.zoneID, false));
                } else if (contextItems.containsKey(contextMenuList.get(position))) {
                    //get the REST address based on the position of the selected contexItem
                    returnIntent.putExtra("Context Item", contextItems.get(contextMenuList.get(position)));
                    startContextInNowPlaying(returnIntent);
                }
            }
        });


        searchView = (SearchView) findViewById(R.id.search_view);
        // Pre-fills the search box with NowPlaying.artists without submitting it, since the second
        // argument is false.
        searchView.setQuery(NowPlaying.artists, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The submitted text is returned as the "Query" extra and the popup closes.
                returnIntent.putExtra("Query", query);
                searchView.clearFocus();
                startContextInNowPlaying(returnIntent);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; nothing is
                // filtered while the user types.
                return false;
            }
        });
    }


    /**
     * Every result path ends here with RESULT_OK; the caller tells the choices apart by which
     * extra is present.
     */
    void startContextInNowPlaying(Intent returnIntent) {
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Starts the service with the REST path and closes without setting a result, so the caller
     * receives RESULT_CANCELED.
     */
    void sendQuickRESTMessage(String msg) {
        Intent intent = new Intent(ContextMenuHandler.this, SendRESTMessageService.class);
        intent.putExtra("Message", msg);
        startService(intent);
        finish();
    }

}
