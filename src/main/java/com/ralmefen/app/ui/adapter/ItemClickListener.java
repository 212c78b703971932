/*
 * Callbacks for a tap and a long press on a list row, identified by the item's id.
 */
package com.ralmefen.app.ui.adapter;

public interface ItemClickListener {
        public void onItemClick(long id) ;
        public void onItemLongClick(long id) ;
}
