/*
 * Asks the server which users' profiles are visible, sending the last user sync value from
 * SyncRegister, and applies the answer to the local User table. On a reply with error 0,
 * deliverResponse looks up each id in the visible list and then the invisible list. It shows or
 * hides that profile and saves it, all inside one transaction, and skips ids with no local row.
 * The listener then receives the response whether or not anything changed.
 */
package com.ralmefen.app.service.request;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.ralmefen.app.entity.SyncRegister;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.UVisibilityResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests the users' profile visibility and updates the stored users.
 */
public class UVisibilityRequest extends AbstractRequestWithId<UVisibilityResponse> {

    @Expose
    @SerializedName("func")
    private String type;

    @Expose
    @SerializedName("data_obj")
    private Data data;

	@Expose
	@SerializedName("data_array")
	private List array;

    class Data {
        @Expose
        @SerializedName("lpk")
        private long lastSync;

        /**
         * The sync value is read when the request is built, not when it is sent.
         */
        public Data() {
            this.lastSync = SyncRegister.getLastUser();
        }
    }

    public UVisibilityRequest(Response.Listener<UVisibilityResponse> listener) {
        super(null, UVisibilityResponse.class, listener, null);
        this.type = "get_user_visibility";
        this.data = new Data();
        this.array = new ArrayList();
    }

	@Override
	public void deliverResponse(UVisibilityResponse response) {
		if (response.getError() == 0) {
            ActiveAndroid.beginTransaction();
            try {
                // The visible list is applied before the invisible list, so an id present in both
                // ends up hidden.
                for (int i=0; i<response.getVisibleList().size(); i++) {
                    long id = response.getVisibleList().get(i);
                    // One query per id; an unknown id yields null and is skipped, not created.
                    User u = new Select().from(User.class).where("_id = ?", id).executeSingle();
                    if (u != null) {
                        u.showProfile();
                        u.save();
                    }
                }
                for (int i=0; i<response.getInvisibleList().size(); i++) {
                    long id = response.getInvisibleList().get(i);
                    User u = new Select().from(User.class).where("_id = ?", id).executeSingle();
                    if (u != null) {
                        u.hideProfile();
                        u.save();
                    }
                }

                // Without this call before endTransaction, the saves above are rolled back.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
		}

		super.deliverResponse(response);
	}
}
