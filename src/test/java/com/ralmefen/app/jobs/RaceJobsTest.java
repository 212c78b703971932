/*
 * Signs up a fresh user before each test, then drives the competitions shown in the search slider.
 * A competition is opened by clicking each viewer fragment until the started intent's "is_pro"
 * flag matches; the ProActivity is then built from that intent. One test registers a second
 * account with People.Phone using this user's invitation code, so the user shows up in the race
 * ranking. Another test adds friends through a fake contacts provider; the race fragment's timer
 * uploads them, and they stay linked to the first user after a second account on the device syncs.
 */
package com.ralmefen.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.ToInviteEntity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.ProActivity;
import com.ralmefen.app.ui.fragment.FriendsFragment;
import com.ralmefen.app.ui.fragment.RaceFragment;
import com.ralmefen.app.ui.fragment.RankingFragment;
import com.ralmefen.app.ui.fragment.SearchFragment;
import com.ralmefen.app.ui.fragment.ViewerFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The competitions of the search slider, a race's pages and inviting friends. */
public class RaceJobsTest extends JobTestBase {

    /**
     * Set before each test by signUp; openRace expects its current fragment to be the search
     * screen.
     */
    private MainActivity main;

    @Before
    public void signUp() {
        main = Flows.signUp(newName("ana"), PASSWORD);
    }

    @Test
    public void promotionViewerShowsItsDetails() {
        ProActivity pro = openRace(true);
        assertEquals("Membresía Profesional", pro.getTitle().toString());
        WebView web = pro.findViewById(R.id.viewer);
        // The promotion screen fills its WebView with loadData, not loadDataWithBaseURL as the
        // race pages do.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Ve los contactos"));
    }

    @Test
    public void raceShowsDetailsAndRanking() {
        // A friend joins with the user's code, so the race ranks the user (named apart from the others).
        User me = main.getCurrentUser();
        // A unique first name lets the ranking line be matched without clashing with other runs.
        String first = newName("Ana");
        me.setFirstName(first);
        // The constructor registers a new account at once, sending this user's invitation code in
        // the data object.
        new People.Phone("register", newName("eva"), "{\"invitation_code\":\"" + Flows.invite(me) + "\"}");
        // runTask makes the app fetch again, and waitFor polls the stored competition until its
        // ranking HTML holds the new name.
        main.runTask();
        waitFor(() -> CompetitionEntity.getAll().get(0).getRankingHTML().contains(first));
        ProActivity pro = openRace(false);
        assertEquals("Invita a tus amigos", pro.getTitle().toString());
        ViewPager pages = pro.findViewById(R.id.sheets);
        assertEquals("Descripción", pages.getAdapter().getPageTitle(0));
        assertEquals("Ranking", pages.getAdapter().getPageTitle(1));
        assertEquals("Invitaciones", pages.getAdapter().getPageTitle(2));
        assertTrue(loaded(pages.findViewById(R.id.viewer)).contains("Cada amigo que se registre"));
        pages.setCurrentItem(1);
        Flows.idle();
        Fragment ranking = child(pro, RankingFragment.class);
        String html = loaded(ranking.getView().findViewById(R.id.viewer));
        // The user's line counts the one friend who joined with the code.
        assertTrue(html, html.contains("<li>" + first + " Paz: 1</li>"));
    }

