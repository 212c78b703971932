/*
 * Shows a contacts tab and a blacklist tab by swapping a child fragment into R.id.container. The
 * chosen tab is kept in frag, saved in the instance state and read back in onCreate, so
 * onCreateView can reopen it. Each call to show builds a fresh child with the current user's id as
 * "usr_id" and checks the matching radio button.
 */
package com.ralmefen.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.nav.AbstractFragment;

public class ContactsFragment extends AbstractFragment {
    public final static String TAG = ContactsFragment.class.getSimpleName();

    private RadioButton mContactsRadio, mBlacklistRadio;
    private MyContactsFragment mContactsFragment;
    private BlacklistFragment mBlacklistFragment;
    private FragmentStatePagerAdapter adapter;

    /**
     * -1 means no tab shown yet, 0 is contacts and 1 is blacklist; onCreateView turns -1 into 0.
     */
    private int frag = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps frag across configuration changes; the bundle value covers a
        // fresh instance.
        setRetainInstance(true);
        frag = savedInstanceState != null ? savedInstanceState.getInt("fragment_id", -1) : -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fragment_id", frag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        mContactsRadio = (RadioButton) v.findViewById(R.id.contacts_tab);
        mBlacklistRadio = (RadioButton) v.findViewById(R.id.blacklist_tab);

        mContactsRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab already showing would otherwise throw away its child and build a
                // new one.
                if (frag != 0)
                    show(0);
            }
        });

        mBlacklistRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frag != 1)
                    show(1);
            }
        });

        // Example: a restored frag of 1 calls show(1), which loads a new BlacklistFragment and
        // checks the blacklist radio.
        if (frag == -1)
            show(0);
        else
            show(frag);

        return v;
    }

    public void show(int flag) {
        Fragment fragment;
        Bundle args = new Bundle();

        // Any flag other than 1 shows contacts, but frag still stores the raw flag.
        if (flag == 1) {
            mBlacklistFragment = new BlacklistFragment();
            fragment = mBlacklistFragment;
        } else {
            mContactsFragment = new MyContactsFragment();
            fragment = mContactsFragment;
        }

        args.putLong("usr_id", usr.getId());
        fragment.setArguments(args);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();

        frag = flag;

        // Needed when show is called from onCreateView rather than from a tap, so the radios match
        // the restored tab.
        if (frag == 0 && !mContactsRadio.isChecked()) {
            mContactsRadio.setChecked(true);
        } else if (frag == 1 && !mBlacklistRadio.isChecked()) {
            mBlacklistRadio.setChecked(true);
        }
    }

    public void postTask() {
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_contacts_section;
    }

    @Override
    public String getSimpleTag() {
        return TAG;
    }
}
