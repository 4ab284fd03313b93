/*
 * Keeps at most MAX_CONNECTIONS HttpConnections running, each on its own new thread, and holds the
 * rest in first-in-first-out order. The lists are guarded by the instance lock. startNext has no
 * lock of its own and is called only from the synchronized push and didComplete.
 */
package de.valvirio.allergohelp.net.httpclient;

import java.util.ArrayList;

/**
 * Runs queued HttpConnections on background threads, a few at a time. Each connection reports
 * back through didComplete, which starts the next queued one.
 */
public class ConnectionManager {
	private static final int MAX_CONNECTIONS = 5;

	private static ConnectionManager instance;

	private final ArrayList<HttpConnection> active = new ArrayList<HttpConnection>();
	private final ArrayList<HttpConnection> queue = new ArrayList<HttpConnection>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void push(HttpConnection connection) {
		queue.add(connection);
		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	private void startNext() {
		if (!queue.isEmpty()) {
			HttpConnection next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}

	public synchronized void didComplete(HttpConnection connection) {
		// Frees a slot and fills it from the queue, so a connection that never reports here keeps
		// its slot taken.
		active.remove(connection);
		startNext();
	}
}
