/*
 * Drives the account screens end to end under Robolectric against the backend the base class runs:
 * launch, the start wizard, connection settings, online and offline sign-in, forgotten password,
 * account creation with a photo or an invitation code, the registration wizard, password change,
 * exit and logout, and a token replaced by a sign-in made elsewhere. Each test reaches the next
 * screen through Flows, which builds every activity from the Intent the previous one started, then
 * checks the widgets, the toasts, the local entities (User, State) and the shared preferences.
 * Several tests share one signed-up account through the lazily filled static field, so the first
 * test that needs it pays for the sign-up. The private helpers at the end type into forms, open
 * password change from the drawer, walk the gallery permission, fetch an invitation code and post
 * a raw login to the backend.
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
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.ui.activity.ChangePasswordActivity;
import com.ralmefen.app.ui.activity.ConnectionSettingActivity;
import com.ralmefen.app.ui.activity.CreateAccountActivity;
import com.ralmefen.app.ui.activity.ForgotPasswordActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.RegWizardActivity;
import com.ralmefen.app.ui.activity.SignInActivity;
import com.ralmefen.app.ui.activity.StartWizardActivity;
import com.ralmefen.app.ui.activity.WelcomeActivity;
import com.ralmefen.app.ui.fragment.WelcomeFragment;
import com.ralmefen.app.utils.Security;
import com.ralmefen.backend.Codec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Start, welcome, accounts and session. */
public class AccountJobsTest extends JobTestBase {
    /** An account on the stand-in with a complete profile, made by the first test that needs one. */
    private static String account;

    /**
     * Signs up the shared account only on first use and keeps its name in a static field, which
     * outlives the per-test instances JUnit creates.
     */
    private static String account() {
        if (account == null) {
            String name = newName("acc");
            Flows.signUp(name, PASSWORD).finish();
            // Clears the current user after the sign-up, so each caller starts with no user set
            // and signs in itself.
            AppActivity.getContext().setUser(null);
            account = name;
        }
        return account;
    }

    @Test
    public void launcherBootsTheAppOnItsSettingsAndDatabase() {
        WelcomeActivity w = Flows.welcome();

        // The launcher alone must set the app context and build the service URL from the saved
        // host and the backend's port, ending in "/api/".
        assertEquals(app(), AppActivity.getContext());
        assertEquals("http://127.0.0.1:" + backend.httpPort() + "/api/", Service.getURL());
        assertTrue(User.getLocalAccounts().isEmpty());
        assertTrue(screenText(w.getWindow().getDecorView()).contains("v2.1.0b"));
    }

