/*
 * Shows employee search results as pages in a ViewPager and lets the user select employees to send
 * contact requests. Each page is an EmployeesPageFragment, and every page reads one shared
 * EmployeePagination, which keeps the cache, the current page and the selection. For a remote
 * filter, that helper loads a page through a batched network request; otherwise it runs a database
 * query in an AsyncTask. Either path ends in onFinish or onError, which the listener set up in
 * onCreateView uses to switch between the content, empty, offline and error views. The filter and
 * user must come from the arguments in onCreate before onCreateView registers that listener and
 * asks for page 0.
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
import com.ralmefen.app.entity.Employee;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.filter.EmployeesFilter;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.AddContactsRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.EmployeesRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UVisibilityRequest;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.AddContactsResponse;
import com.ralmefen.app.service.response.EmployeesResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.activity.UserDetailsActivity;
import com.ralmefen.app.ui.adapter.EmployeeItemListener;
import com.ralmefen.app.ui.adapter.EmployeesAdapter;
import com.ralmefen.app.ui.adapter.EntityPagerAdapter;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.PaginationHelper;
import com.ralmefen.app.ui.util.PaginationListener;
import com.ralmefen.app.ui.util.SearchForm;
import com.ralmefen.app.ui.util.SearchFormManager;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the selection listener of its own pagination helper, so selection changes slide the
 * bottom toolbar in or out and update the counter bubble.
 */
public class EmployeesResultFragment extends Fragment implements SelectableItemsHelper.SelectionListener {
    private SearchForm form;
    private EntityPagerAdapter<ItemAdapter<Employee>> fragmentStatePagerAdapter;

    private TextView mCurrentPageText;
    private ViewPager mViewPager;

    private ProgressDialog progressDialog;

    /**
     * Filled from the fragment arguments in onCreate and replaced in refresh; isRemote() on it
     * chooses between the network path and the local database path in createPageDataModel.
     */
    private EmployeesFilter filter = new EmployeesFilter();
    /**
     * A single helper shared by every page fragment through getPagination, so cached pages and
     * selected items belong to this fragment rather than to any one page.
     */
    private EmployeePagination pagination = new EmployeePagination();
    /**
     * Set only in addContacts, so the outer doRetry resends the latest add-contacts batch, not a
     * page load.
     */
    private Request lastRequest;
    private User usr;

    private FrameLayout mToolbarBottom;
    private Button mSubmitButton;
    private TextView mBubbleText;

    private View mErrorView;
    private View mEmptyView;
    private View mOfflineView;
    private View mContentView;

