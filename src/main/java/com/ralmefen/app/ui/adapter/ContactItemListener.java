/*
 * Adds move-to and messenger taps to the generic item click callbacks.
 */
package com.ralmefen.app.ui.adapter;

public interface ContactItemListener extends ItemClickListener {
    void onMoveToClick(long id);
    void onMessengerClick(long id);
}
