/*
 * Shows the aspirants of one offer as swipeable pages of a two-column grid, and lets the user pick
 * aspirants and submit the first one picked through a join request. AspirantsPagination is the
 * shared state: the ViewPager adapter, every page fragment and the outer fragment all read it, and
 * its PaginationListener callbacks (onLoading, onFinish, onDone, onError) drive which of the
 * content, empty, offline and error views is visible. Online, each page comes from a batched
 * RequestList sent to the network service. Offline, it is cut from the offer's stored aspirants on
 * a background task. Selection callbacks from the same helper slide the bottom submit toolbar in
 * and out.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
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
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.AspirantsRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.JoinRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.AspirantsResponse;
import com.ralmefen.app.service.response.JoinResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.response.SyncResponse;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.activity.UserDetailsActivity;
import com.ralmefen.app.ui.adapter.EmployeeItemListener;
import com.ralmefen.app.ui.adapter.EmployeesSelectable;
import com.ralmefen.app.ui.adapter.EntityPagerAdapter;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.PaginationListener;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the pagination helper's selection events so the bottom toolbar and counter bubble
 * follow the current selection.
 */
public class AspirantsResultFragment extends Fragment implements SelectableItemsHelper.SelectionListener {
    /**
     * Loads one page of Employee items for the enclosing fragment's offer, either over the network
     * or from local storage, and reports the result through the inherited onFinish/onError
     * callbacks.
     */
    class AspirantsPagination extends SelectableItemsHelper<Employee> {
        /**
         * The last batch sent for a page, kept so a retry after a timeout or a network switch
         * resubmits the same RequestList object.
         */
        private Request pageRequest;

        public AspirantsPagination() {
            super(1);
        }

