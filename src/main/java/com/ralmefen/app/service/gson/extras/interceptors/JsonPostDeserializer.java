package com.ralmefen.app.service.gson.extras.interceptors;

public interface JsonPostDeserializer<T> {
	/**
	 * Gets called immediately after deserialize is invoked.
	 * 
	 * @param output object being returned
	 */
	public void postDeserialize(T output);
}
