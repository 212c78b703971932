/*
 * Builds a form of trade, company, years and note, filled from the record in edit mode, and
 * snapshots its text in loaded so leaving can detect edits. The check-mark Up saves through the
 * User, which adds or updates the record. Back and the cancel item ask before discarding changes,
 * and the remove item asks before deleting. The pending confirmation is held in dialog and kept
 * across recreation through the saved state, so the confirm callback still knows which action it
 * answers.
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
import android.widget.EditText;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Record;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;

/**
 * Adds or edits one work history Record of a user, like CourseEditorActivity does for courses. A
 * missing mode or "add" creates a record for "usr_id"; any other mode loads the record
 * "record_id". RESULT_OK follows a save or removal, and 2 follows a cancel or discard.
 */
public class HistoryEditorActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Free-text entry that offers the Oficio list; save accepts the text only when getWorkByName
     * finds a trade for it.
     */
    private AutoCompleteTextView mWorkSpinner;
    private EditText mCompanyEdit;
    private EditText mYearsEdit;
    private EditText mRefEdit;

    private User usr;
    private Record record;
    private int mode;            //0 - Add Mode, 1 - Edit Mode
    /**
     * The form as loaded, to tell whether leaving would discard changes.
     */
    private String loaded;
    /**
     * The confirmation now pending: R.id.action_cancel, R.id.action_remove, or -1 for none.
     */
    int dialog = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored confirm dialog calls back into this new instance, so it must know which
        // action was pending.
        if (savedInstanceState != null) {
            dialog = savedInstanceState.getInt("dialog", -1);
        }
        setContentView(R.layout.activity_edit_record);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The icon is a check mark because Up saves the form rather than just leaving.
        toolbar.setNavigationIcon(R.drawable.ic_check_white_24dp);

        mWorkSpinner = (AutoCompleteTextView) findViewById(R.id.work);
        mCompanyEdit = (EditText) findViewById(R.id.prompt_company);
        mYearsEdit = (EditText) findViewById(R.id.prompt_years);
        mRefEdit = (EditText) findViewById(R.id.prompt_note);

        mWorkSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }
        });

        // A tap opens the whole list at once instead of waiting for typed characters.
        mWorkSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWorkSpinner.showDropDown();
            }
        });

        mWorkSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, Oficio.getAll()));

        Bundle bundle = getIntent().getExtras();
        String option = bundle.getString("mode");
        // Any other mode string counts as edit and reads record_id instead of usr_id.
        if (option == null || option.equals("add")) {
            usr = User.load(User.class, bundle.getInt("usr_id"));
            record = new Record();
            mode = 0;
        } else {
            record = Record.load(Record.class, bundle.getInt("record_id"));
            usr = record.getUser();

            mWorkSpinner.setText(record.getOficio().toString());
            // Setting text on the auto-complete field can start filtering and open the list, so it
            // is closed right away.
            mWorkSpinner.dismissDropDown();
            mCompanyEdit.setText(record.getCompany());
            // A null duration leaves the years field empty.
            if (record.getDuration() != null) {
                mYearsEdit.setText(String.valueOf(record.getDuration()));
            }
            mRefEdit.setText(record.getRef());

            mode = 1;
            setTitle("Editar Experiencia");
        }

        // Taken after the fields are filled, so an untouched edit form compares equal and leaving
        // does not prompt.
        loaded = form();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialog", dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(mode == 1 ? R.menu.menu_activity_edit_new : R.menu.menu_activity_edit, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // If validation fails, save returns early and the screen stays open.
                save();
                break;
            case R.id.action_cancel:
                cancel();
                break;
            case R.id.action_remove:
                confirm(R.id.action_remove, R.string.dialog_remove_item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The work is the only required field; an empty number of years is stored as 0.
     */
    private void save() {
        // Text that matches no trade gives null, just as empty text does, so only a trade that
        // getWorkByName finds lets the save go on.
        Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ?
                null : Oficio.getWorkByName(mWorkSpinner.getText().toString());
        if (work == null) {
            hideKeyboard();
            AppActivity.showToast("Seleccione oficio");
            return;
        }

        record.setOficio(work);
        record.setCompany(mCompanyEdit.getText().toString());
        record.setDuration(TextUtils.isEmpty(mYearsEdit.getText()) ?
                0 : Integer.parseInt(mYearsEdit.getText().toString()));
        record.setRef(mRefEdit.getText().toString());
        // Add mode attaches the new record to the user; edit mode updates the record that is
        // already attached.
        if (mode == 0) {
            usr.addRecord(record);
        } else {
            usr.update(record);
        }
        setResult(RESULT_OK);
        finish();
    }

    private void cancel() {
        // The whole form text is compared with the snapshot, so a change in any field, even added
        // whitespace, brings up the discard prompt.
        if (!form().equals(loaded)) {
            confirm(R.id.action_cancel, R.string.dialog_discard_msg);
        } else {
            setResult(Action.RESULT_CANCELED);
            finish();
        }
    }

    private void confirm(int action, int message) {
        hideKeyboard();
        // Stored before the dialog is shown, so onDialogPositiveClick can tell a removal from a
        // discard.
        dialog = action;
        DialogFragment confirmDialog = ConfirmDialogFragment.newInstance(getResources().getString(message));
        confirmDialog.show(getSupportFragmentManager(), "confirm-dialog");
    }

    @Override
    public void onDialogPositiveClick() {
        // Any other value, such as -1 when nothing is pending, does nothing beyond the reset
        // below.
        if (dialog == R.id.action_remove) {
            usr.removeRecord(record);
            setResult(RESULT_OK);
            finish();
        } else if (dialog == R.id.action_cancel) {
            setResult(Action.RESULT_CANCELED);
            finish();
        }
        // Reset after either branch, so a later confirmation starts with nothing pending.
        dialog = -1;
    }

    @Override
    public void onDialogNegativeClick() {
        dialog = -1;
    }

    /**
     * Fields are joined with newlines so they cannot run together: company "ab" with years "c"
     * stays different from "a" with "bc".
     */
    private String form() {
        return mWorkSpinner.getText() + "\n" + mCompanyEdit.getText() + "\n" + mYearsEdit.getText()
                + "\n" + mRefEdit.getText();
    }

    private void hideKeyboard() {
        // Only a focused view gives a window token to hide the keyboard from; with no focus,
        // nothing happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
