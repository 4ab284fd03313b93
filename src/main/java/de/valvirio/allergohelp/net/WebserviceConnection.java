/*
 * Sends one POST request to the web service and turns the outcome into listener callbacks.
 * sendRequest builds the URL from a base address, the request's action path and two fixed query
 * parameters, then hands it with the request's JSON body to HttpConnection. The inner Handler
 * receives HttpConnection's status messages and maps them onto WebserviceConnectionListener,
 * parsing a successful body into a WebserviceResponse. Each instance is built around one listener.
 */
package de.valvirio.allergohelp.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.valvirio.allergohelp.net.httpclient.HttpConnection;

public class WebserviceConnection {
	private static final String WEBSERVICE_API_VERSION = "21";
	private static final String WEBSERVICE_URL = "https://www.webservice.example";
	public static final String GET_KNOWLEDGE_VERSION_ACTION = "/content/wissen/?action=timestamp";
	public static final String GET_KNOWLEDGE_CONTENT_ACTION = "/content/wissen/?action=content";
	public static final String GET_MYDOC_VERSION_ACTION = "/userdata/home/?action=timestamp";
	public static final String GET_MYDOC_CONTENT_ACTION = "/userdata/home/?action=users";
	/**
	 * This is appended to the content action, whose query already starts with '?', so the search
	 * parameters join with '&'. The caller fills the placeholders with String.format.
	 */
	public static final String GET_MYDOC_SEARCH_ACTION = GET_MYDOC_CONTENT_ACTION + "&option=search&ambit=%d&lat=%f&lng=%f";

	private HttpConnection httpConnection = null;

	public WebserviceConnection(WebserviceConnectionListener connectionListener) {
		httpConnection = new HttpConnection(new WebserviceConnectionHandler(connectionListener));
	}

	public void sendRequest(WebserviceRequest request) {
		// The base URL can be replaced through the webservice.url system property. The action is
		// appended as given, so it must supply the '?' that the '&' parameters below rely on.
		String webserviceUrl = System.getProperty("webservice.url", WEBSERVICE_URL) + request.getAction();

		// Add common parameters to the action parameters
		String paramCountry = "DE";
		webserviceUrl += "&client=" + paramCountry.toLowerCase();
		webserviceUrl += "&api=" + WEBSERVICE_API_VERSION;
		
		Log.d(WebserviceConnection.class.getName(), "Start request for url: " + webserviceUrl);
		httpConnection.post(webserviceUrl, request.getPostData());
	}

	public void cancel() {
		if (httpConnection != null) {
			Log.d(WebserviceConnectionHandler.class.getName(), "Cancel request");
		}
	}

	/**
	 * Being a Handler, it runs its callbacks on the thread of the Looper it was created with, so
	 * listener callbacks arrive on that thread.
	 */
	@SuppressLint("HandlerLeak") private class WebserviceConnectionHandler extends Handler {
		WebserviceConnectionListener connectionListener = null;
		
		public WebserviceConnectionHandler(WebserviceConnectionListener listener) {
			connectionListener = listener;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Any code other than HttpConnection's three is passed on to the listener as an error.
			switch (msg.what) {
			// Connection started
			case HttpConnection.DID_START: {
				Log.d(WebserviceConnectionHandler.class.getName(), "Connection did start");
				break;
			}
				
			// Connection failed, obj holds the exception
			case HttpConnection.DID_ERROR: {
				Exception e = (Exception) msg.obj;
				Log.e(WebserviceConnectionHandler.class.getName(), "Connection did error: " + e.getMessage());
				connectionListener.connectionError();
				break;
			}
				
			// Connection succeeded, obj holds the response body
			case HttpConnection.DID_SUCCEED: {
				String jsonResponse = (String) msg.obj;
				Log.d(WebserviceConnectionHandler.class.getName(), "Connection response received: " + jsonResponse);
				// WebserviceResponse logs parsing failures instead of throwing them, so the
				// listener still gets a response object, whose isActionSuccessful is then false.
				WebserviceResponse response = new WebserviceResponse(jsonResponse);
				connectionListener.connectionDidLoadResponse(response);
				break;
			}
				
			default: {
				Log.d(WebserviceConnectionHandler.class.getName(), "Connection did receive unknown message");
				connectionListener.connectionError();
			}
			}
		}
	}

	public interface WebserviceConnectionListener {
		public void connectionDidLoadResponse(WebserviceResponse response);
		public void connectionError();
	}

}
