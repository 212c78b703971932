/*
 * Runs a "search_offers" query with a filter and a page, and brings the current user's stored
 * offer relations in line with each returned offer. setPagination must be called before a
 * successful response, since deliverResponse reads its page number. A returned offer the user
 * applied to gets a relation marked aspirant, created if missing, and any other returned offer
 * loses its relation.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.filter.OffersFilter;
import com.ralmefen.app.service.response.OffersResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OffersRequest extends AbstractRequestWithId<OffersResponse> {

    @SerializedName("func") @Expose
    private String type = "search_offers";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{

        @SerializedName("filter") @Expose
        private OffersFilter filter;

        @SerializedName("page") @Expose
        private Pagination pagination;
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    public OffersRequest(Response.Listener<OffersResponse> listener){
        super(null, OffersResponse.class, listener, null);
    }

    public void setFilter(OffersFilter filter) {
        data.filter = filter;
    }

    public void setPagination(Pagination pagination) {
        this.data.pagination = pagination;
    }

    @Override
    public void deliverResponse(OffersResponse response) {
        if(response.getError() == 0){
            response.setPage(data.pagination.page);
            User user= AppActivity.getContext().getCurrentUser();
            for(int i=0;i<response.getItems().size();i++){
                Offer offer= response.getItems().get(i);
                // Only offers in this response are looked up, so relations for offers outside the
                // page stay untouched.
                OfferRel offerRel= OfferRel.findRel(user,offer);
                if(offer.isSelfAspirant()){          //ASPIRANT
                    if(offerRel == null) {
                        offerRel = new OfferRel();
                        offerRel.setUser(user);
                        offerRel.setOffer(offer);
                    }
                    offerRel.aspirant();
                    offerRel.save();
                }else{
                    if(offerRel != null) {
                        offerRel.delete();
                    }
                }
            }
        }
        super.deliverResponse(response);
    }
}
