/*
 * Exercises the employer's side: the offers wizard, validation and saving in the offer editor,
 * sync, filter criteria, editing and removing offers, inviting candidates, evaluating a hired
 * worker, ending the contract, and an expired session. The static Deals helpers sign up employers
 * and workers, open and save editors, return to MainActivity, sync, tap an offer card and answer
 * dialogs. user() gives the stored current user, and its offers are checked against what the
 * screens show. Toast text is the main signal that an action went through, so ShadowToast.reset is
 * used where an older toast could make a check pass by mistake.
 */
package com.ralmefen.app.jobs;

import static com.ralmefen.app.jobs.Deals.back;
import static com.ralmefen.app.jobs.Deals.card;
import static com.ralmefen.app.jobs.Deals.confirm;
import static com.ralmefen.app.jobs.Deals.employer;
import static com.ralmefen.app.jobs.Deals.employerWithOffer;
import static com.ralmefen.app.jobs.Deals.newOffer;
import static com.ralmefen.app.jobs.Deals.ownOffers;
import static com.ralmefen.app.jobs.Deals.save;
import static com.ralmefen.app.jobs.Deals.submit;
import static com.ralmefen.app.jobs.Deals.sync;
import static com.ralmefen.app.jobs.Deals.tapOffer;
import static com.ralmefen.app.jobs.Deals.user;
import static com.ralmefen.app.jobs.Deals.worker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmefen.app.JobTestBase;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.OfferFilterEntity;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.activity.BusinessActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.OfferEditorActivity;
import com.ralmefen.app.ui.activity.OfferViewerActivity;
import com.ralmefen.app.ui.activity.OffersWizardActivity;
import com.ralmefen.app.ui.fragment.OwnOffersFragment;
import com.ralmefen.app.ui.view.RangeSeekBar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The employer's offers, their candidates and aspirants, and the deal. */
public class OfferJobsTest extends JobTestBase {

