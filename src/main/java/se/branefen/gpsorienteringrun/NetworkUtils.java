package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and server state. The server state comes from the database's system node
 * (GpsVersionCheckListener, RemoteConfigListener); the checks do no I/O, since they run on the UI thread.
 */
final class NetworkUtils {

    private static int serverVersion = 0;
    private static boolean maintenance = false;

    private NetworkUtils() {
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The server answers when it is not in maintenance and this app version (4) can talk to it. */
    static boolean isServerAvailable() {
        return !maintenance && serverVersion <= 4;
    }

    static void setServerVersion(int version) {
        serverVersion = version;
    }

    static void setMaintenance(boolean inMaintenance) {
        maintenance = inMaintenance;
    }
}
