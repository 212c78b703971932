/*
 * Result of the candidates query as filled by CandidatesDeserializer: count and page from
 * data_obj, and the users with their invited value set.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents the JSON response from the get-candidates query
 */
public class CandidatesResponse extends ApiResponseWithId {
	
	@Expose
	@SerializedName("data_obj")
	Data data;

	@Expose
	@SerializedName("data_array")
	List<User> items;
	
	class Data {
        @Expose
        @SerializedName("records")
        int itemsCount;

        @Expose
        @SerializedName("page")
        int page;
	}
	
	/**
	 * Valid only after a reply with error 0, since the deserializer assigns data only then.
	 */
	public int getItemsCount() {
		return data.itemsCount;
	}
	
	public void setPage(int p) {
		data.page = p;
	}

    public int getPage() {
        return data.page;
    }

	public List<User> getItems() {
		return items;
	}
}
