/*
 * Shows a competition's ranking as HTML in a WebView, and reloads it when the view is created, on
 * each resume and whenever the parent SyncManager reports a sync. The competition is loaded once
 * in onCreate from the "competition_id" argument. The parent fragment must be a SyncManager,
 * because attach and detach register and unregister this fragment as its listener.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.service.util.SyncManager;

public class RankingFragment extends Fragment implements SyncManager.SyncListener {
    private CompetitionEntity race;
    private WebView viewer;

    public RankingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires fragment arguments; a missing "competition_id" key makes getLong return 0.
        race = CompetitionEntity.load(CompetitionEntity.class, getArguments().getLong("competition_id"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        viewer = (WebView) v.findViewById(R.id.viewer);

        viewer.getSettings().setDefaultTextEncodingName("utf-8");

        refresh();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    /**
     * Refresh the view's data.
     */
    public void refresh() {
        String html = null;

        html = race.getRankingHTML();

        // The HTML string is loaded directly with no base URL and declared as UTF-8, which matches
        // the default encoding set in onCreateView.
        viewer.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void onSynchronized(Bundle args) {
        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((SyncManager) getParentFragment()).addListener(this);
    }

    @Override
    public void onDetach() {
        ((SyncManager) getParentFragment()).removeListener(this);

        super.onDetach();
    }
}
