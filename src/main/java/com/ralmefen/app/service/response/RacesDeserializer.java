/*
 * Builds a RacesResponse by hand. It copies the error code and message, and on error 0 it calls
 * CompetitionEntity.disableAll before parsing the competition list from "data_array".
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
import java.util.List;

public class RacesDeserializer implements JsonDeserializer<RacesResponse> {
    public RacesResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException  {
        RacesResponse response = new RacesResponse();
        JsonObject jd = jsonElement.getAsJsonObject();

        response.error = jd.get("error").getAsInt();
        response.errorMessage = jd.get("error_message").getAsString();

        // On a nonzero error nothing local is touched and races stays null, which getItems turns
        // into an empty list.
        if(response.error == 0) {
            // This runs before the list is parsed, so local competitions are reset only for a
            // successful reply.
            CompetitionEntity.disableAll(CompetitionEntity.class);
            Gson gson = GsonFactory.create();
            Type t = new TypeToken<List<CompetitionEntity>>(){}.getType();
            response.races = gson.fromJson(jd.getAsJsonArray("data_array"), t);
        }

        return response;
    }
}
