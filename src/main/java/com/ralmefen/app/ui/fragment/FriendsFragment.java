/*
 * Lists the invitations for one competition and user, both loaded from IDs in the arguments, and
 * lets the user add friends and submit them to the server. A bottom toolbar slides in while the
 * user's friends are unsynchronized and slides out once they are synchronized; onResume and the
 * parent's sync callbacks re-evaluate this. sync bundles several requests into one RequestList.
 * Its listeners dismiss the progress dialog, report server errors through dialogs or toasts, and
 * offer retries that resend the stored list. The parent fragment must be both a SyncManager and a
 * RaceFragment, as the casts require.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.response.SyncResponse;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.service.util.SyncManager;
import com.ralmefen.app.ui.adapter.InvitationsListAdapter;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;

public class FriendsFragment extends Fragment implements SyncManager.SyncListener {
    private CompetitionEntity race;
    private Button mFirstAdd;
    private Button mSubmitButton;
    private ImageButton mCancelButton;
    private FrameLayout mToolbarBottom;
    private InvitationsListAdapter adapter;
    private ProgressDialog progressDialog;
    // Kept so the same request list can be resent on retry
    private Request lastRequest;
    private User usr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both entities are looked up by the IDs passed in the arguments, so the arguments must be
        // set before the fragment is created.
        race = CompetitionEntity.load(CompetitionEntity.class, getArguments().getLong("competition_id"));
        usr = User.load(User.class, getArguments().getLong("usr_id"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_friends, container, false);

        RecyclerView invitationList = (RecyclerView) v.findViewById(R.id.items);
        mFirstAdd = (Button) v.findViewById(R.id.empty);
        mSubmitButton = (Button) v.findViewById(R.id.action_sync);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mCancelButton = (ImageButton) v.findViewById(R.id.action_cancel);

        invitationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created only here, so it is null until the view exists; onSynchronized
        // relies on that.
        adapter = new InvitationsListAdapter(usr, race);
        invitationList.setAdapter(adapter);
        // Picking a contact is delegated to the parent fragment, which must be a RaceFragment.
        mFirstAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RaceFragment) getParentFragment()).pickPhoneContact();
            }
        });
        mFirstAdd.setText(getString(R.string.text_add_friend));
        // The add button doubles as the empty-state placeholder: zero invitations shows it, and
        // one or more hides it.
        mFirstAdd.setVisibility(0 == adapter.getItemCount() ? View.VISIBLE : View.GONE);
        mSubmitButton.setText(R.string.action_submit);
        mSubmitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sync();
                    }
                }
        );
        // The cancel button stays hidden; open only changes whether it is enabled.
        mCancelButton.setVisibility(View.GONE);

        return v;
    }

    /**
     * Makes the toolbar visible and slides it back to its resting position at translationY 0.
     */
    public void open() {
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate()
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();

        // Cancel is enabled only when the user is already synchronized.
        mCancelButton.setEnabled(usr.isSync());
    }

    /**
     * Pushes the toolbar down by exactly one toolbar height, with a decelerating slide; its
     * visibility is left unchanged.
     */
    public void close() {
        mToolbarBottom.animate()
                .translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data may have changed while the fragment was paused, so the list and placeholder are
        // refreshed before the toolbar state is chosen.
        adapter.notifyDataSetChanged();
        mFirstAdd.setVisibility(0 == adapter.getItemCount() ? View.VISIBLE : View.GONE);

        if (usr.isFriendsSync()) {
            close();
        } else {
            open();
        }
    }

    @Override
    public void onSynchronized(Bundle args) {
        // The listener is registered in onAttach, before onCreateView builds the adapter and
        // views, so callbacks in that window are ignored.
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        mFirstAdd.setVisibility(0 == adapter.getItemCount() ? View.VISIBLE : View.GONE);

        if (usr.isFriendsSync()) {
            close();
        } else {
            open();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // After the base attach, this registers with the parent as a sync listener; onDetach
        // removes it before the base detach, while the parent is still reachable.
        super.onAttach(activity);

        ((SyncManager) getParentFragment()).addListener(this);
    }

    @Override
    public void onDetach() {
        ((SyncManager) getParentFragment()).removeListener(this);

        super.onDetach();
    }

    public void sync() {
        // The toolbar is hidden while the request runs; the error listener reopens it so the user
        // can submit again.
        close();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        // The RequestList takes one listener for the combined response, one for transport errors,
        // and the progress dialog.
        RequestList requestList = new RequestList(
                new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList response) {
                        progressDialog.dismiss();

                        // Code 0 needs no action. An invalid token is flagged on the user, saved,
                        // and forces an exit; informational errors become a toast; every other
                        // code opens an error dialog with the code and message.
                        switch (response.getError()) {
                            case 0:
                                break;
                            case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                                usr.setInvalidToken(true);
                                usr.save();

                                ForceExitDialog.show(getFragmentManager());
                                break;
                            case ApiError.INFORMATION_TOAST:
                                AppActivity.showToast(response.getErrorMessage());
                                break;
                            default:
                                ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        open();

                        // Offline failures get only a toast. When online, the error type picks the
                        // dialog: a timeout offers a retry, a SwitchWarning asks whether to switch
                        // and retries on confirm, and anything else shows the generic network
                        // failure dialog.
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
                },
                progressDialog);

        // Races are always requested, the mobile-only block adds its requests next, and the sync
        // request is added last.
        requestList.addRequest(new RacesRequest(null));

        // Extra data is only refreshed over a mobile connection
        if (NetworkUtils.isConnectedByMobile()) {
            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    // The callback can arrive after the fragment has detached, and then there is
                    // no activity whose menu needs refreshing.
                    if (null != getActivity()) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }));
            requestList.addRequest(new UserStatsRequest(null));

            User user = AppActivity.getContext().getCurrentUser();
            // Offers info is requested only when the current user has offers.
            if (!user.isOfferEmpty()) {
                requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
            }

            requestList.addRequest(new ContactsRequest(null));
        }

        // Code 0 resets the user, dismisses the progress dialog and closes the toolbar; any other
        // code only shows a toast.
        requestList.addRequest(new SyncRequest(usr, new Response.Listener<SyncResponse>() {
            @Override
            public void onResponse(SyncResponse response) {
                switch (response.getError()) {
                    case 0:
                        usr.reset();
                        progressDialog.dismiss();

                        close();
                        break;
                    default:
                        AppActivity.showToast("Error!");
                        break;
                }
            }
        }));

        lastRequest = requestList;
        Service.getNetworkService().addRequest(requestList);
    }

    /**
     * Shows the timeout dialog; only its retry click resends the request.
     */
    private void retry() {
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    /**
     * Re-shows the existing progress dialog and requeues lastRequest unchanged, so a retry repeats
     * every request of the last sync, including the mobile-only ones chosen at that time.
     */
    private void doRetry() {
        progressDialog.show();
        Service.getNetworkService().addRequest(lastRequest);
    }
}
