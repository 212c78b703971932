/*
 * Hosts a ChatFragment for a conversation between two users whose ids arrive as the intent extras
 * "u1" and "u2". It also keeps a toolbar sync action whose visibility follows connectivity. On
 * first creation it loads both users and adds the fragment, passing the same extras as its
 * arguments; after recreation the users come back from saved state instead. A receiver registered
 * in onCreate and unregistered in onDestroy refreshes the menu on every connectivity change.
 * Leaving by back or up hides the pair's messages and returns RESULT_OK, while the force-exit
 * dialog returns Action.FORCE_EXIT.
 */
package com.ralmefen.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.fragment.ChatFragment;

public class ChatActivity extends AppCompatActivity implements ForceExitDialog.OnClickListener {

    private ChatFragment chatFragment;
    private User u1, u2;
    /**
     * Invalidating the menu makes the framework call onPrepareOptionsMenu again, so the sync item
     * is shown or hidden after each connectivity broadcast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChatActivity.this.invalidateOptionsMenu();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a fresh start adds the fragment, because on recreation the fragment manager
        // restores the tagged fragment itself. In that case the chatFragment field is not
        // assigned.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();

            // Bundle.getLong returns 0 when the key is absent.
            u1 = User.load(User.class, bundle.getLong("u1"));
            u2 = User.load(User.class, bundle.getLong("u2"));

            chatFragment = new ChatFragment();
            chatFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    chatFragment, ChatFragment.class.getSimpleName()).commit();
        }

        // Registration happens on every onCreate and is paired with the unregister in onDestroy,
        // so each instance holds exactly one.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null user is stored as -1 so the key always exists for onRestoreInstanceState to load
        // by.
        outState.putLong("u1", u1 == null ? -1 : u1.getId());
        outState.putLong("u2", u2 == null ? -1 : u2.getId());
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // On recreation this runs after onCreate, which skipped loading the users because
        // savedInstanceState was not null.
        u1 = User.load(User.class, savedInstanceState.getLong("u1"));
        u2 = User.load(User.class, savedInstanceState.getLong("u2"));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem mSyncItem = menu.findItem(R.id.action_sync);
        // The sync action is shown only while NetworkUtils reports a mobile connection.
        mSyncItem.setVisible(NetworkUtils.isConnectedByMobile());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Up and back both go through exit(), so either one hides the messages before the
            // result is returned.
            case android.R.id.home:
                exit();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        // This relies on the users loaded in onCreate or restored in onRestoreInstanceState.
        Message.hideAll(u1, u2);
        setResult(RESULT_OK);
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
}
