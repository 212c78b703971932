/*
 * Sends a change_pwd call carrying the hashed new password. On success it stores that same hash on
 * the user who was current when the request was built.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.ApiResponseWithId;
import com.ralmefen.app.utils.Security;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordRequest extends
		AbstractRequestWithId<ApiResponseWithId> {
	@Expose
	@SerializedName("func")
	private String type = "change_pwd";

	@Expose
	@SerializedName("data_obj")
	private Data data = new Data();

	@Expose
	@SerializedName("data_array")
	private List array = new ArrayList();
	
	/**
	 * Captured at construction, so the password lands on this user even if the current user
	 * changes before the reply arrives.
	 */
	private User usr = AppActivity.getContext().getCurrentUser();
	
	class Data {
		Data() {
		}

		@Expose
		@SerializedName("new_pwd")
		private String newPassword;
	}

	public ChangePasswordRequest(Response.Listener<ApiResponseWithId> response) {
		super(null, ApiResponseWithId.class, response, null);
	}
	
	@Override
	public void deliverResponse(ApiResponseWithId response) {
		if ( response.getError() == 0 ) {
			usr.setPassword(data.newPassword);
			usr.save();
		}
		super.deliverResponse(response);
	}

	public void setNewPassword(String plainPassword) {
		// Only the a2md5 result is kept in the request; the plain text goes no further than this
		// call.
		data.newPassword = Security.a2md5(plainPassword);
	}
}
