/*
 * Holds the contacts carried in "data_array", alongside the shared fields of ApiResponseWithId.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.MyContact;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContactsResponse extends ApiResponseWithId {
    @Expose
    @SerializedName("data_array")
    List<MyContact> items;

    /**
     * Never returns null: with no array it gives a new empty list, so anything added to it is not
     * kept.
     */
    public List<MyContact> getItems() {
        return items == null ? new ArrayList<>() : items;
    }
}
