package com.ralmefen.app.service.gson;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralmefen.app.service.nio.NautaNetwork;
import com.ralmefen.app.service.util.GZipUtils;
import com.ralmefen.app.service.util.HexBin;
import com.ralmefen.app.service.util.ProgressListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes a volley request converting the response using Gson. Supports gzip
 * compression to reduce the size of the request/response. The serialization
 * of Objects to JSON is delegated to the {@link GsonFactory} that uses a
 * pre-configuration for the parse.
 * 
 * @param <T>
 */
public abstract class GsonRequest<T> extends Request<T>
{
	private static final String PROTOCOL_CHARSET = "utf-8";

	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

	private static final String HEADER_ENCODING = "Content-Encoding";

	private static final String ENCODING_GZIP = "gzip";

	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s",
			PROTOCOL_CHARSET);

	// flag para usar o no gzip en el request y response
	private boolean mGzipEnabled = true;

	@Expose  @SerializedName("channel")
	public String channel = "http";

	public String id;
	// clase a donde parsear la respuesta
	private final Class<T> clazz;

	// listener para la respuesta
	private final Response.Listener<T> mListener;

	// Callback para las actualizaciones

	private ProgressListener mProgressListener;

	public boolean delivered;

	/**
	 * Creates a volley request that throw provide a Listener to receive the
	 * response and error. The object that
	 * create the request need to register a listener to update the progress, so
	 * if that object is a fragment can check
	 * the status of the connection and update the view.
	 */
	public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener,
			ProgressListener progressListener)
    {
		super(Method.POST, url, errorListener);

		this.clazz = clazz;
		this.mListener = listener;
		this.mProgressListener = progressListener;
		this.delivered = false;
    }

	/**
	 * Shortcut for the GsonRequest(url, clazz, listener, errorListener, null).
	 */
	public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
		this(url, clazz, listener, errorListener, null);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deliverResponse(T response)
    {
		if (mListener != null) {
			mListener.onResponse(response);
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
		Response<T> result = null;

		try {
			String charset = HttpHeaderParser.parseCharset(response.headers);
			/*
			 * la respuesta por ahora la legible en un string
			 */
			String data = new String(response.data, charset);

			if (mGzipEnabled) {

				byte[] buff = HexBin.decode(clear(data));

				// realizar uncompre y pasarlo a legible
				buff = GZipUtils.decompress(xor(buff));
				data = new String(buff, charset);

			}

			Gson gson = GsonFactory.create();
			T rData = null;

			/*
			 * Se coloca en transaccion la deserializacion para que en caso de error/exception no
			 * persista ningun elemento que se haya registrado.
			 */
			ActiveAndroid.beginTransaction();
			try {
				rData = gson.fromJson(data, clazz);
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
            }

			if (rData == null) {
				Log.e("Volley", "Database Transaction Error while persist the sigin data");
				result = Response.error(new VolleyError("Database Error"));
			} else {
				result = Response.success(rData, HttpHeaderParser.parseCacheHeaders(response));
            }
		} catch (IOException e) {
			Log.e("Volley", "Exception while extract response body");
			result = Response.error(new VolleyError(e));
		} catch (JsonSyntaxException e) {
			Log.e("Volley", "Exception parsing response");
			result = Response.error(new ParseError(e));
        }

		return result;

	}

	/**
	 * Disabled the use of gzip encode in the request/response. if this method
	 * are call, the gzip compression are ignored
	 * for the full lifecycle of that request.
	 */
	public void disableGzip()
    {
		mGzipEnabled = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
    {
		Map<String, String> headers = new HashMap<String, String>();

		return headers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getBodyContentType()
    {
		return PROTOCOL_CONTENT_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getBody()
    {

		/*
		 * por defecto es la clase, es decir se serializa el objeto llamado para realizar el request
		 */

		byte[] result = null;

		try {
			Gson gson = GsonFactory.create();
			String data = gson.toJson(this);

			if (mGzipEnabled) {

				byte[] buff = data.getBytes(PROTOCOL_CHARSET);

				buff = xor(GZipUtils.compress(buff));

				data = new String(HexBin.encode(buff));

			}

			result = data.getBytes();

		} catch (UnsupportedEncodingException e) {
			Log.e("Volley", String.format("Unsupported encoding while trying to get the bytes using %s", PROTOCOL_CHARSET));
		} catch (IOException e) {
			Log.e("Volley", "Exception while compress request body");
		}

		return result;

	}

	/**
	 * Invierte el bit menos significativo de cada byte de la primera mitad
	 * del buffer. La operacion es su propia inversa.
	 *
	 * @param buff
	 * @return
	 */
	private static byte[] xor(byte[] buff)
    {
		int z = buff.length;

		byte res[] = new byte[z];

		for (int i = 0; i < z; i++) {
			res[i] = buff[i];
			if (i < z / 2) {
				res[i] = (byte) (buff[i] ^ 1);
            }
		}

		return res;
	}

	private static final String clear(String encode)
    {
		String block[] = encode.split("\\W+");

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < block.length; i++) {
			if (!block[i].isEmpty()) {
				buffer.append(block[i]);
            }
		}

		return buffer.toString();
	}

	public void notifyNewState(NautaNetwork.State state)
    {
		if (mProgressListener != null) {
			mProgressListener.onNewState(state);
        }
	}

	public void notifyProgress(int progress)
    {
		if (mProgressListener != null) {
			mProgressListener.onProgress(progress);
        }
	}

}
