/*
 * Sets up a toolbar screen whose container holds the account-creation fragment. The fragment is
 * added once under its TAG, so the permission relay can find it again by that tag.
 */
package com.ralmefen.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.fragment.CreateAccountFragment;

/**
 * Hosts CreateAccountFragment. The fragment asks for permissions through this activity, so their
 * results are passed on to it. Up and Back start the welcome screen again, as in SignInActivity.
 */
public class CreateAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on a fresh start: after recreation the fragment manager restores the fragment,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new CreateAccountFragment(), CreateAccountFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Looked up by tag on each call rather than kept in a field, because the instance can
        // change across recreation; when no fragment is found, the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CreateAccountFragment.TAG);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returning true marks the home item as consumed, so the superclass does not also act
            // on it.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The welcome screen is started before this one finishes, so it replaces this screen
        // instead of leaving the task empty.
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}
