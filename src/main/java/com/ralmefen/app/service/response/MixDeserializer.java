/*
 * Builds a MixResponse whose "data_array" is a list of typed references, each with a pk and a
 * type. Each reference is resolved to a User or Offer already in the local database. The parsed
 * references go to array and the found entities go to items, in the same order, skipping any that
 * cannot be resolved.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MixDeserializer implements JsonDeserializer<MixResponse> {
    @Override
    public MixResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        MixResponse response = new MixResponse();
        JsonObject jd = jsonElement.getAsJsonObject();
        response.error = jd.get("error").getAsInt();
        response.errorMessage = jd.get("error_message").getAsString();

        if (response.error == 0) {
            Gson gson = GsonFactory.create();

            Type atomType = new TypeToken<MixResponse.Data>() {}.getType();
            response.data = gson.fromJson(jd.getAsJsonObject("data_obj"), atomType);
            // With records 0, array and items are empty rather than null; on a nonzero error,
            // data, array and items all stay null.
            if (response.data.itemsCount > 0) {
                Type collectionType = new TypeToken<List<MixResponse.Atom>>() {}.getType();
                List<MixResponse.Atom> array = gson.fromJson(jd.getAsJsonArray("data_array"), collectionType);

                // Resolve each atom to its locally stored entity
                List<Object> entities = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    long _id = array.get(i)._id;
                    String atomType2 = array.get(i).type;
                    Model model = null;
                    // Only "user" and "offer" are matched, and other types or ids not stored
                    // locally are left out of items. For example, [{pk 5, user}, {pk 9, offer}]
                    // with offer 9 unknown gives one item while array keeps two. Each atom needs a
                    // non-null type, since equals is called on it.
                    if (atomType2.equals("user"))
                        model = new Select().from(User.class).where("_id = ?", _id).executeSingle();
                    if (atomType2.equals("offer"))
                        model = new Select().from(Offer.class).where("_id = ?", _id).executeSingle();
                    if (model != null)
                        entities.add(model);
                }
                response.array = array;
                response.items = entities;
            } else {
                response.array = new ArrayList<>();
                response.items = new ArrayList<>();
            }
        }
        return response;
    }
}
