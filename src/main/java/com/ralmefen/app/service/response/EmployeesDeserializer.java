/*
 * Builds an EmployeesResponse by hand from the envelope fields error, id and error_message. Only
 * when error is 0 does it parse "data_obj" for the record count and page. It then turns each
 * "data_array" entry into a User, keeping a signed-in stored user in place of the server copy. On
 * a nonzero error, data and items stay null.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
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

public class EmployeesDeserializer implements JsonDeserializer<EmployeesResponse> {
    @Override
    public EmployeesResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        EmployeesResponse response = new EmployeesResponse();
        Gson gson;

        JsonObject jd = jsonElement.getAsJsonObject();
        response.error = jd.get("error").getAsInt();
        response.id = jd.get("id").getAsInt();
        response.errorMessage = jd.get("error_message").getAsString();

        // items is set to an empty list before the count check, so a successful reply with
        // "records" 0 gives an empty list rather than null, even if the array has entries.
        if (response.error == 0) {
            gson = GsonFactory.create();
            Type t = new TypeToken<EmployeesResponse.Data>() {}.getType();
            response.data = gson.fromJson(jd.getAsJsonObject("data_obj"), t);
            response.items = new ArrayList<>();
            if (response.data.itemsCount > 0) {
                JsonArray userArray = jd.getAsJsonArray("data_array");
                JsonObject jUsr;
                // The loop follows the array length, not the count: with "records" 40 and 20
                // entries in the array, it yields 20 users.
                for (int i = 0; i < userArray.size(); i++) {
                    jUsr = userArray.get(i).getAsJsonObject();
                    long _id = jUsr.get("pk").getAsLong();
                    // Prefer the locally stored signed-in user over the server copy
                    User usr = new Select().from(User.class).where("_id = ?", _id).executeSingle();
                    if (usr == null || !usr.isSignIn()) {
                        Type typeUser = new TypeToken<User>() {}.getType();
                        usr = gson.fromJson(jUsr, typeUser);
                    }
                    response.items.add(usr);
                }
            }
        }
        return response;
    }
}
