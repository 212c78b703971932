/*
 * Form that adds a new work entry (Schedule) to a user or edits an existing one. The launch extras
 * choose the mode: a missing or "add" value of "mode" creates a Schedule for the user with int id
 * "usr_id"; any other value loads the Schedule with int id "schedule_id" and fills the fields from
 * it. The toolbar's check icon saves through onClick: the typed name must resolve to an Oficio,
 * then the fields are copied into the schedule and it is added to the user or updated there.
 * Cancel, back and remove go through ConfirmDialogFragment, and the dialog field remembers which
 * action is waiting so onDialogPositiveClick knows what to run.
 */
package com.ralmefen.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.adapter.MyArrayAdapter;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class WorkEditorActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogListener, View.OnClickListener {

    private AutoCompleteTextView mWorkSpinner;

    private Spinner mExperienceSpinner;

    private Spinner mTimeSpinner;

    private CheckBox mMainCheck;

    private EditText mRecordNumEdit;

    private EditText mSkillsEdit;

    private EditText mNoteEdit;

    private User usr;
    private Schedule schedule;
    /**
     * Chosen once in onCreate; it also picks the menu in onCreateOptionsMenu and decides between
     * addSchedule and update when saving.
     */
    private int mode;            //0 - Add Mode, 1 - Edit Mode

    /**
     * Holds the menu id of the action waiting for confirmation, or -1 when none is pending; it is
     * saved and restored so a confirmation after re-creation still runs the right action.
     */
    int dialog = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_job);

        if (savedInstanceState != null) {
            dialog = savedInstanceState.getInt("dialog", -1);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon is replaced by a check and its click goes to onClick(View), so
        // tapping it saves instead of going up.
        toolbar.setNavigationIcon(R.drawable.ic_check_white_24dp);
        toolbar.setNavigationOnClickListener(this);


        mWorkSpinner = (AutoCompleteTextView) findViewById(R.id.work);
        mExperienceSpinner = (Spinner) findViewById(R.id.spinner_exper);
        mTimeSpinner = (Spinner) findViewById(R.id.spinner_time);
        mMainCheck = (CheckBox) findViewById(R.id.chk_main);
        mRecordNumEdit = (EditText) findViewById(R.id.prompt_record_no);
        mSkillsEdit = (EditText) findViewById(R.id.prompt_skill);
        mNoteEdit = (EditText) findViewById(R.id.prompt_note);

        mWorkSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the keyboard once a suggestion is picked so the form below is visible
                // again.
                hideKeyboard();
            }
        });

        mWorkSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the full suggestion list even before anything is typed.
                mWorkSpinner.showDropDown();
            }
        });

        ArrayList<Object> times = new ArrayList<>();
        // The hint takes position 0, so real times start at 1 and onClick stores null when
        // position 0 is selected.
        times.add(getString(R.string.hint_select));
        times.addAll(Time.getAll());
        MyArrayAdapter timeAdapter = new MyArrayAdapter(this, times);
        mTimeSpinner.setAdapter(timeAdapter);

        Bundle bundle = getIntent().getExtras();

        String option = bundle.getString("mode");
        if (option == null || option.equals("add")) {
            // Read with getInt, so the caller must store this extra as an int.
            usr = User.load(User.class, bundle.getInt("usr_id"));

            schedule = new Schedule();
            mode = 0;

            mWorkSpinner.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line, usr.getUnknownWork()));
        } else {
            schedule = Schedule.load(Schedule.class, bundle.getInt("schedule_id"));
            usr = schedule.getUser();

            List<Oficio> works = new ArrayList<>();
            // The schedule's current work is put first, ahead of getUnknownWork, so it can still
            // be picked while editing.
            works.add(schedule.getWork());
            works.addAll(usr.getUnknownWork());

            mWorkSpinner.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line, works));

            mWorkSpinner.setText(schedule.getWork().toString());
            // Setting the text can start filtering and open the suggestion list, so it is closed
            // again right away.
            mWorkSpinner.dismissDropDown();

            if (schedule.getExperience() != null) {
                // Experience is stored as a spinner position, the same value onClick saves, with 0
                // meaning none.
                mExperienceSpinner.setSelection(schedule.getExperience());
            }

            // getPosition finds the saved Time in the adapter list by equality.
            mTimeSpinner.setSelection(timeAdapter.getPosition(schedule.getTime()));

            mMainCheck.setChecked(schedule.isMain());

            if (schedule.getPatent() != null && !schedule.getPatent().isEmpty()) {
                mRecordNumEdit.setText(schedule.getPatent());
            }

            if (schedule.getSkills() != null && !schedule.getSkills().isEmpty()) {
                mSkillsEdit.setText(schedule.getSkills());
            }

            if (schedule.getNotes() != null && !schedule.getNotes().isEmpty()) {
                mNoteEdit.setText(schedule.getNotes());
            }

            mode = 1;

            setTitle("Editar Empleo");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialog", dialog);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when the typed name resolves to an Oficio different from the
        // schedule's current work; example: an edit form whose work is unchanged finishes at once
        // with RESULT_CANCELED.
        if (!isFormEmpty() && isModify()) {
            hideKeyboard();

            dialog = R.id.action_cancel;

            DialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
                    getResources().getString(R.string.dialog_discard_msg));
            confirmDialog.show(getSupportFragmentManager(), "confirm-discard-dialog");
        } else {
            setResult(Action.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Edit mode inflates menu_activity_edit_new, add mode menu_activity_edit.
        getMenuInflater().inflate(mode == 1 ? R.menu.menu_activity_edit_new : R.menu.menu_activity_edit, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Saving needs a typed name that resolves to an Oficio; the other fields are optional.
        if (!isMissData()) {
            schedule.setWork(Oficio.getWorkByName(mWorkSpinner.getText().toString()));

            if (mExperienceSpinner.getSelectedItemPosition() != 0) {
                schedule.setExperience(mExperienceSpinner.getSelectedItemPosition());
            } else {
                schedule.setExperience(null);
            }

            // Position 0 is the hint row added in onCreate, so it is stored as null rather than
            // cast to Time.
            if (mTimeSpinner.getSelectedItemPosition() != 0) {
                schedule.setTime((Time) mTimeSpinner.getSelectedItem());
            } else {
                schedule.setTime(null);
            }

            schedule.setPatent(mRecordNumEdit.getText().toString());
            schedule.setSkills(mSkillsEdit.getText().toString());
            schedule.setNotes(mNoteEdit.getText().toString());

            // A new schedule is attached to the user; an existing one is passed to update.
            if (mode == 0){
                usr.addSchedule(schedule);
            } else {
                usr.update(schedule);
            }

            // An unchecked box leaves the user's main schedule as it was.
            if (mMainCheck.isChecked()) {
                usr.setMainSchedule(schedule);
            }

            setResult(RESULT_OK);
            finish();
        } else {
            hideKeyboard();

            // Picks the toast text by whether the typed name resolves to an Oficio.
            Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString());
            String msg = work == null ? "Seleccione un oficio" : "Complete los campos";
            AppActivity.showToast(msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean back = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.action_cancel:
                // Same confirmation rule as onBackPressed.
                if (!isFormEmpty() && isModify()) {
                    hideKeyboard();

                    dialog = R.id.action_cancel;

                    DialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
                            getResources().getString(R.string.dialog_discard_msg));
                    confirmDialog.show(getSupportFragmentManager(), "confirm-discard-dialog");
                } else {
                    setResult(Action.RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.action_remove:
                hideKeyboard();

                // Recorded before the dialog is shown so onDialogPositiveClick can tell remove
                // from cancel.
                dialog = R.id.action_remove;

                DialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
                        getResources().getString(R.string.dialog_remove_item));
                confirmDialog.show(getSupportFragmentManager(), "confirm-remove-dialog");
                break;
            default:
                back = super.onOptionsItemSelected(item);
        }

        return back;
    }

    private void remove() {
        usr.removeSchedule(schedule);
    }

    @Override
    public void onDialogPositiveClick() {
        if (dialog == R.id.action_remove) {
            remove();
            setResult(RESULT_OK);
            finish();
        } else if (dialog == R.id.action_cancel) {
            setResult(Action.RESULT_CANCELED);
            finish();
        }

        dialog = -1;
    }

    @Override
    public void onDialogNegativeClick() {
        // Declining only clears the pending action and keeps the form open.
        dialog = -1;
    }

    /**
     * True when the work text is empty or does not match any Oficio name.
     */
    private boolean isFormEmpty() {
        Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString());

        return work == null;
    }

    private boolean isMissData() {
        Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString());

        return work == null;
    }

    /**
     * True only for a resolvable work that differs from the schedule's current one; a brand new
     * schedule with any valid work counts as modified.
     */
    private boolean isModify() {
        Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString());

        return work != null && !work.equals(schedule.getWork());
    }

    private void hideKeyboard() {
        // Hiding needs the window token of the focused view, so nothing happens when no view has
        // focus.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
