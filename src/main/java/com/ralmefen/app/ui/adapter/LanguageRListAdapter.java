/*
 * Shows a user's languages as rows, one per LanguageR from user.getLanguages(), which is read
 * again on every bind and every count. Row clicks go straight to the given listener through the
 * holder.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.LanguageR;
import com.ralmefen.app.entity.User;

public class LanguageRListAdapter extends RecyclerView.Adapter<LanguageRowHolder> {

    private User user;
    private ItemClickListener listener;

    public LanguageRListAdapter(User user, ItemClickListener listener) {
        this.user = user;
        this.listener = listener;
    }

    @Override
    public LanguageRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.language_item, viewGroup, false);
        return new LanguageRowHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(LanguageRowHolder holder, int i) {

        LanguageR l = user.getLanguages().get(i);

        holder.id = l.getId();

        holder.mTitleText.setText(l.getLang().toString());

        // The year is checked for null before the comparison with 0, so a null year is never
        // unboxed. Both null and 0 show "-" after "Año:".
        if(l.getYear() != null && l.getYear() != 0)
            holder.mDetailsText.setText(String.format("Nivel: %s Año: %d", l.getLevel().toString(), l.getYear()));
        else
            holder.mDetailsText.setText(String.format("Nivel: %s Año: -", l.getLevel().toString()));


    }


    @Override
    public int getItemCount() {
        return user.getLanguages().size();
    }
}
