package de.valvirio.allergohelp.net.httpclient;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client that HttpConnection runs its requests with.
 */
@SuppressWarnings("deprecation")
public class CustomHttpClient extends DefaultHttpClient {
}
