/*
 * Loads a CompetitionEntity from the "competition_id" argument, sets its name as the activity
 * title and shows its details HTML in a WebView.
 */
package com.ralmefen.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;

public class ProFragment extends Fragment {
    private CompetitionEntity race;
    private WebView viewer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The entity is loaded once per fragment creation, so refresh() redraws this same object.
        race = CompetitionEntity.load(CompetitionEntity.class, getArguments().getLong("competition_id"));
        getActivity().setTitle(race.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        viewer = (WebView) v.findViewById(R.id.viewer);

        viewer.getSettings().setDefaultTextEncodingName("utf-8");

        refresh();

        return v;
    }

    public void refresh() {
        // Call only after onCreateView, since viewer is assigned there.
        viewer.loadData(race.getDetailsHTML(), "text/html", null);
    }

}
