/*
 * Drives the search screen of a freshly signed-up user through its UI. Each test follows the same
 * pattern: it picks a result tab with tab(), runs query(), and then reads rows of the RecyclerView
 * on the page currently shown. Both tab() and query() end by polling answered(), which waits until
 * the first page is in the pagination cache, so assertions never read a list that is still
 * loading. Filter screens open through filters(), which stores the launching intent in
 * filterIntent for back() to hand the result to MainActivity. The user's sign-in date and balance
 * are changed directly: the date in the local store, the balance by reflection on the backend
 * object.
 */
package com.ralmefen.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.activity.EmployeeFilterActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.MixFilterActivity;
import com.ralmefen.app.ui.activity.OfferFilterActivity;
import com.ralmefen.app.ui.activity.UserDetailsActivity;
import com.ralmefen.app.ui.fragment.CurriculumFragment;
import com.ralmefen.app.ui.fragment.EmployeesResultFragment;
import com.ralmefen.app.ui.fragment.MixResultFragment;
import com.ralmefen.app.ui.fragment.OffersResultFragment;
import com.ralmefen.app.ui.fragment.SearchFragment;
import com.ralmefen.app.ui.util.PaginationHelper;
import com.ralmefen.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The search section, its results and what can be done with them. */
public class SearchJobsTest extends JobTestBase {

    /**
     * The activity returned by sign-up; every helper reaches the toolbar, menus and result intents
     * through it.
     */
    private MainActivity main;
    /**
     * The fragment on show right after sign-up; the results container is looked up among its child
     * fragments.
     */
    private SearchFragment search;
    /**
     * Filled by filters() and read by back(), so back() must follow a filters() call for the same
     * screen.
     */
    private Intent filterIntent;

    /**
     * People.ensure() runs before sign-up, and the tests then expect People.tag to match two
     * offers and two employees, so every test depends on what it sets up.
     */
    @Before
    public void signUpAmongOthers() {
        People.ensure();
        main = Flows.signUp(newName("ana"), PASSWORD);
        search = (SearchFragment) main.currentFragment;
    }

    @Test
    public void searchHomeOffersRacesTabsAndTrades() {
        // The home shows the races area with a two-page pager, and the mix tab is already on show,
        // which is why tab(0) clicks nothing.
        View home = search.getView();
        ViewPager races = home.findViewById(R.id.competitions);
        assertEquals(View.VISIBLE, home.findViewById(R.id.races).getVisibility());
        assertEquals(2, races.getAdapter().getCount());
        assertTrue(tab(0) instanceof MixResultFragment);
        assertTrue(tab(R.id.action_view_employees) instanceof EmployeesResultFragment);
        Fragment offers = tab(R.id.action_view_offers);
        assertTrue(offers instanceof OffersResultFragment);

        // After a trade search every offer row must carry that trade as its title; rows > 0 is
        // checked too, because all() is true on an empty list.
        query("Carpintero");
        assertTrue(rows(offers) > 0 && all(offers, "Carpintero"));
        // The header slides away after a search and the filters item appears; back brings the
        // header again. Both waits advance the looper clock through animated().
        animated(() -> !search.isvisible());
        assertTrue(main.getToolbar().getMenu().findItem(R.id.show_filters).isVisible());
        main.onBackPressed();
        animated(search::isvisible);
    }

