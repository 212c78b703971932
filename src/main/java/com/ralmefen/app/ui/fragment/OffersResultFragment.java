/*
 * Shows paged offer search results in a ViewPager and lets the user select offers to like them or
 * to add their owners as contacts. Each page is an OffersPageFragment child that reads the
 * fragment's OfferPagination. That pagination fetches a page in one of two ways: a batched network
 * RequestList when the filter is remote, or an AsyncTask over OffersFilter.query otherwise.
 * Listeners registered in onCreateView switch the content, empty, offline and error views and the
 * progress dialog. Selection events slide a bottom toolbar in and out, and its submit button sends
 * a like or add-contacts batch depending on mode.
 */
package com.ralmefen.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.filter.OffersFilter;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.AddContactsRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OfferLikeRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.OffersRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UVisibilityRequest;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.AddContactsResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.OfferLikeResponse;
import com.ralmefen.app.service.response.OffersResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.adapter.EntityPagerAdapter;
import com.ralmefen.app.ui.adapter.OfferItemListener;
import com.ralmefen.app.ui.adapter.OffersAdapter;
import com.ralmefen.app.ui.dialog.OfferDialog;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.FillCurriculumWarning;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.PaginationHelper;
import com.ralmefen.app.ui.util.PaginationListener;
import com.ralmefen.app.ui.util.SearchForm;
import com.ralmefen.app.ui.util.SearchFormManager;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.util.List;

public class OffersResultFragment extends Fragment implements SelectableItemsHelper.SelectionListener {

    /**
     * Kept only to hold the pager adapter. Pages are created through it from the shared pagination
     * object.
     */
    private EntityPagerAdapter<ItemAdapter<Offer>> fragmentStatePagerAdapter;
    /**
     * Loaded from the arguments in onCreate and reloaded by refresh. The inner OfferPagination
     * reads this filter on every page load, so a new filter applies to the next page fetched.
     */
    private OffersFilter filter = new OffersFilter();
    /**
     * A field created with the fragment, not with its view. Its cache, selection and listeners
     * therefore outlive a view rebuild, and the page fragments reach it through getParent().
     */
    private OfferPagination pagination = new OfferPagination();
    /**
     * The parent fragment cast to SearchForm. The pager, the menu actions and the page scroll
     * listener close it when the user moves between results.
     */
    private SearchForm form;
    private View mErrorView, mEmptyView, mOfflineView, mContentView;
    private TextView mCurrentPageText, mBubbleText;
    private Button mSubmitButton;
    private FrameLayout mToolbarBottom;
    /**
     * One dialog slot shared by page loading, offersLike and addContacts. Each of these flows
     * replaces it with a new ProgressDialog before showing it.
     */
    private ProgressDialog progressDialog;
    /**
     * True only while the page-loading listener has put up its own progress dialog. Only in that
     * case do onDone and onError dismiss the dialog and reset this flag.
     */
    private boolean exclusive = false;
    private int lastRequestPage = -1;
    /**
     * The user whose id comes in the "usr_id" argument. openChat uses it as the sender, and the
     * submit button uses it for the curriculum check.
     */
    private User usr;

    /**
     * -1 means no action is chosen, 0 means like and 1 means add contacts. The value is set from
     * the page adapter callbacks and reset when the selection is cleared.
     */
    private int mode = -1;

