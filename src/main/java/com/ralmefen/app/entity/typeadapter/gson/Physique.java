/*
 * Gson adapter that stores User.Physique as its mnemonic string and restores it through
 * getValueOf; empty text gives null.
 */
package com.ralmefen.app.entity.typeadapter.gson;

import com.ralmefen.app.entity.User;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class Physique extends TypeAdapter<User.Physique> {
	
	@Override
	public void write(JsonWriter out, User.Physique value) throws IOException {
		if (value == null)
			out.nullValue();
		else
			out.value(value.mnemonic);
	}
	
	@Override
	public com.ralmefen.app.entity.User.Physique read(JsonReader in) throws IOException {
		User.Physique value = null;
		
		// A token that nextString rejects, such as a JSON null or an array, is skipped whole by
		// the catch, so the field reads as null and parsing continues.
		try {
			String str = in.nextString();
			
			if (str != null && !str.isEmpty()) 
				value = User.Physique.getValueOf(str);
			
		} catch (IOException | IllegalStateException io) {
			in.skipValue();
		}
			
		return value;
	}

}
