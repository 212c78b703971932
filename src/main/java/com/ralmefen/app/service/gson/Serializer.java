/*
 * Serializes entities in one of two ways. If the runtime class has no Active annotation, or its
 * id() is true, the entity goes to ActiveSerializer. Otherwise it is written as a full JSON tree
 * with the per-class Gson from GsonFactory.
 */
package com.ralmefen.app.service.gson;

import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.gson.util.ActiveSerializer;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class Serializer extends ActiveSerializer
{

	@Override
	public JsonElement serialize(Entity activeEntity, Type activeType, JsonSerializationContext context)
	{
		JsonElement element;

		Active active = activeEntity.getClass().getAnnotation(Active.class);
		// The annotation is read from the runtime class. When id() is false, GsonFactory.create
		// leaves this serializer off that class, so toJsonTree writes the @Expose fields without
		// coming back here.
		if (active == null || active.id() == true) {
			element = super.serialize(activeEntity, activeType, context);
		} else {
			Gson gson = GsonFactory.create((Class) activeType);
			element = gson.toJsonTree(activeEntity, activeType);
		}

		return element;
	}
}
