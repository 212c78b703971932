/*
 * Holds one invitation row: the invitation id plus the title and details text views, with no click
 * handling attached.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralmefen.app.R;

public class InvitationRowHolder extends RecyclerView.ViewHolder {

    protected long id;

    protected TextView mTitleText;
    protected TextView mDetailsText;


    public InvitationRowHolder(View itemView) {
        super(itemView);

        mTitleText = (TextView) itemView.findViewById(R.id.item_title);
        mDetailsText = (TextView) itemView.findViewById(R.id.item_details);
    }
}
