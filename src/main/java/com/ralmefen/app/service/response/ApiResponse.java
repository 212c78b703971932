/*
 * Base for API replies that Gson fills from the error code, function name and error message.
 * Callers in this code treat an error of 0 as success.
 */
package com.ralmefen.app.service.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a generic JSON response object from the API.
 */
public class ApiResponse {
	/**
	 * When a reply has no "error" key, this keeps the int default of 0.
	 */
	@Expose
	@SerializedName("error")
	protected int error;

	@Expose
	@SerializedName("func")
	protected String type;

	@Expose
	@SerializedName("error_message")
	protected String errorMessage;

	public int getError() {
		return error;
	}

	public String getErrorMessage() { return errorMessage; }
}
