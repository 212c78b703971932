/*
 * Asks for live figures on a set of offers and copies the online candidate and aspirant counts
 * onto the matching stored offers. Unlike the other requests here, the pks travel in data_array,
 * and data_obj stays empty. Infos for offers not stored locally are skipped.
 */
package com.ralmefen.app.service.request;

import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.service.response.OffersInfoResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OffersInfoRequest extends AbstractRequestWithId<OffersInfoResponse> {

    @SerializedName("func") @Expose
    private String type = "get_offers_info";

    public class Data{}

    public OffersInfoRequest(List<Offer> ofertas, Response.Listener<OffersInfoResponse> listener) {
        super(null, OffersInfoResponse.class, listener, null);

        for(int i=0;i<ofertas.size();i++){
            Offer oferta= ofertas.get(i);
            // Offers with a null _id have no pk to send and are skipped, and an empty list posts
            // an empty array.
            if(oferta._id!=null)
                offerIds.add(oferta._id);
        }

    }

    /**
     * Declared after the constructor, but initialised before the constructor body runs, so the
     * loop there can add to it.
     */
    @SerializedName("data_array") @Expose
    private List<Long> offerIds = new ArrayList<>();

    @SerializedName("data_obj") @Expose
    private Data data = new Data();


    @Override
    public void deliverResponse(OffersInfoResponse response) {

        if(response.getError() == 0) {
            for(int i=0;i<response.getOffersInfo().size();i++){
                OffersInfoResponse.OfferInfo offerInfo= response.getOffersInfo().get(i);
                // Each info names an offer by its server pk (the _id column), which is loaded from
                // the local store. Only the online candidate and aspirant counts are overwritten.
                Offer offer= new Select().from(Offer.class).where("_id = ?", offerInfo.getOfferId()).executeSingle();
                if(offer == null) {
                    continue;
                }
                offer.setOnlineCandidates(offerInfo.getOnlineCandidates());
                offer.setOnlineAspirants(offerInfo.getOnlineAspirants());
                offer.save();
            }
        }

        super.deliverResponse(response);

    }
}
