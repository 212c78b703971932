/*
 * Builds an add_contacts call from offers, employees or users, sending the contact user ids in
 * data_array while keeping the matching local MyContact relations. setUsers must run before the
 * request is sent. It finds or creates a relation between the current user and each contact, and
 * it clears that relation's lock. When the error code is zero, deliverResponse saves those
 * relations and then passes the response on.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.Employee;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.AddContactsResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AddContactsRequest extends AbstractRequestWithId<AddContactsResponse> {
	@Expose
	@SerializedName("func")
	private String type = "add_contacts";
	
	@Expose
	@SerializedName("data_obj")
	private Data data = new Data();
	
	@Expose
	@SerializedName("data_array")
	private List<Long> newContactsIds = new ArrayList<Long>();

	class Data {
		Data() {
		}
	}
	
	/**
	 * For add contacts.
	 */
	private List <MyContact> newContacts = new ArrayList<MyContact>();

	public AddContactsRequest(Response.Listener<AddContactsResponse> response) {
		super(null, AddContactsResponse.class, response, null);
	}

	/**
	 * Accepts offers, employees or users.
	 */
	public void setUsers(List objs) {
		newContacts = new ArrayList<MyContact>();
		newContactsIds = new ArrayList<Long>();	
		
		for ( int i=0; i< objs.size(); i++ ) {
			User currentUser = AppActivity.getContext().getCurrentUser();
			User contact = null;
			
			if ( objs.get(i) instanceof Offer )
				contact = ((Offer) objs.get(i)).getUser();
			else if ( objs.get(i) instanceof Employee )
				contact = ((Employee) objs.get(i)).getUser();
			else if ( objs.get(i) instanceof User )
				contact = ((User) objs.get(i));
			
			// Find an existent relation. 
			MyContact c = MyContact.findRel(currentUser, contact);
			// An existing relation for the pair is reused, so no second relation is made between
			// the same two users.
			if (c == null) {
				c = new MyContact();
				c.setUser(currentUser);
				c.setContact(contact);
			}
			c.setLock(false);
			newContacts.add(c);
			newContactsIds.add(contact._id);
		}
	}

	@Override
	public void deliverResponse(AddContactsResponse response) {
		// Relations are persisted only when the server reports error code 0. Otherwise the local
		// store is left as it was.
		if (response.getError() == 0) {
			for (int i = 0; i < newContacts.size(); i++) {
				MyContact c = newContacts.get(i);
				c.setLock(false);
				c.save();
			}
		}
		super.deliverResponse(response);
	}
	
}
