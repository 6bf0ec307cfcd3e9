package com.alraria.AlraRiaControl;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * The start run (see README): launches the app against the server stand-in, types the server's
 * address into the setup screen as a user would, waits for the main screen, writes screenshots
 * to target/screens/ and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        // The setup screen must be on top before its views are used; the cast on the next line
        // relies on this wait, which allows up to 10 s.
        assertTrue(host.until(() -> host.top() instanceof SystemStart, 10000));
        SystemStart setup = (SystemStart) host.top();
        File screens = new File("target/screens");
        Host.screenshot(setup.getWindow().getDecorView(), new File(screens, "setup.png"));
        System.out.println("Setup screen: " + Host.texts(setup.getWindow().getDecorView()));
        setup.findViewById(R.id.advanced).performClick();
        EditText address = setup.findViewById(R.id.new_ip_address);
        address.setText("127.0.0.1");
        // Enter is sent as a key event rather than by a call, so the field's own key handling
        // submits the address, as a user's press would.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The main screen being on top is not enough: meta0 holding text shows that data from the
        // server has arrived. The wait allows 30 s for connecting.
        assertTrue(host.until(() -> host.top() instanceof NowPlaying
                && ((TextView) host.top().findViewById(R.id.meta0)) != null
                && ((TextView) host.top().findViewById(R.id.meta0)).getText().length() > 0, 30000));
        NowPlaying main = (NowPlaying) host.top();
        Host.screenshot(main.getWindow().getDecorView(), new File(screens, "main.png"));
        System.out.println("Main screen: " + Host.texts(main.getWindow().getDecorView()));
        host.close();
    }
}
