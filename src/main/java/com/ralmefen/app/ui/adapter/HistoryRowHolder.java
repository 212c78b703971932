/*
 * Holds one history row: it finds the title and details text views and leaves click wiring to
 * RowHolder, which receives the listener.
 */
package com.ralmefen.app.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.ralmefen.app.R;

public class HistoryRowHolder extends RowHolder {
    /**
     * View item layout
     */
    protected TextView mTitleText;
    protected TextView mDetailsText;


    public HistoryRowHolder(View itemView, ItemClickListener listener) {
        super(itemView, listener);

        mTitleText = (TextView) itemView.findViewById(R.id.item_title);
        mDetailsText = (TextView) itemView.findViewById(R.id.item_details);
    }
}
