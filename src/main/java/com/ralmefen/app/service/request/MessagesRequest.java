/*
 * Asks the server for notifications newer than the last one stored locally for the current user.
 * The last id is computed once, in the constructor, so a request built before new messages are
 * saved still asks from the older id. Nothing is stored here when the response arrives.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.MessagesResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MessagesRequest extends AbstractRequestWithId<MessagesResponse> {

    @SerializedName("func") @Expose
    private String type = "get_notifications";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{

        @SerializedName("last_pk") @Expose
        private Long lastMessageId;
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    public MessagesRequest(Response.Listener<MessagesResponse> listener) {
        super(null, MessagesResponse.class, listener, null);
        User usr = AppActivity.getContext().getCurrentUser();
        data.lastMessageId = Message.getLastMessageId(usr);
    }
}
