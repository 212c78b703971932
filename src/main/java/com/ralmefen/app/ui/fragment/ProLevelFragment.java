/*
 * Lets the user edit a stored user's education level through three widgets: a spinner of school
 * levels with a hint row first, an auto-complete occupation field, and a button that opens a year
 * picker dialog. onCreate loads the user from the "usr_id" argument and keeps its current
 * EduLevel, and onCreateView fills the widgets from that level. Any edit that differs from the
 * stored level calls open() on the parent CurriculumFragment. The same parent is cast to
 * SyncManager so this fragment is registered as a sync listener from attach until detach. getPro
 * builds a new EduLevel from the widgets and falls back to the stored level for each field the
 * user left untouched.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.EduLevel;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.util.SyncManager;
import com.ralmefen.app.ui.adapter.MyArrayAdapter;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;
import com.ralmefen.app.ui.dialog.YearPickerDialog;

import java.util.ArrayList;

public class ProLevelFragment extends Fragment
        implements NumberPickerDialog.OnNumberSelectedListener, SyncManager.SyncListener {
    private Spinner mProSpinner;
    private AutoCompleteTextView mOccupationSpinner;
    private Button mPickYearButton;
    private View mOccupationContainer, mYearContainer;
    /**
     * Level loaded in onCreate; may be null. It is the baseline that every change check compares
     * against and the fallback getPro uses.
     */
    private EduLevel level;
    private ArrayAdapter<OccupationEntity> mOccupationAdapter;
    private MyArrayAdapter mProLevelAdapter;
    /**
     * Set only by onNumberSelected. yearPick records that a pick happened, so getPro can tell a
     * picked year from the default 0.
     */
    private int year;
    private boolean yearPick;
    private User usr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs arguments holding "usr_id"; with no arguments, getArguments() returns
        // null and this line throws.
        long usr_id = getArguments().getLong("usr_id");
        usr = User.load(User.class, usr_id);
        level = usr.getEduLevel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pro, container, false);
        mProSpinner = (Spinner)v.findViewById(R.id.spinner_edu_level);
        mOccupationSpinner = (AutoCompleteTextView)v.findViewById(R.id.occupation_spinner);
        mOccupationContainer = v.findViewById(R.id.occupation_container);
        mPickYearButton = (Button)v.findViewById(R.id.action_pick_year);
        mYearContainer = v.findViewById(R.id.year_container);

        // First entry is the hint text, followed by the school levels
        ArrayList levels = new ArrayList<>();
        levels.add(getString(R.string.hint_edu_level));
        levels.addAll(SchoolLevel.getAll());
        mProLevelAdapter = new MyArrayAdapter(getActivity(), levels);

        mOccupationAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, OccupationEntity.getAll());

        mProSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                if (position == 0) {
                    mOccupationContainer.setVisibility(View.GONE);
                    mYearContainer.setVisibility(View.GONE);
                } else {
                    SchoolLevel newProLevel = (SchoolLevel)mProLevelAdapter.getItem(position);
                    // Levels whose name contains "9no" or "12mo" hide the occupation field. getPro
                    // applies the same name test to drop the occupation, so the two tests must
                    // change together.
                    if (newProLevel.getName().contains("9no") || newProLevel.getName().contains("12mo")) {
                        mOccupationContainer.setVisibility(View.GONE);
                    } else {
                        mOccupationContainer.setVisibility(View.VISIBLE);
                    }
                    mYearContainer.setVisibility(View.VISIBLE);
                    // open() runs only when the selection differs from the stored level, so
                    // restoring the stored level when the view is built does not trigger it.
                    if (level == null || level.getLevel() == null ||
                            !level.getLevel().equals(newProLevel)) {
                        ((CurriculumFragment)getParentFragment()).open();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        mProSpinner.setAdapter(mProLevelAdapter);
        mOccupationSpinner.setAdapter(mOccupationAdapter);

        // A click opens the full dropdown before anything is typed, so the field also works as a
        // plain picker.
        mOccupationSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOccupationSpinner.showDropDown();
            }
        });

        mOccupationSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OccupationEntity newOccupation = mOccupationAdapter.getItem(position);
                // As with the level spinner, choosing the occupation that is already stored does
                // not call the parent's open().
                if (level == null || level.getOccupation() == null ||
                        !level.getOccupation().equals(newOccupation)) {
                    ((CurriculumFragment)getParentFragment()).open();
                }
                hideKeyboard();
            }
        });

        mPickYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment;
                // The picker starts at the stored year when one exists and without a preset
                // otherwise. It reads the user's stored level, not a year picked earlier in this
                // session.
                if (usr.getEduLevel() == null || usr.getEduLevel().getYear() == null) {
                    newFragment = YearPickerDialog
                            .newInstance(getResources().getString(R.string.picker_year_title));
                } else {
                    newFragment= YearPickerDialog
                            .newInstance(getResources().getString(R.string.picker_year_title),
                                    usr.getEduLevel().getYear().intValue());
                }
                newFragment.show(getFragmentManager(), "year-picker-dialog");
            }
        });

        if (level != null) {
            if (level.getOccupation() != null) {
                mOccupationSpinner.setText(level.getOccupation().toString());
            }
            // The hint string holds adapter position 0, so stored levels map to positions 1 and
            // up.
            mProSpinner.setSelection(mProLevelAdapter.getPosition(level.getLevel()));
            Integer year = usr.getEduLevel().getYear();
            // A stored year of 0 counts as unset and leaves the button's default label in place.
            if (year != null && year.intValue() != 0) {
                mPickYearButton.setText(year.toString());
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {

    }

    @Override
    public void onSynchronized(Bundle args) {
        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((SyncManager)getParentFragment()).addListener(this);
    }

    @Override
    public void onDetach() {
        ((SyncManager)getParentFragment()).removeListener(this);
        super.onDetach();
    }

    public EduLevel getPro() {
        EduLevel pro = new EduLevel();
        // The hint row means no choice was made, so the stored level is kept.
        if (mProSpinner.getSelectedItemPosition() == 0) {
            pro.setEduLevel(level.getLevel());
        } else {
            pro.setEduLevel((SchoolLevel)mProSpinner.getSelectedItem());
        }
        // For example, a level named "9no grado" always yields a null occupation, whatever text is
        // in the field.
        if (pro.getLevel() == null || pro.getLevel().getName().contains("9no") ||
                pro.getLevel().getName().contains("12mo")) {
            pro.setOccupation(null);
        } else {
            // Empty text keeps the stored occupation. Any other text is looked up by name, so
            // typed text that matches no entry gets whatever getOccupationByName returns for it.
            if (TextUtils.isEmpty(mOccupationSpinner.getText())) {
                pro.setOccupation(level.getOccupation());
            } else {
                pro.setOccupation(
                        OccupationEntity.getOccupationByName(mOccupationSpinner.getText().toString()));
            }
        }
        // Without a pick, the stored year is carried over unchanged.
        if (!yearPick) {
            pro.setYear(level.getYear());
        } else {
            pro.setYear(year);
        }
        return pro;
    }

    @Override
    public void onNumberSelected(int number) {
        year = number;
        yearPick = true;
        mPickYearButton.setText(String.valueOf(number));

        // Picking the stored year again does not call open(). For example, with 2015 stored,
        // picking 2015 leaves the parent alone, while picking 2016 calls open().
        if (level == null || level.getYear() == null || year != level.getYear().intValue()) {
            ((CurriculumFragment)getParentFragment()).open();
        }
    }

    private void hideKeyboard() {
        // Uses the focused view's window token to close the soft keyboard; when no view has focus,
        // nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
