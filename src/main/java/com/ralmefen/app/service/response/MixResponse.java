/*
 * Response for a mixed list of users and offers. data_array lists typed references, data_obj
 * carries the count, page and inline users and offers, and items holds the resolved entities.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MixResponse extends ApiResponseWithId {
    @Expose
    @SerializedName("data_obj")
    Data data;
    @Expose
    @SerializedName("data_array")
    List<Atom> array;
    /**
     * Not mapped by an annotation; MixDeserializer fills it with the User and Offer rows found for
     * array.
     */
    List<Object> items;

    public int getItemsCount() {
        return data.itemsCount;
    }

    public int getPage() {
        return data.page;
    }

    public void setPage(int page) {
        data.page = page;
    }

    public List<Object> getItems() {
        return items;
    }

    /**
     * One reference: the record pk and its kind as a string, matched against "user" and "offer".
     */
    public static class Atom {
        @Expose
        @SerializedName("pk")
        long _id;

        @Expose
        @SerializedName("type")
        String type;
    }

    public static class Data {
        @Expose
        @SerializedName("users")
        List<User> users;

        @Expose
        @SerializedName("offers")
        List<Offer> offers;

        @Expose
        @SerializedName("records")
        int itemsCount;

        @Expose
        @SerializedName("page")
        int page;
    }
}
