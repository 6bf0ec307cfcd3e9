/*
 * Asks for the settings password and checks it with the server, or asks the server to resend the
 * password by email. Pressing Enter or tapping verify stores the text in
 * NowPlaying.settingsPassword and starts CheckOrRecoverPW in verify mode; the resend button starts
 * it in recover mode, with the check field choosing the mode. A successful verify sets
 * returnResult to RESULT_OK and closes the screen. A failure clears the stored password and shows
 * the server's error. onStop reports returnResult to the target fragment, so RESULT_CANCELED is
 * sent unless a verify succeeded.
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
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SettingsVerifyPasswordFragment extends Fragment {
    View topView;
    /**
     * Shared status label for prompts, progress text and server messages; key presses other than
     * Enter hide it.
     */
    TextView result;
    boolean check = true;
    /**
     * Sent to the target fragment from onStop; only a successful verify sets RESULT_OK.
     */
    int returnResult = Activity.RESULT_CANCELED;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        topView = inflater.inflate(R.layout.fragment_settings_enter_password,container,false);
        result = (TextView)topView.findViewById(R.id.result);
        final EditText password = (EditText)topView.findViewById(R.id.password);
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is left out so the label stays visible when pressing Enter brings back an
                // outcome.
                if (keyCode != KeyEvent.KEYCODE_ENTER)
                    result.setVisibility(View.GONE);
                // Only the key-down Enter starts a check, so one press does not verify twice; the
                // Enter key-up returns false.
                if ((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_ENTER)) {
                    verify(password.getText().toString());
                    return (true);
                }
                return(false);
            }
        });
        Button verifyPW = (Button)topView.findViewById(R.id.verify);
        verifyPW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify(password.getText().toString());
            }
        });
        Button resendPWEmail = (Button)topView.findViewById(R.id.resend_email);
        resendPWEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the task is created, because the task copies the flag when it
                // is constructed.
                check = false;
                result.setText(getString(R.string.sending));
                result.setVisibility(View.VISIBLE);
                AsyncTaskCompat.executeParallel(new CheckOrRecoverPW());
            }
        });
        return(topView);
    }

    private void verify(String pw) {
        // An empty password never reaches the server; the label prompts for one instead.
        if (pw.equals("")) {
            result.setVisibility(View.VISIBLE);
            result.setText(R.string.enter_pw);
        } else {
            // Set before the task starts, because doInBackground reads the password from
            // NowPlaying.settingsPassword and not from an argument.
            NowPlaying.settingsPassword = pw;
            check = true;
            AsyncTaskCompat.executeParallel(new CheckOrRecoverPW());
        }
    }

    private class CheckOrRecoverPW extends AsyncTask<Void, Void, JSONObject> {
        // Each task keeps whether it verifies or resends, so a later tap cannot change it.
        final boolean check = SettingsVerifyPasswordFragment.this.check;

        @Override
        protected JSONObject doInBackground(Void... args) {
            JSONObject returnJSON;

            CTREST crt = new CTREST();
            String cmd = "system/password/";
            // Verify sends the URL-encoded password in the path and recover sends none; both call
            // getRESTData with an empty method and empty data.
            if (check)
                cmd = cmd + "verify/SettingsPassword/" + Uri.encode(NowPlaying.settingsPassword);
            else
                cmd = cmd + "recover/SettingsPassword";

            String query = crt.getRESTData(cmd,"","");

            try {
                returnJSON = (JSONObject)new JSONTokener(query).nextValue();
            } catch (org.json.JSONException je) {
                je.printStackTrace();
                returnJSON = null;
            } catch (Exception e) {
                returnJSON = null;
            }
            return returnJSON;
        }

        protected void onPostExecute(JSONObject result) {
            // A verify that succeeded may already have closed this screen.
            if (!isAdded())
                return;
            // No reply and Result false are handled alike, except that a reply's ErrorMessage is
            // preferred over the generic text; either way the stored password is cleared.
            if ((result == null)||(!result.optBoolean("Result", false))){
                if (result != null) {
                    SettingsVerifyPasswordFragment.this.result.
                            setText(result.optString("ErrorMessage", getString(R.string.unknown_error)));
                } else {
                    SettingsVerifyPasswordFragment.this.result.setText(getString(R.string.unknown_error));
                }
                SettingsVerifyPasswordFragment.this.result.setVisibility(View.VISIBLE);
                NowPlaying.settingsPassword = "";
            } else {
                if (check) {
                    // Set before onBackPressed so that onStop, which runs as the screen leaves,
                    // reports RESULT_OK.
                    returnResult = Activity.RESULT_OK;
                    ((NowPlaying)getActivity()).onBackPressed();
                } else {
                    // A successful recover leaves the screen open and shows the server's message,
                    // falling back to the sending text.
                    SettingsVerifyPasswordFragment.this.result.setText(result.optString("SuccessMessage",getString(R.string.sending)));
                    SettingsVerifyPasswordFragment.this.result.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        View view = getActivity().getCurrentFocus();
        if (view != null) {  // Hide the soft keyboard
            InputMethodManager imm = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        Intent returnIntent = new Intent();
        // Reports on every stop, not only when the screen closes; a missing target fragment makes
        // this call throw.
        getTargetFragment().onActivityResult(getTargetRequestCode(), returnResult, returnIntent);
    }
}
