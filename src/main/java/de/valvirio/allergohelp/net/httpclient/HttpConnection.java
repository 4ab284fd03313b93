/*
 * Runnable that performs one HTTP request on whatever thread runs it and reports progress to a
 * Handler. It first sends DID_START, then either DID_SUCCEED carrying the body as a String or the
 * decoded Bitmap, or DID_ERROR carrying the exception. Callers pick the request with get, post,
 * put, delete or bitmap. These store method, url and data and push the object to the
 * ConnectionManager singleton. run reports didComplete to that manager when it ends, whether the
 * request succeeded or failed.
 */
package de.valvirio.allergohelp.net.httpclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;

public class HttpConnection implements Runnable {

	private static final String LOG_TAG = "HttpConnection"; //$NON-NLS-1$

	/**
	 * The order of these values matters, because run treats every value below BITMAP as a text
	 * request.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int BITMAP = 4;

	/**
	 * These values are sent as Message.what to the handler.
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private String url;
	private String data;
	private Handler handler;
	private int method;
	private CustomHttpClient httpClient;

	/**
	 * new Handler() binds to the Looper of the constructing thread. This form must therefore be
	 * built on a thread that has a Looper, and the messages are delivered there.
	 */
	public HttpConnection() {
		this(new Handler());
	}

	public HttpConnection(Handler callHandler) {
		Log.d(LOG_TAG, "Create http connection"); //$NON-NLS-1$
		handler = callHandler;
	}

	/**********************************************
	 * Simple actions.
	 **********************************************/

	public void create(int method, String url, String data) {

		Log.d(LOG_TAG, "Build data for request"); //$NON-NLS-1$
		this.method = method;
		this.url = url;
		this.data = data;
		// The fields are written before the push so that run finds them set.
		ConnectionManager.getInstance().push(this);
	}

	public void get(String url) {
		create(GET, url, null);
	}

	public void post(String url, String data) {
		create(POST, url, data);
	}

	public void put(String url, String data) {
		create(PUT, url, data);
	}

	public void delete(String url) {
		create(DELETE, url, null);
	}

	public void bitmap(String url) {
		create(BITMAP, url, null);
	}

	/**********************************************
	 * Action execute.
	 **********************************************/

	public void run() {
		handler.sendMessage(Message.obtain(handler, DID_START));
		HttpResponse response = null;
		httpClient = new CustomHttpClient();
		// A 25 second socket timeout: a read that stalls longer throws and ends as DID_ERROR.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		try {
			switch (method) {
				case GET:
					Log.d(LOG_TAG, "Execute GET request"); //$NON-NLS-1$
					response = httpClient.execute(new HttpGet(url));
					break;
				case POST:
					Log.d(LOG_TAG, "Execute POST request"); //$NON-NLS-1$
					HttpPost postMethod = new HttpPost(url);
					// For POST and PUT, a null data makes StringEntity throw, and that is reported
					// as DID_ERROR.
					postMethod.setEntity(new StringEntity(data, "UTF-8")); //$NON-NLS-1$
					response = httpClient.execute(postMethod);
					break;
				case PUT:
					Log.d(LOG_TAG, "Execute PUT request"); //$NON-NLS-1$
					HttpPut putMethod = new HttpPut(url);
					putMethod.setEntity(new StringEntity(data, "UTF-8")); //$NON-NLS-1$
					response = httpClient.execute(putMethod);
					break;
				case DELETE:
					Log.d(LOG_TAG, "Execute DELETE request"); //$NON-NLS-1$
					response = httpClient.execute(new HttpDelete(url));
					break;
				case BITMAP:
					Log.d(LOG_TAG, "Execute BITMAP request"); //$NON-NLS-1$
					response = httpClient.execute(new HttpGet(url));
					processBitmapEntity(response.getEntity());
					break;
			}

			// GET, POST, PUT and DELETE read the body as text here; BITMAP already sent its result
			// inside the switch.
			if (method < BITMAP) {
				processEntity(response.getEntity());
			}

		} catch (Exception e) {
			// Any exception in the request or in processing the response ends here, and it travels
			// in Message.obj so the handler can inspect it.
			Log.e(LOG_TAG, "Error while sending request: " + e.getMessage()); //$NON-NLS-1$
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}

		// This runs after both success and error, so the manager hears about the request either
		// way.
		ConnectionManager.getInstance().didComplete(this);
	}

	/**********************************************
	 * Wrapper to process response.
	 **********************************************/

	private void processEntity(HttpEntity entity) throws IllegalStateException, IOException {

		BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
		String all = ""; //$NON-NLS-1$
		String line = null;
		// readLine strips line terminators, so a body of "a\nb" arrives as "ab". Closing the reader
		// closes the entity stream, which releases the connection, also after a failed read.
		try {
			while ((line = br.readLine()) != null) {
				all += line;
			}
		} finally {
			br.close();
		}

		// obj holds the whole body joined into one String.
		Message m = Message.obtain(handler, DID_SUCCEED, all);
		handler.sendMessage(m);

	}

	private void processBitmapEntity(HttpEntity entity) throws IOException {

		// BufferedHttpEntity reads the whole body into memory first. decodeStream returns null for
		// bytes it cannot decode, and that null is still sent as DID_SUCCEED.
		BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
		Bitmap bm = BitmapFactory.decodeStream(bufferedEntity.getContent());

		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));
	}
}
