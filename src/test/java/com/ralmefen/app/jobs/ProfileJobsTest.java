/*
 * Drives the profile screen and the curriculum's five-page pager (school level, work history,
 * trades, courses and careers, languages) with Robolectric, then checks the signed-in User and the
 * latest toast. Each test signs up a fresh account through Flows. Static helpers then open the
 * curriculum, pick spinner items, press an editor's toolbar icon, confirm dialogs, and pause and
 * resume the main activity around each editor screen. Most helpers end with Flows.idle so queued
 * UI work runs before the next lookup. Syncs answer asynchronously through the network service, so
 * tests poll the user's sync flag or a field error with waitFor.
 */
package com.ralmefen.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.ui.activity.CourseEditorActivity;
import com.ralmefen.app.ui.activity.HistoryEditorActivity;
import com.ralmefen.app.ui.activity.LanguageEditorActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.WorkEditorActivity;
import com.ralmefen.app.ui.fragment.CurriculumFragment;
import com.ralmefen.app.ui.fragment.ProfileFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The profile and the curriculum editor with its pages, against the stand-in. */
public class ProfileJobsTest extends JobTestBase {

    @Test
    public void syncUploadsLocalEdits() {
        MainActivity main = Flows.signUp(newName("sy"), PASSWORD);
        User usr = main.getCurrentUser();
        CurriculumFragment cv = ready(main);
        // The trade that ready added exists only on the device, so it has no server id yet.
        assertNull(usr.getSchedules().get(0)._id);

        // With no link at all, a sync attempt only toasts and leaves the user unsynced.
        offline();
        cv.getView().findViewById(R.id.action_sync).performClick();
        waitFor(() -> main.getString(R.string.not_connected).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(usr.isSync());

        // Once Wi-Fi is back, the same button sends the edits, and the answer sets the sync flag
        // and merges the server's ids into the schedules.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        cv.getView().findViewById(R.id.action_sync).performClick();
        waitFor(usr::isSync);
        assertEquals(main.getString(R.string.message_is_sync), ShadowToast.getTextOfLatestToast());
        assertNotNull("the server's trade merged in", usr.getSchedules().get(0)._id);
        assertEquals("Cocinero", usr.getMainSchedule().getWork().toString());
    }

    @Test
    public void profileEditChecksTakenMailMobileAndAge() {
        // A second account takes the mobile 52223344, and People.send waits for its sync, so the
        // server knows both its mail and that number before the edits below collide with them.
        MainActivity other = Flows.signUp(newName("eva"), PASSWORD);
        User eva = other.getCurrentUser();
        eva.setCellphone("52223344");
        People.send(new SyncRequest(eva, null));
        Flows.signOut(other);
        // Takes the intent that the sign-out started off the started-activity queue before the
        // next sign-up.
        shadowOf(other).getNextStartedActivity();

        MainActivity main = Flows.signUp(newName("ana"), PASSWORD);
        User usr = main.getCurrentUser();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_profile));
        ProfileFragment profile = (ProfileFragment) main.currentFragment;
        View v = profile.getView();
        EditText first = v.findViewById(R.id.prompt_first_name);
        EditText mail = v.findViewById(R.id.prompt_mail);
        EditText mobile = v.findViewById(R.id.prompt_cellphone);

        // An empty first name is caught on the device, so the field error is there without
        // waiting.
        first.setText("");
        v.findViewById(R.id.action_sync).performClick();
        assertEquals("Entre su nombre", String.valueOf(first.getError()));

        first.setText("Anabel");
        // A mail that is already taken is only rejected by the server, so the error appears after
        // the answer and the test polls for it.
        mail.setText(eva.getMail());
        v.findViewById(R.id.action_sync).performClick();
        waitFor(() -> mail.getError() != null);
        assertEquals(main.getString(R.string.error_mail_exist), mail.getError().toString());

        // The nanoTime suffix makes the mail unique, so the only collision left is the mobile.
        mail.setText("anabel" + System.nanoTime() + "@mail.cu");
        mobile.setText("52223344");
        v.findViewById(R.id.action_sync).performClick();
        waitFor(() -> mobile.getError() != null);
        assertEquals(main.getString(R.string.error_mobile_exist), mobile.getError().toString());

