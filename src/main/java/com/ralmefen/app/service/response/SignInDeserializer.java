/*
 * Builds a SignInResponse by reading the header fields itself. Only when error is 0 does it reset
 * the local competitions and parse "data_obj" into SignInResponse.Data, the type that
 * SignInDataDeserializer handles.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.service.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SignInDeserializer implements JsonDeserializer<SignInResponse> {

    public SignInResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        SignInResponse response = new SignInResponse();
        JsonObject jd = jsonElement.getAsJsonObject();

        response.type = jd.get("func").getAsString();
        response.error = jd.get("error").getAsInt();
        response.errorMessage = jd.get("error_message").getAsString();

        // "attention" is optional. When it is absent, get returns null, the call throws, and the
        // field keeps its default of null.
        try {
            response.attention = jd.get("attention").getAsString();
        } catch (Exception ex) { }

        // On a nonzero error, data stays null and nothing stored is touched.
        if(response.error == 0) {
            // This runs before Data is parsed, so competitions are reset only on a successful
            // sign-in.
            CompetitionEntity.disableAll(CompetitionEntity.class);
            Gson gson = GsonFactory.create();
            Type t = new TypeToken<SignInResponse.Data>(){}.getType();
            response.data = gson.fromJson(jd.getAsJsonObject("data_obj"), t);
        }

        return response;
    }

}
