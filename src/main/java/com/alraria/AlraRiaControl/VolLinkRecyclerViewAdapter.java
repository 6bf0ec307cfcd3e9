/*
 * Shows one row per zone with a volume bar and step buttons, and turns the user's changes into
 * REST calls on a timer instead of on every bar movement. onBindViewHolder sets up each row and
 * starts a loop on the holder's Handler that every 500 ms compares the bar with the volume stored
 * in the row's feed item. A difference is sent as an absolute level, or in relative mode (the
 * feature flag or volumeControlType 2) as a +2/-2 step, by starting SendRESTMessageService. All
 * loops share one counter of unchanged ticks and the stopRunnable flag, and a loop that reaches
 * either limit finishes the hosting Activity, so the Context passed in must be an Activity. Each
 * rebind and onViewRecycled cancel a holder's pending tick, so a holder runs one loop at a time.
 */
package com.alraria.AlraRiaControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

class VolLinkRecyclerViewAdapter extends RecyclerView.Adapter<VolLinkRecyclerViewAdapter.CustomViewHolder> {
    /**
     * Kept by reference, not copied; the loops write sent volumes back into these items, so each
     * item's volume is the baseline the next tick compares against.
     */
    private List<VolLinkedHandler.VolLinkedFeedItem> sharedList;
    private Context mContext;
    /**
     * One bar step per tap; in relative mode any step off the midpoint becomes a fixed ±2 adjust,
     * so the number of taps within one tick doesn't change what is sent.
     */
    private static final int SMALL_VOL_CHANGE = 1;
    /**
     * Set by killRunnable and never cleared; each loop checks it on its next tick and finishes the
     * Activity instead of rescheduling.
     */
    private boolean stopRunnable = false;
    /**
     * Idle ticks allowed per row before the popup closes; it is multiplied by the item count
     * because every bound row's loop adds to the same counter.
     */
    final int LARGE_TIMEOUT_COUNT = 15;
    /**
     * Shared by all rows: any row that sends resets it to zero, and every idle tick of any row
     * adds one. With three bound rows the limit is 45 and it grows by three per 500 ms, so about
     * 7.5 s without a change closes the popup.
     */
    private int unchangedVolumeCounter = 0;


    VolLinkRecyclerViewAdapter(Context context, List<VolLinkedHandler.VolLinkedFeedItem> feedItemList) {
        this.sharedList = feedItemList;
        this.mContext = context;
    }

