/*
 * Shows the user's businesses in the WAITING state as a paged grid, lets the user select several
 * of them and accept their offers in one batch. BusinessPagination loads each page, from the
 * network when connected and from the local list of new works otherwise. It reports through
 * listeners that switch the content, empty, offline and error views and update the page label.
 * Pager swipes drive pagination.setPage, and selection callbacks slide a bottom toolbar in or out
 * and update a count bubble. One progressDialog field is shared by page loads and like batches,
 * and the exclusive flag marks when a page load owns it.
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
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.BusinessRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OfferLikeRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.BusinessResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.OfferLikeResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.adapter.BusinessSelectable;
import com.ralmefen.app.ui.adapter.EntityPagerAdapter;
import com.ralmefen.app.ui.adapter.OfferItemListener;
import com.ralmefen.app.ui.dialog.OfferDialog;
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

public class NewWorkFragment extends Fragment implements SelectableItemsHelper.SelectionListener {
    // Pagination
    private BusinessPagination pagination = new BusinessPagination();
    boolean firstTime = true;

    // Adapters
    private EntityPagerAdapter<ItemAdapter<Business>> fragmentStatePagerAdapter;

    // Views
    private View mErrorView;
    private View mEmptyView;
    private View mOfflineView;
    private View mContentView;
    private FrameLayout mToolbarBottom;
    private TextView mBubbleText;
    private TextView mCurrentPageText;
    private ViewPager mViewPager;

    // User
    private User usr;
    /**
     * True only while a progress dialog opened by onLoading is showing, for an uncached page on
     * mobile data; onDone and onError dismiss that dialog and reset the flag.
     */
    private boolean exclusive = false;
    /**
     * Holds the pager position from the last onPageSelected; it stays -1 until the pager reports a
     * selection.
     */
    private int lastRequestPage = -1;
    /**
     * Replaced by every businessLike call and by onLoading on mobile data, so doRetry and the
     * error handlers act on whichever dialog was assigned last.
     */
    private ProgressDialog progressDialog;
    /**
     * This is the last like batch sent. The fragment's doRetry resends it unchanged; page loads
     * keep theirs in the pagination.
     */
    private Request lastRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "usr_id" argument yields -1 and leaves usr null; show() and the offline page
        // load both read usr.getId(), so they rely on this argument.
        long id = getArguments().getLong("usr_id", -1);
        if(id != -1) {
            usr = User.load(User.class, id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selectable_new_works, container, false);

        // Create views
        mErrorView = v.findViewById(R.id.error);
        mEmptyView = v.findViewById(R.id.empty_error);
        mOfflineView = v.findViewById(R.id.offline_error);
        mContentView = v.findViewById(R.id.content);
        mViewPager = (ViewPager) v.findViewById(R.id.pagination);
        mCurrentPageText = (TextView) v.findViewById(R.id.current_page);
        Button mBusinessLike = (Button) v.findViewById(R.id.action_submit);
        ImageButton mCancel = (ImageButton) v.findViewById(R.id.action_cancel);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mBubbleText = (TextView) v.findViewById(R.id.bubble);

        // Set buttons appearance
        mToolbarBottom.setVisibility(View.GONE);
        mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height));
        mBusinessLike.setText(getString(R.string.action_like));
        mBusinessLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessLike();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection held by the pagination helper, which owns the selection
                // state shown by the page adapters.
                pagination.setSelected(false);
            }
        });

        // Create adapter for view pager
        mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<ItemAdapter<Business>>(getChildFragmentManager()) {
            @Override
            public BusinessPagination getPagination() {
                return NewWorkFragment.this.pagination;
            }

            @Override
            public PageFragment<ItemAdapter<Business>> createPageFragment() {
                return new NewWorksPageFragment();
            }
        });

        // Pagination
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager position is used directly as the zero-based page index of the
                // pagination.
                pagination.setPage(position);
                lastRequestPage = position;
            }
        });
        pagination.addListener(new PaginationListener<ItemAdapter<Business>>() {
            @Override
            public void onLoading(int page) {
                // On mobile data a page not yet in the cache gets a blocking progress dialog.
                // Cached pages and other connections load without one.
                if (NetworkUtils.isConnectedByMobile() && !pagination.inCache(page)) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.show();
                    exclusive = true;
                }
                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                // The label is one-based. For example, page 0 with 3 pages and 25 items gives
                // "Página 1 de 3, 25 resultados", and with zero pages the first number shows 0
                // instead of page + 1.
                mCurrentPageText.setText(String.format("Página %d de %d, %d resultados", pagination.getPageCount() == 0 ? 0 : page + 1, pagination.getPageCount(), pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<ItemAdapter<Business>> items, int size) {
                // size is the total item count, not the page length. With size 0 the content is
                // hidden and the error view is shown with the empty message and without the
                // offline message.
                mContentView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page) {
                // The label is rewritten on completion only when the last cached page equals 1;
                // other loads keep the text set in onLoading.
                if (pagination.getLastCachedPage() == 1) {
                    mCurrentPageText.setText(String.format("Página %d de %d, %d resultados", pagination.getPageCount() == 0 ? 0 : page + 1, pagination.getPageCount(), pagination.getItemsCount()));
                }
                // The response can arrive after the fragment has left its activity, so the menu is
                // refreshed only while an activity is present.
                if(getActivity() != null) {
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
                // The message is chosen by connectivity at the moment of failure: the empty
                // message when online, the offline message when not.
                mEmptyView.setVisibility(NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mOfflineView.setVisibility(!NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });
        // Starts loading the first page. It runs after addListener, so the onLoading and onFinish
        // callbacks of that first load reach the views.
        pagination.setPage(0);

        return v;
    }

    /**
     * Opens the chat screen with extras "u1" (the fragment's user) and "u2" (the other party's
     * id), using request code 181.
     */
    private void show(long id){
        Bundle bundle = new Bundle();
        bundle.putLong("u1", usr.getId());
        bundle.putLong("u2", id);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 181);
    }

    /**
     * Sends the offers of all selected businesses as one like batch. The outer RequestList handles
     * batch-level and transport errors, while the inner OfferLikeRequest handles the result of the
     * likes themselves.
     */
    public void businessLike() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                progressDialog.dismiss();
                // Error 0 does nothing here. An invalid token marks the current user, saves it and
                // forces an exit dialog; an information error becomes a toast; any other code
                // opens an error dialog.
                switch (response.getError()) {
                    case 0:
                        break;
                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR: {
                        AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                        AppActivity.getContext().getCurrentUser().save();
                        ForceExitDialog.show(getFragmentManager());
                    }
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
                // Transport failures branch on connectivity. Online, a timeout offers a retry
                // dialog, a SwitchWarning offers a switch dialog that resends on accept, and
                // anything else shows a network-failed dialog. Offline, the user only gets a
                // toast.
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
                            public void onNegativeClick() {}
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
                    {
                        // Success clears the selection. The toast uses the plural only above one:
                        // n = 3 gives "3 invitaciones aceptadas", while n = 1 or 0 gives
                        // "Invitación aceptada".
                        pagination.setSelected(false);
                        int n = response.getOffersCount();
                        AppActivity.showToast(n > 1 ? n + " invitaciones aceptadas" : "Invitación aceptada");
                    }
                    break;
                    default:
                        AppActivity.showToast("Error");
                        break;
                }
            }
        });

        // Each selected business contributes its offer, in selection-list order, so the batch
        // holds one offer per selected item.
        List<Business> business = pagination.getSelectedItems();
        List<Offer> offers = new ArrayList<>(business.size());
        for (int i = 0; i < business.size(); i++) {
            Offer offer = business.get(i).getOffer();
            offers.add(offer);
        }

        offerLikeRequest.setOffers(offers);

        // On mobile data the batch also carries refresh requests for races, messages (whose
        // response refreshes the menu), user stats, offer info (only when the user has offers) and
        // contacts. The like request is always added last.
        if (NetworkUtils.isConnectedByMobile()) {
            requestList.addRequest(new RacesRequest(null));
            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    if(getActivity() != null) {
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

        requestList.addRequest(offerLikeRequest);
        // Kept so doRetry can resend exactly this batch after a timeout or switch prompt.
        lastRequest = requestList;
        Service.getNetworkService().addRequest(requestList);
    }

    private void retry() {
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    /**
     * Reshows the progressDialog field as it is now, which may be a later page-load dialog rather
     * than the one that businessLike created.
     */
    private void doRetry(){
        progressDialog.show();
        Service.getNetworkService().addRequest(lastRequest);
    }

    /**
     * The view is made visible before the slide-up, because it may still be GONE from
     * onCreateView.
     */
    public void open() {
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate()
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
    }

    /**
     * Only slides the toolbar back down by one toolbar height; its visibility stays VISIBLE
     * afterwards.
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
    }

    @Override
    public void onClearSelection() {
        close();
    }

    @Override
    public void onItemsChanged(int itemsCount) {
        // The bubble shows the number of selected items reported by the selection helper.
        mBubbleText.setText(String.valueOf(itemsCount));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach and removed on detach, so selection callbacks that touch the
        // toolbar only reach an attached fragment.
        pagination.addSelectionListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pagination.removeSelectionListener(this);
    }

    /**
     * Hides the soft keyboard only when some view in the activity currently has focus; with no
     * focused view it does nothing.
     */
    private void hideKeyboard(){
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The base helper calls createPageDataModel to fill the current page index. Results return
     * through onFinish, failures through onError, and both fan out to the listeners registered in
     * onCreateView.
     */
    class BusinessPagination extends SelectableItemsHelper<Business> {
        /**
         * The last network page request, kept so the inner doRetry can resend it unchanged.
         */
        private Request pageRequest;


        @Override
        public void createPageDataModel() {
            if (NetworkUtils.isConnectToInternet()) {
                RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList response) {
                        // Dialogs and toasts appear only while the fragment is resumed, but the
                        // nonzero-error check below runs regardless, so the views still leave the
                        // loading state.
                        if(isResumed()) {
                            switch (response.getError()) {
                                case 0:
                                    break;
                                case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR: {
                                    AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                                    AppActivity.getContext().getCurrentUser().save();
                                    ForceExitDialog.show(getFragmentManager());
                                }
                                break;
                                case ApiError.INFORMATION_TOAST:
                                    AppActivity.showToast(response.getErrorMessage());
                                    break;
                                default:
                                    ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                                    break;
                            }
                        }
                        if (response.getError() != 0){
                            onError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isResumed()) {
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
                                        public void onNegativeClick() {}
                                    });
                                } else {
                                    NetworkFailedDialog.show(getFragmentManager());
                                }
                            } else {
                                AppActivity.showToast(getString(R.string.not_connected));
                            }
                        }
                        // onError runs after every transport failure, even when a retry or switch
                        // dialog is offered; a later doRetry calls onLoading again before
                        // resending.
                        onError();
                    }
                }, progressDialog);

                final BusinessRequest businessRequest = new BusinessRequest(new Response.Listener<BusinessResponse>() {
                    @Override
                    public void onResponse(BusinessResponse response) {
                        switch (response.getError()) {
                            case 0:
                                // The server counts pages from 1, so a response for page 3 is
                                // stored as index 2; the total item count drives the empty and
                                // content views.
                                onFinish(response.getPage() - 1, ItemAdapter.fromList(response.getItems()), response.getItemsCount());
                                break;
                            default:
                                AppActivity.showToast("Error");
                                onError();
                                break;
                        }
                    }
                });
                // Requests only WAITING businesses, using the zero-based index plus one: index 0
                // asks for server page 1 with the helper's page size.
                businessRequest.setState(Business.State.WAITING);
                Pagination pagination = new Pagination();
                pagination.page = getPageIndex() + 1;
                pagination.pageSize = getPageSize();
                businessRequest.setPagination(pagination);

                // The same mobile-data refresh requests as in businessLike go in front, and the
                // business request is added last.
                if (NetworkUtils.isConnectedByMobile()) {
                    requestList.addRequest(new RacesRequest(null));
                    requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                        @Override
                        public void onResponse(MessagesResponse response) {
                            if(getActivity() != null) {
                                getActivity().invalidateOptionsMenu();
                            }
                        }
                    }));
                    requestList.addRequest(new UserStatsRequest(null));
                    User user = AppActivity.getContext().getCurrentUser();
                    if(!user.isOfferEmpty()) {
                        requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
                    }
                    requestList.addRequest(new ContactsRequest(null));
                }

                requestList.addRequest(businessRequest);

                pageRequest = requestList;
                Service.getNetworkService().addRequest(requestList);
            } else {
                // Offline loading reads the stored new works of the fragment's user on a
                // background thread. params[0] is the page index and params[1] is the user id.
                new AsyncTask<Number, Void, Object[]>(){
                    @Override
                    protected Object[] doInBackground(Number... params) {
                        List<Business> r = Business.getNewWorks(User.load(User.class, (Long) params[1]));
                        int size = r.size();
                        // Offline paging cuts the whole local list into slices. With index 2 and
                        // page size 10, start is min(size, 20) and end is min(size, 30), so
                        // subList accepts a page past the stored works.
                        int start = Math.min(size, (Integer) params[0] * getPageSize());
                        int end = Math.min(size, start + getPageSize());
                        // Returns the page index, the slice and the full list size, in that order.
                        // onPostExecute runs on the main thread and unpacks them into onFinish, so
                        // size is again the total count.
                        return new Object[]{params[0], r.subList(start, end), size};
                    }

                    @Override
                    protected void onPostExecute(Object[] res) {
                        onFinish((Integer)res[0], ItemAdapter.fromList((List<Business>)res[1]), (Integer)res[2]);
                    }
                }.execute(getPageIndex(), NewWorkFragment.this.usr.getId());
            }
        }

        /**
         * Same timeout prompt as the fragment's retry, but accepting it resends pageRequest
         * instead of the like batch.
         */
        private void retry() {
            TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
                @Override
                public void onRetryClick() {
                    doRetry();
                }
            });
        }

        private void doRetry(){
            // Every listener first gets onLoading for the current index, which hides the error
            // view and may open a new progress dialog before the saved request is sent again.
            for(int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onLoading(getPageIndex());
            }
            Service.getNetworkService().addRequest(pageRequest);
        }

    }

    /**
     * A static nested page fragment, so the pager can recreate it. It reaches the pagination
     * through its parent fragment and therefore must be hosted in a NewWorkFragment.
     */
    public static class NewWorksPageFragment extends PageSelectableFragment<ItemAdapter<Business>> {

        @Override
        public BusinessPagination getPagination() {
            return getParent().pagination;
        }

        public NewWorkFragment getParent() {
            return (NewWorkFragment) getParentFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // Lays the page out as a two-column grid of business cards.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            // The adapter gets the page items and the pagination, which tracks selection across
            // pages. Tapping a card opens the offer dialog, and only the messenger action among
            // the remaining callbacks does anything.
            adapter = new BusinessSelectable(items, getPagination(), new OfferItemListener() {
                @Override
                public void onItemClick(long id) {
                    // Loads the business from local storage by id and opens the dialog for its
                    // offer's id.
                    Business deal = Business.load(Business.class, id);
                    OfferDialog.newInstance(deal.getOffer().getId()).show(getFragmentManager(), "offer-dialog");
                }

                @Override
                public void onItemLongClick(long id) {}

                @Override
                public void onLikeClick(long id) {
                }

                @Override
                public void onAddContactClick(long id) {
                }

                @Override
                public void onMessengerClick(long id) {
                    // Chat needs a connection; offline the user only gets the not-connected toast.
                    if(NetworkUtils.isConnectToInternet()) {
                        getParent().show(id);
                    }else{
                        AppActivity.showToast(getString(R.string.not_connected));
                    }
                }
            });
            resultView.setAdapter(adapter);
            return v;
        }
    }

}
