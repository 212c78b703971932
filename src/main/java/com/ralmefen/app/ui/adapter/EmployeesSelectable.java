/*
 * Binds employees into selectable cards and keeps each card's check state in step with a shared
 * selection helper. The adapter is the listener for every holder it creates, so all clicks come
 * back here first. A like-click toggles the ItemAdapter's checked flag, updates the helper's count
 * and selection flag, and rebinds every card. Every click is then forwarded to the outer listener.
 * On each bind, helper.isSelected() decides whether a card shows its normal buttons or its
 * checkbox.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Employee;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.util.List;

public class EmployeesSelectable extends RecyclerView.Adapter<EmployeeSelectableHolder> implements EmployeeItemListener {

    /**
     * When true, OfferRel marks are ignored, and any user except the current one can be checked.
     */
    private boolean aspirant;
    private Offer offer;
    private List<ItemAdapter<Employee>> items;
    private EmployeeItemListener listener;
    /**
     * Its isSelected flag switches every card between the like and messenger buttons and the
     * checkbox.
     */
    private SelectableItemsHelper<?> helper;

    public <E extends SelectableItemsHelper<?>> EmployeesSelectable(List<ItemAdapter<Employee>> items, Offer offer, E helper, EmployeeItemListener listener, boolean aspirant) {
        this.items = items;
        this.offer = offer;
        this.helper = helper;
        this.listener = listener;
        this.aspirant = aspirant;
    }

    @Override
    public EmployeeSelectableHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.employee_box, null);
        // Passing the adapter itself sends holder clicks through this class's listener methods
        // before they reach the outer listener.
        return new EmployeeSelectableHolder(view, this);
    }

    @Override
    public void onBindViewHolder(EmployeeSelectableHolder holder, int i) {

        Employee p = items.get(i).getEntity();
        User u = p.getUser();

        // The holder reports this user id, not the position, so onLikeClick has to search the
        // items for it.
        holder.id = u.getId();

        if (u.hasImage())
            holder.mImageView.setImageDrawable(new ImageUtils.RoundImage(u.getImage()));
        else
            holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_blue);

        holder.mCheckedView.setVisibility(u.isVerified() ? View.VISIBLE : View.GONE);
        if (p.getWork() != null)
            holder.mTitleText.setText(p.getWork().toString());
        else
            holder.mTitleText.setText("");
        holder.mSubtitleText.setText(u.toString());
        // For example, a score of 4.2 with 12 evaluators shows "4.2 (12)". The decimal separator
        // follows the default locale.
        holder.mScoreText.setText(String.format("%.1f (%d)", u.getScore(), u.getEvaluators()));
        holder.mStarsBar.setRating(u.getScore());
        if (u.getState() != null)
            holder.mDescription.setText(u.getState().toString());
        else
            holder.mDescription.setText("");

        // The current user's own card never shows the messenger or like button. In non-aspirant
        // mode its checkbox appears only when it is marked.
        boolean own = u.equals( AppActivity.getContext().getCurrentUser());

        holder.mMessenger.setVisibility(!helper.isSelected() && ! own ? View.VISIBLE : View.INVISIBLE);

        if (!aspirant) {
            // A marked user gets a checked, disabled checkbox in every selection state, so it
            // cannot be unchecked here, and onLikeClick ignores it as well.
            boolean mark = OfferRel.isMark(u, offer);
            holder.mILike.setVisibility(!helper.isSelected() && ! own && !mark ? View.VISIBLE : View.GONE);
            holder.mLikeCheck.setVisibility(mark || (helper.isSelected() && !own) ? View.VISIBLE : View.GONE);
            if(mark) {
                holder.mLikeCheck.setEnabled(false);
                holder.mLikeCheck.setChecked(true);
            } else {
                holder.mLikeCheck.setEnabled(true);
                holder.mLikeCheck.setChecked(items.get(i).isChecked());
            }

        } else {
            // Aspirant cards ignore marks entirely, and the checkbox state comes only from the
            // item.
            holder.mILike.setVisibility(!helper.isSelected() && ! own ? View.VISIBLE : View.GONE);
            holder.mLikeCheck.setVisibility( helper.isSelected() && !own ? View.VISIBLE : View.GONE);
            holder.mLikeCheck.setChecked(items.get(i).isChecked());
        }

    }

    @Override
    public void onAddContactClick(long id) {
        if (listener != null)
            listener.onAddContactClick(id);
    }

    @Override
    public void onMessengerClick(long id) {
        if (listener != null)
            listener.onMessengerClick(id);
    }

    @Override
    public void onLikeClick(long id) {
        // This is a linear search by user id, and the first matching item wins.
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).getEntity().getUser().getId() == id) {
                ItemAdapter<Employee> x = items.get(i);
                Employee p = x.getEntity();
                User u = p.getUser();
                boolean own = u.equals( AppActivity.getContext().getCurrentUser());
                // Own and marked rows leave the selection untouched, but the listener below is
                // still called.
                if(own) break;
                if(!aspirant) {
                    boolean mark = OfferRel.isMark(u, offer);
                    if(mark) break;
                }
                int selected = helper.getSelectedItemsCount();
                if(x.isChecked()){
                    x.setChecked(false);
                    helper.notifyItemsChanged();
                    selected--;

                } else {
                    int cantMax = helper.getMaxSelected();
                    // only one item allowed: the new one replaces the previous
                    if (cantMax == 1 && selected == 1) {
                        // With a limit of 1 and one item already checked, the old item is
                        // unchecked and selected drops to 0. The test below then passes (0 + 1 <=
                        // 1), so the new item takes its place.
                        ItemAdapter<?> lastSelected = helper.getLastSelectedItem();
                        lastSelected.setChecked(false);
                        selected = 0;
                    }

                    // A negative limit means there is no cap. Otherwise, for example, a limit of 3
                    // with 3 items checked fails 4 <= 3, and the click changes nothing.
                    if (helper.getMaxSelected() < 0 || selected + 1 <= cantMax) {
                        helper.setLastSelectedItem(x);
                        x.setChecked(true);
                        helper.notifyItemsChanged();
                        selected++;
                    }
                }

                // Selection mode stays on while at least one item is checked, and this changes how
                // onItemClick routes taps.
                helper.setSelected(selected != 0);

                // A full rebind is needed because a change of mode alters the buttons on every
                // card, not only on this one.
                notifyDataSetChanged();

                break;
            }
        }
        // This is called whether or not the click changed the selection.
        if (listener != null)
            listener.onLikeClick(id);
    }

    @Override
    public void onItemClick(long id) {
        // In selection mode a tap toggles the item like a like-click does, but only when a
        // listener is set.
        if (listener != null)
            if(helper.isSelected())
                onLikeClick(id);
            else
                listener.onItemClick(id);

    }

    @Override
    public void onItemLongClick(long id) {
        if (listener != null)
            listener.onItemLongClick(id);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
