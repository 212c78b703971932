package com.ralmefen.app.jobs;

import static com.ralmefen.app.JobTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.ToInviteEntity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.ui.activity.CreateAccountActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.RegWizardActivity;
import com.ralmefen.app.ui.activity.SignInActivity;
import com.ralmefen.app.ui.activity.WelcomeActivity;
import com.ralmefen.app.ui.fragment.CreateAccountFragment;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared flows through the app's own screens, for job tests extending JobTestBase (the stand-in
 * running, the app pointed at it, the start wizard seen).
 */
public final class Flows {

    private Flows() {
    }

    /** Opens the launcher (welcome screen). */
    public static WelcomeActivity welcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /**
     * Builds the activity started last (Robolectric keeps one list of started activities for the
     * whole app and hands out the latest first), from its Intent.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Welcome → Create account: fills the form and sends it; returns the still open form. */
    public static CreateAccountActivity createAccount(String name, String password) {
        CreateAccountActivity a = next(click(welcome(), R.id.action_to_create_account), CreateAccountActivity.class);
        ((EditText) a.findViewById(R.id.prompt_username)).setText(name);
        ((EditText) a.findViewById(R.id.r_password_field)).setText(password);
        ((EditText) a.findViewById(R.id.prompt_confirm_password)).setText(password);
        return a;
    }

    /** The registration wizard: welcome page, a filled profile synced, the guide's search link. */
    public static MainActivity throughWizard(RegWizardActivity w) {
        Fragment page = wizard(w).getChildFragmentManager().findFragmentByTag("wizard-page-0");
        clickText(page.getView(), "Continuar");
        Fragment profile = wizard(w).getChildFragmentManager().findFragmentByTag("wizard-page-1");
        android.view.View v = profile.getView();
        ((EditText) v.findViewById(R.id.prompt_first_name)).setText("Ana");
        ((EditText) v.findViewById(R.id.prompt_last_name)).setText("Paz");
        w.onDateSet(null, 1990, 0, 15);
        v.findViewById(R.id.radio_is_female).performClick();
        select((Spinner) v.findViewById(R.id.select_state), 1);
        select((Spinner) v.findViewById(R.id.select_city), 1);
        ((EditText) v.findViewById(R.id.prompt_mail)).setText(mail(com.ralmefen.app.AppActivity.getContext().getCurrentUser().getUsername()));
        v.findViewById(R.id.action_sync).performClick();
        waitFor(() -> wizard(w).getChildFragmentManager().findFragmentByTag("wizard-page-2") != null);
        Fragment guide = wizard(w).getChildFragmentManager().findFragmentByTag("wizard-page-2");
        guide.getView().findViewById(R.id.goto_searcher).performClick();
        return next(w, MainActivity.class);
    }

    /** The e-mail address throughWizard gives a new account's profile. */
    public static String mail(String name) {
        return name.toLowerCase() + "@mail.cu";
    }

    /**
     * Creates an account through the screens and lands in MainActivity for it (its profile: Ana
     * Paz, born 15/01/1990, the first state and city, e-mail mail(name)).
     */
    public static MainActivity signUp(String name, String password) {
        CreateAccountActivity a = createAccount(name, password);
        a.findViewById(R.id.register_button).performClick();
        waitFor(a::isFinishing);
        return throughWizard(next(a, RegWizardActivity.class));
    }

    /**
     * Signs in on the sign-in screen (the one the welcome screen opens; the welcome screen itself
     * would resume a session left open) and lands in MainActivity.
     */
    public static MainActivity signIn(String name, String password) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.prompt_username)).setText(name);
        ((EditText) a.findViewById(R.id.prompt_password)).setText(password);
        a.findViewById(R.id.action_sign_in).performClick();
        waitFor(a::isFinishing);
        return next(a, MainActivity.class);
    }

    /**
     * Picks a spinner item as a phone does: the listener hears of it once, after layout.
     * (Robolectric's setSelection also calls the listener at once, so it would hear twice.)
     */
    public static void select(Spinner spinner, int position) {
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(listener);
        idle();
    }

    static Fragment wizard(RegWizardActivity w) {
        return w.getSupportFragmentManager().findFragmentByTag(CreateAccountFragment.TAG);
    }

    static <T extends Activity> T click(T a, int id) {
        a.findViewById(id).performClick();
        return a;
    }

    static void clickText(android.view.View root, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** The user invites a friend to the first race (sync); returns the code the stand-in texts her. */
    static String invite(User usr) {
        ToInviteEntity invitation = new ToInviteEntity();
        invitation.setGuestName("Eva");
        invitation.setGuestPhone("52345678");
        invitation.setRace(CompetitionEntity.getAll().get(0));
        usr.addInvitation(invitation);

        PrintStream out = System.out;
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        System.setOut(new PrintStream(texts, true));
        try {
            People.send(new SyncRequest(usr, null));
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("codigo (\\w+)").matcher(texts.toString());
        assertTrue(texts.toString(), m.find());
        return m.group(1);
    }

    /** Drawer "exit", confirmed: the session closes, so the launcher asks for an account again. */
    public static void signOut(MainActivity main) {
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_exit, 0);
        idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
