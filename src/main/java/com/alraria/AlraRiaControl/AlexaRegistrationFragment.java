/*
 * Settings page that polls the server's system/alexa/registration endpoint on a background task
 * and shows the verification code it returns. The task passes a flag through onProgressUpdate. A
 * false flag displays the code, makes the notes link open NotesURL in a browser and copies the
 * code to the clipboard. A true flag shows the failure label. The task starts when the view is
 * created and is cancelled in onStop.
 */
package com.alraria.AlraRiaControl;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.AsyncTaskCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AlexaRegistrationFragment extends Fragment {

    /**
     * Kept so onStop can cancel the polling loop; cancel(true) also interrupts the sleep, which
     * ends doInBackground.
     */
    AsyncTask<Void, Boolean, Void> alexaRegistrationTask;

    Runnable getRegistrationRunnable;
    final Handler getRegistrationHandler = new Handler();

    /**
     * verificationCode and notesURL are written on the background thread and read later in
     * onProgressUpdate and the link click handler.
     */
    String verificationCode;
    String notesURL;

    TextView registrationCode;
    TextView noteLink;
    TextView failed;


    public AlexaRegistrationFragment(){
        /* Required empty public constructor */
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);

        View topView = inflater.inflate(R.layout.fragment_settings_alexa, container, false);

        registrationCode = (TextView) topView.findViewById(R.id.alexa_reg_code);
        noteLink = (TextView) topView.findViewById(R.id.alexa_notes_link);
        failed = (TextView) topView.findViewById(R.id.alexa_failed);

        alexaRegistrationTask = new GetAlexaRegistration();
        // executeParallel runs the task on the thread pool executor, so its long sleeps do not
        // hold up AsyncTasks that run serially.
        AsyncTaskCompat.executeParallel(alexaRegistrationTask);

        getRegistrationRunnable = new Runnable() {
            @Override
            public void run() {
                //do nothing
            }
        };
        // Start to check on the getRegistratonHandler
        getRegistrationHandler.post(getRegistrationRunnable);

        return topView;
    }



    @Override
    public void onStop() {
        super.onStop();
        //stop getting registration
        if(alexaRegistrationTask != null && !alexaRegistrationTask.isCancelled())
            alexaRegistrationTask.cancel(true);

    }

    private class GetAlexaRegistration extends AsyncTask<Void, Boolean, Void> {

        /**
         * Each failed attempt waits 500 ms and uses one of 8 tries, so a server that never returns
         * a code is given up on after 8 requests. Once a code arrives, getCodeFailed is never set
         * back to true. From then on the loop fetches every 60 seconds and publishes each new code
         * until the task is cancelled.
         */
        protected Void doInBackground(Void... args) {

            Boolean getCodeFailed = true;
            int numTimes = 8;
            CTREST restMsg = new CTREST();

            String jsonAlexa;
            while(!isCancelled() && numTimes > 0) {

                jsonAlexa = restMsg.getRESTData("system/alexa/registration", "", "");
                int sleepFor = 60000; //try again in a minute
                if (jsonAlexa != null && !jsonAlexa.isEmpty()) {
                    JSONObject alexaInfo;
                    try {
                        // A body that is not a JSON object makes the parse or cast throw; the
                        // exception is caught and the attempt is handled like an empty response.
                        alexaInfo = (JSONObject) new JSONTokener(jsonAlexa).nextValue();
                        verificationCode = alexaInfo.optString("VerificationCode");
                        if (!verificationCode.isEmpty()) {
                            notesURL = alexaInfo.optString("NotesURL");
                            getCodeFailed = false;
                            publishProgress(getCodeFailed);
                            // Raising the counter after a success keeps the loop from ending while
                            // it refreshes once a minute.
                            numTimes = 10;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(getCodeFailed) {
                    sleepFor = 500;
                    numTimes--;
                }

                try {
                    Thread.sleep(sleepFor);
                } catch (InterruptedException e) {
                    // An interrupt from cancel(true) ends the task without the final update.
                    return null;
                }
            }
            // publishProgress delivers nothing once the task is cancelled, so this update only
            // reaches the screen when the tries run out, and it then shows the failure label.
            publishProgress(getCodeFailed);
            return null;
        }

        /**
         * Runs on the UI thread; the clipboard step calls getActivity(), so the fragment has to be
         * attached when a code arrives.
         */
        protected void onProgressUpdate(Boolean... getCodeFailed) {
            if(getCodeFailed[0]){
                failed.setVisibility(View.VISIBLE);
            } else {
                registrationCode.setText(verificationCode);
                noteLink.setVisibility(View.VISIBLE);

                noteLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(notesURL));
                        startActivity(callBrowser);
                    }
                });

                // Copy the registration code to the clip board.
                ClipboardManager clipBoard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Verification Code", verificationCode);
                clipBoard.setPrimaryClip(clip);
            }
        }
    }
}
