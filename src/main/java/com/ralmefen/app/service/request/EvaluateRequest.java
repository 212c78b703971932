/*
 * Builds an "eval" call that rates one user on one offer and, on success, stores the server's
 * updated rating on that user. setUser and setOffer fill the posted pks, and setScore copies the
 * rating values from a Bundle. deliverResponse then writes score, evaluators and evaluations onto
 * the User given to setUser and saves it before passing the response on, so setUser has to run
 * before a successful response arrives.
 */
package com.ralmefen.app.service.request;

import android.os.Bundle;

import com.android.volley.Response;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.EvaluateResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EvaluateRequest extends AbstractRequestWithId<EvaluateResponse> {

    @SerializedName("func") @Expose
    private String type = "eval";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data {

        @SerializedName("pk_user") @Expose
        private long uid;

        @SerializedName("pk_offer") @Expose
        private long offerId;

        @Expose private float liable;
        @Expose private float capable;

        // employee_values
        @Expose private float deal;
        @Expose private float tell;

        // employer_values
        @Expose private float trusted;
        @Expose private float social;
        @Expose private float look;
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    private User usr;

    public EvaluateRequest(Response.Listener<EvaluateResponse> listener){
        super(null, EvaluateResponse.class, listener, null);
    }

    @Override
    public void deliverResponse(EvaluateResponse response) {
        if(response.getError() == 0){
            usr.setScore(response.getScore());
            usr.setEvaluators(response.getEvaluators());
            usr.setEvaluations(response.getEvaluations());
            usr.save();
        }
        super.deliverResponse(response);
    }

    /**
     * Liable and capable are read for every user type, and "usr_type" then picks which role group
     * is filled. Any other type leaves both groups as they were, 0 by default. A key missing from
     * the Bundle reads as 0.
     */
    public void setScore(Bundle score){
        data.liable = score.getFloat("liable");
        data.capable = score.getFloat("capable");

        String type = score.getString("usr_type");

        if(type.equals("employee_type")){
            data.deal = score.getFloat("deal");
            data.tell = score.getFloat("tell");
        }else if(type.equals("employer_type")){
            data.trusted = score.getFloat("trusted");
            data.social = score.getFloat("social");
            data.look = score.getFloat("look");
        }
    }

    public void setOffer(Offer offer){
        data.offerId = offer._id;
    }

    public void setUser(User user) {
        this.usr = user;
        this.data.uid = user._id;
    }
}
