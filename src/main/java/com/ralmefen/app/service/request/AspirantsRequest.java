/*
 * Asks the server, page by page, for the users who applied to one offer, and records each one
 * locally as an aspirant of that offer. setOffer must be called before delivery, because the
 * pk_offer payload field and the relation lookup in deliverResponse both read the offer it stores.
 * On error code 0, each returned user gets an existing or new OfferRel, which is marked through
 * aspirant() and saved. The response is forwarded to super.deliverResponse afterwards in every
 * case.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.AspirantsResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AspirantsRequest extends
		AbstractRequestWithId<AspirantsResponse> {
	@Expose
	@SerializedName("func")
	private String type = "get_offer_aspirants";

	@Expose
	@SerializedName("data_obj")
	private Data data = new Data();

	@Expose
	@SerializedName("data_array")
	private List array = new ArrayList();

	private Offer offer;
	
	class Data {
		public Data() {
		}

		@Expose
		@SerializedName("pk_offer")
		private long offerId;
		
		@Expose
		@SerializedName("page")
		private Pagination pagination;
	}

	public AspirantsRequest(Response.Listener<AspirantsResponse> response) {
		super(null, AspirantsResponse.class, response, null);
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
		data.offerId = offer._id;
	}
	
	public void setPagination(Pagination pagination) {
		data.pagination = pagination;
	}
	
	@Override
	public void deliverResponse(AspirantsResponse response) {
		if (response.getError() == 0) {
			
			/*
			 * Creayo las relaciones que no existían.
			 */
			List<User> users = response.getItems();
			for (int i = 0; i < users.size(); i++) {
				// Prepareo.
				User usr = users.get(i);
				
				// Looking up the user and offer pair first keeps one relation per pair instead of
				// adding a new one on each delivery.
				OfferRel rel = OfferRel.findRel(usr, offer);
				if (rel == null) {
					rel = new OfferRel();
					rel.setUser(usr);
					rel.setOffer(offer);
				}
				
				rel.aspirant();
				rel.save();
			}
		}
		super.deliverResponse(response);
	}
}
