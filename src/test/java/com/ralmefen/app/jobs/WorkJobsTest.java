/*
 * Follows a worker through invitations, current works and history using the Deals helpers. An
 * employer account with an offer picks or hires the worker, switchTo signs the other account in,
 * and works(main, n) opens a tab of the works section: 0 lists invitations, 1 current works and 2
 * the history. Each step reads the card with the given trade title and acts through its checkbox,
 * a submit or a dialog confirmed by confirm().
 */
package com.ralmefen.app.jobs;

import static com.ralmefen.app.jobs.Deals.back;
import static com.ralmefen.app.jobs.Deals.card;
import static com.ralmefen.app.jobs.Deals.confirm;
import static com.ralmefen.app.jobs.Deals.submit;
import static com.ralmefen.app.jobs.Deals.switchTo;
import static com.ralmefen.app.jobs.Deals.tapOffer;
import static com.ralmefen.app.jobs.Deals.user;
import static com.ralmefen.app.jobs.Deals.works;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.R;
import com.ralmefen.app.ui.activity.BusinessActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.WorksWizardActivity;
import com.ralmefen.app.ui.fragment.OwnWorksFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The worker's invitations, current works and history. */
public class WorkJobsTest extends JobTestBase {

    @Test
    public void worksWizardOpensMyWorks() {
        MainActivity main = Flows.signUp(newName("wrk"), PASSWORD);
        // The first visit to My works opens its wizard; pressing next on its first page and going
        // back returns to MainActivity with the works fragment.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_works));
        WorksWizardActivity wizard = Flows.next(main, WorksWizardActivity.class);
        wizard.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.next).performClick();
        back(main, wizard);

        OwnWorksFragment f = (OwnWorksFragment) main.getSupportFragmentManager().findFragmentByTag(OwnWorksFragment.TAG);
        // Passing the wizard is recorded on the user, so it is not shown again.
        assertTrue(user().isMyWorksWizard());
        // On WiFi the current works tab comes first.
        assertTrue(((RadioButton) f.getView().findViewById(R.id.works)).isChecked());
    }

    @Test
    public void anInvitationIsListedInNewWorksAndAccepted() {
        String worker = Deals.worker("Programador");
        MainActivity main = Deals.employerWithOffer("Programador");
        Deals.pickFromOffer(main, worker);
        main = switchTo(main, worker);
        works(main, 0);
        View card = card(main, "Programador");
        assertTrue(JobTestBase.screenText(card).contains("$300 CUC (Mensual)"));
        // Checking the card and submitting accepts the invitation; afterwards the card's second
        // checkbox is checked and locked.
        card.findViewById(R.id.ilike).performClick();
        submit(main);

        assertEquals("Invitación aceptada", ShadowToast.getTextOfLatestToast());
        CheckBox accepted = card(main, "Programador").findViewById(R.id.ilike2);
        assertTrue(accepted.isChecked() && !accepted.isEnabled());

        // Offline the tab lists the invitations stored on the phone.
        setNetwork(-1);
        // Leaving the tab and coming back reloads it while offline.
        works(main, 1);
        works(main, 0);
        assertTrue(card(main, "Programador").findViewById(R.id.ilike2).isShown());
    }

    @Test
    public void aCurrentWorkIsEvaluatedAndOnceFinishedIsInTheHistory() {
        String worker = Deals.worker("Dependiente");
        MainActivity main = Deals.hired(worker, "Dependiente");
        // After hired the signed-in user is the employer, so the name is read before switching.
        String employer = user().getUsername();
        main = switchTo(main, worker);
        works(main, 1);
        card(main, "Dependiente").performClick();
        BusinessActivity b = Flows.next(main, BusinessActivity.class);
        b.findViewById(R.id.action_eval).performClick();
        Flows.idle();
        AlertDialog eval = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : new int[]{R.id.common_ratingbar_liable, R.id.common_ratingbar_capable,
                R.id.employer_ratingbar_deal, R.id.employer_ratingbar_tell})
            ((RatingBar) eval.findViewById(id)).setRating(5);
        // Toasts are cleared so that the wait sees only the one shown after sending.
        ShadowToast.reset();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Evaluación enviada", ShadowToast.getTextOfLatestToast());
        // One rating of 5 gives the score 5.0 with a count of 1.
        assertEquals("5.0 (1)", ((TextView) b.findViewById(R.id.abc_score)).getText().toString());

        main = switchTo(main, employer);
        // Section 3 lists the employer's own offers, whose first tap opens the business screen.
        main.selectItem(3);
        BusinessActivity e = tapOffer(main, BusinessActivity.class);
        e.findViewById(R.id.action_close).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Closing the work finishes its screen, and afterwards the worker finds it in the history
        // tab with an end date.
        waitFor(e::isFinishing);

        main = switchTo(main, worker);
        works(main, 2);
        assertTrue(JobTestBase.screenText(card(main, "Dependiente")).contains("Hasta "));
    }
}
