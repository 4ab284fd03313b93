/*
 * Reports whether the device has a usable network by asking the system ConnectivityManager for its
 * active network. The result is logged and returned, and nothing is cached.
 */
package de.valvirio.allergohelp.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

public class Connectivity {

    /*
     *  Returns wether the device has access to internet
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;

        // A missing active network (null) counts as offline. Otherwise the network must be both
        // available and connected.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected()) {
            connected = true;
            Log.d(Connectivity.class.getName(), "Interner connection ok!");
        } else {
            Log.d(Connectivity.class.getName(), "Interner connection not present!");
        }

        return connected;
    }
}