    @Test
    public void startWizardPagesLeadToTheWelcomeScreen() {
        // With the ".wizard" preferences cleared, the welcome screen opens the start wizard again
        // instead of its own content.
        app().getSharedPreferences(".wizard", Context.MODE_PRIVATE).edit().clear().commit();
        StartWizardActivity s = Flows.next(Flows.welcome(), StartWizardActivity.class);
        ViewPager pager = s.findViewById(R.id.sheets);

        // Two clicks reach the last page, where the next button is hidden; back then moves the
        // pager to page 1 instead of leaving the screen.
        s.findViewById(R.id.next).performClick();
        s.findViewById(R.id.next).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.next).getVisibility());
        s.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        s.findViewById(R.id.next).performClick();
        // The start button finishes the wizard and starts the welcome screen, which then shows its
        // WelcomeFragment.
        s.findViewById(R.id.start).performClick();

        assertTrue(s.isFinishing());
        WelcomeActivity w = Flows.next(s, WelcomeActivity.class);
        assertNotNull(w.getSupportFragmentManager().findFragmentByTag(WelcomeFragment.TAG));
    }

    @Test
    public void welcomeResumesTheOpenSession() {
        String name = account();
        // Finishing MainActivity without signing out leaves the session open, so a fresh welcome
        // screen goes straight to MainActivity.
        Flows.signIn(name, PASSWORD).finish();

        MainActivity main = Flows.next(Flows.welcome(), MainActivity.class);

        // The user id travels as the "usr_id" extra; the -1 default can never equal a stored id,
        // so a missing extra fails here.
        assertEquals(User.getAccountByName(name).getId().longValue(), main.getIntent().getLongExtra("usr_id", -1));
        assertEquals(name, AppActivity.getContext().getCurrentUser().getUsername());
    }

    @Test
    public void connectionSettingsAreSavedAndUsedByTheNextRequest() {
        // Port "1" is saved beforehand so the settings form must show it, and the later sign-in
        // reaches the backend only if the edited port was stored.
        app().getSharedPreferences(".setting", Context.MODE_PRIVATE).edit().putString("port", "1").commit();
        WelcomeActivity w = Flows.welcome();
        View cog = w.findViewById(R.id.cog);
        assertEquals(View.VISIBLE, cog.getVisibility());

        ConnectionSettingActivity c = Flows.next(Flows.click(w, R.id.cog), ConnectionSettingActivity.class);
        EditText port = c.findViewById(R.id.port_field);
        assertEquals("1", port.getText().toString());
        port.setText("" + backend.httpPort());
        // The toolbar's home item saves the form and closes the screen; the back key further down
        // closes it without saving.
        shadowOf(c).clickMenuItem(android.R.id.home);

        assertTrue(c.isFinishing());
        assertEquals("" + backend.httpPort(),
                app().getSharedPreferences(".setting", Context.MODE_PRIVATE).getString("port", null));
        SignInActivity s = Flows.next(Flows.click(w, R.id.action_to_sign_in), SignInActivity.class);
        // An unknown user name gets an answer from the backend without signing anyone in; the wait
        // ends once the user name field shows an error.
        EditText user = typeSignIn(s, "nobody", PASSWORD);
        waitFor(() -> user.getError() != null);

        // Back leaves without saving.
        c = Robolectric.buildActivity(ConnectionSettingActivity.class).setup().get();
        ((EditText) c.findViewById(R.id.port_field)).setText("2");
        // Back after typing "2" must leave the stored port at the backend's, as read through
        // Service.getSettings().
        c.onBackPressed();
        assertEquals("" + backend.httpPort(), Service.getSettings().getPort());
    }

    @Test
    public void signInOnlineStoresTheAccountThenOfflineChecksItLocally() {
        String name = account();
        SignInActivity s = Flows.next(Flows.click(Flows.welcome(), R.id.action_to_sign_in), SignInActivity.class);
        EditText password = (EditText) s.findViewById(R.id.prompt_password);
        // A wrong password is answered asynchronously, so the test waits for the error and the
        // screen stays open.
        typeSignIn(s, name, "wrong123");
        waitFor(() -> password.getError() != null);
        assertFalse(s.isFinishing());

        typeSignIn(s, name, PASSWORD);
        waitFor(s::isFinishing);
        // After the right password the account is stored locally: its password checks offline, its
        // token is valid and states have been downloaded.
        Flows.next(s, MainActivity.class).finish();
        User usr = User.getAccountByName(name);
        assertTrue(usr.checkPassword(PASSWORD));
        assertFalse(usr.isInvalidToken());
        assertFalse(State.getAll().isEmpty());

        // With the network set to -1, the sign-in is answered at once with no wait, and the right
        // password opens MainActivity for the same stored user id.
        setNetwork(-1);
        SignInActivity offline = Robolectric.buildActivity(SignInActivity.class).setup().get();
        EditText offlinePassword = (EditText) offline.findViewById(R.id.prompt_password);
        typeSignIn(offline, name, "wrong123");
        assertNotNull(offlinePassword.getError());
        typeSignIn(offline, name, PASSWORD);
        assertEquals(usr.getId().longValue(), Flows.next(offline, MainActivity.class).getIntent().getLongExtra("usr_id", -1));
    }

    @Test
    public void forgotPasswordSendsTheRequestForTheAccountsMail() {
        // A fresh account, since the request must carry the mail this account got from the wizard
        // (Flows.mail(name)).
        String name = newName("fgt");
        Flows.signUp(name, PASSWORD).finish();
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().get();
        s.findViewById(R.id.action_forgot_password).performClick();
        // The forgot link starts its screen for a result; that screen is built from the recorded
        // Intent and its result is fed back by hand.
        ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class, asked.intent).setup().get();
        EditText mail = f.findViewById(R.id.prompt_mail);

        // "nomail" is rejected right after the click, with no wait.
        mail.setText("nomail");
        f.findViewById(R.id.action_submit).performClick();
        assertNotNull(mail.getError());
        mail.setText(Flows.mail(name));
        f.findViewById(R.id.action_submit).performClick();
        waitFor(f::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        // Robolectric does not hand the child's result to the caller by itself; receiveResult
        // delivers RESULT_OK so the sign-in screen shows its toast.
        shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("Solicitud enviada. Por favor, revice su correo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createAccountWithAPhotoFromTheGallery() {
        String name = newName("pho");
        CreateAccountActivity a = Flows.createAccount(name, PASSWORD);
        EditText confirm = a.findViewById(R.id.prompt_confirm_password);
        confirm.setText("other123");
        // A confirmation that differs is rejected with an error on that field before anything is
        // sent.
        a.findViewById(R.id.register_button).performClick();
        assertNotNull(confirm.getError());
        confirm.setText(PASSWORD);

        a.findViewById(R.id.face).performClick();
        Intent pick = pickFromGallery(a);
        // The picked photo comes back as a 300×200 bitmap in the "data" extra, the way a
        // camera-style result carries it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        // A code typed in invite mode and left behind when switching back is not sent.
        a.findViewById(R.id.action_by_friendly).performClick();
        ((EditText) a.findViewById(R.id.prompt_code)).setText("zzzzzz");
        a.findViewById(R.id.action_by_friendly).performClick();
        // The form is sent with "zzzzzz" still in the hidden code field; the invitation test shows
        // the backend refuses that code, so success here means it was not sent.
        a.findViewById(R.id.register_button).performClick();
        waitFor(a::isFinishing);

        Flows.next(a, RegWizardActivity.class);
        User usr = User.getAccountByName(name);
        // The 300-pixel-wide photo is stored 128 pixels wide, and the new account becomes the
        // current user.
        assertEquals(128, usr.getImage().getWidth());
        assertEquals(usr, AppActivity.getContext().getCurrentUser());
    }

    @Test
    public void createAccountWithAnInvitationCode() {
        // The code is fetched before the form is opened because invitationCode signs the shared
        // account in and then out.
        String code = invitationCode();
        CreateAccountActivity a = Flows.createAccount(newName("inv"), PASSWORD);
        a.findViewById(R.id.action_by_friendly).performClick();
        EditText codeField = a.findViewById(R.id.prompt_code);
        assertEquals(View.VISIBLE, a.findViewById(R.id.code_container).getVisibility());

        // An empty code is refused at once; "zzzzzz" is refused only after the backend answers,
        // which is why the next check waits.
        a.findViewById(R.id.register_button).performClick();
        assertNotNull(codeField.getError());
        codeField.setText("zzzzzz");
        a.findViewById(R.id.register_button).performClick();
        waitFor(() -> codeField.getError() != null);
        assertFalse(a.isFinishing());

        // The code in lower case is still accepted.
        codeField.setText(code.toLowerCase());
        a.findViewById(R.id.register_button).performClick();
        waitFor(a::isFinishing);
        Flows.next(a, RegWizardActivity.class);
    }

    @Test
    public void registrationWizardEndsInTheMainScreen() {
        String name = newName("reg");
        // signUp types "Ana" as the first name, so the stored profile must carry it and be both
        // synced and valid.
        MainActivity main = Flows.signUp(name, PASSWORD);

        User usr = User.getAccountByName(name);
        assertEquals(usr.getId().longValue(), main.getIntent().getLongExtra("usr_id", -1));
        assertEquals("Ana", usr.getFirstName());
        assertTrue(usr.isSync());
        assertTrue(usr.isValid());
    }

    @Test
    public void registrationWizardPassesDialogAnswersAndPermissionsToTheProfile() {
        CreateAccountActivity a = Flows.createAccount(newName("wiz"), PASSWORD);
        a.findViewById(R.id.register_button).performClick();
        waitFor(a::isFinishing);
        RegWizardActivity w = Flows.next(a, RegWizardActivity.class);
        Flows.clickText(Flows.wizard(w).getChildFragmentManager().findFragmentByTag("wizard-page-0").getView(),
                "Continuar");
        View profile = Flows.wizard(w).getChildFragmentManager().findFragmentByTag("wizard-page-1").getView();
        EditText first = profile.findViewById(R.id.prompt_first_name);
        first.setText("Eva");

        // Cancel asks for confirmation: the negative button keeps what was typed, the positive one
        // empties the form.
        profile.findViewById(R.id.action_cancel).performClick();
        // The dialog appears only after the main looper runs, so each click is followed by idle.
        Flows.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Flows.idle();
        assertEquals("Eva", first.getText().toString());
        profile.findViewById(R.id.action_cancel).performClick();
        Flows.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flows.idle();
        assertEquals("", first.getText().toString());

        // The photo on the profile page opens the same gallery dialog; obtaining the chooser is
        // enough here.
        profile.findViewById(R.id.face).performClick();
        assertNotNull(pickFromGallery(w));
    }

    @Test
    public void changePasswordChecksTheOldOneAndSavesTheNewOne() {
        String name = newName("chg");
        MainActivity main = Flows.signUp(name, PASSWORD);
        ShadowActivity.IntentForResult asked = openChangePassword(main);
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class, asked.intent).setup().get();
        EditText old = c.findViewById(R.id.prompt_password);

        // A wrong old password is refused right after the click, with no wait for the backend.
        typeChangePassword(c, "wrong123", "newpass1");
        assertNotNull(old.getError());
        typeChangePassword(c, PASSWORD, "newpass1");
        waitFor(c::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The result is delivered by hand, as in the forgotten-password test, to reach the toast.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("Su contraseña ha cambiado", ShadowToast.getTextOfLatestToast());
        assertTrue(User.getAccountByName(name).checkPassword("newpass1"));
        main.finish();
        // Signing in again with the new password must open MainActivity, since signIn waits for
        // the sign-in screen to finish.
        Flows.signIn(name, "newpass1");
    }

    @Test
    public void backTwiceExitsKeepingTheSessionAndLogoutClosesIt() {
        MainActivity main = Flows.signIn(account(), PASSWORD);
        // The first back only shows a toast; the second finishes, clearing the current user while
        // keeping the session that welcome resumes next.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_on_next), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(AppActivity.getContext().getCurrentUser());

        MainActivity resumed = Flows.next(Flows.welcome(), MainActivity.class);
        Flows.signOut(resumed);

        assertTrue(resumed.isFinishing());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(resumed).getNextStartedActivity().getComponent().getClassName());
        // Logout clears the last session, so the launcher asks for an account again.
        assertNull(User.getLastSession());
        assertFalse(AppActivity.getContext().isSignIn());
    }

    @Test
    public void invalidTokenForcesTheExit() throws Exception {
        String name = account();
        MainActivity main = Flows.signIn(name, PASSWORD);
        // The other login makes the backend issue a new token, so the password change sent next
        // with the old one gets the force-exit dialog.
        signInElsewhere(name, PASSWORD);
        ShadowActivity.IntentForResult asked = openChangePassword(main);
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class, asked.intent).setup().get();

        typeChangePassword(c, PASSWORD, "newpass1");
        waitFor(() -> c.getSupportFragmentManager().findFragmentByTag("force-exit-dialog") != null);
        ((AlertDialog) ((DialogFragment) c.getSupportFragmentManager().findFragmentByTag("force-exit-dialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flows.idle();

        assertTrue(c.isFinishing());
        // The change-password screen's own result code is passed on, and MainActivity finishes on
        // it.
        shadowOf(main).receiveResult(asked.intent, shadowOf(c).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertTrue(User.getAccountByName(name).isInvalidToken());
        // With the token marked invalid, the welcome screen does not resume the session and stays
        // open.
        assertFalse(Flows.welcome().isFinishing());
    }

    /**
     * Returns the user name field so callers can wait for its error.
     */
    private static EditText typeSignIn(SignInActivity s, String name, String password) {
        EditText user = s.findViewById(R.id.prompt_username);
        user.setText(name);
        ((EditText) s.findViewById(R.id.prompt_password)).setText(password);
        s.findViewById(R.id.action_sign_in).performClick();
        return user;
    }

    private static void typeChangePassword(ChangePasswordActivity c, String old, String newPassword) {
        ((EditText) c.findViewById(R.id.prompt_password)).setText(old);
        ((EditText) c.findViewById(R.id.prompt_new_password)).setText(newPassword);
        ((EditText) c.findViewById(R.id.prompt_confirm_new_password)).setText(newPassword);
        c.findViewById(R.id.action_submit).performClick();
    }

    private static ShadowActivity.IntentForResult openChangePassword(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_change_password, 0);
        // The drawer item starts password change for a result; the returned record holds the
        // Intent used to build that screen and to hand its result back.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChangePasswordActivity.class.getName(), asked.intent.getComponent().getClassName());
        return asked;
    }

    /**
     * On the open "Agregar Foto" dialog picks the gallery, grants the storage permission the screen
     * asks for, and returns the picker it then opens.
     */
    private static Intent pickFromGallery(Activity a) {
        // Runs the main looper so the dialog is showing before its item 1 is clicked.
        Flows.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The permission is granted in the shadow app and the callback called directly, since
        // Robolectric does not answer the request itself.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The gallery picker is wrapped in a chooser Intent.
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        return pick;
    }

    /** The shared account invites a friend to a race; returns the code the stand-in texts her. */
    private static String invitationCode() {
        // Signs in, sends the invitation and signs out, leaving no session open for the caller.
        MainActivity main = Flows.signIn(account(), PASSWORD);
        String code = Flows.invite(AppActivity.getContext().getCurrentUser());
        Flows.signOut(main);
        return code;
    }

    /** Another phone signs in to the account, so the stand-in gives it a new token. */
    private static void signInElsewhere(String name, String password) throws Exception {
        // Builds the login body the backend expects, with the password passed through
        // Security.a2md5.
        JsonObject from = new JsonObject();
        from.addProperty("user", name);
        from.addProperty("pwd", Security.a2md5(password));
        JsonObject request = new JsonObject();
        request.addProperty("func", "login");
        request.add("user_from", from);
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + backend.httpPort() + "/api/login/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The JSON is sent through Codec.encode as ASCII bytes; a 200 answer means the backend
        // accepted the login.
        c.getOutputStream().write(Codec.encode(request.toString()).getBytes(StandardCharsets.US_ASCII));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
