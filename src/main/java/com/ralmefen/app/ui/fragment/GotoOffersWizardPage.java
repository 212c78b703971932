/*
 * Wizard page whose next button finishes the hosting activity with RESULT_OK, so an activity that
 * started it for a result receives success.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralmefen.app.R;

public class GotoOffersWizardPage extends WizardPage {
    private Button mNextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_offers_2, container, false);

        mNextButton = (Button) v.findViewById(R.id.next);
        mNextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoMain();
                    }
                }
        );

        return v;
    }

    /**
     * setResult must run before finish for the result to reach the caller.
     */
    private void gotoMain() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
