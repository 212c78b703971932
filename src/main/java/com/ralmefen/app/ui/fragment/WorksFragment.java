/*
 * Shows a paged list of accepted business items for one user in a ViewPager, with one child page
 * fragment per page and every page sharing the pagination helper held by this fragment. Selecting
 * a page calls setPage on the helper, whose listener callbacks (onLoading, onFinish, onDone,
 * onError) switch the content, empty, offline and error views and update the page caption. When
 * online, each page load sends a batched request list through the network service; when offline,
 * the locally stored works are sliced on a background task. Tapping an item opens a business
 * screen for that offer.
 */
package com.ralmefen.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.BusinessRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.BusinessResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.BusinessActivity;
import com.ralmefen.app.ui.adapter.BusinessAdapter;
import com.ralmefen.app.ui.adapter.BusinessItemListener;
import com.ralmefen.app.ui.adapter.EntityPagerAdapter;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.PaginationHelper;
import com.ralmefen.app.ui.util.PaginationListener;

import java.util.List;

public class WorksFragment extends Fragment {

    /**
     * Created with the fragment, so it exists before onCreateView. The pager adapter and every
     * WorksPageFragment read this same instance.
     */
    private BusinessPagination pagination = new BusinessPagination();
    private ViewPager mViewPager;
    private View mOfflineView;
    private ProgressDialog progressDialog;
    /**
     * True only while this fragment has shown progressDialog itself, so onDone and onError dismiss
     * the dialog only in that case and then reset the flag.
     */
    private boolean exclusive = false;
    private int lastRequestPage = -1;
    private View mEmptyView;
    private View mErrorView;
    private View mContentView;
    private TextView mCurrentPageText;
    private User usr;
    /**
     * Holds the last batch that was sent, so doRetry can add the same request object to the
     * network service again after a timeout or switch prompt.
     */
    private Request lastRequest;
    boolean firstTime = true;
    private EntityPagerAdapter<Business> fragmentStatePagerAdapter;

