/*
 * Builds number picker dialogs for a height from 120 to 200. The two end values are labelled by
 * NumberPickerDialog's bounds formatter.
 */
package com.ralmefen.app.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class HeightPickerDialog extends NumberPickerDialog {

    public static DialogFragment newInstance(String title) {
        return newInstance(title, 120, 200, 120);
    }

    public static DialogFragment newInstance(String title, int height) {
        return newInstance(title, 120, 200, height);
    }

    private static DialogFragment newInstance(String title, int min, int max, int height) {
        DialogFragment fragment = new NumberPickerDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putInt(EXTRA_MIN, min);
        args.putInt(EXTRA_VALUE, height);
        args.putInt(EXTRA_MAX, max);
        // Turns on the end labels, so 120 shows with the or_less text and 200 with the or_more
        // text.
        args.putBoolean(EXTRA_BOUND_TEXT, true);
        fragment.setArguments(args);
        return fragment;
    }
}
