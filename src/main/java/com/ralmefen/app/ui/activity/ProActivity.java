/*
 * Shows either a ProFragment or a RaceFragment under a toolbar, chosen by the intent's is_pro
 * extra, and relays permission results to the RaceFragment. Whichever fragment is chosen receives
 * the launching intent's extras as arguments and is added under RaceFragment's class name as its
 * tag. Back and the home arrow finish with RESULT_OK; the force-exit dialog finishes with
 * Action.FORCE_EXIT.
 */
package com.ralmefen.app.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.fragment.ProFragment;
import com.ralmefen.app.ui.fragment.RaceFragment;

public class ProActivity extends AppCompatActivity implements ForceExitDialog.OnClickListener {

  private ProFragment pro;
  private RaceFragment race;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.container);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (savedInstanceState == null) {
      Bundle bundle = getIntent().getExtras();
      Fragment  fragment;

      // When is_pro is absent this defaults to RaceFragment. The chosen fragment is also kept in
      // pro or race, and the other field stays null.
      if (bundle.getBoolean("is_pro", false)) {
        fragment = pro = new ProFragment();
      } else {
        fragment = race = new RaceFragment();
      }

      fragment.setArguments(bundle);

      // Either fragment type is tagged with RaceFragment's name, so a lookup by this tag may
      // return a ProFragment.
      getSupportFragmentManager().beginTransaction().add(R.id.container,
          fragment, RaceFragment.class.getSimpleName()).commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean ret = false;
    // Handle action bar item clicks here.
    final int id = item.getItemId();

    if (id == android.R.id.home) {
      exit();
      ret = true;
    } else {
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only RaceFragment receives permission results. While race is null, the restored fragment is
    // looked up by its tag.
    RaceFragment target = race;
    if (target == null) {
      Fragment restored = getSupportFragmentManager().findFragmentByTag(RaceFragment.class.getSimpleName());
      // This check skips a restored ProFragment, which shares the tag, so only a real RaceFragment
      // gets the result.
      if (restored instanceof RaceFragment) {
        target = (RaceFragment) restored;
      }
    }
    if (target != null) {
      target.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onBackPressed() {
    exit();
  }

  private void exit() {
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Override
  public void onExitClick() {
    setResult(Action.FORCE_EXIT);
    finish();
  }
}
