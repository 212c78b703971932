/*
 * Shows the blacklist of the user named by the "usr_id" argument as a paged, selectable grid, and
 * lets the selected users be sent back to contacts over the network. The inner
 * MyContactsPagination helper drives the screen. ViewPager swipes set its page, it slices the list
 * on a background thread, and its listener callbacks switch the content, empty and error views and
 * the page text. Selection callbacks from the same helper slide a bottom toolbar in and out and
 * update a count bubble. The toolbar's submit button batches an add-contacts request into one
 * RequestList, which is remembered so the timeout and switch dialogs can resend it. The background
 * loader reads usr, which onCreate sets before onCreateView asks for the first page.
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
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.AddContactsRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.AddContactsResponse;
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

import java.util.List;

/**
 * Acts as the helper's selection listener between onAttach and onDetach, so the toolbar and bubble
 * follow the selection state.
 */
public class BlacklistFragment extends Fragment implements SelectableItemsHelper.SelectionListener {

    /**
     * This single helper holds the page index, the page cache and the selection, and child page
     * fragments reach it through getParent().pagination.
     */
    private MyContactsPagination pagination = new MyContactsPagination();
    private EntityPagerAdapter<ItemAdapter<User>> fragmentStatePagerAdapter;

    private View mErrorView;
    private View mEmptyView;
    private View mOfflineView;
    private View mContentView;
    private ViewPager mViewPager;
    private TextView mCurrentPageText;
    private ProgressDialog progressDialog;

    /**
     * Holds the RequestList last sent by moveToMyContacts; doRetry resends this same object.
     */
    private Request lastRequest;
    private int lastRequestPage = -1;
    private FrameLayout mToolbarBottom;
    private TextView mBubbleText;

