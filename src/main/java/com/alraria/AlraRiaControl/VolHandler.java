/*
 * Runs a volume popup that changes a zone's volume and mute state and, where the controller
 * allows, its balance, bass and treble. onCreate picks a mini or full layout from the "Up"/"Down"
 * intent extras and fills the bars from the static NowPlaying state. It applies the first key step
 * at once. The bar listeners write into NowPlaying, while a 500 ms poller started in onResume
 * compares each bar with its last seen value and sends at most one REST query per tick through
 * SendRESTMessageService, closing the popup after enough idle ticks. Mute changes go through the
 * ToggleMute background task, which sends the request, reloads zone state and then resets the bar
 * and label.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VolHandler extends Activity {
    /**
     * One bar unit, applied per button press or per accepted volume-key event.
     */
    private static final int SMALL_VOL_CHANGE = 1;
    SeekBar volumeLevel;
    SwitchCompat muteSwitch;
    SeekBar balanceLevel, bassLevel, trebleLevel;
    TextView volIndicator, balanceText, bassText, trebleText;
    Button volUp, volDn;
    /**
     * hardwareVolume stays true only when a volume key opened the popup, and it picks the short (6
     * tick) or long (10 tick) idle timeout; in mini mode the mute switch and tone bars are never
     * looked up and stay null.
     */
    boolean hardwareVolume = true, mini = false;
    /**
     * The previous* values are bar progress (not zone values) as last seen by the poller; any
     * difference from the live bar triggers a message. repeatCount throttles held volume keys.
     */
    int previousVolume = -1, previousBalance = 0, previousBass = 0, previousTreble = 0, repeatCount = 0, timeOut = 1000;
    /**
     * Counted in 500 ms poller ticks, so 6 ticks is about 3 s and 10 ticks about 5 s of no change.
     */
    final int TIMEOUT_COUNT = 6, LARGE_TIMEOUT_COUNT = 10;
    /**
     * Holds the latest mute task so onPause can cancel it.
     */
    AsyncTask<Boolean, Void, Void> TM;
    AsyncTask<Void, Void, Void> endVC = null;
    Handler volFilterHandler;
    RelativeLayout volumeButtons;
    /**
     * Consecutive poller ticks without a volume or tone change; any change or mute toggle resets
     * it to 0.
     */
    int unchangedVolumeCounter = 0;
    Runnable volFilterRunnable;
    /**
     * Set by onPause so a tick that still runs finishes the activity instead of posting itself
     * again.
     */
    boolean stopRunnable = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = this.getIntent();
        // Either extra means a hardware volume key opened the popup, which gets the reduced
        // layout.
        if(i.hasExtra("Up") || i.hasExtra("Down")){
            setContentView(R.layout.popup_volume_mini);
            mini = true;
        }
        else
            setContentView(R.layout.popup_volume);
        volumeLevel = (SeekBar) findViewById(R.id.volume_level);
        // The bar runs from 0 to maxVolume and shows 0 while muted; the listener is attached
        // afterwards, so this first setProgress does not reach it.
        volumeLevel.setMax(NowPlaying.maxVolume);
        volumeLevel.setProgress(NowPlaying.mute ? 0 : NowPlaying.volume);
        volumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Any movement while muted, including one made in code, unmutes instead of
                // changing the level.
                if (NowPlaying.mute)
                    unMute();
                else {
                    // Volume is absolute only when SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY is clear
                    // and volumeControlType is not 2; in the other case the bar is a hidden step
                    // counter and NowPlaying.volume is not overwritten.
                    if(((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) && (NowPlaying.volumeControlType != 2)){
                        volIndicator.setText(getString(R.string.volume) + " (" + Integer.toString(progress) + ")");
                        NowPlaying.volume = progress;}
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volIndicator = (TextView) findViewById(R.id.volume_item_title);
        volUp = (Button) findViewById(R.id.volume_up);
        volUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NowPlaying.mute)
                    unMute();
                else {
                    // incrementProgressBy clamps to 0..max and fires the bar listener; in relative
                    // mode it moves the hidden bar off the middle, which the poller reads as a key
                    // step.
                    volumeLevel.incrementProgressBy(SMALL_VOL_CHANGE);
                    showTextVolIndicator(true);
                }
            }
        });
        volDn = (Button) findViewById(R.id.volume_down);
        volDn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NowPlaying.mute)
                    unMute();
                else {
                    volumeLevel.incrementProgressBy(-SMALL_VOL_CHANGE);
                    showTextVolIndicator(false);
                }
            }
        });
        if(((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) && (NowPlaying.volumeControlType != 2)) {
            volumeLevel.setVisibility(View.VISIBLE);
        }
        else {
            // Relative volume control: keep the hidden level at the middle
            NowPlaying.volume = NowPlaying.maxVolume / 2;
            volumeLevel.setProgress(NowPlaying.mute ? 0 : NowPlaying.volume);
            volumeLevel.setVisibility(View.INVISIBLE);
        }
        // The baseline is taken before the initial key step below, so the first poller tick sees
        // that step as a change and sends it.
        previousVolume = volumeLevel.getProgress();
        // An extra that is present but false falls through; with neither extra true, the popup is
        // treated as opened by hand.
        if(i.hasExtra("Up") && i.getBooleanExtra("Up",true)) {
            if (NowPlaying.mute)
                unMute();
            else {
                volumeLevel.incrementProgressBy(SMALL_VOL_CHANGE);
                showTextVolIndicator(true);
            }
        }
        else if(i.hasExtra("Down") && i.getBooleanExtra("Down",true)) {
            if (NowPlaying.mute)
                unMute();
            else {
                volumeLevel.incrementProgressBy(-SMALL_VOL_CHANGE);
                showTextVolIndicator(false);
            }
        }
        else{
            if(((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) && (NowPlaying.volumeControlType != 2)) {
                showTextVolIndicator(true);
            }
            else
                volIndicator.setText(getString(R.string.Vol));
            // Popups opened without a volume key use the longer idle timeout and send no closing
            // message.
            hardwareVolume=false;
        }
        if(!mini) {
            muteSwitch = (SwitchCompat) findViewById(R.id.mute);
            muteSwitch.setChecked(NowPlaying.mute);
            muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    NowPlaying.dbg("VolHandler", "Sending mute message");
                    if(b) {
                        // Bar and label drop to 0 before the request, so the popup shows the mute
                        // at once; previousVolume follows, so a tick while unmuting sends no 0.
                        // The level that unmuting restores is kept from the bar's listener.
                        int volume = NowPlaying.volume;
                        volIndicator.setText(getString(R.string.Vol) + " (0)");
                        volumeLevel.setProgress(0);
                        // setProgress(0) fires the bar listener while mute is still false, which
                        // in absolute mode writes 0 into NowPlaying.volume; restoring it here
                        // keeps the pre-mute level.
                        NowPlaying.volume = volume;
                        previousVolume = 0;
                    }
                    NowPlaying.mute = b;
                    unchangedVolumeCounter = 0;
                    TM = new ToggleMute();
                    AsyncTaskCompat.executeParallel(TM, b);
                }
            });
            // Tone controls appear only for zone IDs below 100 and when the controller reports the
            // matching feature bit, SUPPORT_BALANCE_SETTING for balance and SUPPORT_EQ_SETTINGS for
            // bass and treble; otherwise their bars stay null, which the poller checks.
            if ((NowPlaying.zoneID < 100) && ((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_BALANCE_SETTING) == NowPlaying.SUPPORT_BALANCE_SETTING)) {
                balanceLevel = (SeekBar) findViewById(R.id.balance_level);
                // Tone bars are shifted by EQMinimum; e.g. EQMinimum -10 and EQMaximum 10 give a
                // 0..20 bar, and a balance of 3 sits at progress 13.
                balanceLevel.setMax(NowPlaying.EQMaximum - NowPlaying.EQMinimum);
                balanceLevel.setProgress(NowPlaying.balance - NowPlaying.EQMinimum);
                balanceLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        NowPlaying.balance = NowPlaying.EQMinimum + progress;
                        balanceText.setText(String.valueOf(NowPlaying.balance));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Stored as progress, not as the zone value, because the poller compares progress.
                previousBalance = balanceLevel.getProgress();
                balanceText = (TextView) findViewById(R.id.balance_text);
                balanceText.setText(String.valueOf(NowPlaying.balance));
            } else {
                // Hides the row together with its value text and spacer.
                findViewById(R.id.balance_controls).setVisibility(View.GONE);
                findViewById(R.id.balance_text).setVisibility(View.GONE);
                findViewById(R.id.spacer1).setVisibility(View.GONE);

            }
            if ((NowPlaying.zoneID < 100) && ((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_EQ_SETTINGS) == NowPlaying.SUPPORT_EQ_SETTINGS)) {
                bassLevel = (SeekBar) findViewById(R.id.bass_level);
                bassLevel.setMax(NowPlaying.EQMaximum - NowPlaying.EQMinimum);
                bassLevel.setProgress(NowPlaying.bass - NowPlaying.EQMinimum);
                bassLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        NowPlaying.bass = NowPlaying.EQMinimum + progress;
                        bassText.setText(String.valueOf(NowPlaying.bass));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                previousBass = bassLevel.getProgress();
                bassText = (TextView) findViewById(R.id.bass_text);
                bassText.setText(String.valueOf(NowPlaying.bass));
                trebleLevel = (SeekBar) findViewById(R.id.treble_level);
                trebleLevel.setMax(NowPlaying.EQMaximum - NowPlaying.EQMinimum);
                trebleLevel.setProgress(NowPlaying.treble - NowPlaying.EQMinimum);
                trebleLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        NowPlaying.treble = NowPlaying.EQMinimum + progress;
                        trebleText.setText(String.valueOf(NowPlaying.treble));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                previousTreble = trebleLevel.getProgress();
                trebleText = (TextView) findViewById(R.id.treble_text);
                trebleText.setText(String.valueOf(NowPlaying.treble));
            } else {
                // Bass and treble share one feature bit, so both rows are hidden together.
                findViewById(R.id.bass_controls).setVisibility(View.GONE);
                findViewById(R.id.bass_text).setVisibility(View.GONE);
                findViewById(R.id.spacer2).setVisibility(View.GONE);
                findViewById(R.id.treble_controls).setVisibility(View.GONE);
                findViewById(R.id.treble_text).setVisibility(View.GONE);
                findViewById(R.id.spacer3).setVisibility(View.GONE);
            }
        }
    }

    public void onResume() {
        super.onResume();
        // Polls the controls every 500 ms and sends any changed value to the zone,
        // closing the popup once nothing has changed for a while; onPause stops it and
        // this starts it again.
        stopRunnable = false;
        // onPause nulls the handler, so each resume may need a fresh one.
        if(volFilterHandler == null) volFilterHandler = new Handler();
        // A new runnable each resume; onPause removes the queued one, and each tick posts itself
        // again.
        volFilterRunnable = new Runnable() {
            public void run() {
                String restMessage = "";
                // Relative mode: a bar moved off the middle sends AdjustVolume of +2 or -2, chosen
                // by whether the label holds "+", then re-centres the bar and baseline. E.g.
                // maxVolume 100: a key step makes 51, this tick sends +2, and the bar returns to
                // 50 for the next step.
                if (!NowPlaying.mute && previousVolume != volumeLevel.getProgress() && ((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || NowPlaying.volumeControlType == 2)){
                    restMessage = "?AdjustVolume=" + (volIndicator.getText().toString().contains("+") ? "2" : "-2");
                    unchangedVolumeCounter = 0;
                    volumeLevel.setProgress(NowPlaying.maxVolume / 2);
                    previousVolume = NowPlaying.maxVolume / 2;
                } else if (!NowPlaying.mute && previousVolume != volumeLevel.getProgress()) {
                    // Absolute mode sends the bar level itself, e.g. "?volume=37".
                    restMessage = "?volume=" + String.valueOf(volumeLevel.getProgress());
                    unchangedVolumeCounter = 0;
                    previousVolume = volumeLevel.getProgress();
                } else unchangedVolumeCounter++;
                if(!mini){
                    // Only one tone control is checked per tick, in the order balance, bass,
                    // treble. Since one message leaves per tick, a tone message replaces a volume
                    // message built earlier in the same tick.
                    if (balanceLevel != null && previousBalance != balanceLevel.getProgress()) {
                        unchangedVolumeCounter = 0;
                        restMessage = "?Balance=" + String.valueOf(balanceLevel.getProgress() + NowPlaying.EQMinimum);
                        previousBalance = balanceLevel.getProgress();
                    } else if (bassLevel != null && previousBass != bassLevel.getProgress()) {
                        unchangedVolumeCounter = 0;
                        restMessage = "?Bass=" + String.valueOf(bassLevel.getProgress() + NowPlaying.EQMinimum);
                        previousBass = bassLevel.getProgress();
                    } else if (trebleLevel != null && previousTreble != trebleLevel.getProgress()) {
                        unchangedVolumeCounter = 0;
                        restMessage = "?Treble=" + String.valueOf(trebleLevel.getProgress() + NowPlaying.EQMinimum);
                        previousTreble = trebleLevel.getProgress();
                    }
                }
                // A tick that runs after onPause closes the popup without posting again.
                if(stopRunnable) finish();
                else if(hardwareVolume && (unchangedVolumeCounter >= TIMEOUT_COUNT)){
                    if((((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) && (NowPlaying.volumeControlType != 2)) || volIndicator.getText().equals(getString(R.string.Vol) + "\n"))
                        restMessage = "?volume=" + String.valueOf(volumeLevel.getProgress());
                    else restMessage = "?AdjustVolume=" + (volIndicator.getText().toString().contains("+") ? "1" : "-1");
                    finish();
                }
                else if (!hardwareVolume && unchangedVolumeCounter >= LARGE_TIMEOUT_COUNT){
                    finish();
                }
                else volFilterHandler.postDelayed(this, 500);
                NowPlaying.dbg("VolHandler", "Sending: " + restMessage);
                // An empty message means nothing changed this tick; otherwise the query is
                // appended to "zones/<zoneID>".
                if(restMessage != "")
                    sendQuickRESTMessage("zones/" + String.valueOf(NowPlaying.zoneID)  + restMessage);
            }
        };
        // The first tick runs 500 ms after resume.
        volFilterHandler.postDelayed(volFilterRunnable, 500);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            // repeatCount starts at 0, so in the first hold the first four key-down events,
            // repeats included, only count and the fifth moves the bar one step. Returning true
            // keeps the system from handling volume keys while the popup is shown.
            if(repeatCount > 3) {
                repeatCount = 0;
                volumeLevel.incrementProgressBy(SMALL_VOL_CHANGE);
                showTextVolIndicator(true);
            }
            else repeatCount++;
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            if(repeatCount > 3) {
                repeatCount = 0;
                volumeLevel.incrementProgressBy(-SMALL_VOL_CHANGE);
                showTextVolIndicator(false);
            }
            else repeatCount++;
        }
        else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Releasing either volume key sets the count to 4, so the next press acts at once (4 > 3)
        // and later repeats again move the bar on every fifth event.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP | keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            repeatCount = 4;
        else
            handled = super.onKeyUp(keyCode, event);
        return handled;
    }

    /**
     * Absolute mode shows the level and copies it into NowPlaying.volume. Relative mode shows
     * "Vol", a newline and up to five marks; a sixth mark in the same direction or a change of
     * direction restarts at one. E.g. "+++" plus up gives "++++", "+++++" plus up gives "+", and
     * "++" plus down gives "-". The poller reads the "+" to choose the sign of its adjustment.
     */
    private void showTextVolIndicator(boolean Up){
        if(((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) && (NowPlaying.volumeControlType != 2)) {
            volIndicator.setText(getString(R.string.volume) + " (" + String.valueOf(volumeLevel.getProgress()) + ")");
            NowPlaying.volume = volumeLevel.getProgress();
        }
        else {
            // A label without the newline (empty, or the plain "Vol" of a popup opened by hand) is
            // first given the "Vol" prefix with a newline so the marks go on a second line.
            if(!volIndicator.getText().toString().contains("\n")) volIndicator.setText(getString(R.string.Vol) + "\n");
            if(Up && (volIndicator.getText().equals(getString(R.string.Vol) + "\n+++++") || volIndicator.getText().toString().contains("-")))
                volIndicator.setText(getString(R.string.Vol) + "\n+");
            else if(!Up && (volIndicator.getText().equals(getString(R.string.Vol) + "\n-----") || volIndicator.getText().toString().contains("+")))
                volIndicator.setText(getString(R.string.Vol) + "\n-");
            else
                volIndicator.setText(volIndicator.getText() + (Up ? "+" : "-"));
        }
    }

    /**
     * Hands the query to SendRESTMessageService through startService, so the popup does not wait
     * for the request.
     */
    void sendQuickRESTMessage(String mes) {
        Intent intent = new Intent(this, SendRESTMessageService.class);
        intent.putExtra("Message", mes);
        startService(intent);
    }

    /**
     * If the switch was checked, setChecked(false) fires its listener, which also clears
     * NowPlaying.mute and starts a ToggleMute of its own. In mini mode there is no switch and only
     * this task is started.
     */
    private void unMute() {
        if (muteSwitch != null) muteSwitch.setChecked(false);
        unchangedVolumeCounter = 0;
        TM = new ToggleMute();
        AsyncTaskCompat.executeParallel(TM, false);
    }

    /**
     * Sends Mute=true or false, then loadZones refreshes the zone state off the UI thread;
     * executeParallel keeps it from queuing behind other AsyncTasks.
     */
    private class ToggleMute extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... mute) {
            CTREST REST = new CTREST();
            REST.getRESTData("zones/" + String.valueOf(NowPlaying.zoneID) + "?Mute=" + mute[0], "", "");
            REST.loadZones();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // NowPlaying.mute is read after the reload. Muted shows 0 on the bar and label, while
            // unmuted restores NowPlaying.volume (the middle in relative mode) and redraws the
            // label.
            if (NowPlaying.mute) {
                if (((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) != NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) && (NowPlaying.volumeControlType != 2))
                    volIndicator.setText(getString(R.string.Vol) + " (0)");
                else volIndicator.setText(getString(R.string.Vol));
                volumeLevel.setProgress(0);
            }
            else{
                volumeLevel.setProgress(NowPlaying.volume);
                showTextVolIndicator(true);
            }
        }
    }

    public void onPause() {
        // The try covers volFilterHandler being null when onPause runs a second time without
        // onResume in between.
        try{
        // Cancelling keeps a pending mute task's onPostExecute from touching the views after the
        // popup pauses.
        if (TM != null && !TM.isCancelled())
            TM.cancel(true);
        // This drops the queued tick, and the flag below covers a tick that still runs; nulling
        // the handler makes onResume build a new one.
        volFilterHandler.removeCallbacks(volFilterRunnable);
        stopRunnable = true;
        volFilterHandler = null;}
        catch(Exception e){
            Log.e("VolHandler", "Tryint to remove callbacks: " + e.toString());
        }
        super.onPause();
    }
}
