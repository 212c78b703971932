/*
 * Builds a form with a language spinner and a level spinner, each starting with a hint at position
 * 0, and a button that opens a year picker whose choice returns through onNumberSelected. The form
 * state is snapshotted as a string of the two positions and the year, so leaving with changes asks
 * first. Up saves through the User, adding or updating the LanguageR. Remove asks for
 * confirmation, and the pending confirmation is carried across recreation in the saved state.
 */
package com.ralmefen.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.LangLevel;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.LanguageR;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.adapter.MyArrayAdapter;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;
import com.ralmefen.app.ui.dialog.YearPickerDialog;

import java.util.ArrayList;

/**
 * Adds or edits one language (LanguageR) of a user, like CourseEditorActivity does for courses. A
 * missing mode or "add" creates an entry for "usr_id"; any other mode loads the entry
 * "language_id". RESULT_OK follows a save or removal, and 2 follows a cancel or discard.
 */
public class LanguageEditorActivity extends AppCompatActivity implements
        ConfirmDialogFragment.ConfirmDialogListener,
        NumberPickerDialog.OnNumberSelectedListener {

    private Spinner mLanguageSpinner;
    private Spinner mLevelSpinner;
    /**
     * Shows the chosen year as its label once one is set.
     */
    private Button mPickYearButton;

    private User usr;
    private LanguageR languageR;
    /**
     * year is 0 until one is picked or loaded; mode is 0 to add and 1 to edit.
     */
    private int year, mode;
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
        if (savedInstanceState != null) {
            // Restores which confirmation was pending, so the restored dialog's callback acts on
            // the right choice.
            dialog = savedInstanceState.getInt("dialog", -1);
        }
        setContentView(R.layout.activity_edit_language);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The icon is a check mark because Up saves.
        toolbar.setNavigationIcon(R.drawable.ic_check_white_24dp);

        mLanguageSpinner = (Spinner) findViewById(R.id.spinner_language);
        mLevelSpinner = (Spinner) findViewById(R.id.spinner_level);
        mPickYearButton = (Button) findViewById(R.id.pick_year);

        mPickYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.picker_year_title);
                // With no year yet, the picker opens at its own default; otherwise it opens at the
                // year already chosen.
                DialogFragment picker = year == 0 ?
                        YearPickerDialog.newInstance(title) : YearPickerDialog.newInstance(title, year);
                picker.show(getSupportFragmentManager(), "year-picker-dialog");
            }
        });

        Bundle bundle = getIntent().getExtras();
        String option = bundle.getString("mode");
        // Any other mode string counts as edit and reads language_id instead of usr_id.
        if (option == null || option.equals("add")) {
            usr = User.load(User.class, bundle.getInt("usr_id"));
            languageR = new LanguageR();
            mode = 0;
        } else {
            languageR = LanguageR.load(LanguageR.class, bundle.getInt("language_id"));
            // The user comes from the stored entry, so usr_id is not read in edit mode.
            usr = languageR.getUser();
            mode = 1;
            setTitle("Editar Idioma");
        }

        // Position 0 is the hint. In edit mode the entry's own language follows it, so it stays
        // selectable next to the languages the user does not know yet.
        ArrayList<Object> languages = new ArrayList<>();
        languages.add(getString(R.string.hint_select));
        if (mode == 1) {
            languages.add(languageR.getLang());
        }
        languages.addAll(usr.getUnknownLanguages());
        mLanguageSpinner.setAdapter(new MyArrayAdapter(this, languages));

        ArrayList<Object> levels = new ArrayList<>();
        levels.add(getString(R.string.hint_select));
        // Levels start at position 1, after the hint, so save's position check rejects only the
        // hint.
        levels.addAll(LangLevel.getAll());
        MyArrayAdapter levelAdapter = new MyArrayAdapter(this, levels);
        mLevelSpinner.setAdapter(levelAdapter);

        if (mode == 1) {
            // Position 1 holds the entry's own language, placed there when the list was built.
            mLanguageSpinner.setSelection(1);
            // getPosition looks the stored level up in the list built above, whose first item is
            // the hint.
            mLevelSpinner.setSelection(levelAdapter.getPosition(languageR.getLevel()));
            if (languageR.getYear() != null) {
                // Goes through onNumberSelected so that both the year field and the button label
                // are set, as a picked year would set them.
                onNumberSelected(languageR.getYear());
            }
        }

        // Taken after the selections are made, so an edit form left untouched matches it, for
        // example "1/3/0" when the level sits at 3 and no year is set.
        loaded = form();
    }

    @Override
    public void onNumberSelected(int number) {
        // Called both by the year picker and by onCreate when an entry is loaded.
        year = number;
        mPickYearButton.setText(String.valueOf(number));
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialog", dialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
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
     * Language and level are required; the year is optional.
     */
    private void save() {
        // Position 0 is the hint and -1 means nothing is selected, so this check rejects both.
        if (mLanguageSpinner.getSelectedItemPosition() <= 0) {
            AppActivity.showToast("Seleccione idioma");
            return;
        }
        if (mLevelSpinner.getSelectedItemPosition() <= 0) {
            AppActivity.showToast("Seleccione nivel");
            return;
        }

        // The casts rely on every item after the hint being a Language in the first list and a
        // LangLevel in the second, as the lists were built.
        languageR.setLang((Language) mLanguageSpinner.getSelectedItem());
        languageR.setLevel((LangLevel) mLevelSpinner.getSelectedItem());
        // Stays 0 when no year was picked, so a missing year is stored as 0.
        languageR.setYear(year);
        // Add mode attaches the new entry to the user; edit mode updates the entry that is already
        // attached.
        if (mode == 0) {
            usr.addLanguage(languageR);
        } else {
            usr.update(languageR);
        }
        setResult(RESULT_OK);
        finish();
    }

    private void cancel() {
        // For example, picking level 2 on a blank form turns "0/0/0" into "0/2/0", which no longer
        // matches, so the discard prompt appears.
        if (!form().equals(loaded)) {
            confirm(R.id.action_cancel, R.string.dialog_discard_msg);
        } else {
            setResult(Action.RESULT_CANCELED);
            finish();
        }
    }

    private void confirm(int action, int message) {
        // Stored before the dialog is shown, so onDialogPositiveClick knows which action it
        // confirms.
        dialog = action;
        DialogFragment confirmDialog = ConfirmDialogFragment.newInstance(getResources().getString(message));
        confirmDialog.show(getSupportFragmentManager(), "confirm-dialog");
    }

    @Override
    public void onDialogPositiveClick() {
        // A confirmed removal also returns RESULT_OK, so the caller reloads just as it does after
        // a save.
        if (dialog == R.id.action_remove) {
            usr.removeLanguage(languageR);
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

    private String form() {
        // Positions are compared rather than items. The slashes keep positions 1 and 12 apart from
        // 11 and 2, which would both read "112" if run together.
        return mLanguageSpinner.getSelectedItemPosition() + "/" + mLevelSpinner.getSelectedItemPosition()
                + "/" + year;
    }

}
