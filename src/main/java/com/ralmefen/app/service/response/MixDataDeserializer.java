/*
 * Builds the Data part of a mixed result. "records" and "page" are always read. When records is
 * above 0, the "users" array is turned into User objects, each preferring a signed-in stored row,
 * while "offers" goes through Gson as a list of Offer. With records 0, both lists stay empty
 * rather than null.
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

public class MixDataDeserializer implements JsonDeserializer<MixResponse.Data> {

    @Override
    public MixResponse.Data deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        MixResponse.Data data = new MixResponse.Data();
        JsonObject jd = jsonElement.getAsJsonObject();
        data.users = new ArrayList<User>();
        data.offers = new ArrayList<Offer>();
        data.itemsCount = jd.getAsJsonPrimitive("records").getAsInt();
        data.page = jd.getAsJsonPrimitive("page").getAsInt();
        List<Object> entities = new ArrayList<>();
        // The count gates both arrays, but the user loop itself runs over the actual array length.
        if (data.itemsCount > 0) {
            Gson gson = GsonFactory.create();


            JsonArray userArray = jd.getAsJsonArray("users");
            JsonObject jUsr;
            for (int i = 0; i < userArray.size(); i++) {
                jUsr = userArray.get(i).getAsJsonObject();
                long _id = jUsr.get("pk").getAsLong();
                User usr = new Select().from(User.class).where("_id = ?", _id).executeSingle();
                if (usr == null || !usr.isSignIn()) {
                    Type typeUser = new TypeToken<User>() {}.getType();
                    usr = gson.fromJson(jUsr, typeUser);
                }
                data.users.add(usr);
            }

            // This replaces the empty list created above with whatever Gson returns for the
            // "offers" array.
            Type collectionType = new TypeToken<List<Offer>>() {}.getType();
            data.offers = gson.fromJson(jd.getAsJsonArray("offers"), collectionType);
        }
        return data;
    }
}
