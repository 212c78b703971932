/*
 * Parses a candidates reply the same way as the aspirants one, but also copies each entry's
 * optional "invited" value onto the User it returns. Header fields are read first. For error 0,
 * data_obj gives the count and page. When the count is above 0, each data_array entry becomes a
 * User, taken from the local table for a signed-in account and parsed from the entry otherwise.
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
 * Parses the response from the candidates-related requests
 */
public class CandidatesDeserializer implements JsonDeserializer<CandidatesResponse> {

	@Override
	public CandidatesResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate)
			throws JsonParseException {
		CandidatesResponse response = new CandidatesResponse();
		JsonObject jd = jsonElement.getAsJsonObject();
		response.error = jd.get("error").getAsInt();

        response.id = jd.get("id").getAsInt();

		response.errorMessage = jd.get("error_message").getAsString();
		
		if (response.error == 0) {
			Gson gson = GsonFactory.create();
			Type t = new TypeToken<CandidatesResponse.Data>() {}.getType();
			JsonObject jdata = jd.getAsJsonObject("data_obj");
			response.data = gson.fromJson(jdata, t);
			
			response.items = new ArrayList<>();
			if (response.data.itemsCount > 0) {

				JsonArray userArray = jd.getAsJsonArray("data_array");
				for (int i = 0; i < userArray.size(); i++) {
					JsonObject juser = userArray.get(i).getAsJsonObject();
					
					int isInvited = 0;
					
					// "invited" is optional; defaults to 0
					try {
						isInvited = juser.get("invited").getAsInt();
					} catch (Exception e) {}
					
					long _id = juser.get("pk").getAsLong();
					User usr = new Select().
							from(User.class).
							where("_id = ?", _id).
							executeSingle();
					
					if (usr == null || !usr.isSignIn()) {
						Type typeUser = new TypeToken<User>() {}.getType();
						usr = gson.fromJson(juser, typeUser);
					}

					// The invited value is also set on local signed-in users, changing only the
					// object in memory, since nothing is saved here.
					usr.setInvited(isInvited);
					response.items.add(usr);
				}
			}
		}

		return response;
	}

}
