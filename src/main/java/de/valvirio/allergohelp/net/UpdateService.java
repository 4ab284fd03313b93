/*
 * Refreshes locally stored data through a chain of web service calls. update() reads four flags
 * and starts at most one request. That request's response handler changes the flags and calls
 * update() again, until no branch applies and the listener hears updateServiceFinished. A version
 * request keeps the server's version in a field, and the later content request saves that version
 * beside the downloaded list. Connection errors end the chain through
 * updateServiceFinishedWithError.
 */
package de.valvirio.allergohelp.net;

import android.util.Log;

import de.valvirio.allergohelp.data.InternalStorage;
import de.valvirio.allergohelp.net.WebserviceConnection.WebserviceConnectionListener;

import java.util.Locale;

public class UpdateService {

	/**
	 * The flags start as "check both versions, download nothing", and only the response handlers
	 * change them.
	 */
	private boolean needCheckUpdateMyDoc = true;
	private boolean needUpdateMyDoc = false;
	private boolean needCheckUpdateKnowledge = true;
	private boolean needUpdateKnowledge = false;
	/**
	 * Versions fetched by the version requests, held until the matching content download succeeds
	 * and saves them.
	 */
	private String dataVersionMyDoc = "";
	private String dataVersionKnowledge = "";
	private UpdateServiceListener listener;
	public static final String DATA_TYPE_KNOWLEDGE = "DataTypeKnowledge";
	public static final String DATA_TYPE_MYDOC = "DataTypeMyDoc";

	public UpdateService(UpdateServiceListener updateServiceListener) {
		listener = updateServiceListener;
	}
	
	/**
	 * Branches are tried in order: MyDoc's version check, then Knowledge's version check, then the
	 * Knowledge content download. For example, on a fresh instance the first call checks MyDoc;
	 * its handler clears needCheckUpdateMyDoc and calls back here, which then checks Knowledge.
	 */
	public void update() {
		Log.d(UpdateService.class.getName(), "Starting update");
		
		if(needCheckUpdateMyDoc) {
			Log.d(UpdateService.class.getName(), "Need check for new version for data: " + DATA_TYPE_MYDOC);
			startVersionRequest(DATA_TYPE_MYDOC);
			
		} else if(needCheckUpdateKnowledge) {
			Log.d(UpdateService.class.getName(), "Need check for new version for data: " + DATA_TYPE_KNOWLEDGE);
			startVersionRequest(DATA_TYPE_KNOWLEDGE);

		} else if(needUpdateKnowledge) {
			Log.d(UpdateService.class.getName(), "Need load update for data: " + DATA_TYPE_KNOWLEDGE);
			// The listener hears updateServiceStartUpdate just before a content download begins.
			// That happens only when the Knowledge version check did not find a matching stored
			// version.
			listener.updateServiceStartUpdate();
			startContentRequest(DATA_TYPE_KNOWLEDGE);
			
		} else {
			Log.d(UpdateService.class.getName(), "Update done");
			listener.updateServiceFinished();
		}
	}

	public void startVersionRequest(final String data) {
		WebserviceConnection syncServiceConnection = new WebserviceConnection(new WebserviceConnectionListener() {
			
			@Override
			public void connectionError() {
				Log.d(UpdateService.class.getName(), "Error while connection");
				listener.updateServiceFinishedWithError();
			}
			
			@Override
			public void connectionDidLoadResponse(WebserviceResponse response) {
				Log.d(UpdateService.class.getName(), "Response received");
				
				// Set data as checked
				if(data.equals(DATA_TYPE_MYDOC)) {
					// The check is marked done before the result is read, so update() will not
					// request this version again. The update flag stays set unless a successful
					// response shows that the stored version is current.
					needCheckUpdateMyDoc = false;
					needUpdateMyDoc = true;
				} else if(data.equals(DATA_TYPE_KNOWLEDGE)) {
					needCheckUpdateKnowledge = false;
					needUpdateKnowledge = true;
				}
				
				if(response.isActionSuccessful()) {
					// Successful response, check if need update
					String dataVersion = response.getVersion();
					Log.d(UpdateService.class.getName(), "Version (" + data + "): " + dataVersion);
					
					if(data.equals(DATA_TYPE_MYDOC)) {
						dataVersionMyDoc = dataVersion;
						String dbVersion = InternalStorage.getDataVersion(DATA_TYPE_MYDOC);
						// A matching stored version clears the update flag. If the response lacks
						// a Timestamp, dataVersion is null, equals is false and the flag stays
						// set.
						if(dbVersion.equals(dataVersion)) {
							needUpdateMyDoc = false;
						}
					} else if(data.equals(DATA_TYPE_KNOWLEDGE)) {
						dataVersionKnowledge = dataVersion;
						String dbVersion = InternalStorage.getDataVersion(DATA_TYPE_KNOWLEDGE);
						if(dbVersion.equals(dataVersion)) {
							needUpdateKnowledge = false;
						}
					}

				}

				// Calling update() from the handler is what moves the chain on to its next step.
				update();
			}				
		});
		
		String action = "";
		if(data.equals(DATA_TYPE_MYDOC)) {
			action = WebserviceConnection.GET_MYDOC_VERSION_ACTION;
		} else if(data.equals(DATA_TYPE_KNOWLEDGE)) {
			action = WebserviceConnection.GET_KNOWLEDGE_VERSION_ACTION;
		}
		
		WebserviceRequest request = new WebserviceRequest(action);
		syncServiceConnection.sendRequest(request);
	}
	
