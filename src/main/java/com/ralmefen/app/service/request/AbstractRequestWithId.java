package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.service.gson.GsonRequest;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A request that travels inside a {@link RequestList} batch ("data_array"). It is never sent on
 * its own: the batch gives it its position as id, and hands it its own item of the response.
 */
public abstract class AbstractRequestWithId<T> extends GsonRequest<T> {

    @SerializedName("id") @Expose
    private int requestId;

    public AbstractRequestWithId(String url, Class<T> clazz, Response.Listener<T> listener,
                                 Response.ErrorListener errorListener) {
        super(url, clazz, listener, errorListener);
    }

    public void setId(int id) {
        this.requestId = id;
    }
}
