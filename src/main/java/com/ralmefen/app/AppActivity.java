/*
 * Application subclass that keeps a static reference to itself and drives a one-second tick loop
 * for registered timer tasks. A background thread sleeps one second per loop. When the timer is
 * unpaused, a user is signed in and the device is on Wi-Fi, it posts an empty message to
 * timerHandler. The handler counts ticks and runs each listener whose ticksPerRun divides the
 * count. Static helpers such as the toasts and isDebuggable read the instance stored in onCreate,
 * so they work only after onCreate has run.
 */
package com.ralmefen.app;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class AppActivity extends Application implements Runnable {
    public static final int APP_FLAVOR = 0, FREELANCE_FLAVOR = 0,
            TRADE_FLAVOR = 2, BACKEND_FLAVOR = 1;

    // TimerTask classes should implement this interface
    public interface TimerTaskListener {
        /**
         * Number of delivered ticks between runs of this task; it must be non-zero because
         * handleMessage takes the tick count modulo this value.
         */
        long ticksPerRun();

        void runTask();
    }

    //----------------------- Attributes -----------------------//
    private static final String APPLICATION_VERSION = "2.1.0";
    private static final int
            API_VERSION = 6;
    private static final boolean beta = true;
    private static AppActivity context;
    private static Boolean debug;
    private static SharedPreferences settings;
    private List<TimerTaskListener> tasks;
    private String username;
    private String password;
    private User usr;

    private Thread timer;
    private volatile boolean running = false, paused = true;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the application,
     * so runTask executes on that thread and not on the timer thread.
     */
    private Handler timerHandler = new Handler() {
        private long n = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // n counts delivered ticks, not elapsed seconds. After wrapping, 0 is skipped because
            // every ticksPerRun() divides 0 and all tasks would fire at once.
            n = (n + 1) % Long.MAX_VALUE; // prevent overflow
            if (n == 0)
                n = 1;

            if (isDebuggable())
                Log.i("TimerTask", "Running task");
            for (int i = 0; i < tasks.size(); ++i) {

                TimerTaskListener task = tasks.get(i);
                // For example, with ticksPerRun() returning 3, the task runs on ticks 3, 6, 9 and so
                // on.
                if (task != null && n % task.ticksPerRun() == 0) {
                    task.runTask();
                }
            }
        }
    };

    public static String msg = null;

    //----------------------- Constructor -----------------------//

    {
        tasks = new ArrayList<>();
    }

    //----------------------- Global methods -----------------------//

    private void startTimer() {
        // running is set only inside run(), so a thread that has exited after stopTimer is
        // replaced by a new one; a new thread sends no ticks while paused is still true, until
        // resumeTimer clears it.
        if (timer == null || !running) {
            timer = new Thread(this);
            timer.start();
        } else if (paused)
            resumeTimer();
    }

    synchronized public void resumeTimer() {
        paused = false;
    }

    public void pauseTimer() {
        paused = true;
    }

    synchronized public void stopTimer() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        // The loop keeps sleeping while paused, signed out or off Wi-Fi, and stopTimer ends it
        // once the current sleep returns.
        while (running) {
            try {
                Thread.sleep(1000); // sleep 1 second
            } catch (InterruptedException ignored) {
            }
            // Reads the static context, so onCreate must have stored it before this thread runs.
            if (!paused && context.isSignIn() && NetworkUtils.isConnectedByWiFi())
                timerHandler.sendEmptyMessage(0);
        }
    }

    public void addTimerListener(TimerTaskListener task) {
        tasks.add(task);
    }

    public void removeTimerListener(TimerTaskListener task) {
        tasks.remove(task);
    }

    //----------------------- Custom Toast -----------------------//

    public static void showToast(String message) {
        // A duration of 0 is Toast.LENGTH_SHORT.
        showToast(message, 0);
    }

    public static void showToast(String message, int duration) {
        // Needs the context stored by onCreate; the toast sits bottom-centre, 20 pixels above the
        // edge.
        Toast toast = Toast.makeText(AppActivity.getContext(), message, duration);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.show();
    }

    public static String version() {
        return APPLICATION_VERSION;
    }

    public static boolean isBetaVersion() {
        return beta;
    }

    public static int apiVersion() {
        return API_VERSION;
    }

    public static AppActivity getContext() {
        return context;
    }

    //----------------------- Constructor -----------------------//

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static void init() {
        Service.init();
    }

    //----------------------- Global methods -----------------------//

    public void reset() {
        // Clears the network request cache and ActiveAndroid's cache, not the stored rows.
        Service.getNetworkService().getRequestQueue().getCache().clear();
        ActiveAndroid.clearCache();
    }

    public static boolean isDebuggable() {
        // The debuggable flag is computed once from FLAG_DEBUGGABLE and kept in the static debug
        // field.
        if (debug == null)
            debug = (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return debug;
    }

    @Deprecated
    public User getCurrentUser() {
        return usr;

    }

    @Deprecated
    public void setUser(User usr) {
        this.usr = usr;
        // Signing out only pauses the timer thread. Signing in starts it, or resumes it when it is
        // still running but paused.
        if (usr == null)
            pauseTimer();
        else
            startTimer();
    }

    public boolean isSignIn() {

        // A user whose token is flagged invalid counts as signed out, which also stops tick
        // delivery in run().
        return usr != null && !usr.isInvalidToken();

    }
}
