/*
 * Registers a new account by posting the credentials, an invitation code, an optional avatar and
 * app metadata to the register endpoint. Each lpk_ field in Data holds the highest local _id of
 * one catalogue table, read when the request is built. When the server returns error code 0,
 * deliverResponse copies the username and password given to this request onto the returned user.
 * It also sets the stored avatar, clears the invalid-token flag, calls reset and marks the user
 * signed in with both timestamps equal. Finally it saves the user.
 */
package com.ralmefen.app.service.request;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Country;
import com.ralmefen.app.entity.LangLevel;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.gson.GsonRequest;
import com.ralmefen.app.service.response.SignInResponse;
import com.ralmefen.app.ui.util.ImageUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateAccountRequest extends GsonRequest<SignInResponse> {
	@Expose
	@SerializedName("func")
	private String function = "register";

	/**
	 * The credentials live in this object: setUsername and setPassword write into it, and
	 * deliverResponse reads them back.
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

	public class Data {
		@Deprecated
		private int isEmployee;
		
		@Expose
		@SerializedName("invitation_code")
		private String code;
		
		@Expose
		@SerializedName("avatar")
		private String image;

		/**
		 * Every lpk_ value comes from getLastId, which yields 0 for an empty table. These
		 * initialisers and the instance blocks below all run when Data is constructed, in
		 * declaration order.
		 */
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
		private long occupationId = OccupationEntity
				.getLastId(OccupationEntity.class);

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
		private long languageId;

		{
			languageId = Language.getLastId(Language.class);
		}

		@Expose
		@SerializedName("lpk_tlaboral")
		private long timeId;

		{
			timeId = Time.getLastId(Time.class);
		}

		@Expose
		@SerializedName("lpk_pay_way")
		private long paywayId;

		{
			paywayId = Pay.getLastId(Pay.class);
		}

		@Expose
		@SerializedName("lpk_notification")
		private long msgId;

		{
			msgId = Message.getLastId(Message.class);
		}
	}

	public CreateAccountRequest(Response.Listener<SignInResponse> response,
			Response.ErrorListener listener) {
		// Targets Service.getURL() followed by register/, and passes the caller's error listener
		// through.
		super(Service.getURL() + "register/", SignInResponse.class, response,
				listener);
	}

	@Override
	public void deliverResponse(SignInResponse response) {
		// Nothing is stored locally unless the error code is 0, and listeners receive the response
		// either way.
		if ( response.getError() == 0 ) {
			User usr = response.getUser();
			// One timestamp is reused, so the last request and the last sign-in get the identical
			// instant.
			Date now = Calendar.getInstance().getTime();
			usr.setUsername(uuid.username);
			usr.setPassword(uuid.password);
			usr.setImage(data.image);
			usr.setInvalidToken(false);
			usr.reset();
			usr.setLastRequest(now);
			usr.setLastSignIn(now);
			usr.setSignIn(true);
			usr.save();
		}
		super.deliverResponse(response);
	}
	
	public void setUsername(String username) {
		this.uuid.setUsername(username);
	}

	public void setPassword(String password) {
		this.uuid.setPassword(password);
	}

	@Deprecated
	public void setEmployee(boolean state) {
		this.data.isEmployee = state ? 1 : 0;
	}
	
	public void setCode(String code) {
		this.data.code = code;
	}

	public void setImage(Bitmap bitmap) {
		// A null bitmap leaves any earlier image in place. If none was set, the avatar field stays
		// null.
		if ( bitmap != null )
			this.data.image = ImageUtils.bitmapToBase64(bitmap);
	}
}
