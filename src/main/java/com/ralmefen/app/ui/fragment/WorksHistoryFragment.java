/*
 * Shows a user's finished businesses as pages in a ViewPager, with each page drawn by a child
 * fragment as a two-column grid. The pager adapter, the host fragment and every page fragment
 * share one BusinessPagination instance. Listeners on that instance switch between the content,
 * empty, error and offline views, update the page counter and open or close a progress dialog.
 * BusinessPagination loads a page either from the network or, when there is no connection, by
 * slicing the locally stored history on a background thread. onCreateView calls setPage(0) only
 * after the listener is registered.
 */
package com.ralmefen.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.ralmefen.app.entity.Pagination;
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
import com.ralmefen.app.ui.adapter.BusinessHistoryAdapter;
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

public class WorksHistoryFragment extends Fragment {
    /**
     * Created when the fragment is constructed, so it already exists before the adapter or any
     * HistoryPageFragment asks for it through getParent().pagination.
     */
    private BusinessPagination pagination = new BusinessPagination();
    private EntityPagerAdapter<Business> fragmentStatePagerAdapter;
    /**
     * Holds the last RequestList queued by createPageDataModel, so doRetry can resubmit the same
     * batch.
     */
    private Request lastRequest;

    private ViewPager mViewPager;
    private TextView mCurrentPageText;

    private View mContentView;
    private View mErrorView;
    private View mEmptyView;
    private View mOfflineView;

    private ProgressDialog progressDialog;
    private User usr;

    boolean firstTime = true;
    /**
     * Set only when onLoading has just created and shown progressDialog; onDone and onError
     * dismiss the dialog only while this is true, then clear it.
     */
    private boolean exclusive = false;
    private int lastRequestPage = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a missing argument and leaves usr null; getArguments() must have been set, or
        // this call throws.
        long id = getArguments().getLong("usr_id", -1);
        if (id != -1) {
            usr = User.load(User.class, id);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pagination_works_history, container, false);
        mErrorView = v.findViewById(R.id.error);
        mEmptyView = v.findViewById(R.id.empty_error);
        mOfflineView = v.findViewById(R.id.offline_error);
        mContentView = v.findViewById(R.id.content);

        mViewPager = (ViewPager) v.findViewById(R.id.pagination);
        mCurrentPageText = (TextView) v.findViewById(R.id.current_page);

