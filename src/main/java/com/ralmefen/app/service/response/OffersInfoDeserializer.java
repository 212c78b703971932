/*
 * Parses the "data_array" of an offer-info reply into OfferInfo entries. As a side effect, it
 * copies each entry's online candidate and aspirant counts onto the matching stored Offer and
 * saves that offer. Entries whose offer id has no local row are skipped, so the reply may name
 * offers the device never stored.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
import com.ralmefen.app.entity.Offer;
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

public class OffersInfoDeserializer implements JsonDeserializer<OffersInfoResponse> {

    public OffersInfoResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        OffersInfoResponse response = new OffersInfoResponse();
        JsonObject root = jsonElement.getAsJsonObject();
        JsonArray jarray = root.getAsJsonArray("data_array");
        Gson gson = GsonFactory.create();
        // The list starts empty, so the loop below runs zero times when "data_array" is absent.
        response.offersInfo = new ArrayList<OffersInfoResponse.OfferInfo>();

        if(jarray != null) {
            Type t = new TypeToken<List<OffersInfoResponse.OfferInfo>>(){}.getType();
            response.offersInfo = gson.fromJson(jarray, t);
        }

        for(int i = 0; i < response.offersInfo.size(); i++) {
            OffersInfoResponse.OfferInfo info = response.offersInfo.get(i);
            // The lookup uses the _id column, matched against the "pk" value from the reply.
            Offer offer = new Select().from(Offer.class).where("_id = ?", info.getOfferId()).executeSingle();
            if(offer == null) {
                continue;
            }
            offer.setOnlineCandidates(info.getOnlineCandidates());
            offer.setOnlineAspirants(info.getOnlineAspirants());
            offer.save();
        }

        return response;
    }
}
