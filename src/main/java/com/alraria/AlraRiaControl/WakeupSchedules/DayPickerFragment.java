/*
 * Lets the user pick days of the week as seven switches, Sunday to Saturday, backed by a bitmask
 * in which bit i stands for the i-th day (bit 0 is Sunday). The mask comes from the "Current Days"
 * argument, the adapter's switches read and write the fragment's days field, and Done sends the
 * mask back as "New Days" to the target fragment's onActivityResult. Arguments and a target
 * fragment must be set before the fragment is shown.
 */
package com.alraria.AlraRiaControl.WakeupSchedules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraria.AlraRiaControl.R;
import com.alraria.AlraRiaControl.WrapContentLinearLayoutManager;

public class DayPickerFragment extends Fragment {
    View topView;
    private String[] daysOfTheWeek;
    private int days;
    private Button done;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        topView = inflater.inflate(R.layout.fragment_menu, container, false);

        RecyclerView mRecyclerView = (RecyclerView) topView.findViewById(R.id.menu_recycler);
        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        //Name the menu view
        TextView menuCenter = (TextView) topView.findViewById(R.id.menu_center);
        // Title comes from "Zone Name", falling back to "Menu".
        menuCenter.setText(getArguments().getString("Zone Name", "Menu"));

        daysOfTheWeek = new String[]{getString(R.string.sunday), getString(R.string.monday), getString(R.string.tuesday), getString(R.string.wednesday),
                getString(R.string.thursday), getString(R.string.friday), getString(R.string.saturday)};

        // 127 is 1111111 in binary, all seven day bits set. For example, 34 (bits 1 and 5) checks
        // only Monday and Friday.
        days = getArguments().getInt("Current Days", 127); //if missing day info, default to every day

        done = (Button) topView.findViewById(R.id.menu_right);
        done.setVisibility(View.VISIBLE);
        done.setText(getString(R.string.menu_done));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends the mask as it stands, with RESULT_OK and the target's request
                // code.
                Intent data = new Intent();
                //pack data for return
                data.putExtra("New Days", days);

                //Return the result to the target fragment
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
        });

        //hide the left menu button
        topView.findViewById(R.id.menu_left).setVisibility(View.GONE);

        // The adapter has no data of its own; it reads daysOfTheWeek and days from the fragment,
        // so both are set before it is attached.
        DayPickerAdapter adapter = new DayPickerAdapter();
        mRecyclerView.setAdapter(adapter);

        return topView;
    }

    class DayPickerAdapter extends RecyclerView.Adapter<DayPickerAdapter.CustomViewHolder> {

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            RelativeLayout menuItem = (RelativeLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_menu_list, null);
            CustomViewHolder viewHolder = new CustomViewHolder(menuItem);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
            // Rows reuse the generic menu layout, so its subtitle, arrow and name field are hidden
            // and only the title and switch remain.
            customViewHolder.moreIcon.setVisibility(View.GONE);
            customViewHolder.itemSubTitle.setVisibility(View.GONE);
            customViewHolder.itemView.findViewById(R.id.enter_name).setVisibility(View.GONE);

            customViewHolder.itemTitle.setText(daysOfTheWeek[i]);

            customViewHolder.itemSwitch.setVisibility(View.VISIBLE);

            // Bit i gives the switch state for day i; with days 34, Tuesday (i = 2) is unchecked
            // because 34 >> 2 is 8, an even number.
            if (i < 7) //set switch state from the day bitmask
                customViewHolder.itemSwitch.setChecked(((days >> i) & 1) == 1);

            //Update the day bitmask when a switch changes
            customViewHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Sets or clears the bit at the row's current position; switching
                            // Monday off turns 34 into 34 & ~2 = 32.
                            days = b ? days | 1 << customViewHolder.getAdapterPosition() : days & ~(1 << customViewHolder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per day name, so always seven.
            return daysOfTheWeek.length;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            TextView itemTitle, itemSubTitle;
            ImageView moreIcon;
            SwitchCompat itemSwitch;

            CustomViewHolder(View view) {
                super(view);
                this.itemTitle = (TextView) view.findViewById(R.id.volume_item_title);
                this.itemSubTitle = (TextView) view.findViewById(R.id.item_subtitle);
                this.moreIcon = (ImageView) view.findViewById(R.id.more_icon);
                this.itemSwitch = (SwitchCompat) view.findViewById(R.id.switch1);
            }
        }
    }


}
