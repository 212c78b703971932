/*
 * Sends the "user" function with a clone of the given user as its data object and an empty data
 * array. The reply is parsed as SyncResponse and passed to the listener; the URL and error
 * listener handed to the parent are null.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.SyncResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This class returns current user's synchronizable objects.
 */
public class SyncRequest extends AbstractRequestWithId<SyncResponse> {

    @Expose
    @SerializedName("func")
    private String type;

    @Expose
    @SerializedName("data_obj")
    private User usr;

    @Expose
    @SerializedName("data_array")
    private List array;

    public SyncRequest(User usr, Response.Listener<SyncResponse> listener) {
        super(null, SyncResponse.class, listener, null);
        this.type = "user";
        this.array = new ArrayList();
        this.usr = usr.clone();
    }

}
