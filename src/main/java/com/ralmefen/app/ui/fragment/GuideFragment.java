/*
 * Shows a help page with links to app sections and to three HTML documents, and works both inside
 * MainActivity and in the registration wizard. Section links go through goToSection. In
 * MainActivity it switches the section in place; in any other host it starts MainActivity with the
 * user ID and section number and closes the current activity. Each document link opens
 * HtmlViewerActivity with a title and HTML text taken from SyncRegister. The top view is shown
 * only in RegWizardActivity.
 */
package com.ralmefen.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.SyncRegister;
import com.ralmefen.app.ui.activity.HtmlViewerActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.RegWizardActivity;
import com.ralmefen.app.ui.nav.AbstractFragment;

public class GuideFragment extends AbstractFragment {
    /**
     * The user ID from the arguments, or -1 when absent; it is used only by startMain to forward
     * it to MainActivity.
     */
    private long uid;
    public static final String TAG = GuideFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing usr_id yields -1, but the arguments bundle itself must be present.
        uid = getArguments().getLong("usr_id", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_reg_2, container, false);

        View mTopView = v.findViewById(R.id.top);

        View mExplorerLink = v.findViewById(R.id.goto_searcher);
        View mProfileLink = v.findViewById(R.id.goto_profile);
        View mCurriculumLink = v.findViewById(R.id.goto_curriculum);
        View mOffersLink = v.findViewById(R.id.goto_offers);
        View mMessagesLink = v.findViewById(R.id.goto_messages);
        View mFeedbackLink = v.findViewById(R.id.goto_feedback);
        View mTermsAndConditionsLink = v.findViewById(R.id.goto_terms_and_conditions);
        View mFAQLink = v.findViewById(R.id.goto_faq);
        View mAboutUsLink = v.findViewById(R.id.goto_aboutus);

        // The top banner appears only when the registration wizard hosts this fragment.
        mTopView.setVisibility(getActivity() instanceof RegWizardActivity ? View.VISIBLE : View.GONE);
        mExplorerLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The numbers given to goToSection are passed unchanged to MainActivity.selectItem
                        // or as "fragment_id". They must match the indexes MainActivity accepts.
                        goToSection(0);
                    }
                }
        );
        mProfileLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToSection(1);
                    }
                }
        );
        mCurriculumLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToSection(8);
                    }
                }
        );
        mOffersLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToSection(3);
                    }
                }
        );
        mMessagesLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToSection(-1);
                    }
                }
        );
        mFeedbackLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToSection(14);
                    }
                }
        );
        mTermsAndConditionsLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTermsAndConditions();
                    }
                }
        );
        mFAQLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFAQs();
                    }
                }
        );
        mAboutUsLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAboutUs();
                    }
                }
        );

        return v;
    }

    /**
     * For example, inside MainActivity goToSection(3) calls selectItem(3) directly; from the
     * wizard it starts MainActivity with fragment_id 3 and finishes the wizard.
     */
    private void goToSection(int linkid) {
        if ((null != getActivity()) && (getActivity() instanceof MainActivity)) {
            ((MainActivity) getActivity()).selectItem(linkid);
        } else {
            startMain(linkid);
        }
    }

    /**
     * The three document viewers build the same intent, with the title string and the HTML body as
     * extras under the keys title and html.
     */
    private void showTermsAndConditions() {
        Intent intent = new Intent(getActivity(), HtmlViewerActivity.class);
        Bundle args = new Bundle();

        args.putString("title", getString(R.string.title_terms_and_conditions_section));
        args.putString("html", SyncRegister.getTermAndConditions());
        intent.putExtras(args);
        startActivity(intent);
    }

    private void showFAQs() {
        Intent intent = new Intent(getActivity(), HtmlViewerActivity.class);
        Bundle args = new Bundle();

        args.putString("title", getString(R.string.title_faqs_section));
        args.putString("html", SyncRegister.getFAQs());
        intent.putExtras(args);
        startActivity(intent);
    }

    private void showAboutUs() {
        Intent intent = new Intent(getActivity(), HtmlViewerActivity.class);
        Bundle args = new Bundle();

        args.putString("title", getString(R.string.title_about_us_section));
        args.putString("html", SyncRegister.getAboutUs());
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Finishing the current activity means Back does not return to the guide's host once
     * MainActivity opens on the requested section.
     */
    void startMain(int linkid) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        Bundle args = new Bundle();

        args.putLong("usr_id", uid);
        args.putInt("fragment_id", linkid);
        intent.putExtras(args);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_help_section;
    }

    @Override
    public String getSimpleTag() {
        return TAG;
    }
}
