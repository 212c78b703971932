/*
 * Builds number-picking dialogs for a year, ranging from 1900 up to the current calendar year and
 * starting either at that year or at a caller-given value.
 */
package com.ralmefen.app.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class YearPickerDialog extends NumberPickerDialog {

	public YearPickerDialog() {
	}

	public static DialogFragment newInstance(String title) {
		// If the current year is Y, this gives the range 1900 to Y with Y preselected.
		int max = Calendar.getInstance().get(Calendar.YEAR);
		return newInstance(title, 1900, max, max);
	}

	public static DialogFragment newInstance(String title, int value) {
		int max = Calendar.getInstance().get(Calendar.YEAR);
		// The given value is passed on as is and is not clamped to the 1900 to current-year range
		// here.
		return newInstance(title, 1900, max, value);
	}

	private static DialogFragment newInstance(String title, int min, int max,
			int value) {
		DialogFragment fragment = new NumberPickerDialog();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("min", min);
		bundle.putInt("value", value);
		bundle.putInt("max", max);
		fragment.setArguments(bundle);
		return fragment;
	}

}
