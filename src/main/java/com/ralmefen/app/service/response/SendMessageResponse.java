/*
 * Carries the server's "msg_date" for a sent message inside "data_obj". getDate reads through
 * data, so it needs a reply that had that object.
 */
package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SendMessageResponse extends ApiResponseWithId {
  @Expose
  @SerializedName("data_obj")
  Data data;

  public Date getDate() {
    return data.msgDate;
  }

  public static class Data {
    @Expose
    @SerializedName("msg_date")
    Date msgDate;
  }

}
