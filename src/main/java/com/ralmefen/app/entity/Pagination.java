/*
 * Carries the page number and page size of a paged request; Gson writes them as page_number and
 * page_elements but never reads them back.
 */
package com.ralmefen.app.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Pagination {
    @Expose(deserialize = false)
    @SerializedName("page_number")
    public int page;
    @Expose(deserialize = false)
    @SerializedName("page_elements")
    public int pageSize;
}
