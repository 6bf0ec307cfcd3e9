/*
 * Shows a given list of names as a one-column list under the zone name. When a row is tapped, it
 * reports that row's position to the target fragment through onActivityResult with a "Position"
 * extra. The caller supplies the items in the "Menu Items" argument and must remove this picker
 * afterwards, since it never closes itself.
 */
package com.alraria.AlraRiaControl.WakeupSchedules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraria.AlraRiaControl.R;
import com.alraria.AlraRiaControl.WrapContentLinearLayoutManager;

public class SourcePlaylistPickerFragment extends Fragment {

    View topView;
    private String[] menuItems;
    private int days;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        topView = inflater.inflate(R.layout.fragment_menu, container, false);
        RecyclerView mRecyclerView = (RecyclerView) topView.findViewById(R.id.menu_recycler);
        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        TextView menuCenter = (TextView) topView.findViewById(R.id.menu_center);
        menuCenter.setText(getArguments().getString("Zone Name", "Menu"));
        // The array must be present: getItemCount reads its length, and the positions reported
        // back are indexes into it.
        menuItems = getArguments().getStringArray("Menu Items");
        // Hides both header buttons, so the only way out is to pick a row or go back.
        topView.findViewById(R.id.menu_left).setVisibility(View.GONE);
        topView.findViewById(R.id.menu_right).setVisibility(View.GONE);

        PickerAdapter adapter = new PickerAdapter();
        mRecyclerView.setAdapter(adapter);

        return topView;
    }

    /**
     * Row i shows menuItems[i]; the adapter reads the fragment's array directly.
     */
    class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.CustomViewHolder> {

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_menu_list, null);
            CustomViewHolder viewHolder = new CustomViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
            // Hides every part of the shared row layout except the title, so rows show plain text.
            customViewHolder.moreIcon.setVisibility(View.GONE);
            customViewHolder.itemSubTitle.setVisibility(View.GONE);
            customViewHolder.rightItems.setVisibility(View.GONE);
            customViewHolder.leadingIcon.setVisibility(View.GONE);
            customViewHolder.itemView.findViewById(R.id.enter_name).setVisibility(View.GONE);

            customViewHolder.itemTitle.setText(menuItems[i]);

            customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than taken from the bind index, so
                    // the reported position matches the row's current place.
                    int position = customViewHolder.getAdapterPosition();
                    Intent intent = new Intent();
                    intent.putExtra("Position", customViewHolder.getAdapterPosition());
                    // The target and request code come from setTargetFragment, so the caller
                    // decides how the position is read.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return menuItems.length;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {

            TextView itemTitle;
            TextView itemSubTitle;
            RelativeLayout rightItems;
            ImageView leadingIcon;
            ImageView moreIcon;

            CustomViewHolder(View view) {
                super(view);
                // The title view uses the volume_item_title ID from the row layout.
                itemTitle = (TextView) view.findViewById(R.id.volume_item_title);
                itemSubTitle = (TextView) view.findViewById(R.id.item_subtitle);
                rightItems = (RelativeLayout) view.findViewById(R.id.right_items);
                leadingIcon = (ImageView) view.findViewById(R.id.leading_icon);
                moreIcon = (ImageView) view.findViewById(R.id.more_icon);


            }

        }
    }

}
