/*
 * Shows the contacts of one user, loaded from the "usr_id" argument, as pages of a ViewPager where
 * each page is a two-column grid. The inner pagination helper cuts each page from that user's
 * in-memory contact list on a background thread. A PaginationListener switches between the content
 * and error views as pages load or fail. Selecting items slides up a bottom toolbar whose submit
 * button sends a blacklist request inside a RequestList, and a retry resends the last RequestList.
 * The options menu steps the pager backward or forward, and the selection listener is added in
 * onAttach and removed in onDetach.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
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
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.BlacklistRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.BlacklistResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.activity.UserDetailsActivity;
import com.ralmefen.app.ui.adapter.ContactItemListener;
import com.ralmefen.app.ui.adapter.ContactsAdapter;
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
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SelectionListener so that selection changes in the shared pagination open or close
 * the bottom toolbar and update the bubble count.
 */
public class MyContactsFragment extends Fragment implements SelectableItemsHelper.SelectionListener {
    /**
     * Owner of the listed contacts, loaded in onCreate. It is read by background paging, by show()
     * as the chat's first party, and by toContacts when building relations.
     */
    private User usr;

    /**
     * Paging over usr's contacts. createPageDataModel computes the page at getPageIndex() in
     * doInBackground and passes the result to onFinish from onPostExecute, which AsyncTask runs on
     * the main thread.
     */
    class MyContactsPagination extends SelectableItemsHelper<User> {
        @Override
        public void createPageDataModel() {
            new AsyncTask<Integer, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(Integer... params) {
                    // Object[] {pageIndex, page items, total size}
                    List<User> r = usr.getContacts();
                    // Pages are cut from the owner's in-memory contact list. With a page size of
                    // 10 and 25 contacts, page 2 gives start 20 and end min(25, 30) = 25, so it
                    // holds 5 items. The start is capped at the list size. An empty list on
                    // page 0 yields an empty page with a total of 0.
                    int size = r.size();
                    int start = Math.min(size, params[0] * getPageSize());
                    int end = Math.min(size, getPageSize() + start);
                    // The requested index travels with the slice, so onFinish is told which page
                    // this data was cut for. subList returns a view backed by the contact list,
                    // not a copy.
                    return new Object[]{params[0], r.subList(start, end), size};
                }

                @Override
                protected void onPostExecute(Object[] res) {
                    // Unpacks the three array slots in the order doInBackground wrote them and
                    // wraps the users with ItemAdapter.fromList.
                    onFinish(((Integer) res[0]), ItemAdapter.fromList(((List<User>) res[1])), (Integer) res[2]);
                }
            }.execute(getPageIndex());
        }
    }

    /**
     * One pager page. It uses the parent's pagination instead of its own, so every page and the
     * parent share one cache and one selection state.
     */
    public static class MyContactsPageFragment extends PageSelectableFragment<ItemAdapter<User>> {
        @Override
        public MyContactsPagination getPagination() {
            // The cast holds because the pager adapter is built on the parent's child fragment
            // manager.
            return ((MyContactsFragment) getParentFragment()).pagination;

        }

        public MyContactsFragment getParent() {
            return (MyContactsFragment) getParentFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // Lays the contact cards out in two columns.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            adapter = new ContactsAdapter(items, getPagination(), new ContactItemListener() {
                @Override
                public void onItemClick(long id) {
                    // Opens the tapped user's details with request code 4. "usr_id" carries the
                    // app's current user, not usr, and "u1" carries the tapped contact id.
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
                    // A chat is opened only while a connection exists; otherwise the user only
                    // sees a toast.
                    if (NetworkUtils.isConnectToInternet()) {
                        getParent().show(id);
                    } else {
                        AppActivity.showToast(getString(R.string.not_connected));
                    }
                }

                @Override
                public void onMoveToClick(long id) {

                }
            });
            resultView.setAdapter(adapter);
            return v;
        }
    }

    /**
     * Created with the fragment, so it already exists when onAttach registers the selection
     * listener and when page fragments ask for it.
     */
    private MyContactsPagination pagination = new MyContactsPagination();

    private View mErrorView;

    private View mEmptyView;

    private View mOfflineView;

    private View mContentView;

    private TextView mCurrentPageText;

    private FrameLayout mToolbarBottom;

    /**
     * Created anew by each moveToBlacklist call and shown again by doRetry.
     */
    private ProgressDialog progressDialog;

    private TextView mBubbleText;

    /**
     * RequestList most recently submitted by moveToBlacklist; doRetry resends this same object.
     */
    private Request lastRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Falls back to id -1 when the argument is absent.
        usr = User.load(User.class, getArguments().getLong("usr_id", -1));
    }

    /**
     * Drops cached pages, reloads page 0 and jumps the pager to the first page without animation.
     */
    public void refresh() {
        pagination.clearCache();
        pagination.setPage(0);
        mViewPager.setCurrentItem(0, false);
    }

    private EntityPagerAdapter<ItemAdapter<User>> fragmentStatePagerAdapter;

    /**
     * Opens the chat between usr ("u1") and the given contact ("u2") with request code 181.
     */
    private void show(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("u1", usr.getId());
        bundle.putLong("u2", id);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 181);
    }

    /**
     * Page the pager last settled on; it stays -1 until the first onPageSelected.
     */
    private int lastRequestPage;

    public MyContactsFragment() {
        this.lastRequestPage = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selectable, container, false);
        mErrorView = v.findViewById(R.id.error);
        mEmptyView = v.findViewById(R.id.empty_error);
        mOfflineView = v.findViewById(R.id.offline_error);
        mContentView = v.findViewById(R.id.content);
        mViewPager = (ViewPager) v.findViewById(R.id.pagination);
        mCurrentPageText = ((TextView) v.findViewById(R.id.current_page));
        Button mMoveToBlacklist = (Button) v.findViewById(R.id.action_submit);
        ImageButton mCancel = (ImageButton) v.findViewById(R.id.action_cancel);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);

        mBubbleText = (TextView) v.findViewById(R.id.bubble);

        // The toolbar starts hidden and shifted down by its own height, so open() can slide it up
        // to translation 0.
        mToolbarBottom.setVisibility(View.GONE);
        mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height));

        mMoveToBlacklist.setText(getString(R.string.action_move_to_blacklist));
        mMoveToBlacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToBlacklist();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagination.setSelected(false);
            }
        });
        // Each pager page is a new MyContactsPageFragment backed by this fragment's pagination.
        mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<ItemAdapter<User>>(getChildFragmentManager()) {
            @Override
            public PaginationHelper<ItemAdapter<User>> getPagination() {
                return pagination;
            }

            @Override
            public PageFragment<ItemAdapter<User>> createPageFragment() {
                return new MyContactsPageFragment();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping drives paging: selecting pager position n asks the pagination for page
                // n.
                pagination.setPage(position);
                lastRequestPage = position;
            }
        });
        pagination.addListener(new PaginationListener<ItemAdapter<User>>() {

            @Override
            public void onLoading(int page) {
                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                // Shows a 1-based page number, or 0 when there are no pages. On page index 0 of 3
                // pages with 25 items the text reads "Página 1 de 3, 25 resultados".
                mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                        pagination.getPageCount() == 0 ? 0 : page + 1, pagination.getPageCount(), pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<ItemAdapter<User>> items, int itemsCount) {
                // A result with itemsCount 0 hides the content and shows the error container; any
                // other count does the reverse. The offline view is hidden in both cases.
                mContentView.setVisibility(itemsCount == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(itemsCount == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page) {
                // The header is rewritten here only when getLastCachedPage() returns 1.
                if (pagination.getLastCachedPage() == 1) {
                    mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                            pagination.getPageCount() == 0 ? 0 : page + 1, pagination.getPageCount(), pagination.getItemsCount()));
                }
                // The activity may already be gone when a page finishes. Invalidating the menu
                // makes onPrepareOptionsMenu recompute the previous and next items.
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onError() {
                // A failed load hides the content and shows the error container.
                mContentView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });
        // Every newly created view starts loading from page 0.
        pagination.setPage(0);
        return v;
    }

    private ViewPager mViewPager;

    public void clearSelection() {
        pagination.setSelected(false);
    }

    public boolean isSelection() {
        return pagination.isSelected();
    }

    /**
     * Offline, only a toast is shown and nothing is sent. Otherwise a progress dialog is shown and
     * one RequestList carries the blacklist request, plus sync requests when on mobile data.
     */
    public void moveToBlacklist() {
        if (!NetworkUtils.isConnectToInternet()) {
            AppActivity.showToast(getString(R.string.not_connected));
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.show();
            RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
                @Override
                public void onResponse(ResponseList response) {
                    progressDialog.dismiss();
                    // Handles the batch's API error code. An invalid token marks the current user,
                    // saves it and forces exit; 0 does nothing; INFORMATION_TOAST shows the
                    // server's message; any other code opens ErrorDialog with the code and
                    // message.
                    switch (response.getError()) {
                        case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                            AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                            AppActivity.getContext().getCurrentUser().save();
                            ForceExitDialog.show(getFragmentManager());
                            break;
                        case 0:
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
                    // Transport failures: if still online, a timeout offers a retry dialog, a
                    // SwitchWarning offers a dialog whose switch action resends, and any other
                    // error shows NetworkFailedDialog. When offline, only a toast is shown.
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

            // Result of the blacklist request itself. Code 0 shows a toast, clears the selection
            // and reloads from page 0; any other code shows a generic "Error" toast.
            BlacklistRequest r = new BlacklistRequest(new Response.Listener<BlacklistResponse>() {
                @Override
                public void onResponse(BlacklistResponse response) {
                    switch (response.getError()) {
                        case 0:
                            AppActivity.showToast("Solicitud completada");
                            pagination.setSelected(false);
                            refresh();
                            break;
                        default:
                            AppActivity.showToast("Error");
                            break;
                    }
                }
            });
            // The selected users are mapped to their relation records with usr before sending.
            r.setBlacklist(toContacts(pagination.getSelectedItems()));
            if (NetworkUtils.isConnectedByMobile()) {
                // On mobile data, piggyback the periodic sync requests on this call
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
                // Offer info is requested only when the current user has offers.
                if (!user.isOfferEmpty()) {
                    requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
                }
                requestList.addRequest(new ContactsRequest(null));
            }
            // The blacklist request is added last, after any sync requests.
            requestList.addRequest(r);
            // Kept so that a retry resends the identical batch rather than rebuilding it from the
            // current selection.
            lastRequest = requestList;
            Service.getNetworkService().addRequest(requestList);
        }
    }

    /**
     * Returns one relation per user from MyContact.findRel(usr, user), in the same order. A null
     * list gives an empty list.
     */
    private List<MyContact> toContacts(List<User> users) {
        List<MyContact> contacts = new ArrayList<>();
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                contacts.add(MyContact.findRel(usr, users.get(i)));
            }
        }
        return contacts;
    }


    /**
     * Shown after a timeout; choosing retry resends the last batch.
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
     * Needs a prior moveToBlacklist, which sets both progressDialog and lastRequest. It reshows
     * that dialog and submits the same RequestList again.
     */
    private void doRetry() {
        progressDialog.show();
        Service.getNetworkService().addRequest(lastRequest);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_nav, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Previous and next are shown only when the pagination reports such a page. onDone
        // invalidates the menu so these are recomputed after each load.
        menu.findItem(R.id.action_previous).setVisible(pagination.hasPreviousPage());
        menu.findItem(R.id.action_next).setVisible(pagination.hasNextPage());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_previous:
                // Steps the pager by one with animation; the page-change listener then loads that
                // page into the pagination.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                break;
            case R.id.action_next:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Makes the toolbar visible and slides it up to its resting position.
     */
    public void open() {
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate().translationY(0)
                .setInterpolator(new AccelerateInterpolator(2.0F)).start();
    }

    /**
     * Slides the toolbar down by its height. It stays VISIBLE; only the translation moves it out
     * of view.
     */
    public void close() {
        mToolbarBottom.animate().translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
                .setInterpolator(new DecelerateInterpolator(2.0F)).start();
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
        mBubbleText.setText(String.valueOf(itemsCount));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration is paired with removal in onDetach, so a detached fragment no longer
        // receives selection callbacks.
        pagination.addSelectionListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pagination.removeSelectionListener(this);
    }
}
