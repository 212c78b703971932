/*
 * Holds newly received messages and the recipient user they belong to.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MessagesResponse extends ApiResponseWithId {
    @Expose
    @SerializedName("data_array")
    List<Message> newMessages;

    @Expose
    @SerializedName("data_obj")
    Data data;


    /**
     * Gives a fresh empty list when none were set, so callers need no null check.
     */
    public List<Message> getNewMessages() {
        return newMessages == null ? new ArrayList<>() : newMessages;
    }

    /**
     * Relies on data being set; MessagesDeserializer creates it before reading anything else.
     */
    public User getTo() {
        return data.to;
    }

    public static class Data {
        @Expose
        @SerializedName("to")
        User to;
    }
}
