/*
 * Builds the JSON body of a login call and, on a successful reply, stores the returned user
 * locally as the signed-in account. Field initializers capture the client identity through UUID.
 * In Data they capture the highest stored id of each catalog table and the stored about, terms and
 * FAQ versions, all read when the request is constructed. Callers then set credentials with
 * setUsername and setPassword, or with setUser, before the request is sent. deliverResponse later
 * copies those same credentials from uuid onto the user it saves.
 */
package com.ralmefen.app.service.request;

import com.activeandroid.ActiveAndroid;
import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Country;
import com.ralmefen.app.entity.LangLevel;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.SyncRegister;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.gson.GsonRequest;
import com.ralmefen.app.service.response.SignInResponse;
import com.ralmefen.app.service.util.ProgressListener;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Validates the user's credentials and returns the user's information
 * associated with the username provided
 */
public class SignInRequest extends GsonRequest<SignInResponse> {
	@Expose
	@SerializedName("func")
	private String type = "login";

	/**
	 * Holds the credentials that deliverResponse writes onto the saved user, so the setters below
	 * must run before the response arrives.
	 */
	@Expose
	@SerializedName("user_from")
	private UUID uuid = new UUID();

	@Expose
	@SerializedName("system")
	private String os = "android";

	@Expose
	@SerializedName("role")
	private String flavor = "user";

	@Expose
	@SerializedName("app_version")
	private String version = AppActivity.version();

	@Expose
	@SerializedName("api_version")
	private int apiVersion = AppActivity.apiVersion();

	@Expose
	@SerializedName("data_obj")
	private Data data = new Data();

	@Expose
	@SerializedName("data_array")
	private List array = new ArrayList();

	/**
	 * Every value except lastMessageId is computed once, when the enclosing request is built.
	 * lastMessageId stays 0 unless setUsername or setUser assigns it.
	 */
	public class Data {

        @Expose
        @SerializedName("lpk_notification")
        private long lastMessageId;

        @Expose
        @SerializedName("lpk_country")
        private long countryId = Country.getLastId(Country.class);

        @Expose
        @SerializedName("lpk_province")
        private long stateId = State.getLastId(State.class);

        @Expose
        @SerializedName("lpk_state")
        private long cityId = City.getLastId(City.class);

        @Expose
        @SerializedName("lpk_title")
        private long careerId = Career.getLastId(Career.class);

        @Expose
        @SerializedName("lpk_especiality")
        private long occupationId = OccupationEntity.getLastId(OccupationEntity.class);

        @Expose
        @SerializedName("lpk_job")
        private long workId = Oficio.getLastId(Oficio.class);

        @Expose
        @SerializedName("lpk_lvl_pro")
        private long proLevelId = SchoolLevel.getLastId(SchoolLevel.class);

        @Expose
        @SerializedName("lpk_idiom_lvl")
        private long langLevelsId = LangLevel.getLastId(LangLevel.class);

        @Expose
        @SerializedName("lpk_idiom")
        private long languageId = Language.getLastId(Language.class);

        @Expose
        @SerializedName("lpk_tlaboral")
        private long timeId = Time.getLastId(Time.class);

        @Expose
        @SerializedName("lpk_pay_way")
        private long paywayId = Pay.getLastId(Pay.class);

        @Expose
        @SerializedName("lpk_contact")
        private long lastContactId = MyContact.getLastId(MyContact.class);

        @Expose
        @SerializedName("lv_about")
        private long lastAboutUsVersion = SyncRegister.getAboutUsVersion();

        @Expose
        @SerializedName("lv_terms")
        private long lastTermAndConditionsVersion = SyncRegister.getTermAndConditionsVersion();

        @Expose
        @SerializedName("lv_faq")
        private long lastFAQVersion = SyncRegister.getFAQsVersion();
	}

	public SignInRequest(Response.Listener<SignInResponse> listener, Response.ErrorListener errorListener, ProgressListener progressListener) {
		super(Service.getURL() + "login/", SignInResponse.class, listener, errorListener, progressListener);
	}

	/**
	 * Only an error code of 0 changes local state; any other code goes straight to the parent
	 * delivery with nothing saved.
	 */
	@Override
	public void deliverResponse(SignInResponse response) {
		if (response.getError() == 0) {
			// A null or empty attention text leaves any earlier AppActivity.msg in place.
			if (response.attention != null && !response.attention.isEmpty()) {
				AppActivity.msg = response.attention;
			}
			
			// The user update is one transaction: if a step throws, the finally block ends it
			// without setTransactionSuccessful, so nothing from this block is kept.
			ActiveAndroid.beginTransaction();
			try {
				User usr = response.getUser();
				Date now = Calendar.getInstance().getTime();

				// The password copied here is whatever uuid holds: the Security.a2md5 result from
				// setPassword, or the stored value passed in through setUser.
				usr.setUsername(uuid.username);
				usr.setPassword(uuid.password);
				usr.setInvalidToken(false);
				usr.reset();
				// The timestamps and sign-in flag are set after reset, so they hold these values
				// when save runs; last-request and last-sign-in get the same instant.
				usr.setLastRequest(now);
				usr.setLastSignIn(now);
				usr.setSignIn(true);
				usr.save();
				
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}

		// The parent delivery also runs for failed replies, so the listener receives them too.
		super.deliverResponse(response);
	}

	/**
	 * Also looks up the last message id of the stored account with this name and puts it into data
	 * for the lpk_notification field.
	 */
	public void setUsername(String username) {
		uuid.setUsername(username);
		data.lastMessageId = Message.getLastMessageId(User.getAccountByName(username));
	}

	/**
	 * The password is not kept as given; UUID.setPassword stores it passed through Security.a2md5.
	 */
	public void setPassword(String password) {
		uuid.setPassword(password);
	}
	
	/**
	 * For a stored account, its saved password goes in through setPasswordMd5, so it is not passed
	 * through Security.a2md5 a second time.
	 */
	public void setUser(User u) {
		uuid.setUsername(u.getUsername());
		uuid.setPasswordMd5(u.getPassword());
		data.lastMessageId = Message.getLastMessageId(u);
	}
}
