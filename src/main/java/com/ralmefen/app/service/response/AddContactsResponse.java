/*
 * A response with no fields beyond those of ApiResponseWithId.
 */
package com.ralmefen.app.service.response;

public class AddContactsResponse extends ApiResponseWithId {
}
