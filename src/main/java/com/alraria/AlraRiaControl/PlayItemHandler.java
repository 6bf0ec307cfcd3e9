/*
 * Shows a popup that asks how to play the item whose ID arrives in the "Item ID" extra. Each of
 * the first three buttons builds a path that plays the item in the current zone with its own
 * addtoqueue value, hands that path to SendRESTMessageService, and closes the popup. Cancel only
 * closes it.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Asks the user how the given item should be played and sends the matching message
 */

public class PlayItemHandler extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once and kept final so that all three click handlers can capture it.
        final String itemID = getIntent().getStringExtra("Item ID");
        setContentView(R.layout.popup_play_now);
        Button playNow = (Button) findViewById(R.id.play_now);
        playNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zone is read from NowPlaying when the button is clicked, not when the popup
                // opens. For example, zone 3 and item "42" give
                // media/zones/3/play/42?addtoqueue=playnow.
                sendQuickRESTMessage("media/zones/" + String.valueOf(NowPlaying.zoneID) + "/play/" + itemID + "?addtoqueue=playnow");
                finish();
            }
        });
        Button addPlay = (Button) findViewById(R.id.add_play);
        addPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuickRESTMessage("media/zones/" + String.valueOf(NowPlaying.zoneID) + "/play/" + itemID + "?addtoqueue=addplay");
                finish();
            }
        });
        Button add = (Button) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuickRESTMessage("media/zones/" + String.valueOf(NowPlaying.zoneID) + "/play/" + itemID + "?addtoqueue=add");
                finish();
            }
        });
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Send a message to the server through SendRESTMessageService
     */
    void sendQuickRESTMessage(String message) {
        // The path is delivered by starting the service with it in the "Message" extra. This
        // method neither waits for nor sees any reply.
        Intent intent = new Intent(this, SendRESTMessageService.class);
        intent.putExtra("Message", message);
        this.startService(intent);
    }
}
