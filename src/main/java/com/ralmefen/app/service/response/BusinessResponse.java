/*
 * Result of the businesses query as filled by BusinessDeserializer. It holds the paging data, the
 * reply's deal state, the bosses, the local user and the parsed deals.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents the JSON response from the get-businesses query
 */
public class BusinessResponse extends ApiResponseWithId {
    @Expose
    @SerializedName("data_obj")
    Data data;
	
	@Expose
	@SerializedName("data_array")
	List<Business> business;

	/**
	 * Static, so BusinessDeserializer can create it with new BusinessResponse.Data() without an
	 * enclosing instance.
	 */
	public static class Data {
        @Expose
        @SerializedName("records")
        int itemsCount;

        @Expose
        @SerializedName("page")
        int page;
        
        @Expose
        @SerializedName("bosses")
        List<User> bosses;

        @Expose
        @SerializedName("state")
        Business.State state;

        /**
         * BusinessDeserializer sets this to the local User row found by the pk_user id.
         */
        @Expose
        @SerializedName("pk_user")
        User user;
	}
	
	public int getItemsCount() {
		return data.itemsCount;
	}

	public int getPage() {
		return data.page;
	}
	
	public void setPage(int p) {
		data.page = p;
	}
	
	public User getUser() {
		return data.user;
	}
	
	public List<Business> getItems() {
		return business;
	}
}
