/*
 * Gson adapter that writes a ContactString as its toString() text and reads text back into a new
 * ContactString; a JSON null and an empty string both read as null.
 */
package com.ralmefen.app.entity.typeadapter.gson;

import com.ralmefen.app.entity.ContactString;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class Contact extends TypeAdapter<ContactString> {
	
	@Override
	public void write(JsonWriter out, ContactString value) throws IOException {
		if (value == null)
			out.nullValue();
		else
			out.value(value.toString());
	}
	
	@Override
	public ContactString read(JsonReader in) throws IOException {
		ContactString value = null;

		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}

		try {
			String str = in.nextString();

			if (str != null && !str.isEmpty())
				value = new ContactString(str);
		} catch (IOException io) {
			// Only IOException lands here; skipValue consumes the unread token so the reader stays
			// aligned, and null is returned. An object token makes nextString throw
			// IllegalStateException, which reaches the caller.
			in.skipValue();
		}

		return value;
	}

}
