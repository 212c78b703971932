/*
 * Hosts a BusinessFragment under the toolbar and forwards dialog callbacks to it. The activity
 * implements the listener interfaces of the force-exit, confirmation and evaluation dialogs and
 * passes evaluation and confirm choices on to the fragment. Exits become result codes: RESULT_OK
 * for back or up navigation, and FORCE_EXIT when the force-exit dialog is accepted.
 */
package com.ralmefen.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.EvalDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.fragment.BusinessFragment;

public class BusinessActivity extends AppCompatActivity implements ForceExitDialog.OnClickListener, ConfirmDialogFragment.ConfirmDialogListener, EvalDialog.OnEvalUserListener {

    private BusinessFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and this field is reassigned from it by tag.
        if (savedInstanceState == null) {
            fragment = new BusinessFragment();
            // The launching intent's extras become the fragment's arguments, so whatever the
            // caller put in the intent reaches the fragment.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, BusinessFragment.class.getSimpleName())
                    .commit();
        } else {
            fragment = (BusinessFragment) getSupportFragmentManager()
                    .findFragmentByTag(BusinessFragment.class.getSimpleName());
        }
    }

    @Override
    public void onEvaluate(long userId, Bundle args) {
        // Guards against the fragment not being available.
        if (fragment != null) {
            fragment.onEvaluate(userId, args);
        }
    }

    @Override
    public void onDialogPositiveClick() {
        fragment.onDialogPositiveClick();
    }

    @Override
    public void onDialogNegativeClick() {
        fragment.onDialogNegativeClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        if (item.getItemId() == android.R.id.home) {
            // The up button leaves the same way as back and returns RESULT_OK instead of
            // navigating to a parent screen.
            exit();
            rc = true;
        } else {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        // The result is set before finish so that the calling activity receives it.
        setResult(Action.RESULT_OK);
        finish();
    }

    @Override
    public void onExitClick() {
        // FORCE_EXIT, value 3, tells the caller the force-exit dialog was accepted, which differs
        // from the normal RESULT_OK of -1.
        setResult(Action.FORCE_EXIT);
        finish();
    }
}
