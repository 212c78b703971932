/*
 * Shows one offer with a pair of radio buttons that swap a candidates list and an aspirants list
 * as child fragments, plus action-bar items to edit or remove the offer. onCreate loads the offer
 * and user from ids in the arguments; onCreateView picks the first list and show replaces the
 * child in R.id.container, recording which one in frag. Editing starts OfferEditorActivity with
 * request code 72, and a RESULT_OK answer refreshes the visible list. Confirming removal in the
 * dialog removes the offer from the user and finishes the activity with RESULT_OK.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.activity.OfferEditorActivity;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;

public class OfferFragment extends Fragment implements ConfirmDialogFragment.ConfirmDialogListener {

    private FragmentStatePagerAdapter adapter;

    private RadioButton viewAspirants;
    private RadioButton viewCandidates;

    protected Offer offer;
    protected User usr;

    private CandidatesResultFragment candidatesResultFragment;
    private AspirantsResultFragment aspirantsResultFragment;

    // Currently shown child: 1 = candidates, 0 = aspirants, -1 = none yet
    private int frag = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps offer, usr and frag across configuration changes, so a
        // recreated view shows the same list again instead of choosing afresh.
        setRetainInstance(true);

        Bundle bundle = getArguments();

        // A missing key gives -1 as the id to load.
        offer = Offer.load(Offer.class, bundle.getLong("offer_id", -1L));
        usr = User.load(User.class, bundle.getLong("usr_id", -1L));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.edit_or_remove, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:
                edit(offer.getId());
                return true;
            case R.id.action_remove:
                // The removal itself waits for onDialogPositiveClick.
                DialogFragment newFragment = ConfirmDialogFragment.newInstance(getResources().getString(R.string.dialog_remove_item));
                newFragment.show(getFragmentManager(), "confirm-remove-dialog");
                // falls through
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDialogPositiveClick() {
        // The offer is removed before RESULT_OK is set and the activity finishes.
        remove();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void remove() {
        usr.removeOffer(offer);
    }

    @Override
    public void onDialogNegativeClick() {
        // Nothing to do.
    }

    private void edit(long offer_id) {
        Intent intent = new Intent(getActivity(), OfferEditorActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("mode", "edit");
        bundle.putLong("offer_id", offer_id);
        intent.putExtras(bundle);

        // 72 is the request code matched in onActivityResult.
        startActivityForResult(intent, 72);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only refresh after a successful edit of the offer
        if (requestCode != 72 || resultCode != Activity.RESULT_OK) {
            return;
        }

        // frag records the visible child, so only that list is refreshed: 1 refreshes candidates,
        // any other value aspirants.
        if (frag == 1) {
            candidatesResultFragment.refresh();
        } else {
            aspirantsResultFragment.refresh();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offer, container, false);

        viewCandidates = (RadioButton) v.findViewById(R.id.candidate);
        viewAspirants = (RadioButton) v.findViewById(R.id.aspirant);

        // With no earlier choice, a null or zero aspirant count opens candidates. Example: frag -1
        // and count 3 open aspirants; frag 1 opens candidates whatever the count.
        Integer c = offer.onlineAspirantsCount();

        if (frag == 1 || (frag == -1 && (c == null || c == 0))) {
            viewCandidates.setChecked(true);
        } else {
            viewAspirants.setChecked(true);
        }

        viewCandidates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(1);
            }
        });

        viewAspirants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(0);
            }
        });


        show(viewCandidates.isChecked() ? 1 : 0);

        return v;
    }


    /**
     * Replaces the child only when flag differs from frag, so tapping the already checked button
     * does nothing. Each switch creates a new child fragment with the offer and user ids as
     * arguments and keeps it in the matching field for refresh.
     */
    public void show(final int flag) {
        Fragment fragment;
        Bundle bundle = new Bundle();


        if (flag != frag) {
            if (flag == 1) {
                candidatesResultFragment = new CandidatesResultFragment();
                fragment = candidatesResultFragment;
            } else {
                aspirantsResultFragment = new AspirantsResultFragment();
                fragment = aspirantsResultFragment;
            }

            bundle.putLong("offer_id", offer.getId());
            bundle.putLong("usr_id", usr.getId());

            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();

            frag = flag;
        }
    }

}