        mobile.setText("53334455");
        v.findViewById(R.id.pick_birthday).performClick();
        // A birthday ten years back breaks the over-16 rule: the sync is refused with a toast and
        // the picker opens again, which the fragment lookup by tag checks.
        pickDate(Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1);
        v.findViewById(R.id.action_sync).performClick();
        waitFor(() -> "Usted debe tener m\u00e1s de 16 a\u00f1os".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(usr.isSync());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("birthday-picker-dialog"));
        // Months are zero-based in the picker, so (1990, 4, 17) is 17 May 1990.
        pickDate(1990, 4, 17);
        v.findViewById(R.id.pick_height).performClick();
        // The height picker's preset value is accepted as it stands; the test only checks that a
        // height is set afterwards.
        done();
        v.findViewById(R.id.hide_profile).performClick();
        v.findViewById(R.id.face).performClick();
        // Item 0 of the photo chooser asks for the camera permission; granting it makes the
        // activity start the image-capture intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(329, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture result carries a 300x200 bitmap in the "data" extra, which gives the user an
        // image.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        v.findViewById(R.id.radio_yes_children).performClick();
        v.findViewById(R.id.action_sync).performClick();
        waitFor(usr::isSync);
        assertEquals(main.getString(R.string.message_profile_is_sync), ShadowToast.getTextOfLatestToast());
        assertEquals("Anabel", usr.getFirstName());
        assertEquals("53334455", usr.getCellphone());
        // Date.getYear counts from 1900, so 1990 is stored as 90.
        assertEquals(1990 - 1900, usr.getBirthday().getYear());
        assertNotNull(usr.getHeight());
        assertTrue(usr.hasImage() && !usr.isShowProfile());
        assertTrue(usr.hasChildren());
    }

    @Test
    public void curriculumPagesWaitUntilComplete() {
        MainActivity main = Flows.signUp(newName("cv"), PASSWORD);
        CurriculumFragment cv = curriculum(main);
        // Without a level the pager snaps back to page 0, so move returns 0 and a toast names what
        // is missing.
        assertEquals(0, move(cv, 1));
        assertEquals("Seleccione nivel profesional", ShadowToast.getTextOfLatestToast());

        level(cv, 1);
        // With a level set, the pager can jump straight from page 0 to page 2, but page 3 stays
        // closed until at least one trade exists.
        assertEquals(2, move(cv, 2));
        assertEquals(2, move(cv, 3));
        assertEquals("Adicione al menos un oficio", ShadowToast.getTextOfLatestToast());

        trade(main, page(cv, 2), "Cocinero");
        // With a level and a trade, later pages open, even when a page is skipped on the way to 4.
        assertEquals(4, move(cv, 4));
    }

    @Test
    public void professionalLevel() {
        MainActivity main = Flows.signUp(newName("pl"), PASSWORD);
        User usr = main.getCurrentUser();
        CurriculumFragment cv = curriculum(main);
        // Level position 4 also needs a specialty, so the first sync is refused and the user's
        // level stays null.
        level(cv, 4);
        cv.getView().findViewById(R.id.action_sync).performClick();
        assertEquals("Seleccione especialidad", ShadowToast.getTextOfLatestToast());
        assertNull(usr.getEduLevel().getLevel());

        ((TextView) page(cv, 0).getView().findViewById(R.id.occupation_spinner)).setText("Inform\u00e1tica");
        cv.getView().findViewById(R.id.action_sync).performClick();
        waitFor(usr::isSync);
        assertEquals("Universitario", usr.getEduLevel().getLevel().getName());
        assertEquals("Inform\u00e1tica", usr.getEduLevel().getOccupation().toString());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (int) usr.getEduLevel().getYear());
    }

    @Test
    public void workHistoryRecords() {
        MainActivity main = Flows.signUp(newName("hi"), PASSWORD);
        User usr = main.getCurrentUser();
        CurriculumFragment cv = curriculum(main);
        level(cv, 1);
        move(cv, 1);
        Fragment list = page(cv, 1);

        // The empty-list view opens the editor for the first record; the menu action adds the
        // later ones.
        list.getView().findViewById(R.id.empty).performClick();
        HistoryEditorActivity e = Flows.next(main, HistoryEditorActivity.class);
        // Saving without a trade toasts and keeps the editor open.
        check(e);
        assertEquals("Seleccione oficio", ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        record(e, "Carpintero", "Taller Sol", "4");
        comeBack(main);
        shadowOf(main).clickMenuItem(R.id.action_add_record);
        // An empty years field is accepted, so a record may have no duration.
        record(Flows.next(main, HistoryEditorActivity.class), "Chofer", "Taxis", "");
        comeBack(main);
        assertTrue(screenText(list.getView()).contains("Chofer"));

        tapRow(list, 0);
        e = Flows.next(main, HistoryEditorActivity.class);
        ((EditText) e.findViewById(R.id.prompt_years)).setText("6");
        check(e);
        tapRow(list, 1);
        // Removing row 1 (Chofer) leaves the Carpintero record with 6 years. None of these edits
        // are synced, so the user stays unsynced.
        remove(Flows.next(main, HistoryEditorActivity.class));
        assertEquals(1, usr.getHistory().size());
        assertEquals(6, (int) usr.getHistory().get(0).getDuration());
        assertEquals("Taller Sol", usr.getHistory().get(0).getCompany());
        assertFalse(usr.isSync());
    }

    @Test
    public void tradesWithAMainOne() {
        MainActivity main = Flows.signUp(newName("tr"), PASSWORD);
        User usr = main.getCurrentUser();
        CurriculumFragment cv = ready(main);
        Fragment list = page(cv, 2);

        shadowOf(main).clickMenuItem(R.id.action_add_schedule);
        WorkEditorActivity e = Flows.next(main, WorkEditorActivity.class);
        ((TextView) e.findViewById(R.id.work)).setText("Astronauta");
        check(e);
        assertEquals("Seleccione un oficio", ShadowToast.getTextOfLatestToast());
        ((TextView) e.findViewById(R.id.work)).setText("Chofer");
        // chk_main makes Chofer the main trade in place of Cocinero.
        e.findViewById(R.id.chk_main).performClick();
        check(e);
        comeBack(main);
        assertEquals("Chofer", usr.getMainSchedule().getWork().toString());

        tapRow(list, 1);
        // Removing the main trade leaves no main one, so page 3 stays closed until a row's main
        // mark is tapped.
        remove(Flows.next(main, WorkEditorActivity.class));
        comeBack(main);
        assertEquals(2, move(cv, 3));
        assertEquals("Seleccione su oficio principal", ShadowToast.getTextOfLatestToast());
        row(list, 0).findViewById(R.id.main).performClick();
        // Marking row 0 (Cocinero) as main opens page 3; the sync then leaves that single trade
        // with a server id.
        assertEquals(3, move(cv, 3));
        cv.getView().findViewById(R.id.action_sync).performClick();
        waitFor(usr::isSync);
        assertEquals("Cocinero", usr.getMainSchedule().getWork().toString());
        assertEquals(1, usr.getSchedules().size());
        assertNotNull(usr.getSchedules().get(0)._id);
    }

    @Test
    public void careersAndCourses() {
        MainActivity main = Flows.signUp(newName("ca"), PASSWORD);
        User usr = main.getCurrentUser();
        CurriculumFragment cv = ready(main);
        move(cv, 3);
        Fragment list = page(cv, 3);

        list.getView().findViewById(R.id.empty).performClick();
        CourseEditorActivity e = Flows.next(main, CourseEditorActivity.class);
        // A course without a name is refused; the next one takes the year picker's preset, the
        // current year.
        check(e);
        assertEquals("Seleccione curso", ShadowToast.getTextOfLatestToast());
        ((TextView) e.findViewById(R.id.course)).setText("Curso de cocina");
        e.findViewById(R.id.pick_year).performClick();
        done();
        check(e);
        comeBack(main);
        // Careers are added from the menu and land in the same getCareerRs list as courses, so the
        // count is 2.
        shadowOf(main).clickMenuItem(R.id.action_add_career);
        e = Flows.next(main, CourseEditorActivity.class);
        ((TextView) e.findViewById(R.id.course)).setText("Ingenier\u00eda Inform\u00e1tica");
        check(e);
        comeBack(main);
        assertEquals(2, usr.getCareerRs().size());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (int) usr.getCareerRs().get(0).getYear());

        tapRow(list, 0);
        // Removing row 0, the course, leaves the career first in the list.
        remove(Flows.next(main, CourseEditorActivity.class));
        assertEquals("Ingenier\u00eda Inform\u00e1tica", usr.getCareerRs().get(0).getCareer().toString());
        assertEquals(1, usr.getCareerRs().size());
    }

    @Test
    public void languages() {
        MainActivity main = Flows.signUp(newName("la"), PASSWORD);
        User usr = main.getCurrentUser();
        CurriculumFragment cv = ready(main);
        // The languages page is reached through page 3 on the way.
        move(cv, 3);
        move(cv, 4);
        Fragment list = page(cv, 4);

        list.getView().findViewById(R.id.empty).performClick();
        LanguageEditorActivity e = Flows.next(main, LanguageEditorActivity.class);
        // A language without a level is refused with a toast; level position 3 is shown as
        // "Avanzado".
        Flows.select(e.findViewById(R.id.spinner_language), 1);
        check(e);
        assertEquals("Seleccione nivel", ShadowToast.getTextOfLatestToast());
        Flows.select(e.findViewById(R.id.spinner_level), 3);
        e.findViewById(R.id.pick_year).performClick();
        done();
        check(e);
        comeBack(main);
        shadowOf(main).clickMenuItem(R.id.action_add_language);
        e = Flows.next(main, LanguageEditorActivity.class);
        Flows.select(e.findViewById(R.id.spinner_language), 1);
        Flows.select(e.findViewById(R.id.spinner_level), 1);
        check(e);
        comeBack(main);
        assertEquals(2, usr.getLanguages().size());
        assertEquals("Avanzado", usr.getLanguages().get(0).getLevel().toString());

        tapRow(list, 1);
        e = Flows.next(main, LanguageEditorActivity.class);
        // Editing row 1 changes its level to position 2, "Medio", without adding a row; removing
        // row 0 then leaves one language.
        Flows.select(e.findViewById(R.id.spinner_level), 2);
        check(e);
        comeBack(main);
        assertEquals("Medio", usr.getLanguages().get(1).getLevel().toString());
        tapRow(list, 0);
        remove(Flows.next(main, LanguageEditorActivity.class));
        assertEquals(1, usr.getLanguages().size());
    }

    // ---- flows through the curriculum's screens ----

    static CurriculumFragment curriculum(MainActivity main) {
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_professional));
        // Idling lets the pager create its page fragments before page() looks them up by tag.
        Flows.idle();
        return (CurriculumFragment) main.currentFragment;
    }

    /** The curriculum with a level (9no grado, this year) and a trade (Cocinero), on the trades page. */
    static CurriculumFragment ready(MainActivity main) {
        CurriculumFragment cv = curriculum(main);
        // Level position 1 with the picker's preset year; move to page 2 needs that level first,
        // and a trade is added there.
        level(cv, 1);
        move(cv, 2);
        trade(main, page(cv, 2), "Cocinero");
        return cv;
    }

    /** Page 0: a school level (its position in the list) and the year the picker offers. */
    static void level(CurriculumFragment cv, int position) {
        View v = page(cv, 0).getView();
        Flows.select((Spinner) v.findViewById(R.id.spinner_edu_level), position);
        // done() accepts whatever year the picker presets.
        v.findViewById(R.id.action_pick_year).performClick();
        done();
    }

    /** Page 2: a trade added with its editor. */
    static void trade(MainActivity main, Fragment list, String work) {
        // The empty-list view opens the editor, which is fine for the first trade only.
        list.getView().findViewById(R.id.empty).performClick();
        WorkEditorActivity e = Flows.next(main, WorkEditorActivity.class);
        ((TextView) e.findViewById(R.id.work)).setText(work);
        check(e);
        comeBack(main);
    }

    static void record(HistoryEditorActivity e, String work, String company, String years) {
        ((TextView) e.findViewById(R.id.work)).setText(work);
        ((TextView) e.findViewById(R.id.prompt_company)).setText(company);
        ((TextView) e.findViewById(R.id.prompt_years)).setText(years);
        check(e);
    }

    /** Swipes the curriculum to a page; returns the page it shows then. */
    static int move(CurriculumFragment cv, int page) {
        // The pager may refuse the move, so the page it reports afterwards is how tests see a
        // blocked page.
        ViewPager pager = cv.getView().findViewById(R.id.user_pagers);
        pager.setCurrentItem(page);
        Flows.idle();
        return pager.getCurrentItem();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(CurriculumFragment cv, int pos) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so only
        // pages the adapter has already created are found.
        return (T) cv.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.user_pagers + ":" + pos);
    }

    static View row(Fragment list, int position) {
        // Idling first lets the RecyclerView lay out; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        Flows.idle();
        RecyclerView rows = list.getView().findViewById(R.id.items);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(Fragment list, int position) {
        row(list, position).performClick();
        Flows.idle();
    }

    /** The check icon of an editor's toolbar. */
    static void check(Activity editor) {
        // Clicks each ImageButton that is a direct child of the toolbar, then idles so the
        // editor's save and finish run.
        Toolbar toolbar = editor.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        Flows.idle();
    }

    /** An editor's remove action, confirmed; the screen below comes back. */
    static void remove(Activity editor) {
        // The remove action opens a confirmation, and done() presses its "yes".
        shadowOf(editor).clickMenuItem(R.id.action_remove);
        Flows.idle();
        done();
        assertTrue(editor.isFinishing());
    }

    /** A date set in the date picker on top. */
    static void pickDate(int year, int month, int day) {
        // Idling first makes sure the date picker is shown and is the latest dialog.
        Flows.idle();
        ((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateDate(year, month, day);
        done();
    }

    /** The positive button of the dialog on top (a picker's "done", a confirmation's "yes"). */
    static void done() {
        Flows.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flows.idle();
    }

    /** A screen another one now covers (Robolectric leaves it resumed), so its timer tasks stop. */
    static void covered(Activity a) {
        // Pausing the activity by hand also stops its timer tasks.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
    }

    /** The screen below an editor that closed: paused while it was open, resumed now. */
    static void comeBack(Activity a) {
        covered(a);
        // Pause and then resume replay a screen being covered and uncovered, so its onResume work
        // runs as it would after an editor closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        Flows.idle();
    }

    /** No link at all (setNetwork connects one, and leaves the last active one in place). */
    static void offline() {
        // setNetwork(-1) connects nothing, and clearing the active network info removes the link
        // left from before.
        setNetwork(-1);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