    @Test
    public void searchOffersByTheirOwnersName() {
        // last signed in eight days ago
        User me = main.getCurrentUser();
        // 8 * 24 * 3600 is 691,200 as an int, and the final 1000L turns the product into the long
        // 691,200,000 ms, eight days, without int overflow.
        me.setLastSignIn(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
        me.save();
        Fragment offers = tab(R.id.action_view_offers);
        query(People.tag);
        // Both offers fit on a single page, Cocinero first and Carpintero second.
        assertTrue(screenText(offers.getView()).contains("Página 1 de 1, 2 resultados") && rows(offers) == 2);
        assertEquals("Cocinero", text(row(offers, 0), R.id.abc_title));
        assertEquals("Carpintero", text(row(offers, 1), R.id.abc_title));
        // The search also leaves both offers in the local store.
        assertEquals(2, bossOffers().size());

        // Prefixing the tag gives a name that matches no one, so the empty-results text appears.
        query("Nadie" + People.tag);
        assertTrue(screenText(offers.getView()).contains("No hay resultados"));
    }

    @Test
    public void searchEmployeesByName() {
        Fragment employees = tab(R.id.action_view_employees);
        query(People.tag);
        // A name search on the employees tab lists both people with the tag, each with the trade
        // they show.
        assertEquals(2, rows(employees));
        String shown = screenText(employees.getView());
        assertTrue(shown, shown.contains("Jefa " + People.tag) && shown.contains("Obrero " + People.tag));
        assertTrue(shown.contains("Cocinero") && shown.contains("Carpintero"));
    }

    @Test
    public void searchMixInterleavesOffersAndEmployees() {
        Fragment mix = tab(0);
        query(People.tag);
        // Four rows: the two offers plus the two employees.
        assertEquals(4, rows(mix));
        assertTrue(screenText(mix.getView()).contains("4 resultados"));
        // offer, employee, employee, offer
        assertEquals("$300 CUC (Mensual)", text(row(mix, 0), R.id.abc_subtitle));
        // Employee rows end their subtitle with the tag, while offer rows show the pay instead.
        assertTrue(text(row(mix, 1), R.id.abc_subtitle).endsWith(People.tag));
        assertTrue(text(row(mix, 2), R.id.abc_subtitle).endsWith(People.tag));
        assertEquals("$200 CUC (Mensual)", text(row(mix, 3), R.id.abc_subtitle));
    }

    @Test
    public void advancedFiltersNarrowEachTab() {
        Fragment offers = tab(R.id.action_view_offers);
        query(People.tag);
        assertEquals(2, rows(offers));
        // Each tab's filter screen is first opened and left while its loads are held back, and
        // only then is a real filter applied.
        leaveBeforeLoading(OfferFilterActivity.class);
        OfferFilterActivity of = filters(OfferFilterActivity.class);
        ((TextView) of.findViewById(R.id.prompt_amount)).setText("250");
        // An amount of 250 keeps one of the two offers, Cocinero.
        back(of);
        waitFor(() -> rows(offers) == 1);
        assertEquals("Cocinero", text(row(offers, 0), R.id.abc_title));
        of = filters(OfferFilterActivity.class);
        ((Spinner) of.findViewById(R.id.promp_state)).setSelection(1);
        // State index 1 empties the list, and index 0 brings back one row rather than two, so the
        // amount typed earlier is kept when the screen reopens.
        back(of);
        waitFor(() -> rows(offers) == 0);
        of = filters(OfferFilterActivity.class);
        ((Spinner) of.findViewById(R.id.promp_state)).setSelection(0);
        back(of);
        waitFor(() -> rows(offers) == 1);

        Fragment employees = tab(R.id.action_view_employees);
        query(People.tag);
        assertEquals(2, rows(employees));
        leaveBeforeLoading(EmployeeFilterActivity.class);
        EmployeeFilterActivity ef = filters(EmployeeFilterActivity.class);
        // an occupation picked with a career, then cleared, takes the career with it
        AutoCompleteTextView occupation = ef.findViewById(R.id.prompt_occupation);
        OccupationEntity picked = (OccupationEntity) occupation.getAdapter().getItem(0);
        occupation.setText(picked.toString());
        // Calling the item-click listener directly with position 0 acts as choosing the first
        // suggestion, which gives the course field the careers of that occupation.
        occupation.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((TextView) ef.findViewById(R.id.course)).setText(picked.getCareers().get(0).toString());
        occupation.setText("");
        ((TextView) ef.findViewById(R.id.prompt_work)).setText("Carpintero");
        back(ef);
        // After the occupation is cleared, the result handed back carries no career id.
        assertFalse(shadowOf(ef).getResultIntent().hasExtra("f_career_id"));
        // The trade Carpintero leaves only the worker.
        waitFor(() -> rows(employees) == 1);
        assertEquals("Obrero " + People.tag, text(row(employees, 0), R.id.abc_subtitle));

        Fragment mix = tab(R.id.action_view_mix);
        query(People.tag);
        assertEquals(4, rows(mix));
        leaveBeforeLoading(MixFilterActivity.class);
        MixFilterActivity mf = filters(MixFilterActivity.class);
        ((TextView) mf.findViewById(R.id.prompt_work)).setText("Carpintero");
        back(mf);
        // With Carpintero in the mix filter, two of the four rows remain.
        waitFor(() -> rows(mix) == 2);
    }

    @Test
    public void offerCardShowsTheEmployer() {
        Fragment offers = tab(R.id.action_view_offers);
        query(People.tag);
        assertEquals(2, rows(offers));
        row(offers, 0).performClick();
        Flows.idle();
        // The dialog's root view is reached through a child with a known id, so the card's fields
        // can be read like any view.
        View card = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name).getRootView();
        assertEquals("Jefa " + People.tag, text(card, R.id.name));
        TextView mail = card.findViewById(R.id.mail);
        assertTrue(mail.getText().toString().endsWith("@mail.cu"));
        // Tapping the address copies it: the toast confirms it, and the clipboard's first item
        // equals the shown text.
        mail.performClick();
        assertEquals("Correo Copiado", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mail.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void likeOffersAfterTheCurriculumWarning() {
        Fragment offers = tab(R.id.action_view_offers);
        query(People.tag);
        assertEquals(2, rows(offers));
        // The first offer is marked through its like checkbox and the second by a tap on the row;
        // both count, so the bubble reads 2.
        row(offers, 0).findViewById(R.id.ilike).performClick();
        Flows.idle();
        row(offers, 1).performClick();
        Flows.idle();
        assertEquals("2", text(offers.getView(), R.id.bubble));
        List<Offer> liked = bossOffers();
        // A second client signed in as the owner reads the aspirant count of both offers before
        // and after the request.
        People.Phone boss = new People.Phone("login", People.boss);
        // The server ids of the two offers as a JSON array, for example [12,13].
        String pks = "[" + liked.get(0)._id + "," + liked.get(1)._id + "]";
        JsonArray before = boss.send("get_offers_info", "{}", pks).getAsJsonArray("data_array");
        offers.getView().findViewById(R.id.action_submit).performClick();
        Flows.idle();
        // The negative button of the curriculum warning sends the request anyway; the positive one
        // opens the curriculum instead, as the next test checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "Solicitud enviada".equals(ShadowToast.getTextOfLatestToast()));
        User me = main.getCurrentUser();
        for (Offer o : liked)
            assertTrue(OfferRel.isAspirant(me, o));
        // the owner now counts one more aspirant on each
        JsonArray after = boss.send("get_offers_info", "{}", pks).getAsJsonArray("data_array");
        // The counts are compared by index, so both reads must return the offers in the same
        // order.
        for (int i = 0; i < 2; i++)
            assertEquals(aspirants(before, i) + 1, aspirants(after, i));
    }

    @Test
    public void curriculumWarningYesOpensTheSchedules() {
        Fragment offers = tab(R.id.action_view_offers);
        query(People.tag);
        assertEquals(2, rows(offers));
        row(offers, 0).findViewById(R.id.ilike).performClick();
        Flows.idle();
        offers.getView().findViewById(R.id.action_submit).performClick();
        Flows.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Flows.idle();
        // Choosing yes leaves the search for the curriculum section.
        assertTrue(main.currentFragment instanceof CurriculumFragment);
        // No request went out, so the user is not an aspirant of the stored offer.
        assertFalse(OfferRel.isAspirant(main.getCurrentUser(), new Select().from(Offer.class).<Offer>executeSingle()));
    }

    @Test
    public void addEmployeesToContacts() {
        Fragment employees = tab(R.id.action_view_employees);
        query(People.tag);
        assertEquals(2, rows(employees));
        // One employee is added through its button and the other by a tap on the row, and one
        // submit sends both.
        row(employees, 0).findViewById(R.id.add_contact).performClick();
        Flows.idle();
        row(employees, 1).performClick();
        Flows.idle();
        employees.getView().findViewById(R.id.action_submit).performClick();
        waitFor(() -> "Solicitud enviada".equals(ShadowToast.getTextOfLatestToast()));
        List<MyContact> contacts = new Select().from(MyContact.class).execute();
        // Both contacts are saved on the phone at once, before they have any server id.
        assertEquals(2, contacts.size());
        assertEquals(2, main.getCurrentUser().getContacts().size());
        // the next poll brings the stand-in's contact links
        main.runTask();
        // The poll counts as done only once both rows have an _id.
        waitFor(() -> new Select().from(MyContact.class).where("_id IS NOT NULL").count() == 2);
    }

    @Test
    public void employeeDetailsShowTheirProfile() throws Exception {
        Fragment employees = tab(R.id.action_view_employees);
        query(People.tag);
        assertEquals(2, rows(employees));
        // Unpaid (every account starts at a balance of 0): the first name only, no contacts tab.
        row(employees, 1).performClick();
        UserDetailsActivity details = Flows.next(main, UserDetailsActivity.class);
        assertEquals("Obrero", text(details.getWindow().getDecorView(), R.id.employee_full_name));
        assertEquals(2, ((ViewPager) details.findViewById(R.id.user_pagers)).getAdapter().getCount());

        // pay raises the balance on the backend, and runTask polls it into the local user.
        pay(main.getCurrentUser().getUsername());
        main.runTask();
        waitFor(() -> main.getCurrentUser().getBalance() > 0);
        row(employees, 1).performClick();
        details = Flows.next(main, UserDetailsActivity.class);
        // With a positive balance the full name is shown and the profile pager gains a third page.
        assertEquals("Obrero " + People.tag, text(details.getWindow().getDecorView(), R.id.employee_full_name));
        assertEquals(3, ((ViewPager) details.findViewById(R.id.user_pagers)).getAdapter().getCount());
    }

    // ---- helpers ----

    /** Clicks a result tab (0 = the one shown) and returns its result fragment, its first page loaded. */
    private Fragment tab(int radio) {
        // Tab 0 means no click: the tab already on show is used.
        if (radio != 0)
            search.getView().findViewById(radio).performClick();
        Flows.idle();
        // Each tab puts a result fragment of its own type into container_sheets, so the fragment
        // is looked up only after the click.
        Fragment result = search.getChildFragmentManager().findFragmentById(R.id.container_sheets);
        waitFor(() -> answered(result));
        return result;
    }

    /** Searches that text (a trade or a name) and waits for the answer. */
    private void query(String text) {
        ((TextView) search.getView().findViewById(R.id.prompt_work)).setText(text);
        // The search uses whatever text is in the prompt, so an empty prompt runs a search too.
        search.getView().findViewById(R.id.action_search).performClick();
        Flows.idle();
        Fragment result = search.getChildFragmentManager().findFragmentById(R.id.container_sheets);
        waitFor(() -> answered(result));
    }

    /** Waits while the header slides (its animation runs on the looper's clock). */
    private static void animated(java.util.function.BooleanSupplier condition) {
        // Each round moves the main looper's clock 100 ms forward before testing, so a condition
        // waiting on an animation comes true after enough rounds; waitFor decides how long to keep
        // trying.
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Opens the active tab's filter screen from the menu. */
    private <T extends Activity> T filters(Class<T> type) {
        // The filters item is used only once the header has slid away.
        animated(() -> !search.isvisible());
        shadowOf(main).clickMenuItem(R.id.show_filters);
        // peek leaves the intent queued so that Flows.next can still start the activity, and a
        // copy is kept for back().
        filterIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        T filter = Flows.next(main, type);
        // The content view becomes visible once the screen has loaded its lists.
        waitFor(() -> filter.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return filter;
    }

    /** Up on a filter screen that is then closed before its lists load in the background. */
    private void leaveBeforeLoading(Class<? extends Activity> type) {
        List<Runnable> queued = new ArrayList<>();
        // While the override is on, every AsyncTask is only added to the queue, so the screen can
        // be closed before any of its loads has run.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        animated(() -> !search.isvisible());
        shadowOf(main).clickMenuItem(R.id.show_filters);
        ActivityController<? extends Activity> filter = Robolectric.buildActivity(type,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        shadowOf(filter.get()).clickMenuItem(android.R.id.home);
        // The screen is taken through the rest of its lifecycle to destroyed before any load runs.
        filter.pause().stop().destroy();
        // With the executor restored, the held loads run after the screen is gone; any exception
        // they throw fails the test.
        ShadowPausedAsyncTask.reset();
        queued.forEach(Runnable::run);
        Flows.idle();
    }

    /** Up on a filter screen, its result handed back to the search. */
    private void back(Activity filter) {
        shadowOf(filter).clickMenuItem(android.R.id.home);
        // Up must finish the screen; only then is its result code and intent handed to
        // MainActivity as the answer to filterIntent.
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        Flows.idle();
    }

    /** The results page on show. */
    private static Fragment page(Fragment result) {
        // Returns the child whose page_index argument equals the pager's current item and whose
        // view exists, or null when that page has not been created yet.
        int page = ((ViewPager) result.getView().findViewById(R.id.pagination)).getCurrentItem();
        for (Fragment f : result.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("page_index") == page && f.getView() != null)
                return f;
        return null;
    }

    private static RecyclerView list(Fragment result) {
        Fragment page = page(result);
        // null when no page is on show, so callers must check it.
        return page == null ? null : page.getView().findViewById(R.id.query_result_items);
    }

    /** True once the page on show holds the answer to the last search. */
    private static boolean answered(Fragment result) {
        // Each result type keeps its own page class, so the pagination helper is reached through
        // three casts; any other page, or none, counts as not answered.
        Fragment page = page(result);
        PaginationHelper<?> p = page instanceof OffersResultFragment.OffersPageFragment
                ? ((OffersResultFragment.OffersPageFragment) page).getPagination()
                : page instanceof EmployeesResultFragment.EmployeesPageFragment
                ? ((EmployeesResultFragment.EmployeesPageFragment) page).getPagination()
                : page instanceof MixResultFragment.MixPageFragment ? ((MixResultFragment.MixPageFragment) page).getPagination() : null;
        // inCache(0) is taken to mean the first page has arrived.
        return p != null && p.inCache(0);
    }

    private static int rows(Fragment result) {
        RecyclerView r = list(result);
        // -1 when there is no page or adapter yet, so a check such as rows == 0 does not pass on a
        // list that has not been built.
        return r == null || r.getAdapter() == null ? -1 : r.getAdapter().getItemCount();
    }

    private static View row(Fragment result, int i) {
        RecyclerView r = list(result);
        // The list is measured and laid out by hand at 1000 by 4000 pixels so that holders for the
        // first rows are bound; a row without a holder ends in a NullPointerException.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 4000);
        return r.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The offers of the people searched for, as stored by the app. */
    private static List<Offer> bossOffers() {
        List<Offer> offers = new Select().from(Offer.class).execute();
        // Keeps only offers whose owner's last name is exactly People.tag.
        offers.removeIf(o -> !People.tag.equals(o.getUser().getLastName()));
        return offers;
    }

    private static int aspirants(JsonArray infos, int i) {
        // Reads the aspirantes field of the i-th object in the array.
        return infos.get(i).getAsJsonObject().get("aspirantes").getAsInt();
    }

    /** Every row of the results shows that trade. */
    private static boolean all(Fragment result, String trade) {
        // rows is read again on each round; with no rows the loop never runs and the result is
        // true.
        for (int i = 0; i < rows(result); i++)
            if (!trade.equals(text(row(result, i), R.id.abc_title)))
                return false;
        return true;
    }

    /** Raises the account's balance on the in-process stand-in, as a payment would (test code only). */
    private static void pay(String user) throws ReflectiveOperationException {
        // Walks private members by reflection: the backend's functions field, its store, then the
        // account returned by byName, whose balance becomes 5.0. A renamed member makes this throw
        // a ReflectiveOperationException.
        Field functions = Backend.class.getDeclaredField("functions");
        functions.setAccessible(true);
        Field store = functions.getType().getDeclaredField("store");
        store.setAccessible(true);
        Object state = store.get(functions.get(backend));
        Method byName = state.getClass().getDeclaredMethod("byName", String.class);
        byName.setAccessible(true);
        Object account = byName.invoke(state, user);
        Field balance = account.getClass().getDeclaredField("balance");
        balance.setAccessible(true);
        balance.setDouble(account, 5.0);
    }

    private static String text(View v, int id) {
        // Throws a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
