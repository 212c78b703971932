/*
 * Sets up a toolbar screen and, on a fresh start only, adds the sign-in fragment to its container
 * under its TAG; after recreation the fragment manager restores it. Up is routed to onBackPressed,
 * so both paths leave the same way.
 */
package com.ralmefen.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.fragment.SignInFragment;

/**
 * Hosts SignInFragment. WelcomeFragment finishes the welcome screen when it opens this one, so Up
 * and Back start it again.
 */
public class SignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new SignInFragment(), SignInFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returning true marks the home item as consumed, so the superclass does not also
            // handle it.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The welcome screen is started before this one finishes, so it takes this screen's place
        // instead of leaving the task empty.
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}
