/*
 * Turns one contact JSON object into a MyContact that links the current user to the user in its
 * "user" field, then saves it and returns it. The linked user is the stored row when that row is
 * signed in, and otherwise a fresh Gson parse of the JSON. A relation found by MyContact.findRel
 * for the same pair is reused and updated instead of a new row being created.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.MyContact;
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

public class ContactDeserializer implements JsonDeserializer<MyContact> {
    @Override
    public MyContact deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        Gson gson = GsonFactory.create();
        MyContact c;

        JsonObject jcontact = jsonElement.getAsJsonObject();
        JsonObject jusr = jcontact.get("user").getAsJsonObject();
        long uid = jusr.get("pk").getAsLong();
        User u2 = new Select().from(User.class).where("_id = ?", uid).executeSingle();

        // A missing stored row, or one that is not signed in, is replaced by the server's copy of
        // the user.
        if (u2 == null || !u2.isSignIn()) {
            Type typeUser = new TypeToken<User>() {
            }.getType();
            u2 = gson.fromJson(jusr, typeUser);
        }
        User me = AppActivity.getContext().getCurrentUser();
        long _id = jcontact.get("pk").getAsLong();

        c = MyContact.findRel(me, u2);
        if (c == null)
            c = new MyContact();
        // The server pk replaces the id even when an existing relation was reused.
        c._id = _id;
        c.setUser(me);
        // A lock value of 1 means locked; 0 or any other number is stored as unlocked.
        c.setLock(jcontact.get("lock").getAsInt() == 1);
        c.setContact(u2);
        c.save();
        return c;
    }
}
