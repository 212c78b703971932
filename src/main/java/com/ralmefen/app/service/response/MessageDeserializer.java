/*
 * Converts one message JSON object into a saved Message. The sender in "from" is taken from the
 * local store when that user is signed in, and otherwise parsed from the JSON. The date goes
 * through the Gson from GsonFactory, and the text comes from "sms".
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;

public class MessageDeserializer implements JsonDeserializer<Message> {
    @Override
    public Message deserialize(JsonElement json, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        Message msg = new Message();
        Gson gson = GsonFactory.create();

        JsonObject jsonMessage = json.getAsJsonObject();
        msg._id = jsonMessage.get("pk").getAsLong();

        // Any failure while reading the sender, such as a missing "from" object, is swallowed and
        // leaves the message without a sender. The date and text are still read.
        try {
            JsonObject jsonUser = jsonMessage.get("from").getAsJsonObject();
            long id = jsonUser.get("pk").getAsLong();
            User usr = new Select().from(User.class).where("_id = ?", id).executeSingle();
            if (usr == null || !usr.isSignIn()) {
                Type typeUser = new TypeToken<User>() {}.getType();
                usr = gson.fromJson(jsonUser, typeUser);
            }
            msg.setFrom(usr);
        } catch (Exception ex) {
        }

        Type t = new TypeToken<Date>() {}.getType();
        Date date = gson.fromJson(jsonMessage.get("date"), t);
        msg.setDate(date);

        // "sms" is read outside any try block, so a message without it throws out of deserialize
        // and is not saved.
        msg.setText(jsonMessage.get("sms").getAsString());
        msg.save();

        return msg;
    }
}
