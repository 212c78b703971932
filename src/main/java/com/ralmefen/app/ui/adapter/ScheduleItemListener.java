/*
 * Adds edit and main-schedule-change callbacks to item click callbacks.
 */
package com.ralmefen.app.ui.adapter;

public interface ScheduleItemListener extends ItemClickListener {

    void onEdit(long id);

    void onSetMain(long id, long oldId);

}
