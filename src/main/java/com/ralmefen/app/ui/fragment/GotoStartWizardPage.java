/*
 * Wizard page whose start button stores a true no_show_start_wizard flag in private preferences,
 * then replaces the current activity with WelcomeActivity.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralmefen.app.R;
import com.ralmefen.app.ui.activity.WelcomeActivity;

public class GotoStartWizardPage extends WizardPage {
    private Button mStartButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_page_2, container, false);

        mStartButton = (Button) v.findViewById(R.id.start);
        mStartButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoStart();
                    }
                }
        );

        return v;
    }

    private void gotoStart() {
        SharedPreferences preferences = getActivity().getSharedPreferences(".wizard", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // commit writes synchronously, so the flag is stored before the welcome screen starts and
        // the wizard activity finishes.
        editor.putBoolean("no_show_start_wizard", true);
        editor.commit();

        startActivity(new Intent(getActivity(), WelcomeActivity.class));
        // Finishing takes the wizard off the back stack, so Back from the welcome screen does not
        // return here.
        getActivity().finish();
    }
}
