/*
 * Asks for contacts newer than the local ones by sending the highest local MyContact _id as
 * lpk_contact.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.service.response.ContactsResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContactsRequest extends AbstractRequestWithId<ContactsResponse> {
	@Expose
	@SerializedName("func")
	private String type = "get_contacts";

	@Expose
	@SerializedName("data_obj")
	private Data data = new Data();
	
	@Expose
	@SerializedName("data_array")
	private List array = new ArrayList<Long>();
	
	class Data {
		@Expose
		@SerializedName("lpk_contact")
		private long lastContactId = 0;

		Data() {
			// getLastId orders rows by _id descending and returns 0 when the table is empty or the
			// top row has no id, so an empty table sends 0.
			lastContactId = MyContact.getLastId(MyContact.class);
		}
	}

	public ContactsRequest(Response.Listener<ContactsResponse> response) {
		super(null, ContactsResponse.class, response, null);
	}
}
