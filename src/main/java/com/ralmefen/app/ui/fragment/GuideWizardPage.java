/*
 * Runs a setup wizard by swapping one child fragment at a time into R.id.container. setPage builds
 * a new page for the requested position, gives it the user's id, commits the replacement at once
 * and then records the position. The instance is retained, so position and the profile reference
 * outlive configuration changes, and onCreateView rebuilds whichever page was current. The profile
 * reference is set only when page 1 is built, and each dialog and permission callback checks
 * position before using it.
 */
package com.ralmefen.app.ui.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;

/**
 * Hosts a three-page setup wizard (welcome, profile, guide) in a child container. Dialog callbacks
 * and permission results are forwarded to the profile page only while that page is showing.
 */
public class GuideWizardPage extends Fragment implements NumberPickerDialog.OnNumberSelectedListener,
        DatePickerDialog.OnDateSetListener,
        ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Index of the page now in the container; it is updated only after that page's transaction has
     * run.
     */
    int position = 0;
    final int PAGE_COUNT = 3;
    private User usr;
    private long uid;
    private WelcomeWizardFragment welcome;
    private ProfileFragment profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // A missing id falls back to -1; the loaded user, not uid, supplies the id that every page
        // receives.
        uid = getArguments().getLong("usr_id", -1);
        usr = User.load(User.class, uid);
        position = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dynamic_wizard, container, false);
        // Each view creation builds a fresh page for the saved position, so a rotation on page 1
        // creates a new ProfileFragment and the profile field moves to it.
        setPage(position);
        return v;
    }

    void next() {
        setPage(position + 1);
    }

    public void setPage(int position) {
        // The tag follows the position, for example "wizard-page-2" for the guide page.
        String tag = "wizard-page-" + position;
        Fragment fragment = null;
        Bundle bundle = new Bundle();

        // Only 0, 1 and 2 choose a page; the switch has no other branch.
        switch (position) {
            case 0:
                welcome = new WelcomeWizardFragment();
                fragment = welcome;
                break;
            case 1:
                profile = new ProfileFragment();
                fragment = profile;
                bundle.putBoolean("disable_bar", false);
                break;
            case 2:
                fragment = new GuideFragment();
                break;
        }

        bundle.putLong("usr_id", usr.getId());
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, fragment, tag).commit();
        // Runs the replace now rather than later, so the new page exists before position changes
        // and forwarded callbacks reach it.
        fragmentManager.executePendingTransactions();

        this.position = position;
    }

    @Override
    public void onDialogPositiveClick() {
        if (position == 1)
            profile.onDialogPositiveClick();
    }

    @Override
    public void onDialogNegativeClick() {
        if (position == 1)
            profile.onDialogNegativeClick();
    }

    @Override
    public void onDateSet(DatePicker v, int y, int m, int d) {
        if (position == 1)
            profile.onDateSet(v, y, m, d);
    }

    @Override
    public void onNumberSelected(int n) {
        if (position == 1)
            profile.onNumberSelected(n);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (position == 1)
            profile.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
