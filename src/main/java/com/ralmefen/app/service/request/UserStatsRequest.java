/*
 * Requests the current user's statistics by sending the "user_stats" function with an empty data
 * object and an empty data array. The reply is parsed as UserStatsResponse and handed to the
 * listener.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.service.response.UserStatsResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This class returns current user's statistics.
 */
public class UserStatsRequest extends AbstractRequestWithId<UserStatsResponse> {

    @Expose
    @SerializedName("func")
    private String type;

	@Expose
	@SerializedName("data_array")
	private List array;

    @Expose
    @SerializedName("data_obj")
    private Data data;

    /**
     * Has no fields, so data_obj is sent as an empty JSON object.
     */
    public class Data {}

    public UserStatsRequest(Response.Listener<UserStatsResponse> listener) {
        super(null, UserStatsResponse.class, listener, null);
        this.type = "user_stats";
        this.array = new ArrayList();
        this.data = new Data();
    }

}
