/*
 * Adds a checkbox callback, carrying the item id and the new checked value, to the row click
 * callbacks.
 */
package com.ralmefen.app.ui.adapter;

public interface MessageItemListener extends ItemClickListener {
    public void onChecked(long id, boolean value) ;
}