    /**
     * Clears the cache before setPage(0), so page 0 is loaded again instead of being taken as
     * cached. The pager then jumps to the first page without animation.
     */
    public void refresh() {
        pagination.clearCache();
        pagination.setPage(0);
        mViewPager.setCurrentItem(0, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // When usr_id is missing, usr stays null. The offline load and show() both read
        // usr.getId(), so callers must pass usr_id. getArguments() must also be non-null here.
        long usr_id = args.getLong("usr_id", -1);

        if (usr_id != -1) {
            usr = User.load(User.class, usr_id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pagination_works, container, false);

        mErrorView = v.findViewById(R.id.error);
        mEmptyView = v.findViewById(R.id.empty_error);
        mOfflineView = v.findViewById(R.id.offline_error);
        mContentView = v.findViewById(R.id.content);
        mViewPager = (ViewPager) v.findViewById(R.id.pagination);
        mCurrentPageText = (TextView) v.findViewById(R.id.current_page);
        // The anonymous adapter ties the pager to the shared helper and builds one
        // WorksPageFragment per page.
        mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<Business>(getChildFragmentManager()) {

            @Override
            public BusinessPagination getPagination() {
                return pagination;
            }

            @Override
            public PageFragment<Business> createPageFragment() {
                return new WorksPageFragment();
            }

        });
        // Keeps the helper's current page in step with the page the user swipes to. Each selection
        // triggers a load through setPage.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagination.setPage(position);
                lastRequestPage = position;
            }
        });
        pagination.addListener(new PaginationListener<Business>() {

            @Override
            public void onLoading(final int page) {
                // The blocking progress dialog appears only when isConnectedByMobile() is true and
                // the page is not cached. Setting exclusive marks the dialog as owned by this
                // fragment.
                if (NetworkUtils.isConnectedByMobile()) {
                    if (!pagination.inCache(page)) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.show();
                        exclusive = true;
                    }
                }
                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                // The caption uses a 1-based page number, for example index 2 of 5 pages with 47
                // items gives "Página 3 de 5, 47 resultados". The page number is shown as 0 when
                // there are no pages.
                mCurrentPageText.setText(String.format("P\u00e1gina %d de %d, %d resultados", pagination.getPageCount() == 0 ? 0 : page + 1, pagination.getPageCount(), pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<Business> items, int size) {
                // With size 0 the content is hidden and the error container is shown with the
                // empty message inside it. With size 12 the content is shown and the error
                // container is hidden. The offline view is always hidden after a successful
                // result.
                mContentView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page) {
                // The caption is written again here only when getLastCachedPage() returns 1.
                if (pagination.getLastCachedPage() == 1) {
                    mCurrentPageText.setText(String.format("P\u00e1gina %d de %d, %d resultados", pagination.getPageCount() == 0 ? 0 : page + 1, pagination.getPageCount(), pagination.getItemsCount()));
                }
                // getActivity() is null once the fragment is detached, so the menu is refreshed
                // only while attached.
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
                // Connectivity is checked at the moment of failure to decide between the empty
                // message and the offline message. The error container is shown in both cases.
                mEmptyView.setVisibility(NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mOfflineView.setVisibility(NetworkUtils.isConnectToInternet() ? View.GONE : View.VISIBLE);
                mErrorView.setVisibility(View.VISIBLE);
            }

        });
        // The first load starts only after the listener is registered, so its callbacks reach the
        // views that were just bound.
        pagination.setPage(0);
        return v;
    }


    /**
     * A static class that reaches its data through getParentFragment(). It must be hosted as a
     * child of WorksFragment, or the cast in getParent fails.
     */
    public static class WorksPageFragment extends PageFragment<Business> {

        @Override
        public BusinessPagination getPagination() {
            return getParent().pagination;
        }

        public WorksFragment getParent() {
            return (WorksFragment)getParentFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            // Items are laid out in a two-column grid.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            adapter = new BusinessAdapter(items, new BusinessItemListener() {
                @Override
                public void onItemClick(long id) {
                    // The id from the adapter goes to show(), which loads it as an Offer id.
                    getParent().show(id);
                }

                @Override
                public void onItemLongClick(long id) {

                }

                @Override
                public void onFinishWork(long id) {
                }
            });

            resultView.setAdapter(adapter);

            return v;
        }
    }

    /**
     * Declared as an inner class, not static, so it can reach the fragment's progressDialog, usr,
     * lastRequest, isResumed() and fragment manager.
     */
    class BusinessPagination extends PaginationHelper<Business> {

        @Override
        public void createPageDataModel() {
            if (NetworkUtils.isConnectToInternet()) {
                RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList responseList) {
                        // Dialogs and toasts appear only while the fragment is resumed. Any
                        // nonzero error still calls onError afterwards, so the loading state
                        // always ends.
                        if (isResumed()) {
                            switch (responseList.getError()) {
                                case 0:
                                    break;
                                // Marks the current user's token as invalid and saves that before
                                // showing the forced-exit dialog.
                                case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR: {
                                    AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                                    AppActivity.getContext().getCurrentUser().save();
                                    ForceExitDialog.show(getFragmentManager());
                                }
                                break;
                                case ApiError.INFORMATION_TOAST: {
                                    AppActivity.showToast(responseList.getErrorMessage());
                                }
                                break;
                                default:
                                    ErrorDialog.show(getFragmentManager(), responseList.getError(), responseList.getErrorMessage());
                                    break;
                            }
                        }
                        if (responseList.getError() != 0) {
                            onError();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A timeout shows the retry dialog, a SwitchWarning shows the switch
                        // prompt, and any other error shows the network-failure dialog. When there
                        // is no connection, only a toast is shown. onError runs in every case.
                        if (isResumed()) {
                            if (NetworkUtils.isConnectToInternet()) {
                                if (volleyError instanceof TimeoutError) {
                                    retry();
                                } else if (volleyError instanceof SwitchWarning) {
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
                        onError();
                    }

                },progressDialog);

                // Error 0 converts the server's 1-based page back to the helper's 0-based index,
                // so page 1 becomes index 0. Any other code shows a toast and ends the load
                // through onError.
                BusinessRequest businessRequest = new BusinessRequest(new Response.Listener<BusinessResponse>() {

                    @Override
                    public void onResponse(BusinessResponse businessResponse) {
                        switch (businessResponse.getError()) {
                            case 0:
                                onFinish(businessResponse.getPage() - 1, businessResponse.getItems(), businessResponse.getItemsCount());
                                break;
                            default:
                                AppActivity.showToast("Error");
                                onError();
                                break;
                        }
                    }

                });
                businessRequest.setState(Business.State.ACCEPTED);
                com.ralmefen.app.entity.Pagination pagination = new com.ralmefen.app.entity.Pagination();
                // Server pages are 1-based, so index 0 requests page 1.
                pagination.page = getPageIndex() + 1;
                pagination.pageSize = getPageSize();
                businessRequest.setPagination(pagination);
                // Only when isConnectedByMobile() is true, races, messages, user stats, contacts
                // and (when the user has offers) offer info are added to the batch ahead of the
                // business request. The messages response also refreshes the options menu.
                if (NetworkUtils.isConnectedByMobile()) {
                    requestList.addRequest(new RacesRequest(null));
                    requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                        @Override
                        public void onResponse(MessagesResponse messagesResponse) {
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
                requestList.addRequest(businessRequest);
                // The batch is stored before it is sent, so doRetry always resends the most recent
                // one.
                lastRequest = requestList;
                Service.getNetworkService().addRequest(requestList);
            } else {
                // params[0] is the 0-based page index and params[1] is the user id. The whole list
                // is loaded from storage each time and then sliced.
                new AsyncTask<Number, Void, Object[]>() {

                    @Override
                    protected Object[] doInBackground(Number... params) {
                        // This requires usr to be non-null, because execute() reads usr.getId() on
                        // the main thread.
                        User usr = User.load(User.class,params[1].longValue());
                        List<Business> r = Business.getWorks(usr);
                        int size = r.size();
                        // The cached works are sliced here with the same 0-based index; with a
                        // page size of 10, index 2 covers items 20 to 29, and start and end are
                        // capped at the list size.
                        int start = Math.min(size, params[0].intValue() * getPageSize());
                        int end = Math.min(size, start + getPageSize());
                        return new Object[]{params[0], r.subList(start, end), size};
                    }

                    @Override
                    protected void onPostExecute(Object[] res) {
                        // Passes the page index, the slice and the total count of stored works, so
                        // the page count matches the online path.
                        onFinish((Integer) res[0], (List<Business>) res[1], (Integer) res[2]);
                    }

                }.execute(getPageIndex(),usr.getId());
            }
        }

        /**
         * Nothing is resent automatically. The request goes out again only when the user taps
         * retry in the timeout dialog.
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
         * Calls onLoading on every listener for the current page first, so the views and the
         * progress dialog return to the loading state. It then adds the same lastRequest object to
         * the queue again.
         */
        private void doRetry() {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onLoading(getPageIndex());
            }
            Service.getNetworkService().addRequest(lastRequest);
        }

    }
    /**
     * position is an offer id. The employer id comes from the offer's owner, while employee_id and
     * usr_id are both the user shown here. The result returns with request code 715.
     */
    private void show(long position) {
        Bundle extras = new Bundle();

        Offer off = Offer.load(Offer.class,position);

        Intent intent = new Intent(getActivity(), BusinessActivity.class);

        extras.putLong("employer_id",off.getUser().getId());
        extras.putLong("employee_id",usr.getId());
        extras.putLong("offer_id",position);
        extras.putLong("usr_id", usr.getId());

        intent.putExtras(extras);
        startActivityForResult(intent, 715);
    }

}
