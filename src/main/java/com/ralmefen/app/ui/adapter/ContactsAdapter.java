/*
 * Binds a list of wrapped users to contact rows and acts as the listener of every row it creates,
 * so taps reach this class first and are then passed to the outer listener. A
 * SelectableItemsHelper holds the selection state: whether selection mode is on, the selected
 * count, the maximum and the last selected item. onMoveToClick toggles one item's checked flag
 * within those limits and then rebinds the whole list. While selection mode is on, a plain row tap
 * toggles that row instead of reaching the outer listener's onItemClick.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactBoxHolder> implements ContactItemListener {

    private List<ItemAdapter<User>> items;

    private ContactItemListener listener;
    private SelectableItemsHelper<?> helper;

    public <E extends SelectableItemsHelper<?>> ContactsAdapter(List<ItemAdapter<User>> items, E helper, ContactItemListener listener) {
        this.items = items;
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public ContactBoxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_box, null);
        // Passing this as the callback sends every row event through the handlers below before the
        // outer listener sees it.
        return new ContactBoxHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ContactBoxHolder holder, int position) {
        User user = items.get(position).getEntity();
        // The holder keeps the user id so that its click callbacks can name the row.
        holder.id = user.getId();
        if (user.hasImage()) {
            holder.mImageView.setImageDrawable(new ImageUtils.RoundImage(user.getImage()));
        } else  {
            holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_green);
        }
        holder.mCheckedView.setVisibility(user.isVerified()?View.VISIBLE:View.GONE);
        Schedule mainSchedule = user.getMainSchedule();
        Oficio work = mainSchedule==null?null:mainSchedule.getWork();
        if (work != null)
            holder.mTitleText.setText(work.toString());
        else
            holder.mTitleText.setText("");
        holder.mSubtitleText.setText(user.toString());
        // A score of 4.5 from 12 evaluators reads "4.5 (12)"; the same score drives the star bar
        // below.
        holder.mScoreText.setText(String.format("%.1f (%d)", user.getScore(), user.getEvaluators()));
        holder.mStarsBar.setRating(user.getScore());
        if (user.getState() != null)
            holder.mDescription.setText(user.getState().toString());
        else
            holder.mDescription.setText("");
        // Outside selection mode, rows of other users show the messenger and move buttons; in
        // selection mode they show only the check box; the current user's own row shows none of
        // the three. The messenger keeps its space with INVISIBLE, while the move controls
        // collapse with GONE.
        User usr = AppActivity.getContext().getCurrentUser();
        holder.mMessenger.setVisibility(!helper.isSelected() && !usr.equals(user) ? View.VISIBLE:View.INVISIBLE);
        holder.mMove.setVisibility(!helper.isSelected() && !usr.equals(user) ? View.VISIBLE:View.GONE);
        holder.mMoveCheck.setVisibility(helper.isSelected() && !usr.equals(user) ? View.VISIBLE:View.GONE);
        // Holders are reused, so the check state is reset from the item on every bind.
        holder.mMoveCheck.setChecked(items.get(position).isChecked());
    }

    @Override
    public void onMoveToClick(long id) {
        // Finds the index of the row whose user has this id; if no row matches, i ends at size and
        // the second loop never runs.
        int i=0;
        for ( ; i<items.size(); i++) {
            User user = items.get(i).getEntity();
            if (user.getId() == id)
                break;
        }
        // The unconditional break below means this loop handles only the found item and runs at
        // most once.
        for ( ; i<items.size(); ++i) {
            ItemAdapter<User> item = items.get(i);
            User usr = AppActivity.getContext().getCurrentUser();
            User current = item.getEntity();
            // The current user's own row is never toggled, but the outer listener is still told
            // about the tap.
            if (!usr.equals(current)) {
                int count = helper.getSelectedItemsCount();
                if (item.isChecked()) {
                    item.setChecked(false);
                    helper.notifyItemsChanged();
                    count--;
                } else {
                    int maxSelected = helper.getMaxSelected();
                    // With a maximum of one and one item already checked, the previous item is
                    // unchecked first, so the tap moves the selection instead of being refused.
                    if (maxSelected == 1 && count == 1) {
                        helper.getLastSelectedItem().setChecked(false);
                        count = 0;
                    }
                    // A negative maximum means no limit; with a maximum of 3 and 3 items already
                    // checked, count+1 is 4 and the item stays unchecked.
                    if (helper.getMaxSelected() < 0 || count+1 <= maxSelected) {
                        helper.setLastSelectedItem(item);
                        item.setChecked(true);
                        helper.notifyItemsChanged();
                        count++;
                    }
                }
                // Selection mode stays on while at least one item is checked, so unchecking the
                // last item turns it off.
                helper.setSelected(count != 0);
                // Every row is rebound because the controls each row shows depend on selection
                // mode.
                notifyDataSetChanged();
            }
            break;
        }
        // The outer listener hears every move tap, even when nothing was toggled or no row
        // matched.
        if (listener != null)
            listener.onMoveToClick(id);
    }

    @Override
    public void onItemClick(long id) {
        if (listener != null) {
            // In selection mode a row tap toggles the row; when listener is null even that toggle
            // is skipped.
            if (helper.isSelected()) {
                onMoveToClick(id);
            } else {
                listener.onItemClick(id);
            }
        }
    }

    @Override
    public void onItemLongClick(long id) {
        if (listener != null)
            listener.onItemLongClick(id);
    }

    @Override
    public void onMessengerClick(long id) {
        if (listener != null)
            listener.onMessengerClick(id);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
