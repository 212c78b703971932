/*
 * Lists the current user's own offers in a recycler list. Each box shows work, pay and date, then,
 * depending on whether an employee is set, either the online aspirant and candidate counts or the
 * employee's picture, verification mark and score. Clicks go from each holder straight to the
 * listener given here.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.ui.util.ImageUtils;

import java.util.Date;
import java.util.List;

public class OwnOffersAdapter extends RecyclerView.Adapter<OwnOfferHolder> {

    private List<Offer> items;
    private ItemClickListener listener;

    public OwnOffersAdapter(List<Offer> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public OwnOfferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so the box keeps its XML layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_offer_box, parent, false);
        return new OwnOfferHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(com.ralmefen.app.ui.adapter.OwnOfferHolder holder, int index) {
        Offer offer = items.get(index);
        holder.id = offer.getId();
        holder.mTitleText.setText(offer.getWork().toString());
        holder.mSubtitleText.setText(String.format("$%d CUC (%s)", offer.getAmount(), offer.getPayWay()));
        holder.mDescription.setText(dateString(offer.getDate()));
        // Both branches set both containers because a recycled holder may still show the other
        // state.
        if (offer.getEmployee() == null) {
            // mAspirantsCountText holds aspirants and mCandidatesCountText holds candidates.
            holder.mAspirantsCountText.setText(countText(offer.onlineAspirantsCount()));
            holder.mCandidatesCountText.setText(countText(offer.onlineCandidatesCount()));
            holder.mDataContainer.setVisibility(View.VISIBLE);
            holder.mFaceContainer.setVisibility(View.GONE);
        } else {
            if (offer.getEmployee().hasImage()) {
                holder.mUserImage.setImageDrawable(new ImageUtils.RoundImage(offer.getEmployee().getImage()));
            } else {
                holder.mUserImage.setImageResource(R.drawable.ic_monkey_circle_green);
            }
            holder.mCheckedView.setVisibility(offer.getEmployee().isVerified() ? View.VISIBLE : View.GONE);
            holder.mStarsBar.setRating(offer.getEmployee().getScore());
            holder.mDataContainer.setVisibility(View.GONE);
            holder.mFaceContainer.setVisibility(View.VISIBLE);
        }
    }

    private String dateString(Date date) {
        // A null date shows "?".
        return date == null ? "?" : DateFormat.format("dd/MM/yyyy", date).toString();
    }

    /**
     * Takes Integer so a null count shows "?"; int arguments are boxed on the way in.
     */
    private String countText(Integer count) {
        return count == null ? "?" : String.valueOf(count);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
