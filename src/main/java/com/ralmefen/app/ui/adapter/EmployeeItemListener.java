/*
 * Adds like, messenger and add-contact taps to the generic item click callbacks.
 */
package com.ralmefen.app.ui.adapter;

public interface EmployeeItemListener extends ItemClickListener {
    void onLikeClick(long id);
    void onMessengerClick(long id);
    void onAddContactClick(long id);
}
