/*
 * Sends a "notify_to" message from the current user to the user given to setUser and, on success,
 * keeps a local copy. setText and setUser fill the posted text and recipient pk. deliverResponse
 * builds a Message from the current user to that recipient, with the same text and the server's
 * date.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.SendMessageResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SendMessageRequest extends AbstractRequestWithId<SendMessageResponse> {

    @SerializedName("func") @Expose
    private String type = "notify_to";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{

        @SerializedName("pk_user") @Expose
        private Long userId;

        @SerializedName("message") @Expose
        private String text;
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    /**
     * The recipient is kept so deliverResponse can address the stored message, so setUser must run
     * before a successful response.
     */
    private User usr;

    public SendMessageRequest(Response.Listener<SendMessageResponse> listener){
        super(null, SendMessageResponse.class, listener, null);
    }

    public void setText(String text) {
        data.text = text;
    }

    public String getText() {
        return data.text;
    }

    public void setUser(User user) {
        this.usr = user;
        this.data.userId = user._id;
    }

    @Override
    public void deliverResponse(SendMessageResponse response) {
        if(response.getError() == 0){

            Message message = new Message();
            User usrFrom = AppActivity.getContext().getCurrentUser();
            User usrTo = usr;

            // The local copy is stored as not yet shown, and it takes the server's timestamp
            // rather than the phone's clock.
            message.setShown(false);
            message.setFrom(usrFrom);
            message.setTo(usrTo);
            message.setText(this.getText());
            message.setDate(response.getDate());

            message.save();
        }

        super.deliverResponse(response);
    }
}
