/*
 * Shows a pick list of sleep timer choices for the current zone and turns the tapped entry into a
 * REST power-off request. The tapped list position selects both the label and the matching delay
 * in sleepDelay. The request is handed to SendRESTMessageService, and the activity then finishes
 * with RESULT_OK.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SleepSchedule extends Activity {
	/**
	 * Indexed by list position, so it must stay aligned with the label arrays built in onCreate;
	 * entries 0, 1 and 7 are never sent as delays because those positions take other branches.
	 */
	private int sleepDelay[] = {0,0,300,600,900,1800,3600,0};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_context_menu);
		ListView listView = (ListView) findViewById(R.id.list);
		findViewById(R.id.search_view).setVisibility(View.GONE);
		findViewById(R.id.blank).setVisibility(View.GONE);
		String[] timeoutLength;
		// When room selection is locked, the all-rooms entry is left out, so the list has only
		// seven rows and position 7 can never be tapped.
		if (!NowPlaying.lockRoomSelection) {
			timeoutLength = new String[] {getString(R.string.menu_cancel),getString(R.string.OffNow), getString(R.string.FiveMin), getString(R.string.TenMin), getString(R.string.FifteenMin), getString(R.string.ThirtyMin), getString(R.string.OneHr),getString(R.string.AllRmOff)};	
		} else {
			timeoutLength = new String[] {getString(R.string.menu_cancel),getString(R.string.OffNow), getString(R.string.FiveMin), getString(R.string.TenMin), getString(R.string.FifteenMin), getString(R.string.ThirtyMin), getString(R.string.OneHr)};				
		}
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_context_menu_list, R.id.context_title, timeoutLength));
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View  view, int position, long id) {
				// Recognize Off Now, All Rooms Off, or a sleep delay
				// and build the REST message accordingly.
				if (!NowPlaying.lockRoomSelection && position == sleepDelay.length - 1) {
					// The path carries no zone id, unlike the per-zone requests below.
					sendQuickRESTMessage("zones?Power=off"); 
				} else if (position == 1) {
					sendQuickRESTMessage("zones/" + String.valueOf(NowPlaying.zoneID) + "?Power=off");
				} else if (position != 0) {  // position == 0 is the cancel button
					// For example, position 3 sends "zones/<zoneID>?Power=off&SleepDelay=600".
					sendQuickRESTMessage("zones/" + String.valueOf(NowPlaying.zoneID) + "?Power=off&SleepDelay=" + sleepDelay[position]);
				}
				// Reached for every position, including cancel, so the caller always gets
				// RESULT_OK.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Puts the path in the "Message" extra and starts SendRESTMessageService, so the request is
	 * sent outside this activity.
	 */
	void sendQuickRESTMessage(String message) {
		Intent startRESTService = new Intent(this,SendRESTMessageService.class);
		startRESTService.putExtra("Message",message);
		startService(startRESTService);
	}

}
