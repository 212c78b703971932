/*
 * Callbacks that MixAdapter forwards. Offer callbacks carry the offer id, except messenger, which
 * carries the poster's user id. Employee callbacks carry the id MixAdapter put on the account box,
 * which is the user's id.
 */
package com.ralmefen.app.ui.adapter;

public interface MixItemListener {
    void onOfferLikeClick(long id);

    void onEmployeeLikeClick(long id);

    void onOfferClick(long id);

    void onEmployeeClick(long id);

    void onOfferLongClick(long id);

    void onEmployeeLongClick(long id);

    void onOfferMessengerClick(long userId);

    void onEmployeeMessengerClick(long id);

    void onOfferAddContactClick(long id);

    void onEmployeeAddContactClick(long userId);
}
