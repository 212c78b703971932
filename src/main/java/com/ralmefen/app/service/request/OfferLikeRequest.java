/*
 * Sends a "like_offer" call for a batch of offers and, on success, marks the current user as
 * aspirant to each one. setOffers keeps the list and posts its pks in the same order.
 * deliverResponse walks that same list, so setOffers must have run before the response arrives.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.OfferLikeResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OfferLikeRequest extends AbstractRequestWithId<OfferLikeResponse> {

    @SerializedName("func") @Expose
    private String type = "like_offer";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{

        @SerializedName("pk_offers") @Expose
        private List<Long> offerIds = new ArrayList<>();
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    private List<Offer> offers;

    public OfferLikeRequest(Response.Listener<OfferLikeResponse> listener){
        super(null, OfferLikeResponse.class, listener, null);
    }

    /**
     * Keeps the caller's list itself. Ids are appended, so a second call adds more ids while the
     * kept list is replaced.
     */
    public void setOffers(List<Offer> offers) {
        this.offers = offers;
        for(int i = 0; i < offers.size(); i++){
            Offer offer = offers.get(i);
            this.data.offerIds.add(offer._id);
        }
    }

    @Override
    public void deliverResponse(OfferLikeResponse response) {
        if(response.getError() == 0){
            // The reported count is how many offers were sent, and each of them gets an aspirant
            // relation below.
            response.setOffersCount(offers.size());
            User usr= AppActivity.getContext().getCurrentUser();
            for(int i=0;i<offers.size();i++){
                Offer offer= offers.get(i);
                OfferRel offerRel = OfferRel.findRel(usr, offer);
                if(offerRel == null) {
                    offerRel = new OfferRel();
                    offerRel.setUser(usr);
                    offerRel.setOffer(offer);
                }
                offerRel.aspirant();
                offerRel.save();
            }
        }
        super.deliverResponse(response);
    }
}
