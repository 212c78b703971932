/*
 * Binds offer boxes in a recycler list and turns taps on them into a selection kept through a
 * SelectableItemsHelper, in one of two modes: picking offers to apply to (mode 0) or picking
 * employers to add as contacts (mode 1). Holders report their clicks to this adapter as an
 * OfferItemListener. The adapter toggles the checked flag of the matching ItemAdapter wrapper,
 * updates the helper's selected state, sets the mode and redraws, then forwards the event to the
 * outer listener. Rebinding reads the helper's selected state and the mode to choose which row
 * actions and which checkbox each row shows.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OffersAdapter extends RecyclerView.Adapter<OfferBoxHolder> implements OfferItemListener {

    /**
     * One wrapper per position, pairing an offer with the checked flag that this adapter toggles.
     */
    private List<ItemAdapter<Offer>> items;
    // -1: no selection, 0: selecting offers to apply to, 1: selecting employers to add as contacts
    private int mode = -1;
    /**
     * Outer listener that receives events after the adapter has handled them; may be null.
     */
    private OfferItemListener listener;
    private SelectableItemsHelper<Offer> helper;

    /**
     * The type parameter only lets callers pass any helper subtype; it is stored as the base type.
     */
    public <E extends SelectableItemsHelper<Offer>> OffersAdapter(
            List<ItemAdapter<Offer>> items, E helper, OfferItemListener listener) {
        this.items = items;
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public OfferBoxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without a parent, so the box's root layout params from XML are not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_box, null);
        // The holder sends its clicks back to this adapter, not straight to the outer listener.
        return new OfferBoxHolder(view, this);
    }

    @Override
    public void onBindViewHolder(OfferBoxHolder holder, int index) {
        ItemAdapter<Offer> item = items.get(index);

        Offer offer = item.getEntity();
        // The holder keeps the offer id so its callbacks can find this row again by id.
        holder.id = offer.getId();
        if (offer.getUser().hasImage()) {
            holder.mImageView.setImageDrawable(new ImageUtils.RoundImage(offer.getUser().getImage()));
        } else {
            holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_green);
        }
        holder.mCheckedView.setVisibility(offer.getUser().isVerified() ? View.VISIBLE : View.GONE);
        holder.mTitleText.setText(offer.getWork().toString());
        holder.mSubtitleText.setText(String.format("$%d CUC (%s)", offer.getAmount(), offer.getPayWay()));
        // One score drives both the one-decimal text and the star bar; e.g. 3.5 with 8 evaluators
        // shows "3.5 (8)".
        float score = offer.getUser().getScore();
        holder.mScoreText.setText(String.format("%.1f (%d)", score, offer.getUser().getEvaluators()));
        holder.mStarsBar.setRating(score);
        // A missing date shows the abc_now string instead of a date.
        holder.mDescription.setText(offer.getDate() == null ? AppActivity.getContext()
                .getString(R.string.abc_now) : new SimpleDateFormat("dd/MM/yyyy")
                .format(offer.getDate()));

        // owner means the current user posted the offer, mark means the user is already an
        // aspirant, iscontact means the poster is already a contact; together they decide which
        // actions each row offers.
        User usr = AppActivity.getContext().getCurrentUser();
        boolean owner = offer.getUser().equals(usr);
        boolean mark = OfferRel.isAspirant(usr, offer);
        boolean iscontact = MyContact.existRel(usr, offer.getUser());
        // While a selection exists, the row actions are hidden and mLikeCheck acts as the checkbox
        // for the active mode.
        if (helper.isSelected()) {
            holder.mILike.setVisibility(View.GONE);
            holder.mMessenger.setVisibility(View.INVISIBLE);
            holder.mAddContact.setVisibility(View.INVISIBLE);
            if (mode == 0) {
                // helper.isSelected() is already true in this branch, so the box shows for offers
                // already applied to or not owned by the user.
                holder.mLikeCheck.setVisibility((mark ||
                        (helper.isSelected() && !owner)) ? View.VISIBLE : View.GONE);
                // Offers already applied to show a locked, ticked box so they cannot be picked
                // again.
                if (mark) {
                    holder.mLikeCheck.setEnabled(false);
                    holder.mLikeCheck.setChecked(true);
                } else {
                    holder.mLikeCheck.setEnabled(true);
                    holder.mLikeCheck.setChecked(items.get(index).isChecked());
                }
            } else if (mode == 1) {
                // An employer already picked through another offer counts as a duplicate, and that
                // row hides its box so each employer is picked once; the row that holds the pick
                // is checked, so it is never a duplicate and stays toggleable.
                boolean duplicate = !item.isChecked() && getSelectedEmployers().contains(offer.getUser());
                holder.mLikeCheck.setVisibility(!owner && !iscontact && !duplicate ?
                        View.VISIBLE : View.INVISIBLE);
                holder.mLikeCheck.setEnabled(true);
                holder.mLikeCheck.setChecked(item.isChecked());
            }
        } else {
            // The like button shows only for offers the user neither owns nor has applied to.
            holder.mILike.setVisibility(!helper.isSelected() && !owner && !mark ?
                    View.VISIBLE : View.GONE);
            // Outside selection, mLikeCheck only marks, disabled and checked, the offers already
            // applied to.
            if (mark) {
                holder.mLikeCheck.setEnabled(false);
                holder.mLikeCheck.setChecked(true);
                holder.mLikeCheck.setVisibility(View.VISIBLE);
            } else {
                holder.mLikeCheck.setEnabled(true);
                holder.mLikeCheck.setVisibility(View.GONE);
            }
            holder.mMessenger.setVisibility(owner ? View.INVISIBLE : View.VISIBLE);
            // Add-contact needs both a poster other than the user and no existing contact
            // relation.
            holder.mAddContact.setVisibility(!owner && !iscontact ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onLikeClick(long id) {
        // In contact mode the box selects the employer, as a row tap does.
        if (helper.isSelected() && mode == 1) {
            // This early return means the outer listener hears onAddContactClick for this tap, not
            // onLikeClick.
            onAddContactClick(id);
            return;
        }
        // Select/deselect one item when in selection mode
        for (int position = 0; position < items.size(); position++) {
            // Rows are found by offer id with a linear scan, and only the first match is handled.
            if (items.get(position).getEntity().getId() == id) {
                ItemAdapter<Offer> item = items.get(position);

                Offer offer = item.getEntity();
                User usr = AppActivity.getContext().getCurrentUser();
                boolean owner = offer.getUser().equals(usr);
                boolean mark = OfferRel.isAspirant(usr, offer);
                // Own offers and offers already applied to ignore the tap, leaving selection and
                // mode unchanged, though the outer listener is still called below.
                if (!owner && !mark) {
                    // Starts from the helper's count and adjusts it locally to the count after
                    // this tap.
                    int selected = helper.getSelectedItemsCount();
                    if (item.isChecked()) {
                        item.setChecked(false);
                        helper.notifyItemsChanged();
                        selected--;
                    } else {
                        int maxSelected = helper.getMaxSelected();
                        // With a limit of one, picking a new offer first unchecks the previous
                        // pick, so the tap swaps the selection: count 1 drops to 0, then rises to
                        // 1 when this item is checked.
                        if (maxSelected == 1 && selected == 1) {
                            helper.getLastSelectedItem().setChecked(false);
                            selected = 0;
                        }
                        // A negative limit is treated as no limit; otherwise the item is checked
                        // only if the count stays within it, so with limit 3 and 3 picked the tap
                        // changes nothing.
                        if (helper.getMaxSelected() < 0 || selected + 1 <= maxSelected) {
                            // Remembers this pick so the single-selection swap above can uncheck
                            // it later.
                            helper.setLastSelectedItem(item);
                            item.setChecked(true);
                            helper.notifyItemsChanged();
                            selected++;
                        }
                    }
                    // Selection stays on while the count is above zero; the validator accepts only
                    // offers that are neither owned nor already applied to.
                    helper.setSelected(selected != 0, new ItemAdapter.ItemValidator<Offer>() {
                        @Override
                        public boolean isValid(Offer offer) {
                            User usr = AppActivity.getContext().getCurrentUser();
                            boolean owner = offer.getUser().equals(usr);
                            boolean mark = OfferRel.isAspirant(usr, offer);
                            return !owner && !mark;
                        }
                    });
                    // Apply mode is set even when this tap cleared the last pick; rebinding then
                    // follows helper.isSelected() instead.
                    mode = 0;
                    // A full redraw is needed because every row's checkbox and actions depend on
                    // the selection state.
                    notifyDataSetChanged();
                }
                break;
            }
        }
        if (listener != null) {
            listener.onLikeClick(id);
        }
    }

    @Override
    public void onItemClick(long id) {
        if (listener != null) {
            if (helper.isSelected()) {
                if (mode == 0) {
                    onLikeClick(id);
                } else if (mode == 1) {
                    onAddContactClick(id);
                }
            } else {
                mode = -1;
                listener.onItemClick(id);
            }
        }
    }

    @Override
    public void onItemLongClick(long id) {
        if (listener != null) {
            listener.onItemLongClick(id);
        }
    }

    /**
     * Collects the poster of each selected offer, in the order the helper returns the offers.
     */
    private List<User> getSelectedEmployers() {
        List<User> users = new ArrayList<>();
        List<Offer> selectedOffers = helper.getSelectedItems();
        for (int index = 0; index < selectedOffers.size(); index++)
            users.add(selectedOffers.get(index).getUser());
        return users;
    }

    @Override
    public void onAddContactClick(long id) {
        // Select/deselect one item when in selection mode
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).getEntity().getId() == id) {
                ItemAdapter<Offer> item = items.get(position);

                Offer offer = item.getEntity();
                User usr = AppActivity.getContext().getCurrentUser();
                boolean owner = offer.getUser().equals(usr);
                boolean iscontact = MyContact.existRel(usr, offer.getUser());
                // Only an unchecked row can be a duplicate, so the row holding an employer's pick
                // can still be unchecked.
                boolean duplicate = !item.isChecked() && getSelectedEmployers().contains(offer.getUser());
                // Own offers, posters already in contacts and further offers from an employer
                // already picked all ignore the tap.
                if (!owner && !iscontact && !duplicate) {
                    int selected = helper.getSelectedItemsCount();
                    if (item.isChecked()) {
                        item.setChecked(false);
                        helper.notifyItemsChanged();
                        selected--;
                    } else {
                        int maxSelected = helper.getMaxSelected();
                        if (maxSelected == 1 && selected == 1) {
                            helper.getLastSelectedItem().setChecked(false);
                            selected = 0;
                        }
                        if (helper.getMaxSelected() < 0 || selected + 1 <= maxSelected) {
                            helper.setLastSelectedItem(item);
                            item.setChecked(true);
                            helper.notifyItemsChanged();
                            selected++;
                        }
                    }
                    // The validator accepts offers whose poster is not the user, not already a
                    // contact and not among the employers picked so far.
                    helper.setSelected(selected != 0, new ItemAdapter.ItemValidator<Offer>() {
                        @Override
                        public boolean isValid(Offer offer) {
                            User usr = AppActivity.getContext().getCurrentUser();
                            return !offer.getUser().equals(usr) &&
                                    !MyContact.existRel(usr, offer.getUser()) &&
                                    !getSelectedEmployers().contains(offer.getUser());
                        }
                    });
                    // Contact mode makes rebinding apply the per-employer checkbox rule.
                    mode = 1;
                    notifyDataSetChanged();
                }
                break;
            }
        }
        if (listener != null) {
            listener.onAddContactClick(id);
        }
    }

    @Override
    public void onMessengerClick(long id) {
        if (listener != null) {
            // Loads the offer by id so the messenger gets the poster's user id rather than the
            // offer id.
            Offer offer = Offer.load(Offer.class, id);
            listener.onMessengerClick(offer.getUser().getId());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