	public void startContentRequest(final String data) {
		WebserviceConnection syncServiceConnection = new WebserviceConnection(new WebserviceConnectionListener() {
			
			@Override
			public void connectionError() {
				Log.d(UpdateService.class.getName(), "Error while connection");
				listener.updateServiceFinishedWithError();
			}
			
			@Override
			public void connectionDidLoadResponse(WebserviceResponse response) {
				Log.d(UpdateService.class.getName(), "Response received");
				
				// Set data as checked
				if(data.equals(DATA_TYPE_MYDOC)) {
					// Both flags are cleared whatever the result, so a failed download is not
					// retried in this run.
					needCheckUpdateMyDoc = false;
					needUpdateMyDoc = false;
				} else if(data.equals(DATA_TYPE_KNOWLEDGE)) {
					needCheckUpdateKnowledge = false;
					needUpdateKnowledge = false;
				}
				
				if(response.isActionSuccessful()) {
					// Successfull response
					Log.d(UpdateService.class.getName(), "Response successful");
					if(data.equals(DATA_TYPE_KNOWLEDGE)) {
						Log.d(UpdateService.class.getName(), "Save knowledge list");
						InternalStorage.saveKnowledgeList(response.getKnowledgeList());
						// The version saved is the one held since the version request, so the
						// stored version changes only after its content has been saved.
						InternalStorage.saveDataVersion(DATA_TYPE_KNOWLEDGE, dataVersionKnowledge);
					} else if(data.equals(DATA_TYPE_MYDOC)) {
						Log.d(UpdateService.class.getName(), "Save mydoc list");
						InternalStorage.saveMyDocList(response.getMyDocList());
						InternalStorage.saveDataVersion(DATA_TYPE_MYDOC, dataVersionMyDoc);
					}
				}

				update();
			}				
		});
		
		String action = "";
		if(data.equals(DATA_TYPE_MYDOC)) {
			action = WebserviceConnection.GET_MYDOC_CONTENT_ACTION;
		} else if(data.equals(DATA_TYPE_KNOWLEDGE)) {
			action = WebserviceConnection.GET_KNOWLEDGE_CONTENT_ACTION;
		}
		
		WebserviceRequest request = new WebserviceRequest(action);
		syncServiceConnection.sendRequest(request);
	}
	
	/**
	 * The coordinates are written with a decimal point whatever the device's locale. %f writes six
	 * decimals, so latitude 48.1 becomes 48.100000.
	 */
	public void startSearchMyDocRequest(int ambit, double latitude, double longitude) {
		// The search replaces the stored MyDoc list and reports to the listener directly, without
		// touching the flags or calling update(). The version it saves is empty unless a MyDoc
		// version request has already succeeded on this instance.
		WebserviceConnection syncServiceConnection = new WebserviceConnection(new WebserviceConnectionListener() {
			
			@Override
			public void connectionError() {
				Log.d(UpdateService.class.getName(), "Error while connection");
				listener.updateServiceFinishedWithError();
			}
			
			@Override
			public void connectionDidLoadResponse(WebserviceResponse response) {
				Log.d(UpdateService.class.getName(), "Response received");
				
				if(response.isActionSuccessful()) {
					// Successfull response
					Log.d(UpdateService.class.getName(), "Save mydoc list");
					InternalStorage.saveMyDocList(response.getMyDocList());
					InternalStorage.saveDataVersion(DATA_TYPE_MYDOC, dataVersionMyDoc);
					listener.updateServiceFinished();
				} else {
					listener.updateServiceFinishedWithError();
				}
				
			}				
		});
		
		// For example, ambit 10 and longitude 11.5 fill the slots as ambit=10 and lng=11.500000.
		String action = String.format(Locale.US, WebserviceConnection.GET_MYDOC_SEARCH_ACTION, ambit, latitude, longitude);
		
		WebserviceRequest request = new WebserviceRequest(action);
		syncServiceConnection.sendRequest(request);
	}
	
	/**
	 * Callbacks run from the response handlers, on whatever thread those handlers run on.
	 */
	public interface UpdateServiceListener {
		public void updateServiceFinished();
		public void updateServiceFinishedWithError();
		public void updateServiceStartUpdate();
	}
}
