/*
 * Shows a frameless status dialog whose text, button label and button visibility come from the
 * arguments set in newInstance. The button label decides what a click does. The change-address
 * label calls back into the host activity and closes the dialog. The wake label swaps the text to
 * a waiting message and hides the button.
 */
package com.alraria.AlraRiaControl;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class StatusDialogFragment extends DialogFragment {
	View topView;
	static TextView message;
	
	/**
	 * buttonVisi must be a View visibility constant such as View.GONE, because onCreateView passes
	 * it straight to setVisibility.
	 */
	static StatusDialogFragment newInstance(String text, int buttonVisi, String buttonText) {
		StatusDialogFragment sDFrag = new StatusDialogFragment();
		Bundle args = new Bundle();
		args.putString("Dialog",text);
		args.putInt("Button Visibility",buttonVisi);
		args.putString("Button Text", buttonText);
		sDFrag.setArguments(args);
		return sDFrag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		topView = inflater.inflate(R.layout.dialog, container, false);
		// Static, so the activities update the text of the latest dialog.
		message = (TextView) topView.findViewById(R.id.text);
		message.setTextColor(Color.WHITE);
		message.setText(getArguments().getString("Dialog"));
		// Done before the label is set, so a hidden button still carries the label that onClick
		// later compares.
		topView.findViewById(R.id.dialogbutton).setVisibility(getArguments().getInt("Button Visibility"));
		Button startSetup = (Button) topView.findViewById(R.id.dialogbutton);
		startSetup.setText(getArguments().getString("Button Text"));
		startSetup.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button butt = (Button) topView.findViewById(R.id.dialogbutton);
				String typeOfButton = (String) butt.getText();
				// The action depends on the displayed label matching a string resource. Any other
				// label does nothing when clicked.
				if (typeOfButton.equals(getString(R.string.ChangeAddr))) {
					((SystemStart) getActivity()).changeServerIP();
					dismiss();
				} else if (typeOfButton.equals(getString(R.string.WakeCT))) {
					// Waking only changes this dialog's text and hides the button; the dialog stays
					// open.
					((TextView) topView.findViewById(R.id.text)).setText(getString(R.string.WaitReconnect));
					butt.setVisibility(View.GONE);
				}
			}	
		});
		return topView;
	}
	
	@Override 
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
}
