/*
 * Sends a "finish_work" call that ends an employee's work on an offer and, on success, mirrors
 * that end locally. setOffer and setEmployee fill the posted pks and keep the entities that
 * deliverResponse needs, so both must be called before a successful response. On success the
 * pair's offer relation becomes a candidate that is no longer invited, their deal is marked
 * FINISHED at the server's end date, and the offer loses its employee.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.FinishWorkResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FinishWorkRequest extends AbstractRequestWithId<FinishWorkResponse> {

    @SerializedName("func") @Expose
    private String type = "finish_work";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{

        @SerializedName("pk_employee") @Expose
        private long uid;

        @SerializedName("pk_offer") @Expose
        private long offerId;
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    private Offer offer;

    private User employee;

    public FinishWorkRequest(Response.Listener<FinishWorkResponse> listener){
        super(null, FinishWorkResponse.class, listener, null);
    }

    @Override
    public void deliverResponse(FinishWorkResponse response) {
        if(response.getError() == 0){

            //OFERTA
            OfferRel offerRel = OfferRel.findRel(employee, offer);
            if(offerRel != null) {
                offerRel.setInvited(false);
                offerRel.candidate();
                offerRel.save();
            }

            //DEAL
            Business deal = Business.findRel(employee, offer);
            if(deal != null) {
                deal.setEndDate(response.getEndDate());
                deal.setState(Business.State.FINISHED);
                deal.save();
            }

            // The employee is cleared even when no local relation or deal was found for the pair.
            offer.setEmployee(null);
            offer.save();
        }
        super.deliverResponse(response);
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
        this.data.offerId = offer._id;
    }

    public void setEmployee(User user) {
        this.employee = user;
        this.data.uid = user._id;
    }
}
