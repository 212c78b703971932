/*
 * Turns JSON into Entity instances and reconciles them with stored rows. A primitive goes to
 * ActiveDeserializer, while an object is parsed with the per-class Gson from GsonFactory, matched
 * by _id against the database, merged, enabled, saved and given its postDeserialize step. JSON
 * that is neither a primitive nor an object, such as an array or null, yields null.
 */
package com.ralmefen.app.service.gson;

import com.activeandroid.query.Select;
import com.ralmefen.app.service.gson.annotation.Ignore;
import com.ralmefen.app.service.gson.util.ActiveDeserializer;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class Deserializer extends ActiveDeserializer
{

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Entity deserialize(JsonElement json, Type activeType, JsonDeserializationContext context)
			throws JsonParseException
    {
		Entity entity = null;

		if (json.isJsonPrimitive()) {
			entity = super.deserialize(json, activeType, context);
		} else if (json.isJsonObject()) {
			Class<? extends Entity> clazz = (Class<? extends Entity>) activeType;
			// GsonFactory.create(clazz) leaves this deserializer off clazz, so fromJson below
			// reads the fields directly instead of calling back into this method.
			Gson gson = GsonFactory.create(clazz);
			Entity newEntity = gson.fromJson(json, clazz);
			// Classes marked Ignore are returned as parsed, with no database lookup, save or
			// postDeserialize.
			if (clazz.getAnnotation(Ignore.class) != null) {
				entity = newEntity;
			} else if (newEntity._id == null) {
				entity = null;
			} else {
				// If a row with the same _id exists, sync copies the new values into it, and the
				// stored instance, not the parsed one, is returned.
				entity = new Select().from(clazz).where("_id = ?", newEntity._id).executeSingle();
				if (entity == null) {
					entity = newEntity;
				} else {
					entity.sync(newEntity);
                }
                // Runs for both new and existing rows, so a previously disabled entity is enabled
                // again on every receipt.
                entity.setEnable(true);
				entity.save();
				entity.postDeserialize();
            }
        }

		return entity;
    }

}
