/*
 * Reads the shared header of a batched reply ("func", "error", "error_message") into a
 * ResponseList. It then parses "data_array" as a list of ApiResponseWithId, using a Gson from
 * GsonFactory.
 */
package com.ralmefen.app.service.response;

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

public class ResponseListDeserializer implements JsonDeserializer<ResponseList> {
  public ResponseList deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException  {
    ResponseList response = new ResponseList();

    JsonObject jd = jsonElement.getAsJsonObject();
    // All three header keys must be present. JsonObject.get returns null for a missing key, and
    // the getAs call on it then throws.
    response.type = jd.get("func").getAsString();
    response.error = jd.get("error").getAsInt();
    response.errorMessage = jd.get("error_message").getAsString();

    // Items are parsed only on success. Each element becomes the ApiResponseWithId subtype that its
    // "func" names.
    if(response.error == 0) {
      Gson gson = GsonFactory.create();
      Type t = new TypeToken<List<ApiResponseWithId>>(){}.getType();
      // A successful reply that lacks "data_array" passes null to fromJson, which returns null and
      // replaces the empty list from the constructor.
      response.items = gson.fromJson(jd.getAsJsonArray("data_array"), t);
    }

    return response;
  }
}