    @Test
    public void inviteFriendsFromThePhoneContacts() {
        // Routes queries on the contacts authority to PhoneContacts, so the picker's answers
        // resolve to BOOK.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ProActivity pro = openRace(false);
        shadowOf(pro).clickMenuItem(R.id.action_add_friend);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(pro).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission result is sent with the request code read back from the last request.
        pro.onRequestPermissionsResult(shadowOf(pro).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Contact 2 is the landline, so it is refused as an invalid mobile.
        pick(pro, 2);
        assertEquals("Teléfono móvil inválido", ShadowToast.getTextOfLatestToast());
        shadowOf(pro).clickMenuItem(R.id.action_add_friend);
        // Contact 1's number 5123-4567 is stored without its hyphen, as 51234567.
        pick(pro, 1);
        shadowOf(pro).clickMenuItem(R.id.action_add_friend);
        pick(pro, 3);
        ViewPager pages = pro.findViewById(R.id.sheets);
        // Adding a friend moves the race to the invitations page, index 2.
        assertEquals(2, pages.getCurrentItem());
        FriendsFragment friends = child(pro, FriendsFragment.class);
        assertEquals("51234567", row(friends, 0, R.id.item_title));
        assertEquals("Listo para enviarse", row(friends, 1, R.id.item_details));
        shadowOf(pro).clickMenuItem(R.id.action_add_friend);
        // Picking contact 1 again is refused as a duplicate.
        pick(pro, 1);
        assertEquals("Seleccione otro contacto", ShadowToast.getTextOfLatestToast());

        // the race's timer uploads them
        child(pro, RaceFragment.class).runTask();
        // After the upload each row ends in " - Pendiente", and both invitations now have a server
        // _id.
        waitFor(() -> row(friends, 0, R.id.item_details).endsWith(" - Pendiente"));
        assertEquals(2, new Select().from(ToInviteEntity.class).where("_id IS NOT NULL").count());
        // a second account on this phone syncs after the app restarts, and leaves them to her
        User first = main.getCurrentUser();
        Flows.signOut(main);
        Flows.signUp(newName("eva"), PASSWORD);
        // Clearing the ActiveAndroid cache makes the next reads come from the database rather than
        // from objects cached for the first account.
        ActiveAndroid.clearCache();
        // The restarted app syncs the second account; the invitations stay linked to the first
        // user's id.
        People.send(new SyncRequest(Flows.next(Flows.welcome(), MainActivity.class).getCurrentUser(), null));
        assertEquals(2, new Select().from(ToInviteEntity.class).where("fk_user = ?", first.getId()).count());
    }

    // ---- helpers ----

    /** Taps the slider's competition that is (or is not) a promotion; returns the screen it opens. */
    private ProActivity openRace(boolean promo) {
        SearchFragment search = (SearchFragment) main.currentFragment;
        for (Fragment f : search.getChildFragmentManager().getFragments())
            if (f instanceof ViewerFragment) {
                // Each click starts an activity whose intent is taken off the queue; competitions
                // of the wrong kind are skipped.
                f.getView().findViewById(R.id.touch).performClick();
                Intent intent = shadowOf(main).getNextStartedActivity();
                if (intent.getBooleanExtra("is_pro", false) == promo)
                    return Robolectric.buildActivity(ProActivity.class, intent).setup().get();
            }
        throw new AssertionError("no such competition in the slider");
    }

    /** The phone's contact picker answers with contact number n. */
    private static void pick(Activity pro, int n) {
        // The pick request is only peeked at first, answered with contact n, then removed, so the
        // next pick finds the next request.
        Intent picker = shadowOf(pro).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(pro).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + n)));
        shadowOf(pro).getNextStartedActivityForResult();
        Flows.idle();
    }

    private static <T extends Fragment> T child(ProActivity pro, Class<T> type) {
        // RaceFragment is found by its simple class name as tag; the other pages are its child
        // fragments.
        RaceFragment race = (RaceFragment) pro.getSupportFragmentManager().findFragmentByTag(RaceFragment.class.getSimpleName());
        if (type == RaceFragment.class)
            return type.cast(race);
        for (Fragment f : race.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String loaded(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String row(Fragment list, int i, int id) {
        RecyclerView r = list.getView().findViewById(R.id.items);
        // Measuring and laying out at a fixed 1000x2000 makes the RecyclerView bind its rows, so
        // the row's holder is not null.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder holder = r.findViewHolderForAdapterPosition(i);
        assertNotNull(holder);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** The phone's address book: a friend with a mobile, a landline and another friend. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each entry is id, display name and number; contact n is BOOK[n - 1].
         */
        private static final String[][] BOOK = {{"1", "Luis", "5123-4567"}, {"2", "Casa", "7832 1234"},
                {"3", "Rosa", "5876 5432"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone-number queries pass the contact id as the first selection argument, while
            // contact queries carry it as the URI's last path segment.
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            String[] person = BOOK[Integer.parseInt(phones ? args[0] : uri.getLastPathSegment()) - 1];
            MatrixCursor c = phones
                    ? new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER})
                    : new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
            // Every contact reports HAS_PHONE_NUMBER as "1", so the app always goes on to query
            // its number.
            c.addRow(phones ? new Object[]{person[2]} : new Object[]{person[0], "1", person[1]});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
