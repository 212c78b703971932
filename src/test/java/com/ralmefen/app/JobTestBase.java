/*
 * Prepares each Robolectric test to run the real app against a local backend. Before each test it
 * resets the app's static service state through reflection, writes connection settings and the
 * wizard flag into the app's preferences, and makes WiFi the active network. After each test it
 * pauses and stops live activities, stops the app timer, and cancels and stops the request queue.
 * Subclasses drive screens, use waitFor to pump the main looper until network replies arrive, and
 * read what is shown with screenText. The backend lives in a static field and is started only
 * while that field is null.
 */
package com.ralmefen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.volley.RequestQueue;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.nio.NetworkManager;
import com.ralmefen.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the app runs under Robolectric against the backend stand-in (started once,
 * on loopback), its connection settings pointing at 127.0.0.1, the phone on WiFi, the start wizard
 * already seen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    public static final String PASSWORD = "secret12";
    protected static Backend backend;
    /**
     * Counter behind newName. Being atomic, it never hands out the same number twice, even to
     * concurrent callers.
     */
    private static final AtomicInteger names = new AtomicInteger();

    @Before
    public void pointAppAtStandIn() throws Exception {
        // Only the first test starts it. Later tests in the same class loader reuse the instance
        // and its ports.
        if (backend == null)
            backend = Backend.start(0, 0, 0);
        // The app keeps its services in static fields, which outlive one test's Application.
        setStatic(Service.class, "service", null);
        // Clearing service keeps the previous test's instance and its request queue out of this
        // test. The mode and both NetworkManager flags are set to fixed values so every test
        // starts alike.
        setStatic(Service.class, "preferredMode", Service.AUTOMATIC_NETWORK);
        setStatic(NetworkManager.class, "notify", true);
        setStatic(NetworkManager.class, "always", true);
        AppActivity.msg = null;
        // Ports are stored as strings read from the running backend. commit writes synchronously,
        // so the settings are in place before any screen starts.
        app().getSharedPreferences(".setting", Context.MODE_PRIVATE).edit()
                .putString("hostname", "127.0.0.1").putString("port", "" + backend.httpPort())
                .putString("smtp_hostname", "127.0.0.1").putString("smtp_port", "" + backend.smtpPort())
                .putString("imap_hostname", "127.0.0.1").putString("imap_port", "" + backend.imapPort())
                .putString("username", Backend.USER).putString("password", Backend.PASSWORD)
                .putString("to", Backend.TO).commit();
        // WelcomeActivity checks this flag first, so tests skip StartWizardActivity.
        app().getSharedPreferences(".wizard", Context.MODE_PRIVATE).edit()
                .putBoolean("no_show_start_wizard", true).commit();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopServices() {
        // The screens stop as on leaving the app: their timers would tick on into the next test.
        Instrumentation screens = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // Pausing comes before stopping, following the order of the activity lifecycle.
        for (Activity a : monitor.getActivitiesInStage(Stage.RESUMED))
            screens.callActivityOnPause(a);
        for (Activity a : monitor.getActivitiesInStage(Stage.PAUSED))
            screens.callActivityOnStop(a);
        // Stopped here because the timer belongs to the Application, not to any one screen.
        app().stopTimer();
        try {
            Object service = getStatic(Service.class, "service");
            // A filter accepting every request cancels all pending ones, and stop then ends the
            // queue's dispatcher threads.
            if (service != null) {
                // Answers still on their way must not reach the next test's screens.
                ((Service) service).getRequestQueue().cancelAll((RequestQueue.RequestFilter) r -> true);
                ((Service) service).getRequestQueue().stop();
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    protected static AppActivity app() {
        return (AppActivity) RuntimeEnvironment.getApplication();
    }

    /** Connects the phone by WiFi or by mobile data (the other link down). */
    protected static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types get an entry, so the type not chosen reports DISCONNECTED instead of keeping
        // an earlier test's state.
        for (int t : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = t == type;
            // The 0 is the subtype and true marks the network as available.
            NetworkInfo info = ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, t, 0,
                    true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            shadowOf(cm).setNetworkInfo(t, info);
            // Only the chosen type becomes active. A type other than WIFI or MOBILE leaves the
            // previous active network in place.
            if (up)
                shadowOf(cm).setActiveNetworkInfo(info);
        }
    }

    /** A user name no other test has taken on this stand-in. */
    public static String newName(String prefix) {
        // Example: prefix "u", third call, and nanoTime % 100000 equal to 4567 give "u34567".
        return prefix + names.incrementAndGet() + System.nanoTime() % 100000;
    }

    /** Runs the main looper until the condition holds, the network threads answering meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 60 s, and the final assert then fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs the queued main-thread tasks, such as delivered responses, then
            // sleeps 20 ms so background threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last idle runs any tasks posted by the reply that met the condition before the test
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Every text the view tree shows, one per line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view contributes its hint instead, so input fields show up by their
            // prompt.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                out.append(shown).append('\n');
        }
        // Children are visited in order, depth first, so the text reads top to bottom in layout
        // order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), out);
    }

    private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // setAccessible allows access to private fields. The target is null because the fields are
        // static.
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
