package com.ralmefen.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.fragment.OfferFragment;

/**
 * Hosts OfferFragment for the extras "offer_id" and "usr_id". The remove confirmation reports to
 * this activity and is passed on to the fragment. Up and Back end with RESULT_OK, a forced exit
 * with FORCE_EXIT.
 */
public class OfferViewerActivity extends AppCompatActivity implements ForceExitDialog.OnClickListener, ConfirmDialogFragment.ConfirmDialogListener {

    private static final String TAG = OfferFragment.class.getSimpleName();

    private OfferFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            fragment = new OfferFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, TAG)
                    .commit();
        } else {
            // The fragment retains its instance, so the manager gives the same one back.
            fragment = (OfferFragment) getSupportFragmentManager().findFragmentByTag(TAG);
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
        if (item.getItemId() == android.R.id.home) {
            exit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * OwnOffersFragment refreshes its list on RESULT_OK.
     */
    private void exit() {
        setResult(Action.RESULT_OK);
        finish();
    }

    @Override
    public void onExitClick() {
        setResult(Action.FORCE_EXIT);
        finish();
    }
}
