/*
 * Shows a user's work history as rows, one per Record from user.getHistory(), which is read again
 * on every bind and every count. Row clicks are handled by the holder, which receives the given
 * listener directly.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.Record;
import com.ralmefen.app.entity.User;

public class HistoryAdapter extends  RecyclerView.Adapter<HistoryRowHolder> {

    private User user;
    private ItemClickListener listener;

    public HistoryAdapter(User user, ItemClickListener listener) {
        this.user = user;
        this.listener = listener;
    }

    @Override
    public HistoryRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item, viewGroup, false);
        return new HistoryRowHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(HistoryRowHolder holder, int i) {

        Record h = user.getHistory().get(i);

        // The record id is kept on the holder, which was built with the click listener.
        holder.id = h.getId();

        holder.mTitleText.setText(h.getOficio().toString());

        String text;

        // A null or empty company drops the "En ..." part. For example, company "X" with duration
        // 3 gives "En X por 3 años", and no company gives "Durante 3 años". The %d format requires
        // an integral duration.
        if(h.getCompany() != null && !h.getCompany().isEmpty()) {
            text = String.format("En %s por %d años", h.getCompany(), h.getDuration());
        } else {
            text = String.format("Durante %d años", h.getDuration());
        }

        holder.mDetailsText.setText(text);


    }


    @Override
    public int getItemCount() {
        return user.getHistory().size();
    }
}
