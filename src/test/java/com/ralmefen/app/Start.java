package com.ralmefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralmefen.app.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): opens the app from its launcher under Robolectric, which stands in for the
 * phone, with the connection settings pointing at a backend stand-in on this machine
 * (-Dbackend.port, -Dsmtp.port, -Dimap.port), and prints what each screen it reaches shows. Not one of
 * the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void open() throws Exception {
        String port = System.getProperty("backend.port", "8080");
        RuntimeEnvironment.getApplication().getSharedPreferences(".setting", Context.MODE_PRIVATE).edit()
                .putString("hostname", "127.0.0.1").putString("port", port)
                .putString("smtp_hostname", "127.0.0.1").putString("smtp_port", System.getProperty("smtp.port", "2525"))
                .putString("imap_hostname", "127.0.0.1").putString("imap_port", System.getProperty("imap.port", "1143")).commit();
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        while (true) {
            System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
            System.out.println(JobTestBase.screenText(activity.getWindow().getDecorView()));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
                break;
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}
