/*
 * Shows an AlertDialog holding a NumberPicker whose range, start value, title and optional end
 * labels come from the fragment arguments, and reports the chosen number to the host activity.
 * onCreateDialog clamps the start value into range and stores it in number. onValueChange keeps
 * number current while the user scrolls, and the Done button passes it to
 * OnNumberSelectedListener. Subclasses fill the arguments through the EXTRA_ keys.
 */
package com.ralmefen.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

import com.ralmefen.app.R;

public class NumberPickerDialog extends DialogFragment implements
        NumberPicker.OnValueChangeListener, DialogInterface.OnClickListener {

    /**
     * When true, the end values get or_less / or_more labels. When the key is absent it reads as
     * false.
     */
    protected static final String EXTRA_BOUND_TEXT = "bound_text";

    protected static final String EXTRA_MAX = "max";

    protected static final String EXTRA_MIN = "min";

    protected static final String EXTRA_TITLE = "title";

    protected static final String EXTRA_VALUE = "value";

    /**
     * Package-private. It is null unless the host activity implements the interface, and while it
     * is null Done reports nothing.
     */
    OnNumberSelectedListener mCallback;

    /**
     * Last value shown by the picker. It starts as EXTRA_VALUE limited to min..max, so pressing Done
     * without scrolling returns the initial value shown.
     */
    private int number;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Use the container activity as callback when it implements the interface
        if (activity instanceof OnNumberSelectedListener) {
            mCallback = (OnNumberSelectedListener) activity;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        number = newVal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_number_piker, null);
        final int min = getArguments().getInt(EXTRA_MIN);
        final int max = getArguments().getInt(EXTRA_MAX);
        NumberPicker mNumberPicker = (NumberPicker) v.findViewById(R.id.picker);
        mNumberPicker.setMaxValue(max);
        mNumberPicker.setMinValue(min);
        // Clamps the start value: with min 120, max 200 and a stored 250, both picker and number
        // start at 200. A missing value reads as 0 and so becomes min whenever min is above 0.
        mNumberPicker.setValue((number = Math.max(min,
                Math.min(max, getArguments().getInt(EXTRA_VALUE)))));
        // Wrapping is off, so scrolling past max does not jump back to min.
        mNumberPicker.setWrapSelectorWheel(false);
        mNumberPicker.setOnValueChangedListener(this);
        if (getArguments().getBoolean(EXTRA_BOUND_TEXT, false)) {
            mNumberPicker.setFormatter(new BoundsFormatter(min, max));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setTitle(getArguments().getString(EXTRA_TITLE))
                .setView(v).setPositiveButton(R.string.action_done, this)
                .setNegativeButton(R.string.action_cancel, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only Done is wired to this handler, because Cancel has a null listener.
        if (mCallback != null) {
            mCallback.onNumberSelected(number);
        }
    }

    public interface OnNumberSelectedListener {
        public void onNumberSelected(int number);
    }

    /**
     * Non-static so it can call the fragment's getString. For min 120, the value 120 shows as
     * "120" followed by the or_less text. Values strictly between the bounds show as the bare
     * number.
     */
    class BoundsFormatter implements NumberPicker.Formatter {
        int min;

        int max;

        public BoundsFormatter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public String format(int value) {
            return (value <= min) ? String.format("%d %s", value,
                    getString(R.string.or_less)) :
                    (value >= max) ? String.format("%d %s", value,
                            getString(R.string.or_more)) : String
                            .valueOf(value);
        }
    }
}
