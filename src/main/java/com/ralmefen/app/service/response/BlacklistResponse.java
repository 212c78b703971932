package com.ralmefen.app.service.response;

/**
 * Represents the response from a blacklist request
 */
public class BlacklistResponse extends ApiResponseWithId {
}
