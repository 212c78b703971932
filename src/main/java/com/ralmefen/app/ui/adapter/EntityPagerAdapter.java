/*
 * Provides a base ViewPager adapter whose page count follows a PaginationHelper. The constructor
 * registers the adapter as a pagination listener. Of its callbacks only onDone acts: it recomputes
 * how many pages the pager exposes and refreshes the pager. Each page is a new PageFragment from
 * the subclass, given its index through arguments.
 */
package com.ralmefen.app.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralmefen.app.ui.fragment.PageFragment;
import com.ralmefen.app.ui.util.PaginationHelper;
import com.ralmefen.app.ui.util.PaginationListener;

import java.util.List;

public abstract class EntityPagerAdapter <E> extends FragmentPagerAdapter implements PaginationListener<E> {
    /**
     * The pager starts with one page until the first onDone arrives.
     */
    private int pageCount = 1;

    public EntityPagerAdapter(FragmentManager fm) {
        super(fm);
        // This runs during the super constructor call of subclasses, so getPagination must already
        // return a helper before a subclass constructor body sets its own fields.
        getPagination().addListener(this);
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment<E> fragment = createPageFragment();
        Bundle args = new Bundle();
        // The page index reaches the fragment as the "page_index" argument, equal to the pager
        // position.
        args.putInt("page_index", position);
        fragment.setArguments(args);
        return fragment;
    }

    public abstract PageFragment<E> createPageFragment();

    public abstract PaginationHelper<E> getPagination() ;

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void onLoading(int page) {
    }

    @Override
    public void onFinish(int page, List<E> items, int totalCount) {
    }

    @Override
    public void onError() {
    }


    @Override
    public void onDone(int page) {
        switch(getPagination().getPageCount()) {
            case 0:
                pageCount = 0;
                break;
            case 1:
                pageCount = 1;
                break;
            default:
                // With several pages and no cached page (-1), two pages are exposed.
                if(getPagination().getLastCachedPage() == -1) {
                    pageCount = 2;
                } else {
                    // Otherwise the count is one past the last cached page, capped by the total.
                    // For example, 5 pages with page 2 cached gives min(5, 3) = 3.
                    pageCount = Math.min(getPagination().getPageCount(), getPagination().getLastCachedPage() + 1);
                }
        }

        notifyDataSetChanged();
    }
}
