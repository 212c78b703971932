package com.ralmefen.app.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.fragment.WelcomeFragment;

/**
 * The launcher. A first run goes through StartWizardActivity, an open session with a valid token
 * goes straight to MainActivity, otherwise it hosts WelcomeFragment.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppActivity.init();

        // GotoStartWizardPage sets the flag on the wizard's last page.
        SharedPreferences preferences = getSharedPreferences(".wizard", MODE_PRIVATE);
        if (!preferences.getBoolean("no_show_start_wizard", false)) {
            startActivity(new Intent(this, StartWizardActivity.class));
            finish();
            return;
        }

        // A session left open (Back on Search) is resumed. After error 105 the token is invalid,
        // so the user has to sign in again.
        User usr = User.getLastSession();
        if (usr != null && !usr.isInvalidToken()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("usr_id", usr.getId());
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_container);

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new WelcomeFragment(), WelcomeFragment.TAG)
                    .commit();
        }
    }
}
