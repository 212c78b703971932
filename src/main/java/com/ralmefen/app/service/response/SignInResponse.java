/*
 * Models the sign-in reply: the "attention" notice, plus a Data object with the catalogue lists
 * loaded at sign-in and the signed-in user. SignInDeserializer fills the header and Data.
 * SignInDataDeserializer fills Data's lists and user, and passes the about, FAQ and terms texts to
 * SyncRegister rather than into the HtmlVersion fields.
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
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignInResponse extends ApiResponse {
  @Expose
  @SerializedName("data_obj")
  Data data;

  @Expose
  @SerializedName("attention")
  public String attention = null;

  /**
   * Reads through data, which stays null when the reply carried an error, so call this only after
   * a successful sign-in.
   */
  public User getUser() {
    return data.usr;
  }

  public static class Data {
    @Expose
    @SerializedName("countries")
    List<Country> countries;

    /**
     * The key "provinces" maps to State and "states" maps to City; SignInDataDeserializer reads
     * the same keys.
     */
    @Expose
    @SerializedName("provinces")
    List<State> states;

    @Expose
    @SerializedName("states")
    List<City> cities;

    @Expose
    @SerializedName("levels")
    List<Level> levels;

    @Expose
    @SerializedName("memberships")
    List<Membership> memberships;

    @Expose
    @SerializedName("lvl_pro")
    List<SchoolLevel> schoolLevels;

    @Expose
    @SerializedName("especialities")
    List<OccupationEntity> occupations;

    @Expose
    @SerializedName("titles")
    List<Career> careers;

    @Expose
    @SerializedName("idioms_lvl")
    List<LangLevel> langLevels;

    @Expose
    @SerializedName("idioms")
    List<Language> languages;

    @Expose
    @SerializedName("tlaboral")
    List<Time> times;

    @Expose
    @SerializedName("jobs")
    List<Oficio> oficios;

    @Expose
    @SerializedName("pay_ways")
    List<Pay> payWays;

    @Expose
    @SerializedName("competitions")
    List<CompetitionEntity> competitions;

    @Expose
    @SerializedName("user")
    User usr;

    @Expose
    @SerializedName("about")
    HtmlVersion aboutUs;

    @Expose
    @SerializedName("faq")
    HtmlVersion FAQs;

    @Expose
    @SerializedName("terms")
    HtmlVersion termsAndConditions;
  }

  /**
   * version and html carry no SerializedName, so under Gson's default naming their JSON keys are
   * the field names themselves.
   */
  class HtmlVersion {
    @Expose
    long    version;

    @Expose
    String  html;
  }
}
