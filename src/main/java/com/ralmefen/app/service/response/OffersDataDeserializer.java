/*
 * Turns the "data_obj" payload of an offers reply into OffersResponse.Data. It reads the record
 * count and page number first. Only when the count is positive does it parse the users and offers
 * arrays, using one Gson made by GsonFactory. Each user is first looked up in the local
 * ActiveAndroid table by its "pk". A stored user who is signed in is kept as is, and any other
 * user is rebuilt from the JSON.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
import com.ralmefen.app.entity.Offer;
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

public class OffersDataDeserializer implements JsonDeserializer<OffersResponse.Data> {

    public OffersResponse.Data deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        OffersResponse.Data data = new OffersResponse.Data();
        JsonObject jd = jsonElement.getAsJsonObject();
        // Both lists start empty, so a reply with a count of zero yields empty lists rather than
        // null.
        data.users = new ArrayList<User>();
        data.offers = new ArrayList<Offer>();
        data.itemsCount = jd.getAsJsonPrimitive("records").getAsInt();
        data.page = jd.getAsJsonPrimitive("page").getAsInt();
        if (data.itemsCount > 0) {
            Gson gson = GsonFactory.create();
            JsonArray userArray = jd.getAsJsonArray("users");

            for (int i = 0; i < userArray.size(); i++) {
                JsonObject jUsr = userArray.get(i).getAsJsonObject();
                long _id = jUsr.get("pk").getAsLong();
                User usr = new Select().from(User.class).where("_id = ?", _id).executeSingle();
                // For a signed-in local user the stored object is kept, so the returned list holds
                // the local record for that id rather than the server copy.
                if(usr == null || !usr.isSignIn()) {
                    Type typeUser = new TypeToken<User>(){}.getType();
                    usr = gson.fromJson(jUsr, typeUser);
                }
                data.users.add(usr);
            }

            Type collectionType = new TypeToken<List<Offer>>(){}.getType();
            data.offers = gson.fromJson(jd.getAsJsonArray("offers"), collectionType);
        }
        return data;
    }

}
