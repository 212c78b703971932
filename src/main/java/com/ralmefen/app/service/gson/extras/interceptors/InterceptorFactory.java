package com.ralmefen.app.service.gson.extras.interceptors;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Runs the {@link Intercept#postDeserialize()} hook of an annotated class right after the next
 * adapter reads an instance of it. Writing is left to that adapter.
 */
public final class InterceptorFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		final Intercept intercept = type.getRawType().getAnnotation(Intercept.class);
		if (intercept == null) {
			return null;
		}

		final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				delegate.write(out, value);
			}

			@SuppressWarnings("unchecked")
			@Override
			public T read(JsonReader in) throws IOException {
				T result = delegate.read(in);
				try {
					intercept.postDeserialize().newInstance().postDeserialize(result);
				} catch (InstantiationException | IllegalAccessException e) {
					throw new IOException(e);
				}
				return result;
			}
		};
	}
}
