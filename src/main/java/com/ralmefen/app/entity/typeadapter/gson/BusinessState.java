/*
 * Gson adapter that writes a Business.State as its enum ordinal and reads a number back as
 * values()[n]. Constant declaration order is therefore the JSON format. A JSON null maps to a Java
 * null in both directions.
 */
package com.ralmefen.app.entity.typeadapter.gson;

import android.util.Log;

import com.ralmefen.app.entity.Business;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BusinessState extends TypeAdapter<Business.State> {
	
	@Override
	public void write(JsonWriter writer, Business.State value) throws IOException {
		if (value == null)
			writer.nullValue();
		else 
			writer.value(value.ordinal());
	}
	
	@Override
	public Business.State read(JsonReader reader) throws IOException {
		try {
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return null;
			}
			int index = reader.nextInt();
			// A number outside the constant range, such as 5 when five constants exist, throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			return Business.State.values()[index];
		} catch (IOException io) {
			Log.e("Volley", "Error parsing business state");
			throw io;
		}
	}

}
