/*
 * Binds Business records wrapped in ItemAdapter entries to offer_box rows and adds a selection
 * mode kept in a SelectableItemsHelper. The adapter is the listener of its own holders, so like,
 * tap, long press and messenger events arrive here first. Likes update the item's checked flag and
 * the helper's state before they are passed to the outer OfferItemListener. Contact and messenger
 * events arrive with a Business id and leave with the offer poster's user id.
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
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.text.SimpleDateFormat;
import java.util.List;

public class BusinessSelectable extends RecyclerView.Adapter<BusinessSelectableHolder> implements OfferItemListener {
    private List<ItemAdapter<Business>> items;
    private SelectableItemsHelper<?>    helper;
    private OfferItemListener           listener;

    public <E extends SelectableItemsHelper<?>> BusinessSelectable(List<ItemAdapter<Business>> items, E helper, OfferItemListener listener){
        this.items = items;
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public BusinessSelectableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_box, null);
        // Passes this adapter as the holder's listener, so row clicks go through the selection
        // logic below.
        return new BusinessSelectableHolder(v, this);
    }

    @Override
    public void onBindViewHolder(BusinessSelectableHolder holder, int position) {
        Business business = items.get(position).getEntity();
        Offer offer = business.getOffer();

        // Unlike the other business adapters, the holder carries the Business id here; onLikeClick
        // and the load calls below rely on that.
        holder.id = business.getId();

        if(offer.getUser().hasImage()) {
            Drawable draw = new ImageUtils.RoundImage(offer.getUser().getImage());
            holder.mImageView.setImageDrawable(draw);
        }
        else
            holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_blue);
        holder.mCheckedView.setVisibility(offer.getUser().isVerified() ? View.VISIBLE : View.GONE);

        holder.mTitleText.setText(offer.getWork().toString());
        holder.mSubtitleText.setText(String.format("$%d CUC (%s)",offer.getAmount(),offer.getPayWay()));
        float score = offer.getUser().getScore();
        holder.mScoreText.setText(String.format("%.1f (%d)", score, offer.getUser().getEvaluators()));
        holder.mStarsBar.setRating(score);

        holder.mDescription.setText(offer.getDate() == null ?
                AppActivity.getContext().getString(R.string.abc_now) :
                new SimpleDateFormat("dd/MM/yyyy").format(offer.getDate()));

        User usr = AppActivity.getContext().getCurrentUser();
        boolean mark = OfferRel.isAspirant(usr, offer);
        boolean owner = usr.equals(offer.getUser());

        // The messenger uses INVISIBLE rather than GONE, so its space stays in the layout; it
        // shows only for others' offers outside selection mode.
        holder.mMessenger.setVisibility(!helper.isSelected() && !owner ? View.VISIBLE : View.INVISIBLE);
        holder.mILike.setVisibility(!helper.isSelected() && !owner && !mark ? View.VISIBLE : View.GONE);
        // The check box replaces the like button when the user has already applied, or while
        // selecting on others' offers.
        holder.mLikeCheck.setVisibility(mark || (helper.isSelected() && !owner) ? View.VISIBLE : View.GONE);

        // An existing application shows as a locked, checked box; otherwise the box mirrors the
        // item's checked flag, which resets it on every rebind.
        if(mark) {
            holder.mLikeCheck.setEnabled(false);
            holder.mLikeCheck.setChecked(true);
        }
        else {
            holder.mLikeCheck.setEnabled(true);
            holder.mLikeCheck.setChecked(items.get(position).isChecked());
        }
    }

    @Override
    public void onLikeClick(long id) {
        for(int i=0; i<items.size(); i++) {
            if(items.get(i).getEntity().getId() == id) {
                ItemAdapter<Business> item = items.get(i);

                Offer offer = item.getEntity().getOffer();
                User usr = AppActivity.getContext().getCurrentUser();

                boolean owner = usr.equals(offer.getUser());
                if (!owner) {
                    boolean mark = OfferRel.isAspirant(usr, offer);
                    if (!mark) {
                        int n = helper.getSelectedItemsCount();
                        if(item.isChecked()) {
                            item.setChecked(false);
                            helper.notifyItemsChanged(); n--;
                        }
                        else {
                            int mx  = helper.getMaxSelected();
                            // With a limit of one, a new pick replaces the previous one: the last
                            // selected item is unchecked and the count is reset to 0.
                            if(mx == 1 && n == 1) {
                                helper.getLastSelectedItem().setChecked(false);
                                n = 0;
                            }
                            // A negative limit means no limit. Example: with limit 3 and 3
                            // selected, 4 <= 3 fails and the tap is ignored; with limit 1 and 1
                            // selected, the reset above passes the check and ends with n = 1.
                            if(helper.getMaxSelected() < 0 || (n+1) <= mx) {
                                helper.setLastSelectedItem(item);
                                item.setChecked(true);
                                helper.notifyItemsChanged();
                                n++;
                            }
                        }
                        // Selection mode stays on exactly while at least one item is checked.
                        helper.setSelected(n != 0);
                        // Rebinds every row, since entering or leaving selection mode changes the
                        // buttons on all of them.
                        notifyDataSetChanged();
                    }
                }
                break;
            }
        }
        if(listener != null) listener.onLikeClick(id);
    }

    @Override
    public void onItemClick(long id) {
        if(listener != null) {
            // In selection mode a tap toggles the item instead of opening it; with no outer
            // listener a tap does nothing, not even a toggle.
            if(helper.isSelected())
                onLikeClick(id);
            else
                listener.onItemClick(id);
        }
    }

    @Override
    public void onItemLongClick(long id) {
        if(listener != null) listener.onItemLongClick(id);
    }

    @Override
    public void onAddContactClick(long id) {
        if(listener != null) {
            // The incoming id is a Business id from the holder; the record is loaded to find its
            // offer, and the listener receives the poster's user id.
            Business deal = Business.load(Business.class, id);
            Offer offer = deal.getOffer();
            listener.onAddContactClick(offer.getUser().getId());
        }
    }

    @Override
    public void onMessengerClick(long id) {
        if(listener != null) {
            Business deal = Business.load(Business.class, id);
            Offer offer = deal.getOffer();
            listener.onMessengerClick(offer.getUser().getId());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