        // Built with getChildFragmentManager(), so each HistoryPageFragment is a child of this
        // fragment; getParent relies on that. Every page reads from the shared pagination.
        mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<Business>(getChildFragmentManager()) {
            @Override
            public BusinessPagination getPagination() {
                return pagination;
            }

            @Override
            public PageFragment<Business> createPageFragment() {
                return new HistoryPageFragment();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, as is the index pagination uses.
                pagination.setPage(position);
                lastRequestPage = position;
            }
        });

        pagination.addListener(new PaginationListener<Business>() {
            @Override
            public void onLoading(int page) {
                // The progress dialog is shown only on a mobile connection and only when the
                // requested page is not cached; otherwise exclusive stays false and nothing needs
                // dismissing later.
                if (NetworkUtils.isConnectedByMobile()) {
                    if (!pagination.inCache(page)) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.show();
                        exclusive = true;
                    }
                }

                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);

                // Converts the zero-based page to a one-based number. For example, page 2 of 5
                // with 47 items gives "Página 3 de 5, 47 resultados". With zero pages it shows 0
                // instead of 1.
                mCurrentPageText.setText(String.format("P\u00e1gina %d de %d, %d resultados", pagination.getPageCount() == 0 ? 0 : (page + 1),
                        (pagination.getPageCount()),
                        pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<Business> items, int size) {
                // size is the total item count. At 0, the content is hidden and the error
                // container is shown with its empty message; with results, the error container is
                // hidden. The offline message is always hidden here.
                mContentView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page) {
                // The counter text is rewritten after loading only when getLastCachedPage()
                // returns 1. Other loads keep the text set in onLoading.
                if (pagination.getLastCachedPage() == 1) {
                    mCurrentPageText.setText(String.format("P\u00e1gina %d de %d, %d resultados", pagination.getPageCount() == 0 ? 0 : (page + 1),
                            (pagination.getPageCount()),
                            pagination.getItemsCount()));
                }
                // The callback can arrive after the fragment is detached, when getActivity() is
                // null.
                if (getActivity() != null)
                getActivity().invalidateOptionsMenu();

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
                // While a connection exists, the empty message is shown; without one, the offline
                // message replaces it.
                mEmptyView.setVisibility(NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mOfflineView.setVisibility(NetworkUtils.isConnectToInternet() ? View.GONE : View.VISIBLE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });

        pagination.setPage(0);

        return v;
    }


    /**
     * Inner, non-static class so its callbacks can use the fragment's progressDialog, usr,
     * lastRequest and fragment manager.
     */
    class BusinessPagination extends PaginationHelper<Business> {

        @Override
        public void createPageDataModel() {
            if (NetworkUtils.isConnectToInternet()) {
                RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList response) {
                        // Dialogs and toasts are attempted only while the fragment is resumed.
                        // onError still runs below for any nonzero error code, resumed or not.
                        if (isResumed())
                            switch (response.getError()) {
                                case 0:
                                    break;
                                case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                                    // The invalid-token flag is saved on the current user before
                                    // the forced-exit dialog appears.
                                    AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                                    AppActivity.getContext().getCurrentUser().save();
                                    ForceExitDialog.show(getFragmentManager());
                                    break;
                                case ApiError.INFORMATION_TOAST:
                                    AppActivity.showToast(response.getErrorMessage());
                                    break;
                                default:
                                    ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                            }
                        if (response.getError() != 0)
                            onError();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A timeout offers a retry dialog. A SwitchWarning offers a switch dialog
                        // whose switch button resubmits. Any other error shows the network-failure
                        // dialog. A lost connection only shows a toast. onError runs in every
                        // case.
                        if (isResumed()) {
                            if (NetworkUtils.isConnectToInternet()) {
                                if (error instanceof TimeoutError)
                                    retry();
                                else if (error instanceof SwitchWarning) {
                                    SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
                                        @Override
                                        public void onSwitch() {
                                            doRetry();
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                        }
                                    });
                                } else
                                    NetworkFailedDialog.show(getFragmentManager());
                            } else {
                                AppActivity.showToast(getString(R.string.not_connected));
                            }
                        }
                        onError();
                    }
                },
                        progressDialog
                );
                BusinessRequest businessRequest = new BusinessRequest(new Response.Listener<BusinessResponse>() {
                    @Override
                    public void onResponse(BusinessResponse response) {
                        switch (response.getError()) {
                            case 0:
                                // The server's page numbers are one-based, so response page 1
                                // becomes index 0 for onFinish. This mirrors the +1 applied to the
                                // request below.
                                onFinish(response.getPage() - 1, response.getItems(), response.getItemsCount());
                                break;
                            default:
                                AppActivity.showToast("Error");
                                onError();
                        }
                    }
                });
                // Only businesses in the FINISHED state are requested.
                businessRequest.setState(Business.State.FINISHED);
                Pagination pagination = new Pagination();
                // The helper index is zero-based and the API page is one-based, so index 2
                // requests page 3.
                pagination.page = getPageIndex() + 1;
                pagination.pageSize = getPageSize();
                businessRequest.setPagination(pagination);

                // On a mobile connection, refreshes for races, messages, user stats, offers and
                // contacts go in the same batch. The business request is added after them.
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
                    // Offer info is requested only when the current user has offers.
                    if (!user.isOfferEmpty()) {
                        requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
                    }
                    requestList.addRequest(new ContactsRequest(null));
                }
                requestList.addRequest(businessRequest);
                // Stored before queuing so that a later timeout or switch retry resubmits exactly
                // this batch.
                lastRequest = requestList;
                Service.getNetworkService().addRequest(requestList);

            } else {
                // Offline: page through the locally stored history
                new AsyncTask<Number, Void, Object[]>() {

                    @Override
                    protected Object[] doInBackground(Number... params) {
                        // params[0] is the page index and params[1] the user id, in the order
                        // passed to execute below. Autoboxing makes them Integer and Long, which
                        // these casts rely on.
                        User usr = User.load(User.class, (Long) params[1]);
                        List<Business> businesses = Business.getHistory(usr);
                        int size = businesses.size();
                        // With page index 2 and page size 10, start is min(size, 20) and end is
                        // min(size, start + 10).
                        int start = Math.min(size, (Integer) params[0] * getPageSize());
                        int end = Math.min(size, start + getPageSize());
                        // The result is [page index, slice of the history, total count]. The
                        // total, not the slice length, becomes size in onFinish.
                        return new Object[]{params[0], businesses.subList(start, end), size};
                    }

                    @Override
                    protected void onPostExecute(Object[] result) {
                        // Runs on the UI thread, so the listeners can touch views. The casts match
                        // the array built in doInBackground.
                        onFinish((Integer) result[0], (List<Business>) result[1], (Integer) result[2]);
                    }
                }.execute(getPageIndex(), usr.getId());
            }
        }

        /**
         * Opens the timeout dialog; its retry button calls doRetry.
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
         * Every listener first gets onLoading for the current page, which resets the error view
         * and may reopen the progress dialog. Then the stored batch is queued again. lastRequest
         * is set before the batch is sent, so it is present whenever its error callback leads
         * here.
         */
        private void doRetry() {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onLoading(getPageIndex());
            }
            Service.getNetworkService().addRequest(lastRequest);
        }
    }

    /**
     * A static nested class, so the framework can create it without an outer instance. It reaches
     * the shared pagination through its parent fragment.
     */
    public static class HistoryPageFragment extends PageFragment<Business> {
        @Override
        public BusinessPagination getPagination() {
            return getParent().pagination;
        }

        public WorksHistoryFragment getParent() {
            // The cast assumes the parent is a WorksHistoryFragment, which holds when the page is
            // added through the adapter's child fragment manager.
            return (WorksHistoryFragment) getParentFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // resultView is set up by the superclass onCreateView, so it is usable only after that
            // call. Items are laid out two per row.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

            adapter = new BusinessHistoryAdapter(items, new BusinessItemListener() {

                @Override
                public void onItemClick(long id) {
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
}