    boolean firstTime = true;
    /**
     * True only while onLoading has shown a blocking progress dialog; onDone and onError dismiss
     * it and reset the flag, so that dialog is dismissed at most once.
     */
    private boolean exclusive = false;
    private int lastRequestPage = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments() must be non-null here, since both this line and the next read from it.
        filter.load(getArguments());
        // Uses -1 when "usr_id" is absent; openChat later reads this user's id, so a chat can only
        // start once this user has loaded.
        usr = User.load(User.class, getArguments().getLong("usr_id", -1L));
    }

    /**
     * Clearing the cache before setPage(0) makes the first page load again with the new filter
     * instead of serving a page built with the old one. The pager then jumps to item 0 without
     * animation. mViewPager is assigned in onCreateView, so this must not be called before the
     * view exists.
     */
    public void refresh(Bundle newFilters) {
        filter.load(newFilters);
        pagination.clearCache();
        pagination.setPage(0);
        mViewPager.setCurrentItem(0, false);
    }

    /**
     * Passes the current user as "u1" and the tapped employee as "u2", and starts the chat for a
     * result with request code 181.
     */
    private void openChat(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("u1", usr.getId());
        bundle.putLong("u2", id);

        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtras(bundle);

        startActivityForResult(intent, 181);
    }


    /**
     * Used when adding contacts times out; the dialog's retry button calls the outer doRetry,
     * which shows the dialog again and resends the same batch.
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
     * This reuses the existing progressDialog instance and resends lastRequest, the last contacts
     * batch.
     */
    private void doRetry() {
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
        mSubmitButton.setText(getString(R.string.action_add_contacts));
        ImageButton mCancel = (ImageButton) v.findViewById(R.id.action_cancel);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mBubbleText = (TextView) v.findViewById(R.id.bubble);

        // The toolbar starts hidden and pushed down by one toolbar height, which is the starting
        // point for the slide in open() and the slide out in close().
        mToolbarBottom.setVisibility(View.GONE);
        mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height));

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContacts();
            }
        });
        // Cancel only clears the selection state on the shared helper; this handler does not hide
        // the toolbar itself.
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagination.setSelected(false);
            }
        });

        // The parent must be a SearchFragment, or this cast throws. The form is closed on page
        // changes, on menu navigation and when a selection starts.
        form = ((SearchFragment) getParentFragment());
        // The pager gets its page count from the shared helper and creates one
        // EmployeesPageFragment per page through the child fragment manager.
        mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<ItemAdapter<Employee>>(getChildFragmentManager()) {
            @Override
            public PaginationHelper<ItemAdapter<Employee>> getPagination() {
                return pagination;
            }

            @Override
            public PageFragment<ItemAdapter<Employee>> createPageFragment() {
                return new EmployeesPageFragment();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the helper's page index in step with the visible page, so a swipe is what
                // starts a page load.
                pagination.setPage(position);
                form.close();
                lastRequestPage = position;
            }
        });

        // Registered before the setPage(0) call at the end of onCreateView, so the first load's
        // callbacks already reach these handlers.
        pagination.addListener(new PaginationListener<ItemAdapter<Employee>>() {
            @Override
            public void onLoading(int page) {
                // Block the UI only while fetching an uncached remote page over mobile data
                if (filter.isRemote() && NetworkUtils.isConnectedByMobile() && !pagination.inCache(page)) {
                    // A new dialog is created for each blocking load; exclusive tells onDone and
                    // onError that it is theirs to dismiss.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.show();
                    exclusive = true;
                }

                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                // When the helper reports 0 pages, this shows page 0; otherwise it shows the page
                // index plus one. For example, index 0 of 3 pages reads as page 1 of 3. The totals
                // are whatever the helper holds when loading starts.
                mCurrentPageText.setText(String.format("Página %d de %d, %d resultados", (pagination.getPageCount() == 0 ? 0 : page + 1), pagination.getPageCount(), pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<ItemAdapter<Employee>> items, int size) {
                // Zero results hide the content and show the error container with the empty view
                // inside it. Any results do the reverse. The offline view is hidden in both cases.
                mContentView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page) {
                // The page text is written again only when getLastCachedPage() returns 1; in every
                // other case the text set in onLoading stays.
                if (pagination.getLastCachedPage() == 1) {
                    mCurrentPageText.setText(String.format("Página %d de %d, %d resultados", (pagination.getPageCount() == 0 ? 0 : page + 1), pagination.getPageCount(), pagination.getItemsCount()));
                }

                // Callbacks can arrive after the fragment has left its activity, hence the null
                // check. Invalidating the menu runs onPrepareOptionsMenu again, so the previous
                // and next items match the loaded page.
                if (getActivity() != null) {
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
                // Inside the error container, the empty view is shown when a connection exists and
                // the offline view is shown when it does not; exactly one of the two is visible.
                mEmptyView.setVisibility(NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mOfflineView.setVisibility(NetworkUtils.isConnectToInternet() ? View.GONE : View.VISIBLE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });

        // Starts loading the first page; this works only because the listener above is already
        // registered.
        pagination.setPage(0);

        return v;
    }

    public void clearSelection() {
        pagination.setSelected(false);
    }

    public boolean isSelection() {
        return pagination.isSelected();
    }

    public void addContacts() {
        // Replaces any earlier dialog instance. The same instance is passed to the RequestList and
        // is shown again by the outer doRetry.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                progressDialog.dismiss();
                // A batch error of 0 needs nothing here, because the add-contacts listener reports
                // success. INFORMATION_TOAST shows the server message, the token error forces an
                // exit, and any other code opens an error dialog.
                switch (response.getError()) {
                    case 0:
                        break;
                    case ApiError.INFORMATION_TOAST:
                        AppActivity.showToast(response.getErrorMessage());
                        break;
                    // The current user is marked with an invalid token and saved before the
                    // force-exit dialog opens, so the flag is stored even if the app closes from
                    // that dialog.
                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR: {
                        (AppActivity.getContext().getCurrentUser()).setInvalidToken(true);
                        (AppActivity.getContext().getCurrentUser()).save();
                        ForceExitDialog.show(getFragmentManager());
                        break;
                    }
                    default:
                        ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Without a connection, the user sees only a toast. With one, a timeout offers a
                // retry, a SwitchWarning offers a switch that resends the batch, and any other
                // failure shows the network-failed dialog.
                if (NetworkUtils.isConnectToInternet()) {
                    if (error instanceof TimeoutError) {
                        retry();
                    } else {
                        if (error instanceof SwitchWarning) {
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
                } else {
                    AppActivity.showToast(getString(R.string.not_connected));
                }
            }
        }, progressDialog);

        AddContactsRequest addContactsRequest = new AddContactsRequest(new Response.Listener<AddContactsResponse>() {
            @Override
            public void onResponse(AddContactsResponse response) {
                // On success the selection is cleared, which ends selection mode; on any other
                // code only a generic toast appears and the selected items stay as they were.
                switch (response.getError()) {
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
        // The request carries whatever items the helper reports as selected at the moment the
        // button is pressed.
        addContactsRequest.setUsers(pagination.getSelectedItems());

        // On mobile data the batch also includes races, messages, user stats and contacts
        // requests, plus an offers request only when the current user has offers. The messages
        // response refreshes the options menu.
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
            User user = AppActivity.getContext().getCurrentUser();
            if (!user.isOfferEmpty()) {
                requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
            }
            requestList.addRequest(new ContactsRequest(null));
        }

        // Added last, after any refresh requests, so it is the final entry in the batch.
        requestList.addRequest(addContactsRequest);

        // Stored before sending, so the timeout and switch dialogs can pass the exact same batch
        // to doRetry.
        lastRequest = requestList;
        Service.getNetworkService().addRequest(requestList);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_nav, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The previous and next items appear only where the helper has a page to move to; onDone
        // keeps them current by invalidating the menu.
        menu.findItem(R.id.action_previous).setVisible(pagination.hasPreviousPage());
        menu.findItem(R.id.action_next).setVisible(pagination.hasNextPage());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for the two navigation items this fragment handles; any other item is
        // passed to the superclass, and its answer is returned instead.
        boolean z = true;
        switch (item.getItemId()) {
            case R.id.action_previous:
                // Moving the pager fires onPageSelected, which sets the helper's page and so loads
                // the neighbouring page.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                form.close();
                break;
            case R.id.action_next:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                form.close();
                break;
            default:
                z = super.onOptionsItemSelected(item);
                break;
        }
        return z;
    }

    /**
     * The toolbar is made visible first, then slides from its off-screen offset up to 0 with an
     * accelerating curve of factor 2.
     */
    public void open() {
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate()
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
    }

    /**
     * Slides the toolbar back down by its own height with a decelerating curve. Its visibility
     * stays VISIBLE, so it is hidden only by being off screen.
     */
    public void close() {
        mToolbarBottom.animate()
                .translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
    }

    @Override
    public void onSelected() {
        open();
        form.close();
    }

    @Override
    public void onClearSelection() {
        close();
    }

    @Override
    public void onItemsChanged(int itemsCount) {
        // Displays the count the helper passes in, so the bubble follows every change to the
        // selection.
        mBubbleText.setText(String.valueOf(itemsCount));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration follows attach and detach, so a detached fragment is no longer told about
        // selection changes even though the helper keeps its selection.
        pagination.addSelectionListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pagination.removeSelectionListener(this);
    }

    /**
     * Does nothing when no view has focus. It needs an attached activity, because getActivity() is
     * dereferenced directly.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Holds no pagination state of its own: getPagination and isRemoteByMobile reach through
     * getParent(), so it only works as a child of an EmployeesResultFragment.
     */
    public static class EmployeesPageFragment extends PageSelectableFragment<ItemAdapter<Employee>> {

        @Override
        public EmployeePagination getPagination() {
            return getParent().pagination;
        }

        public EmployeesResultFragment getParent() {
            return (EmployeesResultFragment) getParentFragment();
        }

        @Override
        protected boolean isRemoteByMobile() {
            // A local filter never counts as remote over mobile data, whatever the connection; for
            // a remote filter the superclass check decides.
            return getParent().filter.isRemote() && super.isRemoteByMobile();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // Results are laid out in a two-column grid.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            // The adapter is built over the inherited items list and the shared helper, so marking
            // or unmarking an item changes the selection that addContacts sends.
            adapter = new EmployeesAdapter(items, getPagination(), new EmployeeItemListener() {
                @Override
                public void onItemClick(long id) {
                    // Opens the employee's details with the current user under "usr_id" and the
                    // tapped id under "u1", using request code 4.
                    Intent intent = new Intent(getActivity(), UserDetailsActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putLong("usr_id", AppActivity.getContext().getCurrentUser().getId());
                    bundle.putLong("u1", id);

                    intent.putExtras(bundle);

                    startActivityForResult(intent, 4);
                }

                @Override
                public void onItemLongClick(long id) {
                }

                @Override
                public void onMessengerClick(long id) {
                    // A chat opens only with a connection; offline, the user sees a toast instead.
                    if (NetworkUtils.isConnectToInternet()) {
                        getParent().openChat(id);
                    } else {
                        AppActivity.showToast(getString(R.string.not_connected));
                    }
                }

                @Override
                public void onLikeClick(long id) {
                }

                @Override
                public void onAddContactClick(long id) {
                }
            });
            // Scrolling the results drives the parent's search form through SearchFormManager.
            resultView.addOnScrollListener(new SearchFormManager(getParent().form));
            resultView.setAdapter(adapter);

            return v;
        }
    }

    /**
     * An inner class, so it reads the outer filter, progressDialog, lifecycle state and fragment
     * manager. Each createPageDataModel call should end in onFinish or onError for the requested
     * page.
     */
    class EmployeePagination extends SelectableItemsHelper<Employee> {
        private Request pageRequest;

        @Override
        protected void createPageDataModel() {
            if (filter.isRemote()) {
                RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList response) {
                        // Dialogs open only while the fragment is resumed. The non-zero check
                        // below still runs in every state, so listeners are told of the failure
                        // even when no dialog appears.
                        if (isResumed()) {
                            switch (response.getError()) {
                                case 0:
                                    break;
                                case ApiError.INFORMATION_TOAST:
                                    AppActivity.showToast(response.getErrorMessage());
                                    break;
                                case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR: {
                                    (AppActivity.getContext().getCurrentUser()).setInvalidToken(true);
                                    (AppActivity.getContext().getCurrentUser()).save();
                                    ForceExitDialog.show(getFragmentManager());
                                    break;
                                }
                                default:
                                    ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                                    break;
                            }
                        }
                        // Any non-zero batch error ends the load through onError, which hides the
                        // content and dismisses a blocking dialog.
                        if (response.getError() != 0) {
                            onError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isResumed()) {
                            if (NetworkUtils.isConnectToInternet()) {
                                if (error instanceof TimeoutError) {
                                    retry();
                                } else {
                                    if (error instanceof SwitchWarning) {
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
                            }
                        }
                        // A transport failure ends the load through onError even when a dialog was
                        // shown; choosing retry then starts the load again through this class's
                        // doRetry.
                        onError();
                    }
                }, progressDialog);


                EmployeesRequest employeesRequest = new EmployeesRequest(new Response.Listener<EmployeesResponse>() {
                    @Override
                    public void onResponse(EmployeesResponse response) {
                        switch (response.getError()) {
                            case 0:
                                // Converts the server's 1-based page back to an index. A request
                                // for index 2 goes out as page 3, and page 3 in the response
                                // reaches onFinish as 2. Every user is wrapped as an Employee with
                                // the filter's work.
                                onFinish(response.getPage() - 1, ItemAdapter.fromList(toEmployees(response.getItems(), filter.getWork())), response.getItemsCount());
                                break;
                            default:
                                AppActivity.showToast("Error");
                                // A failed employees request shows a generic toast and ends the
                                // load through onError.
                                onError();
                                break;
                        }
                    }
                });
                employeesRequest.setFilter(filter);
                // The server counts pages from 1
                Pagination pagination = new Pagination();
                pagination.page = getPageIndex() + 1;
                pagination.pageSize = getPageSize();
                employeesRequest.setPagination(pagination);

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
                    User user = AppActivity.getContext().getCurrentUser();
                    if (!user.isOfferEmpty()) {
                        requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
                    }
                    requestList.addRequest(new ContactsRequest(null));
                }

                // The visibility request is added whatever the connection type, and the employees
                // request goes last.
                requestList.addRequest(new UVisibilityRequest(null));
                requestList.addRequest(employeesRequest);

                // The batch is kept so that retry and switch dialogs can resend it.
                pageRequest = requestList;
                Service.getNetworkService().addRequest(requestList);
            } else {
                // Local search: query the database and slice out the requested page
                new AsyncTask<Integer, Void, Object[]>() {
                    @Override
                    protected Object[] doInBackground(Integer... params) {
                        // Runs the whole query off the main thread, then cuts out one page. For
                        // example, with 25 results and a page size of 10, index 2 gives start 20
                        // and end 25, which is 5 items. Index 3 gives start and end both 25, which
                        // is an empty page.
                        List<Employee> r = toEmployees(EmployeesFilter.query(filter), filter.getWork());
                        int size = r.size();
                        int start = Math.min(size, params[0] * getPageSize());
                        int end = Math.min(size, start + getPageSize());
                        // Returns the page index, the page slice and the total count in that
                        // order, which is the order onPostExecute casts them back.
                        return new Object[]{params[0], r.subList(start, end), size};
                    }

                    @Override
                    protected void onPostExecute(Object[] res) {
                        // Runs on the main thread, so the listeners can update views directly.
                        onFinish((Integer) res[0], ItemAdapter.fromList((List) res[1]), (Integer) res[2]);
                    }
                }.execute(getPageIndex());
            }
        }

        /**
         * A null list becomes an empty list; otherwise each user becomes an Employee that shares
         * the same work value.
         */
        private List<Employee> toEmployees(List<User> users, Oficio work) {
            List<Employee> items;
            if (users == null) {
                items = new ArrayList<>();
            } else {
                items = new ArrayList<>(users.size());
                for (int i = 0; i < users.size(); i++) {
                    items.add(new Employee(users.get(i), work));
                }
            }
            return items;
        }

        /**
         * Used for timeouts while loading a page; its retry calls this class's doRetry, not the
         * outer one used for adding contacts.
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
         * Tells every listener again that the current page is loading, so the status text and any
         * blocking dialog come back before the same batch is resent.
         */
        private void doRetry() {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onLoading(getPageIndex());
            }
            // The stored pageRequest is resent unchanged, so a retry repeats the whole batch,
            // including the extra mobile-data requests.
            Service.getNetworkService().addRequest(pageRequest);
        }
    }
}
