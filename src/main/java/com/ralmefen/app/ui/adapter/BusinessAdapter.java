/*
 * Binds a list of Business records to business_box rows and renders each record's offer. A row
 * shows the poster's avatar or a default icon, a verified badge, the work title, the amount and
 * pay way, the rating and the date. Clicks come back through BusinessBoxHolder to the listener
 * with the offer id.
 */
package com.ralmefen.app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.ui.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class BusinessAdapter extends RecyclerView.Adapter<BusinessBoxHolder> {
    private List<Business> items;
    private BusinessItemListener        listener;

    public BusinessAdapter(List<Business> items, BusinessItemListener listener){
        this.items = items;
        this.listener = listener;
    }

    @Override
    public BusinessBoxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bussines_box, null);
        return new BusinessBoxHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(BusinessBoxHolder holder, int position) {
        Offer offer = items.get(position).getOffer();

        // The holder carries the offer id, not the Business id, so listeners of this list receive
        // offer ids.
        holder.id = offer.getId();

        if(offer.getUser().hasImage()) {
            Drawable draw = new ImageUtils.RoundImage(offer.getUser().getImage());
            holder.mImageView.setImageDrawable(draw);
        }
        else
            holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_green);
        holder.mCheckedView.setVisibility(offer.getUser().isVerified() ? View.VISIBLE : View.GONE);

        holder.mTitleText.setText(offer.getWork().toString());
        // Example: an amount of 20 with pay way "cash" renders as "$20 CUC (cash)".
        holder.mSubtitleText.setText(String.format("$%d CUC (%s)",offer.getAmount(),offer.getPayWay()));
        float score = offer.getUser().getScore();
        // Example: a score of 3.46 from 8 evaluators shows "3.5 (8)", while the stars take the raw
        // 3.46.
        holder.mScoreText.setText(String.format("%.1f (%d)", score, offer.getUser().getEvaluators()));
        holder.mStarsBar.setRating(score);

        // A missing date shows the "now" string resource; otherwise the date is shown as
        // day/month/four-digit year.
        holder.mDescription.setText(offer.getDate() == null ?
                AppActivity.getContext().getString(R.string.abc_now) :
                new SimpleDateFormat("dd/MM/yyyy").format(offer.getDate()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
