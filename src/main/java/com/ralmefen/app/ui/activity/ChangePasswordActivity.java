/*
 * Lets the signed-in user change their password after the current password, the new one and its
 * confirmation are checked locally. On submit it builds a RequestList that always ends with a
 * ChangePasswordRequest; on a mobile connection, races, messages, user stats, offers info and
 * contacts requests go first. The list is sent to the network service while a progress dialog
 * shows. A connectivity receiver swaps the form for an offline view whenever connectivity changes,
 * and failures lead to retry, switch, error or force-exit dialogs.
 */
package com.ralmefen.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.ralmefen.app.service.request.ChangePasswordRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.ApiResponseWithId;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * While true, attemptSubmit returns at once; it is set on entry and cleared at the end of each
     * run.
     */
    private boolean ignore = false;
    private User usr;
    private EditText passwordField;
    private EditText newPasswordField;
    private EditText confirmNewPasswordField;
    /**
     * Kept as a field because submit reads it when building the change request.
     */
    private String newPassword;
    private ProgressDialog progressDialog;
    /**
     * Remembers the last RequestList sent, so doRetry can resend the same list with its listeners
     * and the new password.
     */
    private Request lastRequest;
    private View mFormView;
    private View mOfflineView;
    /**
     * Registered in onCreate and unregistered in onDestroy; every connectivity broadcast
     * re-evaluates which view is shown.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    /**
     * Either view may be absent from the layout, hence the null checks; when both exist, exactly
     * one of them is visible.
     */
    private void updateUI() {
        boolean connected = NetworkUtils.isConnectToInternet();
        if (mFormView != null) {
            mFormView.setVisibility(connected ? View.VISIBLE : View.GONE);
        }
        if (mOfflineView != null) {
            mOfflineView.setVisibility(!connected ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFormView = findViewById(R.id.form);
        mOfflineView = findViewById(R.id.offline);

        // The current user is read once here and then used to check the old password and to flag
        // an invalid token.
        usr = AppActivity.getContext().getCurrentUser();

        passwordField = (EditText) findViewById(R.id.prompt_password);
        newPasswordField = (EditText) findViewById(R.id.prompt_new_password);
        confirmNewPasswordField = (EditText) findViewById(R.id.prompt_confirm_new_password);

        Button button = (Button) findViewById(R.id.action_submit);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
        // updateUI runs once before the receiver is registered, so the right view shows even
        // before any broadcast arrives.
        updateUI();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This must match the registration in onCreate so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    /**
     * Intenta cambiar la contraseña con los datos introducidos del cuestionario
     */
    public void attemptSubmit() {
        if (ignore) {
            return;
        } else {
            ignore = true;
        }
        // Clearing old errors first means only problems found in this attempt are shown.
        passwordField.setError(null);
        newPasswordField.setError(null);
        confirmNewPasswordField.setError(null);

        // contraseñas introducidas por el usuario
        String password = passwordField.getText().toString();
        newPassword = newPasswordField.getText().toString();
        String confirmNewPassword = confirmNewPasswordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // comprobación de las contraseñas
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!usr.checkPassword(password)) {
            passwordField.setError(getString(R.string.error_incorrect_password));
            focusView = passwordField;
            cancel = true;
        }

        if (!User.isPasswordValid(newPassword)) {
            newPasswordField.setError(getString(R.string.error_invalid_password));
            focusView = newPasswordField;
            cancel = true;
        }

        // Matching is exact and case-sensitive through String.equals.
        if (!newPassword.equals(confirmNewPassword)) {
            confirmNewPasswordField.setError(getString(R.string.error_password_no_match));
            focusView = confirmNewPasswordField;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            submit();
        }

        ignore = false;
    }

    private void submit() {
        // A new dialog is created for each submission and also handed to the RequestList.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();

        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                progressDialog.dismiss();
                // Error codes for the whole list: 0 needs no action in this listener. An invalid
                // token marks the user and forces an exit. An information code shows the server
                // message as a toast. Any other code opens an error dialog with the code and
                // message.
                switch (response.getError()) {
                    case 0:
                        break;
                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                        // The flag is saved before the force-exit dialog appears.
                        usr.setInvalidToken(true);
                        usr.save();
                        ForceExitDialog.show(getSupportFragmentManager());
                        break;
                    case ApiError.INFORMATION_TOAST:
                        AppActivity.showToast(response.getErrorMessage());
                        break;
                    default:
                        ErrorDialog.show(getSupportFragmentManager(), response.getError(), response.getErrorMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Transport errors are examined only when the device is connected; offline, the
                // user just gets a not-connected toast.
                if (NetworkUtils.isConnectToInternet()) {
                    // A timeout offers a retry. A SwitchWarning offers a switch whose confirmation
                    // resends the same list, while its negative choice does nothing. Any other
                    // error shows a network failure dialog.
                    if (error instanceof TimeoutError) {
                        retry();
                    } else if (error instanceof SwitchWarning) {
                        SwitchDialog.show(getSupportFragmentManager(), new SwitchDialog.OnClickListener() {
                            @Override
                            public void onNegativeClick() {

                            }

                            @Override
                            public void onSwitch() {
                                doRetry();
                            }
                        });
                    } else {
                        NetworkFailedDialog.show(getSupportFragmentManager());
                    }
                } else {
                    AppActivity.showToast(getString(R.string.not_connected));
                }
            }
        }, progressDialog);

        ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(new Response.Listener<ApiResponseWithId>() {
            @Override
            public void onResponse(ApiResponseWithId response) {
                // Any nonzero code shows a generic error toast and keeps the screen open; 0
                // returns RESULT_OK and closes it.
                switch (response.getError()) {
                    case 0:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default:
                        AppActivity.showToast(getString(R.string.error));
                }
            }
        });
        changePasswordRequest.setNewPassword(newPassword);

        // Si nos conectamos por telefono, pedimos todos los datos
        if (NetworkUtils.isConnectedByMobile()) {
            requestList.addRequest(new RacesRequest(null));
            requestList.addRequest(new MessagesRequest(null));
            requestList.addRequest(new UserStatsRequest(null));
            // This local user shadows the field and is fetched again from the app context; the
            // offers request is added only when the user has offers.
            User usr = AppActivity.getContext().getCurrentUser();
            if (!usr.isOfferEmpty()) {
                requestList.addRequest(new OffersInfoRequest(usr.getOffers(), null));
            }
            requestList.addRequest(new ContactsRequest(null));
        }

        // The change request is always added last.
        requestList.addRequest(changePasswordRequest);

        lastRequest = requestList;

        Service.getNetworkService().addRequest(requestList);
    }

    private void retry() {
        TimeoutDialog.show(getSupportFragmentManager(), new TimeoutDialog.OnClickListener() {

            @Override
            public void onRetryClick() {
                doRetry();
            }

        });
    }

    /**
     * Reuses the dialog from submit and the stored lastRequest, so it must run only after submit
     * has been called at least once.
     */
    private void doRetry() {
        progressDialog.show();
        Service.getNetworkService().addRequest(lastRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        // The up button reports RESULT_CANCELED, while back only finishes and leaves whatever
        // result was already set; neither submits anything.
        if (item.getItemId() == android.R.id.home) {
            setResult(Action.RESULT_CANCELED);
            finish();
            rc = true;
        }
        return rc ? rc : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
