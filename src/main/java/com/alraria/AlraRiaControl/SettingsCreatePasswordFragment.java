/*
 * Lets the user set the settings password together with a recovery email and sends both to the
 * server. Save checks that the password is not empty, stores it in NowPlaying.settingsPassword,
 * and runs SetPW with a PUT path holding the URL-encoded password and a JSON body holding the
 * email. SetPW clears the stored password again unless the server answers with Result true, shows
 * the server's message, reports to the target fragment and closes the screen. A target fragment
 * must be set before this screen is shown, since the result is delivered to it without a null
 * check.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.os.AsyncTaskCompat;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SettingsCreatePasswordFragment extends Fragment {
    View topView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        topView = inflater.inflate(R.layout.fragment_settings_password,container,false);
        final EditText password = (EditText)topView.findViewById(R.id.password);
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key press hides the failure label; returning false lets the EditText still
                // handle the key.
                topView.findViewById(R.id.password_failed).setVisibility(View.GONE);
                return false;
            }
        });
        final EditText recoveryEmail = (EditText)topView.findViewById(R.id.email);
        Button savePW = (Button)topView.findViewById(R.id.save);
        savePW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (password.getText().toString().equals("")) {
                    topView.findViewById(R.id.password_failed).setVisibility(View.VISIBLE);
                    return;
                }
                // Stored before the server replies; onPostExecute resets it to empty if the
                // request fails.
                NowPlaying.settingsPassword = password.getText().toString();
                String cmd = "system/password/SettingsPassword/" + Uri.encode(password.getText().toString());
                JSONObject localJSON = new JSONObject();
                String jsonString = "";
                try {
                    // The body has a single lostPasswordEmail key; on a JSON error it stays an
                    // empty string.
                    jsonString = localJSON.put("lostPasswordEmail", recoveryEmail.getText().toString()).toString();
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                // executeParallel runs the task on the thread pool executor, so it does not wait
                // behind other AsyncTasks.
                AsyncTaskCompat.executeParallel(new SetPW(), cmd, jsonString);
            }
        });
        return(topView);
    }

    //Set password on server
    private class SetPW extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject returnJSON;

            CTREST crt = new CTREST();
            // args[0] is the path and args[1] the JSON body, in the order passed by the click
            // handler.
            String query = crt.getRESTData(args[0],"PUT",args[1]);

            try {
                // A reply that does not parse as JSON gives null, which onPostExecute treats as no
                // contact with the server.
                returnJSON = (JSONObject)new JSONTokener(query).nextValue();
            } catch (org.json.JSONException je) {
                je.printStackTrace();
                returnJSON = null;
            }
            return returnJSON;
        }

        protected void onPostExecute(JSONObject result) {
            String msgString = null;

            // There are three outcomes: no reply clears the password and uses the fallback text
            // below; Result true keeps it and shows SuccessMessage, which may be empty; anything
            // else clears it and shows ErrorMessage.
            if (result == null) {
                NowPlaying.settingsPassword = "";
            } else if (result.optBoolean("Result", false)) {
                msgString = result.optString("SuccessMessage", "");
            } else {
                msgString = result.optString("ErrorMessage", "Unknown Error");
                NowPlaying.settingsPassword = "";
            }
            if (msgString == null) {
                msgString = "Unable to communicate with server";
            }

            // The user may have left this screen before the answer came.
            if (isAdded())
                Toast.makeText(getContext(), msgString, Toast.LENGTH_SHORT).show();
            Intent returnIntent = new Intent();
            // RESULT_OK is sent whatever the outcome; which outcome happened shows only in
            // NowPlaying.settingsPassword.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
            if (isAdded())
                ((NowPlaying) getActivity()).onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // If nothing has focus there is no window token to use, so the keyboard is left as it is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {  // Hide the soft keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
