/*
 * Parses a JSON string into a Date, first as a JDBC timestamp (yyyy-mm-dd hh:mm:ss[.fffffffff])
 * and then as a plain JDBC date (yyyy-mm-dd).
 */
package com.ralmefen.app.service.gson.util;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.Date;

public class DateTimeDeserializer implements JsonDeserializer<Date> {
	public Date deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
		String s = json.getAsString();
		Date date = null;
		// An empty string is read as "no date" and returns null instead of failing.
		if (s.isEmpty()) {
			date = null;
		} else {
			try {
				date = new Date(Timestamp.valueOf(s).getTime());
			} catch (Exception e) {
				try {
					date = new Date(java.sql.Date.valueOf(s).getTime());
				} catch (Exception ex) {
					Log.e("deserializer", s + " is not a valid date (or datetime)");
					throw new JsonParseException(ex);
				}
			}
		}

		return date;
	}
}
