/*
 * Exposes the "end_date" value nested in "data_obj" as a Date.
 */
package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FinishWorkResponse extends ApiResponseWithId {
    @Expose
    @SerializedName("data_obj")
    Data data;

    /**
     * Requires data to be present, or this throws NullPointerException.
     */
    public Date getEndDate() {
        return data.endDate;
    }

    public static class Data {
        @Expose
        @SerializedName("end_date")
        Date endDate;
    }
}
