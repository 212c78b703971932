/*
 * Turns an aspirants reply into an AspirantsResponse by hand. It reads the error code, id and
 * error message. Only for error 0 does it parse data_obj with a Gson from GsonFactory and build
 * the user list from data_array. Local User rows are reused where the account is signed in.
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

/**
 * Parses the response from the aspirants-related requests
 */
public class AspirantsDeserializer implements JsonDeserializer<AspirantsResponse> {

	@Override
	public AspirantsResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate)
			throws JsonParseException {
		AspirantsResponse response = new AspirantsResponse();
		JsonObject jd = jsonElement.getAsJsonObject();
		// error, id and error_message are read without presence checks, so the reply must contain
		// each of them.
		response.error = jd.get("error").getAsInt();
        response.id = jd.get("id").getAsInt();

		response.errorMessage = jd.get("error_message").getAsString();
		
		if (response.error == 0) {
			Gson gson = GsonFactory.create();
			Type t = new TypeToken<AspirantsResponse.Data>() {}.getType();
			JsonObject jdata = jd.getAsJsonObject("data_obj");
			response.data = gson.fromJson(jdata, t);
			
			response.items = new ArrayList<>();
			// The records count gates the array: when it is 0, items stays an empty list even if
			// data_array has entries.
			if (response.data.itemsCount > 0) {
				JsonArray userArray = jd.getAsJsonArray("data_array");
				for (int i = 0; i < userArray.size(); i++) {
					JsonObject jUsr = userArray.get(i).getAsJsonObject();
					// Each entry's "pk" is matched against the local User _id column.
					long _id = jUsr.get("pk").getAsLong();
					
					User usr = new Select().
							from(User.class).
							where("_id = ?", _id).
							executeSingle();
					
					// Signed-in accounts keep their local copy; others are taken from the response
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
