/*
 * Binds a list of wrapped employees to account rows and acts as the listener of every row it
 * creates, passing events on to an outer listener. A SelectableItemsHelper of employees holds
 * selection mode, the count, the maximum, the last selected item and the selected employees.
 * onAddContactClick toggles an eligible row within those limits, hands the helper a validator and
 * rebinds everything. A row is eligible only when it is not the current user, MyContact.existRel
 * finds no relation to the current user, and its user is not already selected through another
 * item.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Employee;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.util.ArrayList;
import java.util.List;

public class EmployeesAdapter extends RecyclerView.Adapter<EmployeeBoxHolder> implements EmployeeItemListener {

    private List<ItemAdapter<Employee>> items;

    private EmployeeItemListener listener;
    private SelectableItemsHelper<Employee> helper;

    public <E extends SelectableItemsHelper<Employee>> EmployeesAdapter(List<ItemAdapter<Employee>> items, E helper, EmployeeItemListener listener) {
        this.items = items;
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public EmployeeBoxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_box, null);
        // Passing this as the callback sends all row events through this adapter's handlers first.
        return new EmployeeBoxHolder(view, this);
    }

    @Override
    public void onBindViewHolder(EmployeeBoxHolder holder, int position) {
        ItemAdapter<Employee> item = items.get(position);
        Employee empl = item.getEntity();
        User user = empl.getUser();
        // The holder reports the user's id, so onAddContactClick matches rows by user id, not by
        // employee.
        holder.id = user.getId();
        if (user.hasImage()) {
            holder.mImageView.setImageDrawable(new ImageUtils.RoundImage(user.getImage()));
        } else  {
            holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_blue);
        }
        if (empl.getWork() != null)
            holder.mTitleText.setText(empl.getWork().toString());
        else
            holder.mTitleText.setText("");
        holder.mCheckedView.setVisibility(user.isVerified()?View.VISIBLE:View.GONE);
        holder.mSubtitleText.setText(user.toString());
        holder.mScoreText.setText(String.format("%.1f (%d)", user.getScore(), user.getEvaluators()));
        holder.mStarsBar.setRating(user.getScore());
        if (user.getState() != null)
            holder.mDescription.setText(user.getState().toString());
        else
            holder.mDescription.setText("");
        User usr = AppActivity.getContext().getCurrentUser();
        // eq marks the current user's own row. rel marks a user already related to the current
        // user. dup marks an unchecked item whose user is already selected through another item.
        boolean eq = usr.equals(user);
        boolean rel = MyContact.existRel(usr, user);
        boolean dup = !item.isChecked() && getSelectedUsers().contains(user);
        // Outside selection mode, the messenger shows for other users and add-contact shows only
        // for users with no relation. In selection mode, the check box shows only for eligible
        // rows. All hidden controls keep their space.
        holder.mMessenger.setVisibility(!helper.isSelected() && !eq ? View.VISIBLE:View.INVISIBLE);
        holder.mAddContact.setVisibility(!helper.isSelected() && !eq && !rel ? View.VISIBLE:View.INVISIBLE);
        holder.mCheckBox.setVisibility(helper.isSelected() && !eq && !rel && !dup ? View.VISIBLE:View.INVISIBLE);
        // A checked item shows unchecked once selection mode is off, because both conditions must
        // hold.
        holder.mCheckBox.setChecked(helper.isSelected() && item.isChecked());
    }

    /**
     * Builds a new list of the selected employees' users on each call; it runs once per bind and
     * once per validated candidate.
     */
    private List<User> getSelectedUsers() {
        List<User> usrs = new ArrayList<>();
        List<Employee> sels = helper.getSelectedItems();
        for (int i=0; i<sels.size(); ++i){
            usrs.add(sels.get(i).getUser());
        }
        return usrs;
    }

    @Override
    public void onItemClick(long id) {
        if (listener != null) {
            // In selection mode a row tap toggles the row through onAddContactClick; with no
            // listener nothing happens at all.
            if (helper.isSelected()) {
                onAddContactClick(id);
            } else {
                listener.onItemClick(id);
            }
        }
    }

    @Override
    public void onLikeClick(long id) {
        if (listener != null)
            listener.onLikeClick(id);
    }

    @Override
    public void onItemLongClick(long id) {
        if (listener != null)
            listener.onItemLongClick(id);
    }

    @Override
    public void onAddContactClick(long id) {
        // Finds the first row whose user has this id; if several rows share a user, the earliest
        // wins, and with no match the second loop is skipped.
        int i=0;
        for ( ; i<items.size(); i++) {
            Employee empl = items.get(i).getEntity();
            User user2 = empl.getUser();
            if (user2.getId() == id)
                break;
        }
        // The break below limits this loop to the found row, so it runs at most once.
        for ( ; i<items.size(); i++) {
            ItemAdapter<Employee> item = items.get(i);
            Employee empl = item.getEntity();
            User usr = AppActivity.getContext().getCurrentUser();
            boolean eq = empl.getUser().equals(usr);
            boolean rel = MyContact.existRel(usr, empl.getUser());
            boolean dup = !item.isChecked() && getSelectedUsers().contains(empl.getUser());
            // An ineligible row is left unchanged, but the outer listener still gets the tap.
            if (!eq && !rel && !dup) {
                int count = helper.getSelectedItemsCount();
                if (item.isChecked()) {
                    item.setChecked(false);
                    helper.notifyItemsChanged();
                    count--;
                } else {
                    int maxSelected = helper.getMaxSelected();
                    // With a maximum of one and one item checked, the last selected item is
                    // unchecked first, so the new tap moves the selection.
                    if (maxSelected == 1 && count == 1) {
                        helper.getLastSelectedItem().setChecked(false);
                        count = 0;
                    }
                    // A negative maximum means no limit; with a maximum of 2 and 2 already
                    // checked, 3 exceeds 2 and nothing changes.
                    if (helper.getMaxSelected() < 0 || count + 1 <= maxSelected) {
                        helper.setLastSelectedItem(item);
                        item.setChecked(true);
                        helper.notifyItemsChanged();
                        count++;
                    }
                }
                // The validator repeats the eligibility test, but unlike dup it rejects any
                // employee whose user is selected, whether or not that employee is itself checked.
                helper.setSelected(count != 0, new ItemAdapter.ItemValidator<Employee>() {
                    @Override
                    public boolean isValid(Employee candidate) {
                        User usr = AppActivity.getContext().getCurrentUser();
                        return !candidate.getUser().equals(usr) && !MyContact.existRel(usr, candidate.getUser()) && !getSelectedUsers().contains(candidate.getUser());
                    }
                });
                // All rows are rebound because selection mode and the dup state affect what every
                // row shows.
                notifyDataSetChanged();
            }
            break;
        }
        // The outer listener is told about every add-contact tap, whether or not anything was
        // toggled.
        if (listener != null)
            listener.onAddContactClick(id);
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
