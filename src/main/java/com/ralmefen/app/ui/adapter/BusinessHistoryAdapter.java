/*
 * Binds past Business records to work_history_box rows using BusinessBoxHolder. A row shows the
 * offer poster's avatar or a default icon, a verified badge, the work title, the rating, and the
 * deal's start and end dates. Unlike BusinessAdapter, it leaves the subtitle as inflated and reads
 * the dates from the Business rather than from the offer.
 */
package com.ralmefen.app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.ui.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BusinessHistoryAdapter extends RecyclerView.Adapter<BusinessBoxHolder> {
    private List<Business> items;
    private BusinessItemListener          listener;

    public BusinessHistoryAdapter(List<Business> items, BusinessItemListener listener){
        this.items = items;
        this.listener = listener;
    }

    @Override
    public BusinessBoxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_history_box, null);
        return new BusinessBoxHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(BusinessBoxHolder holder, int position) {
        Business deal = items.get(position);
        Offer offer = deal.getOffer();

        // The listener receives this offer id on click, not the Business id.
        holder.id = offer.getId();

        if(offer.getUser().hasImage()) {
            Drawable draw = new ImageUtils.RoundImage(offer.getUser().getImage());
            holder.mImageView.setImageDrawable(draw);
        }
        else
            holder.mImageView.setImageResource(R.drawable.ic_person_blue_36dp);
        holder.mCheckedView.setVisibility(offer.getUser().isVerified() ? View.VISIBLE : View.GONE);

        holder.mTitleText.setText(offer.getWork().toString());
        float score = offer.getUser().getScore();
        holder.mScoreText.setText(String.format("%.1f (%d)", score, offer.getUser().getEvaluators()));
        holder.mStarsBar.setRating(score);

        // Puts the start date and the end date on two lines, each formatted through formatDate.
        holder.mDescription.setText("Desde "+formatDate(deal.getStartDate())+"\nHasta "+formatDate(deal.getEndDate()));
    }

    private String formatDate(Date date) {
        // Builds a new formatter on each call, using the default locale; the pattern gives a
        // two-digit day and month and a four-digit year.
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
