package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class JoinResponse extends ApiResponseWithId {
    @Expose
    @SerializedName("data_obj")
    Data data;

    /**
     * employeeCount has no Expose or SerializedName annotation. It is set through setEmployeeCount.
     */
    private int employeeCount;

    /**
     * Null when the response carried no data_obj.
     */
    public Date getStartDate() {
        return data == null ? null : data.startDate;
    }

    public int getEmployeeCount() {
        return employeeCount;
    }

    public void setEmployeeCount(int employeeCount) {
        this.employeeCount = employeeCount;
    }

    public static class Data {
        @Expose
        @SerializedName("start_date")
        Date startDate;
    }
}
