/*
 * Shows the user's offers in a two-column grid and opens the editor, viewer or business screen for
 * a tapped offer. A bottom toolbar appears while usr reports unsynced data, and its sync button
 * sends a batched RequestList through the network service. The fragment listens to usr: onChanged
 * refreshes the grid and opens the toolbar, and onReset refreshes it and closes the toolbar. The
 * fields visible, syncing and lastRequest tie the toolbar animation, the progress dialog and the
 * timeout or switch retry paths to the same in-flight batch.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.orm.EntityListener;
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
import com.ralmefen.app.ui.activity.BusinessActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.OfferEditorActivity;
import com.ralmefen.app.ui.activity.OfferViewerActivity;
import com.ralmefen.app.ui.adapter.ItemClickListener;
import com.ralmefen.app.ui.adapter.OwnOffersAdapter;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.nav.AbstractFragment;

public class OwnOffersFragment extends AbstractFragment
        implements ItemClickListener, EntityListener<User> {
    /**
     * Returned by getSimpleTag.
     */
    public static final String TAG = OwnOffersFragment.class.getSimpleName();

    /**
     * Built over usr.getOffers() in each onCreateView, so every refresh path calls
     * notifyDataSetChanged on the adapter of the current view.
     */
    private OwnOffersAdapter offersAdapter;
    /**
     * The empty-state add button is VISIBLE only when the adapter holds zero items; every refresh
     * point re-evaluates this same rule.
     */
    private Button mFirstAdd;
    private FrameLayout mToolbarBottom;
    private ImageButton mCancelButton;
    private ProgressDialog progressDialog;
    /**
     * Re-entry guard for save(); it is set and cleared within that one call.
     */
    private boolean ignore = false;
    /**
     * True once open() has run and false after close(); onResume compares it with usr.isSync() to
     * decide whether the toolbar must move.
     */
    private boolean visible = false;
    /**
     * True from sync() or doRetry() until the batch's response or error listener runs;
     * onCreateView uses it to re-show the dialog.
     */
    private boolean syncing = false;
    /**
     * The RequestList last built by sync(); doRetry re-queues this same object, so a retry resends
     * exactly the sub-requests chosen at first send.
     */
    private Request lastRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps visible and lastRequest across configuration changes. Views
        // and the progress dialog are still rebuilt in onCreateView, so those fields are
        // reassigned each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Registration pairs with removal in onDestroy; with a retained instance both run once
        // across configuration changes.
        usr.addListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cast requires the host to be MainActivity. The add item is inflated only for that
        // one selected id; otherwise no items are added.
        if (((MainActivity) getActivity()).mCurrentSelectedFragmentId == 3) {
            inflater.inflate(R.menu.menu_fragment_add, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_add) {
            // The new offer is tied to the current user's id, passed as usr_id with request code
            // 70.
            add(usr.getId());
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_own_offers, container, false);

        RecyclerView offerList = ((RecyclerView) v.findViewById(R.id.items));
        offerList.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        // The adapter reports clicks back through onItemClick and onItemLongClick.
        offersAdapter = new OwnOffersAdapter(usr.getOffers(), this);
        offerList.setAdapter(offersAdapter);

        mFirstAdd = ((Button) v.findViewById(R.id.empty));
        mFirstAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(usr.getId());
            }
        });
        // Zero offers shows the add button, and one or more hides it.
        mFirstAdd.setVisibility(offersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        Button mSyncButton = (Button) v.findViewById(R.id.action_sync);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mCancelButton = (ImageButton) v.findViewById(R.id.action_cancel);

        // In the synced state the toolbar starts GONE and pushed down by the toolbar height, for
        // example translationY h for a height of h pixels; open() animates it back to 0.
        mToolbarBottom.setVisibility(usr.isSync() ? View.GONE : View.VISIBLE);
        mToolbarBottom.setTranslationY(usr.isSync() ?
                getResources().getDimensionPixelSize(R.dimen.toolbar_height) : 0);

        // Set listeners
        mSyncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        // The cancel button is always hidden here, although open() still toggles its enabled
        // state.
        mCancelButton.setVisibility(View.GONE);

        // A fresh dialog is built only when an earlier view already had one, which means sync()
        // has run before. It is shown again only if that sync is still pending.
        if (progressDialog != null) {
            progressDialog = new ProgressDialog(getActivity());
            if (syncing) {
                progressDialog.show();
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconciles the toolbar with sync state: it closes if synced but shown, and opens if
        // unsynced but hidden; otherwise it is left alone.
        if (usr.isSync() && visible) {
            close();
        } else if (!usr.isSync() && !visible) {
            open();
        }
    }

    public void open() {
        // Visibility must be set before animating, because the synced layout starts with the
        // toolbar GONE.
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2)).start();
        // Enabled only while usr reports synced.
        mCancelButton.setEnabled(usr.isSync());
        visible = true;
    }

    public void close() {
        // It only slides down by the toolbar height; visibility stays as it was.
        mToolbarBottom.animate().
                translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
                .setInterpolator(new DecelerateInterpolator(2)).start();
        visible = false;
    }

    private void save() {
        if (!ignore) {
            ignore = true;
            // A synced user has nothing to upload, so only a toast is shown.
            if (usr.isSync()) {
                AppActivity.showToast(getString(R.string.message_no_modify));
            } else {
                sync();
            }
            ignore = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 70 comes from add() and 71 from show(). Only RESULT_OK refreshes the grid and empty
        // button, and the toolbar reopens if data is now unsynced.
        if ((requestCode == 71 || requestCode == 70) && resultCode == Activity.RESULT_OK) {
            offersAdapter.notifyDataSetChanged();
            mFirstAdd.setVisibility(offersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            if (!usr.isSync()) {
                open();
            }
        }
    }

    @Override
    public void onItemClick(long id) {
        show(id);
    }

    /**
     * Long clicks have no effect.
     */
    @Override
    public void onItemLongClick(long id) {
    }

    /**
     * Picks the target by the offer's state. With no _id it opens the editor in edit mode with a
     * delete option. With an _id but no employee it opens the viewer. Otherwise it opens the
     * business screen with employer and employee ids. Every branch adds offer_id and usr_id and
     * uses request code 71.
     */
    private void show(long id) {
        Bundle bundle = new Bundle();
        Offer offer = Offer.load(Offer.class, id);
        Intent intent;
        if (offer._id == null) {
            intent = new Intent(getActivity(), OfferEditorActivity.class);
            bundle.putString("mode", "edit");
            bundle.putBoolean("delete_option", true);
        } else if (offer.getEmployee() == null) {
            intent = new Intent(getActivity(), OfferViewerActivity.class);
        } else {
            intent = new Intent(getActivity(), BusinessActivity.class);
            bundle.putLong("employer_id", usr.getId());
            bundle.putLong("employee_id", offer.getEmployee().getId());
        }
        bundle.putLong("offer_id", id);
        bundle.putLong("usr_id", usr.getId());
        intent.putExtras(bundle);
        startActivityForResult(intent, 71);
    }

    /**
     * Opens the editor without a mode extra, only usr_id, so the result returns under code 70.
     */
    private void add(long id) {
        Intent intent = new Intent(getActivity(), OfferEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("usr_id", id);
        intent.putExtras(bundle);
        startActivityForResult(intent, 70);
    }

    @Override
    public void onChanged(User user) {
        mFirstAdd.setVisibility(offersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        offersAdapter.notifyDataSetChanged();
        // Any change to usr means unsynced data, so the toolbar is opened.
        open();
    }

    @Override
    public void onReset(User user) {
        mFirstAdd.setVisibility(offersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        offersAdapter.notifyDataSetChanged();
        // A reset hides the toolbar after refreshing the grid.
        close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog goes with the view; onCreateView or sync() builds a new one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops user callbacks once the retained fragment is really destroyed.
        usr.removeListener(this);
    }

    /**
     * Public hook that only redraws the grid from the adapter's current data.
     */
    public void postTask() {
        offersAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_my_business_section;
    }

    @Override
    public String getSimpleTag() {
        return TAG;
    }

    /**
     * Hides the toolbar, shows a new progress dialog and marks syncing, then builds the batch. The
     * outer listener handles the batch-level error code: 0 does nothing more, an invalid token is
     * saved and forces exit, INFORMATION_TOAST shows a toast, and any other code reopens the
     * toolbar with an error dialog.
     */
    private void sync() {
        close();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        syncing = true;

        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                syncing = false;
                progressDialog.dismiss();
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
                        open();
                        ErrorDialog.show(getFragmentManager(),
                                response.getError(), response.getErrorMessage());
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toolbar is reopened first so the user can resend. Retry dialogs appear only
                // while connected; offline gives just a toast.
                open();
                syncing = false;
                progressDialog.dismiss();

                if (NetworkUtils.isConnectToInternet()) {
                    if (error instanceof TimeoutError) {
                        // Both timeout and switch paths end in doRetry, which resends lastRequest.
                        retry();
                    } else if (error instanceof SwitchWarning) {
                        SwitchDialog.show(getFragmentManager(),
                                new SwitchDialog.OnClickListener() {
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


        // The sync request is always added first. On code 0 it resets usr, refreshes the grid and
        // empty button, dismisses the dialog and confirms with a toast; any other code reopens the
        // toolbar and shows an error dialog.
        requestList.addRequest(new SyncRequest(usr, new Response.Listener<SyncResponse>() {
            @Override
            public void onResponse(SyncResponse response) {
                switch (response.getError()) {
                    case 0:
                        usr.reset();
                        offersAdapter.notifyDataSetChanged();
                        mFirstAdd.setVisibility(offersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        progressDialog.dismiss();
                        AppActivity.showToast(getString(R.string.message_is_sync));
                        break;
                    default:
                        open();
                        ErrorDialog.show(getFragmentManager(),
                                response.getError(), response.getErrorMessage());
                        break;
                }
            }
        }));


        // The extra refresh requests are added only when connected by mobile, in this order:
        // races, messages, user stats, offers if any, then contacts.
        if (NetworkUtils.isConnectedByMobile()) {
            // RACES
            requestList.addRequest(new RacesRequest(null));

            // MESSAGES
            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    // The response can arrive after detach, so the menu is invalidated only while
                    // an activity is attached.
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }));

            // USER STATS
            requestList.addRequest(new UserStatsRequest(null));

            // OFFERS
            User cabUsr = AppActivity.getContext().getCurrentUser();
            // The offers-info request is skipped when getCurrentUser has no offers.
            if (!cabUsr.isOfferEmpty()) {
                requestList.addRequest(new OffersInfoRequest(cabUsr.getOffers(), null));
            }

            // CONTACTS
            requestList.addRequest(new ContactsRequest(null));

        }

        // Stored before queuing so a retry dialog can resend it.
        lastRequest = requestList;
        Service.getNetworkService().addRequest(requestList);
    }

    private void retry() {
        // Shows the timeout dialog; only its retry click resends.
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    private void doRetry() {
        // Reuses the dialog created by sync(), which has run before any retry path can reach here.
        progressDialog.show();
        syncing = true;
        Service.getNetworkService().addRequest(lastRequest);
    }

}
