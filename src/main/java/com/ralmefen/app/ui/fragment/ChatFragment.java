/*
 * Shows the conversation between two users named by the fragment arguments, lets the user select
 * and delete messages from a sliding bottom toolbar, and sends new text. Sending builds a
 * RequestList for the network service; on mobile data the list also carries a full sync batch, and
 * with no receiver the text is also emailed as feedback on a worker thread. While resumed, the
 * fragment is a timer listener whose runs queue a silent sync, and the menu sync action queues the
 * same batch with a progress dialog and error dialogs. The fields syncing, progressDialog and
 * lastRequest link user-triggered requests to their retries.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.SendMessageRequest;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.response.SendMessageResponse;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.MessagesActivity;
import com.ralmefen.app.ui.adapter.MessagesAdapter;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.MyRecyclerScroll;
import com.ralmefen.app.ui.util.SelectableHelper;

import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Serves as the adapter's selection listener, which opens and closes the bottom toolbar, and as
 * the activity's timer listener, whose runTask queues a background sync.
 */
public class ChatFragment extends Fragment
    implements SelectableHelper.SelectionListener,
    AppActivity.TimerTaskListener {


    /**
     * Character limit when u2 is set. It is used both as the input filter length and as the base
     * of the remaining-characters counter.
     */
    private static int MAX_LENGTH = 135;
    /**
     * Character limit when u2 is null, meaning the message goes to the system as feedback.
     */
    private static int MAX_FEEDBACK = 1000;

    // UI Widget
    private RecyclerView mMessagesView;
    /**
     * Shown only while the adapter has zero items. It is recomputed after each reload.
     */
    private TextView mEmptyView;
    /**
     * Shows the characters left, computed as the limit minus the current input length.
     */
    private TextView mCharsText;
    /**
     * Shows how many messages are selected. onItemsChanged sets it.
     */
    private TextView mRemoveBubbleText;
    private EditText mInputText;
    private ImageButton mCancelButton;
    /**
     * Selection toolbar. It is slid on and off screen by translation in open and close.
     */
    private FrameLayout mToolbarBottom;
    private Button mRemoveButton;

    // UI
    private ProgressDialog progressDialog;

    // Var
    private MessagesAdapter adapter;
    /**
     * True while a send or manual sync is pending. onCreateView shows the rebuilt progress dialog
     * again only when this is set, and the request listeners clear it.
     */
    private boolean syncing = false;
    /**
     * Last list queued by sendMessage or requestMessagesByNauta, which doRetry resubmits. Timer
     * syncs from requestMessages never set it.
     */
    private Request lastRequest;
    private LinearLayoutManager mLayoutManager;
    /**
     * Whether the toolbar is open. Only open and close change it, apart from the reset in
     * onCreateView.
     */
    private boolean visible;

    /**
     * When true, gotoMessages only finishes the activity and does not start MessagesActivity.
     */
    private boolean msgActivityInStack;

    protected User u1;
    /**
     * A null u2 is treated as the system: the title becomes the system string, the limit becomes
     * MAX_FEEDBACK, and sends also go out by email.
     */
    protected User u2;


    public ChatFragment() {

        visible = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A retained instance keeps adapter, selection, syncing and lastRequest across
        // configuration changes. onCreate runs once, while onCreateView runs again for each new
        // activity.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // If an argument is missing, the id -1 is passed to User.load.
        u1 = User.load(User.class, bundle.getLong("u1", -1));
        u2 = User.load(User.class, bundle.getLong("u2", -1));

        msgActivityInStack = bundle.getBoolean("msg_act_in_stack", false);

        // Created once per instance. Because the instance is retained, a selection made before a
        // rotation is still present when the view is rebuilt.
        adapter = new MessagesAdapter(u1, u2, null);
        adapter.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(
            R.layout.fragment_messenger, container, false);

        mMessagesView = (RecyclerView) v.findViewById(R.id.items);
        mEmptyView = (TextView) v.findViewById(R.id.empty);
        mCharsText = (TextView) v.findViewById(R.id.chars);
        mInputText = (EditText) v.findViewById(R.id.text);
        ImageButton mSubmitButton = (ImageButton) v.findViewById(R.id.action_submit);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mCancelButton = (ImageButton) v.findViewById(R.id.action_cancel);
        mRemoveBubbleText = (TextView) v.findViewById(R.id.bubble);
        mRemoveButton = (Button) v.findViewById(R.id.action_remove);

        // Selection toolbar starts hidden below the screen
        mToolbarBottom.setVisibility(View.GONE);
        // Offsetting by exactly the toolbar height places it just below the bottom edge. open
        // animates the offset back to 0.
        mToolbarBottom.setTranslationY(
            getResources().getDimensionPixelSize(R.dimen.toolbar_height));
        // A new view starts hidden. A selection left in the retained adapter therefore reopens the
        // toolbar through onItemsChanged.
        visible = false;
        if (adapter.getSelectedItemsCount() > 0)
            onItemsChanged(adapter.getSelectedItemsCount());

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drops the selection without deleting any message.
                adapter.clearSelection();
            }
        });

        mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every selected message is deleted from storage. reload then rebuilds the list,
                // and the empty view is recomputed because the list may now be empty.
                List<Message> messages = adapter.getSelectedItems();

                int size = messages.size();
                for (int i = 0; i < size; i++) {

                    Message msg = messages.get(i);
                    msg.delete();
                }

                adapter.reload();
                mEmptyView.setVisibility((adapter.getItemCount() == 0 ?
                    View.VISIBLE : View.GONE));

                // The scroll is posted so it runs after the RecyclerView has laid out the reloaded
                // data.
                mMessagesView.post(new Runnable() {
                    @Override
                    public void run() {

                        mMessagesView.smoothScrollToPosition(adapter.getItemCount());
                    }
                });

                // The toolbar is closed directly here, without waiting for a selection callback.
                close();
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity());

        mMessagesView.setLayoutManager(mLayoutManager);

        // The toolbar reopens on show only while something is selected. hide closes it whenever it
        // is open, so scrolling can tuck it away without losing the selection.
        mMessagesView.addOnScrollListener(new MyRecyclerScroll() {

            @Override
            public void show() {

                if (!visible && adapter.getSelectedItemsCount() > 0) {
                    open();
                }
            }

            @Override
            public void hide() {

                if (visible) {
                    close();
                }
            }
        });

        mMessagesView.setAdapter(adapter);

        mEmptyView.setVisibility((adapter.getItemCount() == 0 ?
            View.VISIBLE : View.GONE));

        // Starting value, for example "quedan 135" with a receiver or "quedan 1000" for feedback.
        mCharsText.setText(String.format("Mensaje (quedan %d caracteres)",
            (u2 == null ? MAX_FEEDBACK : MAX_LENGTH)));

        // Feedback to the system (no receiver) allows longer texts
        mInputText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter((u2 == null ? MAX_FEEDBACK : MAX_LENGTH))
        });

        // Recomputed on every edit: with a receiver, 20 typed characters leave 135 - 20 = 115. The
        // length filter stops the input at the limit, so the count never goes below zero.
        mInputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                mCharsText.setText(String.format("Mensaje (quedan %d caracteres)",
                    (u2 == null ? MAX_FEEDBACK : MAX_LENGTH) - s.length()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before validation, so it closes even when the toast
                // rejects empty input.
                hideKeyboard();

                String text = mInputText.getText().toString();
                // Only a zero-length string is rejected. Whitespace-only text is sent.
                if (text.isEmpty()) {
                    AppActivity.showToast("Entre texto");
                }
                else {

                    // u2 may be null here, which selects the feedback path in sendMessage.
                    sendMessage(u2, text);
                }
            }
        });

        getActivity().setTitle(u2 == null ? getString(R.string.system) : u2.getFirstName());

        // A dialog is rebuilt for the new activity only if one existed before, that is, after a
        // send or manual sync. It is shown only while that request is still pending.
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
        // The dialog is dismissed with the view so its window does not outlive the view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The action view is set again on each prepare, so the count and click listener are
        // refreshed whenever the menu is invalidated.
        MenuItem item = menu.findItem(R.id.nav_notification);
        MenuItemCompat.setActionView(item, R.layout.feed_update_count);
        View view = MenuItemCompat.getActionView(item);

        TextView mBubbleText = (TextView)view.findViewById(R.id.notif_count);
        // With n = 3 the item is shown with "3". With n = 0 both the item and the bubble are
        // hidden.
        int n = Message.count(u1, u2);

        item.setVisible(n > 0);

        if (n > 0) {
            mBubbleText.setText(String.valueOf(n));
        }

        mBubbleText.setVisibility(n == 0 ? View.GONE : View.VISIBLE);

        // A custom action view receives clicks itself and does not route them to
        // onOptionsItemSelected, so it needs its own listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gotoMessages();
            }
        });
    }

    /**
     * Marks the pair's messages hidden, optionally opens the message list for u1, and always
     * finishes the hosting activity with RESULT_OK.
     */
    private void gotoMessages() {

        Message.hideAll(u1, u2);

        if (!msgActivityInStack) {

            Intent intent = new Intent(getActivity(), MessagesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("usr_id", u1.getId());
            intent.putExtras(bundle);
            startActivityForResult(intent, 212);
        }

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // Only the sync item is handled here. It starts the manual sync that shows a progress
        // dialog.
        if (item.getItemId() == R.id.action_sync) {
            requestMessagesByNauta();
            result = true;
        }
        else {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Per-item changes need no handling here; the toolbar reacts to the total count in
     * onItemsChanged.
     */
    @Override
    public void onSelected(int position, boolean selected) {

    }

    /**
     * Going from 0 to 1 selected opens the toolbar, 1 to 2 only updates the bubble, and 1 to 0
     * closes it.
     */
    @Override
    public void onItemsChanged(int itemsCount) {

        if (itemsCount > 0 && !visible) {

            open();
        }
        else if (itemsCount == 0 && visible) {

            close();
        }

        mRemoveBubbleText.setText(String.valueOf(itemsCount));
    }

    @Override
    public void onClearSelection() {
        close();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On the first attach onCreate has not run yet and registers the listener itself; a
        // retained instance reattaching after rotation registers it again here.
        if (adapter != null) {
            adapter.addListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pairs with the addListener in onCreate or onAttach, so a detached instance stops
        // receiving selection callbacks.
        adapter.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so timer syncs run only while the fragment
        // is resumed.
        AppActivity.getContext().addTimerListener(this);

        // On each resume the list scrolls toward the end, where the newest messages are.
        mMessagesView.post(new Runnable() {
            @Override
            public void run() {

                mMessagesView.smoothScrollToPosition(adapter.getItemCount());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        AppActivity.getContext().removeTimerListener(this);
    }

    /**
     * Updates the adapter and scrolls to the end. The sync callbacks call it only while the
     * fragment is resumed, because it touches the views.
     */
    public void refresh() {

        adapter.update();

        mMessagesView.post(new Runnable() {
            @Override
            public void run() {

                mMessagesView.smoothScrollToPosition(adapter.getItemCount());
            }
        });
    }

    @Override
    public void runTask() {

        // Each timer run queues the silent sync batch, with no dialog and no retry.
        requestMessages();
    }

    @Override
    public long ticksPerRun() {
        return 2;
    }

    private void open() {

        // The toolbar is made visible before the slide so the animation can be seen.
        mToolbarBottom.setVisibility(View.VISIBLE);

        // ANIMATE
        mToolbarBottom.animate()
            .translationY(0)
            .setInterpolator(new AccelerateInterpolator(2))
            .start();

        // The flag is set at once rather than when the animation ends, so a show or hide arriving
        // mid-animation already sees the new state.
        visible = true;
    }

    /**
     * Slides the toolbar down by its height. It stays VISIBLE but off screen, so open only needs
     * to animate it back.
     */
    private void close() {

        // ANIMATE
        mToolbarBottom.animate()
            .translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
            .setInterpolator(new DecelerateInterpolator(2))
            .start();

        visible = false;
    }

    private void hideKeyboard() {

        // If no view has focus, there is no window token to use and nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {

            InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows a progress dialog, builds a RequestList with a batch listener and an error listener,
     * appends the send request last, stores the list in lastRequest for retries, and queues it. A
     * null usr leaves the request without a receiver and also emails the text.
     */
    public void sendMessage(final User usr, String text) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        syncing = true;

        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList responses) {

                // Every batch outcome clears syncing and dismisses the dialog. Code 0 does nothing
                // more, INFORMATION_TOAST shows the server message, the token error marks the
                // current user and forces an exit, and any other code opens ErrorDialog.
                syncing = false;
                progressDialog.dismiss();

                switch (responses.getError()) {

                    case 0:
                        //ok
                        break;

                    case ApiError.INFORMATION_TOAST:

                        AppActivity.showToast(responses.getErrorMessage());
                        break;

                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:

                        // Token invalido...!
                        AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                        AppActivity.getContext().getCurrentUser().save();

                        ForceExitDialog.show(getFragmentManager());
                        break;

                    default:

                        ErrorDialog.show(getFragmentManager(),
                            responses.getError(), responses.getErrorMessage());
                        break;
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Transport failures while online are split three ways: a timeout offers a retry
                // dialog, a SwitchWarning offers a dialog whose switch choice resubmits
                // lastRequest, and anything else shows a network failure dialog. When offline,
                // only a toast is shown.
                syncing = false;
                progressDialog.dismiss();

                if (NetworkUtils.isConnectToInternet()) {

                    if (error instanceof TimeoutError) {

                        retry();
                    } else if (error instanceof SwitchWarning) {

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

        SendMessageRequest sendMsgRequest = new SendMessageRequest(
            new Response.Listener<SendMessageResponse>() {
                @Override
                public void onResponse(SendMessageResponse response) {

                    // Runs for the send request itself. On 0 the list is reloaded, the input
                    // cleared and the view scrolled. Any other code shows a generic toast and
                    // keeps the typed text so it can be sent again.
                    switch (response.getError()) {

                        case 0: {

                            adapter.reload();

                            mInputText.setText("");

                            mEmptyView.setVisibility((adapter.getItemCount() == 0 ?
                                View.VISIBLE : View.GONE));

                            mMessagesView.post(new Runnable() {
                                @Override
                                public void run() {

                                    mMessagesView.smoothScrollToPosition(adapter.getItemCount());
                                }
                            });

                            progressDialog.dismiss();
                            break;
                        }

                        default: {

                            AppActivity.showToast("Error");
                            break;
                        }
                    }
                }
            });

        sendMsgRequest.setText(text);

        if (usr != null) {

            sendMsgRequest.setUser(usr);
        }

        // On mobile data, bundle a full sync with the send
        if (NetworkUtils.isConnectedByMobile()) {

            // Only on mobile data is the sync batch bundled: races, messages, user stats, offers
            // when the user has any, then contacts. On other connections only the send request is
            // queued.
            requestList.addRequest(new RacesRequest(null));
            requestList.addRequest(new MessagesRequest(
                new Response.Listener<MessagesResponse>() {
                    @Override
                    public void onResponse(MessagesResponse response) {

                        // The response can arrive after the fragment is detached, so the activity
                        // is checked first. Invalidating the menu reruns onPrepareOptionsMenu,
                        // which recounts the messages.
                        if (getActivity() != null) {

                            getActivity().invalidateOptionsMenu();
                        }
                    }
                })
            );
            requestList.addRequest(new UserStatsRequest(null));

            User user = AppActivity.getContext().getCurrentUser();
            if (!user.isOfferEmpty()) {

                requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
            }

            requestList.addRequest(new ContactsRequest(null));
        }


        // Appended last, so in a mobile batch the send follows all the sync requests.
        requestList.addRequest(sendMsgRequest);

        if (usr == null) {

            // The email is started here, separately from the network batch, so it is sent whatever
            // the batch outcome.
            feedback(text);
        }

        // Kept so a timeout or switch dialog can resubmit the same list.
        lastRequest = requestList;

        Service.getNetworkService().addRequest(requestList);
    }



    /**
     * doInBackground runs the SMTP exchange on a worker thread and returns 0 or -1. onPostExecute
     * runs on the main thread and shows a toast only for -1.
     */
    private void feedback(final String messageBody) {

        // Send the feedback by e-mail on a worker thread
        new AsyncTask<String, Void, Integer>() {

            @Override
            protected Integer doInBackground(String... text) {

                int error;

                try {

                    // Supplies the username and password from the settings when the session asks
                    // for credentials.
                    Authenticator auth = new Authenticator() {

                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {

                            return new PasswordAuthentication(Service.getSettings().getUsername(),
                                Service.getSettings().getPassword());
                        }
                    };

                    // The SMTP settings are written into the JVM-wide system properties object,
                    // not a private copy.
                    Properties sysprop = System.getProperties();

                    sysprop.put("mail.transport.protocol", "smtp");
                    // No implicit TLS; the plain connection is upgraded with STARTTLS.
                    sysprop.put("mail.smtp.ssl.enable", "false");
                    sysprop.put("mail.smtp.starttls.enable", "true");
                    sysprop.put("mail.smtp.host", Service.getSettings().getSMTPHostname());
                    sysprop.put("mail.smtp.user", Service.getSettings().getUsername());
                    sysprop.put("mail.smtp.password", Service.getSettings().getPassword());
                    sysprop.put("mail.smtp.port", Service.getSettings().getSMTPPort());
                    sysprop.put("mail.smtp.auth", Service.getSettings().isSMTPAuth());

                    // getDefaultInstance returns the process-wide default session, which is
                    // created on the first call; later calls get that same session.
                    final Session session = Session.getDefaultInstance(sysprop, auth);

                    MimeMessage message = new MimeMessage(session);

                    message.setFrom(new InternetAddress(Service.getSettings().getFrom()));

                    // Both recipients come from the settings. An invalid address throws and ends
                    // in -1.
                    message.addRecipient(javax.mail.Message.RecipientType.TO,
                        new InternetAddress(Service.getSettings().getDeveloper1()));
                    message.addRecipient(javax.mail.Message.RecipientType.TO,
                        new InternetAddress(Service.getSettings().getDeveloper2()));

                    message.setSubject("App feedback");

                    MimeBodyPart messageBodyPart1 = new MimeBodyPart();

                    // The body is a line with u1's text form and username, then u1's contacts
                    // string, then the typed text.
                    messageBodyPart1.setText(String.format("Form: %s (%s)\n%s\n%s",
                        u1.toString(), u1.getUsername(), u1.getContactsString(), text[0]));

                    MimeMultipart multipart = new MimeMultipart();

                    multipart.addBodyPart(messageBodyPart1);


                    message.setContent(multipart);

                    // The transport type comes from mail.transport.protocol, which is set to smtp
                    // above.
                    Transport transport = session.getTransport();
                    transport.connect();

                    // The finally block closes the connection even when sending throws. The
                    // exception then reaches the outer catch.
                    try {

                        transport.sendMessage(message, message.getAllRecipients());
                    }
                    finally {

                        transport.close();
                    }

                    error = 0;
                }
                catch (Exception e) {

                    // Any failure (address, connect, auth or send) becomes -1, which onPostExecute
                    // reports.
                    error = -1;
                }

                return error;
            }

            @Override
            protected void onPostExecute(Integer error) {
                // Success is silent. Only a failure is reported.
                if (error != 0)
                    AppActivity.showToast("Error al enviar el mensaje");
            }

        }.execute(messageBody);
    }

    // ASYNC REQUEST
    public void requestMessages() {

        // Silent batch: no dialog, syncing is untouched, the list is not stored for retry, and the
        // progress argument is null. Errors are only logged, and only in debuggable builds.
        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList responses) {

                if (AppActivity.isDebuggable()) {

                    if (responses.getError() != 0) {

                        Log.e("Error " + responses.getError(), responses.getErrorMessage());
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (AppActivity.isDebuggable()) {

                    if (!NetworkUtils.isConnectToInternet()) {

                        Log.e("Error", "Not connected");
                    }
                    else if (error instanceof TimeoutError) {

                        Log.e("Timeout Error", "Message request error");
                    }
                    else if (error instanceof SwitchWarning) {

                        Log.e("Warning", "Switch network");
                    }
                    else {

                        Log.e("Error", String.valueOf(error.getMessage()));
                    }
                }


            }
        }, null);

        // Order: races, then messages, then offers if the user has any, then user stats, then
        // contacts.
        requestList.addRequest(new RacesRequest(null));
        requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
            @Override
            public void onResponse(MessagesResponse response) {

                // Only a successful response with at least one new message updates the menu count,
                // and it refreshes the list only while the fragment is resumed.
                if (response.getError() == 0) {


                    if (response.getNewMessages().size() > 0) {

                        if (getActivity() != null) {

                            getActivity().invalidateOptionsMenu();
                        }

                        if (isResumed()) {

                            refresh();
                        }
                    }
                }
            }
        }));

        User usr = AppActivity.getContext().getCurrentUser();
        if (!usr.isOfferEmpty()) {

            requestList.addRequest(new OffersInfoRequest(usr.getOffers(), null));
        }

        requestList.addRequest(new UserStatsRequest(null));
        requestList.addRequest(new ContactsRequest(null));

        Service.getNetworkService().addRequest(requestList);
    }

    // ASYNC REQUEST
    public void requestMessagesByNauta() {

        // Queues the same batch as requestMessages, but with a progress dialog, full error
        // handling and storage in lastRequest so the batch can be retried.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        syncing = true;

        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList responses) {

                syncing = false;
                progressDialog.dismiss();

                switch (responses.getError()) {

                    case 0:
                        //ok
                        break;

                    case ApiError.INFORMATION_TOAST:

                        AppActivity.showToast(responses.getErrorMessage());
                        break;

                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:

                        // Token invalido...!
                        AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                        AppActivity.getContext().getCurrentUser().save();

                        ForceExitDialog.show(getFragmentManager());
                        break;

                    default:

                        ErrorDialog.show(getFragmentManager(),
                            responses.getError(), responses.getErrorMessage());
                        break;
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                syncing = false;
                progressDialog.dismiss();

                if (NetworkUtils.isConnectToInternet()) {

                    if (error instanceof TimeoutError) {

                        retry();
                    } else if (error instanceof SwitchWarning) {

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

        requestList.addRequest(new RacesRequest(null));
        requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
            @Override
            public void onResponse(MessagesResponse response) {

                // The list and menu are left alone unless the response is successful and has new
                // messages.
                if (response.getError() == 0) {


                    if (response.getNewMessages().size() > 0) {

                        if (getActivity() != null) {

                            getActivity().invalidateOptionsMenu();
                        }

                        if (isResumed()) {

                            refresh();
                        }
                    }
                }
            }
        }));

        User usr = AppActivity.getContext().getCurrentUser();
        if (!usr.isOfferEmpty()) {

            requestList.addRequest(new OffersInfoRequest(usr.getOffers(), null));
        }

        requestList.addRequest(new UserStatsRequest(null));
        requestList.addRequest(new ContactsRequest(null));

        lastRequest = requestList;

        Service.getNetworkService().addRequest(requestList);
    }


    /**
     * Shows the timeout dialog. Choosing retry resubmits lastRequest through doRetry.
     */
    private void retry() {

        TimeoutDialog.show(getFragmentManager(),
            new TimeoutDialog.OnClickListener() {
                @Override
                public void onRetryClick() {

                    doRetry();
                }
            }
        );
    }

    private void doRetry() {

        // Reuses the dialog of the last user-triggered request; the list was built with that same
        // dialog, unless onCreateView has replaced it since.
        progressDialog.show();
        // syncing is set again so a view rebuilt during the retry shows the dialog. The list's
        // listeners clear it when the retry finishes.
        syncing = true;
        Service.getNetworkService().addRequest(lastRequest);
    }
}
