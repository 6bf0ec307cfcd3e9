package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Popup that asks a yes or no question. With the extra "Clear Q" it confirms clearing the zone's
 * queue: yes sends the request and closes, no only closes.
 */
public class TwoButtonDialog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_button_dialog);
        // Without the extra, the question keeps the layout's text and yes only closes the dialog.
        final boolean clearQueue = getIntent().getBooleanExtra("Clear Q", false);

        TextView question = (TextView) findViewById(R.id.two_button_question);
        if (clearQueue) {
            question.setText(R.string.clear_queue_question);
        }

        Button yes = (Button) findViewById(R.id.two_button_yes);
        // The button captions come from NowPlaying.yes and NowPlaying.no, not from resources.
        yes.setText(NowPlaying.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearQueue) {
                    // The service is started before finish, so it carries the request on after the
                    // dialog has closed.
                    sendQuickRESTMessage("zones/" + String.valueOf(NowPlaying.zoneID) + "/queue/clear");
                }
                finish();
            }
        });
        Button no = (Button) findViewById(R.id.two_button_no);
        no.setText(NowPlaying.no);
        no.setOnClickListener(new View.OnClickListener() {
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
        Intent intent = new Intent(this, SendRESTMessageService.class);
        intent.putExtra("Message", message);
        startService(intent);
    }
}
