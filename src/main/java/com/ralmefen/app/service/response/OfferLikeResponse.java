/*
 * Holds a single offer count alongside the shared response fields.
 */
package com.ralmefen.app.service.response;

public class OfferLikeResponse extends ApiResponseWithId {
    private int offersCount;

    public int getOffersCount() {
        return offersCount;
    }

    public void setOffersCount(int offersCount) {
        this.offersCount = offersCount;
    }
}
