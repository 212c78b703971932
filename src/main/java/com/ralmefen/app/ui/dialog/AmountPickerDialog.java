/*
 * Builds number picker dialogs for an amount from 1 to 20, putting the title, bounds and start
 * value into the arguments that NumberPickerDialog reads in onCreateDialog.
 */
package com.ralmefen.app.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AmountPickerDialog extends NumberPickerDialog {

    public static DialogFragment newInstance(String title) {
        // With no amount given, the picker starts at the minimum, 1.
        return newInstance(title, 1, 20, 1);
    }

    public static DialogFragment newInstance(String title, int amount) {
        // An amount outside 1..20 is clamped by NumberPickerDialog, so 25 opens at 20.
        return newInstance(title, 1, 20, amount);
    }

    private static DialogFragment newInstance(String title, int min, int max, int amount) {
        DialogFragment fragment = new NumberPickerDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putInt(EXTRA_MIN, min);
        args.putInt(EXTRA_VALUE, amount);
        args.putInt(EXTRA_MAX, max);
        fragment.setArguments(args);
        return fragment;
    }
}
