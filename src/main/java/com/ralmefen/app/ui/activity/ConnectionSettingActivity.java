/*
 * Edits the connection settings held by Service.getSettings(). onCreate fills one text field per
 * setting and a spinner for the preferred mode. The check-mark up button runs save(), which copies
 * every field back, persists the settings object and then passes the spinner position as the
 * preferred mode. The back button finishes without calling save(), so it discards any edits.
 */
package com.ralmefen.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralmefen.app.R;
import com.ralmefen.app.service.Service;

public class ConnectionSettingActivity extends AppCompatActivity {

    private EditText mNautaAccount;
    private EditText mGmailAccount;
    private Spinner mPreferredModeField;
    private EditText mHostNameField;
    private EditText mPortField;
    private EditText mIMAPHost;
    private EditText mSMTPHost;
    private EditText mNautaPassword;
    private Service service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button shows a check icon because pressing it stores the form instead of only
        // navigating.
        toolbar.setNavigationIcon(R.drawable.ic_check_white_24dp);

        mHostNameField = (EditText) findViewById(R.id.hostname_field);
        mHostNameField.setText(Service.getSettings().getHostname());

        mPortField = (EditText) findViewById(R.id.port_field);
        mPortField.setText(Service.getSettings().getPort());

        mSMTPHost = (EditText) findViewById(R.id.smtp_host);
        mSMTPHost.setText(Service.getSettings().getSMTPHostname());

        mIMAPHost = (EditText) findViewById(R.id.imap_host);
        mIMAPHost.setText(Service.getSettings().getIMAPHostname());

        mNautaAccount = (EditText) findViewById(R.id.nauta_account);
        mNautaAccount.setText(Service.getSettings().getUsername());

        mNautaPassword = (EditText) findViewById(R.id.nauta_password);
        mNautaPassword.setText(Service.getSettings().getPassword());

        mGmailAccount = (EditText) findViewById(R.id.gmail_account);
        mGmailAccount.setText(Service.getSettings().getTo());

        mPreferredModeField = (Spinner) findViewById(R.id.preferred_mode_field_old);
        // The spinner position stands directly for the preferred mode. save() writes back the same
        // index through setPreferredMode.
        mPreferredModeField.setSelection(Service.getPreferredMode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            // Saving comes before finish so the values are stored before the screen closes.
            save();
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void save() {
        // Each setter receives the raw field text, including an empty string when a field is left
        // blank.
        Service.getSettings().setHostname(mHostNameField.getText().toString());
        Service.getSettings().setPort(mPortField.getText().toString());
        Service.getSettings().setSMTPHostname(mSMTPHost.getText().toString());
        Service.getSettings().setIMAPHostname(mIMAPHost.getText().toString());
        Service.getSettings().setUsername(mNautaAccount.getText().toString());
        Service.getSettings().setPassword(mNautaPassword.getText().toString());
        Service.getSettings().setTo(mGmailAccount.getText().toString());
        // This persists only the values set just above; the preferred mode is handed over
        // separately afterwards.
        Service.getSettings().save();
        service.setPreferredMode(mPreferredModeField.getSelectedItemPosition());
    }
}
