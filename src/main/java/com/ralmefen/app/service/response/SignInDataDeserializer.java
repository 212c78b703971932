/*
 * Builds SignInResponse.Data from the sign-in "data_obj". First, three optional blocks ("about",
 * "terms", "faq") are each read as a version plus HTML and stored through SyncRegister. Each block
 * sits in its own try, so a missing or malformed one is skipped without affecting the others. Then
 * the catalogue arrays and the "user" object are parsed, with one Gson from GsonFactory, into the
 * matching Data fields. The HtmlVersion fields of Data are not set here; the texts go to
 * SyncRegister instead.
 */
package com.ralmefen.app.service.response;

import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.Country;
import com.ralmefen.app.entity.LangLevel;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.Level;
import com.ralmefen.app.entity.Membership;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.SyncRegister;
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
import java.util.List;

public class SignInDataDeserializer implements JsonDeserializer<SignInResponse.Data> {

    public SignInResponse.Data deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext delegate) throws JsonParseException {
        SignInResponse.Data data = new SignInResponse.Data();

        JsonObject jdata_obj = jsonElement.getAsJsonObject();

        // getAsJsonObject returns null for a missing key, so the next line throws. The empty catch
        // then drops the whole block, and SyncRegister is not called for it.
        try {
            JsonObject jaboutus = jdata_obj.getAsJsonObject("about");
            long version = jaboutus.getAsJsonPrimitive("version").getAsLong();
            String html = jaboutus.getAsJsonPrimitive("html").getAsString();
            // The version is read before the html, so a block with a bad version is skipped even
            // if its html is fine.
            SyncRegister.setAboutUs(html, version);
        } catch (Exception ex) { }

        try {
            JsonObject jtermandconditions = jdata_obj.getAsJsonObject("terms");
            long version = jtermandconditions.getAsJsonPrimitive("version").getAsLong();
            String html = jtermandconditions.getAsJsonPrimitive("html").getAsString();
            SyncRegister.setTermAndConditions(html, version);
        } catch (Exception ex) { }

        try {
            JsonObject jfaq = jdata_obj.getAsJsonObject("faq");
            long version = jfaq.getAsJsonPrimitive("version").getAsLong();
            String html = jfaq.getAsJsonPrimitive("html").getAsString();
            SyncRegister.setFAQs(html, version);
        } catch (Exception ex) { }

        // Unlike the blocks above, these conversions are not wrapped. A missing array key makes
        // getAsJsonArray return null, and Gson's fromJson returns null for a null element, leaving
        // that field null.
        Gson gson = GsonFactory.create();

        data.countries = gson.fromJson(jdata_obj.getAsJsonArray("countries"), new TypeToken<List<Country>>() {
          }.getType());

        // The JSON key "provinces" fills states.
        data.states = gson.fromJson(jdata_obj.getAsJsonArray("provinces"), new TypeToken<List<State>>() {
        }.getType());

        // The JSON key "states" fills cities, not states. The same shift appears in the
        // annotations on SignInResponse.Data, so change both together.
        data.cities = gson.fromJson(jdata_obj.getAsJsonArray("states"), new TypeToken<List<City>>() {
        }.getType());

        data.levels = gson.fromJson(jdata_obj.getAsJsonArray("levels"), new TypeToken<List<Level>>() {
        }.getType());

        data.memberships = gson.fromJson(jdata_obj.getAsJsonArray("memberships"), new TypeToken<List<Membership>>() {
        }.getType());

        data.schoolLevels = gson.fromJson(jdata_obj.getAsJsonArray("lvl_pro"), new TypeToken<List<SchoolLevel>>() {
        }.getType());

        data.occupations = gson.fromJson(jdata_obj.getAsJsonArray("especialities"), new TypeToken<List<OccupationEntity>>() {
        }.getType());

        data.careers = gson.fromJson(jdata_obj.getAsJsonArray("titles"), new TypeToken<List<Career>>() {
        }.getType());

        data.langLevels = gson.fromJson(jdata_obj.getAsJsonArray("idioms_lvl"), new TypeToken<List<LangLevel>>() {
        }.getType());

        data.languages = gson.fromJson(jdata_obj.getAsJsonArray("idioms"), new TypeToken<List<Language>>() {
        }.getType());

        data.times = gson.fromJson(jdata_obj.getAsJsonArray("tlaboral"), new TypeToken<List<Time>>() {
        }.getType());

        data.oficios = gson.fromJson(jdata_obj.getAsJsonArray("jobs"), new TypeToken<List<Oficio>>() {
        }.getType());

        data.payWays = gson.fromJson(jdata_obj.getAsJsonArray("pay_ways"), new TypeToken<List<Pay>>() {
        }.getType());

        data.competitions = gson.fromJson(jdata_obj.getAsJsonArray("competitions"), new TypeToken<List<CompetitionEntity>>() {
        }.getType());

        // The signed-in user is parsed last, as a single object rather than a list.
        data.usr = gson.fromJson(jdata_obj.getAsJsonObject("user"), new TypeToken<User>() {
        }.getType());

        return data;
    }
}
