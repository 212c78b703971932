package com.ralmefen.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.fragment.OfferFilterFragment;

/**
 * Hosts OfferFilterFragment for SearchFragment (request 1000), with the filter bundle of the extras
 * as its arguments. Up is left to the fragment, which returns the edited filter with RESULT_OK;
 * Back cancels.
 */
public class OfferFilterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            OfferFilterFragment fragment = new OfferFilterFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, OfferFilterFragment.class.getSimpleName())
                    .commit();
        }
    }
}
