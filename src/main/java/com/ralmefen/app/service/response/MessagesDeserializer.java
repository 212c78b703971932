/*
 * Builds a MessagesResponse from the envelope and parses "data_array" into messages. It then looks
 * up the recipient named by the "to" id in "data_obj". The messages are attached to that stored
 * user through addMessages, and they are returned only if the user exists locally.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
import com.ralmefen.app.entity.Message;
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

public class MessagesDeserializer implements JsonDeserializer<MessagesResponse> {
    @Override
    public MessagesResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        MessagesResponse response = new MessagesResponse();
        // Data is created up front, so getTo returns null instead of throwing when the reply has
        // an error or the recipient is unknown.
        response.data = new MessagesResponse.Data();
        Gson gson;

        JsonObject jd = jsonElement.getAsJsonObject();
        response.error = jd.get("error").getAsInt();
        response.errorMessage = jd.get("error_message").getAsString();

        if (response.error == 0) {
            gson = GsonFactory.create();
            Type arrayType = new TypeToken<List<Message>>() {}.getType();
            List<Message> newMessages = gson.fromJson(jd.getAsJsonArray("data_array"), arrayType);

            User usr = null;
            JsonObject dataObj = jd.getAsJsonObject("data_obj");
            // A missing data object or "to" value, or a failed query, leaves usr null instead of
            // aborting the whole response.
            try {
                usr = new Select()
                        .from(User.class)
                        .where("_id = ?", dataObj.getAsJsonPrimitive("to").getAsLong())
                        .executeSingle();
            } catch (Exception ex) {
            }

            // When no stored recipient is found, the parsed messages are dropped and an empty list
            // is returned.
            if (usr != null) {
                usr.addMessages(newMessages);
                response.newMessages = newMessages;
                response.data.to = usr;
            } else
                response.newMessages = new ArrayList<>();
        }
        return response;
    }
}
