/*
 * Shows a date picker preset to a given date, or to today when no date is given. The picked date
 * goes to the host activity if that activity implements OnDateSetListener. The date travels in the
 * arguments as epoch milliseconds under "date", and onAttach fetches the listener before
 * onCreateDialog builds the dialog.
 */
package com.ralmefen.app.ui.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {

    /**
     * Stays null when the host activity doesn't implement the interface, and then the picked date
     * is not reported anywhere.
     */
    private DatePickerDialog.OnDateSetListener listener = null;

    public static DatePickerFragment newInstance() {
        return newInstance(null);
    }

    public static DatePickerFragment newInstance(Date date) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        // Without a date the key is left out, so onCreateDialog falls back to the current time.
        if (date != null) {
            args.putLong("date", date.getTime());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Calendar calendar = Calendar.getInstance();
        final long time = args.getLong("date", -1);
        // -1 is the absent marker, and in that case the calendar keeps the current time from
        // getInstance.
        if (time != -1) {
            calendar.setTimeInMillis(time);
        }
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, which is also what DatePickerDialog takes, so no
        // adjustment is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), 0, listener, year, month, day);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getActivity() instanceof DatePickerDialog.OnDateSetListener) {
            listener = (DatePickerDialog.OnDateSetListener) getActivity();
        }
    }
}
