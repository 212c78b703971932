/*
 * Covers the main screen around the search: the drawer header and sections, the unread badge,
 * periodic polling through runTask, and the dialog offering to switch from mobile data to mail.
 * Messages and likes come from another client, People.Phone, and reach the app only after a
 * sign-in or runTask, so tests then wait on the local store or the badge. The network type is
 * forced with setNetwork before a search or a connectivity broadcast. switchDialog() finds the
 * switch dialog among the dialogs shown, and waitByMail sleeps in real time for the slow mail
 * path.
 */
package com.ralmefen.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.MessagesActivity;
import com.ralmefen.app.ui.activity.OffersWizardActivity;
import com.ralmefen.app.ui.fragment.ContactsFragment;
import com.ralmefen.app.ui.fragment.GuideFragment;
import com.ralmefen.app.ui.fragment.SearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's drawer and badge, the polling timer, the HTTP/mail switch. */
public class ShellJobsTest extends JobTestBase {

    @Test
    public void drawerHeaderBadgeAndSections() {
        String name = newName("ana");
        MainActivity first = Flows.signUp(name, PASSWORD);
        User me = first.getCurrentUser();
        Flows.signOut(first);
        People.Phone phone = new People.Phone();
        // Both notifications are sent while the user is signed out, so they arrive at the next
        // sign-in and the badge reads 2.
        phone.send("notify_to", "{\"pk_user\":" + me._id + ",\"message\":\"Hola\"}", "[]");
        phone.send("notify_to", "{\"pk_user\":" + me._id + ",\"message\":\"Sigue libre?\"}", "[]");

        MainActivity main = Flows.signIn(name, PASSWORD);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // A new account's header: booms 0, level 1 and score 0.0 with 0 votes.
        assertEquals("Ana", text(header, R.id.nav_username));
        assertEquals("0", text(header, R.id.booms_field));
        assertEquals("1", text(header, R.id.level_field));
        // The expected text is built with String.format, so the decimal mark follows the default
        // locale.
        assertEquals(String.format("%.1f (%d)", 0f, 0), text(header, R.id.abc_score));
        assertEquals("2", badge(main));
        // The bell's action view opens the messages screen.
        main.getToolbar().getMenu().findItem(R.id.nav_notification).getActionView().performClick();
        assertEquals(MessagesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertTrue(nav(main, R.id.nav_contacts) instanceof ContactsFragment);
        assertEquals("Contactos", text(main.getToolbar(), R.id.actionbar_title));
        assertTrue(nav(main, R.id.guide) instanceof GuideFragment);
        assertTrue(nav(main, R.id.nav_home) instanceof SearchFragment);
        // My offers go through their wizard the first time
        nav(main, R.id.nav_business);
        assertEquals(OffersWizardActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // 3 stays as the pending section while the wizard is open.
        assertEquals(3, main.mPendingSection);
    }

    @Test
    public void pollingBringsMessagesStatsAndOwnOffersCounts() {
        People.ensure();
        MainActivity main = Flows.signIn(People.boss, PASSWORD);
        User boss = main.getCurrentUser();
        Offer offer = new Select().from(Offer.class).where("fk_user = ? AND fk_work = ?", boss.getId(),
                Oficio.getWorkByName("Carpintero").getId()).executeSingle();
        // Counts are taken before the other client acts, so each later check compares against one
        // more.
        int aspirants = offer.onlineAspirantsCount();
        int likes = boss.getLikes();
        int unread = Message.count(boss);
        People.Phone phone = new People.Phone();
        phone.send("like_offer", "{\"pk_offers\":[" + offer._id + "]}", "[]");
        phone.send("notify_to", "{\"pk_user\":" + boss._id + ",\"message\":\"Me interesa\"}", "[]");

        // Only this poll brings the message, the like and the new aspirant to the phone.
        main.runTask();
        waitFor(() -> Message.count(boss) == unread + 1);
        // Rows are read again from the store, because the entities held by the test are not
        // refreshed.
        waitFor(() -> reload(Offer.class, offer).onlineAspirantsCount() == aspirants + 1);
        assertEquals(likes + 1, reload(User.class, boss).getLikes());
        waitFor(() -> String.valueOf(unread + 1).equals(badge(main)));
    }

    @Test
    public void pollingDisablesRacesThatEnded() {
        MainActivity main = Flows.signUp(newName("ana"), PASSWORD);
        // A race with id 999 is saved only on the phone, making three in all.
        CompetitionEntity ended = new CompetitionEntity();
        ended._id = 999L;
        ended.save();
        assertEquals(3, CompetitionEntity.getAll().size());
        main.runTask();
        // After the poll getAll returns two; the row itself stays stored but disabled.
        waitFor(() -> CompetitionEntity.getAll().size() == 2);
        assertFalse(reload(CompetitionEntity.class, ended).isEnable());
    }

    @Test
    public void mobileDataAsksOnceThenGoesByMail() {
        People.ensure();
        MainActivity main = Flows.signUp(newName("ana"), PASSWORD);
        SearchFragment search = (SearchFragment) main.currentFragment;
        search.getView().findViewById(R.id.action_view_offers).performClick();
        Flows.idle();
        Fragment offers = search.getChildFragmentManager().findFragmentById(R.id.container_sheets);
        // Mobile data makes the search ask before sending anything.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ((TextView) search.getView().findViewById(R.id.prompt_work)).setText(People.tag);
        search.getView().findViewById(R.id.action_search).performClick();
        waitFor(() -> switchDialog() != null);
        ((CheckBox) switchDialog().findViewById(R.id.notify_again)).setChecked(true);
        switchDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitByMail(() -> screenText(offers.getView()).contains("2 resultados"));
        assertFalse(app().getSharedPreferences(".network", Context.MODE_PRIVATE).getBoolean("warning", true));

        // not asked again: the next search goes by mail at once, its progress shown meanwhile
        ((TextView) search.getView().findViewById(R.id.prompt_work)).setText("Nadie" + People.tag);
        search.getView().findViewById(R.id.action_search).performClick();
        Flows.idle();
        // The latest dialog is now the progress dialog, which stays open until the mail answer is
        // read.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
        waitByMail(() -> !progress.isShowing());
        assertTrue(screenText(offers.getView()).contains("No hay resultados"));
        // No switch dialog was shown this time.
        assertEquals(null, switchDialog());
    }

    @Test
    public void refusedSwitchSendsNothingAndAsksAgain() {
        MainActivity main = Flows.signUp(newName("ana"), PASSWORD);
        SearchFragment search = (SearchFragment) main.currentFragment;
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        search.getView().findViewById(R.id.action_search).performClick();
        waitFor(() -> switchDialog() != null);
        AlertDialog first = switchDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Flows.idle();
        // Refusing stores nothing, so the warning key stays absent.
        assertFalse(app().getSharedPreferences(".network", Context.MODE_PRIVATE).contains("warning"));
        search.getView().findViewById(R.id.action_search).performClick();
        // The second search brings a new dialog rather than the one refused.
        waitFor(() -> switchDialog() != null && switchDialog() != first);
    }

    @Test
    public void wifiModeWarnsWhenOnlyMobileDataIsLeft() {
        MainActivity main = Flows.signUp(newName("ana"), PASSWORD);
        // In WiFi mode a connectivity broadcast on mobile data is enough to show the switch
        // dialog, with no search.
        Service.setPreferredMode(Service.WIFI_NETWORK);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> switchDialog() != null);
    }

    // ---- helpers ----

    /** Like waitFor, for the mail round trip (NautaNetwork waits 22 s before it reads the answer). */
    private static void waitByMail(java.util.function.BooleanSupplier condition) {
        // Polls for up to 60,000 ms of real time in 100 ms sleeps, idling the main looper each
        // round; the final waitFor fails the test if time ran out.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Flows.idle();
        }
        waitFor(condition);
    }

    private static AlertDialog switchDialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // The switch dialog is told apart by its notify_again checkbox; it is null when not
        // showing.
        return d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.notify_again) != null
                ? (AlertDialog) d : null;
    }

    /** The unread count on the toolbar, once the menu redrawn (a frame later) shows it. */
    private static String badge(MainActivity main) {
        // The looper is moved 20 ms forward first so that the redrawn menu is in place; a hidden
        // bell reads as an empty string.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        MenuItem item = main.getToolbar().getMenu().findItem(R.id.nav_notification);
        return item.isVisible() ? text(item.getActionView(), R.id.notif_count) : "";
    }

    private static Fragment nav(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Flows.idle();
        return main.currentFragment;
    }

    private static <T extends com.activeandroid.Model> T reload(Class<T> type, T row) {
        // Reads the row afresh by its local id; it returns null if the row was deleted.
        return new Select().from(type).where("id = ?", row.getId()).executeSingle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
