/*
 * Implements every MixItemListener callback with an empty body, so a subclass need override only
 * the callbacks it handles.
 */
package com.ralmefen.app.ui.adapter;

public class MixItemAdapter implements MixItemListener {
    @Override
    public void onOfferLikeClick(long id) {
    }

    @Override
    public void onEmployeeLikeClick(long id) {
    }

    @Override
    public void onOfferClick(long id) {
    }

    @Override
    public void onEmployeeClick(long id) {
    }

    @Override
    public void onOfferLongClick(long id) {
    }

    @Override
    public void onEmployeeLongClick(long id) {
    }

    @Override
    public void onOfferMessengerClick(long userId) {
    }

    @Override
    public void onEmployeeMessengerClick(long id) {
    }

    @Override
    public void onOfferAddContactClick(long id) {
    }

    @Override
    public void onEmployeeAddContactClick(long userId) {
    }
}
