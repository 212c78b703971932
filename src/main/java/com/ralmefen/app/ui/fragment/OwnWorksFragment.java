/*
 * Hosts one of three child fragments, chosen by three radio buttons: new works (0), works (1) and
 * works history (2). The chosen index is kept in frag and saved under "fragment_id". On first
 * creation it shows 0 when connected by mobile and 1 otherwise. Each switch builds a fresh child
 * with usr_id and replaces the container. A result with code 715 is forwarded to the works child.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.ralmefen.app.R;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.nav.AbstractFragment;

public class OwnWorksFragment extends AbstractFragment {
    public static final String TAG = OwnWorksFragment.class.getSimpleName();

    private RadioButton viewNewWorks;
    private RadioButton viewWorks;
    private RadioButton viewWorksHistory;
    private FragmentStatePagerAdapter adapter;
    /**
     * -1 means no child has been shown yet; otherwise it holds 0, 1 or 2.
     */
    private int frag = -1;
    private WorksFragment worksFragment;
    private NewWorkFragment newWorkFragment;
    private WorksHistoryFragment worksHistoryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // A missing bundle or key gives -1, which falls to the network-based default in
        // onCreateView.
        frag = savedInstanceState != null ? savedInstanceState.getInt("fragment_id", -1) : -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fragment_id", frag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_works, container, false);

        viewNewWorks = (RadioButton) v.findViewById(R.id.new_works);
        viewWorks = (RadioButton) v.findViewById(R.id.works);
        viewWorksHistory = (RadioButton) v.findViewById(R.id.works_history);

        viewNewWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab already shown is ignored, so its child is not rebuilt.
                if (frag != 0) {
                    show(0);
                }
            }
        });

        viewWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frag != 1) {
                    show(1);
                }
            }
        });

        viewWorksHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frag != 2) {
                    show(2);
                }
            }
        });

        // A restored index wins; otherwise the connection type picks the first tab.
        if (frag == -1) {
            if (NetworkUtils.isConnectedByMobile()) {
                show(0);
            } else {
                show(1);
            }
        } else {
            show(frag);
        }

        return v;
    }

    /**
     * Every call creates a new child instance; any flag other than 0 or 1 shows the history
     * fragment.
     */
    public void show(int flag) {
        Fragment fragment;
        Bundle args = new Bundle();

        if (flag == 0) {

            fragment = newWorkFragment = new NewWorkFragment();

        } else if (flag == 1) {

            fragment = worksFragment = new WorksFragment();

        } else {

            fragment = new WorksHistoryFragment();

        }
        args.putLong("usr_id", usr.getId());
        fragment.setArguments(args);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();

        // Recorded after the commit so tab clicks and onSaveInstanceState see the shown child.
        frag = flag;

        // Check the radio button matching the shown fragment
        if (frag == 0 && !viewNewWorks.isChecked()) {
            viewNewWorks.setChecked(true);
        } else if (frag == 1 && !viewWorks.isChecked()) {
            viewWorks.setChecked(true);
        } else if (frag == 2 && !viewWorksHistory.isChecked()) {
            viewWorksHistory.setChecked(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // worksFragment stays null until tab 1 has been shown, and then it holds the latest
        // instance.
        if (requestCode == 715 && resultCode == Activity.RESULT_OK && worksFragment != null) {
            worksFragment.refresh();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_my_jobs_section;
    }

    @Override
    public String getSimpleTag() {
        return TAG;
    }

}
