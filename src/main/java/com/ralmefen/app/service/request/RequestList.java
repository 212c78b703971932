/*
 * Batches several AbstractRequestWithId calls into one "sync_up" post and hands each answer back
 * to its own request. addRequest numbers each request by its position and appends it to
 * data_array. The server's response list is read by the same index, so the i-th answer goes to the
 * i-th request. Sub-requests see their responses only when the whole batch reports no error, and
 * they see them before the list's own listener.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.gson.GsonRequest;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.ProgressListener;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RequestList extends GsonRequest<ResponseList>{

    @SerializedName("func") @Expose
    protected String type = "sync_up";

    @SerializedName("user_from") @Expose
    private UUID uuid = new UUID();

    @SerializedName("system") @Expose
    private String os = "android";

    @SerializedName("role") @Expose
    private String flavor = "user";

    @SerializedName("app_version") @Expose
    private String version = AppActivity.version();

    @SerializedName("api_version") @Expose
    private int apiVersion = AppActivity.apiVersion();

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    public class Data{

    }

    @SerializedName("data_array") @Expose
    private List<AbstractRequestWithId> items = new ArrayList();

    public RequestList(Response.Listener<ResponseList> listener,
                       Response.ErrorListener errorListener, ProgressListener progressListener) {
        super(Service.getURL() + "sync_up/", ResponseList.class, listener, errorListener, progressListener);
    }

    public <T extends AbstractRequestWithId> void addRequest(T request) {
        // Example: the first added request gets id 0 and the third gets id 2. These match the
        // response indexes only while requests are added in order and none are removed.
        request.setId(items.size());
        items.add(request);
    }

    @Override
    public void deliverResponse(ResponseList response) {
        if(response.getError() == 0) {

            for(int i = 0; i < items.size(); i++){
                AbstractRequestWithId request = items.get(i);
                request.deliverResponse(response.getResponseList().get(i));
            }
        }
        super.deliverResponse(response);
    }
}
