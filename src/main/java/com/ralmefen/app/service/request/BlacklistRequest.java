/*
 * Sends an add_blacklist call listing the contact user ids of the given MyContact relations. On
 * success it marks those relations locked and saves them. setBlacklist keeps the caller's list
 * itself and rebuilds data_array from it, so it must run before the request is sent.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.service.response.BlacklistResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BlacklistRequest extends AbstractRequestWithId<BlacklistResponse> {
	@Expose
	@SerializedName("func")
	private String type = "add_blacklist";
	
	@Expose
	@SerializedName("data_obj")
	private Data data = new Data();
	
	@Expose
	@SerializedName("data_array")
	private List<Long> newBlackListIds = new ArrayList<Long>();

	class Data {
		Data() {}
	}
		
	// Local
	private List <MyContact> newBlacklist = new ArrayList<MyContact>();
	
	public BlacklistRequest(Response.Listener<BlacklistResponse> response) {
		super(null, BlacklistResponse.class, response, null);
	}

	@Override
	public void deliverResponse(BlacklistResponse response) {
		// Locking happens only after error code 0, so a failed call leaves the local relations
		// unlocked.
		if ( response.getError() == 0 ) {
			for ( int i=0; i<newBlacklist.size(); i++ ) {
				MyContact c = newBlacklist.get(i);
				c.setLock(true);
				c.save();
			}
		}
		super.deliverResponse(response);
	}
	
	public void setBlacklist(List<MyContact> contacts) {
		this.newBlacklist = contacts;
		newBlackListIds = new ArrayList<Long>();
		for (int i=0; i<newBlacklist.size(); i++) {
			MyContact c = newBlacklist.get(i);
			newBlackListIds.add(c.getContact()._id);
		}
	}
	
}
