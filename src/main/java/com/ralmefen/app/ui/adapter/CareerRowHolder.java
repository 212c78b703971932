/*
 * Extends RowHolder, passing it the view and the listener, and caches the title, year and details
 * text views that CareerRListAdapter fills.
 */
package com.ralmefen.app.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.ralmefen.app.R;

public class CareerRowHolder extends RowHolder {
    protected TextView mTitleText;
    protected TextView mYearText;
    protected TextView mDetailsText;

    public CareerRowHolder(View view, ItemClickListener listener) {
        super(view, listener);

        mTitleText = (TextView) view.findViewById(R.id.item_title);
        mYearText = (TextView) view.findViewById(R.id.item_year);
        mDetailsText = (TextView) view.findViewById(R.id.item_details);
    }
}