        /**
         * Called by the helper whenever a page that is not cached must be produced; the connection
         * check decides between the network batch and the local slice.
         */
        @Override
        protected void createPageDataModel() {
            if (NetworkUtils.isConnectToInternet()) {
                RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList response) {
                        // Dialogs and toasts are shown only while the fragment is resumed, but
                        // onError below still runs either way so the helper learns the page
                        // failed.
                        if (isResumed()) {
                            switch (response.getError()) {
                                case 0:
                                    break;
                                // An invalid token marks the current user as such, persists that,
                                // and forces the user out through a dialog.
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
                        // Error code 0 is left to the aspirants request's own listener, which
                        // delivers the page; any other batch-level code fails the page.
                        if (response.getError() != 0) {
                            onError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed transport is reported by kind only when resumed and still
                        // connected; without a connection a plain toast is shown instead.
                        if (isResumed()) {
                            if (NetworkUtils.isConnectToInternet()) {
                                // A timeout offers a retry dialog, and a SwitchWarning offers to
                                // switch and retry; both end in doRetry, which resends
                                // pageRequest.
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
                        // Runs even when nothing was shown, so the pagination listeners always
                        // leave the loading state after a transport error.
                        onError();
                    }
                }, progressDialog);
                // The server numbers pages from 1, the helper from 0, so the reply's page is
                // shifted back by one before onFinish.
                AspirantsRequest aspirantsRequest = new AspirantsRequest(new Response.Listener<AspirantsResponse>() {
                    @Override
                    public void onResponse(AspirantsResponse response) {
                        switch (response.getError()) {
                            case 0:
                                // Example: page index 2 is sent as page 3; the reply says page 3,
                                // so onFinish receives 2. Each user becomes an Employee paired
                                // with the offer's work.
                                onFinish(response.getPage() - 1, ItemAdapter.fromList(toEmployees(response.getItems(), offer.getWork())), response.getItemsCount());
                                break;
                            default:
                                AppActivity.showToast("Error");
                                onError();
                                break;
                        }
                    }
                });
                aspirantsRequest.setOffer(offer);
                Pagination pagination = new Pagination();
                // Converts the helper's 0-based index to the 1-based page the request expects.
                pagination.page = getPageIndex() + 1;
                pagination.pageSize = getPageSize();
                aspirantsRequest.setPagination(pagination);
                // Only an offer that is not yet synced adds a sync of its owner, placed in the
                // batch before the aspirants request.
                if (!offer.isSync()) {
                    User owner = offer.getUser();
                    requestList.addRequest(new SyncRequest(owner, new Response.Listener<SyncResponse>() {
                        @Override
                        public void onResponse(SyncResponse response) {
                            User u = response.getUser();
                            u.reset();
                        }
                    }));
                }
                // On a mobile connection the same batch also carries the races, messages, stats,
                // contacts and, if the user has offers, the offers-info requests, all with null
                // listeners.
                if (NetworkUtils.isConnectedByMobile()) {
                    requestList.addRequest(new RacesRequest(null));
                    requestList.addRequest(new MessagesRequest(null));
                    requestList.addRequest(new UserStatsRequest(null));
                    User user = AppActivity.getContext().getCurrentUser();
                    if (!user.isOfferEmpty())
                        requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
                }
                // The aspirants request is added after any sync and refresh requests;
                // ContactsRequest follows it on every connection type.
                requestList.addRequest(aspirantsRequest);
                requestList.addRequest(new ContactsRequest(null));
                // Stored before sending so retry() and doRetry() can resubmit this exact batch.
                pageRequest = requestList;
                Service.getNetworkService().addRequest(requestList);
            } else {
                // Offline: page through the locally stored aspirants
                new AsyncTask<Integer, Void, Object[]>() {
                    @Override
                    protected Object[] doInBackground(Integer... params) {
                        // The whole stored list is converted, then cut down to the requested page.
                        List<Employee> r = toEmployees(offer.offlineAspirants(), offer.getWork());
                        int size = r.size();
                        // Both bounds are clamped to the list size. Example: 25 stored aspirants,
                        // page size 10, index 2 gives start 20 and end 25 (5 items); index 3 gives
                        // start 25 and end 25, an empty sublist.
                        int start = Math.min(size, params[0] * getPageSize());
                        int end = Math.min(size, start + getPageSize());
                        return new Object[]{params[0], r.subList(start, end), size};
                    }

                    @Override
                    protected void onPostExecute(Object[] res) {
                        // Runs on the main thread and hands back the requested index, the page
                        // slice and the total count, matching the order packed in doInBackground.
                        onFinish((Integer) res[0], ItemAdapter.fromList((List<Employee>) res[1]), (Integer) res[2]);
                    }
                }.execute(getPageIndex());
            }
        }

        /**
         * Wraps each user in an Employee bound to the given work; a null list yields an empty
         * list, not null.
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
         * Shows the timeout dialog; only a retry click resends the page.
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
         * Tells every pagination listener the current page is loading again, so the progress
         * dialog and page label reset, then resubmits the stored batch.
         */
        private void doRetry() {
            for (int i = 0; i < listeners.size(); i++)
                listeners.get(i).onLoading(getPageIndex());
            Service.getNetworkService().addRequest(pageRequest);
        }
    }

    /**
     * Created in the constructor so it exists before onAttach registers this fragment as its
     * selection listener.
     */
    private AspirantsPagination pagination;
    private TextView mCurrentPageText;
    private View mErrorView;
    private View mContentView;
    private View mEmptyView;
    private View mOfflineView;
    private ViewPager mViewPager;
    /**
     * Kept for the pager; its page fragments reach the same pagination through their parent.
     */
    private EntityPagerAdapter<ItemAdapter<Employee>> fragmentStatePagerAdapter;
    private TextView mBubbleText;
    private FrameLayout mToolbarBottom;
    /**
     * Shared by page loads and by employeesLike; each of those creates a new dialog before showing
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to the employee sent in the latest join request.
     */
    private Employee lastEmployee;
    /**
     * The last join batch, resubmitted by the fragment-level retry paths.
     */
    private Request lastRequest;


    boolean firstTime = true;
    /**
     * True only while a progress dialog opened by onLoading is showing, so onDone and onError
     * dismiss that dialog only once.
     */
    private boolean exclusive = false;
    private int lastRequestPage = -1;

    protected Offer offer;

    /**
     * The pagination helper is created here rather than in onCreate, since onAttach runs before
     * onCreate and already needs it.
     */
    public AspirantsResultFragment() {
        super();
        pagination = new AspirantsPagination();
    }

    private User usr;

    /**
     * Requires arguments holding offer_id and usr_id; both default to -1 when missing, and the
     * records are loaded by those ids.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        offer = Offer.load(Offer.class, getArguments().getLong("offer_id", -1));
        usr = User.load(User.class, getArguments().getLong("usr_id", -1));
    }

    /**
     * Drops every cached page, selects page 0 and jumps the pager there without animation, so the
     * next load fetches fresh data.
     */
    public void refresh() {
        pagination.clearCache();
        pagination.setPage(0);
        mViewPager.setCurrentItem(0, false);
    }

    /**
     * Binds the views, wires the pager and the pagination listener, and selects page 0 only after
     * the listener is added, so callbacks for the first page find the views bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selectable, container, false);

        mErrorView = v.findViewById(R.id.error);
        mEmptyView = v.findViewById(R.id.empty_error);
        mOfflineView = v.findViewById(R.id.offline_error);
        mContentView = v.findViewById(R.id.content);
        mViewPager = (ViewPager) v.findViewById(R.id.pagination);
        mCurrentPageText = (TextView) v.findViewById(R.id.current_page);
        Button mEmployeesLike = (Button) v.findViewById(R.id.action_submit);
        ImageButton mCancel = (ImageButton) v.findViewById(R.id.action_cancel);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mBubbleText = (TextView) v.findViewById(R.id.bubble);

        // The bottom toolbar starts hidden and pushed down by one toolbar height; open() slides it
        // to 0 and close() slides it back.
        mToolbarBottom.setVisibility(View.GONE);

        mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height));
        mBubbleText.setVisibility(View.GONE);

        mEmployeesLike.setText(getString(R.string.action_employee_like2));

        mEmployeesLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                employeesLike();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagination.setSelected(false);
            }
        });

        // The adapter builds AspirantPageFragment pages through the child fragment manager, so
        // each page's getParentFragment() is this fragment.
        mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<ItemAdapter<Employee>>(getChildFragmentManager()) {
            @Override
            public AspirantsPagination getPagination() {
                return pagination;
            }

            @Override
            public PageFragment<ItemAdapter<Employee>> createPageFragment() {
                return new AspirantPageFragment();
            }
        });

        // Swipes and the menu arrows both end here, which moves the helper to the page the pager
        // shows.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagination.setPage(position);
                lastRequestPage = position;
            }
        });

        // Maps the helper's loading states onto the views, the page label and the progress dialog.
        pagination.addListener(new PaginationListener<ItemAdapter<Employee>>() {
            @Override
            public void onLoading(int page) {
                // A blocking progress dialog appears only on a mobile connection and only for
                // pages not already cached.
                if (NetworkUtils.isConnectedByMobile() && !pagination.inCache(page)) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.show();
                    exclusive = true;
                }
                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                // The label shows page + 1, or 0 when there are no pages. Example: page index 0 of
                // 4 pages with 37 results reads "Página 1 de 4, 37 resultados".
                mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                        pagination.getPageCount() == 0 ? 0 : page + 1, pagination.getPageCount(), pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<ItemAdapter<Employee>> items, int size) {
                // An empty result hides the content and shows the error container; the empty view
                // inside it is made visible and the offline view hidden.
                mContentView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page) {
                // The label is refreshed here only when the helper reports 1 as its last cached
                // page; other pages keep the label set by onLoading.
                if (pagination.getLastCachedPage() == 1)
                    mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                            (pagination.getPageCount() == 0 ? 0 : page + 1), pagination.getPageCount(),
                            pagination.getItemsCount()));
                // Rebuilding the options menu rechecks hasPreviousPage and hasNextPage;
                // getActivity() is null once detached.
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
                if (exclusive) {
                    progressDialog.dismiss();
                    exclusive = false;
                }
            }

            // Hides the content and shows the error container, choosing the empty or the offline
            // message by the current connection.
            @Override
            public void onError() {
                if (exclusive) {
                    progressDialog.dismiss();
                    exclusive = false;
                }
                mContentView.setVisibility(View.GONE);
                mEmptyView.setVisibility(NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mOfflineView.setVisibility(!NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });
        // Selects the first page once the views and listener are in place.
        pagination.setPage(0);

        return v;
    }

    /**
     * Opens the chat between the loaded user (u1) and the chosen aspirant (u2) with request code
     * 181; usr must have loaded in onCreate.
     */
    private void show(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("u1", usr.getId());
        bundle.putLong("u2", id);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 181);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_nav, menu);
    }

