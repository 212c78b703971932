/*
 * Entry screen offering sign-in, account creation and, in debuggable builds only, a connection
 * settings screen. It shows the app version and adds a trailing b on beta builds. The fragment is
 * retained across configuration changes, and each button only starts the matching activity.
 */
package com.ralmefen.app.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.ui.activity.ConnectionSettingActivity;
import com.ralmefen.app.ui.activity.CreateAccountActivity;
import com.ralmefen.app.ui.activity.SignInActivity;
import com.ralmefen.app.ui.dialog.ProgressDialog;

public class WelcomeFragment extends Fragment {

	public static final String TAG = WelcomeFragment.class.getSimpleName();

	TextView version;

	Button toLoginButton;
	Button toCreateAccount;
	ImageButton mCogButton;

	protected ProgressDialog progressDialog;
	private BroadcastReceiver receiver;
	private Request lastRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_welcome, container, false);

		version = (TextView) v.findViewById(R.id.version);
		// For version 2.3 this yields v2.3 on a release build and v2.3b on a beta build.
		version.setText(String.format(AppActivity.isBetaVersion() ? "v%sb" : "v%s", AppActivity.version()));

		mCogButton = (ImageButton) v.findViewById(R.id.cog);
		// When the build is not debuggable, the button is hidden entirely, not just disabled.
		mCogButton.setVisibility(AppActivity.isDebuggable() ? View.VISIBLE : View.GONE);
		mCogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2NetworkSettings();
			}
		});

		toLoginButton = (Button) v.findViewById(R.id.action_to_sign_in);
		toLoginButton.setText(getString(R.string.action_sign_in_short));
		toLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2SignIn();
			}
		});

		toCreateAccount = (Button) v.findViewById(R.id.action_to_create_account);
		toCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2CreateAccount();
			}
		});

		return v;
	}

	private void go2NetworkSettings() {
		Intent intent = new Intent(getActivity(), ConnectionSettingActivity.class);
		// The welcome activity stays open, so Back from settings returns here.
		startActivity(intent);
	}

	private void go2SignIn() {
		Intent intent = new Intent(getActivity(), SignInActivity.class);
		startActivity(intent);
		// Finishing the host means Back from sign-in does not return to this screen;
		// go2CreateAccount does the same.
		getActivity().finish();
	}

	private void go2CreateAccount() {
		Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
		startActivity(intent);
		getActivity().finish();
	}
}
