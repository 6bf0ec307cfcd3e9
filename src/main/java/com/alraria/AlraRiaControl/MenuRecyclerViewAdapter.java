package com.alraria.AlraRiaControl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONObject;

////////////////////
//
// Menu Recycler View Adapter
// This class is used to instantiate and populate recycler views on the Menu list by creating
// View Holders that will interpret elements from the menuFeedItemList which passes the
// variables needed to build this specific list.
// The List used when creating the Adapter will depend on which "Menu List"
// is selected and the View Holder used will depend on the type of item.
//
///////////////////

class MenuRecyclerViewAdapter extends RecyclerView.Adapter<MenuRecyclerViewAdapter.CustomViewHolder> {
    /**
     * Holds a Context that every cast in this adapter treats as a NowPlaying activity; any other
     * Context makes those casts throw ClassCastException.
     */
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    private List<MenuFeedItem> menuFeedItemList;
    private String typeOfMenu;
    private int normalItemHtInPixels;
    private int dividerItemHtInPixels;

    /**
     * The list is kept as given, not copied, so listeners change the caller's items in place, and
     * items added or removed outside the adapter show up only after a notify call.
     */
    MenuRecyclerViewAdapter(Context context, List<MenuFeedItem> feedItemList,String menuListType) {
        this.menuFeedItemList = feedItemList;
        this.mContext = context;
        this.typeOfMenu = menuListType;
        // Converts dp to pixels, adding 0.5 so the int cast rounds rather than truncates; at
        // density 2.0, 50 dp gives 100 px and 30 dp gives 60 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        normalItemHtInPixels = (int) (50 * scale + 0.5f);   // 50 dp in pixels for normal list item
        dividerItemHtInPixels = (int) (30 * scale + 0.5f);  // 30 dp in pixels for divider list item
        }

    @Override
    public int getItemViewType(int position) {
        int layoutId;

        MenuFeedItem feedItem = menuFeedItemList.get(position);
        // This test has to agree with the volume test in onBindViewHolder; if one changes alone, a
        // row meant for the seek bar gets a layout without volume views, or the reverse.
        if (feedItem.getShortName().equals("VolumeOffset") || (typeOfMenu.equals("Room") && position>4 && feedItem.getContextIndex() < 1000 ) || (typeOfMenu.equals("Room") && position==5)) {
            layoutId = R.layout.item_volume_linked;
        }
        else if (feedItem.getItemType() == NowPlaying.THIN_SPACER) {
            layoutId = R.layout.item_menu_thin_spacer;
        }
        else if (feedItem.getItemType() == NowPlaying.MUSIC_SERVICE) {
            layoutId = R.layout.item_menu_music_services;
        }
        else
            layoutId = R.layout.item_menu_list;

        return layoutId;
    }

    ///////////////////
    // This section creates the custom view holder for the different types of list items.
    // the onCreateViewHolder option specifies which instance is used based on position
    ///////////////////
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // The parent is passed without attaching, so the row's root layout params from the XML
        // are kept.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(viewType, viewGroup, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        // Taken once at bind time and used by the row click listener; if rows move without a
        // rebind, that listener acts on the old index.
        final int adapterPosition = customViewHolder.getAdapterPosition(); // need to get it before the listener
        int volumeMin;
        int volumeMax;

        // Reads from the bind parameter i, while the volume, switch and edit listeners look up
        // getAdapterPosition() when they fire, so they follow the row's current place.
        final MenuFeedItem menuFeedItem = menuFeedItemList.get(i);