    /**
     * Owner of the blacklist being shown; its id also becomes "u1" when a chat is opened.
     */
    private User usr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // When "usr_id" is absent, -1 is passed to User.load; what load returns for that id is
        // decided by User.
        usr = User.load(User.class, getArguments().getLong("usr_id", -1));
    }

    /**
     * Drops cached pages before going back to page 0, so the first page is loaded again rather
     * than served from the cache; the pager jumps without animation.
     */
    public void refresh() {
        pagination.clearCache();
        pagination.setPage(0);
        mViewPager.setCurrentItem(0, false);
    }

    /**
     * Opens a chat between this fragment's user (u1) and the chosen contact (u2), with request
     * code 181.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selectable, container, false);

        mErrorView = v.findViewById(R.id.error);
        mEmptyView = v.findViewById(R.id.empty_error);
        mOfflineView = v.findViewById(R.id.offline_error);
        mContentView = v.findViewById(R.id.content);
        mViewPager = (ViewPager) v.findViewById(R.id.pagination);
        mCurrentPageText = (TextView) v.findViewById(R.id.current_page);

        final Button mMoveToBlacklist = (Button) v.findViewById(R.id.action_submit);
        final ImageButton mCancel = (ImageButton) v.findViewById(R.id.action_cancel);
        mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
        mBubbleText = (TextView) v.findViewById(R.id.bubble);
        // The toolbar starts hidden and pushed down by one toolbar height, so open() only has to
        // animate translationY back to 0.
        mToolbarBottom.setVisibility(View.GONE);
        mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height));

        // The shared layout's submit button is relabelled here for the move-to-contacts action.
        mMoveToBlacklist.setText(getString(R.string.action_move_to_contacts));

        mMoveToBlacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMyContacts();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every selection held by the shared helper.
                pagination.setSelected(false);
            }
        });

        // Each page of the pager is a MyContactsPageFragment, and the adapter reads page data from
        // the shared helper.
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
                // Swipes drive the helper: selecting pager position N sets helper page N.
                pagination.setPage(position);
                lastRequestPage = position;
            }
        });

        pagination.addListener(new PaginationListener<ItemAdapter<User>>() {
            @Override
            public void onLoading(int page) {
                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                // Page numbers are shown 1-based, and a page count of 0 gives page 0. For example,
                // index 1 of 5 pages with 47 items reads "Página 2 de 5, 47 resultados".
                mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                        pagination.getPageCount() == 0 ? 0 : page + 1,
                        pagination.getPageCount(),
                        pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<ItemAdapter<User>> items, int count) {
                // With a count of 0, content is hidden and the error and empty views are shown.
                // Any other count shows content and hides the error view. The offline view is
                // always hidden here.
                mContentView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page) {
                // update texts and actions
               if(pagination.getLastCachedPage() == 1) {
                    mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                            pagination.getPageCount() == 0 ? 0 : page + 1,
                            pagination.getPageCount(),
                            pagination.getItemsCount()));
                }
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onError() {
                // A load error leaves the views in the same state as an empty result.
                mContentView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });

        // Requests the first page as soon as the views and listeners exist.
        pagination.setPage(0);

        return v;
    }

    public void clearSelection() {
        pagination.setSelected(false);
    }

    public boolean isSelection() {
        return pagination.isSelected();
    }

    public void moveToMyContacts() {
        // When offline, only a toast is shown and nothing is sent.
        if (!NetworkUtils.isConnectToInternet()) {
            AppActivity.showToast(getString(R.string.not_connected));
        } else {
            // The progress dialog is created per call and given to the RequestList; both response
            // paths dismiss it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.show();
            RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
                @Override
                public void onResponse(ResponseList response) {
                    progressDialog.dismiss();
                    // Code 0 needs no action here. A sync/token error marks the current user's
                    // token invalid, saves it and forces exit. An information code shows the
                    // server message as a toast. Every other code opens an error dialog with the
                    // code and message.
                    switch (response.getError()) {
                        case 0:
                            // everything ok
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
                    // Connectivity is checked again: timeouts go through TimeoutDialog, a
                    // SwitchWarning offers to resend via doRetry, other errors show the
                    // network-failed dialog, and being offline gives a toast.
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

            AddContactsRequest addContactsRequest = new AddContactsRequest(new Response.Listener<AddContactsResponse>() {
                @Override
                public void onResponse(AddContactsResponse addContactsResponse) {
                    // On code 0, the selection is cleared and the list reloads from page 0. Any
                    // other code only shows a generic toast.
                    switch (addContactsResponse.getError()) {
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
            // The selected users are read now, so a later retry resends this same selection.
            addContactsRequest.setUsers(pagination.getSelectedItems());

            // Only on a mobile connection does the batch also carry races, messages, stats and
            // contacts requests, plus offers info when the current user has offers. The messages
            // response refreshes the options menu.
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
            // The add-contacts request is always added last, after any mobile-only requests.
            requestList.addRequest(addContactsRequest);
            // Stored before sending so the timeout and switch dialogs can resend the identical
            // batch.
            lastRequest = requestList;
            Service.getNetworkService().addRequest(requestList);
        }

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
     * Reuses the progress dialog from the last moveToMyContacts call and resends lastRequest
     * unchanged.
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
        // Each arrow is shown only when the helper reports a page in that direction.
        menu.findItem(R.id.action_previous).setVisible(pagination.hasPreviousPage());
        menu.findItem(R.id.action_next).setVisible(pagination.hasNextPage());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_previous:
                // The arrows move the pager by one with animation; the page-change listener then
                // updates the helper.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                break;
            case R.id.action_next:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public void open() {
        // Made visible first, then animated from its offset up to 0 with an accelerating curve.
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate()
                .translationY(0)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
    }

    public void close() {
        // Slides the toolbar back down by one toolbar height; its visibility stays VISIBLE.
        mToolbarBottom.animate().translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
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
        // The bubble shows the number the helper reports with each selection change.
        mBubbleText.setText(String.valueOf(itemsCount));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach and removed on detach, so the helper stops calling this fragment
        // once it leaves its activity.
        pagination.addSelectionListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pagination.removeSelectionListener(this);
    }

    /**
     * Loads pages from the locally held blacklist of usr instead of from the network.
     */
    class MyContactsPagination extends SelectableItemsHelper<User> {
        @Override
        public void createPageDataModel() {
            new AsyncTask<Integer, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(Integer... params) {

                    // Reads the whole list and slices it, clamping both ends to its size. With 23
                    // users and page size 10, page 2 gives start 20 and end 23, so 3 users. Page 5
                    // gives start 23 and end 23, an empty slice with the total still 23.
                    List<User> r = usr.getBlacklist();
                    int size = r.size();
                    int start = Math.min(size, params[0] * getPageSize());
                    int end = Math.min(size, start + getPageSize());
                    // Packs the page index, the slice and the total into one array, since
                    // AsyncTask hands a single result to onPostExecute.
                    return new Object[] {params[0], r.subList(start, end), size};
                }

                @Override
                protected void onPostExecute(Object[] res) {
                    // Runs on the main thread and unpacks the array in the same order it was
                    // packed before reporting to the helper.
                    onFinish((Integer) res[0], ItemAdapter.fromList((List<User>) res[1]), (Integer) res[2]);
                }
            }.execute(getPageIndex());
        }
    }

    /**
     * Must be a child of BlacklistFragment, because getParent casts the parent fragment and uses
     * its helper.
     */
    public static class MyContactsPageFragment extends PageSelectableFragment<ItemAdapter<User>> {

        @Override
        public MyContactsPagination getPagination() {
            return getParent().pagination;
        }

        public BlacklistFragment getParent() {
            return ((BlacklistFragment) getParentFragment());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);
            // Lays the page's contacts out in two columns.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            // The adapter gets the helper so it can take part in item selection; the move-to and
            // long-click callbacks do nothing here.
            adapter = new ContactsAdapter(items, getPagination(), new ContactItemListener() {
                @Override
                public void onMoveToClick(long id) {

                }

                @Override
                public void onItemClick(long id) {
                    Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    // The details screen receives the current user's id as "usr_id" and the
                    // clicked user as "u1", with request code 4.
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
                    // The chat opens through the parent's show only when online; otherwise a
                    // not-connected toast is shown.
                    if (NetworkUtils.isConnectToInternet()) {
                        getParent().show(id);
                    } else {
                        AppActivity.showToast(getString(R.string.not_connected));
                    }
                }
            });

            resultView.setAdapter(adapter);
            return v;
        }
    }


}
