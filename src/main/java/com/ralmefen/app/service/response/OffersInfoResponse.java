/*
 * Holds per-offer online counts that OffersInfoDeserializer fills from "data_array". The
 * annotations map the keys "pk", "aspirantes" and "candidatos" onto the fields.
 */
package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OffersInfoResponse extends ApiResponseWithId {
  @Expose
  @SerializedName("data_array")
  List<OfferInfo> offersInfo;

  public List<OfferInfo> getOffersInfo() {
    return offersInfo == null ? null : offersInfo;
  }

  public class OfferInfo {
    @Expose
    @SerializedName("pk")
    long offerId;

    /**
     * Both counts are boxed Integers, so a key missing from the reply stays null rather than
     * becoming zero.
     */
    @Expose
    @SerializedName("aspirantes")
    Integer onlineAspirants;

    @Expose
    @SerializedName("candidatos")
    Integer onlineCandidates;

    public long getOfferId() {
      return offerId;
    }

    public Integer getOnlineAspirants() {
      return onlineAspirants;
    }

    public Integer getOnlineCandidates() {
      return onlineCandidates;
    }
  }
}
