/*
 * Gson deserializer that turns a JSON number into the stored Entity whose _id matches, querying
 * through an ActiveAndroid Select on the requested entity class.
 */
package com.ralmefen.app.service.gson.util;

import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ActiveDeserializer implements JsonDeserializer<Entity> {
	@SuppressWarnings("unchecked")
	public Entity deserialize(JsonElement json, Type activeType, JsonDeserializationContext context) throws JsonParseException {
		Entity activeEntity = null;
		long id = json.getAsLong();
		// Zero is taken as "no reference", so it returns null without touching the database.
		if (id != 0) {
			// The cast assumes Gson asks for a concrete Entity subclass, not a parameterized type.
			Class<? extends Entity> clazz = (Class<? extends Entity>)activeType;
			activeEntity = new Select().from(clazz).where("_id = ?", id).executeSingle();
		}
		return activeEntity;
	}
}
