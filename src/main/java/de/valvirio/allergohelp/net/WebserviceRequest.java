/*
 * Holds a web service action path plus named parameters and serializes the parameters into a JSON
 * object for the POST body. Hashtable values become nested JSON objects, ArrayList values become
 * JSON arrays, and any other value is put as is.
 */
package de.valvirio.allergohelp.net;

import android.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceRequest {
	private String action = null;
	private Hashtable<String, Object> parameters = null;

	/**
	 * This constructor also adds username and password as ordinary parameters of the body.
	 */
	public WebserviceRequest(String actionValue, String usernameValue, String passwordValue) {
		action = actionValue;
		parameters = new Hashtable<String, Object>();

		addParameter("username", usernameValue);
		addParameter("password", passwordValue);
	}
	
	public WebserviceRequest(String actionValue) {
		action = actionValue;
		parameters = new Hashtable<String, Object>();
	}

	public void addParameter(String key, Object value) {
        parameters.put(key, value);
    }
	
	public String getPostData() {
		JSONObject object = new JSONObject();

		// Hashtable iteration order is unspecified, so the key order in the JSON text can vary
		// between calls.
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);

			try {
				Log.d(WebserviceRequest.class.getName(), "Getting parameter: " + key);
				
				if (value instanceof Hashtable<?,?>) {
					JSONObject parameter = new JSONObject();
					
					@SuppressWarnings("unchecked")
					Hashtable<String,String> stringValue = (Hashtable<String,String>) value;
					
					Enumeration<String> e = stringValue.keys();
					while (e.hasMoreElements()) {
				       String k = e.nextElement();
				       String v = stringValue.get(k);
				       parameter.put(k, v);
				    }
					
					object.put(key, parameter);
					
				} else if (value instanceof ArrayList<?>) {
					JSONArray parameter = new JSONArray();
					@SuppressWarnings("unchecked")
					ArrayList<String> list = (ArrayList<String>) value;
					
					// The list is copied element by element, keeping its order in the JSON array.
					for(int i = 0; i < list.size(); i++) {
						parameter.put(list.get(i));
					}
					
					object.put(key, parameter);
					
				} else {
					object.put(key, value);
				}
				
			} catch (JSONException e) {
			}
		}

		String postData = object.toString();
		Log.d(WebserviceRequest.class.getName(), "Post data: " + postData);
		
		return postData;
	}

	public String getAction() {
		return action;
	}
}
