/*
 * Searches workers with a filter and a page, and records locally any returned user flagged as a
 * new contact. A static flag makes only the first request built after class load or after
 * resetFirst send first=1; later requests send 0. setPagination must run before delivery, because
 * the page number is copied onto the response.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.filter.EmployeesFilter;
import com.ralmefen.app.service.response.EmployeesResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EmployeesRequest extends AbstractRequestWithId<EmployeesResponse> {
	@Expose
	@SerializedName("func")
	private String type = "search_trab";

	@Expose
	@SerializedName("data_obj")
	private Data data = new Data();

	@Expose
	@SerializedName("data_array")
	private List array = new ArrayList();

	class Data {
		public Data() {
		}

		@Expose
		@SerializedName("filter")
		private EmployeesFilter filter;

		@Expose
		@SerializedName("page")
		private Pagination pagination;

		@Expose
		@SerializedName("first")
		private int first = 0;
	}

	/**
	 * Shared by every instance: 1 means the next request constructed is the first one, and the
	 * constructor sets it back to 0.
	 */
	private static int first = 1;

	public static void resetFirst() {
		first = 1;
	}

	public EmployeesRequest(Response.Listener<EmployeesResponse> response) {
		super(null, EmployeesResponse.class, response, null);
		if (first == 1) {
			data.first = 1;
			first = 0;
		}
	}

	public void setFilter(EmployeesFilter filter) {
		this.data.filter = filter;
	}

	public void setPagination(Pagination pagination) {
		this.data.pagination = pagination;
	}

	@Override
	public void deliverResponse(EmployeesResponse response) {
		if (response.getError() == 0) {
			response.setPage(data.pagination.page);
			User me = AppActivity.getContext().getCurrentUser();

			for (int i = 0; i < response.getItems().size(); i++) {
				User u = response.getItems().get(i);
				if (u.isNewContact()) {
					MyContact c = MyContact.findRel(me, u);
					if (c == null) {
						c = new MyContact();
						c.setUser(me);
						c.setContact(u);
					}
					// The lock state reported by the server overwrites the local one, whether the
					// relation is new or already existed.
					c.setLock(u.isLock());
					c.save();
				}
			}
		}
		super.deliverResponse(response);
	}
}
