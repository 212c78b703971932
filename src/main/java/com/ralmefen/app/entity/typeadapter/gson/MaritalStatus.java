/*
 * Gson adapter that converts User.MaritalStatus to its mnemonic and back through getValueOf; empty
 * text reads as null.
 */
package com.ralmefen.app.entity.typeadapter.gson;

import com.ralmefen.app.entity.User;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class MaritalStatus extends TypeAdapter<User.MaritalStatus> {

	@Override
	public void write(JsonWriter out, User.MaritalStatus value) throws IOException {
		if (value == null)
			out.nullValue();
		else
			out.value(value.mnemonic);
	}

	@Override
	public com.ralmefen.app.entity.User.MaritalStatus read(JsonReader in) throws IOException {
		User.MaritalStatus value = null;

		// A JSON null or an object makes nextString throw IllegalStateException without consuming
		// the token; skipValue consumes it so the reader stays aligned, and the result is null.
		try {
			String str = in.nextString();

			if (str != null && !str.isEmpty()) 
				value = User.MaritalStatus.getValueOf(str);
		} catch (IOException | IllegalStateException io) {
			in.skipValue();
		}

		return value;
	}

}
