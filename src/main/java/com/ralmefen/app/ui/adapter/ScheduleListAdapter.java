/*
 * Lists the user's schedules and keeps the main one as the only selection of a SelectableHelper
 * limited to one item. Rows are read from the user's schedule list, and after each update or
 * reload the helper's selection is set back to the main schedule. Setting a new main schedule from
 * a row updates the user, then the helper, then the listener, and redraws.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.SelectableHelper;

import java.util.List;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleRowHolder>
        implements ScheduleItemListener {

    private User usr;
    private ScheduleItemListener listener;

    private final SelectableHelper<Schedule> helper;

    public ScheduleListAdapter(User user, ScheduleItemListener listener) {
        this.usr = user;
        this.listener = listener;

        // At most one schedule selected: the main one
        helper = new SelectableHelper<Schedule>(1) {
            @Override
            protected List<Schedule> getItems() {
                return ScheduleListAdapter.this.usr.getSchedules();
            }
        };
        // Marks the current main schedule as selected from the start.
        helper.setSelected(user.getMainSchedule(), true);

        notifyDataSetChanged();
    }

    @Override
    public ScheduleRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_item, parent, false);
        return new ScheduleRowHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ScheduleRowHolder holder, int position) {
        // Rows are read from the user's list while the count comes from the helper, so both have
        // to hold the same schedules.
        Schedule schedule = usr.getSchedules().get(position);

        holder.id = schedule.getId();
        String eStr;

        Integer yearsExperience = schedule.getExperience();
        // Null or below 1 gives "Ninguna", above 10 gives "+10 años", 1 gives "1 año", and any
        // other value such as 4 gives "4 años".
        if (yearsExperience == null || yearsExperience < 1) {
            eStr = "Ninguna";
        } else if (yearsExperience > 10) {
            eStr = "+10 años";
        } else if (yearsExperience == 1) {
            eStr = "1 año";
        } else {
            eStr = yearsExperience + " años";
        }

        holder.mMainCheck.setChecked(schedule.isMain());
        holder.mTitleText.setText(schedule.getWork().toString());
        holder.mDetailsText.setText("Experiencia: " + eStr + ". Puedo trabajar: " +
                (schedule.getTime() == null ? "?" : schedule.getTime().toString()));
        // The main checkbox hides only when there is at most one schedule and a main one is
        // already set.
        holder.mMainCheck.setVisibility(usr.getSchedules().size() <= 1 && usr.getMainSchedule() != null ?
                View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return helper.size();
    }

    public void update() {
        helper.update();
        // Selects the main schedule again after the refresh so it stays the selection.
        helper.setSelected(usr.getMainSchedule(), true);
        notifyDataSetChanged();
    }

    public void reload() {
        helper.reload();
        helper.setSelected(usr.getMainSchedule(), true);
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(long id) {
        if (listener != null) {
            listener.onItemClick(id);
        }
    }

    @Override
    public void onItemLongClick(long id) {
        if (listener != null) {
            listener.onItemLongClick(id);
        }
    }

    @Override
    public void onSetMain(long id, long mainId) {
        Schedule oldSqSchedule = usr.getMainSchedule();
        long currentMainId = oldSqSchedule == null ? -1 : oldSqSchedule.getId();

        // Choosing the schedule that is already main does nothing, and no event is sent.
        if (id != currentMainId) {
            Schedule newSchedule = Schedule.load(Schedule.class, id);
            usr.setMainSchedule(newSchedule);
            helper.setSelected(newSchedule, true);
            if (listener != null) {
                // The listener gets the new id and the previous one, which is -1 if there was
                // none.
                listener.onSetMain(id, currentMainId);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onEdit(long id) {
        if (listener != null) {
            listener.onEdit(id);
        }
    }

}
