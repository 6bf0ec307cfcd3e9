/*
 * Shows a server-supplied message with up to two buttons chosen by a bit mask. The tapped button's
 * value is reported back to the server on a background thread, and the dialog closes when that
 * request returns. newInstance decodes the mask into the argument bundle. onCreateView reads the
 * bundle, keeping each button's value and the message id in fields for the click handlers and the
 * task. Pausing the fragment also dismisses it.
 */
package com.alraria.AlraRiaControl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class SystemMessageFragment extends DialogFragment {
	View topView;
	int button1Value;
	int button2Value;
	String messID;
	
	static SystemMessageFragment newInstance(String title, String text, int buttonNbr, String messageID, int duration) {
		SystemMessageFragment sDFrag = new SystemMessageFragment();
		// Bit flags tested against buttonNbr; each button's value is the flag that chose it.
		final int showOKButton = 1;
		final int showCancelButton = 2;
		final int showYesButton = 4;
		final int showNoButton = 8;
  		Bundle args = new Bundle();
		args.putString("Title",title);		
		args.putString("Body",text);
		args.putInt("Duration", duration);
		// With no matching bits, such as buttonNbr 0, a button stays hidden with empty text and
		// value 0.
		int butt1Visi = View.GONE;
		String butt1Text = "";
		int butt1Value = 0;
		int butt2Visi = View.GONE;
		String butt2Text = "";
		int butt2Value = 0;
		// Cancel takes priority over No for the second button, and below OK takes priority over
		// Yes for the first. For example, buttonNbr 12 gives Yes (value 4) and No (value 8), and 3
		// gives OK (1) and Cancel (2).
		if ((buttonNbr & showCancelButton) == showCancelButton) {
			butt2Visi = View.VISIBLE;
			butt2Text = NowPlaying.cancel;
			butt2Value = showCancelButton;
		} else if ((buttonNbr & showNoButton) == showNoButton) {
			butt2Visi = View.VISIBLE;
			butt2Text = NowPlaying.no;
			butt2Value = showNoButton;
		}
		if ((buttonNbr & showOKButton) == showOKButton) {
			butt1Visi = View.VISIBLE;
			butt1Text = NowPlaying.ok;
			butt1Value = showOKButton;
		} else if ((buttonNbr & showYesButton) == showYesButton) {
			butt1Visi = View.VISIBLE;
			butt1Text = NowPlaying.yes;
			butt1Value = showYesButton;
		}
		args.putString("Button1 Text",butt1Text);
		args.putInt("Button1 Visibility",butt1Visi);
		args.putInt("Button1 Value",butt1Value);
		args.putString("Button2 Text",butt2Text);
		args.putInt("Button2 Visibility",butt2Visi);
		args.putInt("Button2 Value",butt2Value);
		args.putString("ID", messageID);
		sDFrag.setArguments(args);
		return sDFrag;
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		topView = inflater.inflate(R.layout.dialog_sys_message, container, false);
		TextView title = (TextView) topView.findViewById(R.id.sysmessagetitle);
		title.setText(getArguments().getString("Title"));
		TextView body = (TextView) topView.findViewById(R.id.sysmessagebody);
		body.setText(getArguments().getString("Body"));
		Button button1 = (Button) topView.findViewById(R.id.sysmessagebutton1);
		button1.setVisibility(getArguments().getInt("Button1 Visibility"));
		button1.setText(getArguments().getString("Button1 Text"));
		// Kept in a field because the click listener reads it later, when the bundle is no longer
		// in scope.
		button1Value = getArguments().getInt("Button1 Value");
		button1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult(button1Value);
			}	
		});
		Button button2 = (Button) topView.findViewById(R.id.sysmessagebutton2);
		button2.setVisibility(getArguments().getInt("Button2 Visibility"));
		button2.setText(getArguments().getString("Button2 Text"));
		button2Value = getArguments().getInt("Button2 Value");
		button2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult(button2Value);
			}	
		});
		// Read later by messageResult to build the request path.
		messID = getArguments().getString("ID");
		return topView;
	}
	
	// Sends the chosen button value to the server.
	private void sendResult(int buttValue) {
		// Each click starts a new task, so repeated taps before dismissal can send more than one
		// response.
		new messageResult().execute(buttValue);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The dialog does not outlive a pause; a later resume will not show it again.
		dismissDialog();
	}
	
	void dismissDialog() {
		dismiss();
	}

	//AsyncTask to send response from message dialog to server
	private class messageResult extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... args) {
			CTREST restMessage = new CTREST();
			// With messID "abc" and the Yes button, the path is "system/message/abc/4"; the two
			// empty strings are passed as they stand.
			restMessage.getRESTData("system/message/" + messID + "/" + args[0],"","");
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) { 
			super.onPostExecute(result);
			// Runs on the UI thread after the request finishes, closing the dialog only once the
			// response has been sent.
			dismiss();
		} 
	}	
 
}
