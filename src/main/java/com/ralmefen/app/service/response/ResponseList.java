/*
 * Holds ApiResponseWithId items read from "data_array"; ResponseListDeserializer fills it.
 */
package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResponseList extends ApiResponse {
  @Expose
  @SerializedName("data_array")
  List<ApiResponseWithId> items;

  /**
   * The empty list stays in place when the deserializer skips parsing on a nonzero error.
   */
  public ResponseList() {
    items = new ArrayList<ApiResponseWithId>();
  }

  public List<ApiResponseWithId> getResponseList() {
    return items;
  }
}
