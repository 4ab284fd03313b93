/*
 * Wraps a JSON response body from the web service and reads its Result, Content, Users and
 * Timestamp fields. The constructor parses once, and every getter reads from that object, logging
 * any failure and returning null. Callers therefore see null rather than exceptions.
 * isActionSuccessful reduces Result to a yes/no test against OK.
 */
package de.valvirio.allergohelp.net;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceResponse {
	private JSONObject jsonObject;

	/**
	 * Known values of the Result field; this class checks only OK.
	 */
	public static final String RESPONSE_RESULT_OK = "OK";
	public static final String RESPONSE_RESULT_FAILED = "FAILED";
	public static final String RESPONSE_RESULT_CONNECTION_ERROR = "CONNECTION_ERROR";
	public static final String RESPONSE_RESULT_PARTNER_CODE_INVALID = "PARTNER_CODE_INVALID";
	public static final String RESPONSE_RESULT_CONTRACT_EXPIRED = "CONTRACT_EXPIRED";
	public static final String RESPONSE_RESULT_ACCESS_DENIED= "ACCESS_DENIED";
	public static final String RESPONSE_RESULT_EMAIL_EXISTS = "EMAIL_EXISTS";

	public WebserviceResponse(String jsonValue) {
		try {
			// If parsing fails, jsonObject stays null. Each getter's NullPointerException is then
			// caught by its generic Exception branch, so they all return null.
			jsonObject = new JSONObject(jsonValue);
			Log.d(WebserviceResponse.class.getName(), "Json string loaded from response");
		} catch (JSONException e) {
			Log.e(WebserviceResponse.class.getName(), "Error parsing json string: " + e.getMessage());
		} catch (Exception e) {
			Log.e(WebserviceResponse.class.getName(), "Unknown exception while parsing json: " + e.getMessage());			
		}
	}
	
	public String getResult() {
		String result = null;

		try {
			// getString also fails when the key is absent, which is logged and gives null.
			result = jsonObject.getString("Result");
		} catch (JSONException e) {
			Log.e(WebserviceResponse.class.getName(), "Error parsing json string: " + e.getMessage());
		} catch (Exception e) {
			Log.e(WebserviceResponse.class.getName(), "Unknown exception while parsing json: " + e.getMessage());			
		}
		
		return result;
	}
	
	public JSONArray getKnowledgeList() {
		JSONArray knowledgeList = null;

		try {
			// A Content value that is not an array makes getJSONArray throw, which also gives
			// null.
			knowledgeList = jsonObject.getJSONArray("Content");
		} catch (JSONException e) {
			Log.e(WebserviceResponse.class.getName(), "Error parsing json string: " + e.getMessage());
		} catch (Exception e) {
			Log.e(WebserviceResponse.class.getName(), "Unknown exception while parsing json: " + e.getMessage());			
			e.printStackTrace();
		}

		return knowledgeList;
	}
	
	public JSONArray getMyDocList() {
		JSONArray myDocList = null;

		try {
			// Users holds the MyDoc list, which both the content response and the search response
			// use.
			myDocList = jsonObject.getJSONArray("Users");
		} catch (JSONException e) {
			Log.e(WebserviceResponse.class.getName(), "Error parsing json string: " + e.getMessage());
		} catch (Exception e) {
			Log.e(WebserviceResponse.class.getName(), "Unknown exception while parsing json: " + e.getMessage());			
			e.printStackTrace();
		}

		return myDocList;
	}

	public String getVersion() {
		String version = null;

		try {
			// The Timestamp string serves as the data version that UpdateService compares with the
			// stored one.
			version = jsonObject.getString("Timestamp");
		} catch (JSONException e) {
			Log.e(WebserviceResponse.class.getName(), "Error parsing json string: " + e.getMessage());
		} catch (Exception e) {
			Log.e(WebserviceResponse.class.getName(), "Unknown exception while parsing json: " + e.getMessage());			
			e.printStackTrace();
		}

		return version;
	}

	public boolean isActionSuccessful() {
		String result = getResult();
		// Result is null when the response could not be parsed
		return RESPONSE_RESULT_OK.equals(result);
	}
}
