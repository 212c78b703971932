/*
 * Shows one competition's header HTML in a WebView and offers a button that opens ProActivity for
 * that competition and user. Both entities are loaded in onCreate from the fragment_id and usr_id
 * arguments, so both arguments are required.
 */
package com.ralmefen.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.activity.ProActivity;

public class ViewerFragment extends Fragment {

	private CompetitionEntity race;
	private WebView viewer;
	private User usr;

	private boolean isLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		race = CompetitionEntity.load(CompetitionEntity.class,
				getArguments().getLong("fragment_id"));
		usr = User.load(User.class, getArguments().getLong("usr_id"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		viewer = (WebView) v.findViewById(R.id.viewer);
		viewer.getSettings().setDefaultTextEncodingName("utf-8");

		Button touch = (Button) v.findViewById(R.id.touch);
		touch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// ProActivity receives the competition id, the user id and the promotion flag,
				// under request code 95.
				bundle.putLong("competition_id", race.getId());
				bundle.putLong("usr_id", usr.getId());
				bundle.putBoolean("is_pro", race.isPromotion());

				Intent intent = new Intent(getActivity(), ProActivity.class);
				intent.putExtras(bundle);

				startActivityForResult(intent, 95);
			}
		});
		touch.setVisibility(View.VISIBLE);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!isLoaded)
			isLoaded = true;

		// The header is reloaded on every resume, so changes made elsewhere show when the user
		// returns.
		String html = race.getHeaderHTML();

		// With a null base URL, the WebView loads the content as about:blank.
		viewer.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
