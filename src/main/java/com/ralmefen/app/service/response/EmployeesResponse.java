/*
 * Paged list of users: "data_array" holds the users, and the nested Data holds the total record
 * count and the current page.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmployeesResponse extends ApiResponseWithId {
    @Expose
    @SerializedName("data_array")
    List<User> items;
    @Expose
    @SerializedName("data_obj")
    Data data;

    /**
     * Reads through data, which EmployeesDeserializer fills only when error is 0; the same holds
     * for getPage and setPage.
     */
    public int getItemsCount() {
        return data.itemsCount;
    }

    public void setPage(int page) {
        this.data.page = page;
    }

    public int getPage() {
        return data.page;
    }

    /**
     * Null when the reply carried an error, since items is then never set.
     */
    public List<User> getItems() {
        return items;
    }

    class Data {
        @Expose
        @SerializedName("records")
        int itemsCount;

        @Expose
        @SerializedName("page")
        int page;
    }
}
