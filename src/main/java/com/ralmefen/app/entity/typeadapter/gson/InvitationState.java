/*
 * Gson adapter that writes ToInviteEntity.State as its ordinal and reads values()[n] back. Any
 * token nextInt rejects, including a JSON null, becomes WAITING instead of null.
 */
package com.ralmefen.app.entity.typeadapter.gson;

import com.ralmefen.app.entity.ToInviteEntity;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class InvitationState extends TypeAdapter<ToInviteEntity.State> {
	
	@Override
	public void write(JsonWriter writer, ToInviteEntity.State value) throws IOException {
		if (value == null)
			writer.nullValue();
		else 
			writer.value(value.ordinal());
	}
	
	@Override
	public ToInviteEntity.State read(JsonReader reader) throws IOException {
		ToInviteEntity.State invitationState;
		try {
			int index = reader.nextInt();
			invitationState = ToInviteEntity.State.values()[index];
		} catch (IOException | IllegalStateException io) {
			reader.skipValue();
			invitationState = ToInviteEntity.State.WAITING;
		}
		return invitationState;
	}

}
