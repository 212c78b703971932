/*
 * Gson adapter that stores User.SkinColor as its mnemonic text and parses it back with getValueOf;
 * empty text yields null.
 */
package com.ralmefen.app.entity.typeadapter.gson;

import com.ralmefen.app.entity.User;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class SkinColor extends TypeAdapter<User.SkinColor> {
	
	@Override
	public void write(JsonWriter out, User.SkinColor value) throws IOException {
		if (value == null)
			out.nullValue();
		else 
			out.value(value.mnemonic);
	}

	@Override
	public com.ralmefen.app.entity.User.SkinColor read(JsonReader in) throws IOException {
		User.SkinColor skinColor = null;

		// A JSON null throws IllegalStateException from nextString before being consumed;
		// skipValue removes it, leaving skinColor null, and the same holds for object or array
		// tokens.
		try {
			String str = in.nextString();

			if (str != null && !str.isEmpty()) 
				skinColor = User.SkinColor.getValueOf(str);
		} catch (IOException | IllegalStateException io) {
			in.skipValue();
		}

		return skinColor;
	}

}
