/*
 * Carries two lists of ids from "data_obj", one under "visible" and one under "invisible".
 */
package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UVisibilityResponse extends ApiResponseWithId {
  @Expose
  @SerializedName("data_obj")
  Data data;

  public static class Data {
    @Expose
    @SerializedName("visible")
    List<Long> visibleList;

    @Expose
    @SerializedName("invisible")
    List<Long> invisibleList;
  }

  /**
   * A missing list comes back as a new empty list, but data itself must be set, or the call
   * throws.
   */
  public List<Long> getVisibleList() {
    return data.visibleList == null ? new ArrayList<Long>() : data.visibleList;
  }

  public List<Long> getInvisibleList() {
    return data.invisibleList == null ? new ArrayList<Long>() : data.invisibleList;
  }
}
