/*
 * Parses a businesses reply and writes the results into the local database while parsing. For
 * error 0 it reads the paging data and the state, loads the local user named by pk_user, and
 * collects the bosses. Each deal is merged into any stored Business for that user and offer, saved
 * with the reply's state, and added to the returned list. A WAITING state also records or updates
 * the user's OfferRel for the offer. An ACCEPTED state sets the user as employee on the offer.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the response from the businesses-related requests
 */
public class BusinessDeserializer implements JsonDeserializer<BusinessResponse> {

	@Override
	public BusinessResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate)
			throws JsonParseException {
		
		BusinessResponse response = new BusinessResponse();
		Gson gson = GsonFactory.create();
		JsonArray jsonBusiness;
		JsonObject jdata, jd = jsonElement.getAsJsonObject();
		// data, business and bosses are created up front, so a reply with a nonzero error still
		// returns empty lists.
		response.data = new BusinessResponse.Data();
		response.business = new ArrayList<>();
		BusinessResponse.Data data = response.data;
		List<Business> business = response.business;
		data.bosses = new ArrayList<>();
		
		// Both parts are fetched before the error check but are used only when error is 0.
		jdata = jd.getAsJsonObject("data_obj");
		jsonBusiness = jd.getAsJsonArray("data_array");
		response.error = jd.get("error").getAsInt();
		
		if (response.error == 0) {
			data.itemsCount = jdata.getAsJsonPrimitive("records").getAsInt();
			data.page = jdata.getAsJsonPrimitive("page").getAsInt();
			data.state = gson.fromJson(jdata.get("state"),  new TypeToken<Business.State>() {}.getType());
			User me = null; 
			
			// A failure while reading pk_user or running the query is rethrown as
			// JsonParseException; a pk_user with no local row just leaves me null.
			try {
				me = new Select().
						from(User.class).
						where("_id = ?", jdata.getAsJsonPrimitive("pk_user").getAsLong()).
						executeSingle();
			} catch (Exception e) {
				throw new JsonParseException(e);
			}

			response.data.user = me;

			// The bosses and deals are processed only when records is above 0.
			if (data.itemsCount > 0) {

				JsonArray userArray = jdata.getAsJsonArray("bosses");
				
				for (int i = 0; i < userArray.size(); i++) {
					JsonObject jUsr = userArray.get(i).getAsJsonObject();
					long _id = jUsr.get("pk").getAsLong();
					User usr = new Select().
								from(User.class).
								where("_id = ?", _id).
								executeSingle();
					
					if (usr == null || !usr.isSignIn()) {
						Type typeUser = new TypeToken<User>() {}.getType();
						usr = gson.fromJson(jUsr, typeUser);
					}
					data.bosses.add(usr);
				}
				
				for (int i = 0; i < jsonBusiness.size(); i++) {
					JsonObject jsonDeal = jsonBusiness.get(i).getAsJsonObject();
					Business newDeal = gson.fromJson(jsonDeal, new TypeToken<Business>() {}.getType());
					// The stored Business for this user and offer is looked up first, so a
					// repeated deal is merged through sync into that row instead of being saved as
					// a new one.
					Business deal = Business.findRel(me, newDeal.getOffer());
					
					if (data.state == Business.State.WAITING) {
						OfferRel offerRel = OfferRel.findRel(me, newDeal.getOffer());
						
						// A missing OfferRel is created as an invited candidate, while an existing
						// one keeps its flags. Either is then marked aspirant when the offer
						// reports isSelfAspirant.
						if (offerRel == null) {
							offerRel = new OfferRel();
							offerRel.setUser(me);
							offerRel.setOffer(newDeal.getOffer());
							offerRel.setInvited(true);
							offerRel.candidate();
						}
						if (newDeal.getOffer().isSelfAspirant()) {
							offerRel.aspirant();
						}
						offerRel.save();
					}
					if (deal == null) {
						deal = newDeal;
						newDeal.setEmployee(me);
					}
					else {
						deal.sync(newDeal);
					}
					// The state comes from data_obj, not from each deal, so every deal in one
					// reply gets the same state.
					deal.setState(data.state);
					deal.save();
					Offer offer = deal.getOffer();
					if (offer != null) {
						if (data.state == Business.State.ACCEPTED) {
							offer.setEmployee(me);
							offer.save();
						}
					}
					
					business.add(deal);
				}
			}
		}

		return response;
	}
}
