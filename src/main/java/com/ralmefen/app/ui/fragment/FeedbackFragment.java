/*
 * Lets the user type a message and emails it over SMTP to two recipients read from the app
 * settings, using host, port and credentials from the same settings. The layout shows either the
 * form or an offline panel. updateUI picks one from the current connection state, and a
 * connectivity broadcast receiver, registered in onAttach and unregistered in onDetach, calls it
 * again whenever the network changes. Submitting a non-empty message hides the keyboard and hands
 * the text to a background task. The task's integer result decides, back on the UI thread, whether
 * the field is cleared and which toast appears.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.nav.AbstractFragment;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class FeedbackFragment extends AbstractFragment {
    private EditText mContentText;
    private Button mSubmit;
    private View mFormView;
    private View mOfflineView;
    /**
     * Returned by getSimpleTag as this fragment's identifying tag.
     */
    public static final String TAG = FeedbackFragment.class.getSimpleName();
    // Toggles the form and offline views whenever connectivity changes
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps this fragment and its receiver field across configuration
        // changes, while onAttach and onDetach still run for each new host activity, so the
        // receiver registration follows the current activity.
        setRetainInstance(true);
    }

    /**
     * A connectivity broadcast can arrive before onCreateView has found these views, hence the
     * null checks; once both exist, exactly one of them is visible.
     */
    private void updateUI() {
        boolean connected = NetworkUtils.isConnectToInternet();

        if (null != mFormView) {
            mFormView.setVisibility(connected ? View.VISIBLE : View.GONE);
        }

        if (null != mOfflineView) {
            mOfflineView.setVisibility(!connected ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feedback, container, false);

        mContentText = (EditText) v.findViewById(R.id.report_content);
        mSubmit = (Button) v.findViewById(R.id.action_submit);
        mFormView = v.findViewById(R.id.form);
        mOfflineView = v.findViewById(R.id.offline);

        mSubmit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input does nothing at all: no keyboard change, no task and no
                        // toast.
                        if (!TextUtils.isEmpty(mContentText.getText())) {
                            hideKeyboard();

                            // The text is read here on the UI thread and passed as the task's only
                            // argument, so the background code never reads the EditText.
                            String messageBody = mContentText.getText().toString();
                            AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
                                @Override
                                protected Integer doInBackground(String... text) {
                                    // Any exception while building or sending the message becomes
                                    // -1 and success becomes 0; onPostExecute branches on exactly
                                    // these two values.
                                    try {
                                        Authenticator auth = new Authenticator() {
                                            @Override
                                            protected PasswordAuthentication getPasswordAuthentication() {
                                                return new PasswordAuthentication(
                                                        Service.getSettings().getUsername(),
                                                        Service.getSettings().getPassword());
                                            }
                                        };

                                        // System.getProperties returns the JVM-wide properties
                                        // object itself, so these entries are set process-wide and
                                        // remain for any later reader.
                                        Properties props = System.getProperties();
                                        props.put("mail.transport.protocol", "smtp");
                                        // With implicit SSL off and STARTTLS on, JavaMail opens a
                                        // plain connection on the configured port and upgrades it
                                        // when the server offers STARTTLS.
                                        props.put("mail.smtp.ssl.enable", "false");
                                        props.put("mail.smtp.starttls.enable", "true");
                                        props.put("mail.smtp.host", Service.getSettings().getSMTPHostname());
                                        props.put("mail.smtp.user", Service.getSettings().getUsername());
                                        props.put("mail.smtp.password", Service.getSettings().getPassword());
                                        props.put("mail.smtp.port", Service.getSettings().getSMTPPort());
                                        props.put("mail.smtp.auth", Service.getSettings().isSMTPAuth());

                                        // The authenticator hands JavaMail the settings' username
                                        // and password whenever the session asks for credentials,
                                        // which happens when mail.smtp.auth is enabled.
                                        Session session = Session.getDefaultInstance(props, auth);
                                        MimeMessage message = new MimeMessage(session);
                                        message.setFrom(new InternetAddress(Service.getSettings().getFrom()));
                                        // Both addresses are TO recipients; a malformed address
                                        // makes the InternetAddress constructor throw, and the
                                        // task then reports failure.
                                        message.addRecipient(Message.RecipientType.TO, new InternetAddress(Service.getSettings().getDeveloper1()));
                                        message.addRecipient(Message.RecipientType.TO, new InternetAddress(Service.getSettings().getDeveloper2()));
                                        message.setSubject("App feedback");

                                        MimeBodyPart messageBody = new MimeBodyPart();
                                        // The typed message, text[0], forms the final line of the
                                        // plain-text body.
                                        messageBody.setText(String.format("Form: %s (%s)\n%s\n%s",
                                                usr.toString(), usr.getUsername(), usr.getContactsString(),
                                                text[0]));

                                        MimeMultipart multipart = new MimeMultipart();
                                        multipart.addBodyPart(messageBody);
                                        message.setContent(multipart);

                                        // connect uses the host, port and credentials from the
                                        // session properties. The finally block closes the
                                        // transport even when sending throws, and that exception
                                        // still reaches the outer catch.
                                        Transport transport = session.getTransport();
                                        try {
                                            transport.connect();
                                            transport.sendMessage(message, message.getAllRecipients());
                                        } finally {
                                            transport.close();
                                        }

                                        return 0;
                                    } catch (Exception ex) {
                                        return -1;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Integer error) {
                                    // On success the field is cleared so the same text is not sent
                                    // twice; on failure it is kept so the user can resend it.
                                    if (error == 0) {
                                        mContentText.setText("");
                                        AppActivity.showToast("Mensaje enviado");
                                    } else {
                                        AppActivity.showToast("Error al enviar el mensaje");
                                    }
                                }
                            };

                            task.execute(messageBody);
                        }
                    }
                }
        );

        updateUI();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each platform connectivity broadcast reruns updateUI through the receiver.
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pairs with the registration in onAttach on the same host activity, so the activity stops
        // delivering broadcasts to this fragment.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Closes the soft keyboard for whichever view has focus; with nothing focused there is no
     * window token, so nothing is done.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();

        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_feedback_section;
    }

    @Override
    public String getSimpleTag() {
        return TAG;
    }
}
