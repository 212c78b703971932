/*
 * Base for one page of a paged list. The page index comes from the "page_index" argument, and the
 * data comes from the PaginationHelper a subclass returns from getPagination. The fragment
 * registers with that helper in onAttach and leaves in onDetach; the helper then drives onLoading,
 * onFinish, onDone and onError. Each step switches between a loading spinner and a content view
 * that fades in. When isRemoteByMobile holds and the page is not cached, all three views are
 * hidden. Subclasses must assign adapter before onFinish runs.
 */
package com.ralmefen.app.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.util.PaginationHelper;
import com.ralmefen.app.ui.util.PaginationListener;

import java.util.ArrayList;
import java.util.List;

public abstract class PageFragment<E> extends Fragment implements PaginationListener<E> {
    /*
         * The mEmptyView is the view that is displayed when the row cursor is empty
         */
    @Deprecated
    protected View mEmptyView;
    /*
     * The mContentView is the view that is displayed when there are records to display
     */
    protected View mContentView;
    /**
     * The loading view is displayed when we are waiting for new data to load
     */
    protected View mLoadingView;
    // The default amount of time to use for animations (in milliseconds)
    private int mShortAnimationDuration;

    /**
     * Callbacks naming a different page are ignored; for example, a page 2 fragment ignores
     * onFinish(3, ...).
     */
    protected int mCurrentPage;
    protected RecyclerView resultView;
    /**
     * Cleared and refilled by onFinish for this page only.
     */
    protected List<E> items;
    protected RecyclerView.Adapter<?> adapter;
    /**
     * Set by onLoading, cleared by onDone or onError; onResume skips the fade while it is true.
     */
    protected boolean isLoading = false;
    protected boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; a missing "page_index" reads as 0.
        mCurrentPage = getArguments().getInt("page_index");
        items = new ArrayList<E>();
    }

    /**
     * Single point subclasses can override to change when views are hidden instead of showing the
     * spinner.
     */
    protected boolean isRemoteByMobile() {
        return NetworkUtils.isConnectedByMobile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_result, container, false);

        mEmptyView = v.findViewById(R.id.empty_result);
        mContentView = v.findViewById(R.id.content);
        mLoadingView = v.findViewById(R.id.spinner_loading);

        // Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        resultView = ((RecyclerView) v.findViewById(R.id.query_result_items));

        // On a mobile connection nothing is shown until the helper reports; otherwise the spinner
        // shows right away.
        if (isRemoteByMobile()) {
            mEmptyView.setVisibility(View.GONE);
            mContentView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        } else {
            loading();
        }

        return v;
    }

    @Override
    public void onFinish(int page, List<E> newItems, int size) {
        if (mCurrentPage == page) {
            items.clear();
            // A size of zero or less leaves the list empty, whatever newItems holds.
            if (size > 0) {
                items.addAll(newItems);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // Marks paused so onResume knows to fade the content back in. It hides all views for an
        // uncached remote page, and shows the spinner otherwise.
        super.onPause();
        paused = true;

        if (isRemoteByMobile() && !getPagination().inCache(mCurrentPage)) {
            mEmptyView.setVisibility(View.GONE);
            mContentView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        } else {
            loading();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fade is skipped while a load is running; onDone will run it instead.
        if (paused && !isLoading) {
            crossfade();
        }
        paused = false;
    }

    @Override
    public void onLoading(int page) {
        if (mCurrentPage == page) {
            isLoading = true;
            if (isRemoteByMobile() && !getPagination().inCache(page)) {
                mEmptyView.setVisibility(View.GONE);
                mContentView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
            } else {
                loading();
            }
        }
    }

    @Override
    public void onDone(int page) {
        if (mCurrentPage == page) {
            crossfade();
            // Cleared after crossfade starts, and only for this page.
            isLoading = false;
        }
    }

    @Override
    public void onError() {
        crossfade();
        isLoading = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration needs an attached fragment; removal in onDetach stops callbacks to a
        // detached page.
        getPagination().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getPagination().removeListener(this);
    }

    private void loading() {
        mEmptyView.setVisibility(View.GONE);
        mContentView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        // Set the spinner progress bar to visible
        mLoadingView.setAlpha(1f);
    }

    private void crossfade() {
        final View v = mContentView;
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        // setListener(null) clears any listener left on this view's animator, as the same animator
        // is reused.
        v.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);

        mLoadingView.animate().alpha(0f).setDuration(mShortAnimationDuration).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only after the fade ends, so the spinner fades out before it
                        // leaves the layout.
                        mLoadingView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The return type is inferred at each call site.
     */
    protected abstract <T extends PaginationHelper<E>> T getPagination();

}