    /**
     * Shows the previous and next arrows only when the helper reports such a page.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_previous).setVisible(pagination.hasPreviousPage());
        menu.findItem(R.id.action_next).setVisible(pagination.hasNextPage());
    }

    /**
     * The arrows move the pager by one page with animation; the page change listener then updates
     * the helper.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_previous:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                break;
            case R.id.action_next:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * One page of the pager: a two-column grid of selectable employees, sharing the parent's
     * pagination and offer.
     */
    public static class AspirantPageFragment extends PageSelectableFragment<ItemAdapter<Employee>> {
        @Override
        public AspirantsPagination getPagination() {
            // Works only while hosted as a child of AspirantsResultFragment, as the pager adapter
            // arranges.
            return getParent().pagination;
        }

        public AspirantsResultFragment getParent() {
            return (AspirantsResultFragment) getParentFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            // resultView and items come from the superclass's onCreateView, so this must run after
            // the call above.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            // The adapter gets the parent's offer and the shared pagination, so selections made on
            // any page land in the same helper.
            adapter = new EmployeesSelectable(items,
                    getParent().offer,
                    getPagination(), new EmployeeItemListener() {
                @Override
                public void onItemClick(long id) {
                    // Opens the user details screen for the tapped aspirant, passing the current
                    // user as usr_id and the aspirant as u1, with request code 4.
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
                public void onAddContactClick(long id) {

                }

                // Chat needs a connection; offline only a toast is shown.
                @Override
                public void onMessengerClick(long id) {
                    if (NetworkUtils.isConnectToInternet())
                        getParent().show(id);
                    else
                        AppActivity.showToast(getString(R.string.not_connected));
                }

                @Override
                public void onLikeClick(long id) {

                }
            }, true);

            resultView.setAdapter(adapter);

            return v;
        }
    }

