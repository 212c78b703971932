/*
 * Adds item selection to paged pages. It registers with the pagination helper, cast to
 * SelectableItemsHelper, and redraws the adapter whenever a selection is made or cleared. The
 * helper returned by getPagination must be a SelectableItemsHelper, or the cast fails on attach.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;

import com.ralmefen.app.ui.util.SelectableItemsHelper;

public abstract class PageSelectableFragment<E> extends PageFragment<E>
        implements SelectableItemsHelper.SelectionListener {

    @Override
    public void onSelected() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClearSelection() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemsChanged(int itemsCount) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((SelectableItemsHelper) getPagination()).addSelectionListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((SelectableItemsHelper) getPagination()).removeSelectionListener(this);
    }

}
