/*
 * Shows a popup list of playlists and, when one is tapped, asks SendRESTMessageService to send the
 * REST path zones/<zone>/queue/append/<id> or zones/<zone>/queue/replace/<id>, then closes. The
 * boolean extra "Add to Playlist" picks both the title and the source array:
 * NowPlaying.appendablePlaylists when true, NowPlaying.CTPlaylists otherwise. Names and IDs are
 * copied into two parallel arrays, so a tapped list position indexes straight into the ID array.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddToPlaylistHandler extends Activity {

    Intent returnIntent = new Intent();
    /**
     * Parallel to listOfPlaylistNames: index i holds the PlaylistID of the entry whose Name is
     * shown at list position i.
     */
    String[] listOfPlaylistIDs;
    String[] listOfPlaylistNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_context_menu);

        ListView listOfLists = (ListView) findViewById(R.id.list);

        SearchView searchView = (SearchView) findViewById(R.id.search_view);
        // The shared popup layout has a search box; this picker hides it and shows the title
        // instead.
        searchView.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.context_title);
        title.setVisibility(View.VISIBLE);

        Intent listIntent = getIntent();
        // Defaults to false when the extra is missing, so the screen then acts as the replace
        // picker.
        final Boolean addToPlaylist = listIntent.getBooleanExtra("Add to Playlist", false);

        if(addToPlaylist) {
            title.setText("Add to Playlist:");
        } else {
            title.setText("Replace Playlist:");
        }

        JSONArray songPlaylists;

        if(addToPlaylist) {
            songPlaylists = NowPlaying.appendablePlaylists;
        } else {
            songPlaylists = NowPlaying.CTPlaylists;
        }

        listOfPlaylistIDs = new String[songPlaylists.length()];
        listOfPlaylistNames = new String[songPlaylists.length()];

        JSONObject playlistEntry;
        for (int i = 0; i < songPlaylists.length(); i++) {
            playlistEntry = songPlaylists.optJSONObject(i);
            // optString yields an empty string when a key is absent, so an entry without Name
            // shows as a blank row.
            listOfPlaylistNames[i] = playlistEntry.optString("Name");
            listOfPlaylistIDs[i] = playlistEntry.optString("PlaylistID");
        }

        // The adapter shows names in array order, which keeps each list position aligned with
        // listOfPlaylistIDs.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                R.layout.item_context_menu_list,
                R.id.context_title,
                listOfPlaylistNames);

        listOfLists.setAdapter(adapter);
        listOfLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                updatePlaylist(listOfPlaylistIDs[position], addToPlaylist);
            }
        });
    }

    /**
     * For zone 3 and playlist 17 this builds zones/3/queue/append/17, or zones/3/queue/replace/17
     * when addToPlaylist is false. The path goes to the service as the "Message" extra, and the
     * popup closes without setting a result.
     */
    void updatePlaylist(String id, Boolean addToPlaylist) {
        Intent sendPlaylistMsg = new Intent(this, SendRESTMessageService.class);
        final String messageString = String.format("zones/%s/queue/%s/%s", NowPlaying.zoneID, addToPlaylist?"append":"replace", id);
        sendPlaylistMsg.putExtra("Message", messageString);
        startService(sendPlaylistMsg);
        finish();
    }


}
