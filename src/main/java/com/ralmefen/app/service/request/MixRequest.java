/*
 * Runs a "search_mix" query with a filter and a page; its results mix offers and users, and each
 * result updates local relations. setPagination must be called before a successful response,
 * because deliverResponse copies its page number onto the response. Each offer keeps the current
 * user's relation as aspirant when the server says the user applied, and deletes it otherwise.
 * Users flagged as new contacts get a contact record, created if missing, whose lock flag follows
 * the server.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.filter.MixFilter;
import com.ralmefen.app.service.response.MixResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MixRequest extends AbstractRequestWithId<MixResponse> {

    @SerializedName("func") @Expose
    private String type = "search_mix";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{

        @SerializedName("filter") @Expose
        private MixFilter filter;

        @SerializedName("page") @Expose
        private Pagination pagination;
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    public MixRequest(Response.Listener<MixResponse> listener){
        super(null, MixResponse.class, listener, null);
    }

    public void setFilter(MixFilter filter) {
        data.filter = filter;
    }

    public void setPagination(Pagination pagination) {
        this.data.pagination = pagination;
    }

    @Override
    public void deliverResponse(MixResponse response) {
        if(response.getError() == 0){
            // The response carries the page that was asked for, taken from the posted pagination.
            response.setPage(data.pagination.page);
            User user = AppActivity.getContext().getCurrentUser();
            for(int i = 0; i < response.getItems().size(); i++) {

                Object obj = response.getItems().get(i);

                if(obj instanceof Offer){
                    Offer offer = (Offer) obj;
                    OfferRel offerRel = OfferRel.findRel(user, offer);
                    // Example: an offer the user applied to creates or updates the relation as
                    // aspirant. An offer they did not apply to deletes any existing relation
                    // entirely, rather than clearing a flag.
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
                }else if(obj instanceof User){

                    User contact = (User) obj;

                    // Users not flagged as new contacts leave any stored contact record untouched,
                    // including its lock.
                    if(contact.isNewContact()) {
                        MyContact myContact = MyContact.findRel(user, contact);

                        if(myContact == null) {
                            myContact = new MyContact();
                            myContact.setUser(user);
                            myContact.setContact(contact);
                        }

                        myContact.setLock(contact.isLock());

                        myContact.save();
                    }
                }
            }
        }
        super.deliverResponse(response);
    }
}