    private ViewPager mViewPager;
    /**
     * The last like or add-contacts batch. doRetry queues this same object again after a timeout
     * or a switch prompt.
     */
    private Request lastRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() must not be null here, because both the filter and the user id are read
        // from it.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        filter.load(getArguments());
        usr = User.load(User.class, getArguments().getLong("usr_id", -1));
    }

    /**
     * Must be called only after onCreateView, because it uses mViewPager. It resets the page cache
     * before going back to page 0, so the first page is fetched again with the new filter and is
     * not taken from the cache.
     */
    public void refresh(Bundle newFilters) {
        filter.load(newFilters);
        pagination.clearCache();
        pagination.setPage(0);
        mViewPager.setCurrentItem(0, false);
    }

    /**
     * Passes the current user id as "u1" and the chosen user id as "u2" to ChatActivity, and
     * starts it with request code 181.
     */
    private void openChat(long id) {
        Bundle b = new Bundle();
        b.putLong("u1", usr.getId());
        b.putLong("u2", id);

        Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtras(b);
        startActivityForResult(i, 181);
    }

    /**
     * Shows the timeout dialog. Choosing retry there sends the last like or add-contacts batch
     * again.
     */
    private void retry(){
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    /**
     * Shows the shared progress dialog again and queues the same RequestList object that was
     * stored in lastRequest.
     */
    private void doRetry(){
        progressDialog.show();
        Service.getNetworkService().addRequest(lastRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selectable, container, false);

        mErrorView = v.findViewById(R.id.error);
        mEmptyView = v.findViewById(R.id.empty_error);
        mOfflineView = v.findViewById(R.id.offline_error);
        mContentView = v.findViewById(R.id.content);
        mViewPager = (ViewPager) v.findViewById(R.id.pagination);
        mCurrentPageText = (TextView) v.findViewById(R.id.current_page);
        mSubmitButton = (Button) v.findViewById(R.id.action_submit);
        ImageButton mCancel = (ImageButton) v.findViewById(R.id.action_cancel);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mBubbleText = (TextView) v.findViewById(R.id.bubble);

        // The toolbar starts hidden and pushed down by one toolbar height, so that open() can make
        // it visible and animate it up to 0.
        mToolbarBottom.setVisibility(View.GONE);
        mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height));

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With mode -1 a tap does nothing, because only modes 0 and 1 are handled.
                if (mode == 0) {
                    // The warning is shown only when the curriculum is not filled in and the user
                    // has not turned the warning off. Otherwise the like is sent at once.
                    if (!usr.curriculumIsFilled() && usr.showCurriculumWarning()) {
                        FillCurriculumWarning.show(getFragmentManager(), new FillCurriculumWarning.OnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                // The host may have gone by the time the dialog is answered, so
                                // the activity is checked before it is cast to MainActivity. The
                                // cast means the host must be a MainActivity.
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).selectItem(-8);
                                }
                            }

                            @Override
                            public void onNegativeClick() {
                                // Declining the warning still sends the like.
                                offersLike();
                            }
                        });
                    } else {
                        offersLike();
                    }
                }else if(mode == 1){
                    addContacts();
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagination.setSelected(false);
            }
        });

        // The parent must be a SearchFragment, otherwise this cast throws ClassCastException.
        form = (SearchFragment) getParentFragment();

        // Both pager overrides are needed: one gives every page the same pagination object, and
        // the other creates an OffersPageFragment for each page.
        mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<ItemAdapter<Offer>>(getChildFragmentManager()) {
            @Override
            public PaginationHelper<ItemAdapter<Offer>> getPagination() {
                return pagination;
            }

            @Override
            public PageFragment<ItemAdapter<Offer>> createPageFragment() {
                return new OffersPageFragment();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes and the menu arrows both end here, so this is where the pagination learns
                // which page is current.
                pagination.setPage(position);
                form.close();
                lastRequestPage = position;
            }
        });

        pagination.addListener(new PaginationListener<ItemAdapter<Offer>>() {
            @Override
            public void onLoading(int page) {
                // A blocking progress dialog is used only for remote filters on a mobile
                // connection, and only when the page is not cached. Cached or local pages load
                // with no dialog.
                if (filter.isRemote() && NetworkUtils.isConnectedByMobile() && !pagination.inCache(page)) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.show();
                    exclusive = true;
                }

                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);

                // The page number is shown 1-based, or as 0 when there are no pages. For example,
                // index 2 with 5 pages and 48 items gives "Página 3 de 5, 48 resultados".
                mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                        pagination.getPageCount() == 0 ? 0 : page + 1,
                        pagination.getPageCount(), pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<ItemAdapter<Offer>> items, int total) {
                // An empty result hides the content and shows the error container with the empty
                // view. Any other result hides the container.
                mContentView.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page) {
                // The page text is rewritten only when getLastCachedPage() returns 1. For other
                // values the text set in onLoading stays.
                if (pagination.getLastCachedPage() == 1) {
                    mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                            pagination.getPageCount() == 0 ? 0 : page + 1,
                            pagination.getPageCount(), pagination.getItemsCount()));
                }
                if (getActivity() != null) {
                    // Rebuilding the menu runs onPrepareOptionsMenu again, so the previous and
                    // next arrows follow the new page state.
                    getActivity().invalidateOptionsMenu();
                }
                if (exclusive) {
                    progressDialog.dismiss();
                    exclusive = false;
                }
            }

            @Override
            public void onError() {
                if (exclusive) {
                    progressDialog.dismiss();
                    exclusive = false;
                }
                mContentView.setVisibility(View.GONE);
                // The empty view and the offline view are alternatives. Which one is shown depends
                // on whether there is a connection at the moment of the error.
                mEmptyView.setVisibility(NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mOfflineView.setVisibility(!NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });

        // Called after the listener above is registered, so the listener is already in place when
        // the first page is requested.
        pagination.setPage(0);

        return v;
    }

    public void clearSelection() {
        pagination.setSelected(false);
    }

    public boolean isSelection(){
        return pagination.isSelected();
    }

    /**
     * Sends one batch: optional sync requests followed by the like request for the currently
     * selected offers. Batch errors and transport errors are handled by the RequestList listeners,
     * while the like result is handled by its own listener.
     */
    public void offersLike() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                progressDialog.dismiss();

                // An error code of 0 needs no action here. Success feedback comes from the
                // OfferLikeRequest listener.
                switch (response.getError()){
                    case 0:
                        break;

                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                        // An invalid token is marked and saved on the current user before the
                        // forced-exit dialog is shown.
                        AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                        AppActivity.getContext().getCurrentUser().save();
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
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // When offline, only a toast is shown and no retry is offered. When online, a
                // timeout offers a retry, a SwitchWarning asks whether to switch and resend, and
                // any other error shows the network failure dialog.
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

        OfferLikeRequest offerLikeRequest = new OfferLikeRequest(new Response.Listener<OfferLikeResponse>() {
            @Override
            public void onResponse(OfferLikeResponse response) {
                switch (response.getError()) {
                    case 0:
                        AppActivity.showToast("Solicitud enviada");
                        // Clearing the selection after success triggers onClearSelection, which
                        // hides the toolbar and resets mode to -1.
                        pagination.setSelected(false);
                        break;

                    default:
                        AppActivity.showToast("Error");
                        break;
                }
            }
        });
        // The selection is read once, when the request is built. Changes made later do not alter
        // this request.
        offerLikeRequest.setOffers(pagination.getSelectedItems());

        // Sync requests are added to the batch only on a mobile connection. On any other
        // connection the batch holds just the like request.
        if (NetworkUtils.isConnectedByMobile()) {
            requestList.addRequest(new RacesRequest(null));

            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }));

            requestList.addRequest(new UserStatsRequest(null));

            // This local variable is the current session user and hides the usr field for the rest
            // of this block.
            User usr = AppActivity.getContext().getCurrentUser();

            if (!usr.isOfferEmpty()) {
                requestList.addRequest(new OffersInfoRequest(usr.getOffers(), null));
            }
            requestList.addRequest(new ContactsRequest(null));
        }

        requestList.addRequest(offerLikeRequest);

        // Stored before the batch is queued, so that a timeout or switch prompt can queue the same
        // object again.
        lastRequest = requestList;

        Service.getNetworkService().addRequest(requestList);

    }

    /**
     * Works the same way as offersLike, but the final request adds the owners of the selected
     * offers as contacts.
     */
    public void addContacts() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                progressDialog.dismiss();

                switch (response.getError()){
                    case 0:
                        break;

                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                        AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                        AppActivity.getContext().getCurrentUser().save();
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
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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

        AddContactsRequest usersLikeRequest= new AddContactsRequest(new Response.Listener<AddContactsResponse>() {
            @Override
            public void onResponse(AddContactsResponse response) {
                switch (response.getError()){
                    case 0:
                        AppActivity.showToast("Solicitud enviada");
                        pagination.setSelected(false);
                        break;

                    default:
                        AppActivity.showToast("Error");
                        break;
                }
            }
        });
        // The selected offers are passed as they are, and AddContactsRequest takes them through
        // setUsers.
        usersLikeRequest.setUsers(pagination.getSelectedItems());

        // As in offersLike, the sync requests are placed ahead of the add-contacts request only on
        // a mobile connection.
        if(NetworkUtils.isConnectedByMobile()) {
            requestList.addRequest(new RacesRequest(null));

            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }));

            requestList.addRequest(new UserStatsRequest(null));

            User usr = AppActivity.getContext().getCurrentUser();

            if (!usr.isOfferEmpty()) {
                requestList.addRequest(new OffersInfoRequest(usr.getOffers(), null));
            }
            requestList.addRequest(new ContactsRequest(null));
        }

        requestList.addRequest(usersLikeRequest);

        lastRequest= requestList;

        Service.getNetworkService().addRequest(requestList);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_nav, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each arrow is visible only when the pagination reports a page in that direction.
        menu.findItem(R.id.action_previous).setVisible(pagination.hasPreviousPage());
        menu.findItem(R.id.action_next).setVisible(pagination.hasNextPage());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            case R.id.action_previous:
                // Changing the pager item fires onPageSelected, and that updates the pagination.
                // This method itself only moves the pager and closes the search form.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                form.close();
                break;

            case R.id.action_next:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                form.close();
                break;

            default:
                // Any other item is passed to the default handling, and its result is returned.
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    public void open() {
        // The toolbar has to be made visible first, because it starts out as GONE.
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2f)).start();
    }

    public void close() {
        // Only the position is animated back down by one toolbar height. The visibility is left
        // unchanged.
        mToolbarBottom.animate().translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height)).setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    /**
     * Called when a selection starts. It brings up the submit toolbar and moves the search form
     * out of the way.
     */
    @Override
    public void onSelected() {
        open();
        form.close();
    }

    @Override
    public void onClearSelection() {
        close();
        // Resetting to -1 makes the next like or add-contact tap set the label again, because
        // setMode only acts when the value changes.
        setMode(-1);
    }

    /**
     * Does nothing when the mode is unchanged. A change to -1 keeps the current label. For
     * example, going from -1 to 1 sets the add-contacts label, and then going to 0 switches it to
     * the like label.
     */
    public void setMode(int mode){
        if(this.mode != mode){
            this.mode = mode;
            if(mode != -1){
                mSubmitButton.setText(getString( mode == 0 ? R.string.action_like : R.string.action_add_contacts));
            }
        }
    }

    @Override
    public void onItemsChanged(int itemsCount) {
        // Shows the number of selected items in the bubble on the toolbar.
        mBubbleText.setText(String.valueOf(itemsCount));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the removal in onDetach, so the pagination, which lives as long as this
        // fragment, calls back only while the fragment is attached.
        pagination.addSelectionListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pagination.removeSelectionListener(this);
    }

    private void hideKeyboard() {
        // Requires an attached activity. The keyboard is hidden only when some view has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * An inner class, not a static one: each load reads the fragment's filter, resumed state and
     * fragment manager. It supplies the page-loading hook for SelectableItemsHelper.
     */
    class OfferPagination extends SelectableItemsHelper<Offer>{
        private Request pageRequest;

        @Override
        public void createPageDataModel() {
            // Remote filters are fetched over the network as one RequestList. Local filters are
            // queried on a background thread and sliced into the requested page.
            if (filter.isRemote()) {
                RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList response) {
                        // Dialogs are shown only while the fragment is resumed. A non-zero error
                        // still reports failure through onError below, even when no dialog is
                        // shown.
                        if (isResumed()) {
                            switch (response.getError()){
                                case 0:
                                    break;

                                case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                                    AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                                    AppActivity.getContext().getCurrentUser().save();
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

                        if (response.getError() != 0) {
                            onError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // When the fragment is not resumed or there is no connection, nothing is
                        // shown, but onError is still called so that the page state moves out of
                        // loading.
                        if (isResumed() && NetworkUtils.isConnectToInternet()) {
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
                        }

                        onError();

                    }
                }, progressDialog);

                OffersRequest offersRequest = new OffersRequest(new Response.Listener<OffersResponse>() {
                    @Override
                    public void onResponse(OffersResponse response) {
                        switch (response.getError()) {
                            case 0:
                                // The server numbers pages from 1 and the helper from 0. A
                                // response for page 3 is therefore reported as index 2.
                                onFinish(response.getPage() - 1, ItemAdapter.fromList(response.getItems()), response.getItemsCount());
                                break;
                            default:
                                AppActivity.showToast("Error");
                                onError();
                                break;
                        }
                    }
                });

                offersRequest.setFilter(filter);

                // This local Pagination hides the outer pagination field. It holds the 1-based
                // page number and the page size the server expects, so index 0 with size 20
                // requests page 1 of 20.
                Pagination pagination = new Pagination();
                pagination.page = getPageIndex() + 1;
                pagination.pageSize = getPageSize();

                offersRequest.setPagination(pagination);

                // On a mobile connection the sync requests are placed ahead of the page request.
                if(NetworkUtils.isConnectedByMobile()) {
                    requestList.addRequest(new RacesRequest(null));

                    requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                        @Override
                        public void onResponse(MessagesResponse response) {
                            if (getActivity() != null) {
                                getActivity().invalidateOptionsMenu();
                            }
                        }
                    }));

                    requestList.addRequest(new UserStatsRequest(null));

                    User usr = AppActivity.getContext().getCurrentUser();

                    if (!usr.isOfferEmpty()) {
                        requestList.addRequest(new OffersInfoRequest(usr.getOffers(), null));
                    }

                    requestList.addRequest(new ContactsRequest(null));
                }

                // The visibility request is added for every remote load, whatever the connection
                // type.
                requestList.addRequest(new UVisibilityRequest(null));

                requestList.addRequest(offersRequest);

                User usr = AppActivity.getContext().getCurrentUser();

                // The offers-info request is added after the page request for any connection type
                // whenever the current user has offers.
                if (!usr.isOfferEmpty()) {
                    requestList.addRequest(new OffersInfoRequest(usr.getOffers(), null));
                }

                // Kept so that the inner doRetry can queue this same batch again.
                pageRequest = requestList;

                Service.getNetworkService().addRequest(requestList);

            } else {
                new AsyncTask<Integer, Void, Object[]>() {
                    @Override
                    protected Object[] doInBackground(Integer... params) {
                        List<Offer> r = OffersFilter.query(filter);
                        int size = r.size();

                        // Slices the full local result list. Example: page 2, size 10, 25 results
                        // gives start 20 and end 25, so 5 items. start is capped at the size, as
                        // subList needs.
                        int start = Math.min(size, params[0] * getPageSize());
                        int end = Math.min(size, getPageSize() + start);

                        // Returns the page index, the page slice and the total number of matches.
                        // onPostExecute unpacks them by these positions.
                        return new Object[]{params[0], r.subList(start, end), size};
                    }

                    @Override
                    protected void onPostExecute(Object[] res) {
                        // Runs on the UI thread and passes the page slice and the total to
                        // onFinish, in the same way the remote path does.
                        onFinish((Integer) res[0], ItemAdapter.fromList((List<Offer>)res[1]), (Integer) res[2]);
                    }

                }.execute(getPageIndex());
            }
        }

        /**
         * Mirrors the outer retry, but the retry action reloads the current page instead of
         * resending a like or add-contacts batch.
         */
        private void retry() {
            TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
                @Override
                public void onRetryClick() {
                    doRetry();
                }
            });
        }

        private void doRetry() {
            // Each listener gets onLoading first, so the progress dialog and the page text are set
            // up again as for a fresh load. Then the stored batch is queued again.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onLoading(getPageIndex());
            }
            Service.getNetworkService().addRequest(pageRequest);
        }
    }

    /**
     * A static nested page class that reaches its data through getParentFragment(). It therefore
     * works only when created as a child of an OffersResultFragment, which the pager adapter does
     * through getChildFragmentManager().
     */
    public static class OffersPageFragment extends PageSelectableFragment<ItemAdapter<Offer>> {

        @Override
        public OfferPagination getPagination() {
            return getParent().pagination;
        }

        public OffersResultFragment getParent() {
            return (OffersResultFragment) getParentFragment();
        }

        @Override
        protected boolean isRemoteByMobile() {
            // A page counts as remote over mobile only when the parent's filter is remote and the
            // inherited check also holds.
            return getParent().filter.isRemote() && super.isRemoteByMobile();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            // Offers are laid out as a two-column grid.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

            adapter = new OffersAdapter(items, getPagination(), new OfferItemListener() {
                @Override
                public void onItemClick(long id) {
                    OfferDialog.newInstance(id).show(getFragmentManager(), "offer-dialog");
                }

                @Override
                public void onItemLongClick(long id) {
                }

                @Override
                public void onLikeClick(long id) {
                    // Pressing like on an offer switches the submit button to like mode. Sending
                    // happens only from the toolbar.
                    getParent().setMode(0);
                }

                @Override
                public void onAddContactClick(long id) {
                    getParent().setMode(1);
                }

                @Override
                public void onMessengerClick(long id) {
                    if(NetworkUtils.isConnectToInternet()) {
                        // A chat is opened only when online. When offline, a toast is shown
                        // instead.
                        getParent().openChat(id);
                    }else{
                        AppActivity.showToast(getString(R.string.not_connected));
                    }
                }
            });

            // Scrolling the results list is passed to the parent's search form manager.
            resultView.addOnScrollListener(new SearchFormManager(getParent().form));

            resultView.setAdapter(adapter);

            return v;
        }
    }
}
