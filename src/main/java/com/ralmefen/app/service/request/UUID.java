/*
 * Holds the client identity fields sent with requests. The constructor fills token and username
 * from the current user, and the phone only when ContactString.isMobileValid accepts it. It also
 * sets a virtual IMEI from AndroidUtils. Callers overwrite username and password afterwards
 * through the setters.
 */
package com.ralmefen.app.service.request;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.entity.ContactString;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.util.AndroidUtils;
import com.ralmefen.app.utils.Security;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Identifies the client: session token, credentials, phone line and virtual IMEI
 */
public class UUID {
	@Expose
	@SerializedName("token")
	private String token;

	@Expose
	@SerializedName("user")
	String username;

	@Expose
	@SerializedName("pwd")
	String password;

	@Expose
	@SerializedName("phone")
	private String lineNumber;

	@Expose
	@SerializedName("imei")
	private String vImei;

	public UUID() {
		User usr = AppActivity.getContext().getCurrentUser();
		
		// With no current user, token, username and phone stay null and only the IMEI is set.
		if (usr != null) {
			token = usr.getToken();
			username = usr.getUsername();
			if (ContactString.isMobileValid(usr.getCellphone()))
				lineNumber = usr.getCellphone();
		}
		
		vImei = AndroidUtils.getVirtualIMEI();
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Stores the value unchanged, for a password that has already been through Security.a2md5.
	 */
	public void setPasswordMd5(String password) {
		this.password = password;
	}

	/**
	 * The value stored is Security.a2md5 of the given text, not the text itself.
	 */
	public void setPassword(String plainPassword) {
		switch(0){
		case 1:
			password = plainPassword; break;
		default:
			password = Security.a2md5(plainPassword); break;
		}
	}
}
