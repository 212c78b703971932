/*
 * Writes a Date as a date-only string in yyyy-mm-dd form through java.sql.Date.toString, so the
 * time of day is dropped.
 */
package com.ralmefen.app.service.gson.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTimeSerializer implements JsonSerializer<Date> {
	public JsonElement serialize(Date date, Type typeOfSource, JsonSerializationContext context) throws JsonParseException {
		try {
			JsonElement element = null;
			// A null date yields a null element rather than an exception.
			if (date != null) {
				java.sql.Date sqldate = new java.sql.Date(date.getTime());
				element = new JsonPrimitive(sqldate.toString());
			}
			return element;
		} catch (Exception e) {
			throw new JsonParseException(e);
		}
	}
}
