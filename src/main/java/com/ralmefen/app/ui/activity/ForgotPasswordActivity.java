/*
 * Collects an email address, checks it with ContactString.isMailValid and sends it as a
 * ForgotPasswordRequest through Service.getNetworkService(). A progress dialog stays open while
 * the request runs. A response with error 0 returns RESULT_OK and closes the screen, and any other
 * code or failure shows a toast. A timeout offers a dialog whose retry calls submit() again. Up
 * returns Action.RESULT_CANCELED, while back simply finishes.
 */
package com.ralmefen.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.ContactString;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.request.ForgotPasswordRequest;
import com.ralmefen.app.service.response.ApiResponse;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText mailField;
    private String mail;
    /**
     * Blocks re-entry into attemptSubmit while it runs. It is cleared at the end of the same call,
     * not when the network request completes.
     */
    private boolean ignore = false;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mailField = (EditText) findViewById(R.id.prompt_mail);

        Button submitButton = (Button) findViewById(R.id.action_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            setResult(Action.RESULT_CANCELED);
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void attemptSubmit() {
        if (ignore) return;

        ignore = true;
        // Clears the error from an earlier attempt so only the current validation result is shown.
        mailField.setError(null);
        // Kept in a field because submit() and every retry read mail rather than the text box.
        mail = mailField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (!ContactString.isMailValid(mail)) {
            mailField.setError(getString(R.string.error_invalid_mail));
            focusView = mailField;
            cancel = true;
        }

        // Invalid input moves focus to the field that shows the error, and nothing is sent.
        if (cancel) {
            focusView.requestFocus();
        } else {
            submit();
        }
        ignore = false;
    }

    private void submit() {
        // A new dialog is created for each submit, including each timeout retry, and both
        // listeners dismiss it first.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        ForgotPasswordRequest request = new ForgotPasswordRequest(new Response.Listener<ApiResponse>() {
            @Override
            public void onResponse(ApiResponse response) {
                progressDialog.dismiss();
                // Only error code 0 counts as success; for example, error 1 shows a toast and
                // keeps the screen open.
                switch (response.getError()) {
                    case 0:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default:
                        AppActivity.showToast("Error!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // No connection gets its own toast, a timeout offers a retry, and any other
                // VolleyError gets a generic toast.
                if (error instanceof NoConnectionError) {
                    AppActivity.showToast(getString(R.string.not_connected));
                } else if (error instanceof TimeoutError) {
                    TimeoutDialog.show(getSupportFragmentManager(),
                            new TimeoutDialog.OnClickListener() {
                                @Override
                                public void onRetryClick() {
                                    // Resends with the same stored mail without validating it
                                    // again.
                                    submit();
                                }
                            });
                } else {
                    AppActivity.showToast("Error!");
                }
            }
        });
        request.setMail(mail);
        // The request is only queued here; the listeners run later with the outcome.
        Service.getNetworkService().addRequest(request);
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller receives the activity's default result.
        finish();
    }
}
