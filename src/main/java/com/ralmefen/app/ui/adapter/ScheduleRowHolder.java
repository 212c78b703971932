/*
 * Binds one RecyclerView row's title, details and radio button views, and turns taps into calls on
 * a ScheduleItemListener that carry the row's id. A plain tap goes to onItemClick, a long press to
 * onItemLongClick, and a tap on the radio button to onSetMain with -1 as the second argument.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmefen.app.R;

/*
 * The view holder to provide a direct reference to each of the
 * views within a row in the RecyclerView.
 */
public class ScheduleRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

    protected TextView mTitleText;

    protected TextView mDetailsText;

    protected RadioButton mMainCheck;

    /**
     * Defaults to 0. It is the only value reported to the listener, so it has to be set whenever
     * the row is bound to an item.
     */
    protected long id;

    /**
     * May be null, and every handler checks for that, so taps on a holder built without a listener
     * are ignored.
     */
    protected ScheduleItemListener listener;

    public ScheduleRowHolder(View itemView, ScheduleItemListener listener) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        this.listener = listener;
        mTitleText = (TextView) itemView.findViewById(R.id.item_title);
        mDetailsText = (TextView) itemView.findViewById(R.id.item_details);
        mMainCheck = (RadioButton) itemView.findViewById(R.id.main);
        // The radio button gets its own listener, so a tap on it calls setMain and does not reach
        // the row's onClick.
        mMainCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMain();
            }
        });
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
        // Returning true marks the long press as consumed, so no regular click follows it.
        return true;
    }

    private void setMain() {
        if (listener != null) {
            listener.onSetMain(id, -1L);
        }
    }

}
