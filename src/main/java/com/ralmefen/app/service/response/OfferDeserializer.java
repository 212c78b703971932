/*
 * Turns offer JSON into an Offer. A bare number is treated as the id of an offer already in the
 * local database. A full object is read field by field into a new Offer, merged into any stored
 * offer with the same pk, then enabled, saved and given postDeserialize. Nested parts such as
 * owner, pay way, job, time, filter, city and state are each parsed through the Gson from
 * GsonFactory.
 */
package com.ralmefen.app.service.response;

import com.activeandroid.query.Select;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferFilterEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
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

public class OfferDeserializer implements JsonDeserializer<Offer> {

    @Override
    public Offer deserialize(JsonElement json, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        Offer offer = null;
        Gson gson = GsonFactory.create();
        // A JSON null or an array matches neither branch, so the method returns null; a bare id of
        // 0, or one not stored, also gives null.
        if (json.isJsonPrimitive()) {
            // A bare id refers to an offer already stored locally
            long id = json.getAsLong();
            if (id != 0) {
                offer = new Select().from(Offer.class).where("_id = ?", id).executeSingle();
            }
        } else if (json.isJsonObject()) {
            JsonObject jsonOffer = json.getAsJsonObject();
            // pk is read outside any try block, so an object without it throws out of deserialize.
            long id = jsonOffer.get("pk").getAsLong();
            Offer newEntity = new Offer();
            newEntity._id = id;

            // Each field sits in its own try block, so a missing or malformed value leaves only
            // that field unset and the rest is still read. The owner is always parsed from the
            // JSON, with no local lookup.
            try {
                Type typeUser = new TypeToken<User>() {}.getType();
                User owner = gson.fromJson(jsonOffer.get("fk_user"), typeUser);
                newEntity.setUser(owner);
            } catch (Exception ex) {
            }

            try {
                Type typePay = new TypeToken<Pay>() {}.getType();
                Pay payway = gson.fromJson(jsonOffer.get("fk_pay_way"), typePay);
                newEntity.setPayway(payway);
            } catch (Exception ex) {
            }
            try {
                newEntity.setAmount(jsonOffer.get("amount").getAsInt());
            } catch (Exception ex) {
            }
            try {
                newEntity.setExpireMonth(jsonOffer.get("expire_month").getAsInt());
            } catch (Exception ex) {
            }
            try {
                Type typeDate = new TypeToken<Date>() {}.getType();
                Date expireDate = gson.fromJson(jsonOffer.get("expire_date"), typeDate);
                newEntity.setExpireDate(expireDate);
            } catch (Exception ex) {
            }
            try {
                Type typeDate = new TypeToken<Date>() {}.getType();
                Date releaseDate = gson.fromJson(jsonOffer.get("release_date"), typeDate);
                newEntity.setReleaseDate(releaseDate);
            } catch (Exception ex) {
            }
            try {
                newEntity.setPosts(jsonOffer.get("plazas").getAsInt());
            } catch (Exception ex) {
            }
            try {
                newEntity.setDescription(jsonOffer.get("description").getAsString());
            } catch (Exception ex) {
            }
            try {
                Type typeWork = new TypeToken<Oficio>() {}.getType();
                Oficio work = gson.fromJson(jsonOffer.get("fk_job"), typeWork);
                newEntity.setWork(work);
            } catch (Exception ex) {
            }

            try {
                Type typeWork = new TypeToken<Time>() {}.getType();
                Time time = gson.fromJson(jsonOffer.get("fk_time"), typeWork);
                newEntity.setTime(time);
            } catch (Exception ex) {
            }

            try {
                Type typeFilter = new TypeToken<OfferFilterEntity>() {}.getType();
                OfferFilterEntity filter = gson.fromJson(jsonOffer.get("filter"), typeFilter);
                newEntity.setFilter(filter);
            } catch (Exception ex) {
            }
            try {
                Type typeCity = new TypeToken<City>() {}.getType();
                // "fk_Estado" is read as a City, and "fk_Provincia" below as a State.
                City city = gson.fromJson(jsonOffer.get("fk_Estado"), typeCity);
                newEntity.setCity(city);
            } catch (Exception ex) {
            }
            try {
                Type typeState = new TypeToken<State>() {}.getType();
                State state = gson.fromJson(jsonOffer.get("fk_Provincia"), typeState);
                newEntity.setState(state);
            } catch (Exception ex) {
            }

            try {
                newEntity.setOnlineCandidates(jsonOffer.get("candidatos").getAsInt());
            } catch (Exception ex) {
            }
            try {
                newEntity.setOnlineAspirants(jsonOffer.get("aspirantes").getAsInt());
            } catch (Exception ex) {
            }

            try {
                Type t = new TypeToken<Date>() {}.getType();
                Date date = gson.fromJson(jsonOffer.get("date"), t);
                newEntity.setDate(date);
            } catch (Exception ex) {
            }

            try {
                newEntity.setSelfAspirant(jsonOffer.get("is_aspirant").getAsInt());
            } catch (Exception ex) {

            }

            try {
                // Only the object form is used; a plain id or null leaves the employee unset. As
                // with other users here, a signed-in stored row wins over the JSON copy.
                if (jsonOffer.get("fk_employee").isJsonObject()) {
                    JsonObject jsonEmployee = jsonOffer.get("fk_employee").getAsJsonObject();
                    // This reuses id, so the offer pk has to be read again before the stored offer
                    // is looked up below.
                    id = jsonEmployee.get("pk").getAsLong();
                    User employee = new Select().from(User.class).where("_id = ?", id).executeSingle();
                    if (employee == null || !employee.isSignIn()) {
                        Type typeUser = new TypeToken<User>() {}.getType();
                        employee = gson.fromJson(jsonEmployee, typeUser);
                    }
                    newEntity.setEmployee(employee);
                }
            } catch (Exception ex) {
            }

            // Merge into the stored offer if one exists
            id = jsonOffer.get("pk").getAsLong();
            offer = new Select().from(Offer.class).where("_id = ?", id).executeSingle();
            // When a stored offer exists, that stored instance is updated through sync with the
            // new entity and is the one saved and returned.
            if (offer == null)
                offer = newEntity;
            else
                offer.sync(newEntity);

            // Each offer read from a full object is marked enabled, whether new or merged, before
            // the save, and postDeserialize runs only after the save.
            offer.setEnable(true);
            offer.save();
            offer.postDeserialize();
        }
        return offer;
    }
}
