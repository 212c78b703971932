/*
 * Shows a paged grid of search results that mixes offers and users, and lets the user select items
 * and send a like or add-contact request for them in one batch. MixPagination builds each page in
 * one of two ways: a remote RequestList batch carrying a MixRequest, or a local MixFilter.query
 * run in an AsyncTask. Either way it hands the items to the pager's MixPageFragment pages through
 * onFinish. The listener registered in onCreateView switches the content, empty, offline and error
 * views and writes the page counter. Selection callbacks slide the bottom toolbar in or out and
 * reset mode, and the submit button dispatches on mode. onCreate must load filter and usr before
 * onCreateView sets form and requests page 0.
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
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.filter.MixFilter;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.AddContactsRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.MixRequest;
import com.ralmefen.app.service.request.OfferLikeRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UVisibilityRequest;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.AddContactsResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.MixResponse;
import com.ralmefen.app.service.response.OfferLikeResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.UserDetailsActivity;
import com.ralmefen.app.ui.adapter.EntityPagerAdapter;
import com.ralmefen.app.ui.adapter.MixAdapter;
import com.ralmefen.app.ui.adapter.MixItemAdapter;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the results pager and listens to selection changes on its own pagination helper between
 * onAttach and onDetach.
 */
public class MixResultFragment extends Fragment implements SelectableItemsHelper.SelectionListener
{
    /**
     * Pager adapter built in onCreateView; every page it creates reads the same pagination helper.
     */
    private EntityPagerAdapter<ItemAdapter<Object>> fragmentStatePagerAdapter;

    /**
     * Parent fragment cast to SearchFragment in onCreateView; it stays null until then, so page,
     * menu and selection callbacks that close the form need the view to exist.
     */
    private SearchForm form;

    /**
     * Content, empty, error and offline containers whose visibility the pagination listener sets
     * on each load outcome.
     */
    private View mContentView;
    private View mEmptyView;
    private View mErrorView;
    private View mOfflineView;

    /**
     * Counter line rewritten in onLoading and, for the first cached page, again in onDone.
     */
    private TextView mCurrentPageText;

    private Button mSubmitButton;

    /**
     * Bottom action toolbar; it starts gone and pushed down by toolbar_height so open() can slide
     * it up to translation 0.
     */
    private FrameLayout mToolbarBottom;
    /**
     * Badge holding the number of selected items, set from onItemsChanged.
     */
    private TextView mBubbleText;

    private ViewPager mViewPager;
    /**
     * Replaced by a new dialog on each submit and on each blocking remote load, so doRetry and
     * onDone act on whichever dialog was created last.
     */
    private ProgressDialog progressDialog;

    /**
     * Search criteria, loaded from the fragment arguments in onCreate and overwritten by refresh.
     */
    private MixFilter filter = new MixFilter();
    /**
     * Field initialised here, so it lives as long as the fragment instance, across view
     * recreation.
     */
    private MixPagination pagination = new MixPagination();

    /**
     * User looked up by the "usr_id" argument, with -1 as the default; used as the sender in
     * openChat and for the curriculum check before a like.
     */
    private User usr;

    /**
     * True only while a progress dialog opened by onLoading is showing; onDone and onError dismiss
     * the dialog only in that case.
     */
    private boolean exclusive = false;
    /**
     * Last batch sent by offersLike or addContacts; doRetry queues this same object again.
     */
    private Request lastRequest;
    /**
     * Pager position of the most recently selected page, written from the page change listener.
     */
    private int lastRequestPage = -1;

