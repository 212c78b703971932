/*
 * Shows a time picker dialog that opens at a given time, or at the current time when none is
 * given, and hands the picked hour and minute to the hosting activity if that activity implements
 * OnTimeSetListener. newInstance stores the time in the arguments bundle, onAttach picks up the
 * listener, and onCreateDialog reads both to build the dialog.
 */
package com.ralmefen.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment {

	private TimePickerDialog.OnTimeSetListener listener = null;

	public static TimePickerFragment newInstance() {
		return newInstance(null);
	}

	public static TimePickerFragment newInstance(Date time) {
		TimePickerFragment picker = new TimePickerFragment();
		Bundle bundle = new Bundle();
		if (time != null)
			bundle.putLong("time", time.getTime());
		picker.setArguments(bundle);
		return picker;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		Calendar calendar = Calendar.getInstance();
		// -1 marks a missing time, so the calendar keeps the current time; a stored time of
		// exactly -1 ms would fall back the same way.
		long timeMillis = bundle.getLong("time", -1);
		if (timeMillis != -1)
			calendar.setTimeInMillis(timeMillis);
		final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		// The last argument false turns off 24-hour view, so the picker shows AM/PM.
		TimePickerDialog picker = new TimePickerDialog(getActivity(),
				0, listener, hourOfDay, minute,
				false);
		return picker;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateDialog, so the listener is set in time; if the activity
		// doesn't implement the interface, the dialog gets a null callback and a picked time goes
		// nowhere.
		if (getActivity() instanceof TimePickerDialog.OnTimeSetListener)
			listener = (TimePickerDialog.OnTimeSetListener) getActivity();
	}

}
