/*
 * Shows one competition's details HTML, loaded by the id in "competition_id", in a WebView. It
 * reloads whenever it resumes and whenever its parent fragment, which must implement SyncManager,
 * reports a finished sync. It registers with the parent on attach and unregisters on detach.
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

public class DetailsFragment extends Fragment implements SyncManager.SyncListener {
    private WebView viewer;
    private CompetitionEntity race;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entity is loaded once; each refresh then reads its current HTML, so data updated by
        // a sync shows up.
        race = CompetitionEntity.load(CompetitionEntity.class, getArguments().getLong("competition_id"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        viewer = (WebView) view.findViewById(R.id.viewer);
        viewer.getSettings().setDefaultTextEncodingName("utf-8");
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        String html = race.getDetailsHTML();
        // Passing the HTML as data with a null base URL renders the string directly, using the
        // utf-8 encoding also set as the default.
        viewer.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void onSynchronized(Bundle bundle) {
        // A sync can finish while the view is not created yet or after it is gone, so both must be
        // present before refreshing.
        if (race != null && viewer != null) {
            refresh();
        }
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
