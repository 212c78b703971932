package com.ralmefen.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmefen.app.entity.User;

/**
 * Page 0 of the registration wizard: greets the new user ("usr_id") and moves the wizard on. Its
 * own button is needed because the wizard's activity disables Back.
 */
public class WelcomeWizardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        User usr = User.load(User.class, getArguments().getLong("usr_id", -1));

        LinearLayout v = new LinearLayout(getActivity());
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        v.setPadding(pad, pad, pad, pad);

        TextView mWelcomeText = new TextView(getActivity());
        mWelcomeText.setGravity(Gravity.CENTER);
        mWelcomeText.setTextSize(20);
        mWelcomeText.setText(String.format("¡Bienvenido, %s!\n\nComplete su perfil para empezar.",
                usr.getUsername()));
        v.addView(mWelcomeText);

        Button mNextButton = new Button(getActivity());
        mNextButton.setText("Continuar");
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GuideWizardPage) getParentFragment()).next();
            }
        });
        v.addView(mNextButton);

        return v;
    }
}
