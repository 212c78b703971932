/*
 * Posts a stand-alone "forgot_pwd" call to its own endpoint under Service.getURL(), carrying the
 * email from setMail together with platform, role and version fields. Unlike the sync_up
 * sub-requests, it extends GsonRequest directly, takes its own error listener, and changes no
 * local state when the response arrives.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.gson.GsonRequest;
import com.ralmefen.app.service.response.ApiResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ForgotPasswordRequest extends GsonRequest<ApiResponse>{

    @SerializedName("func") @Expose
    private String function = "forgot_pwd";

    @SerializedName("system") @Expose
    private String os = "android";

    @SerializedName("role") @Expose
    private String flavor = "user";

    /**
     * Both version fields are read once, when the request object is built, not when it is sent.
     */
    @SerializedName("app_version") @Expose
    private String version = AppActivity.version();

    @SerializedName("api_version") @Expose
    private int apiVersion = AppActivity.apiVersion();

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{
        @SerializedName("email") @Expose
        private String mail;
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    public ForgotPasswordRequest(Response.Listener<ApiResponse> listener,
                                 Response.ErrorListener errorListener){
        super(Service.getURL() + "forgot_pwd/", ApiResponse.class, listener, errorListener);
    }

    public void setMail(String mail) {
        this.data.mail = mail;
    }
}
