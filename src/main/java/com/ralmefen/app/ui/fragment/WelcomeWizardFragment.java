package com.ralmefen.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;

/**
 * Page 0 of the registration wizard: greets the new user ("usr_id") and moves the wizard on. Its
 * own button is needed because the wizard's activity disables Back.
 */
public class WelcomeWizardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        User usr = User.load(User.class, getArguments().getLong("usr_id", -1));

        View v = inflater.inflate(R.layout.wizard_reg_0, container, false);

        TextView mWelcomeText = (TextView) v.findViewById(R.id.welcome_text);
        mWelcomeText.setText(getString(R.string.wizard_welcome, usr.getUsername()));

        Button mNextButton = (Button) v.findViewById(R.id.action_continue);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GuideWizardPage) getParentFragment()).next();
            }
        });

        return v;
    }
}
