package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wraps one page of offers; OffersDataDeserializer produces its Data, and the getters read through
 * it.
 */
public class OffersResponse extends ApiResponseWithId {
  @Expose
  @SerializedName("data_obj")
  private Data data;

  /**
   * Every getter dereferences data directly, so it needs a reply that carried "data_obj".
   */
  public int getItemsCount() {
    return data.itemsCount;
  }

  public int getPage() {
    return data.page;
  }

  public void setPage(int page) {
    data.page = page;
  }

  public List<Offer> getItems() {
    return data.offers;
  }

  /**
   * itemsCount is the total "records" value. When it is zero, OffersDataDeserializer leaves offers
   * and users as empty lists.
   */
  public static class Data {
    @Expose
    @SerializedName("records")
    int itemsCount;

    @Expose
    @SerializedName("offers")
    List<Offer> offers;

    @Expose
    @SerializedName("page")
    int page;

    @Expose
    @SerializedName("users")
    List<User> users;

  }
}
