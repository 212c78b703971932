package com.ralmefen.app.jobs;

import static com.ralmefen.app.JobTestBase.PASSWORD;
import static com.ralmefen.app.JobTestBase.newName;
import static com.ralmefen.app.JobTestBase.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.OfferEditorActivity;
import com.ralmefen.app.ui.activity.OfferViewerActivity;
import com.ralmefen.app.ui.fragment.OwnOffersFragment;
import com.ralmefen.app.ui.fragment.OwnWorksFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The steps of a deal between two accounts, through the screens: an employer publishes an offer
 * and invites or hires, a worker (her first name is her user name, so cards show it) accepts. One
 * account is signed in at a time; the stand-in keeps what each did.
 */
final class Deals {

    private Deals() {
    }

    static User user() {
        return AppActivity.getContext().getCurrentUser();
    }

    /** A worker with that trade, signed up and signed out; returns her user name. */
    static String worker(String trade) {
        String name = newName("wrk");
        MainActivity main = Flows.signUp(name, PASSWORD);
        User u = main.getCurrentUser();
        u.setFirstName(name);
        Schedule s = new Schedule();
        s.setWork(Oficio.getWorkByName(trade));
        u.addSchedule(s);
        People.send(new SyncRequest(u, null));
        Flows.signOut(main);
        return name;
    }

    /** Signs up an employer and opens My offers. */
    static MainActivity employer() {
        MainActivity main = Flows.signUp(newName("emp"), PASSWORD);
        main.selectItem(3);
        return main;
    }

    /** An employer whose one offer, for that trade, is synced; My offers shown. */
    static MainActivity employerWithOffer(String trade) {
        MainActivity main = employer();
        OfferEditorActivity e = newOffer(main, trade, "300");
        save(e);
        back(main, e);
        sync(main);
        return main;
    }

    /** My offers → add: the editor with a trade, the first pay way, an amount and the first state. */
    static OfferEditorActivity newOffer(MainActivity main, String trade, String amount) {
        ownOffers(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        OfferEditorActivity e = Flows.next(main, OfferEditorActivity.class);
        ((AutoCompleteTextView) e.findViewById(R.id.prompt_work)).setText(trade);
        ((Spinner) e.findViewById(R.id.prompt_pay_way)).setSelection(1);
        ((EditText) e.findViewById(R.id.prompt_amount)).setText(amount);
        ((Spinner) e.findViewById(R.id.promp_state)).setSelection(1);
        return e;
    }

    /** The editor's check mark. */
    static void save(OfferEditorActivity e) {
        e.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    /** Sends My offers' sync and waits for its toast. */
    static void sync(MainActivity main) {
        ShadowToast.reset();
        ownOffers(main).getView().findViewById(R.id.action_sync).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
    }

    /** Taps the first offer in My offers; the screen it opens depends on the offer's state. */
    static <T extends Activity> T tapOffer(MainActivity main, Class<T> type) {
        layout(main);
        ((RecyclerView) ownOffers(main).getView().findViewById(R.id.items)).getChildAt(0).performClick();
        return Flows.next(main, type);
    }

    /** The employer's first offer → a card of its candidates or aspirants → the bottom button. */
    static void pickFromOffer(MainActivity main, String worker) {
        OfferViewerActivity v = tapOffer(main, OfferViewerActivity.class);
        card(v, worker).findViewById(R.id.ilike).performClick();
        submit(v);
        if (v.isFinishing())
            back(main, v);
    }

    /** Signs the current account out and the other in; returns its MainActivity. */
    static MainActivity switchTo(MainActivity main, String name) {
        Flows.signOut(main);
        return Flows.signIn(name, PASSWORD);
    }

    /** My works (section 12) on one of its tabs: 0 new, 1 current, 2 history. */
    static OwnWorksFragment works(MainActivity main, int tab) {
        main.selectItem(12);
        OwnWorksFragment f = (OwnWorksFragment) main.getSupportFragmentManager().findFragmentByTag(OwnWorksFragment.TAG);
        f.getView().findViewById(new int[]{R.id.new_works, R.id.works, R.id.works_history}[tab]).performClick();
        Flows.idle();
        return f;
    }

    /** Invited worker: the new works tab → her card of the offer → accept. */
    static void accept(MainActivity main, String trade) {
        works(main, 0);
        card(main, trade).findViewById(R.id.ilike).performClick();
        submit(main);
    }

    /**
     * From a fresh worker to a hired one: the employer invites her, she accepts, the employer
     * hires her. Returns the employer's MainActivity on My offers.
     */
    static MainActivity hired(String worker, String trade) {
        MainActivity main = employerWithOffer(trade);
        String employer = user().getUsername();
        pickFromOffer(main, worker);
        main = switchTo(main, worker);
        accept(main, trade);
        main = switchTo(main, employer);
        main.selectItem(3);
        pickFromOffer(main, worker);
        return main;
    }

    /** Clicks the bottom toolbar's button and waits for the toast that ends the request. */
    static void submit(Activity a) {
        ShadowToast.reset();
        a.findViewById(R.id.action_submit).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
    }

    static OwnOffersFragment ownOffers(MainActivity main) {
        return (OwnOffersFragment) main.getSupportFragmentManager().findFragmentByTag(OwnOffersFragment.TAG);
    }

    /** Delivers the finished child's result to the activity that started it, pausing it meanwhile. */
    static void back(FragmentActivity parent, Activity child) {
        assertTrue(child.isFinishing());
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(parent);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        i.callActivityOnResume(parent);
        Flows.idle();
    }

    /** Answers the latest question asked. */
    static void confirm(int button) {
        Flows.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Flows.idle();
    }

    /** Lays the activity's views out as a phone screen would. */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Waits for the grid card (a RecyclerView child) that shows the text. */
    static View card(Activity a, String text) {
        View[] card = {null};
        waitFor(() -> {
            layout(a);
            ArrayList<View> found = new ArrayList<>();
            a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (found.isEmpty())
                return false;
            card[0] = found.get(0);
            while (!(card[0].getParent() instanceof RecyclerView))
                card[0] = (View) card[0].getParent();
            return true;
        });
        return card[0];
    }
}
