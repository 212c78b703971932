/*
 * Adds or edits a course entry, a CareerR that links a User to a Career with an optional year and
 * details. The intent's "mode" extra picks the path: any non-null value other than "add" loads an
 * existing entry by "career_id", and anything else creates a new entry for the user from "usr_id".
 * The course comes from an autocomplete list and the year from a picker dialog that reports back
 * through onNumberSelected. The check-mark up button validates the form and stores the entry
 * through the user. Discard and remove both open a confirm dialog, and the dialog field records
 * which one is open so onDialogPositiveClick runs the matching action.
 */
package com.ralmefen.app.ui.activity;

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
import android.widget.Button;
import android.widget.EditText;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.CareerR;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;
import com.ralmefen.app.ui.dialog.YearPickerDialog;

import java.util.ArrayList;

public class CourseEditorActivity extends AppCompatActivity implements
        ConfirmDialogFragment.ConfirmDialogListener,
        NumberPickerDialog.OnNumberSelectedListener {

    private User usr;
    private EditText mDetailsEdit;
    private Button mPickYearButton;
    private AutoCompleteTextView mCourseSpinner;
    private CareerR careerR;
    /**
     * year holds the value shown on the button. yearPick records that the picker reported a value
     * in this instance. mode is 1 when editing and 0 when adding.
     */
    private int year, mode;
    private boolean yearPick;
    /**
     * Holds the menu id of the open confirm dialog, either action_cancel or action_remove, or -1
     * when none is open. It is saved and restored across recreation, so a positive click after a
     * rotation still runs the right action.
     */
    int dialog = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dialog = savedInstanceState.getInt("dialog", -1);
        }
        setContentView(R.layout.activity_edit_career);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_check_white_24dp);

        mCourseSpinner = (AutoCompleteTextView) findViewById(R.id.course);
        mDetailsEdit = (EditText) findViewById(R.id.prompt_details);
        mPickYearButton = (Button) findViewById(R.id.pick_year);

        mCourseSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }
        });

        // Tapping the field opens the full suggestion list without the user having to type first.
        mCourseSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCourseSpinner.showDropDown();
            }
        });

        mPickYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment picker;
                // The current year is passed as the picker's starting value only when one was
                // picked or the stored entry has one. Otherwise the picker receives only the
                // title.
                if (yearPick || careerR.getYear() != null) {
                    picker = YearPickerDialog.newInstance(getResources().getString(R.string.picker_year_title),
                            year);
                } else {
                    picker = YearPickerDialog.newInstance(getResources().getString(R.string.picker_year_title));
                }
                picker.show(getSupportFragmentManager(), "year-picker-dialog");
            }
        });

        Bundle bundle = getIntent().getExtras();
        // This local String shadows the int field mode, which is assigned below through this.mode.
        String mode = bundle.getString("mode");
        // A missing mode and the value "add" both take the add path.
        if (mode != null && !mode.equals("add")) {
            int id = bundle.getInt("career_id");
            careerR = CareerR.load(CareerR.class, id);
            usr = careerR.getUser();

            ArrayList<Career> courses = new ArrayList<>();
            // The entry's current course is listed first and followed by usr.getUnknownCareers(),
            // so the existing choice stays selectable.
            courses.add(careerR.getCareer());
            courses.addAll(usr.getUnknownCareers());
            mCourseSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, courses));
            mCourseSpinner.setText(careerR.getCareer().toString());
            if (careerR.getDetails() != null && !careerR.getDetails().isEmpty()) {
                mDetailsEdit.setText(careerR.getDetails());
            }

            if (careerR.getYear() != null) {
                mPickYearButton.setText(careerR.getYear().toString());
                // The stored year is copied but yearPick stays false, so saving without using the
                // picker leaves the entry's year untouched.
                year = careerR.getYear();
            }

            this.mode = 1;
            setTitle("Editar Curso");
        } else {
            int id = bundle.getInt("usr_id");
            usr = User.load(User.class, id);
            careerR = new CareerR();
            this.mode = 0;

            mCourseSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, usr.getUnknownCareers()));
        }
    }

    @Override
    public void onNumberSelected(int number) {
        year = number;
        // yearPick is what lets the save path write year into the entry.
        yearPick = true;
        mPickYearButton.setText(String.valueOf(number));
    }

    @Override
    public void onBackPressed() {
        // Confirmation is asked only when the typed text matches a course that differs from the
        // entry's current one. For example, a blank field or an unchanged course cancels at once,
        // and edits to details or year alone never open the dialog.
        if (!isFormEmpty() && isModify()) {
            hideKeyboard();
            // This assigns the field; the local declared on the next line shadows it for the rest
            // of the branch.
            dialog = R.id.action_cancel;
            DialogFragment dialog = ConfirmDialogFragment.newInstance(getResources().getString(R.string.dialog_discard_msg));
            dialog.show(getSupportFragmentManager(), "confirm-discard-dialog");
        } else {
            setResult(Action.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialog", dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Editing (mode 1) inflates menu_activity_edit_new, and adding inflates
        // menu_activity_edit.
        getMenuInflater().inflate(mode == 1 ? R.menu.menu_activity_edit_new : R.menu.menu_activity_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // isMissData is true when the text is blank or no course matches it by name.
                if (!isMissData()) {
                    // The course is looked up again by the typed name, so the entry gets whatever
                    // getCourseByName returns for that text.
                    careerR.setCareer(Career.getCourseByName(mCourseSpinner.getText().toString()));
                    if (yearPick) {
                        careerR.setYear(year);
                    }
                    careerR.setDetails(mDetailsEdit.getText().toString());
                    // In add mode the new entry is handed to the user; in edit mode the existing
                    // entry is updated.
                    if (mode == 0) {
                        usr.addCareer(careerR);
                    } else {
                        usr.update(careerR);
                    }
                    setResult(RESULT_OK);
                    finish();
                } else {
                    hideKeyboard();
                    Career course =
                            TextUtils.isEmpty(mCourseSpinner.getText()) ?
                                    null : Career.getCourseByName(mCourseSpinner.getText().toString());
                    String msg = course == null ?
                            "Seleccione curso" : "Complete los campos";
                    AppActivity.showToast(msg);
                }
                handled = true;
                break;
            case R.id.action_cancel:
                if (!isFormEmpty() && isModify()) {
                    hideKeyboard();
                    dialog = R.id.action_cancel;
                    DialogFragment dialog = ConfirmDialogFragment.newInstance(getResources().getString(R.string.dialog_discard_msg));
                    dialog.show(getSupportFragmentManager(), "confirm-discard-dialog");
                } else {
                    setResult(Action.RESULT_CANCELED);
                    finish();
                }
                handled = true;
                break;
            case R.id.action_remove:
                hideKeyboard();
                dialog = R.id.action_remove;
                // Remove always asks for confirmation, whatever the state of the form.
                DialogFragment dialog = ConfirmDialogFragment.newInstance(getResources().getString(R.string.dialog_remove_item));
                dialog.show(getSupportFragmentManager(), "confirm-remove-dialog");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void remove() {
        usr.removeCareer(careerR);
    }

    @Override
    public void onDialogPositiveClick() {
        // dialog is compared against menu ids, and any other value does nothing.
        if (dialog == R.id.action_remove) {
            remove();
            setResult(RESULT_OK);
            finish();
        } else if (dialog == R.id.action_cancel) {
            setResult(Action.RESULT_CANCELED);
            finish();
        }
        // The field is reset so a later recreation does not remember a dialog that has already
        // closed.
        dialog = -1;
    }

    @Override
    public void onDialogNegativeClick() {
        dialog = -1;
    }

    private boolean isFormEmpty() {
        // Applies the same test as isMissData: true when the text is blank or names no known
        // course.
        Career course = TextUtils.isEmpty(mCourseSpinner.getText()) ?
                null : Career.getCourseByName(mCourseSpinner.getText().toString());

        return course == null;
    }

    private boolean isMissData() {
        Career course = TextUtils.isEmpty(mCourseSpinner.getText()) ?
                null : Career.getCourseByName(mCourseSpinner.getText().toString());

        return course == null;
    }

    private boolean isModify() {
        Career course = TextUtils.isEmpty(mCourseSpinner.getText()) ?
                null : Career.getCourseByName(mCourseSpinner.getText().toString());

        // True only when a known course is typed and it differs from the course currently stored
        // in careerR.
        return course != null && !course.equals(careerR.getCareer());
    }

    private void hideKeyboard() {
        // The keyboard is hidden from whichever view has focus; with no focused view nothing
        // happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
