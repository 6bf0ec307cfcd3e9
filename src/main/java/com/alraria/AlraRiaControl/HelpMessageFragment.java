/*
 * Shows a dialog with a title, a body and up to two buttons. newInstance packs the text and the
 * button setup into the argument Bundle, and onCreateView reads it back into the views. Either
 * button calls sendResult, which saves the current app major version to shared preferences and to
 * NowPlaying, clears NowPlaying.showingUpdateMessage and dismisses the dialog. Pausing also clears
 * that flag and dismisses, but saves no version. button1Value, button2Value and messID are static,
 * so every instance shares them and the last onCreateView to run sets them.
 */
package com.alraria.AlraRiaControl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class HelpMessageFragment extends DialogFragment {
    ///Values for buttons
    static final int OK = 0x0001;
    /**
     * Each button value is a single bit, so a buttonSet can combine them with OR, e.g. OK | NO =
     * 0x0009.
     */
    static final int CANCEL = 0x0002;
    static final int YES = 0x0004;
    static final int NO = 0x0008;
    /**
     * These are static, so a second dialog's onCreateView overwrites the values stored by the
     * first.
     */
    static int button1Value = 0;
    static int button2Value = 0;
    static String messID;

    TextView title, body;
    Button button1, button2;

    /**
     * newInstance copies whatever this holds into the arguments under "Duration" at creation time.
     */
    static int duration = 0;

    /**
     * Button 1 is the positive slot (OK or YES) and button 2 the negative slot (CANCEL or NO). A
     * slot with no matching flag stays GONE, with empty text and value 0.
     */
    static HelpMessageFragment newInstance(String titleMessage, String bodyMessage, int buttonSet, String id) {
        HelpMessageFragment f = new HelpMessageFragment();

        Bundle args = new Bundle();
        args.putString("Title", titleMessage);
        args.putString("Body", bodyMessage);
        args.putInt("Duration", duration);
        int butt1Visi = View.GONE;
        int butt2Visi = View.GONE;
        int butt1Value = 0;
        int butt2Value = 0;

        String butt1Text = "";
        String butt2Text = "";
        // CANCEL wins over NO when both bits are set, and OK wins over YES below. For example,
        // buttonSet 0x000F gives OK and CANCEL, and 0x000C gives YES and NO.
        if ((buttonSet & CANCEL) == CANCEL) {
            butt2Visi = View.VISIBLE;
            butt2Text = NowPlaying.cancel;
            butt2Value = CANCEL;
        } else if ((buttonSet & NO) == NO) {
            butt2Visi = View.VISIBLE;
            butt2Text = NowPlaying.no;
            butt2Value = NO;
        }
        if ((buttonSet & OK) == OK) {
            butt1Visi = View.VISIBLE;
            butt1Text = NowPlaying.ok;
            butt1Value = OK;
        } else if ((buttonSet & YES) == YES) {
            butt1Visi = View.VISIBLE;
            butt1Text = NowPlaying.yes;
            butt1Value = YES;
        }
        args.putString("Button1 Text", butt1Text);
        args.putInt("Button1 Visibility", butt1Visi);
        args.putInt("Button1 Value", butt1Value);
        args.putString("Button2 Text", butt2Text);
        args.putInt("Button2 Visibility", butt2Visi);
        args.putInt("Button2 Value", butt2Value);

        args.putString("ID", id);



        // Keeping the setup in arguments rather than fields lets the framework restore it when it
        // re-creates the fragment.
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_FRAME drops the dialog frame so only the inflated layout shows, drawn with the
        // Holo dialog theme.
        int style = DialogFragment.STYLE_NO_FRAME, theme = android.R.style.Theme_Holo_Dialog;
        setStyle(style, theme);
    }

    View topView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the DialogFragment places the returned view into its own
        // dialog window.
        topView = inflater.inflate(R.layout.dialog_help_message, container, false);
        title = (TextView)topView.findViewById(R.id.helpmessagetitle);
        title.setText(getArguments().getString("Title"));

        body = (TextView)topView.findViewById(R.id.helpmessagebody);
        body.setText(getArguments().getString("Body"));

        button1 = (Button)topView.findViewById(R.id.helpmessagebutton1);
        // The stored visibility is View.GONE or View.VISIBLE, as newInstance chose, so an unused
        // button takes no space.
        button1.setVisibility(getArguments().getInt("Button1 Visibility"));
        button1.setText(getArguments().getString("Button1 Text"));
        button1Value = getArguments().getInt("Button1 Value");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult();
            }
        });
        button2 = (Button)topView.findViewById(R.id.helpmessagebutton2);
        button2.setVisibility(getArguments().getInt("Button2 Visibility"));
        button2.setText(getArguments().getString("Button2 Text"));
        button2Value = getArguments().getInt("Button2 Value");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult();
            }
        });

        messID = getArguments().getString("ID");

        return topView;
    }

    /**
     * Both buttons end up here and do the same thing whichever was pressed. APP_MAJOR_VERSION is
     * stored in preferences and in NowPlaying so the update message is not shown again.
     */
    private void sendResult() {
        NowPlaying.showingUpdateMessage = false;
        SharedPreferences settings = getActivity().getSharedPreferences(
                NowPlaying.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Previous App Major Version", NowPlaying.APP_MAJOR_VERSION);
        editor.apply();
        NowPlaying.previousAppMajorVersion = NowPlaying.APP_MAJOR_VERSION;
        dismiss();
    }


    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The dialog does not survive a pause. This path writes no version to preferences, so the
        // stored previous version keeps its old value.
        dismissDialog();
    }

    void dismissDialog() {
        NowPlaying.showingUpdateMessage = false;
        dismiss();
    }

}
