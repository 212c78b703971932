/*
 * Gson serializer that writes an Entity as nothing but its numeric _id, the value
 * ActiveDeserializer later looks up again.
 */
package com.ralmefen.app.service.gson.util;

import com.ralmefen.app.service.orm.Entity;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ActiveSerializer implements JsonSerializer<Entity> {
	public JsonElement serialize(Entity activeEntity, Type activeType, JsonSerializationContext context) {
		return new JsonPrimitive(activeEntity._id);
	}
}