    /**
     * Reports whether the shared helper currently holds a selection.
     */
    public boolean isSelection() {
        return pagination.isSelected();
    }

    /**
     * Sends a join request for the selected employee in a batch, with a progress dialog shown
     * until a response or an error arrives.
     */
    public void employeesLike() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        // Unlike the page loads, this handler does not check isResumed before showing dialogs.
        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                // The dialog is dismissed on every batch response; success itself is handled by
                // the join request's listener.
                progressDialog.dismiss();
                switch (response.getError()) {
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
            // A timeout or SwitchWarning leads to retry or doRetry below, which resend
            // lastRequest; other failures while connected show the network dialog.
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
        },progressDialog);

        // On success the selection is cleared, the host activity finishes with RESULT_OK and a
        // toast confirms; any other code only shows a toast.
        JoinRequest joinRequest = new JoinRequest(new Response.Listener<JoinResponse>() {
                    @Override
                    public void onResponse(JoinResponse response) {
                        switch (response.getError()) {
                            case 0:
                                // Clearing the selection fires onClearSelection, which slides the
                                // toolbar away before the activity finishes.
                                pagination.setSelected(false);
                                progressDialog.dismiss();
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                                AppActivity.showToast("Contratado");
                                break;
                            default:
                                AppActivity.showToast("Error");
                                break;
                        }

                    }
                });

                joinRequest.setOffer(offer);
                // Only the first selected employee is sent, so the selection must hold at least
                // one item.
                lastEmployee = pagination.getSelectedItems().get(0);
                joinRequest.addEmployee(lastEmployee);

                // On a mobile connection the batch also refreshes races, messages, stats, contacts
                // and, if the user has offers, offers info; a UserStatsRequest is also added after
                // this block on every connection type.
                if (NetworkUtils.isConnectedByMobile()) {
                    requestList.addRequest(new RacesRequest(null));
                    requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                        @Override
                        public void onResponse(MessagesResponse response) {
                            if (getActivity() != null)
                                getActivity().invalidateOptionsMenu();
                        }
                    }));
                    requestList.addRequest(new UserStatsRequest(null));
                    User user = AppActivity.getContext().getCurrentUser();
                    if (!user.isOfferEmpty())
                        requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
                    requestList.addRequest(new ContactsRequest(null));
                }        requestList.addRequest(new UserStatsRequest(null));

                // The join request is added after all refresh requests in the batch.
                requestList.addRequest(joinRequest);
                // Kept so a retry after a timeout or a network switch resends the same batch.
                lastRequest = requestList;
                Service.getNetworkService().addRequest(requestList);
            }

    /**
     * Shows the timeout dialog; only a retry click resends the join batch.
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
     * Reshows the dialog left by employeesLike and resends the stored batch, so it needs
     * employeesLike to have run first.
     */
    private void doRetry() {
        progressDialog.show();
        Service.getNetworkService().addRequest(lastRequest);
    }

    /**
     * Makes the toolbar visible and slides it up to its resting position, speeding up as it moves.
     */
    public void open() {
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate()
                .translationY(0f)
                .setInterpolator(new AccelerateInterpolator(2f))
                .start();
    }

    /**
     * Slides the toolbar back down by one toolbar height, slowing as it moves; its visibility is
     * left as it was.
     */
    public void close() {
        mToolbarBottom.animate()
                .translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
                .setInterpolator(new DecelerateInterpolator(2f))
                .start();
    }

    /**
     * The first selection slides the submit toolbar in.
     */
    @Override
    public void onSelected() {
        open();
    }

    /**
     * An empty selection slides the toolbar out again.
     */
    @Override
    public void onClearSelection() {
        close();
    }

    /**
     * The bubble shows the number of selected items.
     */
    @Override
    public void onItemsChanged(int itemsCount) {
        mBubbleText.setText(String.valueOf(itemsCount));
    }

    /**
     * Registers with the helper on attach and unregisters on detach, so selection events never
     * reach a detached fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pagination.addSelectionListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pagination.removeSelectionListener(this);
    }

    /**
     * Hides the soft keyboard for the view in focus; when nothing has focus there is nothing to
     * hide.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
