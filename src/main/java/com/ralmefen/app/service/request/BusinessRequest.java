/*
 * Fetches a page of works filtered by Business.State, then stores each returned Business linked to
 * the user named in the response. setPagination must be called before delivery, because
 * deliverResponse copies data.pagination.page into the response.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.service.response.BusinessResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BusinessRequest extends AbstractRequestWithId<BusinessResponse> {
	@Expose
	@SerializedName("func")
	private String type = "get_works";
	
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
		@SerializedName("state")
		private Business.State state;

		@Expose
		@SerializedName("page")
		private Pagination pagination;
	}

	public BusinessRequest(Response.Listener<BusinessResponse> response) {
		super(null, BusinessResponse.class, response, null);
	}

	public void setState(Business.State state) {
		data.state = state;
	}
	
	public void setPagination(Pagination pagination) {
		data.pagination = pagination;
	}

	@Override
	public void deliverResponse(BusinessResponse response) {
		if (response.getError() == 0) {
			// Stamps the requested page number onto the response so its listeners can tell which
			// page these items belong to.
			response.setPage(data.pagination.page);
			for (int i = 0; i < response.getItems().size(); i++) {
				Business deal = response.getItems().get(i);
				// Each deal is tied to the response's user before it is saved.
				deal.setEmployee(response.getUser());
				deal.save();
			}
		}
		super.deliverResponse(response);
	}
}
