/*
 * Shows the user's received messages through ReceivedMessagesAdapter and opens ChatActivity on the
 * conversation of a tapped row. Selecting rows drives a bottom toolbar whose bubble shows the
 * count and whose remove button deletes the whole conversation of each selected message. While
 * resumed, the fragment is an AppActivity timer listener that queues a silent batch of sync
 * requests every 15 ticks. The sync menu action queues a similar batch with a progress dialog and
 * user-facing errors, and keeps the request for retries. The instance is retained, so the adapter,
 * its selection, syncing and lastRequest survive rotation, and onCreateView restores the toolbar
 * and dialog from them.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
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
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.adapter.MessageItemListener;
import com.ralmefen.app.ui.adapter.ReceivedMessagesAdapter;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.MyRecyclerScroll;
import com.ralmefen.app.ui.util.SelectableHelper;

import java.util.List;

public class MessagesFragment extends Fragment
        implements SelectableHelper.SelectionListener, AppActivity.TimerTaskListener {
    private ReceivedMessagesAdapter adapter;
    private TextView mEmptyView;
    private TextView mRemoveBubbleText;
    private ImageButton mCancelButton;
    private Button mRemoveButton;
    private FrameLayout mToolbarBottom;
    private boolean ignore = false;
    /**
     * True while the bottom toolbar is slid into view; open and close keep it in step so scroll
     * and selection callbacks don't run the same animation twice.
     */
    private boolean visible = false;
    protected User usr;
    private ProgressDialog progressDialog;
    /**
     * Set when a manual sync starts and cleared by either of its listeners; onCreateView reads it
     * to show the progress dialog again on a new view.
     */
    private boolean syncing = false;
    /**
     * The RequestList of the most recent manual sync; doRetry queues this same object again.
     */
    private Request lastRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true); // Keeps the adapter on rotation.

        usr = User.load(User.class, getArguments().getLong("usr_id", -1));

        // Built here rather than in onCreateView so the retained instance keeps the same adapter,
        // and with it the current selection, when the view is recreated.
        adapter = new ReceivedMessagesAdapter(usr, new MessageItemListener() {
            @Override
            public void onItemClick(long id) {
                show(id);
            }

            @Override
            public void onItemLongClick(long id) {

            }

            @Override
            public void onChecked(long id, boolean direction) {

            }
        });

        adapter.addListener(this);
    }

    private void show(long id) {
        Bundle bundle = new Bundle();
        long uid;

        // u1 is always the current user and u2 the other party. For example, a message from user 7
        // to the current user 3 gives u2 = 7, while one from 3 to 9 gives u2 = 9; if either end is
        // null, u2 is -1.
        bundle.putLong("u1", usr.getId());
        Message msg = Message.load(Message.class, id);
        if (msg.getFrom() == null || msg.getTo() == null)
            uid = -1;
        else if (!usr.equals(msg.getFrom()))
            uid = msg.getFrom().getId();
        else
            uid = msg.getTo().getId();
        bundle.putLong("u2", uid);
        bundle.putBoolean("msg_act_in_stack", true);

        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtras(bundle);
        // Request code 181 is the one onActivityResult matches before reloading the list.
        startActivityForResult(intent, 181);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked for every request code: a child that ended with FORCE_EXIT makes the host
        // activity finish with the same result, passing the exit on to whatever started it.
        if (resultCode == Action.FORCE_EXIT) {
            getActivity().setResult(Action.FORCE_EXIT);
            getActivity().finish();
        }
        if (requestCode == 181 && resultCode == Activity.RESULT_OK) {
            // The list is reloaded only when the chat returns RESULT_OK for this fragment's own
            // request.
            adapter.reload();
        }
    }

    // Bottom menu show animation
    private void open() {
        // Made visible first so the slide from its off-screen offset back to 0 can be seen.
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate()
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
        visible = true;
    }

    // Bottom menu hide animation
    private void close() {
        // Slides down by toolbar_height, the same offset onCreateView starts from; the view stays
        // VISIBLE and is only moved out of sight.
        mToolbarBottom.animate()
                .translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
        visible = false;
    }

    public void refresh() {
        // The adapter updates its data before the empty view is set from the new count.
        adapter.update();
        mEmptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages, container, false);

        RecyclerView mMessagesView = (RecyclerView) v.findViewById(R.id.items);
        mEmptyView = (TextView) v.findViewById(R.id.empty);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mCancelButton = (ImageButton) v.findViewById(R.id.action_cancel);
        mRemoveBubbleText = (TextView) v.findViewById(R.id.bubble);
        mRemoveButton = (Button) v.findViewById(R.id.action_remove);

        // Every new view starts with the toolbar gone and offset by its height, matching visible =
        // false.
        mToolbarBottom.setVisibility(View.GONE);
        mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height));
        visible = false;
        // A selection kept by the retained adapter, for example across a rotation, reopens the
        // toolbar and refills the bubble count.
        if (adapter.getSelectedItemsCount() > 0)
            onItemsChanged(adapter.getSelectedItemsCount());
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clearSelection();
            }
        });
        mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg;
                User other;

                // Removes whole conversations, not single messages. For each selected message the
                // other party is the sender, unless the current user sent it, in which case it is
                // the recipient. Two selected messages from the same conversation call
                // removeMessages twice for the same pair.
                List<Message> selected = adapter.getSelectedItems();
                for (int i = 0; i < selected.size(); i++) {
                    msg = selected.get(i);
                    other = !usr.equals(msg.getFrom()) ? msg.getFrom() : msg.getTo();
                    Message.removeMessages(usr, other);
                }
                // After deletion the list is reloaded, the empty view is set from the new count
                // and the toolbar slides away.
                adapter.reload();
                mEmptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                close();
            }
        });

        mMessagesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mMessagesView.addOnScrollListener(new MyRecyclerScroll() {
            @Override
            public void show() {
                // Scrolling may bring the toolbar back only while something is selected; hiding
                // needs no such check.
                if (!visible && adapter.getSelectedItemsCount() > 0) {
                    open();
                }
            }

            @Override
            public void hide() {
                if (visible)
                    close();
            }
        });

        mMessagesView.setAdapter(adapter);
        mEmptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        // A dialog exists only after a manual sync has run in this retained instance. A new one is
        // then made for the current activity and shown again if that sync is still in flight.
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
        // The dialog belongs to the old view's activity, so it is dismissed as that view goes
        // away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sync:
                requestMessagesByNauta();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelected(int position, boolean direction) {
    }

    @Override
    public void onItemsChanged(int itemsCount) {
        // Opens on the first selected item and closes when the count returns to zero; the bubble
        // is updated on every change, including to "0".
        if (itemsCount > 0 && !visible) {
            open();
        } else if (itemsCount == 0 && visible) {
            close();
        }
        mRemoveBubbleText.setText(String.valueOf(itemsCount));
    }

    @Override
    public void onClearSelection() {
        // Clearing the selection, for example with the cancel button, slides the toolbar away.
        close();
    }

    @Override
    public void onAttach(Activity activity) {
        // On the first attach onCreate has not run yet and adapter is null, so the first
        // registration is left to onCreate.
        super.onAttach(activity);
        // A retained instance skips onCreate when reattached, so the listener is added again here.
        if (adapter != null)
            adapter.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with addListener in onCreate and onAttach.
        adapter.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer polls only between onResume and onPause, so a paused fragment queues no
        // background syncs.
        AppActivity.getContext().addTimerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppActivity.getContext().removeTimerListener(this);
    }

    @Override
    public void runTask() {
        requestMessages();
    }

    @Override
    public long ticksPerRun() {
        // runTask is invoked once every 15 timer ticks; the tick length is set by AppActivity.
        return 15;
    }

    /* Silent periodic sync of races, messages, stats, offers and contacts.
       Errors are only logged in debuggable builds. */
    private void requestMessages() {
        Response.Listener<ResponseList> listener = new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                // Results of the silent sync are never shown to the user; a nonzero error code is
                // only logged, and only in debuggable builds.
                if (AppActivity.isDebuggable())
                    if (response.getError() != 0)
                        Log.e("Error " + response.getError(), response.getErrorMessage());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (AppActivity.isDebuggable())
                    if (!NetworkUtils.isConnectToInternet()) {
                        Log.e("Error", "Not connected");
                    } else if (error instanceof TimeoutError) {
                        Log.e("Timeout Error", "Message request error");
                    } else if (error instanceof SwitchWarning) {
                        Log.e("Warning", "Switch network");
                    } else {
                        Log.e("Error", String.valueOf(error.getMessage()));
                    }
            }
        };

        // No progress dialog is passed, unlike the manual sync, so this batch runs without visible
        // feedback.
        RequestList requestList = new RequestList(listener, errorListener, null);
        requestList.addRequest(new RacesRequest(null));
        requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
            @Override
            public void onResponse(MessagesResponse response) {
                if (response.getError() == 0) {
                    // Redrawn even with nothing new here: another screen's poll may have stored
                    // messages since the list was read. Only while resumed; otherwise the next
                    // reload shows them.
                    if (isResumed())
                        refresh();
                }
            }
        }));
        requestList.addRequest(new UserStatsRequest(null));
        User user = AppActivity.getContext().getCurrentUser();
        // Offer information is requested only when the current user has offers.
        if (!user.isOfferEmpty()) {
            requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
        }
        requestList.addRequest(new UserStatsRequest(null));
        requestList.addRequest(new ContactsRequest(null));
        // The batch is queued on the shared network service; the listeners above run when it
        // completes or fails.
        Service.getNetworkService().addRequest(requestList);
    }

    /* User-triggered sync with a progress dialog; errors are shown to the user
       and the request is kept so it can be retried. */
    public void requestMessagesByNauta() {
        // A new dialog is created for every manual sync and kept in the field, where onCreateView,
        // onDestroyView and doRetry use it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        syncing = true;

        Response.Listener<ResponseList> listener = new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                syncing = false;
                progressDialog.dismiss();
                // Code 0 needs no action. INFORMATION_TOAST shows the server's message as a toast.
                // SYNC_ERROR_OR_INVALID_TOKEN_ERROR marks the current user's token invalid, saves
                // the user and shows the force-exit dialog. Any other code opens ErrorDialog with
                // the code and message.
                switch (response.getError()) {

                    case ApiError.INFORMATION_TOAST:
                        AppActivity.showToast(response.getErrorMessage());
                        break;

                    case 0:

                        break;

                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                        AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                        AppActivity.getContext().getCurrentUser().save();
                        ForceExitDialog.show(getFragmentManager());
                        break;

                    default:
                        ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                        break;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                syncing = false;
                progressDialog.dismiss();
                // Offline failures only show a toast. Online ones are handled by type: a timeout
                // offers a retry, a SwitchWarning asks to switch network and retries on
                // confirmation, and anything else shows NetworkFailedDialog.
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
        };

        RequestList requestList = new RequestList(listener, errorListener, progressDialog);
        requestList.addRequest(new RacesRequest(null));
        requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
            @Override
            public void onResponse(MessagesResponse response) {
                if (response.getError() == 0) {
                    // Unlike the silent sync, the list is redrawn only when new messages came in,
                    // and a toast tells the user when none did.
                    if (response.getNewMessages().size() > 0) {
                        if (isResumed())
                            refresh();
                    } else {
                        AppActivity.showToast("Sin mensajes nuevos");
                    }
                }
            }
        }));
        User user = AppActivity.getContext().getCurrentUser();
        if (!user.isOfferEmpty()) {
            requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
        }
        requestList.addRequest(new UserStatsRequest(null));
        requestList.addRequest(new ContactsRequest(null));
        // Stored before queuing so that a timeout or network-switch retry resubmits this exact
        // batch.
        lastRequest = requestList;
        Service.getNetworkService().addRequest(requestList);
    }

    /*
    * Show timeout error dialog to repeat last request
    * */
    private void retry() {
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    /*
   * Retry last request
   * */
    private void doRetry() {
        // Reuses the progress dialog from the last manual sync and sets syncing again, so the same
        // listeners clear both when the resubmitted batch finishes.
        progressDialog.show();
        syncing = true;
        Service.getNetworkService().addRequest(lastRequest);
    }
}
