/*
 * Gson adapter that maps User.EyesColor to its mnemonic string and resolves text back through
 * getValueOf; an empty string reads as null.
 */
package com.ralmefen.app.entity.typeadapter.gson;

import com.ralmefen.app.entity.User;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class EyesColor extends TypeAdapter<User.EyesColor> {

	@Override
	public void write(JsonWriter out, User.EyesColor value) throws IOException {
		if (value == null)
			out.nullValue();
		else
			out.value(value.mnemonic);
	}

	@Override
	public com.ralmefen.app.entity.User.EyesColor read(JsonReader in) throws IOException {
		User.EyesColor value = null;

		// There is no NULL check: nextString on a JSON null or an object throws
		// IllegalStateException before consuming it, so the catch skips that token and null is
		// returned.
		try {
			String str = in.nextString();

			if (str != null && !str.isEmpty()) 
				value = User.EyesColor.getValueOf(str);
		} catch (IOException | IllegalStateException io) {
			in.skipValue();
		}

		return value;
	}

}