    /**
     * Called from VolLinkedHandler.onStop; it only takes effect at each loop's next tick, up to
     * 500 ms later.
     */
    public void killRunnable() {
        stopRunnable = true;
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false so RecyclerView can add the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_volume_linked, viewGroup, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int i) {
        final VolLinkedHandler.VolLinkedFeedItem feedItem = sharedList.get(i);
        if (i == sharedList.size() - 1) //hide the spacer after the last item
            holder.spacer.setVisibility(View.GONE);
        else
            holder.spacer.setVisibility(View.VISIBLE);
        //Set the max volume of the seekbar
        holder.volumeLevel.setMax(feedItem.getMaxVol());
        //Set the current volume
        holder.volumeLevel.setProgress(feedItem.getVolume());
        // Only updates the label; nothing is sent from here, the polling loop picks up the new
        // progress on its next tick.
        holder.volumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar volumeLevel, int progress, boolean fromUser) {
                //with encrypted controllers or relative volume control the numeric level isn't shown
                if ((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || NowPlaying.volumeControlType == 2) {
                }
                else {
                    // The name is read at the holder's current position rather than the index it
                    // was bound with.
                    holder.volIndicator.setText(sharedList.get(holder.getAdapterPosition()).getRoomName()
                            + " (" + Integer.toString(progress) + ")");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar volumeLevel) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar volumeLevel) {
            }
        });


        // Taps only move the bar; SeekBar keeps progress between 0 and its max, and the next tick
        // sends the change. In relative mode the bar is hidden but still moves, so with maxVolume
        // 100 three quick taps up take it from 50 to 53 and send a single +2.
        holder.volUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.volumeLevel.incrementProgressBy(SMALL_VOL_CHANGE);
            }
        });
        holder.volDn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    holder.volumeLevel.incrementProgressBy(-SMALL_VOL_CHANGE);
            }
        });

        //with encrypted controllers or relative volume control, hide the seekbar and show only the room name
        if ((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || NowPlaying.volumeControlType == 2) {
            // In relative mode the stored volume and the bar start at the midpoint, so any step of
            // the bar away from it shows up as a difference on the next tick.
            feedItem.setVolume(NowPlaying.maxVolume/2); //start from the middle of the range
            holder.volumeLevel.setProgress(feedItem.getVolume());
            holder.volumeLevel.setVisibility(View.INVISIBLE);
            // The relative-mode label is the room name plus the Vol string, with no number.
            holder.volIndicator.setText(sharedList.get(holder.getAdapterPosition()).getRoomName() + " "
                            + mContext.getString(R.string.Vol));
        } else {
            holder.volumeLevel.setVisibility(View.VISIBLE);
            // In absolute mode this writes "Room (level)" and stores the bar's level in the item.
            showTextVolIndicator(holder,true);
        }

            // Each holder runs one polling loop: a rebind ends the loop of the last bind first.
            final Handler volFilterHandler = holder.volFilterHandler;
            volFilterHandler.removeCallbacks(holder.volFilterRunnable);
            // Each tick re-reads the item at the holder's current position, so it compares against
            // the item the row shows now, not the one captured at bind time.
            holder.volFilterRunnable = new Runnable() {
                @Override
                public void run() {
                    //If the progress varies from the current zone volume, RESTfully send a message to adjust it
                    final VolLinkedHandler.VolLinkedFeedItem feedItem = sharedList.get(holder.getAdapterPosition());
                    String restMessage ="";
                    // Equal values count as an idle tick; a difference of any size counts as one
                    // change.
                    if (feedItem.getVolume() != holder.volumeLevel.getProgress()) {
                        if ((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || NowPlaying.volumeControlType == 2) {
                            // The direction comes from the bar: above the stored midpoint sends
                            // +2, otherwise -2. Bar and stored volume then go back to the midpoint
                            // so the next step is seen again.
                            restMessage = "?AdjustVolume=" + (holder.volumeLevel.getProgress() > feedItem.getVolume() ? "2" : "-2");
                            unchangedVolumeCounter = 0;
                            holder.volumeLevel.setProgress(NowPlaying.maxVolume/2); //reset level
                            feedItem.setVolume(NowPlaying.maxVolume/2);
                        } else {
                            // Only the bar's position at the tick is sent, so a drag from 20 to 60
                            // in under 500 ms sends one ?volume=60 rather than every step.
                            restMessage = "?volume=" + String.valueOf(holder.volumeLevel.getProgress());
                            unchangedVolumeCounter = 0;
                            // Storing the sent level makes the next tick idle unless the bar moves
                            // again.
                            feedItem.setVolume(holder.volumeLevel.getProgress());
                        }
                    }
                    else
                        unchangedVolumeCounter++;

                    //close the popup after a period without volume changes
                    if (!stopRunnable &&
                            unchangedVolumeCounter < getItemCount() * LARGE_TIMEOUT_COUNT ) {
                        // The reschedule-or-finish decision comes before sending, so a change
                        // found on the final tick is still sent while the Activity finishes.
                        volFilterHandler.postDelayed(this, 500);
                    } else {
                        ((Activity)mContext).finish();
                    }
                    // Logged on every tick, with an empty message on idle ticks.
                    NowPlaying.dbg("VolHandler", "Sending: " + restMessage);
                    // Idle ticks send nothing; otherwise the path is zones/<id> plus the query,
                    // e.g. zones/7?AdjustVolume=-2.
                    if (!restMessage.equals(""))
                        sendQuickRESTMessage("zones/" + feedItem.getZoneID() + restMessage);
                }
            };
            // The first comparison runs 500 ms after binding, when the bar and the stored volume
            // still match, so it counts as idle.
            volFilterHandler.postDelayed(holder.volFilterRunnable, 500);
    }

    /**
     * A holder taken off the list has no position, so its polling loop ends.
     */
    @Override
    public void onViewRecycled(CustomViewHolder holder) {
        // Removes only the Runnable stored by the last bind; the Handler stays with the holder for
        // reuse.
        holder.volFilterHandler.removeCallbacks(holder.volFilterRunnable);
    }


    /**
     * Relative mode draws a trail of + or - under the room name: each call adds one sign, a change
     * of direction restarts at one sign, and a full five-sign trail in the same direction wraps
     * back to one (Room\n+++++ becomes Room\n+). Absolute mode writes the level in brackets, and
     * only relative mode reads the increase flag.
     */
    private void showTextVolIndicator(CustomViewHolder itemHolder, boolean increase) {
        //change volume textbox
        if ((NowPlaying.controllerFeatures & NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == NowPlaying.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || NowPlaying.volumeControlType == 2) {
            //Initialize  text view if its blank
            if (itemHolder.volIndicator.getText().equals(""))
                itemHolder.volIndicator.setText(sharedList.get(itemHolder.getAdapterPosition()).getRoomName() + "\n");
            if (increase && (itemHolder.volIndicator.getText().equals(sharedList.get(itemHolder.getAdapterPosition()).getRoomName() + "\n+++++")
                    || itemHolder.volIndicator.getText().toString().contains("-")))
                itemHolder.volIndicator.setText(
                        sharedList.get(itemHolder.getAdapterPosition()).getRoomName()
                                + "\n+"
                );
            else if (!increase &&( itemHolder.volIndicator.getText().equals(sharedList.get(itemHolder.getAdapterPosition()).getRoomName() + "\n-----")
                    || itemHolder.volIndicator.getText().toString().contains("+")))
                itemHolder.volIndicator.setText(
                        sharedList.get(itemHolder.getAdapterPosition()).getRoomName()
                                + "\n-"
                );
            else
                itemHolder.volIndicator.setText(itemHolder.volIndicator.getText() + (increase ? "+" : "-"));

        } else {
            itemHolder.volIndicator.setText(sharedList.get(itemHolder.getAdapterPosition()).getRoomName()
                    + " (" + String.valueOf(itemHolder.volumeLevel.getProgress()) + ")" );
            // With the stored volume now equal to the bar, the polling loop treats the current
            // level as already sent.
            sharedList.get(itemHolder.getAdapterPosition()).setVolume(itemHolder.volumeLevel.getProgress());
        }
    }


    /**
     * startService returns without waiting for the service to run, so the tick on the main thread
     * is not held up by the request.
     */
    void sendQuickRESTMessage(String message) {
        Intent SRMSIntent = new Intent(mContext, SendRESTMessageService.class);
        SRMSIntent.putExtra("Message", message);
        mContext.startService(SRMSIntent);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty; the loops' timeout limit is based on this count.
        return (null != sharedList ? sharedList.size() : 0);
    }


    /**
     * Each holder owns its Handler, created with the holder in onCreateViewHolder on the main
     * thread, so the loop's ticks run there and may touch the views.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView volIndicator;
        Button volUp;
        Button volDn;
        SeekBar volumeLevel;
        RelativeLayout volItem;
        View spacer;
        Handler volFilterHandler = new Handler();
        /**
         * Replaced on each bind; kept so a rebind and onViewRecycled can cancel the pending tick.
         */
        Runnable volFilterRunnable;

        CustomViewHolder(View view) {
            super(view);
            this.volItem = (RelativeLayout) view;
            this.volIndicator = (TextView) view.findViewById(R.id.volume_item_title);
            this.volUp = (Button) view.findViewById(R.id.volume_up);
            this.volDn = (Button) view.findViewById(R.id.volume_down);
            this.volumeLevel = (SeekBar) view.findViewById(R.id.volume_level);
            this.spacer = view.findViewById(R.id.spacer);
        }
    }
}
