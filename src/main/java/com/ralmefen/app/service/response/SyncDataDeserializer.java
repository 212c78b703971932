/*
 * Applies a sync reply to the locally stored user named by "pk". The user is loaded from the
 * database. Each of "offers", "jobs" and "invitations" that is present is parsed and attached to
 * that user, while absent arrays leave the user's current lists alone. Invitations are also
 * reconciled with storage: stored ones lacking an id, or not found among the received ones, are
 * deleted. Then every received invitation is linked to the user and saved.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.ToInviteEntity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class SyncDataDeserializer implements JsonDeserializer<SyncResponse.Data> {
    public SyncResponse.Data deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException  {
        SyncResponse.Data data = new SyncResponse.Data();
        JsonObject jd = jsonElement.getAsJsonObject();
        Gson gson = GsonFactory.create();

        // The user comes from storage rather than from the JSON. SyncResponse.Data maps "pk" to
        // usr, but here "pk" only supplies the id.
        long id = jd.getAsJsonPrimitive("pk").getAsLong();
        User usr = new Select().from(User.class).where("_id = ?", id).executeSingle();
        data.usr = usr;

        JsonArray arr = jd.getAsJsonArray("offers");
        if(arr != null) {
            data.offers = gson.fromJson(arr, new TypeToken<List<Offer>>(){}.getType());
            usr.setOffers(data.offers);
        }

        JsonArray arr3 = jd.getAsJsonArray("jobs");
        if(arr3 != null) {
            data.schedules = gson.fromJson(arr3, new TypeToken<List<Schedule>>(){}.getType());
            usr.setSchedules(data.schedules);
        }

        JsonArray arr2 = jd.getAsJsonArray("invitations");
        if(arr2 != null) {
            data.invitations = gson.fromJson(arr2, new TypeToken<List<ToInviteEntity>>(){}.getType());
            int i;
            for(i = 0; i < usr.getInvitations().size(); i++) {
                ToInviteEntity invitation = usr.getInvitations().get(i);
                // A null or zero _id counts as never stored on the server, so such a row is always
                // removed. contains relies on ToInviteEntity.equals to match a stored invitation
                // with a received one.
                if(invitation._id == null || invitation._id == 0L || !data.invitations.contains(invitation)) {
                    invitation.delete();
                }
            }

            for(i = 0; i < data.invitations.size(); i++) {
                ToInviteEntity invitation = data.invitations.get(i);
                // Each received invitation is linked to usr before it is saved, so its stored row
                // belongs to this user.
                invitation.setUser(usr);
                invitation.save();
            }
            usr.setInvitations(data.invitations);
        }

        return data;
    }
}
