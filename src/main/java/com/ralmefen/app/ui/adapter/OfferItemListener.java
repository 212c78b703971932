/*
 * Adds the three card-button callbacks to the item tap callbacks of ItemClickListener; each
 * carries the offer id.
 */
package com.ralmefen.app.ui.adapter;

public interface OfferItemListener extends ItemClickListener {
    void onLikeClick(long id);

    void onMessengerClick(long id);

    void onAddContactClick(long id);
}