    @Test
    public void offersWizardOpensMyOffers() {
        MainActivity main = Flows.signUp(newName("emp"), PASSWORD);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_business));
        OffersWizardActivity wizard = Flows.next(main, OffersWizardActivity.class);
        // Two clicks on next leave the first pages, and the third page's own next button, in
        // fragment index 2, finishes the wizard. Afterwards the wizard flag is set and the empty
        // offers list is shown.
        wizard.findViewById(R.id.next).performClick();
        wizard.findViewById(R.id.next).performClick();
        Fragment last = wizard.getSupportFragmentManager().getFragments().get(2);
        last.getView().findViewById(R.id.next).performClick();
        back(main, wizard);

        OwnOffersFragment offers = ownOffers(main);
        assertNotNull(offers);
        assertTrue(user().isMyOffersWizard());
        assertEquals(View.VISIBLE, offers.getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void newOfferWithTwoPostsIsSyncedAsTwoOffers() {
        MainActivity main = employer();
        OfferEditorActivity e = newOffer(main, "Carpintero", "");
        // A missing salary is rejected with "Entre salario". The reset makes sure the second
        // identical toast comes from the too-large amount and not from the first check.
        save(e);
        assertEquals("Entre salario", ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.prompt_amount)).setText("99999999999");
        ShadowToast.reset();
        save(e);
        assertEquals("an amount too large to store", "Entre salario", ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.prompt_amount)).setText("300");
        e.findViewById(R.id.prompt_posts).performClick();
        Flows.idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker number = picker.findViewById(R.id.picker);
        // The posts picker is driven through its value-change listener, going from 1 to 2, and the
        // positive button then writes "2" into the field.
        shadowOf(number).getOnValueChangeListener().onValueChange(number, 1, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flows.idle();
        assertEquals("2", ((TextView) e.findViewById(R.id.prompt_posts)).getText().toString());
        save(e);
        back(main, e);

        OwnOffersFragment f = ownOffers(main);
        // An offer saved with 2 posts is stored and listed as two offers. After sync, each has a
        // server _id, 1 post and the amount 300.
        assertEquals(2, user().getOffers().size());
        assertEquals(2, ((RecyclerView) f.getView().findViewById(R.id.items)).getAdapter().getItemCount());
        sync(main);
        assertEquals(main.getString(R.string.message_is_sync), ShadowToast.getTextOfLatestToast());
        for (Offer o : user().getOffers())
            assertTrue(o._id != null && o.getPosts() == 1 && o.getAmount() == 300);
        assertTrue(screenText(card(main, "Carpintero")).contains("$300 CUC (Mensual)"));
    }

    @Test
    public void aCriterionSetAloneIsStoredWithTheNewOffer() {
        MainActivity main = employer();
        OfferEditorActivity e = newOffer(main, "Chofer", "250");
        ((RangeSeekBar) e.findViewById(R.id.prompt_age)).setSelectedMinValue(18);
        save(e);
        back(main, e);
        OfferFilterEntity f = user().getOffers().get(0).getFilter();
        assertTrue(f.getMinAge() == 18 && f.getMaxAge() == null);

        e = newOffer(main, "Chofer", "250");
        ((Spinner) e.findViewById(R.id.spinner_experience)).setSelection(2);
        save(e);
        back(main, e);
        assertEquals(1, (int) user().getOffers().get(0).getFilter().getExperience());

        // an occupation picked with a career, then retyped as another, takes the career with it
        e = newOffer(main, "Chofer", "250");
        AutoCompleteTextView occupation = e.findViewById(R.id.occupation);
        OccupationEntity picked = (OccupationEntity) occupation.getAdapter().getItem(0);
        occupation.setText(picked.toString());
        // Calling the item-click listener for position 0 stands in for picking the first
        // suggestion. The course is then filled from that occupation's first career before the
        // occupation text is changed.
        occupation.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((TextView) e.findViewById(R.id.course)).setText(picked.getCareers().get(0).toString());
        occupation.setText(OccupationEntity.getAll().get(1).toString());
        save(e);
        back(main, e);
        assertNull(user().getOffers().get(0).getFilter().getCource());
    }

    @Test
    public void unsyncedOfferIsEditedThenRemovedAfterConfirming() {
        MainActivity main = employer();
        OfferEditorActivity e = newOffer(main, "Cocinero", "100");
        save(e);
        back(main, e);
        Offer offer = user().getOffers().get(0);

        // An offer that is not yet synced opens in the editor. The saved amount reloads there, and
        // the edit is read back from the database by id.
        e = tapOffer(main, OfferEditorActivity.class);
        assertEquals("100", ((EditText) e.findViewById(R.id.prompt_amount)).getText().toString());
        ((EditText) e.findViewById(R.id.prompt_amount)).setText("150");
        save(e);
        back(main, e);
        assertEquals(150, (int) Offer.load(Offer.class, offer.getId()).getAmount());

        e = tapOffer(main, OfferEditorActivity.class);
        ((EditText) e.findViewById(R.id.prompt_about_offer)).setText("Con experiencia");
        // Backing out after changing the description opens a confirm dialog instead of finishing;
        // the positive button lets the editor close.
        e.onBackPressed();
        assertFalse("an edited description asks before it is dropped", e.isFinishing());
        confirm(DialogInterface.BUTTON_POSITIVE);
        back(main, e);

        e = tapOffer(main, OfferEditorActivity.class);
        // The negative answer keeps the offer and the positive one removes it, after which the
        // empty view shows.
        shadowOf(e).clickMenuItem(R.id.action_remove);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, user().getOffers().size());
        shadowOf(e).clickMenuItem(R.id.action_remove);
        confirm(DialogInterface.BUTTON_POSITIVE);
        back(main, e);
        assertTrue(user().getOffers().isEmpty());
        assertEquals(View.VISIBLE, ownOffers(main).getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void candidatesOfAnOfferAreInvited() {
        String worker = worker("Programador");
        MainActivity main = employerWithOffer("Programador");
        OfferViewerActivity v = tapOffer(main, OfferViewerActivity.class);
        // The offer viewer opens on the candidates tab. Tapping ilike and submitting sends an
        // invitation, which leaves ilike2 checked and disabled.
        assertTrue(((RadioButton) v.findViewById(R.id.candidate)).isChecked());
        card(v, worker).findViewById(R.id.ilike).performClick();
        submit(v);

        assertEquals("Invitación enviada", ShadowToast.getTextOfLatestToast());
        CheckBox invited = card(v, worker).findViewById(R.id.ilike2);
        assertTrue(invited.isChecked() && !invited.isEnabled());

        // Offline the offer lists the candidates stored on the phone.
        v.onBackPressed();
        back(main, v);
        // With the network set to -1, the reopened viewer still shows the invitation from local
        // storage.
        setNetwork(-1);
        v = tapOffer(main, OfferViewerActivity.class);
        invited = card(v, worker).findViewById(R.id.ilike2);
        assertTrue(invited.isChecked() && !invited.isEnabled());
    }

    @Test
    public void theOfferViewerEditsThenRemovesTheOffer() {
        MainActivity main = employerWithOffer("Dependiente");
        OfferViewerActivity v = tapOffer(main, OfferViewerActivity.class);
        // The edit menu in the viewer opens the editor, and back returns to the viewer rather than
        // to MainActivity.
        shadowOf(v).clickMenuItem(R.id.action_edit);
        OfferEditorActivity e = Flows.next(v, OfferEditorActivity.class);
        ((EditText) e.findViewById(R.id.prompt_amount)).setText("350");
        save(e);
        back(v, e);
        assertEquals(350, (int) user().getOffers().get(0).getAmount());
        // The viewer's candidates reload carries the edited offer up first.
        waitFor(() -> user().isSync());
        shadowOf(v).clickMenuItem(R.id.action_remove);
        confirm(DialogInterface.BUTTON_POSITIVE);
        back(main, v);

        assertTrue(user().getOffers().isEmpty());
        // After removal, a sync has nothing left to send and reports the synced message.
        sync(main);
        assertEquals(main.getString(R.string.message_is_sync), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHiredWorkerIsEvaluatedThenTheContractFinished() {
        String worker = worker("Programador");
        // Deals.hired leaves the "Contratado" toast. The offer records the worker as employee, and
        // the Business link has a start date.
        MainActivity main = Deals.hired(worker, "Programador");
        assertEquals("Contratado", ShadowToast.getTextOfLatestToast());
        Offer offer = user().getOffers().get(0);
        assertEquals(worker, offer.getEmployee().getFirstName());
        assertNotNull(Business.findRel(offer.getEmployee(), offer).getStartDate());

        BusinessActivity b = tapOffer(main, BusinessActivity.class);
        assertTrue(((TextView) b.findViewById(R.id.deal_date)).getText().toString().startsWith("Contrato desde "));
        // Confirming an evaluation with no ratings set triggers a second dialog that asks to rate
        // with zero; the negative answer drops it.
        b.findViewById(R.id.action_eval).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("¿Seguro que desea evaluar con cero a " + worker + "?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        b.findViewById(R.id.action_eval).performClick();
        Flows.idle();
        AlertDialog eval = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : new int[]{R.id.common_ratingbar_liable, R.id.common_ratingbar_capable,
                R.id.employee_ratingbar_trusted, R.id.employee_ratingbar_social, R.id.employee_ratingbar_look})
            ((RatingBar) eval.findViewById(id)).setRating(4);
        ShadowToast.reset();
        // All five bars are set to 4, so the score shows their average 4.0 over 1 evaluation.
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Evaluación enviada", ShadowToast.getTextOfLatestToast());
        assertEquals("4.0 (1)", ((TextView) b.findViewById(R.id.abc_score)).getText().toString());

        // Closing the contract finishes the activity, shows "Contrato terminado" and clears the
        // offer's employee.
        b.findViewById(R.id.action_close).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(b::isFinishing);
        back(main, b);
        assertEquals("Contrato terminado", ShadowToast.getTextOfLatestToast());
        offer = user().getOffers().get(0);
        assertNull(offer.getEmployee());
    }

    @Test
    public void anExpiredSessionSeenInTheOfferViewerEndsTheApp() {
        MainActivity main = employerWithOffer("Chofer");
        // A token the stand-in does not know, as after signing in on another phone.
        ReflectionHelpers.setField(user(), "token", "expired");
        user().save();
        OfferViewerActivity v = tapOffer(main, OfferViewerActivity.class);
        waitFor(() -> "Su sesión ha expirado. Inicie sesión de nuevo.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Confirming the expiry dialog sets FORCE_EXIT as the viewer's result, and MainActivity
        // finishes when it receives it.
        assertEquals(Action.FORCE_EXIT, shadowOf(v).getResultCode());
        back(main, v);
        assertTrue(main.isFinishing());
    }
}
