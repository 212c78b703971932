package com.ralmefen.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A wizard page showing the layout whose id comes in argument "res_id". Subclasses with views of
 * their own override onCreateView.
 */
public class WizardPage extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() == null)
            return null;
        return inflater.inflate(getArguments().getInt("res_id"), container, false);
    }
}
