package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.CompetitionEntity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the competition list that RacesDeserializer parses.
 */
public class RacesResponse extends ApiResponseWithId {
  @Expose
  @SerializedName("data_array")
  List<CompetitionEntity> races;

  /**
   * Returns a new empty list when races is null, as after an error reply, so callers can iterate
   * without a null check.
   */
  public List<CompetitionEntity> getItems() {
     return races == null ? new ArrayList<CompetitionEntity>() : races;
  }
}
