/*
 * Shows a time picker dialog preset from the "Hour" and "Minute" arguments (8:00 if absent) and
 * sends the chosen time straight to the parent fragment.
 */
package com.alraria.AlraRiaControl.WakeupSchedules;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

public class TimePickerFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int hour = getArguments().getInt("Hour", 8);
        int minute = getArguments().getInt("Minute", 0);
        String title = getArguments().getString("Title", "Set Time");
        // The parent fragment must implement OnTimeSetListener, so this picker has to be shown
        // through that parent's child fragment manager.
        TimePickerDialog.OnTimeSetListener frag = (TimePickerDialog.OnTimeSetListener) getParentFragment();

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), frag, hour, minute, DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle(title);

        return dialog;

    }
}