    /**
     * Submit-button modes; -1 means no action has been chosen since the selection was last
     * cleared.
     */
    private static final int LIKE = 0;
    private static final int ADD_CONTACT = 1;
    private int mode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Lets this fragment contribute the previous/next items from menu_nav.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must not be null here, because the next line calls getLong on it.
        filter.load(getArguments());
        usr = User.load(User.class, getArguments().getLong("usr_id", -1));
    }

    /**
     * Applies new filters and reloads from the first page; it needs the view to exist because it
     * touches mViewPager.
     */
    public void refresh(Bundle newFilters)
    {
        filter.load(newFilters);
        // The cache is cleared before setPage(0) so page 0 is loaded again with the new filter
        // rather than served from cache.
        pagination.clearCache();
        pagination.setPage(0);
        // Moving without animation keeps the pager in step with the helper, which already points
        // at page 0.
        mViewPager.setCurrentItem(0, false);
    }

    /**
     * Opens a chat between the current usr as "u1" and the clicked id as "u2", under request code
     * 181.
     */
    private void openChat(long id)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("u1", usr.getId());
        bundle.putLong("u2", id);
        final Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 181);
    }

    /**
     * Timeout handler for the submit batches; the retry button queues lastRequest again through
     * doRetry.
     */
    private void retry()
    {
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick()
            {
                doRetry();
            }
        });
    }

    /**
     * Reuses the dialog from the failed submit rather than creating a new one, and queues the same
     * RequestList object again.
     */
    private void doRetry()
    {
        progressDialog.show();
        Service.getNetworkService().addRequest(lastRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the shared selectable-results layout and keeps references to its parts for the
        // listeners set up below.
        final View v = inflater.inflate(R.layout.fragment_selectable, container, false);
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

        // Hidden and offset by exactly the toolbar height; open() and close() animate between this
        // offset and 0.
        mToolbarBottom.setVisibility(View.GONE);
        mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height));

        // Dispatches on mode; with mode -1 a click does nothing.
        mSubmitButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mode == LIKE)
                        {
                            // The curriculum warning appears only when the user's curriculum is
                            // not filled and its warning flag is on; otherwise the like goes out
                            // at once.
                            if (!usr.curriculumIsFilled() && usr.showCurriculumWarning())
                            {
                                FillCurriculumWarning.show(getFragmentManager(), new FillCurriculumWarning.OnClickListener() {
                                    @Override
                                    public void onPositiveClick()
                                    {
                                        // The dialog callback can arrive after the fragment has
                                        // detached, hence the null check; the cast requires the
                                        // host to be MainActivity.
                                        if (getActivity() != null)
                                            ((MainActivity) getActivity()).selectItem(-8);
                                    }

                                    @Override
                                    public void onNegativeClick()
                                    {
                                        // Declining the warning still sends the like.
                                        offersLike();
                                    }
                                });
                            }
                            else
                                offersLike();
                        }
                        else if (mode == ADD_CONTACT)
                            addContacts();
                    }
                });

        // Cancel drops the selection through the pagination helper.
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                pagination.setSelected(false);
            }
        });

        // Throws ClassCastException unless this fragment is nested inside a SearchFragment.
        form = (SearchFragment)getParentFragment();

        // Every page is a MixPageFragment reading this fragment's pagination, so page data and
        // selection live in one helper shared by all pages.
        mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<ItemAdapter<Object>>(getChildFragmentManager())
        {
            @Override
            public PaginationHelper<ItemAdapter<Object>> getPagination()
            {
                return pagination;
            }

            @Override
            public PageFragment<ItemAdapter<Object>> createPageFragment()
            {
                return new MixPageFragment();
            }
        });

        // On a swipe or a programmatic move, the helper is pointed at the new page, which starts
        // its load, and the search form is collapsed.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener ()
        {
            @Override
            public void onPageSelected(int position)
            {
                pagination.setPage(position);
                form.close();
                lastRequestPage = position;
            }
        });

        // Turns the helper's load lifecycle into UI state: onLoading before a page loads, onFinish
        // with its items, onDone afterwards, onError on failure.
        pagination.addListener(new PaginationListener<ItemAdapter<Object>>()
        {
            @Override
            public void onLoading(int page)
            {
                // A blocking dialog is shown only for remote searches over mobile data and only
                // for pages not yet cached; exclusive records that this listener owns the dialog.
                if (filter.isRemote() && NetworkUtils.isConnectedByMobile() && !pagination.inCache(page))
                {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.show();
                    exclusive = true;
                }

                mErrorView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                // Pages are zero-based in the helper and shown one-based; with index 2, 5 pages
                // and 47 items it reads page 3 of 5 with 47 results, and with no pages known yet
                // the page number is 0.
                mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                        pagination.getPageCount() == 0 ? 0 : page + 1,
                        pagination.getPageCount(),
                        pagination.getItemsCount()));
            }

            @Override
            public void onFinish(int page, List<ItemAdapter<Object>> items, int size)
            {
                // size is the total item count; a total of 0 hides the content and shows the error
                // container with its empty variant, while the offline variant stays hidden.
                mContentView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mOfflineView.setVisibility(View.GONE);
                mErrorView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone(int page)
            {
                // Writes the counter again only when getLastCachedPage() returns 1, so counts
                // known after the first load replace the ones printed by onLoading.
                if (pagination.getLastCachedPage() == 1)
                {
                    mCurrentPageText.setText(String.format("Página %d de %d, %d resultados",
                            pagination.getPageCount() == 0 ? 0 : page + 1,
                            pagination.getPageCount(),
                            pagination.getItemsCount()));
                }

                // TODO what is the need to trigger it at this point?
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();

                // Dismisses only a dialog this listener opened; dialogs from the submit methods
                // are dismissed by their own handlers.
                if (exclusive)
                {
                    progressDialog.dismiss();
                    exclusive = false;
                }
            }

            @Override
            public void onError()
            {
                // The dialog is closed before the views change so a failed blocking load does not
                // leave it on screen.
                if (exclusive)
                {
                    progressDialog.dismiss();
                    exclusive = false;
                }

                mContentView.setVisibility(View.GONE);
                // Connectivity is read at failure time: online shows the empty variant, offline
                // shows the offline variant, and only one of the two is visible.
                mEmptyView.setVisibility(NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mOfflineView.setVisibility(!NetworkUtils.isConnectToInternet() ? View.VISIBLE : View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
        });

        // The first load is requested only after the listener is registered, so its callbacks
        // reach the views found above.
        pagination.setPage(0);
        return v;
    }

    /**
     * Entry point for the host to drop the current selection.
     */
    public void clearSelection()
    {
        pagination.setSelected(false);
    }

    /**
     * Reports whether the pagination helper is in selection mode.
     */
    public boolean isSelection()
    {
        return pagination.isSelected();
    }

    /**
     * Sends a like for each selected item that is an Offer; any other selected objects are left
     * out of the request.
     */
    public void offersLike()
    {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        // Batch-level outcome: an invalid token marks the current user, saves it and forces an
        // exit; INFORMATION_TOAST shows the server's message; 0 is silent; any other code opens an
        // error dialog.
        final RequestList requestList = new RequestList(
                new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList response) {
                        progressDialog.dismiss();
                        switch (response.getError())
                        {
                            case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                                AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                                AppActivity.getContext().getCurrentUser().save();
                                ForceExitDialog.show(getFragmentManager());
                                break;

                            case ApiError.INFORMATION_TOAST:
                                AppActivity.showToast(response.getErrorMessage());
                                break;

                            case 0:
                                break;

                            default:
                                ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Transport failures are told apart only while online: a timeout offers a
                    // retry, a SwitchWarning offers to resend via doRetry, and anything else shows
                    // a generic network dialog; offline gives a toast.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        if (NetworkUtils.isConnectToInternet())
                        {
                            if (error instanceof TimeoutError)
                                retry();
                            else if (error instanceof SwitchWarning)
                            {
                                SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
                                    @Override
                                    public void onSwitch()
                                    {
                                        MixResultFragment.this.doRetry();
                                    }

                                    @Override
                                    public void onNegativeClick()
                                    {
                                    }
                                });
                            }
                            else
                                NetworkFailedDialog.show(getFragmentManager());
                        }
                        else
                            AppActivity.showToast(getString(R.string.not_connected));
                    }
                },
                progressDialog);

        // Per-request result: on 0 the selection is cleared; any other code shows a short error
        // toast and keeps the selection.
        OfferLikeRequest offerLikeRequest = new OfferLikeRequest(new Response.Listener<OfferLikeResponse>() {
            @Override
            public void onResponse(OfferLikeResponse response) {
                switch (response.getError())
                {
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
        // Selected items may be offers or users, so only Offer instances are copied into the
        // request.
        List<Object> items = pagination.getSelectedItems();

        List<Offer> offers = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) instanceof Offer)
                offers.add((Offer) items.get(i));
        offerLikeRequest.setOffers(offers);

        // Over mobile data the batch also carries the races, messages, user stats, contacts and,
        // when the user has offers, offers-info requests, placed before the like.
        if (NetworkUtils.isConnectedByMobile())
        {
            requestList.addRequest(new RacesRequest(null));
            // Invalidates the menu when messages arrive, but only while the fragment is still
            // attached.
            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                }
            }));
            requestList.addRequest(new UserStatsRequest(null));

            final User user = AppActivity.getContext().getCurrentUser();

            // Offers info is requested only if the current user has at least one offer.
            if (!user.isOfferEmpty())
                requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));

            requestList.addRequest(new ContactsRequest(null));
        }
        // The like goes last in the batch; lastRequest is set before submission so a timeout or
        // switch retry can send the same batch again.
        requestList.addRequest(offerLikeRequest);
        lastRequest = requestList;
        Service.getNetworkService().addRequest(requestList);
    }

    /**
     * Same batch flow as offersLike, but it ends with an add-contacts request for the selection.
     */
    public void addContacts()
    {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        final RequestList requestList = new RequestList(
                new Response.Listener<ResponseList>() {
                    @Override
                    public void onResponse(ResponseList response) {
                        progressDialog.dismiss();
                        switch (response.getError())
                        {
                            case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                                AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                                AppActivity.getContext().getCurrentUser().save();
                                ForceExitDialog.show(getFragmentManager());
                                break;

                            case ApiError.INFORMATION_TOAST:
                                AppActivity.showToast(response.getErrorMessage());
                                break;

                            case 0:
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

                        if (NetworkUtils.isConnectToInternet())
                        {
                            if (error instanceof TimeoutError)
                                retry();
                            else if (error instanceof SwitchWarning)
                            {
                                SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
                                    @Override
                                    public void onSwitch()
                                    {
                                        MixResultFragment.this.doRetry();
                                    }

                                    @Override
                                    public void onNegativeClick()
                                    {
                                    }
                                });
                            }
                            else
                                NetworkFailedDialog.show(getFragmentManager());
                        }
                        else
                            AppActivity.showToast(getString(R.string.not_connected));
                    }
                },
                progressDialog);

        // On success the selection is cleared; any failure code only shows a toast.
        AddContactsRequest addContactsRequest = new AddContactsRequest(new Response.Listener<AddContactsResponse>() {
            @Override
            public void onResponse(AddContactsResponse response) {
                switch (response.getError())
                {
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
        // All selected items are passed as they are, with no type filter, unlike the Offer filter
        // in offersLike.
        addContactsRequest.setUsers(pagination.getSelectedItems());

        // Over mobile data the same refresh requests as in offersLike are sent ahead of the
        // contact request.
        if (NetworkUtils.isConnectedByMobile())
        {
            requestList.addRequest(new RacesRequest(null));
            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                }
            }));
            requestList.addRequest(new UserStatsRequest(null));

            final User user = AppActivity.getContext().getCurrentUser();

            if (!user.isOfferEmpty())
                requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));

            requestList.addRequest(new ContactsRequest(null));
        }
        // Appended last and remembered in lastRequest for doRetry.
        requestList.addRequest(addContactsRequest);
        lastRequest = requestList;
        Service.getNetworkService().addRequest(requestList);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Supplies the previous/next items whose visibility onPrepareOptionsMenu controls.
        inflater.inflate(R.menu.menu_nav, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Each arrow shows only while the search form is closed and the helper has a page in that
        // direction; invalidateOptionsMenu calls after loads recompute this.
        menu.findItem(R.id.action_previous).setVisible(!form.isvisible() && pagination.hasPreviousPage());
        menu.findItem(R.id.action_next).setVisible(!form.isvisible() && pagination.hasNextPage());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // r stays true for the two arrows handled here; other items fall through to the superclass
        // result.
        final int id = item.getItemId();
        boolean r = true;
        switch (id)
        {
            case R.id.action_previous:
                // Moving the pager fires the page change listener, which loads the page; the form
                // is closed here as well.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                form.close();
                break;

            case R.id.action_next:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                form.close();
                break;

            default:
                r = super.onOptionsItemSelected(item);
                break;
        }
        return r;
    }

    /**
     * Makes the toolbar visible, then slides it from its offset to 0 with an accelerating curve of
     * factor 2.
     */
    public void open()
    {
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2)).start();
    }

    /**
     * Slides the toolbar back down by its height with a decelerating curve of factor 2; its
     * visibility is left VISIBLE, so it is only moved out of view.
     */
    public void close()
    {
        mToolbarBottom.animate().translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height)).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    /**
     * Called by the helper when a selection starts; it shows the action toolbar and collapses the
     * search form so the two do not overlap.
     */
    @Override
    public void onSelected()
    {
        open();
        form.close();
    }

    /**
     * Resetting mode to -1 makes the next like or add-contact click set the submit label again,
     * even if it is the same action as before.
     */
    @Override
    public void onClearSelection()
    {
        close();
        setMode(-1);
    }

    /**
     * Does nothing when mode is unchanged; for LIKE the label becomes action_like, for ADD_CONTACT
     * action_add_contacts, and for -1 the old label stays.
     */
    public void setMode(int mode)
    {
        if (this.mode != mode)
        {
            this.mode = mode;
            if (mode != -1)
                mSubmitButton.setText(getString(mode == LIKE ? R.string.action_like : R.string.action_add_contacts));
        }
    }

    /**
     * Shows the number of selected items in the badge, for example 3 for three items.
     */
    @Override
    public void onItemsChanged(int itemsCount)
    {
        mBubbleText.setText(String.valueOf(itemsCount));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // pagination is a long-lived field, so registering on attach and removing on detach keeps
        // it from calling a detached fragment.
        pagination.addSelectionListener(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        pagination.removeSelectionListener(this);
    }

    /**
     * Non-static so its callbacks can read the fragment's filter, progressDialog and helper
     * methods; it fetches the data for the page index the helper currently holds.
     */
    class MixPagination extends SelectableItemsHelper<Object>
    {
        /**
         * Last page batch sent by the remote branch; MixPagination.doRetry queues this object
         * again.
         */
        private Request pageRequest;

        @Override
        public void createPageDataModel()
        {
            // A remote filter goes through a network batch; otherwise the query runs locally on a
            // background thread.
            if (filter.isRemote())
            {
                final RequestList requestList = new RequestList(
                        new Response.Listener<ResponseList>() {
                            @Override
                            public void onResponse(ResponseList response) {
                                // Dialogs and toasts appear only while the fragment is resumed,
                                // but a non-zero error still reaches onError below so the page
                                // leaves its loading state.
                                if (isResumed())
                                {
                                    switch (response.getError())
                                    {
                                        case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                                            AppActivity.getContext().getCurrentUser().setInvalidToken(true);
                                            AppActivity.getContext().getCurrentUser().save();
                                            ForceExitDialog.show(getFragmentManager());
                                            break;

                                        case ApiError.INFORMATION_TOAST:
                                            AppActivity.showToast(response.getErrorMessage());
                                            break;

                                        case 0:
                                            break;

                                        default:
                                            ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                                            break;
                                    }
                                }

                                if (response.getError() != 0)
                                    onError();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // Dialogs need the fragment resumed and the device online; onError
                                // runs in every case.
                                if (isResumed() && NetworkUtils.isConnectToInternet())
                                {
                                    // Inside MixPagination these calls resolve to its own retry
                                    // and doRetry, so the page batch is resent, not lastRequest.
                                    if (error instanceof TimeoutError)
                                        retry();
                                    else if (error instanceof SwitchWarning)
                                    {
                                        SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
                                            @Override
                                            public void onSwitch()
                                            {
                                                doRetry();
                                            }

                                            @Override
                                            public void onNegativeClick()
                                            {
                                            }
                                        });
                                    }
                                    else
                                        NetworkFailedDialog.show(getFragmentManager());
                                }
                                onError();
                            }
                        },
                        progressDialog);

                MixRequest mixRequest = new MixRequest(new Response.Listener<MixResponse>() {
                    @Override
                    public void onResponse(MixResponse response) {
                        switch (response.getError())
                        {
                            case 0:
                                // Requests carry one-based pages and the helper is zero-based, so
                                // page index 2 is sent as 3 and comes back as 3 - 1 = 2;
                                // getItemsCount() is the total across all pages.
                                onFinish(response.getPage() - 1, ItemAdapter.fromList(toEmployees(response.getItems(), filter.getWork())), response.getItemsCount());
                                break;

                            default:
                                AppActivity.showToast("Error");
                                // A failed mix request shows a toast and moves the helper into the
                                // error state.
                                onError();
                                break;
                        }
                    }
                });
                mixRequest.setFilter(filter);

                // This local variable shadows the fragment's pagination field inside this block;
                // it only describes the page to fetch.
                Pagination pagination = new Pagination();
                pagination.page = getPageIndex() + 1;
                pagination.pageSize = getPageSize();
                mixRequest.setPagination(pagination);

                // Same mobile-data refresh requests as the submit methods, queued ahead of the
                // search.
                if (NetworkUtils.isConnectedByMobile())
                {
                    requestList.addRequest(new RacesRequest(null));
                    requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                        @Override
                        public void onResponse(MessagesResponse response) {
                            if (getActivity() != null)
                                getActivity().invalidateOptionsMenu();
                        }
                    }));
                    requestList.addRequest(new UserStatsRequest(null));

                    final User user = AppActivity.getContext().getCurrentUser();

                    if (!user.isOfferEmpty())
                        requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));

                    requestList.addRequest(new ContactsRequest(null));
                }
                // The visibility request and then the mix request are added on every remote load,
                // whatever the connection type.
                requestList.addRequest(new UVisibilityRequest(null));
                requestList.addRequest(mixRequest);

                // Offers info is added after the search whenever the user has offers, independent
                // of connection type.
                User user = AppActivity.getContext().getCurrentUser();
                if (!user.isOfferEmpty())
                    requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));

                // Saved before submission so a timeout or switch retry can resend the identical
                // batch.
                pageRequest = requestList;
                Service.getNetworkService().addRequest(requestList);
            }
            else
            {
                // The local path reruns the full query for each page and slices it on a worker
                // thread; onPostExecute delivers the slice on the main thread.
                new AsyncTask<Integer, Void, Object[]>()
                {
                    @Override
                    protected Object[] doInBackground(Integer... params)
                    {
                        List<Object> r = MixFilter.query(filter);
                        final int size = r.size();
                        // Both bounds are clamped to the result size; with 23 results and page
                        // size 10, index 2 gives 20 to 23, which is 3 items, and index 3 gives 23
                        // to 23, an empty page.
                        final int start = Math.min(size, params[0] * getPageSize());
                        final int end = Math.min(size, start + getPageSize());
                        // Packs the page index, the slice and the total count, in the order that
                        // onPostExecute reads them.
                        return new Object[]{params[0], r.subList(start, end), size};
                    }

                    @Override
                    protected void onPostExecute(Object[] r)
                    {
                        // Unchecked casts mirror the array built in doInBackground; users are
                        // wrapped before adapting.
                        onFinish((Integer) r[0], ItemAdapter.fromList(toEmployees((List<Object>) r[1], filter.getWork())), (Integer) r[2]);
                    }
                }.execute(getPageIndex());
            }
        }

        /**
         * Keeps order and size: a null input gives an empty list, each User becomes an Employee
         * tied to work when work is not null, and other objects pass through unchanged.
         */
        private List<Object> toEmployees(List<Object> objs, Oficio work)
        {
            List<Object> items;

            if (objs == null)
                items = new ArrayList<>();
            else
            {
                items = new ArrayList<>(objs.size());
                for (int i = 0; i < objs.size(); i++)
                {
                    Object o = objs.get(i);
                    if (o instanceof User && work != null)
                        o = new Employee((User) o, work);
                    items.add(o);
                }
            }
            return items;
        }

        /**
         * Timeout handler for page loads; the retry button calls MixPagination.doRetry.
         */
        private void retry()
        {
            TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
                @Override
                public void onRetryClick()
                {
                    doRetry();
                }
            });
        }

        private void doRetry()
        {
            // Listeners get onLoading first, which can reopen the blocking dialog and reset the
            // views, before the saved page batch is queued again.
            for (int i = 0; i < listeners.size(); i++)
                listeners.get(i).onLoading(getPageIndex());
            Service.getNetworkService().addRequest(pageRequest);
        }
    }

    /**
     * Static page fragment that reaches the results fragment through getParentFragment, so it must
     * be a child of MixResultFragment.
     */
    public static class MixPageFragment extends PageSelectableFragment<ItemAdapter<Object>>
    {
        @Override
        public MixPagination getPagination()
        {
            return ((MixResultFragment) getParentFragment()).pagination;
        }

        public MixResultFragment getParent()
        {
            return (MixResultFragment) getParentFragment();
        }

        @Override
        protected boolean isRemoteByMobile()
        {
            // Counts as remote over mobile only when the parent's filter is remote and the base
            // condition also holds.
            return ((MixResultFragment) getParentFragment()).filter.isRemote() && super.isRemoteByMobile();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            final View view = super.onCreateView(inflater, container, savedInstanceState);
            // Results are laid out in a two-column grid.
            resultView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            // The adapter gets the shared helper for selection, and the click callbacks route to
            // the parent, dialogs or activities.
            adapter = new MixAdapter(items, getPagination(), new MixItemAdapter()
            {
                @Override
                public void onOfferClick(long id)
                {
                    // Opens the offer details dialog for the clicked offer id.
                    OfferDialog.newInstance(id).show(getFragmentManager(), "offer-dialog");
                }

                @Override
                public void onOfferMessengerClick(long id)
                {
                    // Chat needs connectivity; offline it shows a toast instead of opening.
                    if (NetworkUtils.isConnectToInternet())
                        getParent().openChat(id);
                    else
                        AppActivity.showToast(getString(R.string.not_connected));
                }

                @Override
                public void onEmployeeClick(long id)
                {
                    // Opens the user details screen with the current user as "usr_id" and the
                    // clicked id as "u1", under request code 4.
                    final Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putLong("usr_id", AppActivity.getContext().getCurrentUser().getId());
                    bundle.putLong("u1", id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 4);
                }

                @Override
                public void onEmployeeMessengerClick(long id)
                {
                    if (NetworkUtils.isConnectToInternet())
                        getParent().openChat(id);
                    else
                        AppActivity.showToast(getString(R.string.not_connected));
                }

                @Override
                public void onOfferLikeClick(long id)
                {
                    // The base handling runs first, then the parent's mode switches so the submit
                    // button reads as a like action.
                    super.onOfferLikeClick(id);
                    getParent().setMode(LIKE);
                }

                @Override
                public void onOfferAddContactClick(long id)
                {
                    // Switches the parent into add-contact mode after the base handling for an
                    // offer.
                    super.onOfferAddContactClick(id);
                    getParent().setMode(ADD_CONTACT);
                }

                @Override
                public void onEmployeeAddContactClick(long id)
                {
                    // Employee add-contact clicks use the same add-contact mode as offers, so one
                    // submit covers both kinds.
                    super.onEmployeeAddContactClick(id);
                    getParent().setMode(ADD_CONTACT);
                }
            });
            // Scrolling the grid drives the parent's search form through SearchFormManager.
            resultView.addOnScrollListener(new SearchFormManager(getParent().form));
            resultView.setAdapter(adapter);
            return view;
        }
    }

    private void hideKeyboard()
    {
        // Requires an attached activity; with no focused view there is no keyboard to hide and
        // nothing happens.
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the soft keyboard through the focused view's window token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
