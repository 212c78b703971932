/*
 * Base for API replies that also carry a numeric id; getMyId widens that int id to a long.
 */
package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a generic JSON response object from the API.
 */
public class ApiResponseWithId {
    @Expose
    int id;

    @Expose
    @SerializedName("func")
    String type;

	/**
	 * Starts at -1, so a reply without an "error" key does not pass the checks for 0.
	 */
	@Expose
	@SerializedName("error")
	protected int error = -1;

	@Expose
	@SerializedName("error_message")
	protected String errorMessage;

	public int getError() { return error; }

    public long getMyId() { return id; }

	public String getErrorMessage() { return errorMessage; }
}