        // Thin spacers get no title, listeners or click handling; their layout is left as inflated.
        if (menuFeedItem.getItemType() != NowPlaying.THIN_SPACER) {

            //Set item title
            customViewHolder.itemTitle.setText(menuFeedItem.getTitle());
            customViewHolder.itemTitle.setTextSize(18);
            customViewHolder.itemTitle.setTextColor(Color.BLACK);

            ///////////////////
            // For ZoneVolumeLevel items, RoomSettings screen and the VolumeOffsetItem
            // This section will generate the ViewHolder with volume format and will configure the
            // seekBar and slider button functions
            ///////////////////

            if ((typeOfMenu.equals("Room") && i > 4 && menuFeedItem.getContextIndex() < 1000) || (typeOfMenu.equals("Room") && i==5) || (menuFeedItem.getShortName().equals("VolumeOffset"))) {

                final int volumeMinimum;
                final int volumeMaximum;

                if (menuFeedItem.getShortName().equals("VolumeOffset")) {
                    volumeMin = NowPlaying.volumeOffsetMin;
                    volumeMax = NowPlaying.volumeOffsetMax;
                    // The offset range may start below zero, so the bar runs from 0 to max minus
                    // min and progress is moved by the minimum; with min -10 and max 10 the bar
                    // spans 0 to 20.
                    customViewHolder.volume.setMax(volumeMax-volumeMin);
                } else {
                    volumeMin = NowPlaying.volumeMinimum;
                    volumeMax = NowPlaying.volumeMaximum;
                    // As for the offset, the bar runs from 0 to max minus min.
                    customViewHolder.volume.setMax(volumeMax-volumeMin);
                }
                volumeMinimum = volumeMin;
                volumeMaximum = volumeMax;

                customViewHolder.volume.setOnTouchListener(new View.OnTouchListener(){
                    //We need to lock the menu drawer open while trying slide the volume control on a panel.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false lets the SeekBar handle the touch normally; this
                        // listener only locks the drawer while a drag is under way.
                        if (event.getActionMasked()== MotionEvent.ACTION_DOWN){
                            ((NowPlaying)mContext).menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);// Disables the menu drawer from sliding while the seek bar is adjusting
                        } else if ((event.getActionMasked()== MotionEvent.ACTION_UP) || (event.getActionMasked()== MotionEvent.ACTION_CANCEL)){
                            ((NowPlaying)mContext).menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); // unlocks the menu drawer..
                        }
                        return false;
                    }
                });

                // Maps the stored volume onto the zero-based bar: volume 5 with minimum -10 gives
                // progress 15.
                customViewHolder.volume.setProgress(menuFeedItem.getVolume() - volumeMinimum);
                customViewHolder.volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        MenuFeedItem feedItem = menuFeedItemList.get(customViewHolder.getAdapterPosition());
                        if (feedItem.getShortName().equals("PowerOnVolume")) {
                            // Each title adds the minimum back to the progress to show the volume.
                            feedItem.setTitle(mContext.getString(R.string.room_settings_power_on_vol) + " " + (volumeMinimum + progress));
                        } else if (feedItem.getShortName().equals("MaximumVolume")) {
                            feedItem.setTitle(mContext.getString(R.string.room_settings_max_vol) + " " + (volumeMinimum + progress));
                        } else {
                            feedItem.setTitle(mContext.getString(R.string.volume_offset) + " " + (volumeMinimum + progress));
                        }
                        customViewHolder.itemTitle.setText(feedItem.getTitle());
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // The server is told only when the drag ends, so moving the bar does not
                        // send one request per step.
                        final MenuFeedItem feedItem = menuFeedItemList.get(customViewHolder.getAdapterPosition());
                        int progress = seekBar.getProgress();
                        // The item stores the shifted value, and the zone requests below send it.
                        feedItem.setVolume(volumeMinimum + progress);

                        if (feedItem.getShortName().equals("PowerOnVolume")) {
                            sendQuickRESTMessage("zones/" + feedItem.getContextIndex() + "?PowerOnVolume=" + feedItem.getVolume());
                        }
                        else if (feedItem.getShortName().equals("MaximumVolume")) {
                            sendQuickRESTMessage("zones/" + feedItem.getContextIndex() + "?MaxVolume=" + feedItem.getVolume());
                        }
                    }
                });
                final int minVolume = volumeMin;
                customViewHolder.volUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MenuFeedItem feedItem = menuFeedItemList.get(customViewHolder.getAdapterPosition());
                        int thisVolume = feedItem.getVolume();
                        thisVolume++;
                        // At the maximum the button does nothing: no item change, no bar update
                        // and no request.
                        if (thisVolume > volumeMaximum) {
                            thisVolume--;
                        } else {
                            feedItem.setVolume(thisVolume);
                            customViewHolder.volume.setProgress(thisVolume - minVolume);

                            if (feedItem.getShortName().equals("PowerOnVolume")) {
                                sendQuickRESTMessage("zones/" + feedItem.getContextIndex() + "?PowerOnVolume=" + thisVolume);
                            } else if (feedItem.getShortName().equals("MaximumVolume")) {
                                sendQuickRESTMessage("zones/" + feedItem.getContextIndex() + "?MaxVolume=" + thisVolume);
                            }
                        }
                    }
                });
                customViewHolder.volDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MenuFeedItem feedItem = menuFeedItemList.get(customViewHolder.getAdapterPosition());
                        int thisVolume = feedItem.getVolume();
                        // Uses inequality, not less-than, so a volume already stored below the
                        // minimum keeps going down.
                        if (thisVolume != volumeMinimum) {
                            thisVolume--;
                            feedItem.setVolume(thisVolume);
                            customViewHolder.volume.setProgress(thisVolume - minVolume);

                            if (feedItem.getShortName().equals("PowerOnVolume")) {
                                sendQuickRESTMessage("zones/" + feedItem.getContextIndex() + "?PowerOnVolume=" + thisVolume);
                            } else if (feedItem.getShortName().equals("MaximumVolume")) {
                                sendQuickRESTMessage("zones/" + feedItem.getContextIndex() + "?MaxVolume=" + thisVolume);
                            }
                        }
                    }
                });

            } // end of creation of volume list items

            ///////////////////
            // For regular items
            // the default items...
            ///////////////////

            else {

                ///////////////////
                // For Music Service items, load the logo icon and other info
                ///////////////////

                if (menuFeedItem.getItemType() == NowPlaying.MUSIC_SERVICE) { // R.layout.item_menu_music_services
                    customViewHolder.leadingIcon.setVisibility(View.VISIBLE);
                    customViewHolder.itemInfo.setVisibility(View.VISIBLE);
                    customViewHolder.moreIcon.setVisibility(View.VISIBLE);
                    customViewHolder.itemInfo.setText(menuFeedItem.getItemInfo());
                    customViewHolder.itemSubTitle.setText(menuFeedItem.getSubTitle());

                    // The logo loads into the icon view in the background, as the other rows' icons
                    // do.
                    String iconArtworkID = "http://" + NowPlaying.serverIP + "/AlraRia/GetImage.ashx?ID=" + Uri.encode(menuFeedItem.getIconUri()) + NowPlaying.ICON_COVER_ART_TRANSFORM;
                    Glide.with(mContext)
                            .load(iconArtworkID)
                            .override(NowPlaying.ICON_WIDTH, NowPlaying.ICON_HEIGHT)
                            .into(customViewHolder.leadingIcon);
                }

                ///////////////////
                // For everything else, load the default configuration
                ///////////////////

                else {

                    // Recycled views keep whatever earlier binds set, so each visible part is
                    // reset before the per-type changes.
                    customViewHolder.itemSubTitle.setTextColor(ContextCompat.getColor(mContext, R.color.CTLightBlue));

                    //default view
                    customViewHolder.itemInfo.setVisibility(View.GONE);
                    customViewHolder.itemSwitch.setVisibility(View.GONE);
                    customViewHolder.moreIcon.setVisibility(View.VISIBLE);
                    customViewHolder.linkIcon.setVisibility(View.GONE);
                    customViewHolder.leadingIcon.setVisibility(View.GONE);
                    customViewHolder.itemView.findViewById(R.id.menu_item).setBackgroundColor(Color.WHITE);
                    customViewHolder.itemView.findViewById(R.id.title_header).setMinimumHeight(normalItemHtInPixels);
                    customViewHolder.itemView.findViewById(R.id.menu_item_spacer).setVisibility(View.VISIBLE);
                    customViewHolder.editName.setVisibility(View.GONE);
                    customViewHolder.awIcon.setVisibility(View.GONE);

                    //hide the subtitle when it is empty (a 0 char string)
                    if (menuFeedItem.getSubTitle().equals("")){
                        customViewHolder.itemSubTitle.setVisibility(View.GONE);
                    }
                    else{
                        customViewHolder.itemSubTitle.setVisibility(View.VISIBLE);
                        customViewHolder.itemSubTitle.setText(menuFeedItem.getSubTitle()); }

                    //overlay the specific menu stuff for the list type
                    switch (menuFeedItem.getItemType()) {
                        case NowPlaying.BLANK: // Divider or Header Item
                            customViewHolder.itemTitle.setTextColor(Color.GRAY);
                            customViewHolder.moreIcon.setVisibility(View.GONE);
                            customViewHolder.itemView.findViewById(R.id.menu_item).setBackgroundColor(Color.LTGRAY);
                            customViewHolder.itemView.findViewById(R.id.title_header).setMinimumHeight(dividerItemHtInPixels);
                            customViewHolder.itemView.findViewById(R.id.menu_item_spacer).setVisibility(View.GONE);
                            break;
                        case NowPlaying.DEFAULT: // Menu Item = default
                            break;
                        case NowPlaying.BLUE_TITLE: // Text Item = default
                            break;
                        case NowPlaying.NO_MORE_ICON: // Sub Menu
                            customViewHolder.moreIcon.setVisibility(View.GONE);
                            break;
                        case NowPlaying.LEADING_ICON: // Album Icon Item
                            //has the same layout as regular item
                            customViewHolder.moreIcon.setVisibility(View.GONE);
                            customViewHolder.leadingIcon.setVisibility(View.VISIBLE);
                            customViewHolder.leadingIcon.setImageDrawable(menuFeedItem.getIconDrawable());
                            break;
                        case NowPlaying.LINK_OFF: // Multi Select
                            customViewHolder.moreIcon.setVisibility(View.GONE);

                            if (menuFeedItem.getIsSwitchOn()){
                                customViewHolder.linkIcon.setVisibility(View.VISIBLE);
                            }
                            else{
                                customViewHolder.linkIcon.setVisibility(View.GONE);
                            }

                            if (menuFeedItem.getShortName().equals("CheckMark")){
                                customViewHolder.linkIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_check_36x36));
                            }
                            break;
                        case NowPlaying.LINK_ON: // Link Item = Default
                            customViewHolder.moreIcon.setVisibility(View.GONE);
                            customViewHolder.itemTitle.setTextColor(Color.BLUE);

                            if(menuFeedItem.getIsSwitchOn()){
                                customViewHolder.linkIcon.setVisibility(View.VISIBLE);
                            }else{
                                customViewHolder.linkIcon.setVisibility(View.GONE);
                            }

                            break;
                        case NowPlaying.INFO: // Item with info = Default
                            customViewHolder.moreIcon.setVisibility(View.GONE);
                            customViewHolder.itemInfo.setVisibility(View.VISIBLE);
                            customViewHolder.itemInfo.setText(menuFeedItem.getItemInfo());
                            break;
                        case NowPlaying.TITLE_AND_INFO: // Switch Item = Almost Default
                            customViewHolder.itemInfo.setVisibility(View.VISIBLE);
                            customViewHolder.itemInfo.setText(menuFeedItem.getItemInfo());
                            break;
                        // No break here, so red-text items fall through to case 10; both cases
                        // hide the chevron.
                        case NowPlaying.RED_TITLE_ONLY: //  Red text
                            customViewHolder.moreIcon.setVisibility(View.GONE);
                            customViewHolder.itemTitle.setTextColor(Color.RED);
                        case NowPlaying.SWITCH: // Text Item without More Chevron
                            customViewHolder.moreIcon.setVisibility(View.GONE);
                            break;
                        case NowPlaying.RENAME: // Text Item with input with no chevron
                            customViewHolder.moreIcon.setVisibility(View.GONE);
                            customViewHolder.editName.setVisibility(View.VISIBLE);
                            customViewHolder.editName.setText(menuFeedItem.getItemInfo());
                            break;
                        case NowPlaying.LEADING_ICON_AND_MORE: // Item with Icon on Left
                            customViewHolder.leadingIcon.setVisibility(View.VISIBLE);
                            // Builds the image URL from the server address and icon id, asking the
                            // server for an 80 by 80 version that matches the Glide override.
                            String iconArtworkID = "http://" + NowPlaying.serverIP + "/AlraRia/GetImage.ashx?ID=" + menuFeedItem.getIconUri() + NowPlaying.ICON_COVER_ART_TRANSFORM;
                            Glide.with(mContext)
                                    .load(iconArtworkID)
                                    .override(NowPlaying.ICON_WIDTH, NowPlaying.ICON_HEIGHT)
                                    .into(customViewHolder.leadingIcon);
                            break;
                        case NowPlaying.VOLUME_CONTROL: // Not yet implemented = Default
                            break;
                        case NowPlaying.MUSIC_SERVICE: // MusicServices handled in another if statement.
                            break;
                        case NowPlaying.CONFIGURED_SERVICE: // Menu Item with line-2 color shift
                            customViewHolder.awIcon.setVisibility(View.VISIBLE);
                            customViewHolder.itemSubTitle.setTextColor(Color.RED);
                            String awArtworkID = "http://" + NowPlaying.serverIP + "/AlraRia/GetImage.ashx?ID=" + menuFeedItem.getIconUri() + NowPlaying.ICON_COVER_ART_TRANSFORM;
                            Glide.with(mContext)
                                    .load(awArtworkID)
                                    .override(NowPlaying.ICON_WIDTH, NowPlaying.ICON_HEIGHT)
                                    .into(customViewHolder.awIcon);
                            break;
                        case NowPlaying.THIN_SPACER: // Thin spacer item.  handled as an outer if statement.
                            break;
                    }

                    ///////////////////
                    // On enter, store the edited name and send it to the server
                    ///////////////////

                    customViewHolder.editName.setOnKeyListener(new ImageView.OnKeyListener() {
                        @Override
                        public boolean onKey(View V, int keyCode, KeyEvent event) {
                            Log.d("MenuFragment","keyCode:"+keyCode+", editname.getText:"+customViewHolder.editName.getText().toString());
                            // Acts only on the key-down of Enter; returning true stops the key-up
                            // and default Enter handling, other keys pass through.
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                MenuFeedItem feedItem2 = menuFeedItemList.get(customViewHolder.getAdapterPosition());
                                feedItem2.setItemInfo(customViewHolder.editName.getText().toString());
                                if (typeOfMenu.equals("Sources")) {
                                    // The name is URI-encoded so spaces, '&' or '?' in it cannot
                                    // break the query string.
                                    sendQuickRESTMessage("sources/" + feedItem2.getContextIndex() + "?Name=" + Uri.encode(feedItem2.getItemInfo()));
                                } else if (typeOfMenu.equals("Room") || typeOfMenu.equals("New Group")) {
                                    sendQuickRESTMessage("zones/" + feedItem2.getContextIndex() + "?Name=" + Uri.encode(feedItem2.getItemInfo()));
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }

            } // end of default processing
            
            ///////////////////
            // For Switch items,
            // This section will overwrite some existing if adding a switch to an item
            ///////////////////

            if (menuFeedItem.getDisplaySwitch()) {

                customViewHolder.itemSwitch.setVisibility(View.VISIBLE);
                // The listener left from the last bind is removed first, so setting the state
                // sends nothing.
                customViewHolder.itemSwitch.setOnCheckedChangeListener(null);
                customViewHolder.itemSwitch.setChecked(menuFeedItem.getIsSwitchOn());

                customViewHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MenuFeedItem feedItem = menuFeedItemList.get(customViewHolder.getAdapterPosition());
                        feedItem.setIsSwitchOn(isChecked);
                        switch (typeOfMenu) {
                            case "Sources":
                                // The switch means "shown", so the server gets the opposite as
                                // Hidden.
                                sendQuickRESTMessage("sources/" + feedItem.getContextIndex() + "?Hidden=" + !isChecked);
                                break;
                            case "Room":
                                // Room switches are matched by their localized title, so renaming
                                // these strings changes which request is sent.
                                if (feedItem.getTitle().equals(mContext.getString(R.string.room_settings_display))) {
                                    sendQuickRESTMessage("zones/" + feedItem.getContextIndex() + "?Hidden=" + !isChecked);
                                } else if (feedItem.getTitle().equals(mContext.getString(R.string.room_settings_reset_vol_on_pwr))) {
                                    sendQuickRESTMessage("zones/" + feedItem.getContextIndex() + "?ResetPowerOnVolume=" + String.valueOf(isChecked));
                                }
                                break;
                            case "App":
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                                SharedPreferences.Editor editor = settings.edit();
                                if (feedItem.getShortName().equals("lockZone")) {
                                    NowPlaying.lockRoomSelection = isChecked;
                                    editor.putBoolean("Lock Zone", isChecked);
                                }
                                if (feedItem.getShortName().equals("wifiOn")) {
                                    NowPlaying.wifiAutoOn = isChecked;
                                    editor.putBoolean("Auto Wifi On", isChecked);
                                }
                                if (feedItem.getShortName().equals("wifiOff")) {
                                    NowPlaying.wifiAutoOff = isChecked;
                                    editor.putBoolean("Auto Wifi Off", isChecked);
                                }
                                if (feedItem.getShortName().equals("useCoverArt")) {
                                    NowPlaying.useCoverArtInAlbumSearch = isChecked;
                                    editor.putBoolean("Use Album Covers", isChecked);
                                }
                                // apply() saves the preferences in the background; the static
                                // fields above change at once.
                                editor.apply();
                                break;
                            case "Wake Menu":
                                if (NowPlaying.zoneWakeScheds != null) {
                                    // Resends every saved schedule field with only Enabled
                                    // changed, so the update keeps the rest of the schedule as it
                                    // was.
                                    JSONObject scheduleItem = NowPlaying.zoneWakeScheds.get(feedItem.getContextIndex()).optJSONObject(feedItem.getSchedItemNo());
                                    sendQuickRESTMessage("zones/" + NowPlaying.zoneIDs.get(feedItem.getContextIndex()) + "/schedule/" + feedItem.getSchedItemNo() + "/update?" +
                                            "DaysOfTheWeek=" + scheduleItem.optInt("DaysOfTheWeek") +
                                            "&Enabled=" + isChecked +
                                            "&StartTimeHour=" + scheduleItem.optInt("StartTimeHour") +
                                            "&StartTimeMinute=" + scheduleItem.optInt("StartTimeMinute") +
                                            "&EndTimeEnabled=" + scheduleItem.optBoolean("EndTimeEnabled") +
                                            "&EndTimeHour=" + scheduleItem.optInt("EndTimeHour") +
                                            "&EndTimeMinute=" + scheduleItem.optInt("EndTimeMinute") +
                                            "&RampVolume=" + scheduleItem.optBoolean("RampVolume") +
                                            "&Volume=" + scheduleItem.optInt("Volume") +
                                            "&SourceID=" + scheduleItem.optInt("SourceID") +
                                            "&PlaylistID=" + scheduleItem.optString("PlaylistID"));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            ///////////////////
            // For Wake Menu items,
            // This section will overwrite some existing if adding an image on the left side
            ///////////////////

            if ((typeOfMenu.equals("Edit Wake Menu")) && (menuFeedItem.getItemType()!=NowPlaying.BLANK)) {
                // Every non-header row in this list shows a green dot, or red once a click has
                // marked the item "Delete".
                customViewHolder.moreIcon.setVisibility(View.GONE);  // Throw away the more arrow becuase this list is different for this function
                customViewHolder.leadingIcon.setVisibility(View.VISIBLE);  // Turn on the image because this is what we use for the process..
                customViewHolder.leadingIcon.setImageDrawable(ContextCompat.getDrawable(mContext, menuFeedItem.getShortName().equals("Delete") ? R.drawable.red_button : R.drawable.green_button)); // Green unless marked for deletion
            }
            
            ///////////////////
            // For any item click
            // This section is what happens when the list items are pressed
            // and is contextual based on the type of list
            //////////////////

            //determine what to do when the user presses an item on the list...
            //depending on the sort of list, do something locally or get the system to do something
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuFeedItem feedItem = menuFeedItemList.get(adapterPosition);

                    if (typeOfMenu.equals("Edit Wake Menu")){
                        // An empty short name means not marked; clicking switches between "" and
                        // "Delete", and the icon follows.
                        if (feedItem.getShortName().equals("")){
                            customViewHolder.leadingIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.red_button));
                            feedItem.setShortName("Delete");
                        }
                        else {
                            customViewHolder.leadingIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.green_button));
                            feedItem.setShortName("");
                        }
                    }
                    else if ((feedItem.getItemType()==NowPlaying.LINK_OFF || typeOfMenu.equals("Share")) && ((typeOfMenu.equals("Share") || typeOfMenu.equals("New Group") || typeOfMenu.equals("Configure Group")))){
                        if (feedItem.getIsSwitchOn()){
                            customViewHolder.linkIcon.setVisibility(View.GONE); //hide the link icon
                            feedItem.setIsSwitchOn(false);
                        }
                        else{
                            customViewHolder.linkIcon.setVisibility(View.VISIBLE); //show the link icon
                            feedItem.setIsSwitchOn(true);
                        }
                    }
                    // Hand the click to the registered listener for further processing
                    onItemClickListener.onItemClick(adapterPosition);

                } // end of OnClick statement
            };
            customViewHolder.itemView.setOnClickListener(listener); // this is where we set the instructions for when a user clicks on an item on the list

        } // end of determine if we should attempt to add the item to the adapter from the list

    } // end of create list item with this subclass


    ///////////////////
    // This counts how many menu items will be generated.
    ///////////////////

    @Override
    public int getItemCount() {
        return menuFeedItemList.size();
    }


    /**
     * Each change goes out as a separate service start carrying the relative REST path in the
     * "Message" extra; nothing here waits for a reply or checks it.
     */
    void sendQuickRESTMessage(String RESTMessage){
        Intent sendRESTIntent = new Intent(mContext, SendRESTMessageService.class);
        sendRESTIntent.putExtra("Message", RESTMessage);
        mContext.startService(sendRESTIntent);
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    ///////////////////
    //    This describes the contents of each of the different types of list items can have
    ///////////////////

    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView itemTitle;
        TextView itemInfo;
        TextView itemSubTitle;
        EditText editName;
        ImageView linkIcon;
        ImageView leadingIcon;
        ImageView moreIcon;
        ImageView awIcon;
        SwitchCompat itemSwitch;
        Button volDown;
        Button volUp;
        SeekBar volume;

        CustomViewHolder(View view) {
            super(view);
            // Every layout must include these ids. findViewById returns null for a missing one,
            // and bind code that uses it will throw.
            itemTitle = (TextView) view.findViewById(R.id.volume_item_title); // Item Title & Volume items
            itemSubTitle = (TextView) view.findViewById(R.id.item_subtitle);  // Second line of the item
            editName = (EditText) view.findViewById(R.id.enter_name); // Used at top of Room names, source names, new group names list
            leadingIcon = (ImageView) view.findViewById(R.id.leading_icon);  // Used by Music Services and as a green/red dot in the wake list
            itemSwitch = (SwitchCompat) view.findViewById(R.id.switch1); // Used by local settings, wake settings, source settings, room settings.  Note this module overlays the info module.
            itemInfo = (TextView) view.findViewById(R.id.item_info);  // Extra info text shown on the right of the item
            moreIcon = (ImageView) view.findViewById(R.id.more_icon);  // Used by lists with a mandate to go further right ... This is overwritten by Music Services and Wake select
            awIcon = (ImageView) view.findViewById(R.id.item_artwork);  // Artwork icon
            linkIcon = (ImageView) view.findViewById(R.id.link_icon);   // Used on multiselect list (sharing/grouping)
            volDown = (Button) view.findViewById(R.id.volume_down);  // This is used for Zone, PowerOn, and MaxVol items in the Room Settings
            volUp = (Button) view.findViewById(R.id.volume_up);      //  same
            volume = (SeekBar) view.findViewById(R.id.volume_level); // same

        } // end of item fields contructor
    } // end of defining View Holder object


} // end of list items
