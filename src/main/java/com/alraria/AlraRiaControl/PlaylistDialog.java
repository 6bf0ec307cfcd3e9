package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog which pops up and gets the new playlist name from the user either to save and create a new
 * playlist or to rename an existing one. Sends the new playlist name back to the calling activity
 */

public class PlaylistDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RESULT_OK is set first so that leaving by back or outside touch still returns OK, with
        // no playlist name attached.
        setResult(RESULT_OK);
        setContentView(R.layout.playlist_name_entry);
        // RENAME_PLAYLIST means rename and ADD_PLAYLIST_NAME means create a new playlist; the
        // caller tells the two apart by this result code, not by an extra.
        final int result = (getIntent().getBooleanExtra("Rename", false)?NowPlaying.RENAME_PLAYLIST:NowPlaying.ADD_PLAYLIST_NAME);

        final EditText newPlaylistName = (EditText) findViewById(R.id.playlist_edit);
        newPlaylistName.setText("");
        // The enter key submits the name.
        newPlaylistName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View V, int keyCode, KeyEvent event) {
                // Only the key-down half is handled, so one enter press submits once; returning
                // false for other keys lets normal typing through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // An empty name is not rejected here and is sent back as an empty string.
                    String playlistName = newPlaylistName.getText().toString();
                    Intent intent = new Intent();
                    intent.putExtra("PlaylistName", playlistName);
                    // Set before finishing so that returning from this dialog is not treated as
                    // coming back from sleep.
                    NowPlaying.disableReturnFromSleep = true;
                    setResult(result, intent);
                    finish();
                    return true;
                }
                return false;
            }
        });
    }
}
