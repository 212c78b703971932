/*
 * Wraps the result of a sync. SyncDataDeserializer produces its Data, resolving "pk" to a stored
 * User instead of parsing it.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.ToInviteEntity;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncResponse extends ApiResponseWithId {
  @Expose
  @SerializedName("data_obj")
  Data data;

  public Data getData() { return data; }

  /**
   * Reads through data, so it needs a reply that carried "data_obj".
   */
  public User getUser() { return data.usr; }

  public static class Data {
    @Expose
    @SerializedName("pk")
    protected User usr;

    @Expose
    @SerializedName("offers")
    List<Offer> offers;

    @Expose
    @SerializedName("jobs")
    List<Schedule> schedules;

    @Expose
    @SerializedName("invitations")
    List<ToInviteEntity> invitations;
  }

}
