package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row of a curriculum list. Clicks and long clicks on the row report the id the adapter bound to
 * it. With a null listener they do nothing.
 */
public abstract class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

    protected long id;

    protected ItemClickListener listener;

    public RowHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(id);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            listener.onItemLongClick(id);
        }
        return true;
    }

}
