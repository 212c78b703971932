/*
 * Signs a user in, either by a network request or, when offline, against a locally stored account.
 * attemptLogin validates the two fields, then connect picks the path; a successful sign-in sets
 * the app context user and hands off to startMain. The fragment is retained, so syncing and
 * lastRequest carry across view rebuilds, which lets onCreateView reshow progress and lets doRetry
 * resend the same request after a timeout or switch warning.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.SignInRequest;
import com.ralmefen.app.service.response.SignInResponse;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ForgotPasswordActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;

public class SignInFragment extends Fragment {

	public static final String TAG = SignInFragment.class.getSimpleName();

	private EditText usernameField;
	private EditText passwordField;

	/**
	 * Created anew for each network sign-in in connect; onCreateView replaces it only once one
	 * already exists, binding the new one to the current activity.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * True while a request is in flight; either listener clears it and doRetry sets it again.
	 */
	private boolean syncing = false;
	/**
	 * The last request queued by connect, which doRetry resends unchanged.
	 */
	private Request lastRequest;
	/**
	 * Blocks attemptLogin from being re-entered while it runs; it is cleared again before the
	 * method returns.
	 */
	private boolean ignore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so lastRequest survives for a later retry. The
		// progress dialog is rebuilt in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_signin_old, container, false);

		usernameField = (EditText) v.findViewById(R.id.prompt_username);
		passwordField = (EditText) v.findViewById(R.id.prompt_password);

		Button signInButton = (Button) v.findViewById(R.id.action_sign_in);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		Button forgotPasswordButton = (Button) v.findViewById(R.id.action_forgot_password);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
				// Request code 50 is matched in onActivityResult.
				startActivityForResult(intent, 50);
			}
		});

		// Runs only once a dialog has existed; a fresh one is built for the new activity and
		// reshown if a request is still pending, e.g. after a rotation mid-request.
		if (progressDialog != null) {
			progressDialog = new ProgressDialog(getActivity());
			if (syncing) {
				progressDialog.show();
			}
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to the old view's window, so it is dismissed along with it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void attemptLogin() {
		if (ignore)
			return;

		ignore = true;

		usernameField.setError(null);
		passwordField.setError(null);

		// The username is trimmed but the password is kept as typed, so spaces count toward its
		// validity.
		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString();

		View focusView = null;
		boolean cancel = false;

		if (!User.isPasswordValid(password)) {
			passwordField.setError(getString(R.string.error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		// Checked after the password, so when both fields fail, focus lands on the username field
		// while both still show their errors.
		if (TextUtils.isEmpty(username)) {
			usernameField.setError(getString(R.string.error_field_required));
			focusView = usernameField;
			cancel = true;
		} else if (!User.isUsernameValid(username)) {
			usernameField.setError(getString(R.string.error_invalid_username));
			focusView = usernameField;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			// The keyboard is hidden only when input passed, so it stays up while the user
			// corrects errors.
			hideKeyboard();
			connect(username, password);
		}

		ignore = false;
	}

	private void hideKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void connect(String username, String password) {
		// Null when no account with this name is stored locally.
		final User usr = User.getAccountByName(username);

		// Offline sign-in is only possible for a stored account with a valid token
		if (NetworkUtils.isConnectToInternet() || usr == null || usr.isInvalidToken()) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			syncing = true;
			AppActivity.getContext().reset();

			SignInRequest request = new SignInRequest(new Response.Listener<SignInResponse>() {
				@Override
				public void onResponse(SignInResponse r) {
					syncing = false;
					progressDialog.dismiss();
					// 0 means success: the user is read back from local storage by the id the
					// response carries and becomes the current user. Unknown user and wrong
					// password each mark the matching field; any other code opens a generic error
					// dialog.
					switch (r.getError()) {
						case 0:
							progressDialog.dismiss();
							User usr = User.load(User.class, r.getUser().getId());
							AppActivity.getContext().setUser(usr);
							startMain(usr);
							break;
						case ApiError.UNKNOWN_USER_ERROR:
							usernameField.setError(getString(R.string.error_unknown_user));
							usernameField.requestFocus();
							break;
						case ApiError.INCORRECT_PASSWORD_ERROR:
							passwordField.setError(getString(R.string.error_incorrect_password));
							passwordField.requestFocus();
							break;
						default:
							ErrorDialog.show(getFragmentManager(), r.getError(), r.getErrorMessage());
							break;
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					syncing = false;
					progressDialog.dismiss();

					// Connectivity is checked again on failure; with no network only a toast is
					// shown and no dialog is offered.
					if (NetworkUtils.isConnectToInternet()) {
						// A timeout offers a retry dialog; a SwitchWarning offers a dialog whose
						// switch choice resends the request and whose negative choice does
						// nothing; any other error shows a network failure dialog.
						if (error instanceof TimeoutError) {
							retry();
						} else if(error instanceof SwitchWarning) {
							SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
								@Override
								public void onSwitch() {
									doRetry();
								}

								@Override
								public void onNegativeClick() {
								}
							});
						} else {
							NetworkFailedDialog.show(getFragmentManager());
						}
					} else {
						AppActivity.showToast(getString(R.string.not_connected));
					}
				}
			}, progressDialog);

			request.setUsername(username);
			request.setPassword(password);

			// Kept so a retry reuses the same username and password without reading the fields
			// again.
			lastRequest = request;
			Service.getNetworkService().addRequest(request);
		} else {
			// Offline path: reached only without connectivity, for a stored account with a valid
			// token, so the password is checked locally and no request is sent.
			if (!usr.checkPassword(password)) {
				passwordField.setError(getString(R.string.error_incorrect_password));
				passwordField.requestFocus();
			} else {
				AppActivity.getContext().setUser(usr);
				startMain(usr);
			}
		}
	}

	private void retry() {
		TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
			@Override
			public void onRetryClick() {
				doRetry();
			}
		});
	}

	private void doRetry() {
		// Reuses the dialog and request that connect set, since doRetry is reached only from that
		// request's error listener.
		progressDialog.show();
		syncing = true;
		Service.getNetworkService().addRequest(lastRequest);
	}

	private void startMain(User user) {
		Intent intent = new Intent(getActivity(), MainActivity.class);

		Bundle bundle = new Bundle();
		// The signed-in account id travels as the usr_id extra.
		bundle.putLong("usr_id", user.getId());
		intent.putExtras(bundle);

		startActivity(intent);
		// The host activity is finished so that Back does not return to sign-in.
		getActivity().finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the forgot-password screen shows the long confirmation
		// toast; a cancel is ignored.
		if (requestCode == 50 && resultCode == Activity.RESULT_OK) {
			AppActivity.showToast("Solicitud enviada. Por favor, revice su correo.", Toast.LENGTH_LONG);
		}
	}
}
