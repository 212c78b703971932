/*
 * Shows a MessagesFragment under a toolbar and keeps the sync menu item in step with connectivity.
 * On first creation the launching intent's extras go to the fragment as its arguments. A
 * connectivity broadcast receiver is registered in onCreate and unregistered in onDestroy, and it
 * invalidates the options menu so onPrepareOptionsMenu checks mobile connectivity again. Back and
 * the home arrow both finish with RESULT_OK, while the force-exit dialog finishes with
 * Action.FORCE_EXIT for the caller to act on.
 */
package com.ralmefen.app.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.fragment.MessagesFragment;

public class MessagesActivity extends AppCompatActivity implements ForceExitDialog.OnClickListener {

  private User usr;
  MessagesFragment messagesFragment;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.container);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // This runs only on first creation, because after recreation the fragment manager re-adds the
    // fragment it kept and adding it here would stack a second copy; in that case usr and
    // messagesFragment stay null.
    if (savedInstanceState == null) {
      Bundle bundle = getIntent().getExtras();
      // The launching intent must carry extras, since getExtras can return null here; getLong
      // yields 0 when usr_id is absent.
      usr = User.load(User.class, bundle.getLong("usr_id"));
      messagesFragment = new MessagesFragment();
      messagesFragment.setArguments(bundle);
      
      getSupportFragmentManager().beginTransaction().add(R.id.container,
          messagesFragment, MessagesFragment.class.getSimpleName()).commit();
    }

    // The receiver field is initialised when the object is constructed, before onCreate, so it is
    // non-null here; the matching unregister is in onDestroy.
    registerReceiver(receiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_sync, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem mSyncItem = menu.findItem(R.id.action_sync);
    
    // This is evaluated again each time the menu is invalidated, which the receiver does on every
    // connectivity broadcast.
    mSyncItem.setVisible(NetworkUtils.isConnectedByMobile());

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean ret = false;
    // Handle action bar item clicks here.
    final int id = item.getItemId();

    switch (id) {
    case android.R.id.home:
      exit();
      ret = true;
      break;
    default:
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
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

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(receiver);
  }

  // Refreshes the menu when connectivity changes
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      invalidateOptionsMenu();
    }
  };

}
